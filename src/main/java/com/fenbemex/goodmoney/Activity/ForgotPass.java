/*
 * Password reset screen: the user requests an SMS code for a phone number, then submits the
 * number, the code and a new password. Each button validates input locally and shakes the failing
 * field. Valid input goes to post, which serialises the parameters to JSON in a single "data"
 * field and posts them to the service URL plus the given path. A server code of "0" means success.
 * The done argument decides whether success only shows a message (code request) or closes the
 * screen (reset). A waiting dialog covers the request and is dismissed on both success and error.
 */
package com.fenbemex.goodmoney.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.fenbemex.goodmoney.PBModel.CodeBean;
import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.application.Ap;
import com.fenbemex.goodmoney.application.CenterToast;
import com.fenbemex.goodmoney.application.ToastUtils;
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
 * 忘记密码：手机号、短信验证码、新密码，重置后用新密码登录
 */
public class ForgotPass extends BaseActivity {

    EditText phoneEdit, captchaEdit, passwordEdit;
    Button getCaptchaButton;
    WaitingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgotpass);
        loadingDialog = new WaitingDialog(this);
        phoneEdit = (EditText) findViewById(R.id.username_et);
        captchaEdit = (EditText) findViewById(R.id.captcha_et);
        passwordEdit = (EditText) findViewById(R.id.pass_et);
        getCaptchaButton = (Button) findViewById(R.id.getcaptcha_btn);
        findViewById(R.id.im_titlebar_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        getCaptchaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code request needs at least 11 characters and a leading "1". For example,
                // "10000000000" passes, while "20000000000" or any 10-digit entry is rejected
                // before any request is sent.
                if (phoneEdit.length() < 11 || !phoneEdit.getText().toString().startsWith("1")) {
                    ToastUtils.showToast(getString(R.string.plzinputrightphoneno));
                    Ap.shakeView(phoneEdit);
                } else {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("mobile", phoneEdit.getText().toString());
                    params.put("verifyType", "1");
                    params.put("version", AppUtils.normalizeVersion(AppUtils.getInstalledVersionName()));
                    post(R.string.register_code, params, "验证码发送成功");
                }
            }
        });
        findViewById(R.id.confirm_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order, so only the first failing field shakes. This path
                // checks only the phone length, not the leading "1" that the code request
                // requires. The password needs at least 6 characters.
                if (phoneEdit.length() < 11) {
                    Ap.shakeView(phoneEdit);
                } else if (captchaEdit.length() == 0) {
                    Ap.shakeView(captchaEdit);
                } else if (passwordEdit.length() < 6) {
                    ToastUtils.showToast("密码由至少6位字符组成");
                    Ap.shakeView(passwordEdit);
                } else {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("mobile", phoneEdit.getText().toString());
                    params.put("verifyCode", captchaEdit.getText().toString());
                    params.put("password", Ap.md5(passwordEdit.getText().toString()));
                    // Passing null as done marks this as the reset request, so success closes the
                    // screen instead of only showing a toast.
                    post(R.string.resetpass, params, null);
                }
            }
        });
    }

    /** 发送请求；成功时提示 done，没有 done 时表示密码已重置，回到登录 */
    private void post(int path, HashMap<String, String> params, final String done) {
        // Without a network the request is never sent and the waiting dialog is never shown.
        if (!Ap.isNetworkAvailable()) {
            ToastUtils.showToast(getString(R.string.plzchecknet));
            return;
        }
        loadingDialog.show();
        // The path argument is a string resource id appended to the service base URL. tag(this)
        // ties the request to this activity.
        OkHttpUtils.post(getString(R.string.newserviceurl) + getString(path))
                .params("data", GsonUtils.toJson(params))
                .tag(this)
                .cacheKey("cacheKey")
                .cacheMode(CacheMode.DEFAULT)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        loadingDialog.dismiss();
                        // The reply is parsed only as CodeBean. Any code other than "0" shows the
                        // server's msg and keeps the screen open.
                        CodeBean codeBean = GsonUtils.fromJson(s, CodeBean.class);
                        if (!codeBean.getCode().equals("0")) {
                            AppUtils.showToast(codeBean.getMsg());
                        } else if (done != null) {
                            AppUtils.showToast(done);
                        } else {
                            CenterToast.showCenterToast("密码重置成功，请重新登录");
                            finish();
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        loadingDialog.dismiss();
                        // Shows the exception text, or a generic network-error message when the
                        // exception has none.
                        AppUtils.showToast(e.getMessage() != null ? e.getMessage() : "网络错误");
                    }
                });
    }
}
