/*
 * Shows the user's messages under two tabs by merging a server reply with the notifications kept
 * in UserPreferences. onCreate wires the views and the handler, then calls loadMessages.
 * loadMessages sends a CommonReq holding the stored user id and token on a worker thread and
 * passes the hex-text reply to MessageHandler on the main looper. The handler parses the reply as
 * MessRes, appends and stores the new entries, and calls refreshList, which rebuilds the rows for
 * the current tab only. A tab click changes currentTab and fetches again, and each row opens
 * MsgDetail with its fields as extras.
 */
package com.fenbemex.goodmoney.Activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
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
import com.fenbemex.goodmoney.Activity.main.MainActivity;
import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer.CommonReq;
import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer.Mess;
import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer.MessRes;
import com.fenbemex.goodmoney.PBModel.NotificationData;
import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.application.Ap;
import com.fenbemex.goodmoney.application.ToastUtils;
import com.fenbemex.goodmoney.application.UserPreferences;
import com.fenbemex.goodmoney.dialog.WaitingDialog;
import com.fenbemex.goodmoney.util.AppUtils;
import com.fenbemex.goodmoney.customView.CircularImage;

import java.util.ArrayList;
import java.util.List;

public class MsgActivity extends BaseActivity{
	ImageButton backButton;
	
	WaitingDialog loadingDialog;
	AlertDialog dialog;
	//定义变量
	private Handler handler;
	
	TextView caifuTab,huodongTab;
	View caifuLine,huodongLine;
	ScrollView scrollView;
	LinearLayout listLayout;
	TextView noDataText;
	/**
	 * Read from the "isMain" extra. When true, leaving by the title-bar button or the back key
	 * starts MainActivity before this screen finishes.
	 */
	private boolean fromMain=false;
	
