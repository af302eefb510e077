/*
 * Shows the details of one Campaign passed in by intent and starts the follow-up action that fits
 * its type. onCreate fills the views from the campaign, wires the main button by type, and starts
 * a background request that reports the campaign as read. Each request method builds a
 * CommonCampainReq from the stored user id, ticket and campaign id, posts it as protobuf on a
 * worker thread, and passes any reply text to MessageHandler on the main looper. The handler picks
 * the response type by msg.what, turns the hex text into bytes, and acts on the stat code. The
 * handler field is set at the end of onCreate, before any request thread can send through it.
 */
package com.fenbemex.goodmoney.Activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer;
import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer.Campaign;
import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer.CommonCampainReq;
import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.ScanCode.CaptureActivity;
import com.fenbemex.goodmoney.application.Ap;
import com.fenbemex.goodmoney.application.UserPreferences;
import com.fenbemex.goodmoney.dialog.WaitingDialog;
import com.fenbemex.goodmoney.util.AppUtils;

public class HuoDong_Detail extends BaseActivity {
	ImageButton backButton;
	/**
	 * Shared by showServiceDialog and showMessageDialog; each call replaces it, and the button
	 * listeners dismiss whatever dialog this field holds when they are clicked.
	 */
	AlertDialog dialog;
	WaitingDialog loadingDialog;
	ImageView img_iv;
	TextView title_tv, cs_tv, viewcount_tv, releasedate_tv, date_tv,
			reward_tv, duty_tv, limit_tv, sup_tv, detail_tv;
	Button btn;
	/**
	 * Read on the UI thread and inside the worker threads; it is set once from the intent and not
	 * reassigned afterwards.
	 */
	Campaign campaign;
	/**
	 * Bound to the main looper in onCreate; the worker threads post their results through it.
	 */
	private Handler handler;
	/**
	 * When true, the supplier line is shown below the campaign text.
	 */
	private boolean isNewRecom = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate because everything below reads campaign; the intent must
		// carry a Campaign under "huodong", or the first read of campaign fails on null.
		readIntentExtras();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huodong_detail);
		loadingDialog = new WaitingDialog(this);
		backButton = (ImageButton) findViewById(R.id.im_titlebar_left);
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		title_tv = (TextView) findViewById(R.id.title_tv);
		viewcount_tv = (TextView) findViewById(R.id.viewcount_tv);
		releasedate_tv = (TextView) findViewById(R.id.releasedate_tv);
		img_iv = (ImageView) findViewById(R.id.img_iv);
		date_tv = (TextView) findViewById(R.id.date_tv);
		reward_tv = (TextView) findViewById(R.id.reward_tv);
		detail_tv = (TextView) findViewById(R.id.detail_tv);
		sup_tv = (TextView) findViewById(R.id.sup_tv);
		duty_tv = (TextView) findViewById(R.id.duty_tv);
		limit_tv = (TextView) findViewById(R.id.limit_tv);
		btn = (Button) findViewById(R.id.btn);
		cs_tv = (TextView) findViewById(R.id.cs_tv);
		cs_tv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(HuoDong_Detail.this,
						ClientService.class));
			}
		});
		// Type 1 with tstate 2 relabels the button for contacting customer service; the button's
		// click handler below sends that same case to ClientService.
		if(campaign.getType() == 1 && campaign.getTstate() == 2){
			cs_tv.setVisibility(View.GONE);		
			btn.setText("联系客服");
		}else{
			cs_tv.setVisibility(View.GONE);
		}
		title_tv.setText(campaign.getName());
		viewcount_tv.setText("浏览人数：" + campaign.getCount());
		releasedate_tv.setText("发布时间：" + campaign.getCtime());
		// Glide loads the picture asynchronously and fills img_iv when it arrives; it uses the
		// application context rather than the activity.
		Glide.with(getApplicationContext()).load(campaign.getPic()).into(img_iv);
		reward_tv.setText(campaign.getWealth() + "个财富值");
		String sTime, eTime;
		sTime = campaign.getStime();
		eTime = campaign.getEtime();
		// Only the part before the first space is kept, so a value made of a day part and a clock
		// part shows just the day part; a value with no space is shown whole.
		if (sTime.contains(" ")) {
			String[] s = sTime.split(" ");
			sTime = s[0];
		}
		if (eTime.contains(" ")) {
			String[] s = eTime.split(" ");
			eTime = s[0];
		}
		String time = sTime + " - " + eTime;
		date_tv.setText("活动时间：" + time);
		limit_tv.setText("任务限额：" + campaign.getLimit() + "次/人");
		// The campaign text is treated as HTML, so tags in it are rendered rather than shown
		// literally.
		detail_tv.setText(Html.fromHtml(campaign.getText()));
		if (isNewRecom) {
			sup_tv.setVisibility(View.VISIBLE);
			sup_tv.setText("供应商：" + campaign.getSupplier());
		} else {
			sup_tv.setVisibility(View.GONE);
		}
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Type 1 opens the scanner unless tstate is 2, which goes to customer service;
				// types 2 and 3 fetch a training or research url from the server; any other type
				// value opens order code input with the campaign id.
				if (campaign.getType() == 1) {// 扫码或联系客服
					if (campaign.getTstate() == 2) {
						startActivity(new Intent(HuoDong_Detail.this,
								ClientService.class));
					} else {
						startActivity(new Intent(HuoDong_Detail.this,
								CaptureActivity.class));
					}
				} else if (campaign.getType() == 2) {// 去培训
					requestTraining();
				} else if (campaign.getType() == 3) {// 去调研
					requestProductResearch();
				} else {// 去输入订单码
					startActivity(new Intent(HuoDong_Detail.this,
							InputOrderCode.class)
							.putExtra("id", campaign.getId()));
				}
			}
		});
		// Using the main looper makes handleMessage run on the UI thread, where starting
		// activities and showing dialogs is allowed; the worker threads only build and send
		// messages.
		Looper looper = Looper.getMainLooper();
		handler = new MessageHandler(looper);
		// The read report is sent on every onCreate, so it is sent again each time the activity is
		// created anew.
		requestReadCampaign();
	}

	private void requestReadCampaign() {
		Thread readCampaignThread = null;
		// Without a network no thread starts; the dialog offers a shortcut to the system network
		// settings instead.
		if (Ap.isNetworkAvailable()) {
			readCampaignThread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						CommonCampainReq.Builder builder = CommonCampainReq
								.newBuilder();
						builder.setId(UserPreferences.getUserId() );

						builder.setToken(UserPreferences.getUserTicket());

						builder.setCid(campaign.getId());
						// The body is the serialized protobuf request; the reply comes back as a
						// hex string, which MessageHandler decodes with Ap.hexToBytes.
						byte[] paramsbyte = builder.build().toByteArray();
						// This call blocks, which is why it runs on its own thread rather than on
						// the UI thread.
						String strResult = Ap.httpPostProtobuf(
								getString(R.string.serviceurl)
										+ getString(R.string.inter_readhuodong),
								paramsbyte);
						Log.e("setRead", "strResult=====" + strResult);
						// Only a non-empty reply reaches the handler as message 3; a null or empty
						// reply, or an exception, produces no message at all, so nothing changes
						// on screen.
						if (!"".equals(strResult) && strResult != null) {
							Message msg = Message.obtain();
							msg.what = 3;
							msg.obj = strResult;
							handler.sendMessage(msg);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("HUODONG_DETAIL",
								"setRead 异常==" + e.getLocalizedMessage());
					}
				}
			});
			readCampaignThread.start();
		} else {
			showMessageDialog(getString(R.string.plzchecknet), true);
		}
	}

	private void requestProductResearch() {
		Thread researchThread = null;
		if (Ap.isNetworkAvailable()) {

			// Same flow as requestReadCampaign but with the research endpoint, message 2 for a
			// reply, and message 9 when the reply is empty.
			researchThread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						CommonCampainReq.Builder builder = CommonCampainReq
								.newBuilder();
						builder.setId(UserPreferences.getUserId() );

						builder.setToken(UserPreferences.getUserTicket());
						builder.setCid(campaign.getId());
						byte[] paramsbyte = builder.build().toByteArray();
						String strResult = Ap.httpPostProtobuf(
								getString(R.string.serviceurl)
										+ getString(R.string.inter_getproductresearch),
								paramsbyte);
						Log.e("getProductResearch", "strResult=====" + strResult);
						if (!"".equals(strResult) && strResult != null) {
							Message msg = Message.obtain();
							msg.what = 2;
							msg.obj = strResult;
							handler.sendMessage(msg);
						} else {
							Message msg = Message.obtain();
							msg.what = 9;
							msg.obj = "";
							handler.sendMessage(msg);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("HUODONG_DETAIL", "getProductResearch异常==" + e.getLocalizedMessage());
					}
				}
			});
			researchThread.start();
		} else {
			showMessageDialog(getString(R.string.plzchecknet), true);
		}
	}

	private void requestTraining() {
		Thread trainingThread = null;
		if (Ap.isNetworkAvailable()) {
			// Same flow as requestProductResearch, using the training endpoint and message 1 for a
			// reply.
			trainingThread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						CommonCampainReq.Builder builder = CommonCampainReq
								.newBuilder();
						builder.setId(UserPreferences.getUserId());
						builder.setToken(UserPreferences.getUserTicket());

						builder.setCid(campaign.getId());
						byte[] paramsbyte = builder.build().toByteArray();
						String strResult = Ap.httpPostProtobuf(
								getString(R.string.serviceurl) 
										+ getString(R.string.inter_getpeixun),
								paramsbyte);
						Log.e("getTraining", "strResult=====" + strResult);
						if (!"".equals(strResult) && strResult != null) {
							Message msg = Message.obtain();
							msg.what = 1;
							msg.obj = strResult;
							handler.sendMessage(msg);
						} else {
							Message msg = Message.obtain();
							msg.what = 9;
							msg.obj = "";
							handler.sendMessage(msg);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("HUODONG_DETAIL",
								"getTraining异常==" + e.getLocalizedMessage());
					}
				}
			});
			trainingThread.start();
		} else {
			showMessageDialog(getString(R.string.plzchecknet), true);
		}
	}

	/**
	 * Each case parses the decoded bytes again for every field it reads; a decode or parse failure
	 * is caught and printed, so a malformed reply leaves the screen unchanged.
	 */
	class MessageHandler extends Handler {
		public MessageHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			String strResult;
			byte[] array = null;
			switch (msg.what) {
			case 1:
				strResult = msg.obj.toString();
				try {
					// The reply text is hex and must be turned back into the raw protobuf bytes
					// before parseFrom can read it.
					array = Ap.hexToBytes(strResult);
					int stat = EasyMoneyBuffer.TrainingRes.parseFrom(array)
							.getStat();
					String mess = EasyMoneyBuffer.TrainingRes.parseFrom(array)
							.getMess();
					Log.e("postTime", "data======" + stat + " // mess======"
							+ mess);
					// In these responses a stat equal to Ap.successCode is the success case that
					// carries the url; Ap.loginExpiredCode sends the user back to login; any other
					// stat shows mess only when it is non-empty.
					if (stat == Ap.successCode) {// 获取到url
						EasyMoneyBuffer.TrainingRes.parseFrom(array)
								.getId();
						String url = EasyMoneyBuffer.TrainingRes.parseFrom(
								array).getUrl();
						Log.e("huodong_detail", "url=====" + url);
						// Training passes the campaign id along with the url and title; the
						// research case below opens the same screen without an id.
						startActivity(new Intent(HuoDong_Detail.this,
								PeiXun_Detail.class)
								.putExtra("link", url)
								.putExtra("title", "培训详情")
								.putExtra("id", campaign.getId()));
					} else if (stat == Ap.loginExpiredCode) {// 返回失败
						Ap.kickToLogin();
					} else {
						if (mess != null && !"".equals(mess)) {
							showMessageDialog(mess, false);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 2:
				strResult = msg.obj.toString();
				try {
					array = Ap.hexToBytes(strResult);
					int stat = EasyMoneyBuffer.SurveyRes.parseFrom(array)
							.getStat();
					String mess = EasyMoneyBuffer.SurveyRes.parseFrom(array)
							.getMess();
					Log.e("postTime", "data======" + stat + " // mess======"
							+ mess);
					if (stat == Ap.successCode) {// 获取到url
						String url = EasyMoneyBuffer.SurveyRes.parseFrom(array)
								.getUrl();
						startActivity(new Intent(HuoDong_Detail.this,
								PeiXun_Detail.class)
								.putExtra("link", url)
								.putExtra("title", "产品调研"));
					} else if (stat == Ap.loginExpiredCode) {// 返回失败
						Ap.kickToLogin();
					} else {
						if (mess != null && !"".equals(mess)) {
							showMessageDialog(mess, false);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 3:
				strResult = msg.obj.toString();
				try {
					array = Ap.hexToBytes(strResult);
					int stat = EasyMoneyBuffer.CampaignRes.parseFrom(array)
							.getStat();
					String mess = EasyMoneyBuffer.CampaignRes.parseFrom(array)
							.getMess();
					Log.e("readhuodong", "data======" + stat + " // mess======"
							+ mess);
					// On success the read report needs no visible action.
					if (stat == Ap.successCode) {// 已读成功，无需处理

					} else if (stat == Ap.loginExpiredCode) {// 返回失败
						Ap.kickToLogin();
					} else {
						if (mess != null && !"".equals(mess)) {
							showMessageDialog(mess, false);
						} else {
							// Unlike the training and research cases, a failure here with an empty
							// mess still shows a no-data toast.
							AppUtils.showToast("暂无数据");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// Sent by the research and training threads when the server reply was null or empty.
			case 9:
				AppUtils.showToast("暂无数据");
				break;
			}
		}
	}

	/**
	 * Builds the same message layout with only the confirm button visible; confirm dismisses the
	 * dialog and opens customer service.
	 */
	private void showServiceDialog() {
		dialog = new AlertDialog.Builder(HuoDong_Detail.this).create();
		dialog.show();
		Window window = dialog.getWindow();
		// The content is set after show(), which replaces the layout AlertDialog installs while
		// showing, so the custom layout is what appears.
		window.setContentView(R.layout.messagedialog);
		TextView msg_tv = (TextView) window.findViewById(R.id.content_tv);
		msg_tv.setText("请先联系客服人员");
		Button confirmbtn = (Button) window.findViewById(R.id.confirm_btn);
		Button canclebtn = (Button) window.findViewById(R.id.cancle_btn);
		canclebtn.setVisibility(View.GONE);
		confirmbtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				startActivity(new Intent(HuoDong_Detail.this,
						ClientService.class));
			}
		});
		canclebtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * With isNetworkSetting true, both buttons show and confirm opens the network settings; with
	 * false, a single confirm button just dismisses.
	 */
	private void showMessageDialog(String msg, final boolean isNetworkSetting) {
		// A reply that lands after the user left the screen shows nothing: its window is gone.
		if (isFinishing()) {
			return;
		}
		dialog = new AlertDialog.Builder(HuoDong_Detail.this).create();
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.messagedialog);
		TextView msg_tv = (TextView) window.findViewById(R.id.content_tv);
		msg_tv.setText(msg);
		Button confirmbtn = (Button) window.findViewById(R.id.confirm_btn);
		Button canclebtn = (Button) window.findViewById(R.id.cancle_btn);
		if (isNetworkSetting) {
			canclebtn.setVisibility(View.VISIBLE);
			confirmbtn.setText("设置网络");
		} else {
			canclebtn.setVisibility(View.GONE);
			confirmbtn.setText("确认");
		}
		confirmbtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isNetworkSetting) {// 打开网络
					dialog.dismiss();
					Ap.openNetworkSettings(HuoDong_Detail.this);
				} else {
					dialog.dismiss();
				}
			}
		});
		canclebtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	private void readIntentExtras() {
		campaign = (Campaign) getIntent().getSerializableExtra("huodong");
		// A missing isNewRecom extra reads as false, which hides the supplier line.
		isNewRecom = getIntent().getBooleanExtra("isNewRecom", false);
	}
}
