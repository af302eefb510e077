/*
 * Presents a store menu with two actions, staff handling and store info, and refreshes the
 * signed-in user's profile from the server when the screen opens. Each request first checks
 * connectivity and shows the waiting dialog. A background thread then posts a protobuf request
 * built from the user id, token and, for the two store actions, the store id held in
 * UserPreferences. The worker forwards the response string to messageHandler with what 1, 2 or 3
 * by request, or 9 when the response is null or empty. StoreRoleHandler then runs on the main
 * thread and either saves the profile, opens the next screen or shows the server's message in a
 * dialog.
 */
package com.fenbemex.goodmoney.Activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer;
import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer.CommonReq;
import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer.IncomingRes;
import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer.InfoRes;
import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer.JoinReq;
import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer.StaffReq;
import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer.UserRes;
import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.application.Ap;
import com.fenbemex.goodmoney.application.ToastUtils;
import com.fenbemex.goodmoney.application.UserPreferences;
import com.fenbemex.goodmoney.dialog.WaitingDialog;
import com.fenbemex.goodmoney.util.AppUtils;

public class StoreRole extends BaseActivity {
	
	Button staffButton;						//员工操作
	Button storeInfoButton;					//店铺信息
	
	ImageButton backButton;
	
	/**
	 * Shared by all three requests. It is shown on the main thread before the worker starts, and
	 * the worker dismisses it on every outcome, including exceptions.
	 */
	WaitingDialog loadingDialog;
	/**
	 * This screen's own handler, created in onCreate; its worker threads post to it.
	 */
	private Handler messageHandler;
	
