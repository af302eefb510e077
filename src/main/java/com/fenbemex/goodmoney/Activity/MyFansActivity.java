/*
 * Fetches the user's fan list from the service and shows each entry with its avatar, name, date
 * and wealth. onCreate wires the views and the handler, then calls loadFans. loadFans sends a
 * CommonReq holding the stored user id and token on a worker thread and posts the hex-text reply
 * to MessageHandler on the main looper. The handler parses the reply as SonRes. On success it
 * either draws rows through showFans and createFanView, with the count in the title, or shows the
 * no-data text. For other status codes, a non-empty server message appears in a dialog.
 */
package com.fenbemex.goodmoney.Activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer.CommonReq;
import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer.Son;
import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer.SonRes;
import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.application.Ap;
import com.fenbemex.goodmoney.application.ToastUtils;
import com.fenbemex.goodmoney.application.UserPreferences;
import com.fenbemex.goodmoney.dialog.WaitingDialog;
import com.fenbemex.goodmoney.util.AppUtils;
import com.fenbemex.goodmoney.customView.CircularImage;

import java.util.List;

public class MyFansActivity extends BaseActivity
{
	ImageButton backButton;
	WaitingDialog loadingDialog;
	AlertDialog dialog;
	//定义变量
	private Handler handler;
	TextView titleText;


