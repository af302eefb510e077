/*
 * Takes an order code from a text field and submits it for a campaign, reporting the outcome on
 * the main thread. The submit click shakes the field when it is empty; otherwise submitOrderCode
 * checks the network, and a worker thread builds an InstallmentReq protobuf, posts its bytes and
 * hands the reply to resultHandler as a Message. What 1 carries the reply string, and what 9 marks
 * an empty, null or failed reply. ResultHandler decodes the hex reply into a CommonWealthRes and
 * acts on its stat. showMessageDialog serves both the no-network prompt and server messages.
 */
package com.fenbemex.goodmoney.Activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer;
import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.application.Ap;
import com.fenbemex.goodmoney.application.CenterToast;
import com.fenbemex.goodmoney.application.UserPreferences;
import com.fenbemex.goodmoney.dialog.WaitingDialog;
import com.fenbemex.goodmoney.util.AppUtils;

/**
 * Screen for entering an order code, which is posted with the user id, ticket and campaign id; a
 * successful reply shows the wealth gained and closes the screen.
 */
public class InputOrderCode extends BaseActivity {
	WaitingDialog loadingDialog;
	ImageButton backButton;
	EditText orderCodeInput;
	Button submitButton;
	AlertDialog dialog;
	/**
	 * Created at the end of onCreate; the worker thread only reaches it after a click, so it is
	 * set by then.
	 */
	private Handler resultHandler;
	/**
	 * Stays 0 when the launching intent has no "id" extra, and is sent as the request's cid.
	 */
	private int campaignId=0;
	private int wealth = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate; it only reads the launching intent, so campaignId is set
		// before the submit button exists.
		readCampaignId();
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.inputordercode);
		loadingDialog = new WaitingDialog(this);
		backButton = (ImageButton) findViewById(R.id.im_titlebar_left);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
		orderCodeInput=(EditText) findViewById(R.id.et);
		submitButton=(Button) findViewById(R.id.btn);
		submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only a zero-length field is refused, so text made only of spaces is still
				// submitted.
				if(orderCodeInput.length()==0){
					Ap.shakeView(orderCodeInput);
				}else {
					submitOrderCode();
				}
			}
		});
		Looper looper = Looper.getMainLooper();
		// Bound to the main looper so handleMessage runs on the UI thread, where toasts, dialogs
		// and finish() may be called.
		resultHandler = new ResultHandler(looper);
	}

	private void submitOrderCode() {
		// Without a network no thread starts, and the dialog offers to open network settings
		// instead.
		if(Ap.isNetworkAvailable()){
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						EasyMoneyBuffer.InstallmentReq.Builder builder = EasyMoneyBuffer.InstallmentReq
								.newBuilder();
						builder.setId(UserPreferences.getUserId());
						builder.setToken(UserPreferences.getUserTicket());
						builder.setOid(orderCodeInput.getText().toString());
						builder.setCid(campaignId);
						byte[] bytes = builder.build().toByteArray();
						String strResult = Ap.httpPostProtobuf(
								getString(R.string.serviceurl) + getString(R.string.inter_postordercode), bytes);
						Log.e("postOrderCode","strResult====="+strResult +"");
						// The null check comes second, but "".equals(null) is false, so a null
						// reply still reaches it and takes code 9.
						if("".equals(strResult)||strResult==null){
							Message message=Message.obtain();
							message.what = 9;
							message.obj = "";
							resultHandler.sendMessage(message);
						}else{
							Message message = Message.obtain();
							message.what = 1 ;
							// The reply string is passed as is; ResultHandler treats it as hex
							// text.
							message.obj = strResult;   
							resultHandler.sendMessage(message);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("HUODONG_DETAIL", "postOrderCode异常=="+e.getLocalizedMessage());
						Message message=Message.obtain();
						message.what = 9;
						message.obj = "";
						resultHandler.sendMessage(message);
					} 
				}
			}).start();
		}else {
			showMessageDialog(getString(R.string.plzchecknet), true);
		}
	}
	
	
	/**
	 * When showSettings is true a cancel button is shown and confirm opens network settings;
	 * otherwise confirm only dismisses. Each call replaces the dialog field.
	 */
	private void showMessageDialog(String message, boolean showSettings) {
		// A reply that lands after the user left the screen shows nothing: its window is gone.
		if(isFinishing()) {
			return;
		}
		dialog = new AlertDialog.Builder(this).create();
		// show() comes before setContentView because the dialog installs its own content when
		// first shown, which would replace a layout set earlier.
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.messagedialog);
		
		
		TextView mMessageTV = (TextView) window.findViewById(R.id.content_tv);
		mMessageTV.setText(message);
		
		Button confirmButton = (Button) window.findViewById(R.id.confirm_btn);
		Button cancleButton = (Button) window.findViewById(R.id.cancle_btn);
		if(showSettings==true){
			cancleButton.setVisibility(View.VISIBLE);
			confirmButton.setText("设置网络");
		}else{
			cancleButton.setVisibility(View.GONE);
			confirmButton.setText("确认");
		}
		confirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both branches dismiss; only the settings variant then opens the network settings
				// screen.
				if(showSettings==true){
					dialog.dismiss();
					Ap.openNetworkSettings(InputOrderCode.this);
				}else {
					dialog.dismiss();
				}
			}
		});
		cancleButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					dialog.dismiss();
			}
		});
	}

	/**
	 * 提交的返回
	 * 
	 * @ClassName: ResultHandler
	 */
	class ResultHandler extends Handler {

		public ResultHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				String strData = msg.obj.toString();
				try {
					// A malformed hex string or protobuf throws into the catch below, which only
					// prints the trace, so the user gets no feedback.
					byte[] data = Ap.hexToBytes(strData);
					int rc = EasyMoneyBuffer.CommonWealthRes.parseFrom(data)
							.getStat();
					String mess = EasyMoneyBuffer.CommonWealthRes
							.parseFrom(data).getMess();
					Log.e("postTime", "data======" + rc + " // mess======" + mess);
					// Stat Ap.successCode awards wealth and finishes, Ap.loginExpiredCode goes to
					// login, any other stat shows mess only when it is non-empty.
					if (rc == Ap.successCode) {
						// The same bytes are parsed again here, so wealth always matches the stat
						// and mess read above.
						wealth = EasyMoneyBuffer.CommonWealthRes.parseFrom(data).getWealth();
						CenterToast.showCenterToast("恭喜您获得 "+wealth + " 点财富！");
						finish();
					} else if (rc == Ap.loginExpiredCode) {
						Ap.kickToLogin();
					}  else {
						if (mess != null && !"".equals(mess)) {
							showMessageDialog(mess, false);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			case 9: {
				// Code 9 covers empty, null and failed replies alike.
				AppUtils.showToast("暂无数据");
				break;
			}
			}
		}
	}
	private void readCampaignId(){
		// Reads the int extra "id" from the launching intent, with 0 as the fallback.
		campaignId=getIntent().getIntExtra("id", 0);
	}
}
