/*
 * Shows a customer-service screen with tappable rows. Each of the two phone rows reads its number
 * from a string resource and passes it to callService. callService opens a confirmation dialog and
 * hands the number to Ap.dialPhone only after the user confirms. The dialog field always holds the
 * most recently built dialog, and every button listener dismisses through it. A handler bound to
 * the main looper turns a message whose what is 9 into a "暂无数据" toast on the UI thread.
 */
package com.fenbemex.goodmoney.Activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.application.Ap;
import com.fenbemex.goodmoney.dialog.WaitingDialog;
import com.fenbemex.goodmoney.util.AppUtils;

/**
 * 客服界面
 *
 */

public class ClientService extends BaseActivity {
	WaitingDialog loadingDialog;
	ImageButton backButton;
	private Handler handler;
	/**
	 * Shared by callService and showMessageDialog; each call replaces it, so the listeners always
	 * dismiss the dialog that was built last.
	 */
	AlertDialog dialog;
	LinearLayout qqLayout, wechatLayout, phone1Layout, phone2Layout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clientservice);
		loadingDialog = new WaitingDialog(ClientService.this);
		backButton = (ImageButton) findViewById(R.id.im_titlebar_left);
		backButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				//退出界面
				finish();
			}
		});
		
		qqLayout = (LinearLayout) findViewById(R.id.qq_ll);
		wechatLayout = (LinearLayout) findViewById(R.id.wx_ll);
		phone1Layout = (LinearLayout) findViewById(R.id.phone1_ll);
		phone2Layout = (LinearLayout) findViewById(R.id.phone2_ll);
		qqLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
			}
		});
		
		wechatLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
			}
		});
		
		phone1Layout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The number is read from resources on each tap, so changing clientservice_phone1
				// changes what is dialled without touching this code.
				callService(ClientService.this.getString(R.string.clientservice_phone1));
			}
		});
		phone2Layout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				callService(ClientService.this.getString(R.string.clientservice_phone2));
			}
		});
		
		//获取主线程消息循环
		Looper looper = Looper.getMainLooper();
		// Binding to the main looper makes handleMessage run on the UI thread, whichever thread
		// sends the message.
		handler = new EmptyDataHandler(looper);
	}
	
	/**
	 * phone is final so the confirm listener can capture it and use it after this method has
	 * returned.
	 */
	private void callService(final String phone) {
		dialog = new AlertDialog.Builder(ClientService.this).create();
		// show() must come before setContentView on the window; otherwise the dialog installs its
		// own layout when shown and replaces messagedialog.
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.messagedialog);
		TextView textView = (TextView) window.findViewById(R.id.content_tv);
		textView.setText("确认拨打客服电话？");
		final Button confirButton = (Button) window.findViewById(R.id.confirm_btn);
		final Button cancleButton = (Button) window.findViewById(R.id.cancle_btn);
		
		confirButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The dialog is dismissed before dialling so it does not remain over this screen
				// when the user comes back.
				Ap.dialPhone(ClientService.this, phone);
			}
		});
		cancleButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * 显示Dialog
	 * @param message	消息
	 * @param showSettings	是否显示设置网络按钮
	 */
	private void showMessageDialog(String message, final boolean showSettings) {
		dialog = new AlertDialog.Builder(ClientService.this).create();
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.messagedialog);
		TextView textView = (TextView) window.findViewById(R.id.content_tv);
		textView.setText(message);
		
		final Button confirButton = (Button) window.findViewById(R.id.confirm_btn);
		final Button cancleButton = (Button) window.findViewById(R.id.cancle_btn);
		
		// true gives two buttons, with confirm labelled "设置网络" and opening network settings; false
		// hides cancel and leaves a single "确认" that only dismisses.
		if(showSettings) {
			cancleButton.setVisibility(View.VISIBLE);
			confirButton.setText("设置网络");
		} else {
			cancleButton.setVisibility(View.GONE);
			confirButton.setText("确认");
		}
		
		confirButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(showSettings) {
					dialog.dismiss();
					Ap.openNetworkSettings(ClientService.this);
				} else {
					dialog.dismiss();
				}
			}
		});
		cancleButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Only what equal to 9 has an effect; every other code falls through to default and is
	 * ignored.
	 */
	class EmptyDataHandler extends Handler {
		public EmptyDataHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 9:
				AppUtils.showToast("暂无数据");
				break;
			default:
				break;
			}
		}
	}
}