	ScrollView scrollView;
	LinearLayout listLayout;
	TextView noDataText;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myfans);
		loadingDialog=new WaitingDialog(this);
		
		backButton=(ImageButton)findViewById(R.id.im_titlebar_left);
		backButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				MyFansActivity.this.finish();
			}
			
		});
		listLayout=(LinearLayout)findViewById(R.id.ll);
		scrollView=(ScrollView)findViewById(R.id.sc);
		noDataText=(TextView)findViewById(R.id.nodata_tv);
		titleText=(TextView)findViewById(R.id.title_tv);
		
		// The handler is created before loadFans so the worker thread can post to it, and the main
		// looper lets handleMessage update views.
		handler=new MessageHandler(Looper.getMainLooper());
		loadFans();
	}
	class MessageHandler extends Handler{

		public MessageHandler(Looper looper) {
			super(looper);
		}

		/**
		 * what 1 carries the reply text; what 9 means the reply was null or empty. On success, a
		 * non-empty list shows the scroll view with one row per entry and puts the count in the
		 * title, so 3 entries give a count of 3. An empty list hides the scroll view, shows the
		 * no-data text and sets the count to 0.
		 */
		@SuppressWarnings("static-access")
		@Override
		public void handleMessage(Message msg) {
			String msg_back = null;
			byte[] msg_recv= null;
			switch (msg.what) {
				case 1://获取粉丝列表请求返回
					msg_back = msg.obj.toString();
					try{
						// The reply becomes bytes here for SonRes. A malformed reply lands in the
						// catch, which toasts.
						msg_recv = Ap.hexToBytes(msg_back);
						int stat=SonRes.parseFrom(msg_recv).getStat();
						String mess=SonRes.parseFrom(msg_recv).getMess();
						Log.e("GETFANS", "data======" + stat + " // mess======" + mess+" // fanslist.size====="+SonRes.parseFrom(msg_recv).getListList().size());
						
						if(stat==Ap.successCode)//成功
						{
							if(SonRes.parseFrom(msg_recv).getListList().size()>0)
							{
								scrollView.setVisibility(View.VISIBLE);
								noDataText.setVisibility(View.GONE);
								
								//显示粉丝
								showFans(SonRes.parseFrom(msg_recv).getListList());
								titleText.setText("我的粉丝（"+SonRes.parseFrom(msg_recv).getListList().size()+"个）");
							}
							else
							{
								scrollView.setVisibility(View.GONE);
								noDataText.setVisibility(View.VISIBLE);
								titleText.setText("我的粉丝（0个）");
							}
						}
						else if(stat==Ap.loginExpiredCode)
						{
							// loginExpiredCode hands off to Ap.kickToLogin without touching the
							// views.
							Ap.kickToLogin();
						}
						else if(mess!=null&&!"".equals(mess))
						{
							// Any other stat that comes with a non-empty server message shows it
							// in a dialog with only a confirm button.
							showDialog(mess,false);
						}
					}catch(Exception e){
						e.printStackTrace();
						AppUtils.showToast("暂无数据");
					}
					break;
				case 9:
					AppUtils.showToast("暂无数据");
					break;
				default:
					break;
			}
		}
	}
	/**
	 * A non-empty reply goes to the handler as what 1, and a null or empty one as what 9. When the
	 * request throws, the waiting dialog is dismissed and the error is logged, but no message is
	 * sent to the handler. Without a network, only the check-network toast is shown.
	 */
	private void loadFans()
	{
		if(Ap.isNetworkAvailable())
		{
			loadingDialog.show();
			Thread getMyFansThread=new Thread(new Runnable()
			{

				@Override
				public void run()
				{
					try{
						CommonReq.Builder builder=CommonReq.newBuilder();
						builder.setId(UserPreferences.getUserId());
						builder.setToken(UserPreferences.getUserTicket());
						byte[] req=builder.build().toByteArray();
						// The endpoint is the service base URL resource joined with the fans path
						// resource.
						String targetURL=getString(R.string.serviceurl)+getString(R.string.inter_getfans);
						String strResult=Ap.httpPostProtobuf(targetURL, req);
						Log.e("getFans", "strResult====="+strResult);
						if(!"".equals(strResult)&&strResult!=null)
						{
							loadingDialog.dismiss();
							Message msg=Message.obtain();
							msg.what=1;
							msg.obj=strResult;
							handler.sendMessage(msg);
						}
						else
						{
							loadingDialog.dismiss();
							Message msg=Message.obtain();
							msg.what=9;
							msg.obj="";
							handler.sendMessage(msg);
						}
					}catch(Exception e){
						e.printStackTrace();
						loadingDialog.dismiss();
						Log.e("MyFansActivity", "getFans 异常=="+e.getLocalizedMessage());
					}
				}
				
			});
			getMyFansThread.start();
		}
		else
		{
			ToastUtils.showToast(getString(R.string.plzchecknet));
		}
	}
	
	//显示粉丝列表
	private void showFans(List<Son> fan_list)
	{
		// Clears the old rows first, then adds one row per Son in the order the server sent them.
		listLayout.removeAllViews();
		View view;
		for(int i=0;i<fan_list.size();i++)
		{
			 view=createFanView(fan_list.get(i));
			 listLayout.addView(view);
		}
	}
	
	//创建单个粉丝
	private View createFanView(Son fan)
	{
		// Glide loads the entry's pic with the grey avatar as the placeholder. The wealth value is
		// shown followed by a fixed suffix label.
		View view=LayoutInflater.from(this).inflate(R.layout.fanslist_item, null);
		CircularImage avaterImg=(CircularImage)view.findViewById(R.id.avatar_iv);
		TextView nameText=(TextView)view.findViewById(R.id.name_tv);
		TextView dateText=(TextView)view.findViewById(R.id.date_tv);
		TextView cfText=(TextView)view.findViewById(R.id.cf_tv);
		
		Glide.with(getApplicationContext())
			.load(fan.getPic())
			.placeholder(R.drawable.avatar_icongrey)
			.into(avaterImg);
		nameText.setText(fan.getName());
		dateText.setText(fan.getTime());
		cfText.setText(fan.getWealth()+"财富");
		
		return view;
	}
	
	//显示提示
	private void showDialog(String str,final boolean showSettings)
	{
		//显示提示
		dialog=new AlertDialog.Builder(this).create();
		// The messagedialog layout is set after show() so it replaces the dialog's default
		// content. With showSettings true, cancel shows and confirm opens the network settings
		// through Ap.openNetworkSettings. With false, only confirm shows, and it dismisses. The
		// handler calls this with false.
		dialog.show();
		Window window=dialog.getWindow();
		
		window.setContentView(R.layout.messagedialog);
		
		TextView contentText=(TextView)window.findViewById(R.id.content_tv);
		contentText.setText(str);
		
		Button confirmButton=(Button)window.findViewById(R.id.confirm_btn);
		Button cancelButton=(Button)window.findViewById(R.id.cancle_btn);
		if(showSettings)
		{
			cancelButton.setVisibility(View.VISIBLE);
			confirmButton.setText("设置网络");
		}
		else
		{
			cancelButton.setVisibility(View.GONE);
			confirmButton.setText("确认");
		}
		confirmButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(showSettings)
				{
					dialog.dismiss();
					Ap.openNetworkSettings(MyFansActivity.this);
				}
				else
				{
					dialog.dismiss();
				}
			}
			
		});
		cancelButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
			
		});
	}
}
