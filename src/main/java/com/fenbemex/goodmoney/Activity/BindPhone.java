/*
 * Screen where the user enters a phone number, requests a verification code and then submits both
 * to bind the number to the account. The code button checks the number, posts a JSON request
 * through OkHttpUtils and, on code "0", starts a 60-second CaptchaTimer that keeps the button
 * disabled. The confirm button checks both fields, then a background thread sends a protobuf
 * PhoneReq and hands the reply to ResultHandler on the main looper. ResultHandler parses it as
 * CommonRes and either opens WealthActivity, calls Ap.kickToLogin or shows the server message. The
 * fromSetting extra only picks the success toast.
 */
package com.fenbemex.goodmoney.Activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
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

import com.fenbemex.goodmoney.Activity.me.caifu.WealthActivity;
import com.fenbemex.goodmoney.PBModel.CodeBean;
import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer;
import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.application.Ap;
import com.fenbemex.goodmoney.application.ActivityStackManager;
import com.fenbemex.goodmoney.application.ToastUtils;
import com.fenbemex.goodmoney.application.UserPreferences;
import com.fenbemex.goodmoney.dialog.WaitingDialog;
import com.fenbemex.goodmoney.util.AppUtils;
import com.fenbemex.goodmoney.util.GsonUtils;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.cache.CacheMode;
import com.lzy.okhttputils.callback.StringCallback;

import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 绑定手机界面
 */
public class BindPhone extends BaseActivity {

    ImageButton backButton;
    EditText phoneEdit,codeEdit;
    Button captchaButton,confirmButton;