	//本地缓存列表
	private List<NotificationData> notifications=new ArrayList<NotificationData>();
	/**
	 * Holds the list from the latest MessRes reply and is only read inside the success branch.
	 */
	private List<Mess>messages;
	/**
	 * Compared directly with each NotificationData.getType() in refreshList, so stored types must
	 * use the same 1 and 2 values.
	 */
	private int currentTab=1;//当前显示的模块：1-财富，2-活动
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//如果是从MAIN中触发，则读取传递的参数
		readFromIntent();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msgactivity);
		
		loadingDialog=new WaitingDialog(this);
		// Opening this screen sets the stored new-message flag to false before any fetch
		// completes.
		UserPreferences.setHasNewMsg(false);
		
		backButton=(ImageButton)findViewById(R.id.im_titlebar_left);
		backButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if(MsgActivity.this.fromMain)
				{
					Intent intent=new Intent(MsgActivity.this,MainActivity.class);
					MsgActivity.this.startActivity(intent);
				}
				MsgActivity.this.finish();
			}
			
		});
		
		caifuTab=(TextView)findViewById(R.id.caifu_tv);
		caifuLine=findViewById(R.id.caifu_line);
		huodongTab=(TextView)findViewById(R.id.huodong_tv);
		huodongLine=findViewById(R.id.huodong_line);
		listLayout=(LinearLayout)findViewById(R.id.ll);
		scrollView=(ScrollView)findViewById(R.id.sc);
		noDataText=(TextView)findViewById(R.id.nodata_tv);
		
		caifuTab.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				selectTab(0);
			}
			
		});
		huodongTab.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				selectTab(1);
			}
			
		});
		
		// The handler is created before loadMessages so the worker thread always has something to
		// post to, and it is bound to the main looper so handleMessage can change views.
		handler=new MessageHandler(Looper.getMainLooper());
		
		loadMessages();
	}
	/**
	 * what 1 carries the server reply as text; what 9 means the reply was null or empty, or the
	 * request failed.
	 */
	class MessageHandler extends Handler{

		public MessageHandler(Looper looper) {
			super(looper);
		}

		/**
		 * Runs on the main thread. For what 1, Ap.hexToBytes turns the reply text into bytes,
		 * which are parsed as MessRes, and the stat code picks one of four outcomes: success, no
		 * data, expired login, or a server message that is ignored. Any exception from parsing or
		 * from the branches is printed, and the screen is left as it was.
		 */
		@SuppressWarnings("static-access")
		@Override
		public void handleMessage(Message msg) {
			String msg_back = null;
			byte[] msg_recv= null;
			switch (msg.what) {
				case 1://获取消息请求返回
					msg_back = msg.obj.toString();
					try{
						msg_recv = Ap.hexToBytes(msg_back);
						// parseFrom is called again for each field that is read, and every call
						// decodes the same bytes.
						int stat=MessRes.parseFrom(msg_recv).getStat();
						String mess=MessRes.parseFrom(msg_recv).getMess();
						Log.e("getMSG_BACK", "data======" + stat + " // mess======" + mess+" // list.siz====="+MessRes.parseFrom(msg_recv).getListList().size());
						messages=MessRes.parseFrom(msg_recv).getListList();
						
						if(stat==Ap.successCode)//成功
						{
							//保存至本地
							notifications=UserPreferences.getNotifications();
							// When a stored list exists, the server entries are appended after the
							// stored ones and then only the tail is saved. For example, with 3
							// stored and 2 fetched, the list grows to 5 and the save loop runs for
							// i = 3 and 4.
							if(notifications!=null)
							{
								//将系统消息添加至列表
								for(int i=0;i<messages.size();i++)
								{
									notifications.add(new NotificationData(messages.get(i)));
								}
								//保存消息
								for(int i=notifications.size()-messages.size();i<notifications.size();i++)
								{
									// Only the entries just added from the server are passed to
									// addNotification; the stored ones are kept already.
									UserPreferences.addNotification(notifications.get(i));
								}
								refreshList();
								listLayout.setVisibility(View.VISIBLE);
								noDataText.setVisibility(View.GONE);
							}
							else
							{
								// With nothing stored, the list starts fresh, and each fetched
								// message is stored as its own new NotificationData, separate from
								// the one added to the list.
								notifications=new ArrayList<NotificationData>();
								for(int i=0;i<messages.size();i++)
								{
									notifications.add(new NotificationData(messages.get(i)));
									UserPreferences.addNotification(new NotificationData(messages.get(i)));
								}
								refreshList();
								listLayout.setVisibility(View.VISIBLE);
								noDataText.setVisibility(View.GONE);
							}
							
						}
						else if(stat==Ap.noDataCode)//没有消息
						{
							// Nothing new came from the server, so the stored entries are shown,
							// or the no-data text when storage returns null.
							notifications=UserPreferences.getNotifications();
							if(notifications!=null)
							{
								refreshList();
								listLayout.setVisibility(View.VISIBLE);
								noDataText.setVisibility(View.GONE);
							}
							else
							{
								listLayout.setVisibility(View.GONE);
								noDataText.setVisibility(View.VISIBLE);
							}
						}
						else if(stat==Ap.loginExpiredCode)
						{
							Ap.kickToLogin();
						}
						else if(mess!=null&&!"".equals(mess))
						{
							//服务器返回的提示在此不显示
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					break;
				// An empty reply or a failed request reloads the stored list into the field and
				// shows a toast, but does not call refreshList.
				case 9:
					notifications=UserPreferences.getNotifications();
					AppUtils.showToast("暂无数据");
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Rebuilds all rows from notifications, which must not be null. Callers check for that or
	 * create a new list first. A row is added only when the entry's type equals currentTab. For
	 * example, with currentTab 2 and types [1, 2, 2] at indexes 0 to 2, the rows show index 2,
	 * then index 1.
	 */
	private void refreshList()
	{
		listLayout.removeAllViews();
		//显示最新的消息在最上方
		for(int i=notifications.size()-1;i>=0;i--)
		{
			switch (currentTab)
			{
				case 1:
					if(notifications.get(i).getType()==currentTab)
					{
						View view=createItemView(notifications.get(i));
						listLayout.addView(view);
					}
					break;
				case 2:
					if(notifications.get(i).getType()==currentTab)
					{
						View view=createItemView(notifications.get(i));
						listLayout.addView(view);
					}
					break;
			}
		}		
	}
	
	/**
	 * Inflates one row. An empty pic string loads the grey avatar directly; any other value is
	 * loaded by Glide with that avatar as the placeholder. A click passes the title, time, pic and
	 * desc as the "title", "time", "pic" and "content" extras that MsgDetail reads.
	 */
	private View createItemView(final NotificationData notification)
	{
		View view=LayoutInflater.from(this).inflate(R.layout.msglist_item, null);
		CircularImage pic=(CircularImage)view.findViewById(R.id.pic);
		TextView tv=(TextView)view.findViewById(R.id.tv);
		TextView time=(TextView)view.findViewById(R.id.time);
		//设置图片地址
		if(!"".equals(notification.getPic()))
		{
			Glide.with(getApplicationContext())
			.load(notification.getPic())
			.placeholder(R.drawable.avatar_icongrey)
			.into(pic);
		}
		else
		{
			Glide.with(getApplicationContext())
			.load(R.drawable.avatar_icongrey)
			.into(pic);
		}

		tv.setText(notification.getDesc());
		time.setText(notification.getTime());
		
		view.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				MsgActivity.this.startActivity(new Intent(MsgActivity.this,MsgDetail.class)
				.putExtra("title", notification.getTitle())
				.putExtra("time",  notification.getTime())
				.putExtra("pic", notification.getPic())
				.putExtra("content", notification.getDesc()));
			}
			
		});
		return view;
	}
	/**
	 * With a network, this hides the no-data text, shows the waiting dialog and fetches on a new
	 * thread. A non-empty reply goes to the handler as what 1. A null or empty reply goes as what
	 * 9, as does any exception. Without a network, it redraws from the stored notifications when
	 * they are not null, and it always shows the check-network toast.
	 */
	private void loadMessages()
	{
		if(Ap.isNetworkAvailable())
		{
			noDataText.setVisibility(View.GONE);
			loadingDialog.show();
			Thread getMsgThread=new Thread(new Runnable()
			{

				@Override
				public void run()
				{
					try{
						CommonReq.Builder builder=CommonReq.newBuilder();
						builder.setId(UserPreferences.getUserId());
						builder.setToken(UserPreferences.getUserTicket());
						
						byte[] req=builder.build().toByteArray();
						// The endpoint is the service base URL resource joined with the message
						// path resource.
						String targetURL=getString(R.string.serviceurl)+getString(R.string.inter_getmsg);
						String strResult=Ap.httpPostProtobuf(targetURL, req);
						Log.e("getMsg", "strResult====="+strResult);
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
						Log.e("MSGACTIVITY", "getMsg 异常=="+e.getLocalizedMessage());
						Message msg=Message.obtain();
						msg.what=9;
						msg.obj="";
						handler.sendMessage(msg);
					}
				}
			});
			getMsgThread.start();
		}
		else
		{
			notifications=UserPreferences.getNotifications();
			if(notifications!=null)
			{
				refreshList();
				listLayout.setVisibility(View.VISIBLE);
				noDataText.setVisibility(View.GONE);
			}
			ToastUtils.showToast(getString(R.string.plzchecknet));
		}
	}
	
	/**
	 * Maps the clicked index to currentTab, so 0 gives 1 and 1 gives 2. It then recolours the
	 * labels and underlines to mark the chosen tab and fetches again. The rows for the new tab
	 * appear once the reply is handled, or at once from storage when offline.
	 */
	private void selectTab(int type)//0-财富，1-活动
	{
		if(type==0)
		{
			currentTab=1;
			caifuTab.setTextColor(getResources().getColor(R.color.red_general));
			caifuLine.setBackgroundColor(getResources().getColor(R.color.red_general));
			huodongTab.setTextColor(getResources().getColor(R.color.dark_general));
			huodongLine.setBackgroundColor(getResources().getColor(R.color.white));
			loadMessages();
		}
		else
		{
			currentTab=2;
			caifuTab.setTextColor(getResources().getColor(R.color.dark_general));
			caifuLine.setBackgroundColor(getResources().getColor(R.color.white));
			huodongTab.setTextColor(getResources().getColor(R.color.red_general));
			huodongLine.setBackgroundColor(getResources().getColor(R.color.red_general));
			loadMessages();
		}
	}
	
	/**
	 * Builds a dialog from the messagedialog layout. With showSettings true, both buttons show and
	 * confirm opens the network settings through Ap.openNetworkSettings. With false, only confirm
	 * shows, and it just dismisses.
	 */
	private void showDialog(String str,final boolean showSettings)
	{
		//显示提示
		dialog=new AlertDialog.Builder(this).create();
		dialog.show();
		Window window=dialog.getWindow();
		
		// The custom layout is set after show(), once the AlertDialog has built its own window
		// content, so it replaces that default content.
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
			public void onClick(View v)
			{
				if(showSettings)
				{
					dialog.dismiss();
					Ap.openNetworkSettings(MsgActivity.this);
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
	/**
	 * For the back key, this starts MainActivity when fromMain is set and then finishes. Every
	 * key, back included, is still passed on to super.onKeyDown.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{
			if(MsgActivity.this.fromMain)
			{
				Intent intent=new Intent(MsgActivity.this,MainActivity.class);
				MsgActivity.this.startActivity(intent);
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	//读取传递的参数
	private void readFromIntent()
	{
		// Defaults to false when the extra is absent.
		fromMain=getIntent().getBooleanExtra("isMain", false);
	}
}