	/**
	 * Holds the dialog most recently built by showMessageDialog so its button listeners can
	 * dismiss it; each call replaces the reference.
	 */
	AlertDialog messageDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.storerole);
		
		// Must exist before refreshUserInfo runs at the end of onCreate, since that call shows it.
		loadingDialog = new WaitingDialog(StoreRole.this);
		
		backButton = (ImageButton)findViewById(R.id.im_titlebar_left);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				StoreRole.this.finish();
			}
		});
		
		staffButton = (Button)findViewById(R.id.cap_btn);
		storeInfoButton = (Button)findViewById(R.id.p_btn);
		
		staffButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				manageStaff();
			}
		});
		
		storeInfoButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				getStoreInfo();
			}
		});
		
		//主线程消息处理handler
		Looper mainLooper = Looper.getMainLooper();
		// Created before refreshUserInfo so the worker thread has a non-null target. It is bound
		// to the main looper, so handleMessage runs on the UI thread, where activities are started
		// and dialogs shown.
		messageHandler = new StoreRoleHandler(mainLooper);
		//刷新个人信息
		refreshUserInfo();
	}
	
	/**
	 * Posts a CommonReq with the saved user id and token to the refresh-user-info endpoint, and
	 * the response reaches the handler as what 1. Without a network it only shows a toast and
	 * sends nothing.
	 */
	private void refreshUserInfo() {
		if(Ap.isNetworkAvailable()) {
			loadingDialog.show();
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try{
						EasyMoneyBuffer.CommonReq.Builder userBuilder = EasyMoneyBuffer.CommonReq.newBuilder();
						// The id and token come from UserPreferences, which case 1 of the handler
						// rewrites on success.
						userBuilder.setId(UserPreferences.getUserId());
						userBuilder.setToken(UserPreferences.getUserTicket());
						
						CommonReq data = userBuilder.build();
						byte[] dataBuffer = data.toByteArray();
						// The URL is the service base string resource followed by the endpoint
						// resource, and the body is the serialized protobuf bytes.
						String strResult = Ap.httpPostProtobuf(getString(R.string.serviceurl) 
								+ getString(R.string.inter_refreshuserinfo), dataBuffer);
						Log.e("refreshInfo", "strResult=====" +  strResult);
						// Null and empty results both take the else branch. For null the first
						// test passes but strResult != null fails, so the handler gets what 9 and
						// shows the no-data toast.
						if(!"".equals(strResult) && strResult != null) {
							loadingDialog.dismiss();
							
							Message message = Message.obtain();
							message.what = 1;
							message.obj = strResult;
							messageHandler.sendMessage(message);
						} else {
							loadingDialog.dismiss();
							Message message = Message.obtain();
							message.what = 9;
							message.obj = "";
							messageHandler.sendMessage(message);
						}
					}catch (Exception e) {
						e.printStackTrace();
						loadingDialog.dismiss();
						Log.e("Storerole", "refreshInfo 异常==" + e.getLocalizedMessage());
					}	
				}
			}).start();
		}else {
			ToastUtils.showToast(getString(R.string.plzchecknet));
		}
	}
	
	/**
	 * Same flow as refreshUserInfo, but it sends a JoinReq that also carries the saved store id,
	 * and the response arrives as what 3.
	 */
	private void getStoreInfo() {
		if(Ap.isNetworkAvailable()) {
			loadingDialog.show();
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try{
						EasyMoneyBuffer.JoinReq.Builder userBuilder = EasyMoneyBuffer.JoinReq.newBuilder();
						userBuilder.setId(UserPreferences.getUserId());
						userBuilder.setToken(UserPreferences.getUserTicket());
						userBuilder.setSid(UserPreferences.getStoreId());
						
						JoinReq data = userBuilder.build();
						byte[] dataBuffer = data.toByteArray();
						String strResult = Ap.httpPostProtobuf(getString(R.string.serviceurl) + getString(R.string.inter_getstoreinfo), dataBuffer);
						Log.e("getStoreInfo", "strResult=====" +  strResult);
						
						if(!"".equals(strResult) && strResult != null) {
							loadingDialog.dismiss();
							
							Message message = Message.obtain();
							message.what = 3;
							message.obj = strResult;
							messageHandler.sendMessage(message);
						} else {
							loadingDialog.dismiss();
							Message message = Message.obtain();
							message.what = 9;
							message.obj = "";
							messageHandler.sendMessage(message);
						}
					}catch (Exception e) {
						e.printStackTrace();
						loadingDialog.dismiss();
						Log.e("STOREROLE", "getStoreInfo 异常==" + e.getLocalizedMessage());
					}	
				}
			}).start();
		}else {
			ToastUtils.showToast(getString(R.string.plzchecknet));
		}
	}
	
	/**
	 * Sends a StaffReq with user id, token and store id, and the response arrives as what 2.
	 * Unlike the other two requests, it builds a fresh WaitingDialog before showing it, replacing
	 * the one made in onCreate.
	 */
	private void manageStaff() {
		if(Ap.isNetworkAvailable()) {
			loadingDialog = new WaitingDialog(StoreRole.this);
			loadingDialog.show();
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try{
						EasyMoneyBuffer.StaffReq.Builder staffBuilder = EasyMoneyBuffer.StaffReq.newBuilder();
						staffBuilder.setId(UserPreferences.getUserId());
						staffBuilder.setToken(UserPreferences.getUserTicket());
						staffBuilder.setSid(UserPreferences.getStoreId());
						
						StaffReq data = staffBuilder.build();
						byte[] dataBuffer = data.toByteArray();
						String strResult = Ap.httpPostProtobuf(getString(R.string.serviceurl) + getString(R.string.inter_staffmanage), dataBuffer);
						Log.e("staffManage", "strResult=====" +  strResult);
						if(!"".equals(strResult) && strResult != null) {
							loadingDialog.dismiss();
							
							Message message = Message.obtain();
							message.what = 2;
							message.obj = strResult;
							messageHandler.sendMessage(message);
						} else {
							loadingDialog.dismiss();
							Message message = Message.obtain();
							message.what = 9;
							message.obj = "";
							messageHandler.sendMessage(message);
						}
					}catch (Exception e) {
						e.printStackTrace();
						loadingDialog.dismiss();
						Log.e("StoreRole", "staffManage 异常==" + e.getLocalizedMessage());
					}	
				}
			}).start();
		}else {
			ToastUtils.showToast(getString(R.string.plzchecknet));
		}
	
	}
	
	/**
	 * Dispatches on msg.what: 1 for profile refresh, 2 for the staff action, 3 for store info and
	 * 9 for an empty response. For 1 to 3, msg.obj holds the raw response string, which is turned
	 * into bytes with Ap.hexToBytes and parsed as the matching protobuf message. Parse failures
	 * are caught and only printed.
	 */
	class StoreRoleHandler extends Handler {
		public StoreRoleHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				String refreshresult = msg.obj.toString();
				try{
					byte[] bytes = Ap.hexToBytes(refreshresult);
					// Each case first reads stat and mess. Stat picks the outcome, and mess is
					// shown only when no specific status matched.
					int stat = UserRes.parseFrom(bytes).getStat();
					String mess = UserRes.parseFrom(bytes).getMess();
					Log.e("REFRESHINFO_BACK", "data======" + stat + " // mess======" + mess);
					
					if(stat == Ap.successCode) {
						Log.e("REFRESHINFO_BACK", "data======" + stat + " // mess======" + mess + " // userid=====" + UserRes.parseFrom(bytes).getUser().getId() 
								+ " // phoneno=====" + UserRes.parseFrom(bytes).getUser().getPhone()
								+ " // name=====" + UserRes.parseFrom(bytes).getUser().getName() + " // p=====" + UserRes.parseFrom(bytes).getUser().getPid()
								+ " // c=====" + UserRes.parseFrom(bytes).getUser().getCid() + " // a=====" + UserRes.parseFrom(bytes).getUser().getAid()
								+ " // s=====" + UserRes.parseFrom(bytes).getUser().getSname() + " // sid=====" + UserRes.parseFrom(bytes).getUser().getSid()
								+ " // avatar====" + UserRes.parseFrom(bytes).getUser().getPic() + " // exchange====" + UserRes.parseFrom(bytes).getUser().getExchange()
								+ " // rtime====" + UserRes.parseFrom(bytes).getUser().getRtime() + " // role====" + UserRes.parseFrom(bytes).getUser().getRole()
								+ " // level====" + UserRes.parseFrom(bytes).getUser().getLevel() + " // exp====" + UserRes.parseFrom(bytes).getUser().getExp()
								+ " // rname====" + UserRes.parseFrom(bytes).getUser().getRname() + " // lname====" + UserRes.parseFrom(bytes).getUser().getLname()
								+ " // wealth====" + UserRes.parseFrom(bytes).getUser().getWealth() + " // icode====" + UserRes.parseFrom(bytes).getUser().getIcode()
								+ " // tcode====" + UserRes.parseFrom(bytes).getUser().getTcode());
						
						// Overwrites the stored session and profile, including token, user id and
						// store id. The store id saved here is what getStoreInfo and manageStaff
						// send on their next call.
						UserPreferences.setUserTicket(UserRes.parseFrom(bytes).getUser().getToken());
						UserPreferences.setUserId(UserRes.parseFrom(bytes).getUser().getId());
						UserPreferences.setUserName(UserRes.parseFrom(bytes).getUser().getName());
						UserPreferences.setUserSex(UserRes.parseFrom(bytes).getUser().getGender());
						UserPreferences.setUserAvatar(UserRes.parseFrom(bytes).getUser().getPic());
						UserPreferences.setUserState(UserRes.parseFrom(bytes).getUser().getState());
						UserPreferences.setProvince(UserRes.parseFrom(bytes).getUser().getPname());
						UserPreferences.setProvinceId(UserRes.parseFrom(bytes).getUser().getPid());
						UserPreferences.setCity(UserRes.parseFrom(bytes).getUser().getCname());
						UserPreferences.setCityId(UserRes.parseFrom(bytes).getUser().getCid());
						UserPreferences.setArea(UserRes.parseFrom(bytes).getUser().getAname());
						UserPreferences.setAreaId(UserRes.parseFrom(bytes).getUser().getAid());
						UserPreferences.setStoreName(UserRes.parseFrom(bytes).getUser().getSname());
						UserPreferences.setStoreId(UserRes.parseFrom(bytes).getUser().getSid());
						UserPreferences.setWealth(UserRes.parseFrom(bytes).getUser().getWealth());
						UserPreferences.setType(UserRes.parseFrom(bytes).getUser().getRole());
						UserPreferences.setUserLevel(UserRes.parseFrom(bytes).getUser().getLevel());
					} else if(stat == Ap.loginExpiredCode) {
						// On the login-expired status, each case hands off to Ap.kickToLogin
						// instead of showing mess.
						Ap.kickToLogin();
					}  else {
						// A failure without a message is dropped silently. The dialog appears only
						// when mess has text, and it uses the single-button variant.
						if(mess != null && !"".equals(mess)) {
							showMessageDialog(mess, false);
						}
					}
				}catch(Exception e) {
					e.printStackTrace();
				}
				
				break;
				
			case 2:
				String staffResult = msg.obj.toString();
				try{
					byte[] bytes = Ap.hexToBytes(staffResult);
					int stat = IncomingRes.parseFrom(bytes).getStat();
					String mess = IncomingRes.parseFrom(bytes).getMess();
					
					Log.e("staffBenefit", "data======" + stat + " // mess======" + mess);
					
					if(stat == Ap.successCode) {		//如果存在店铺则记到店铺管理员工信息界面
						
						// Success opens StoreManage without finishing, so pressing back returns
						// here; every other navigation branch in this case finishes this screen.
						startActivity(new Intent(StoreRole.this, StoreManage.class));
					} else if(stat == 20201) {		//未入驻店铺
						
						// Status 20201 opens StoreRegist in place of this screen.
						startActivity(new Intent(StoreRole.this, StoreRegist.class));
						StoreRole.this.finish();
					}  else if(stat == 20202) {		//入驻审核中
						
						// ApplyState gets role 0 from the staff path and role 1 from the
						// store-info path; state 0 is under review, 1 refused.
						startActivity(new Intent(StoreRole.this, ApplyState.class).putExtra("role", 0).putExtra("state", 0));
						StoreRole.this.finish();
					} else if(stat == 20203) {		//入驻审核未通过
						
						// For example, stat 20203 here yields ApplyState with role 0 and state 1,
						// and this screen closes.
						startActivity(new Intent(StoreRole.this, ApplyState.class).putExtra("role", 0).putExtra("state", 1));
						StoreRole.this.finish();
					} else if(stat == Ap.loginExpiredCode) {
						Ap.kickToLogin();
					} else {
						if(mess != null && !"".equals(mess)) {
							showMessageDialog(mess, false);
						}
					}
				}catch(Exception e) {
					e.printStackTrace();
				}
				
				break;
				
			case 3:
				String storeInfoResult = msg.obj.toString();
				try{
					byte[] bytes = Ap.hexToBytes(storeInfoResult);
					int stat = InfoRes.parseFrom(bytes).getStat();
					String mess = InfoRes.parseFrom(bytes).getMess();
					
					Log.e("getStoreInfo_BACK", "data======" + stat + " // mess======" + mess );
					
					if(stat == Ap.successCode) {   //如果存在店铺则记到店铺管理店铺信息界面
						// Success opens StoreInfo and, unlike the staff path, also finishes this
						// screen.
						startActivity(new Intent(StoreRole.this, StoreInfo.class));
						StoreRole.this.finish();
					} else if(stat == 20701) {		//未创建店铺
						
						startActivity(new Intent(StoreRole.this, ApplyJoin.class));
						StoreRole.this.finish();
					} else if(stat == 20502) {		//创建审核中
						
						// Mirrors the staff branches but with role 1: 20502 gives state 0 and
						// 20503 gives state 1.
						startActivity(new Intent(StoreRole.this, ApplyState.class).putExtra("role", 1).putExtra("state", 0));
						StoreRole.this.finish();
					}  else if(stat == 20503) {		//创建未通过
						
						startActivity(new Intent(StoreRole.this, ApplyState.class).putExtra("role", 1).putExtra("state", 1));
						StoreRole.this.finish();
					} else if(stat == Ap.loginExpiredCode) {
						Ap.kickToLogin();
					} else {
						if(mess != null && !"".equals(mess)) {
							showMessageDialog(mess, false);
						}
					}
				}catch(Exception e) {
					e.printStackTrace();
				}
				
				break;
				
			case 9:
				// Reached when a worker got a null or empty response; no screen change or dialog
				// follows.
				AppUtils.showToast("暂无数据");
				break;
			}
		}
	}
	
	/**
	 * The layout is set on the window after show(), so it replaces the content the dialog installs
	 * when first shown. With statGoEnable true, the dialog shows a cancel button and the confirm
	 * button opens network settings. Every call in this class passes false, which gives one
	 * confirm button that just closes the dialog.
	 */
	private void showMessageDialog(String content, final boolean statGoEnable) {
		messageDialog = new AlertDialog.Builder(this).create();
		messageDialog.show();
		Window window = messageDialog.getWindow();
		window.setContentView(R.layout.messagedialog);
		
		TextView contentTextView = (TextView)window.findViewById(R.id.content_tv);
		contentTextView.setText(content);
		
		Button confirm_btn = (Button)window.findViewById(R.id.confirm_btn);
		Button cancle_btn = (Button)window.findViewById(R.id.cancle_btn);
		
		if(statGoEnable) {
			cancle_btn.setVisibility(View.VISIBLE);
			confirm_btn.setText("设置网络");
		} else {
			cancle_btn.setVisibility(View.GONE);
			confirm_btn.setText("确认");
		}
		
		confirm_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Both branches dismiss; only the true branch then opens network settings for this
				// activity.
				if(statGoEnable) {
					messageDialog.dismiss();
					Ap.openNetworkSettings(StoreRole.this);
				} else {
					messageDialog.dismiss();
				}	
			}
		});
		
		cancle_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				messageDialog.dismiss();		
			}
		});
		
		
	}
}
