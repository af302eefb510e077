/*
 * Collects a display name and a four-level location choice (province, city, customer, store) to
 * finish registering an account, then logs the user in. Each level's options are fetched on a
 * worker thread by requestInputData, and the reply is posted to ResultHandler on the main looper.
 * The handler fills that level's list and only then wires its row, so a tap opens
 * WheelListActivity. The pick comes back through onActivityResult, which shows it, clears every
 * lower level and requests the next one. When all rows hold a choice, register sends the data and
 * the handler stores the returned user before opening MainActivity.
 */
package com.fenbemex.goodmoney.Activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.fenbemex.goodmoney.Activity.main.MainActivity;
import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer.Bean;
import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer.GetBeanReq;
import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer.GetBeanRes;
import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer.RegReq;
import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer.UserRes;
import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.application.Ap;
import com.fenbemex.goodmoney.application.CenterToast;
import com.fenbemex.goodmoney.application.ToastUtils;
import com.fenbemex.goodmoney.application.UserPreferences;
import com.fenbemex.goodmoney.dialog.WaitingDialog;
import com.fenbemex.goodmoney.util.AppUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class InputInfo extends BaseActivity {

	// 控件
	ImageButton backButton;
	EditText usernameEdit;
	RelativeLayout provinceLayout;
	TextView provinceText;
	RelativeLayout cityLayout;
	TextView cityText;
	RelativeLayout districtLayout;
	TextView districtText;
	RelativeLayout storeLayout;
	TextView storeText;
	Button confirmButton;


	// 弹出框
	AlertDialog dialog;
	WaitingDialog loadingDialog;

	/**
	 * Built on the main looper in onCreate; worker threads only post messages to it, so all view
	 * and list updates run on the UI thread. Message what codes: 1 to 4 carry the reply for that
	 * level, 5 the registration reply, 9 an empty or failed reply.
	 */
	private Handler handler;
	/**
	 * Filled from the launching intent by readIntentExtras; a missing extra makes it null rather
	 * than the empty default.
	 */
	private String phone = "";
	private String password = "";
	private String captcha = "";
	/**
	 * Options for each level, handed to the picker as an extra. They grow by add in ResultHandler
	 * and are cleared only in onActivityResult when a higher level changes, so each new fetch
	 * starts from an empty list.
	 */
	private List<Bean> wheelProvinces = new ArrayList<Bean>();
	private List<Bean> wheelCities = new ArrayList<Bean>();
	private List<Bean> wheelDistricts = new ArrayList<Bean>();
	private List<Bean> wheelStores = new ArrayList<Bean>();
	/**
	 * Id of the chosen store, set only in onActivityResult case 4; it stays 0 until a store is
	 * picked, which validateInput requires before register can run.
	 */
	private int storeId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate; it only reads getIntent, which is already available at that
		// point.
		readIntentExtras();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inputinfo);

		loadingDialog = new WaitingDialog(InputInfo.this);
		backButton = (ImageButton) findViewById(R.id.im_titlebar_left);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		usernameEdit = (EditText) findViewById(R.id.username_et);
		provinceLayout = (RelativeLayout) findViewById(R.id.province_rl);
		provinceText = (TextView) findViewById(R.id.province_tv);
		cityLayout = (RelativeLayout) findViewById(R.id.city_rl);
		cityText = (TextView) findViewById(R.id.city_tv);
		districtLayout = (RelativeLayout) findViewById(R.id.district_rl);
		districtText = (TextView) findViewById(R.id.district_tv);
		storeLayout = (RelativeLayout) findViewById(R.id.store_rl);
		storeText = (TextView) findViewById(R.id.store_tv);
		confirmButton = (Button) findViewById(R.id.confirm_btn);

		// The store row does nothing at first; ResultHandler replaces this listener once the store
		// list arrives.
		storeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}

		});

		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// No request is sent when a check fails; validateInput gives the feedback itself.
				if (validateInput()) {
					// 注册
					register();
				}
			}
		});

		// The handler must exist before requestInputData below, because the worker thread posts to
		// it.
		Looper mainLooper = Looper.getMainLooper();
		handler = new ResultHandler(mainLooper);

		// 获取省份信息
		requestInputData(0, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Switches on resultCode, not requestCode, so the level of the answer is the result code
		// the picker sets; each case reads the chosen item's "id" and "name" extras.
		switch (resultCode) {
		case 1:

			int p_id = data.getIntExtra("id", 0);
			String p_name = data.getStringExtra("name");

			// Picking the same province again changes nothing, so the loaded city list is kept. On
			// a new province, every lower row goes back to its grey placeholder text, which
			// validateInput matches exactly, so these strings must stay identical to the ones
			// checked there.
			if (!p_name.equals(provinceText.getText().toString())) {
				provinceText.setText(p_name);
				provinceText.setTextColor(Color.rgb(84, 84, 84));
				wheelCities.clear();
				cityText.setText("选择市");
				cityText.setTextColor(Color.rgb(204, 204, 204));
				wheelDistricts.clear();
				districtText.setText("选择客户");
				districtText.setTextColor(Color.rgb(204, 204, 204));
				wheelStores.clear();
				storeText.setText("选择门店");
				storeText.setTextColor(Color.rgb(204, 204, 204));

				// 设置客户和门店为不可用
				districtLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

					}

				});

				storeLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

					}

				});

				// 获取城市信息
				requestInputData(p_id, 2);
			}

			break;
		case 2:

			int c_id = data.getIntExtra("id", 0);
			String c_name = data.getStringExtra("name");
			Log.e("onres", "c_bname=======" + c_name);

			// Same rule one level down: a new city resets customers and stores and disables the
			// store row before fetching customers with the city's id.
			if (!c_name.equals(cityText.getText().toString())) {
				cityText.setText(c_name);
				cityText.setTextColor(Color.rgb(84, 84, 84));
				wheelDistricts.clear();
				districtText.setText("选择客户");
				districtText.setTextColor(Color.rgb(204, 204, 204));
				wheelStores.clear();
				storeText.setText("选择门店");
				storeText.setTextColor(Color.rgb(204, 204, 204));

				// 设置门店为不可用
				storeLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

					}

				});

				// 获取客户信息
				requestInputData(c_id, 3);
			}

			break;
		case 3:

			int d_id = data.getIntExtra("id", 0);
			String d_name = data.getStringExtra("name");

			// A new customer resets only the store level before fetching stores with the
			// customer's id.
			if (!d_name.equals(districtText.getText().toString())) {
				districtText.setText(d_name);
				districtText.setTextColor(Color.rgb(84, 84, 84));
				wheelStores.clear();
				storeText.setText("选择门店");
				storeText.setTextColor(Color.rgb(204, 204, 204));

				// 获取门店信息
				requestInputData(d_id, 4);
			}

			break;
		case 4:

			int s_id = data.getIntExtra("id", 0);
			String s_name = data.getStringExtra("name");

			// Store is the last level, so it is taken unconditionally and its id kept for
			// UserPreferences after registration.
			storeText.setText(s_name);
			storeText.setTextColor(Color.rgb(84, 84, 84));
			storeId = s_id;

			break;

		default:
			break;
		}
	}

	/**
	 * 
	 * 注册
	 */
	private void register() {
		// With no network, a dialog offers to open network settings instead of starting the
		// request.
		if (Ap.isNetworkAvailable()) {
			// 创建连网动画
			loadingDialog.show();
			Thread registerThread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// Request carries the phone, captcha and password from the previous screen
						// (password as its Ap.md5 hash), the typed name, plat 1 and this device's
						// JPush registration ID.
						RegReq.Builder builder = RegReq.newBuilder();
						builder.setPhone(phone);
						builder.setCode(captcha);
						builder.setPlat(1);
						builder.setName(usernameEdit.getText().toString());
						builder.setPwd(Ap.md5(password));
						builder.setPush(JPushInterface
								.getRegistrationID(InputInfo.this));

						byte[] reqData = builder.build().toByteArray();

						String serviceurl = InputInfo.this
								.getString(R.string.serviceurl);
						String inter_regist = InputInfo.this
								.getString(R.string.inter_regist);
						String posturl = serviceurl + inter_regist;
						// Ap.httpPostProtobuf returns the reply as a string; ResultHandler turns
						// it back into bytes with Ap.hexToBytes before parsing it as UserRes.
						String strResult = Ap.httpPostProtobuf(
								posturl, reqData);
						Log.e("ToRegist", "strResult=====***");

						// 正常返回结果
						if (!"".equals(strResult) && strResult != null) {
							loadingDialog.dismiss();
							Message msg = Message.obtain();
							msg.what = 5;
							msg.obj = strResult;
							handler.sendMessage(msg);
						} else {
							loadingDialog.dismiss();
							Message msg = Message.obtain();
							msg.what = 9;
							msg.obj = "";
							handler.sendMessage(msg);
						}

					} catch (Exception e) {
						e.printStackTrace();
						loadingDialog.dismiss();
						Log.e("RegisterAccount", "注册 异常=="
								+ e.getLocalizedMessage());
						Message msg = Message.obtain();
						msg.what = 9;
						msg.obj = "";
						handler.sendMessage(msg);
					}
				}
			});
			registerThread.start();
		} else {
			showMessageDialog(getString(R.string.plzchecknet), true);
		}
	}

	/**
	 * 请求注册数据
	 */
	private void requestInputData(final int id, final int type) {
		// Fetches options for one level: type selects the level and id is the parent's id (0 for
		// provinces). The message code posted equals type, so ResultHandler can route the reply to
		// the right list.
		if (Ap.isNetworkAvailable()) {
			// 创建连网动画
			loadingDialog.show();
			Thread requestThread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						GetBeanReq.Builder builder = GetBeanReq.newBuilder();
						builder.setId(id);
						builder.setType(type);

						byte[] reqData = builder.build().toByteArray();

						String serviceurl = InputInfo.this
								.getString(R.string.serviceurl);
						String inter_getinputdata = InputInfo.this
								.getString(R.string.inter_getinputdata);
						String posturl = serviceurl + inter_getinputdata;
						String strResult = Ap.httpPostProtobuf(
								posturl, reqData);
						Log.e("getInputData", "strResult=====" + strResult);

						// 正常返回结果
						if (!"".equals(strResult) && strResult != null) {
							loadingDialog.dismiss();

							// Type values outside 1 to 4 post nothing.
							if (type == 1) {
								Message msg = Message.obtain();
								msg.what = 1;
								msg.obj = strResult;
								handler.sendMessage(msg);
							} else if (type == 2) {
								Message msg = Message.obtain();
								msg.what = 2;
								msg.obj = strResult;
								handler.sendMessage(msg);
							} else if (type == 3) {
								Message msg = Message.obtain();
								msg.what = 3;
								msg.obj = strResult;
								handler.sendMessage(msg);
							} else if (type == 4) {
								Message msg = Message.obtain();
								msg.what = 4;
								msg.obj = strResult;
								handler.sendMessage(msg);
							}
						} else {
							loadingDialog.dismiss();
							Message msg = Message.obtain();
							msg.what = 9;
							msg.obj = "";
							handler.sendMessage(msg);
						}

					} catch (Exception e) {
						e.printStackTrace();
						loadingDialog.dismiss();
						Log.e("INPUTINFO", "getInputData 异常=="
								+ e.getLocalizedMessage());
					}
				}
			});
			requestThread.start();
		} else {
			// Offline, this only shows a toast; the row for that level stays inactive until a
			// later fetch succeeds.
			ToastUtils.showToast(getString(R.string.plzchecknet));
		}
	}

	/**
	 * 
	 * 验证输入
	 */
	private boolean validateInput() {
		// Checks fields top-down and shakes only the first unfilled one per tap. A location row
		// counts as unfilled while its text still equals its placeholder.
		boolean result = false;
		if (usernameEdit.length() == 0) {
			Ap.shakeView(usernameEdit);
		} else if ("选择省".equals(provinceText.getText().toString())) {
			Ap.shakeView(provinceText);
		} else if ("选择市".equals(cityText.getText().toString())) {
			Ap.shakeView(cityText);
		} else if ("选择客户".equals(districtText.getText().toString())) {
			Ap.shakeView(districtText);
		} else if ("选择门店".equals(storeText.getText().toString())) {
			Ap.shakeView(storeText);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * 消息对话框
	 * 
	 */
	private void showMessageDialog(String msg, final boolean isOpen) {
		// Messages from worker threads can arrive after the screen starts closing; no dialog is
		// built then.
		if (isFinishing()) {
			return;
		}
		// The dialog is shown before its window's content view is replaced, and the buttons are
		// looked up in that window, not in the activity layout.
		dialog = new AlertDialog.Builder(this).create();
		dialog.show();
		Window window = dialog.getWindow();
		// 设置窗口里的内容
		window.setContentView(R.layout.messagedialog);
		// 设置对话框里子控件的事件
		TextView content_tv = (TextView) window.findViewById(R.id.content_tv);
		content_tv.setText(msg);
		Button confirmButton = (Button) window.findViewById(R.id.confirm_btn);
		Button cancelButton = (Button) window.findViewById(R.id.cancle_btn);

		// 设置对话框是否显示第二个按钮
		if (isOpen) {
			cancelButton.setVisibility(View.VISIBLE);
			confirmButton.setText("设置网络");
		} else {
			cancelButton.setVisibility(View.GONE);
			confirmButton.setText("确认");
		}

		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 设置网络
				if (isOpen) {
					dialog.dismiss();
					Ap.openNetworkSettings(InputInfo.this);
				} else {
					dialog.dismiss();
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Runs on the looper passed in, the main one here, so it may touch views and start activities.
	 */
	class ResultHandler extends Handler {
		public ResultHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {

			// Cases 1 to 4 share one pattern: decode, compare stat with Ap.successCode, append
			// every bean to that level's list, then install the row listener that opens
			// WheelListActivity with the list, a "type" extra and a request code equal to the
			// level. A failed stat shows the server's mess in a dialog when it is not empty; parse
			// errors are only printed.
			switch (msg.what) {
			case 1:// 省份
				String provinceReply = msg.obj.toString();

				// 解析数据
				try {
					byte[] datasource = Ap.hexToBytes(provinceReply);
					int code = GetBeanRes.parseFrom(datasource).getStat();
					String mess = GetBeanRes.parseFrom(datasource).getMess();
					Log.e("Inputinfo",
							"data======" + code + " // mess======" + mess
									+ " // list.size====="
									+ GetBeanRes.parseFrom(datasource)
											.getListList().size());

					// Provinces are fetched once, from onCreate, and their list is never cleared.
					if (code == Ap.successCode) {
						for (int i = 0; i < GetBeanRes
								.parseFrom(datasource).getListList().size(); i++) {
							wheelProvinces.add(GetBeanRes
									.parseFrom(datasource).getListList().get(i));
						}

						provinceLayout
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										// The picker gets the live list as an extra; its answer
										// returns through onActivityResult case 1.
										startActivityForResult(
												new Intent(InputInfo.this,
														WheelListActivity.class)
														.putExtra(
																"list",
																(Serializable) wheelProvinces)
														.putExtra("type", 1),
												1);
									}

								});

					} else {
						// 服务器内部错误
						if (mess != null && !"".equals(mess)) {
							showMessageDialog(mess, false);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				break;
			case 2:// 城市
				String cityReply = msg.obj.toString();

				// 解析数据
				try {
					byte[] datasource = Ap.hexToBytes(cityReply);
					int code = GetBeanRes.parseFrom(datasource).getStat();
					String mess = GetBeanRes.parseFrom(datasource).getMess();
					Log.e("Inputinfo",
							"data======" + code + " // mess======" + mess
									+ " // list.size====="
									+ GetBeanRes.parseFrom(datasource)
											.getListList().size());

					if (code == Ap.successCode) {
						for (int i = 0; i < GetBeanRes
								.parseFrom(datasource).getListList().size(); i++) {
							wheelCities.add(GetBeanRes.parseFrom(datasource)
									.getListList().get(i));
						}

						// Registering here replaces the previous listener on the city row.
						cityLayout.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								startActivityForResult(
										new Intent(InputInfo.this,
												WheelListActivity.class)
												.putExtra("list",
														(Serializable) wheelCities)
												.putExtra("type", 2), 2);
							}

						});

					} else {
						// 服务器内部错误
						if (mess != null && !"".equals(mess)) {
							showMessageDialog(mess, false);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				break;
			case 3:// 客户

				String districtReply = msg.obj.toString();

				// 解析数据
				try {
					byte[] datasource = Ap.hexToBytes(districtReply);
					int code = GetBeanRes.parseFrom(datasource).getStat();
					String mess = GetBeanRes.parseFrom(datasource).getMess();
					Log.e("Inputinfo",
							"data======" + code + " // mess======" + mess
									+ " // list.size====="
									+ GetBeanRes.parseFrom(datasource)
											.getListList().size());

					if (code == Ap.successCode) {
						for (int i = 0; i < GetBeanRes
								.parseFrom(datasource).getListList().size(); i++) {
							wheelDistricts.add(GetBeanRes
									.parseFrom(datasource).getListList().get(i));
						}

						// Replaces the no-op listener that onActivityResult set when the province
						// changed.
						districtLayout
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										startActivityForResult(
												new Intent(InputInfo.this,
														WheelListActivity.class)
														.putExtra(
																"list",
																(Serializable) wheelDistricts)
														.putExtra("type", 3),
												3);
									}

								});

					} else {
						// 服务器内部错误
						if (mess != null && !"".equals(mess)) {
							showMessageDialog(mess, false);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				break;
			case 4:

				String storeReply = msg.obj.toString();

				// 解析数据
				try {
					byte[] datasource = Ap.hexToBytes(storeReply);
					int code = GetBeanRes.parseFrom(datasource).getStat();
					String mess = GetBeanRes.parseFrom(datasource).getMess();
					Log.e("Inputinfo",
							"data======" + code + " // mess======" + mess
									+ " // list.size====="
									+ GetBeanRes.parseFrom(datasource)
											.getListList().size());

					if (code == Ap.successCode) {
						for (int i = 0; i < GetBeanRes
								.parseFrom(datasource).getListList().size(); i++) {
							wheelStores.add(GetBeanRes.parseFrom(datasource)
									.getListList().get(i));
						}

						// The store row becomes active only here; until then its listener is the
						// no-op from onCreate or onActivityResult.
						storeLayout
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										startActivityForResult(
												new Intent(InputInfo.this,
														WheelListActivity.class)
														.putExtra(
																"list",
																(Serializable) wheelStores)
														.putExtra("type", 4),
												4);
									}

								});

					} else {
						// 服务器内部错误
						if (mess != null && !"".equals(mess)) {
							showMessageDialog(mess, false);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				break;
			// Registration reply, parsed as UserRes; on success the user's token, id and profile
			// are stored and the login flag is set.
			case 5:// 注册成功，跳转到首页

				String registerReply = msg.obj.toString();

				// 解析数据
				try {
					byte[] datasource = Ap.hexToBytes(registerReply);
					int code = UserRes.parseFrom(datasource).getStat();
					String mess = UserRes.parseFrom(datasource).getMess();
					Log.e("REGIST",
							"data======" + code + " // mess======" + mess
									+ " // userid====="
									+ UserRes.parseFrom(datasource).getUser()
											.getId()
									+ " // name====="
									+ UserRes.parseFrom(datasource).getUser()
											.getName()
									+ " // p====="
									+ UserRes.parseFrom(datasource).getUser()
											.getPid()
									+ " // c====="
									+ UserRes.parseFrom(datasource).getUser()
											.getCid()
									+ " // a====="
									+ UserRes.parseFrom(datasource).getUser()
											.getAid()
									+ " // s====="
									+ UserRes.parseFrom(datasource).getUser()
											.getSname()
									+ " // sid====="
									+ UserRes.parseFrom(datasource).getUser()
											.getSid()
									+ " // avatar===="
									+ UserRes.parseFrom(datasource).getUser()
											.getPic());

					// Location names come from the on-screen rows, while their ids come from the
					// server's user record, except the store id, which is the local storeId from
					// the picker. The stored name is the typed text, not the server's.
					if (code == Ap.successCode) {
						UserPreferences.setUserTicket(UserRes.parseFrom(datasource).getUser()
								.getToken());
						// 设置用户ID
						UserPreferences.setUserId(UserRes.parseFrom(datasource).getUser()
								.getId());
						// 设置用户姓名
						UserPreferences.setUserName(usernameEdit.getText().toString());
						// 设置用户性别
						UserPreferences.setUserSex(UserRes.parseFrom(datasource).getUser()
								.getGender());
						// 设置头像
						UserPreferences.setUserAvatar(UserRes.parseFrom(datasource).getUser()
								.getPic());
						// 设置用户status
						UserPreferences.setUserState(UserRes.parseFrom(datasource).getUser()
								.getState());
						// 设置手机号
						UserPreferences.setUserPhoneNo(phone);
						// 设置省
						UserPreferences.setProvince(provinceText.getText().toString());
						// 设置省id
						UserPreferences.setProvinceId(UserRes.parseFrom(datasource).getUser()
								.getPid());
						// 设置市
						UserPreferences.setCity(cityText.getText().toString());
						// 设置市id
						UserPreferences.setCityId(UserRes.parseFrom(datasource).getUser()
								.getCid());
						// 设置区
						UserPreferences.setArea(districtText.getText().toString());
						// 设置区id
						UserPreferences.setAreaId(UserRes.parseFrom(datasource).getUser()
								.getAid());
						// 设置店铺
						UserPreferences.setStoreName(storeText.getText().toString());
						// 设置店铺id
						UserPreferences.setStoreId(storeId);
						// 设置用户财富
						UserPreferences.setWealth(UserRes
								.parseFrom(datasource).getUser()
								.getWealth());

						// 设置登录状态
						UserPreferences.setLogin(true);
						// 跳转到首页
						if (GuideActivity.currentInstance != null) {
							GuideActivity.currentInstance.finish();
						}
						if (RegisterActivity.currentInstance != null) {
							RegisterActivity.currentInstance.finish();
						}

						CenterToast.showCenterToast("登录成功");
						startActivity(new Intent(InputInfo.this,
								MainActivity.class));
						finish();
					} else {
						// 服务器内部错误
						if (mess != null && !"".equals(mess)) {
							showMessageDialog(mess, false);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				break;
			// Empty replies and registration errors end here with only a toast.
			case 9:
				AppUtils.showToast("暂无数据");
				break;

			default:
				break;
			}
		}
	}

	/**
	 * 
	 * 获取跳转的值
	 */
	private void readIntentExtras() {
		// Keys "phone", "pass" and "cap" must match what the launching screen puts in; a missing
		// key yields null.
		phone = getIntent().getStringExtra("phone");
		password = getIntent().getStringExtra("pass");
		captcha = getIntent().getStringExtra("cap");
	}
}
