/*
 * Lets the user ask to join a store by its numeric ID. The submit button checks only that the
 * field is not empty. submitJoin then posts a protobuf JoinReq on a worker thread and forwards a
 * non-empty reply to resultHandler as code 1, or a null or empty reply as code 9. The handler
 * decodes the hex CommonRes on the main thread: success opens Mine and finishes, an expired login
 * calls kickToLogin, and other statuses show the server message. There is no confirmation step,
 * and having no network shows a toast instead of the settings dialog.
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
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenbemex.goodmoney.Activity.me.Mine;
import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer;
import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.application.Ap;
import com.fenbemex.goodmoney.application.ToastUtils;
import com.fenbemex.goodmoney.application.CenterToast;
import com.fenbemex.goodmoney.application.UserPreferences;
import com.fenbemex.goodmoney.dialog.WaitingDialog;
import com.fenbemex.goodmoney.util.AppUtils;

public class ApplyJoin extends BaseActivity
{

	ImageButton backButton;

	/**
	 * Holds the store ID as text; it is only parsed to an int inside the worker thread.
	 */
	EditText storeIdEdit;

	Button submitButton;

	WaitingDialog loadingDialog;

	AlertDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.applyjoin);

		loadingDialog = new WaitingDialog(this);

		backButton = (ImageButton) findViewById(R.id.im_titlebar_left);
		backButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		storeIdEdit = (EditText) findViewById(R.id.et);
		submitButton = (Button) findViewById(R.id.btn);
		submitButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Non-numeric text passes this check and fails later at parseInt.
				if (storeIdEdit.length() == 0)
				{
					ToastUtils.showToast("请输入店铺ID");
				}
				else
				{
					submitJoin();
				}
			}
		});

		Looper mainLooper = Looper.getMainLooper();
		// Bound to the main looper. Each ApplyJoin has its own, and its worker threads post to it.
		resultHandler = new ApplyJoinHandler(mainLooper);
	}

	/**
	 * Same thread-and-handler pattern as ApplyCard.submitApplication, but the request carries only
	 * the user id, ticket and store ID.
	 */
	private void submitJoin()
	{
		if (Ap.isNetworkAvailable())
		{
			loadingDialog.show();
			new Thread(new Runnable()
			{

				@Override
				public void run()
				{
					try
					{
						EasyMoneyBuffer.JoinReq.Builder cpBuilder = EasyMoneyBuffer.JoinReq.newBuilder();
						cpBuilder.setId(UserPreferences.getUserId());
						cpBuilder.setToken(UserPreferences.getUserTicket());
						// For example "abc", or "3000000000" (beyond int range), throws
						// NumberFormatException, which the catch below handles.
						cpBuilder.setSid(Integer.parseInt(storeIdEdit.getText()
								.toString()));
						byte[] cpBody = cpBuilder.build().toByteArray();

						String targetUrl = getString(R.string.serviceurl)
								+ getString(R.string.inter_applyjoinstore);
						String strResult = Ap.httpPostProtobuf(
								targetUrl, cpBody);
						Log.e("applyJoin", "strResult=====" + strResult);
						// A null or empty reply becomes code 9; anything else is sent raw as code
						// 1.
						if (strResult == null || "".equals(strResult))
						{
							// 无数据
							loadingDialog.dismiss();
							Message resultMessage = Message.obtain();
							resultMessage.what = 9;
							resultMessage.obj = "";
							resultHandler.sendMessage(resultMessage);
							return;
						}
						else
						{
							loadingDialog.dismiss();
							Message resultMessage = Message.obtain();
							resultMessage.what = 1;
							resultMessage.obj = strResult;
							resultHandler.sendMessage(resultMessage);
							return;
						}
					}
					catch (Exception e)
					{
						// An exception, such as a store ID that is not an int, ends with a toast.
						e.printStackTrace();
						loadingDialog.dismiss();
						Log.e("ApplyJoin",
								"applyJoin 异常==" + e.getLocalizedMessage());
						// Unlike the other outcomes, an exception posts no message: the toast is
						// shown here and the handler is not involved.
						ToastUtils.showToast("申请失败，请检查店铺ID");
						return;
					}

				}
			}).start();

		}
		else
		{
			// No thread is started when offline.
			ToastUtils.showToast(getString(R.string.plzchecknet));
			return;
		}

	}

	private Handler resultHandler;

	/**
	 * Decodes code 1 replies and shows a toast for code 9; other codes are ignored.
	 */
	class ApplyJoinHandler extends Handler
	{

		public ApplyJoinHandler(Looper mainLooper)
		{
			super(mainLooper);
		}

		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 1:
					String strResult = msg.obj.toString();
					try
					{
						// Hex text back to bytes, then the status and message are each read from a
						// fresh CommonRes parse.
						byte[] cpBody = Ap.hexToBytes(strResult);
						int stat = EasyMoneyBuffer.CommonRes.parseFrom(cpBody).getStat();
						String mess = EasyMoneyBuffer.CommonRes.parseFrom(cpBody).getMess();
						Log.e("APPLYJOIN_BACK", "data======" + stat
								+ " // mess======" + mess);
						// A status equal to Ap.successCode means the request was accepted; Mine is
						// opened and this screen finishes.
						if (stat == Ap.successCode)
						{
							CenterToast.showCenterToast("您的申请已提交，请等待审核");
							Intent i = new Intent(ApplyJoin.this, Mine.class);
							startActivity(i);
							finish();
						}
						else if (stat == Ap.loginExpiredCode)
						{
							Ap.kickToLogin();
							return;
						}
						else
						{
							if (mess == null || "".equals(mess))
							{
								return;
							}
							else
							{
								showMessageDialog(mess, false);

								return;
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					break;
				// Only an empty or null reply leads here.
				case 9:
					AppUtils.showToast("暂无数据");
					break;
				default:
					break;
			}
		}

	}

	/**
	 * Works like ApplyCard.showMessageDialog; in this class it is only called with isSetting
	 * false, so cancel is hidden.
	 */
	private void showMessageDialog(String message, final boolean isSetting)
	{
		dialog = new AlertDialog.Builder(this).create();
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.messagedialog);
		TextView content = (TextView) window.findViewById(R.id.content_tv);
		content.setText(message);
		Button cancelBtn = (Button) window.findViewById(R.id.cancle_btn);
		Button confirmBtn = (Button) window.findViewById(R.id.confirm_btn);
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
					Ap.openNetworkSettings(ApplyJoin.this);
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
}
