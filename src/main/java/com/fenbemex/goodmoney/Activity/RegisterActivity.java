/*
 * Collects a phone number, SMS code, password and optional invite code, validates them, and either
 * posts a registration request or hands the values to InputInfo. The get-code button runs
 * checkPhoneInput, sets codeRequested and calls sendCode, and a successful send starts a 60-second
 * CodeCountdownTimer that locks that button. The register button runs checkRegisterInput, then
 * requires codeRequested and a password of at least six characters before choosing submitRegister
 * or InputInfo according to withProfile. A successful registration writes the returned profile
 * into UserPreferences, closes any open LoginActivity and opens MainActivity. Text watchers on the
 * three required fields only restyle the register button, so validation always happens on click.
 */
package com.fenbemex.goodmoney.Activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.fenbemex.goodmoney.Activity.main.MainActivity;
import com.fenbemex.goodmoney.PBModel.CodeBean;
import com.fenbemex.goodmoney.PBModel.RegisterBean;
import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.application.Ap;
import com.fenbemex.goodmoney.application.CenterToast;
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
 * 注册界面
 */

public class RegisterActivity extends BaseActivity {

    ImageButton backButton;
    Button registerButton, getCaptchaButton;
    EditText usernameEditText, passwordEditText, captchaEditText,inviteCodeEditText;
    TextView  agreementText;
    ImageView passwordEyeImage,agreementCheckImage;
    /**
     * 密码是否可见标志，0为不可见，1为可见
     */
    private int passwordVisibility = 0;
    /**
     * 验证码获取标志，1为已获取，0为未获取
     */
    private int codeRequested = 0;
    /**
     * 倒计时
     */
    private CodeCountdownTimer countDownTimer;
    /**
     * 等待对话框
     */
    WaitingDialog loadingDialog;

    /**
     * 发送handler
     */
    private Handler handler;

    /**
     * Holds the most recently created register screen so it can be reached statically; it is
     * assigned in onCreate and is not cleared anywhere in this class.
     */
    public static RegisterActivity currentInstance = null;

    /**
     *同意使用协议
     */
    private boolean agreed = false;

    /**
     * 填写资料注册（InputInfo）时为 true
     */
    private boolean withProfile = false;


    /**
     * 弹出自定义对话框
     */