    /**
     * Bound to the main looper in onCreate, so the worker thread in submitBindPhone hands its
     * results back to the UI thread through it.
     */
    private Handler handler;
    WaitingDialog loadingDialog;
    /**
     * Holds whichever dialog was built last by showMessageDialog or showReloginDialog; the click
     * listeners dismiss through this field, so a newer dialog replaces the reference.
     */
    AlertDialog dialog;
    /**
     * Set only once a code has been sent; onDestroy cancels it so ticks stop touching the button
     * after the screen is gone.
     */
    private CaptchaTimer countDownTimer;
    /**
     * Read from the launching Intent; true picks the short success toast, false the pending-review
     * toast, and both paths then open WealthActivity.
     */
    private boolean fromSetting = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Only reads the Intent, which is already available before super.onCreate, so fromSetting
        // is set before any result can arrive.
        readIntentExtras();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.bindphone);

        // One waiting dialog shared by both requests; every outcome of each request dismisses it.
        loadingDialog = new WaitingDialog(this);

        backButton = (ImageButton)findViewById(R.id.im_titlebar_left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        phoneEdit = (EditText)findViewById(R.id.et_bindnumber);
        codeEdit = (EditText)findViewById(R.id.et_checknumber);

        captchaButton = (Button)findViewById(R.id.getcaptcha_btn);
        confirmButton = (Button)findViewById(R.id.confirm_btn);

        captchaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a non-empty number of at least 11 characters triggers the code request;
                // otherwise checkPhoneInput shakes the field.
                if(checkPhoneInput())
                    requestCaptcha();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // checkBindInput applies the same phone rules plus a non-empty code before
                // anything is sent.
                if(checkBindInput())
                    submitBindPhone();
            }
        });

        Looper looper = Looper.getMainLooper();
        // Created last in onCreate, yet before any click can reach submitBindPhone, since clicks
        // are delivered only after onCreate returns.
        handler = new ResultHandler(looper);
    }

    /**
     * 绑定手机号
     */
    private void submitBindPhone(){

        // Without network only a toast is shown and no thread is started.
        if(Ap.isNetworkAvailable()){
            loadingDialog.show();
            // The request runs off the main thread; results come back only as handler messages,
            // and both fields are read on this worker thread.
            new Thread(new Runnable(){
                @Override
                public void run() {
                    try{
                        // Built from the stored user id and ticket plus the raw text of both
                        // fields; no trimming is done, so typed spaces are sent as they are.
                        EasyMoneyBuffer.PhoneReq.Builder builder
                                = EasyMoneyBuffer.PhoneReq.newBuilder();
                        builder.setId(UserPreferences.getUserId());
                        builder.setToken(UserPreferences.getUserTicket());
                        builder.setPhone(phoneEdit.getText().toString());
                        builder.setCode(codeEdit.getText().toString());
                        byte[] data = builder.build().toByteArray();
                        // Posts the serialized bytes to serviceurl plus inter_bindphoneno; the
                        // returned string is what ResultHandler later converts with Ap.hexToBytes.
                        String strResult = Ap.httpPostProtobuf(
                                BindPhone.this.getString(R.string.serviceurl)
                                        + BindPhone.this.getString(R.string.inter_bindphoneno),
                                data);
                        Log.e("toBindNumber","strResult====="+strResult);
                        // A non-empty reply becomes message 2 carrying the raw string; null or
                        // empty becomes message 9 with an empty payload, shown as a no-data toast.
                        if (!"".equals(strResult)&&strResult!=null) {
                            loadingDialog.dismiss();
                            Message msg = Message.obtain();
                            msg.what = 2;
                            msg.obj = strResult;
                            handler.sendMessage(msg);
                        }else{
                            loadingDialog.dismiss();
                            Message msg = Message.obtain();
                            msg.what = 9;
                            msg.obj = "";
                            handler.sendMessage(msg);
                        }
                    }catch(Exception e){
                        // An exception only logs and dismisses the waiting dialog; no message is
                        // sent, so the user sees no toast or dialog.
                        e.printStackTrace();
                        loadingDialog.dismiss();
                        Log.e("BindPhone","toBindNumber 异常=="+e.getLocalizedMessage());
                    }
                }
            }).start();
        }else{
            ToastUtils.showToast(getString(R.string.plzchecknet));
        }
    }


    /**
     * 处理消息的handler
     */
    class ResultHandler extends Handler {
        public ResultHandler(Looper looper){
            super(looper);
        }

        /**
         * Runs on the main thread; what 2 carries the reply string, what 9 means an empty reply,
         * and any other code is ignored.
         */
        public void handleMessage(Message message){
            switch(message.what){
                case 9://暂无数据
                    AppUtils.showToast("暂无数据");
                    break;
                case 2://绑定手机
                    String strResult = message.obj.toString();
                    try{
                        // The reply is converted through Ap.hexToBytes and parsed as CommonRes
                        // twice, once for stat and once for mess; a failure in either step is only
                        // printed, so nothing is shown.
                        byte[] data = Ap.hexToBytes(strResult);
                        int stat = EasyMoneyBuffer.CommonRes.parseFrom(data).getStat();
                        String mess = EasyMoneyBuffer.CommonRes.parseFrom(data).getMess();
                        Log.e("BINDPHONE_BACK","data======"+stat+" // mess======"+mess);
                        // After the toast chosen by fromSetting, WealthActivity is started and
                        // this screen finished, so back does not return here.
                        if(stat==Ap.successCode){
                            if(fromSetting)
                                ToastUtils.showToast("绑定成功！");
                            else{
                                ToastUtils.showToast("您的信息已提交，请耐心等待审核");
                            }
                            startActivity(new Intent(BindPhone.this, WealthActivity.class));
                            finish();
                        }else if(stat==Ap.loginExpiredCode){//需要重新登录
                            Ap.kickToLogin();
                        }else{
                            if(mess!=null&&!"".equals(mess))
                                showMessageDialog(mess, false);
                        }
                    }catch(Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 手机号和验证码输入验证
     */
    private boolean checkBindInput(){
        // Checks stop at the first failure: an empty phone only shakes, a phone under 11
        // characters also toasts, then an empty code shakes the code field. Example: 10 digits
        // with a code gives a toast and false; 11 digits with no code gives false and shakes only
        // the code field; 12 digits pass, as only the lower bound is checked.
        boolean isInputValid = false;
        if(phoneEdit.length()==0)
            Ap.shakeView(phoneEdit);
        else if(phoneEdit.length()<11){
            ToastUtils.showToast(getString(R.string.plzinputrightphoneno));
            Ap.shakeView(phoneEdit);
        }else if(codeEdit.length()==0)
            Ap.shakeView(codeEdit);
        else
            isInputValid = true;
        return isInputValid;
    }
    /**
     * 手机号输入验证
     */
    private boolean checkPhoneInput(){
        // Same phone rules as checkBindInput without the code check; used before a code is
        // requested.
        boolean isInputValid = false;
        if(phoneEdit.length()==0)
            Ap.shakeView(phoneEdit);
        else if(phoneEdit.length()<11){
            ToastUtils.showToast(getString(R.string.plzinputrightphoneno));
            Ap.shakeView(phoneEdit);
        }
        else
            isInputValid = true;
        return isInputValid;
    }

    /**
     * 验证码倒计时
     */
    private void startCaptchaCountdown(){
        // Disabled here as well as in every onTick, so the button is off from the moment the code
        // is sent.
        captchaButton.setEnabled(false);
        captchaButton.setClickable(false);
        // 60 seconds with 1-second ticks; onTick shows whole seconds left by integer division,
        // e.g. 59500 ms left shows 59.
        countDownTimer = new CaptchaTimer(60*1000, 1000);
        countDownTimer.start();
    }

    @Override
    protected void onDestroy() {
        // The timer exists only if a code was sent successfully, hence the null check.
        if(countDownTimer!=null)
            countDownTimer.cancel();
        super.onDestroy();
    }

    /**
     * 验证码请求
     */
    private void requestCaptcha(){
        // Without network only a toast is shown and no request is made.
        if(Ap.isNetworkAvailable()){
            loadingDialog.show();
            // The request body is one form field named data holding this map as JSON: the number,
            // verifyType 2 and the normalized installed version name.
            java.util.HashMap<String,Object> hashMap = new java.util.HashMap<String,Object>();
            hashMap.put("mobile", phoneEdit.getText().toString()); // 手机号
            hashMap.put("verifyType", "2"); // 验证码类型
            hashMap.put("version", AppUtils.normalizeVersion(AppUtils.getInstalledVersionName()));
            // tag(this) ties the request to this activity; the cache key and CacheMode.DEFAULT are
            // passed to OkHttpUtils as given.
            OkHttpUtils.post(getString(R.string.newserviceurl)+getString(R.string.register_code))
                    .params("data", GsonUtils.toJson(hashMap))
                    .tag(this)
                    .cacheKey("cacheKey")
                    .cacheMode(CacheMode.DEFAULT)
                    .execute(new StringCallback() {

                        @Override
                        public void onSuccess(String s, Call call, Response response) {
                            Log.e("CodeBean",s);
                            loadingDialog.dismiss();
                            // The response is parsed as CodeBean; only code "0" counts as sent and
                            // starts the countdown, otherwise the server msg is toasted and the
                            // button stays enabled.
                            CodeBean codeBean = GsonUtils.fromJson(s, CodeBean.class);
                            if (codeBean.getCode().equals("0")) {
                                AppUtils.showToast("验证码发送成功");
                                startCaptchaCountdown();
                                loadingDialog.dismiss();
                            } else {
                                AppUtils.showToast(codeBean.getMsg());
                                loadingDialog.dismiss();
                            }
                        }

                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            // On failure a generic toast is shown and the dialog dismissed; no
                            // countdown starts, so the user can retry at once.
                            super.onError(call, response, e);
                            AppUtils.showToast("网络错误");
                            loadingDialog.dismiss();
                        }
                    });
        }else{
            ToastUtils.showToast(getString(R.string.plzchecknet));
        }
    }

    /**
     * Drives the captcha button label while a code is pending; it is started only by
     * startCaptchaCountdown and cancelled in onDestroy.
     */
    class CaptchaTimer extends CountDownTimer {

        public CaptchaTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // When the 60 seconds run out, the original label returns and the button can request a
            // new code.
            captchaButton.setText(getString(R.string.get_captcha));
            captchaButton.setEnabled(true);
            captchaButton.setClickable(true);

        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Keeps the button disabled for the whole countdown while the label counts down.
            captchaButton.setEnabled(false);
            captchaButton.setClickable(false);
            captchaButton.setText((millisUntilFinished/1000) + "秒");
        }

    }


    /**
     * Shows a non-cancelable dialog with only a confirm button; confirming clears stored user
     * info, finishes every activity through ActivityStackManager and opens LoginActivity.
     */
    private void showReloginDialog(String message){

        dialog = new AlertDialog.Builder(this).create();
        dialog.setCancelable(false);
        dialog.show();
        // The custom layout is set after show(), because AlertDialog installs its own layout when
        // first shown and would replace one set earlier.
        Window window = dialog.getWindow();
        window.setContentView(R.layout.messagedialog);
        TextView contentTv = (TextView)window.findViewById(R.id.content_tv);
        contentTv.setText(message);
        Button confirmBtn = (Button)window.findViewById(R.id.confirm_btn);
        Button cancleBtn = (Button)window.findViewById(R.id.cancle_btn);
        cancleBtn.setVisibility(View.GONE);

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                //重新登录
                UserPreferences.clearUserInfo();
                ActivityStackManager.getInstance().finishAllActivities();
                startActivity(new Intent(BindPhone.this, LoginActivity.class));
                finish();

            }
        });

        cancleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //关闭对话框
                dialog.dismiss();
            }
        });
    }


    /**
     * 提示信息的dialog
     * @param message 提示内容
     * @param showSettings 是否显示设置网络按钮
     */
    private void showMessageDialog(String message, boolean showSettings){

        // Each call builds a new dialog and stores it in dialog; showSettings picks between a
        // two-button network prompt and a single confirm button, and this class only passes false.
        dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.messagedialog);
        TextView contentTv = (TextView)window.findViewById(R.id.content_tv);
        contentTv.setText(message);
        Button confirmBtn = (Button)window.findViewById(R.id.confirm_btn);
        Button cancleBtn = (Button)window.findViewById(R.id.cancle_btn);
        if(showSettings){
            cancleBtn.setVisibility(View.VISIBLE);
            confirmBtn.setText("设置网络");
        }else{
            cancleBtn.setVisibility(View.GONE);
            confirmBtn.setText("确认");
        }

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showSettings is captured by the anonymous listener, which Java allows because
                // the parameter is effectively final.
                if(showSettings){//设置网络
                    dialog.dismiss();
                    Ap.openNetworkSettings(BindPhone.this);
                }else{//关闭对话框
                    dialog.dismiss();
                }
            }
        });

        cancleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //关闭对话框
                dialog.dismiss();
            }
        });
    }


    private void readIntentExtras(){
        // Defaults to false when the extra is absent, which selects the pending-review toast on
        // success.
        fromSetting =getIntent().getBooleanExtra("fromSetting", false);
    }
}
