/*
 * Collects an applicant's name and phone number for a campaign passed in the intent, confirms them
 * in a dialog, then posts a protobuf CardReq on a worker thread. The worker forwards the server's
 * reply to resultHandler as message 1 (non-empty reply) or 9 (null or empty reply, or any
 * exception). The handler runs on the main thread, decodes the hex reply into a CommonRes and, on
 * success, opens the campaign's supplier link and finishes. Without a network, a dialog offering
 * the network settings is shown instead.
 */
package com.fenbemex.goodmoney.Activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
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

public class ApplyCard extends BaseActivity
{
	
	
	ImageButton backButton;
	
	TextView storeLink;
	
	EditText nameEdit;
	
	EditText phoneEdit;
	
	Button submitButton;
	
	WaitingDialog loadingDialog;
	
	AlertDialog dialog;
	
	/**
	 * Set once by readCampaign; its id goes into the request and its supplier string is the URI
	 * opened after a successful submission.
	 */
	private EasyMoneyBuffer.Campaign campaign;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Runs before super.onCreate; it only reads the intent, so it needs no views yet.
		readCampaign();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.applycard);
		
		loadingDialog=new WaitingDialog(this);
		
		backButton=(ImageButton)findViewById(R.id.im_titlebar_left);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		storeLink=(TextView)findViewById(R.id.applystore_tv);
		nameEdit=(EditText)findViewById(R.id.name_et);
		phoneEdit=(EditText)findViewById(R.id.phoneno_et);
		submitButton=(Button)findViewById(R.id.btn);
		
		storeLink.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Intent i=new Intent(ApplyCard.this,StoreRole.class);
				startActivity(i);
			}
		});
		
		submitButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Submission takes two steps: this check, then the confirmation dialog, whose
				// confirm button is the only caller of submitApplication.
				if (validateInput())
				{
					showConfirmDialog();
				}
			}
		});
		
		// Bound to the main looper so handleMessage can show dialogs and start activities. Each
		// ApplyCard has its own, and its worker threads post to it.
		Looper mainLooper = Looper
				.getMainLooper();
		resultHandler = new ApplyCardHandler(
				mainLooper);
	}
	

	
	/**
	 * If the network is up, shows the loading dialog and starts a thread that builds a CardReq
	 * from the stored user id and ticket, the campaign id and the two fields' current text. It
	 * then posts the serialized bytes and routes the reply to resultHandler; nothing here touches
	 * the reply's content.
	 */
	private void submitApplication()
	{
		
		
		if(Ap.isNetworkAvailable())
		{
			loadingDialog.show();
			new Thread(new Runnable()
			{
				
				@Override
				public void run()
				{
					try
					{
						EasyMoneyBuffer.CardReq.Builder cpBuilder=EasyMoneyBuffer.CardReq.newBuilder();
						cpBuilder.setId(UserPreferences.getUserId());
						cpBuilder.setToken(UserPreferences.getUserTicket());
						cpBuilder.setCid(campaign.getId());
						cpBuilder.setName(nameEdit.getText().toString());
						cpBuilder.setPhone(phoneEdit.getText().toString());
						byte[] cpBody=cpBuilder.build().toByteArray();
					
						// The endpoint is the service base URL resource followed by the apply-card
						// path resource.
						String targetUrl=getString(R.string.serviceurl)+getString(R.string.inter_postapplycard);
						String strResult =Ap.httpPostProtobuf(targetUrl, cpBody);
						Log.e("applyCard", "strResult====="+strResult);
						// A null or empty reply is sent as code 9 with an empty obj. Any other
						// text goes raw as code 1, and decoding waits until the handler runs.
						if(strResult==null||"".equals(strResult))
						{
							//无数据
							loadingDialog.dismiss();
							Message resultMessage=Message.obtain();
							resultMessage.what=9;
							resultMessage.obj="";
							resultHandler.sendMessage(resultMessage);
							return ;
						}
						else
						{
							loadingDialog.dismiss();
							Message resultMessage=Message.obtain();
							resultMessage.what=1;
							resultMessage.obj=strResult;
							resultHandler.sendMessage(resultMessage);
							return ;
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						loadingDialog.dismiss();
						Log.e("ApplyCard", "applyCard异常=="+e.getLocalizedMessage());
						//无数据
						Message resultMessage=Message.obtain();
						// Exceptions map to the same code 9 as an empty reply, so the user sees
						// the same toast for both.
						resultMessage.what=9;
						resultMessage.obj="";
						resultHandler.sendMessage(resultMessage);
						return ;
					}
					
				}
			}).start();
			
		}
		else
		{
			// Passing true shows the cancel button and turns the confirm button into a shortcut to
			// the network settings.
			showMessageDialog(getString(R.string.plzchecknet), true);
			return ;
		}
	
		
	}
	
	/**
	 * Assigned at the end of onCreate; workers only start after a button click, so it is set by
	 * then.
	 */
	private Handler resultHandler;
	/**
	 * Handles codes 1 and 9 from the worker; any other code is ignored.
	 */
	class ApplyCardHandler extends Handler
	{

		public ApplyCardHandler(Looper mainLooper)
		{
			super(mainLooper);
		}

		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 1:
					String strResult =msg.obj.toString();
					try
					{
						// The reply is hex text, turned back into bytes; CommonRes is parsed twice
						// from the same bytes, once for each field read.
						byte[] cpBody = Ap.hexToBytes(strResult);
						int stat =EasyMoneyBuffer.CommonRes.parseFrom(cpBody).getStat();
						String mess =EasyMoneyBuffer.CommonRes.parseFrom(cpBody).getMess();
						Log.e("submitApplycardBACK", "data======"+stat+" // mess======"+mess);
						// Only a status equal to Ap.successCode counts as success. The supplier string
						// is parsed as a URI and opened with ACTION_VIEW, then this screen closes.
						if(stat==Ap.successCode)
						{
							Log.e("submitApplycardBACK", "url====="+campaign.getSupplier());
							CenterToast.showCenterToast("提交成功");
							//提交成功直接跳转合作商页面
							Intent intentUrl = new Intent();    
			                intentUrl.setAction("android.intent.action.VIEW");    
			                Uri content_url = Uri.parse(campaign.getSupplier());       
			                intentUrl.setData(content_url);  
			                startActivity(intentUrl);
			                finish();
						}
						else if(stat==Ap.errorCode)
						{
							return ;
						}
						else if(stat==Ap.loginExpiredCode)
						{
							Ap.kickToLogin();
							return ;
						}
						else 
						{
							if(mess==null||"".equals(mess))
							{
								return ;
							}
							else
							{
								showMessageDialog(mess, false);
								return ;
							}
							
						}
					}
					catch (Exception e)
					{
						// For example bad hex, bad protobuf or no app to open the link.
						AppUtils.showToast("暂无数据");
					}
					break;
				// Reached for an empty reply or any exception in the worker.
				case 9:
					AppUtils.showToast("暂无数据");
					break;
				default:
					break;
			}
		}

	}
	
	
	
	/**
	 * Only zero length fails, so a name of spaces passes. The name is checked first, so when both
	 * fields are empty only the name field shakes.
	 */
	private boolean validateInput()
	{
		if (nameEdit.length() == 0)
		{
			Ap.shakeView(nameEdit);
			return false;
		}
		if (phoneEdit.length() == 0)
		{
			Ap.shakeView(phoneEdit);
			return false;
		}
		return true;
	}
	
	/**
	 * Replaces the shared dialog field. Confirm dismisses and then calls submitApplication; cancel
	 * only dismisses. Both fields' text is echoed for the user to check.
	 */
	private void showConfirmDialog()
	{
		dialog = new AlertDialog.Builder(this).create();
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.messagedialog);
		TextView head = (TextView) window
				.findViewById(R.id.head_tv);
		TextView content = (TextView) window
				.findViewById(R.id.content_tv);
		content.setTextSize(14);
		head.setText("确认填写信息准确无误");
		content.setText("申请人姓名：" + nameEdit.getText().toString()
				+ "\n\n申请人手机号：" + phoneEdit.getText().toString());
		Button cancelBtn = (Button) window
				.findViewById(R.id.cancle_btn);
		Button confirmBtn = (Button) window
				.findViewById(R.id.confirm_btn);
		confirmBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
				submitApplication();
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * With isSetting true the cancel button stays visible and confirm opens the network settings;
	 * with false cancel is hidden and confirm only dismisses. Each call overwrites the shared
	 * dialog field.
	 */
	private void showMessageDialog(String message, final boolean isSetting)
	{
		dialog = new AlertDialog.Builder(this).create();
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.messagedialog);
		TextView content = (TextView) window
				.findViewById(R.id.content_tv);
		content.setText(message);
		Button cancelBtn = (Button) window
				.findViewById(R.id.cancle_btn);
		Button confirmBtn = (Button) window
				.findViewById(R.id.confirm_btn);
		if (isSetting)
		{
			cancelBtn.setVisibility(View.VISIBLE);
			confirmBtn.setText("设置网络");
		}
		else
		{
			cancelBtn.setVisibility(View.GONE);
			confirmBtn.setText("确认");
		}
		confirmBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (isSetting)
				{
					dialog.dismiss();
					Ap
							.openNetworkSettings(ApplyCard.this);
				}
				else
				{
					dialog.dismiss();
				}
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
	}
	
	private void readCampaign()
	{
		// The extra is stored under the key "app" and is cast to EasyMoneyBuffer.Campaign.
		campaign=(EasyMoneyBuffer.Campaign) this.getIntent().getSerializableExtra("app");
	}
	
}
