/*
 * Logs a user in with a numeric invitation code. Tapping login checks that the field is not empty,
 * then login() verifies the network, shows a waiting dialog and posts a CodeLoginReq protobuf on a
 * worker thread. The worker sends the reply string to LoginResponseHandler on the main looper, as
 * what 1 when it is non-empty and as what 9 when it is empty or null. The handler parses a UserRes
 * from the reply. On the success status it copies the user fields into UserPreferences, closes
 * LoginActivity and starts MainActivity; on any other status it shows the server's message in a
 * dialog. A text watcher keeps the login button's colours in step with whether the field is empty.
 */
package com.fenbemex.goodmoney.Activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.fenbemex.goodmoney.Activity.main.MainActivity;
import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer;
import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.application.Ap;
import com.fenbemex.goodmoney.application.CenterToast;
import com.fenbemex.goodmoney.application.ToastUtils;
import com.fenbemex.goodmoney.application.UserPreferences;
import com.fenbemex.goodmoney.dialog.WaitingDialog;
import com.fenbemex.goodmoney.util.AppUtils;

/**
 * 邀请码登录界面
 *
 */

public class CodeLogin extends BaseActivity {
	WaitingDialog loadingDialog;
	ImageButton backButton;
	EditText codeInput;
	Button loginButton;
	TextView accountLoginText;
	private Handler handler;
	AlertDialog dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.codelogin);
		loadingDialog = new WaitingDialog(CodeLogin.this);
		backButton = (ImageButton) findViewById(R.id.im_titlebar_left);
		backButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				//退出界面
				finish();
			}
		});
		
		codeInput = (EditText) findViewById(R.id.code_et);
		loginButton = (Button) findViewById(R.id.login_btn);
		accountLoginText = (TextView) findViewById(R.id.acclogin_tv);
		loginButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// This check is what blocks an empty submit; the text watcher below only recolours
				// the button and never disables it.
				if(codeInput.length() == 0) {
					ToastUtils.showToast("请输入邀请码");
					Ap.shakeView(codeInput);
				} else {
					login();
				}
			}
		});
		// Only finishes this screen; it does not start another activity.
		accountLoginText.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				CodeLogin.this.finish();
			}
		});
		codeInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs on every keystroke. Typing one character turns the button red, and deleting
				// the last character turns it grey again.
				if(isCodeEmpty()) {
					updateLoginButton(false);
				} else {
					updateLoginButton(true);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		//获取主线程消息循环
		Looper looper = Looper.getMainLooper();
		handler = new LoginResponseHandler(looper);
	}
	
	private void login() {
		/* 
		 * 邀请码登录请求
		 */
		if (Ap.isNetworkAvailable()) {
			loadingDialog.show();
			new Thread(new Runnable(){
				@Override
				public void run() {
					try {
						EasyMoneyBuffer.CodeLoginReq.Builder builder = EasyMoneyBuffer.CodeLoginReq.newBuilder();
						builder.setImei(Ap.getImei());
						// If the text is not a valid int, for example "12a" or anything above
						// 2147483647, parseInt throws and the catch block reports a login failure.
						builder.setCode(Integer.parseInt(codeInput.getText().toString()));
						builder.setPlat(1);
						builder.setPush(JPushInterface.getRegistrationID(CodeLogin.this));
						builder.setVer(Ap.versionCode);
						byte[] request = builder.build().toByteArray();
						// The endpoint URL is the base service URL resource joined with the
						// code-login path resource. The request body is the serialized protobuf.
						String strResult = Ap.httpPostProtobuf(getString(R.string.serviceurl)+ getString(R.string.inter_codelogin), request);
						Log.e("codeLogin", "strResult=====***");
						// "".equals(null) is false, so a null result passes the first test and is
						// stopped by the second; both null and empty go to the what 9 branch.
						if(!"".equals(strResult) && strResult != null)
						{
							loadingDialog.dismiss();
							Message message = Message.obtain();
							message.what = 1;
							message.obj = strResult;
							// handler was created in onCreate on the main looper, so the response
							// is parsed on the UI thread, not on this worker.
							handler.sendMessage(message);
						}
						else {
							loadingDialog.dismiss();
							Message msg = Message.obtain();
							msg.what = 9;
							msg.obj = "";
							handler.sendMessage(msg);
						}
					} catch (Exception e) {
						e.printStackTrace();
						loadingDialog.dismiss();
						Log.e("codeLogin","codeLogin异常==" + e.getLocalizedMessage());
						ToastUtils.showToast("登录失败，请检查邀请码");
					}
				}
			}).start();
		} else {
			showMessageDialog(getString(R.string.plzchecknet), true);
		}
	}
	
	//邀请码是否为空
	private boolean isCodeEmpty() {
		// length() counts every character, so a field holding only " " counts as not empty and
		// reaches login(), where parseInt fails.
		if(codeInput.length() == 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Changes only text colour and background; clickability stays the same.
	 */
	private void updateLoginButton(boolean isTouchable) {
		if(isTouchable) {
			loginButton.setTextColor(getResources().getColor(R.color.white));
			loginButton.setBackgroundResource(R.drawable.button_circle_red);
		} else {
			loginButton.setTextColor(getResources().getColor(R.color.deep_grey));
			loginButton.setBackgroundResource(R.drawable.button_circle_grey);
		}
	}
	
	/**
	 * 显示Dialog
	 * @param message	消息
	 * @param showSettings	是否显示设置网络按钮
	 */
	private void showMessageDialog(String message, final boolean showSettings) {
		// Skips the dialog while the activity is finishing, so no dialog is attached to a window
		// that is being torn down.
		if (isFinishing()) {
			return;
		}
		dialog = new AlertDialog.Builder(CodeLogin.this).create();
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.messagedialog);
		TextView textView = (TextView) window.findViewById(R.id.content_tv);
		textView.setText(message);
		
		final Button confirButton = (Button) window.findViewById(R.id.confirm_btn);
		final Button cancleButton = (Button) window.findViewById(R.id.cancle_btn);
		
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
					Ap.openNetworkSettings(CodeLogin.this);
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
	
	class LoginResponseHandler extends Handler {
		public LoginResponseHandler(Looper looper) {
			super(looper);
		}
		/* 
		   * Handler接受消息后处理消息，处理新线程发送过来的消息，在主线程中进行处理，
		   * 进行UI的更新等操作
		   */
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// obj is the non-empty response string the worker thread put on the message.
				String str = msg.obj.toString();
				/*
				 * 对返回的数据进行解析
				 */
				try {
					// Ap.hexToBytes turns the response text into the bytes that UserRes is parsed
					// from. A malformed reply throws and is caught below.
					byte[] data = Ap.hexToBytes(str);
					// Each getter parses the same unchanged byte array again, so every call yields
					// the same values.
					int stat = EasyMoneyBuffer.UserRes.parseFrom(data).getStat();
					String mess = EasyMoneyBuffer.UserRes.parseFrom(data).getMess();
					Log.e("LOGINBACK","data======" + stat + " // mess======" + mess + " // userid====="+ EasyMoneyBuffer.UserRes.parseFrom(data).getUser().getId()
							+ " // phoneno=====" + EasyMoneyBuffer.UserRes.parseFrom(data).getUser().getPhone() 
							+ " // name=====" + EasyMoneyBuffer.UserRes.parseFrom(data).getUser().getName()
							+ " // p=====" + EasyMoneyBuffer.UserRes.parseFrom(data).getUser().getPid()
							+ " // c=====" + EasyMoneyBuffer.UserRes.parseFrom(data).getUser().getCid()
							+ " // a=====" + EasyMoneyBuffer.UserRes.parseFrom(data).getUser().getAid()
							+ " // s=====" + EasyMoneyBuffer.UserRes.parseFrom(data).getUser().getSname()
							+ " // sid=====" + EasyMoneyBuffer.UserRes.parseFrom(data).getUser().getSid()
							+ " // avatar====" + EasyMoneyBuffer.UserRes.parseFrom(data).getUser().getPic()
							+ " // exchange====" + EasyMoneyBuffer.UserRes.parseFrom(data).getUser().getExchange()
							+ " // rtime====" + EasyMoneyBuffer.UserRes.parseFrom(data).getUser().getRtime()
							+ " // role====" + EasyMoneyBuffer.UserRes.parseFrom(data).getUser().getRole()
							+ " // level====" + EasyMoneyBuffer.UserRes.parseFrom(data).getUser().getLevel()
							+ " // exp====" + EasyMoneyBuffer.UserRes.parseFrom(data).getUser().getExp()
							+ " // rname====" + EasyMoneyBuffer.UserRes.parseFrom(data).getUser().getRname()
							+ " // lname====" + EasyMoneyBuffer.UserRes.parseFrom(data).getUser().getLname()
							+ " // wealth====" + EasyMoneyBuffer.UserRes.parseFrom(data).getUser().getWealth()
							+ " // icode====" + EasyMoneyBuffer.UserRes.parseFrom(data).getUser().getIcode()
							+ " // tcode====" + EasyMoneyBuffer.UserRes.parseFrom(data).getUser().getTcode());

					// Only a stat equal to Ap.successCode stores the session; any other value
					// shows the server's message instead.
					if(stat == Ap.successCode) {
						UserPreferences.setUserPhoneNo(EasyMoneyBuffer.UserRes.parseFrom(data).getUser().getPhone());
						UserPreferences.setUserTicket(EasyMoneyBuffer.UserRes.parseFrom(data).getUser().getToken());
						UserPreferences.setUserId(EasyMoneyBuffer.UserRes.parseFrom(data).getUser().getId());
						UserPreferences.setUserName(EasyMoneyBuffer.UserRes.parseFrom(data).getUser().getName());
						UserPreferences.setUserSex(EasyMoneyBuffer.UserRes.parseFrom(data).getUser().getGender());
						UserPreferences.setUserAvatar(EasyMoneyBuffer.UserRes.parseFrom(data).getUser().getPic());
						UserPreferences.setUserState(EasyMoneyBuffer.UserRes.parseFrom(data).getUser().getState());
						UserPreferences.setProvince(EasyMoneyBuffer.UserRes.parseFrom(data).getUser().getPname());
						UserPreferences.setProvinceId(EasyMoneyBuffer.UserRes.parseFrom(data).getUser().getPid());
						UserPreferences.setCity(EasyMoneyBuffer.UserRes.parseFrom(data).getUser().getCname());
						UserPreferences.setCityId(EasyMoneyBuffer.UserRes.parseFrom(data).getUser().getCid());
						UserPreferences.setArea(EasyMoneyBuffer.UserRes.parseFrom(data).getUser().getAname());
						UserPreferences.setAreaId(EasyMoneyBuffer.UserRes.parseFrom(data).getUser().getAid());
						UserPreferences.setStoreName(EasyMoneyBuffer.UserRes.parseFrom(data).getUser().getSname());
						UserPreferences.setStoreId(EasyMoneyBuffer.UserRes.parseFrom(data).getUser().getSid());
						UserPreferences.setWealth(EasyMoneyBuffer.UserRes.parseFrom(data).getUser().getWealth());
						UserPreferences.setType(EasyMoneyBuffer.UserRes.parseFrom(data).getUser().getRole());
						UserPreferences.setUserLevel(EasyMoneyBuffer.UserRes.parseFrom(data).getUser().getLevel());
						UserPreferences.setInviteCode(EasyMoneyBuffer.UserRes.parseFrom(data).getUser().getIcode());
						//保存账号密码
						boolean isCode = false;
						// Account and password are stored only when both tcode and pwd are
						// non-empty. isCode then becomes true and is passed to MainActivity as the
						// "isCode" extra.
						if(!"".equals(EasyMoneyBuffer.UserRes.parseFrom(data).getUser().getTcode()) && !"".equals(EasyMoneyBuffer.UserRes.parseFrom(data).getUser().getPwd())) {
							isCode = true;
							UserPreferences.setUserAccount(EasyMoneyBuffer.UserRes.parseFrom(data).getUser().getTcode());
							UserPreferences.setUserPwd(EasyMoneyBuffer.UserRes.parseFrom(data).getUser().getPwd());
						}
						UserPreferences.setLogin(true);
						// The static LoginActivity.instance is finished too, so neither login
						// screen stays behind MainActivity.
						if(LoginActivity.instance != null) {
							LoginActivity.instance.finish();
						}
						CenterToast.showCenterToast("登录成功");
						startActivity(new Intent(CodeLogin.this, MainActivity.class).putExtra("isCode", isCode));
						finish();
					}else {
						// A failed status with a null or empty message shows nothing at all.
						if(mess != null && !"".equals(mess)) {
							showMessageDialog(mess, false);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					AppUtils.showToast("暂无数据");
				}
				break;
			// The worker sends this code when the server returned null or an empty string.
			case 9:
				AppUtils.showToast("暂无数据");
				break;
			default:
				break;
			}
		}
	}
}