    AlertDialog messageDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);

        currentInstance = this;

        //实例化加载对话框
        loadingDialog = new WaitingDialog(this);

        //实现返回按钮的方法
        backButton = (ImageButton)findViewById(R.id.im_titlebar_left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //标签实例化
        usernameEditText = (EditText)findViewById(R.id.username_et);
        captchaEditText = (EditText)findViewById(R.id.captcha_et);
        passwordEditText = (EditText)findViewById(R.id.pass_et);
        inviteCodeEditText = (EditText)findViewById(R.id.icode_et);
        passwordEyeImage = (ImageView)findViewById(R.id.eye_iv);
        getCaptchaButton = (Button)findViewById(R.id.getcaptcha_btn);
        registerButton = (Button)findViewById(R.id.reg_btn);
        agreementText=(TextView)findViewById(R.id.agreement_tv);
        agreementCheckImage=(ImageView)findViewById(R.id.agreement_iv);

        // The red span marks the agreement title, and tapping anywhere in this TextView opens
        // RegProtocol; accepting the terms is a separate tap on agreementCheckImage.
        agreementText.setText(Html.fromHtml("同意<font color='#EE2445'>及时宝注册协议</font>，用户隐私政策"));
        agreementText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(RegisterActivity.this,RegProtocol.class));
            }
        });

        // Flips agreed and swaps the checkbox drawable to match. checkRegisterInput refuses to
        // pass until agreed is true, so tapping this image is the only way to accept the terms.
        agreementCheckImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (agreed) {
                    agreed = false;
                    agreementCheckImage.setImageResource(R.drawable.cb_nocheck);
                } else {
                    agreed = true;
                    agreementCheckImage.setImageResource(R.drawable.cb_checked);
                }
            }
        });



        passwordEyeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A passwordVisibility of 0 means the password is masked. The first tap switches
                // to a visible-password input type and shows the open eye; the next tap restores
                // masking and the closed eye.
                if (passwordVisibility == 0) {
                    passwordEyeImage.setImageResource(R.drawable.eye_open);
                    passwordVisibility = 1;
                    passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    // Setting the input type can reset the cursor, so it is moved back to the end
                    // of the existing text and typing continues after it.
                    passwordEditText.setSelection(passwordEditText.length());
                } else {
                    passwordEyeImage.setImageResource(R.drawable.eye_close);
                    passwordVisibility = 0;
                    passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    passwordEditText.setSelection(passwordEditText.length());
                }
            }
        });
        //获取验证码按钮
        getCaptchaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean check = checkPhoneInput();
                if (check) {
                    // Records that a code request was made. The register button refuses to proceed
                    // while this flag is still 0.
                    codeRequested = 1;
                    sendCode();
                }
            }
        });

        //注册按钮点击事件
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean check = checkRegisterInput();
                if (check) {
                    // These checks run only after checkRegisterInput has passed, so the password
                    // is known to be non-empty here. For example, a five-character password such
                    // as abc12 reaches the length dialog, while a six-character one passes.
                    if (codeRequested == 0) {
                        showMessageDialog("您还未获取验证码。",false);
                    } else if (passwordEditText.getText().toString().length() < 6) {
                        showMessageDialog("密码由至少6位字符组成，区分大小写(不能包含空格)",false);
                    } else {
                        //点击注册方法
                        if (withProfile) {
                            // On the profile path no request is sent from this screen; the phone,
                            // the password as typed and the code are passed as the extras phone,
                            // pass and cap for InputInfo.
                            startActivity(new Intent(RegisterActivity.this, InputInfo.class).putExtra("phone", usernameEditText.getText().toString())
                                    .putExtra("pass", passwordEditText.getText().toString()).putExtra("cap", captchaEditText.getText().toString()));
                        } else {
                            submitRegister();
                        }
                    }
                }
            }
        });
        //填写资料注册：与注册按钮同样检查，然后到资料界面
        findViewById(R.id.inputinfo_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // performClick runs the register listener synchronously, so withProfile is true
                // for exactly that one validation pass and is reset straight after. If any check
                // fails, the user stays on this screen with the flag already cleared.
                withProfile = true;
                registerButton.performClick();
                withProfile = false;
            }
        });
        //手机号码文本框状态改变监听
        usernameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // All three watchers share this logic: any empty required field turns the button
                // grey, otherwise it turns red. The invite code is not watched because it is
                // optional.
                if (isFieldsEmpty()) {
                    setRegisterButtonState(false);
                } else {
                    setRegisterButtonState(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        //验证码状态改变监听
        captchaEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (isFieldsEmpty()) {
                    setRegisterButtonState(false);
                } else {
                    setRegisterButtonState(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //密码状态改变监听
        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (isFieldsEmpty()) {
                    setRegisterButtonState(false);
                } else {
                    setRegisterButtonState(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        /**
         * 初始化Handler
         */
        Looper mainLooper = Looper.getMainLooper();
        handler = new RegisterMessageHandler(mainLooper);


    }
    /**
     * 验证码倒计时Timer
     */
    class CodeCountdownTimer extends CountDownTimer {

        public CodeCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Runs once when the full duration has elapsed and restores the button's initial label
            // and its enabled, clickable state.
            getCaptchaButton.setText("发送验证码");
            getCaptchaButton.setEnabled(true);
            getCaptchaButton.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Each tick disables the button again and shows the whole seconds left using integer
            // division; for example, 45300 ms remaining displays 45秒.
            getCaptchaButton.setEnabled(false);
            getCaptchaButton.setClickable(false);
            getCaptchaButton.setText(millisUntilFinished / 1000 + "秒");

        }
    }

    /**
     * 网络请求(注册)
     */
    private void submitRegister(){
        // Without a network only a toast is shown and the waiting dialog never opens, so nothing
        // needs dismissing on that branch.
        if(Ap.isNetworkAvailable()) {
            loadingDialog.show();
            final HashMap<String, String> params = new HashMap<>();
            params.put("mobile", usernameEditText.getText().toString());
            params.put("verifyCode", captchaEditText.getText().toString());
            params.put("plat","1");
            // The password is passed through Ap.md5 rather than being placed in the payload as
            // typed.
            params.put("password", Ap.md5(passwordEditText.getText().toString()));
            // icode is always present in the payload: it holds the typed invite code, or an empty
            // string when the field is blank.
            if(inviteCodeEditText.length()>0){
                params.put("icode", inviteCodeEditText.getText().toString());
            }else{
                params.put("icode", "");
            }
            // These keys are always sent as empty strings; push and device are the only extra
            // values filled, from the JPush registration id and Ap.getImei.
            params.put("userName", "");
            params.put("push", JPushInterface.getRegistrationID(this));
            params.put("im", "");
            params.put("lat", "");
            params.put("lon", "");
            params.put("mac", "");
            params.put("device",Ap.getImei());
            params.put("version", AppUtils.normalizeVersion(AppUtils.getInstalledVersionName()));
            // The whole map is serialised by GsonUtils into one JSON string and posted as the
            // single form field data, to the service base URL plus the register path from string
            // resources.
            OkHttpUtils.post(getString(R.string.newserviceurl) + getString(R.string.register))
                    .params("data", GsonUtils.toJson(params))
                    .tag(this)
                    .cacheKey("cacheKey")
                    .cacheMode(CacheMode.DEFAULT)
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, Call call, Response response) {
                            loadingDialog.dismiss();
                            RegisterBean registerBean = GsonUtils.fromJson(s, RegisterBean.class);
                            // A code equal to the string 0 marks success. Any other code shows the
                            // server's msg and keeps the user on this screen with the entered data
                            // intact.
                            if (registerBean.getCode().equals("0")){
                                RegisterBean.BodyBean registerBody = registerBean.getBody();
                                // The session token, ids and profile fields all come from the
                                // response body, except the phone number, which is taken from the
                                // field the user typed.
                                UserPreferences.setUserTicket(registerBody.getToken());
                                UserPreferences.setUserId(registerBody.getUserId());
                                UserPreferences.setUserName(registerBody.getName());
                                UserPreferences.setUserSex(registerBody.getGender());
                                UserPreferences.setUserAvatar(registerBody.getPic());
                                UserPreferences.setUserState(registerBody.getState());
                                UserPreferences.setUserPhoneNo(usernameEditText.getText().toString());
                                UserPreferences.setProvince(registerBody.getPname());
                                UserPreferences.setProvinceId(registerBody.getPid());
                                UserPreferences.setCity(registerBody.getCname());
                                UserPreferences.setCityId(registerBody.getCid());
                                UserPreferences.setAreaId(registerBody.getAid());
                                UserPreferences.setStoreName(registerBody.getSname());
                                UserPreferences.setStoreId(registerBody.getSid());
                                UserPreferences.setWealth(registerBody.getWealth());
                                UserPreferences.setInviteCode(registerBody.getIcode());
                                UserPreferences.setUserAccount(registerBody.getTcode());
                                UserPreferences.setLogin(true);
                                // A still-open LoginActivity is finished so that it no longer sits
                                // in the back stack under MainActivity.
                                if (LoginActivity.instance != null){
                                    LoginActivity.instance.finish();
                                }
                                CenterToast.showCenterToast("注册成功");
                                // MainActivity is opened and this screen is finished, so pressing
                                // back there does not return to the registration form.
                                startActivity(new Intent(RegisterActivity.this, MainActivity.class));
                                finish();
                                loadingDialog.dismiss();
                            }else {
                                AppUtils.showToast(registerBean.getMsg());
                                loadingDialog.dismiss();
                            }
                        }

                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            // On a transport error the dialog is dismissed and the exception
                            // message is shown, falling back to 网络错误 when the exception has no
                            // message.
                            super.onError(call, response, e);
                            loadingDialog.dismiss();
                            AppUtils.showToast(e.getMessage() != null ? e.getMessage() : "网络错误");
                        }
                    });
        }else{
            ToastUtils.showToast(getString(R.string.plzchecknet));
        }
    }

    /**
     * Requests an SMS code for the typed number with verifyType 0 and the normalised app version.
     * Only a response code of 0 starts the countdown, so a rejected request leaves the button
     * usable at once.
     */
    private void sendCode(){
        if(Ap.isNetworkAvailable()) {
            loadingDialog.show();
            final HashMap<String,String> params = new HashMap<>();
            params.put("mobile",usernameEditText.getText().toString());
            params.put("verifyType","0");
            params.put("version", AppUtils.normalizeVersion(AppUtils.getInstalledVersionName()));
            OkHttpUtils.post(getString(R.string.newserviceurl)+getString(R.string.register_code))
                    .params("data", GsonUtils.toJson(params))
                    .tag(this)
                    .cacheKey("cacheKey")
                    .cacheMode(CacheMode.DEFAULT)
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, Call call, Response response) {
                            Log.e("CodeBean", s);
                            loadingDialog.dismiss();
                            CodeBean codeBean = GsonUtils.fromJson(s,CodeBean.class);
                            if (codeBean.getCode().equals("0")){
                                AppUtils.showToast("验证码发送成功");
                                startCountdown();
                                loadingDialog.dismiss();
                            }else {
                                AppUtils.showToast(codeBean.getMsg());
                                loadingDialog.dismiss();
                            }
                        }

                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            super.onError(call, response, e);
                            loadingDialog.dismiss();
                            AppUtils.showToast(e.getMessage() != null ? e.getMessage() : "网络错误");
                        }
                    });
        }else{
            ToastUtils.showToast(getString(R.string.plzchecknet));
        }
    }
    /**
     * 注册按钮点击时，检查Edittext数据合法性
     */
    private boolean checkRegisterInput() {
        // Checks run in order and stop at the first failure. An empty phone number only shakes the
        // field; one shorter than 11 characters also shows a toast. Next come an empty code, an
        // empty password and the agreement. Unlike checkPhoneInput, this method does not require a
        // leading 1.
        boolean result = false;
        if (usernameEditText.length() == 0) {
            Ap.shakeView(usernameEditText);
        } else if (usernameEditText.length() < 11) {
            ToastUtils.showToast(getString(R.string.plzinputrightphoneno));
            Ap.shakeView(usernameEditText);
        } else if (captchaEditText.length() == 0) {
            Ap.shakeView(captchaEditText);
        }else if (passwordEditText.length() ==0){
            Ap.shakeView(passwordEditText);
        }else if (!agreed) {
            ToastUtils.showToast(getString(R.string.needagreement));
        }else {
            result =true;
        }
        return result;
    }

    /**
     * 获取验证码时，检查手机号文本框合法性
     */
    private boolean checkPhoneInput() {
        // Accepts a number of at least 11 characters that starts with 1. For example, 13800000000
        // passes, while 23800000000 or the ten-character 1380000000 shows a toast and shakes the
        // field.
        boolean result = false;
        if (usernameEditText.length() == 0) {
            Ap.shakeView(usernameEditText);
        }
        else if (usernameEditText.length() < 11 || !usernameEditText.getText().toString().startsWith("1")) {
            ToastUtils.showToast(getString(R.string.plzinputrightphoneno));
            Ap.shakeView(usernameEditText);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * 开始倒计时
     */
    private void startCountdown() {
        // The button is disabled immediately rather than waiting for the first onTick. A 60000 ms
        // timer with 1000 ms ticks then drives the label.
        getCaptchaButton.setEnabled(false);
        getCaptchaButton.setClickable(false);
        // A new timer is created on each call, and the field keeps only the latest one, which is
        // the one onDestroy cancels.
        countDownTimer = new CodeCountdownTimer(60 * 1000, 1000);
        countDownTimer.start();
    }

    @Override
    protected void onDestroy() {
        //离开界面时停止倒计时
        if (countDownTimer != null) {
            // Cancelling stops further onTick and onFinish callbacks from updating this activity's
            // button after it is destroyed.
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * 是否有空数据
     */
    private boolean isFieldsEmpty() {
        if (usernameEditText.length() == 0 || passwordEditText.length() == 0 || captchaEditText.length() == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 设置注册按钮样式
     */
    private void setRegisterButtonState(boolean enable) {
        // Only the text colour and background change; the button stays enabled and clickable, so
        // the checks in its click listener are what actually block registration.
        if (enable) {
            registerButton.setTextColor(this.getResources().getColor(R.color.white));
            registerButton.setBackgroundResource(R.drawable.button_circle_red);
        } else {
            registerButton.setTextColor(this.getResources().getColor(R.color.deep_grey));
            registerButton.setBackgroundResource(R.drawable.button_circle_grey);
        }
    }

    class RegisterMessageHandler extends Handler{
        public RegisterMessageHandler(Looper looper){
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what){
                case 1:


                    break;

                case 3:
                    break;

                case -3:

                    break;
            }
        }
    }

    /**
     * 弹出对话框
     * @param _contentText  提示信息内容
     * @param _hasCheck 是否设有“设置网络”和“取消”按钮 false为否，true为是
     */
    private void showMessageDialog(String _contentText,boolean _hasCheck){
        // A new dialog is built on every call and stored in messageDialog, which the button
        // listeners below dismiss.
        messageDialog=new android.app.AlertDialog.Builder(this).create();
        // show() comes first because AlertDialog installs its own layout when it is first shown;
        // replacing the window content afterwards keeps the custom messagedialog layout.
        messageDialog.show();
        android.view.Window window = messageDialog.getWindow();
        window.setContentView(R.layout.messagedialog);
        TextView contentTV =(TextView)window.findViewById(R.id.content_tv);
        contentTV.setText(_contentText);
        Button confirmButton = (Button)window.findViewById(R.id.confirm_btn);
        Button cancleButton = (Button)window.findViewById(R.id.cancle_btn);
        // When _hasCheck is true the dialog becomes a network prompt: cancel is visible and
        // confirm calls Ap.openNetworkSettings. This class only passes false, so a single 确认
        // button closes the dialog.
        if (_hasCheck){
            cancleButton.setVisibility(View.VISIBLE);
            confirmButton.setText("设置网络");
        }else {
            cancleButton.setVisibility(View.GONE);
            confirmButton.setText("确认");
        }
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_hasCheck){
                    messageDialog.dismiss();
                    Ap.openNetworkSettings(RegisterActivity.this);
                }else {
                    messageDialog.dismiss();
                }
            }
        });
        cancleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageDialog.dismiss();
            }
        });
    }
}
