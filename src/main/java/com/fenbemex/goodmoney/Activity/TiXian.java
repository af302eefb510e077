/*
 * Lets the user withdraw wealth: the entered amount is previewed as yuan while typing, checked by
 * validateAmount, then sent by submitWithdraw on a background thread as a protobuf ExchangeReq.
 * The reply string is passed as a Message to WithdrawResultHandler on the main looper. The handler
 * decodes the reply as a hex-encoded CommonRes and then lowers the stored wealth and shows the
 * success dialog, sends the user to login, or shows the server message. The success dialog's
 * confirm opens TiXianSuccess with the entered amount. amountEdit is read at every step, so its
 * text when the reply arrives is the amount deducted and passed on.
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
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer;
import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.application.Ap;
import com.fenbemex.goodmoney.application.CenterToast;
import com.fenbemex.goodmoney.application.ToastUtils;
import com.fenbemex.goodmoney.application.UserPreferences;
import com.fenbemex.goodmoney.dialog.WaitingDialog;
import com.fenbemex.goodmoney.util.AppUtils;

public class TiXian extends BaseActivity {
	EditText amountEdit;
	Button confirmButton;
    ImageButton backButton;
    TextView amountText;
    TextView maxText;
    WaitingDialog loadingDialog;
    /**
     * Created in onCreate on the main looper; the worker thread in submitWithdraw sends its
     * results here so dialogs and toasts run on the main thread.
     */
    private Handler handler;// 处理网路数据
    private int counter = 0;
    private int retryCount = 0;
    AlertDialog dialog;
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tixian);
        //创建加载框
        loadingDialog = new WaitingDialog(this);
        //返回
        backButton = (ImageButton)findViewById(R.id.im_titlebar_left);
        backButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				TiXian.this.finish();
			}
        });
        amountEdit =(EditText)findViewById(R.id.money_et);
        amountText = (TextView)findViewById(R.id.money_tv);
        maxText = (TextView)findViewById(R.id.max_tv);
        confirmButton=(Button)findViewById(R.id.confirm_btn);        
        confirmButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//点击确定
				if (validateAmount()) {
					submitWithdraw();					
				}
			}        	
        });
        // Each edit refreshes the yuan preview below the field.
        amountEdit.addTextChangedListener(new TextWatcher(){
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {

			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateAmountText();
			}
			@Override
			public void afterTextChanged(Editable s) {

			}        	
        });
        //获取主线程的handler
    	Looper looper=Looper.getMainLooper();
    	//创建一个handler接收处理数据
    	handler=new WithdrawResultHandler(looper);
    }
    /**
     * An empty field leaves the last preview in place; any other text is shown as wealth divided
     * by 100.
     */
    private void updateAmountText() {
		if (amountEdit.length()!=0) {
			if("0".equals(amountEdit.getText().toString())){
				amountText.setText("￥ 0");
			}else{
				// Integer division runs before Math.round, so 250 becomes 2 and 99 becomes 0.
				String strpoint = String.valueOf(Math.round(Integer.parseInt(amountEdit.getText().toString())/100));
				amountText.setText("￥ "+strpoint);
				int point = Integer.parseInt(strpoint);
			}
		}
	}
    //网络获取data
    private void submitWithdraw() {
    	// Without a network only a toast is shown and no request is sent.
    	if (Ap.isNetworkAvailable()) {
    		loadingDialog.show();
        	//连接网络
        	new Thread(new Runnable(){
    			@Override
    			public void run() {
    				try {
    					// The request carries the stored user id and token, platform 1, the
    					// entered amount as wealth and the value from Ap.getImei, serialized to
    					// protobuf bytes.
    					byte[] requestBuffer=null;
    					requestBuffer =EasyMoneyBuffer.ExchangeReq.newBuilder()
    									.setId(UserPreferences.getUserId())
    									.setToken(UserPreferences.getUserTicket())
    									.setPlat(1)
    									.setWealth(Integer.parseInt(amountEdit.getText().toString()))
    									.setDevice(Ap.getImei())
    									.build().toByteArray();			
    					// Posts the bytes to the service URL joined with the withdraw path; the
    					// reply is handed on as text and is only parsed in the handler.
    					String strResult=Ap.httpPostProtobuf(TiXian.this.getString(R.string.serviceurl)+getString(R.string.inter_tixian),requestBuffer);
    					Log.e("TiXian", "strResult====="+strResult);
    					// A non-empty reply goes out as what 1; an empty reply, and any exception
    					// below, go out as what 9, which the handler shows as a no-data toast.
    					if (!"".equals(strResult)&&strResult!=null) {
    						loadingDialog.dismiss();
    						Message message=Message.obtain();//从消息池获取消息，无需手动释放
    						message.what=1;
    						message.obj=strResult;
    						handler.sendMessage(message);
    					}else {
    						loadingDialog.dismiss();
    						Message message=Message.obtain();//从消息池获取消息，无需手动释放
    						message.what=9;
    						message.obj="";
    						handler.sendMessage(message);
    					}
    				} catch (Exception e) {
    					e.printStackTrace();
    					loadingDialog.dismiss();
    					Log.e("TIXIAN", "TiXian 异常=="+e.getLocalizedMessage());
    					Message message=Message.obtain();
    					message.what=9;
    					message.obj="";
    					handler.sendMessage(message);
    				}
    			}
        	}).start();
    	}else{
    		ToastUtils.showToast(getString(R.string.plzchecknet));
    	}
	}
    /**
     * Checks run in order and stop at the first failure, each with its own toast: empty, above
     * stored wealth, zero, not ending in "00", above 1000. The empty check comes first so the
     * parses below never see an empty string. With 1500 stored wealth, "150" fails the
     * multiple-of-100 test, "1200" passes it but fails the 1000 cap, and "1000" returns true.
     */
    private boolean validateAmount() {
		boolean result=false;
		if (amountEdit.length()==0) {
			Toast.makeText(TiXian.this, "请输入提现金额", Toast.LENGTH_SHORT).show();
		}else if (Double.parseDouble(amountEdit.getText().toString())>Double.parseDouble(String.valueOf(UserPreferences.getWealth()))) {
			Toast.makeText(TiXian.this, "提现金额不能超过账户当前余额！", Toast.LENGTH_SHORT).show();
		}else if (Double.parseDouble(amountEdit.getText().toString())==0) {
			Toast.makeText(TiXian.this, "提现金额必须大于0元！", Toast.LENGTH_SHORT).show();
		}else if (!amountEdit.getText().toString().endsWith("00")) {
			Toast.makeText(TiXian.this, "提现金额必须为100的倍数！", Toast.LENGTH_SHORT).show();
		}else if (Double.parseDouble(amountEdit.getText().toString())>1000.0) {
			Toast.makeText(TiXian.this, "可提现的最大财富为1000", Toast.LENGTH_SHORT).show();
		}else{
			result = true;
		}
		return result;
	}
	//提现成功dialog
    private void showSuccessDialog(String msg) {
		// Not cancelable, so the user must press confirm, which is the only path to TiXianSuccess.
		dialog = new AlertDialog.Builder(TiXian.this).create();
		dialog.setCancelable(false);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.messagedialog);
		TextView msgTV = (TextView)window.findViewById(R.id.content_tv);
		msgTV.setText(msg);
		Button confirmBtn = (Button)window.findViewById(R.id.confirm_btn);
		Button cancleBtn = (Button)window.findViewById(R.id.cancle_btn);
		cancleBtn.setVisibility(View.GONE);
		confirmBtn.setText("确认");
		confirmBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				//提现成功，刷新主页红点
				UserPreferences.setHasNewMsg(true);
				// Reads the amount again from amountEdit, which still holds the submitted text
				// because onResume has not run since the request.
				startActivity(new Intent(TiXian.this,TiXianSuccess.class).putExtra("point", amountEdit.getText().toString()));
				finish();
			}
		});
	}
    //消息提示
	private void showMessageDialog(String msg,final boolean showSettingsButton){
    	// When showSettingsButton is true the cancel button is shown and confirm opens the system
    	// network settings; otherwise confirm only closes. Unlike the success dialog, this one can
    	// be cancelled.
    	dialog = new AlertDialog.Builder(TiXian.this).create();
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.messagedialog);
		TextView msgTV = (TextView)window.findViewById(R.id.content_tv);
		msgTV.setText(msg);
		Button confirmBtn = (Button)window.findViewById(R.id.confirm_btn);
		Button cancleBtn = (Button)window.findViewById(R.id.cancle_btn);
		if (showSettingsButton) {
			cancleBtn.setVisibility(View.VISIBLE);
			confirmBtn.setText("设置网络");
		}else{
			cancleBtn.setVisibility(View.GONE);
			confirmBtn.setText("确认");
		}
		
		confirmBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (showSettingsButton) {
					dialog.dismiss();
					//打开系统设置中网络设置界面
					Ap.openNetworkSettings(TiXian.this);
				}else{
					dialog.dismiss();
				}				
			}
		});
		
		cancleBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	/**
	 * Clears the field and preview and rereads stored wealth each time the screen returns, so the
	 * limit shown reflects any deduction made by the handler.
	 */
	@Override
    public void onResume() {
        super.onResume();
        amountEdit.setText("");
        amountText.setText("￥ 0");
        maxText.setText("目前最多可兑换财富值"+UserPreferences.getWealth());
    }
    //处理提现结果
    class WithdrawResultHandler extends Handler{
    	 public WithdrawResultHandler(Looper looper) {
 			super(looper);
 		}
		@Override
    	public void handleMessage(Message msg) {
    		// what 1 carries the reply string; what 9 means no reply or a failed request.
    		switch (msg.what) {
				case 1:
					String data = msg.obj.toString();
					try {
						// The reply is a hex string; it is turned into bytes and parsed as
						// CommonRes for a status code and a message.
						byte[] dataByte = Ap.hexToBytes(data);
						int status = EasyMoneyBuffer.CommonRes.parseFrom(dataByte).getStat();
						String mess = EasyMoneyBuffer.CommonRes.parseFrom(dataByte).getMess();
						Log.e("TiXian_BACK", "data======"+status+" // mess======"+mess);
						// A status equal to Ap.successCode is handled as success. Stored wealth is
						// reduced locally by the entered amount, e.g. 1500 - 1000 = 500.
						if (status == Ap.successCode) {
							UserPreferences.setWealth(UserPreferences.getWealth()-Integer.parseInt(amountEdit.getText().toString()));
							CenterToast.showCenterToast("提现成功！");
							//提现成功，刷新主页红点
							UserPreferences.setHasNewMsg(true);
							TiXian.this.setResult(1);
							showSuccessDialog(mess);
						}else if(status==Ap.loginExpiredCode){
							Ap.kickToLogin();
						} else{
							// Other statuses show the server message only when it is non-empty;
							// otherwise the user sees nothing.
							if (mess != null && !"".equals(mess)) {
								showMessageDialog(mess, false);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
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
}
