/*
 * Runs the sign-in screen. Phone-and-password login posts a JSON form through OkHttpUtils. WEIXIN
 * and QQ login first fetch the user's platform profile through UMShareAPI, then post a protobuf
 * request from a worker thread. Both paths end the same way on success: the returned user fields
 * are copied into UserPreferences, the login flag is set, MainActivity starts and this screen
 * finishes. The worker thread hands its hex-encoded reply back to the main thread through
 * resultHandler, using message code 2 for a non-empty reply and 9 for an empty one. Text watchers
 * recolor the login button as fields fill, and a kick flag read from the launching Intent shows a
 * notice when the screen opens.
 */
package com.fenbemex.goodmoney.Activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.fenbemex.goodmoney.Activity.main.MainActivity;
import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer;
import com.fenbemex.goodmoney.PBModel.LoginBean;
import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.application.Ap;
import com.fenbemex.goodmoney.application.CenterToast;
import com.fenbemex.goodmoney.application.UserPreferences;
import com.fenbemex.goodmoney.dialog.WaitingDialog;
import com.fenbemex.goodmoney.util.AppUtils;
import com.fenbemex.goodmoney.util.GsonUtils;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.cache.CacheMode;
import com.lzy.okhttputils.callback.StringCallback;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

public class LoginActivity extends BaseActivity {
    /**
     * Set from the "isKick" Intent extra before the layout is built; when true, onCreate shows the
     * lost-login dialog once.
     */
    private boolean kicked = false;
    /**
     * Static reference assigned in onCreate and not cleared anywhere in this class; it is also the
     * context handed to loadingDialog.
     */
    public static LoginActivity instance = null;
    ImageButton backButton;
    EditText usernameEdit;
    EditText passwordEdit;
    ImageView eyeIcon;
    LinearLayout forgotPassLayout;
    Button loginButton;
    LinearLayout registerLayout;
    ImageView weixinIcon;
    ImageView qqIcon;
    TextView codeLoginText;

    /**
     * Built at the end of onCreate on the main looper. Clicks are delivered only after onCreate
     * returns, so it is set before any third-party login thread can post to it.
     */
    private Handler resultHandler;
    /**
     * Replaced by every showMessageDialog call; the button listeners dismiss whichever dialog this
     * field holds at click time.
     */
    AlertDialog messageDialog;
    WaitingDialog loadingDialog;

    /**
     * 0 means the password is masked and the closed-eye icon shows, 1 means it is visible; only
     * the eye icon's listener changes it.
     */
    private int eyeState = 0;

    /**
     * Asks UMShareAPI for the user's profile on the given platform. Only onComplete goes on, by
     * passing the profile to thirdPartyLogin. onError and onCancel only log, so the user stays on
     * this screen and sees no message.
     */
    private void authorizeThirdParty(final SHARE_MEDIA platform) {
        UMShareAPI.get(LoginActivity.this).getPlatformInfo(LoginActivity.this, platform, new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {
                Log.d("authorization", "onStar======授权开始");
            }

            @Override
            public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
                Log.d("authorization", "onComplete======授权完成");
                // A key missing from the profile map yields null here, and that value is passed
                // unchanged into the request builder in thirdPartyLogin.
                String uid = map.get("uid");
                String openid = map.get("openid");
                String unionid = map.get("unionid");
                String expires_in = map.get("expires_in");
                String nickName = map.get("name");
                String gender = map.get("gender");
                String imgUrl = map.get("iconurl");
                Log.e("authorization", "=====" + uid + "/" + openid + "/" + unionid + "/***/***/" + expires_in + "/" + nickName + "/" + gender + "/" + imgUrl);
                // The platform picks the login type and token. WEIXIN sends type 4 with its
                // unionid. Any other platform sends type 3 with the fixed "123"; only QQ is wired
                // to this method. For example, tapping the QQ icon leads to
                // thirdPartyLogin(openid, 3, iconurl, name, gender, "123").
                if (share_media == SHARE_MEDIA.WEIXIN) {
                    thirdPartyLogin(openid, 4, imgUrl, nickName, gender, unionid);
                } else {
                    thirdPartyLogin(openid, 3, imgUrl, nickName, gender, "123");
                }
            }

            @Override
            public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
                Log.d("authorization", "onErro=======授权失败");

            }

            @Override
            public void onCancel(SHARE_MEDIA share_media, int i) {
                Log.d("authorization", "onCancel======授权取消");

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Bound to the main looper so the dialogs, toasts and screen changes triggered by the
     * third-party reply happen on the UI thread, not on the worker thread that made the request.
     */
    class LoginResultHandler extends Handler {
        public LoginResultHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    // msg.obj holds the server reply as a hex string; it is turned back into bytes
                    // and parsed as UserRes. A bad hex string or parse failure lands in the catch
                    // below, which only prints the stack trace, so no dialog appears.
                    String strResult = msg.obj.toString();
                    try {
                        byte[] result = Ap.hexToBytes(strResult);
                        int stat = EasyMoneyBuffer.UserRes.parseFrom(result).getStat();
                        String mess = EasyMoneyBuffer.UserRes.parseFrom(result).getMess();
                        Log.e("THIRDLOGINBACK", "data======" + stat + " // mess======" + mess + " // userid====="
                                + EasyMoneyBuffer.UserRes.parseFrom(result).getUser().getId() + " // phoneno====="
                                + EasyMoneyBuffer.UserRes.parseFrom(result).getUser().getPhone() + " // token=====***"
                                + " // name====="
                                + EasyMoneyBuffer.UserRes.parseFrom(result).getUser().getName() + " // p====="
                                + EasyMoneyBuffer.UserRes.parseFrom(result).getUser().getPid() + " // c====="
                                + EasyMoneyBuffer.UserRes.parseFrom(result).getUser().getCid() + " // a====="
                                + EasyMoneyBuffer.UserRes.parseFrom(result).getUser().getAid() + " // s====="
                                + EasyMoneyBuffer.UserRes.parseFrom(result).getUser().getSname() + " // sid====="
                                + EasyMoneyBuffer.UserRes.parseFrom(result).getUser().getSid() + " // avatar===="
                                + EasyMoneyBuffer.UserRes.parseFrom(result).getUser().getPic() + " // exchange===="
                                + EasyMoneyBuffer.UserRes.parseFrom(result).getUser().getExchange() + " // rtime===="
                                + EasyMoneyBuffer.UserRes.parseFrom(result).getUser().getRtime() + " // role===="
                                + EasyMoneyBuffer.UserRes.parseFrom(result).getUser().getRole() + " // level===="
                                + EasyMoneyBuffer.UserRes.parseFrom(result).getUser().getLevel() + " // exp===="
                                + EasyMoneyBuffer.UserRes.parseFrom(result).getUser().getExp() + " // rname===="
                                + EasyMoneyBuffer.UserRes.parseFrom(result).getUser().getRname() + " // lname===="
                                + EasyMoneyBuffer.UserRes.parseFrom(result).getUser().getLname() + " // wealth===="
                                + EasyMoneyBuffer.UserRes.parseFrom(result).getUser().getWealth());
                        // On a match with Ap.successCode, every user field is written to
                        // UserPreferences before setLogin(true), so the next screen reads a
                        // complete profile. finish() then removes this screen, so Back from
                        // MainActivity does not return to the login form.
                        if (stat == Ap.successCode) {
                            UserPreferences.setUserPhoneNo(EasyMoneyBuffer.UserRes.parseFrom(result).getUser().getPhone());
                            UserPreferences.setUserTicket(EasyMoneyBuffer.UserRes.parseFrom(result).getUser().getToken());
                            UserPreferences.setUserId(EasyMoneyBuffer.UserRes.parseFrom(result).getUser().getId());
                            UserPreferences.setUserName(EasyMoneyBuffer.UserRes.parseFrom(result).getUser().getName());
                            UserPreferences.setUserSex(EasyMoneyBuffer.UserRes.parseFrom(result).getUser().getGender());
                            UserPreferences.setUserAvatar(EasyMoneyBuffer.UserRes.parseFrom(result).getUser().getPic());
                            UserPreferences.setUserState(EasyMoneyBuffer.UserRes.parseFrom(result).getUser().getState());
                            UserPreferences.setProvince(EasyMoneyBuffer.UserRes.parseFrom(result).getUser().getPname());
                            UserPreferences.setProvinceId(EasyMoneyBuffer.UserRes.parseFrom(result).getUser().getPid());
                            UserPreferences.setCity(EasyMoneyBuffer.UserRes.parseFrom(result).getUser().getCname());
                            UserPreferences.setCityId(EasyMoneyBuffer.UserRes.parseFrom(result).getUser().getCid());
                            UserPreferences.setArea(EasyMoneyBuffer.UserRes.parseFrom(result).getUser().getAname());
                            UserPreferences.setAreaId(EasyMoneyBuffer.UserRes.parseFrom(result).getUser().getAid());
                            UserPreferences.setStoreName(EasyMoneyBuffer.UserRes.parseFrom(result).getUser().getSname());
                            UserPreferences.setStoreId(EasyMoneyBuffer.UserRes.parseFrom(result).getUser().getSid());
                            UserPreferences.setWealth(EasyMoneyBuffer.UserRes.parseFrom(result).getUser().getWealth());
                            UserPreferences.setType(EasyMoneyBuffer.UserRes.parseFrom(result).getUser().getRole());
                            UserPreferences.setUserLevel(EasyMoneyBuffer.UserRes.parseFrom(result).getUser().getLevel());
                            UserPreferences.setLogin(true);
                            CenterToast.showCenterToast("登录成功");
                            startActivity(new Intent(LoginActivity.this, MainActivity.class));
                            finish();
                        } else {
                            // Any other stat shows the server's mess in a dialog; a null or empty
                            // mess shows nothing at all.
                            if (mess != null && !"".equals(mess)) {  //默认返回
                                showMessageDialog(mess, false);
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Sent by thirdPartyLogin when the server reply was null or empty.
                case 9:
                    showMessageDialog(getString(R.string.backdataerror), false);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only reads getIntent(), so it can run before super.onCreate; kicked must be set before
        // the check near the end of this method.
        readKickFlag();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loginactivity);
        instance = this;
        // instance was just assigned, so the waiting dialog is bound to this activity.
        loadingDialog = new WaitingDialog(instance);
        backButton = (ImageButton) findViewById(R.id.im_titlebar_left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        usernameEdit = (EditText) findViewById(R.id.username_et);
        passwordEdit = (EditText) findViewById(R.id.pass_et);
        eyeIcon = (ImageView) findViewById(R.id.eye_iv);
        forgotPassLayout = (LinearLayout) findViewById(R.id.forgotpass_ll);
        loginButton = (Button) findViewById(R.id.login_btn);
        registerLayout = (LinearLayout) findViewById(R.id.regist_ll);
        weixinIcon = (ImageView) findViewById(R.id.weixinlogin_iv);
        qqIcon = (ImageView) findViewById(R.id.qqlogin_iv);
        codeLoginText = (TextView) findViewById(R.id.codelogin_tv);
        //验证码登录
        codeLoginText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LoginActivity.this, CodeLogin.class));
            }
        });

        //密码可视状态切换
        eyeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (eyeState == 0) {
                    eyeIcon.setImageResource(R.drawable.eye_open);
                    eyeState = 1;
                    // Changing the input type can reset the caret, so both branches move it back
                    // to the end of the typed text.
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    passwordEdit.setSelection(passwordEdit.length());
                } else {
                    eyeIcon.setImageResource(R.drawable.eye_close);
                    eyeState = 0;
                    passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    passwordEdit.setSelection(passwordEdit.length());
                }
            }
        });

        //跳转忘记密码页面
        forgotPassLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LoginActivity.this, ForgotPass.class));
            }
        });

        //手机号密码登录
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Login goes ahead only when both fields have text. The button's color from
                // updateLoginButton is only styling and never blocks a click.
                boolean isvalid = validateInput();
                if (isvalid) {
                    login();
                }
            }
        });

        //跳转注册
        registerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
            }
        });

        //微信登录
        weixinIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                authorizeThirdParty(SHARE_MEDIA.WEIXIN);
            }
        });

        //QQ登录
        qqIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                authorizeThirdParty(SHARE_MEDIA.QQ);
            }
        });

        //登录按钮状态监听
        usernameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Both watchers run the same check, so the button turns red only when both fields
                // have text. For example, a typed phone number with an empty password keeps it
                // grey.
                if (hasEmptyInput()) {
                    updateLoginButton(false);
                } else {
                    updateLoginButton(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (hasEmptyInput()) {
                    updateLoginButton(false);
                } else {
                    updateLoginButton(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // showMessageDialog returns early if the activity is finishing, so this notice appears
        // only on a live screen.
        if (kicked) {
            showMessageDialog(getString(R.string.logininfolose), false);
        }
        Looper mainLooper = Looper.getMainLooper();
        resultHandler = new LoginResultHandler(mainLooper);
    }

    /**
     * 第三方登录
     */
    private void thirdPartyLogin(final String openId, final int loginType, final String avator, final String name, final String sex, final String unionId) {
        // When offline, shows the dialog with a network-settings button instead of starting the
        // request.
        if (Ap.isNetworkAvailable()) {
            loadingDialog.show();
            // The blocking protobuf POST runs off the main thread; its outcome returns only
            // through resultHandler.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        EasyMoneyBuffer.ThirdLoginReq.Builder builder = EasyMoneyBuffer.ThirdLoginReq.newBuilder();
                        builder.setTid(openId);
                        builder.setType(loginType);
                        // plat is fixed at 1, as in login(). The JPush registration id and
                        // Ap.getImei() send the server the same device identifiers the password
                        // path sends.
                        builder.setPlat(1);
                        builder.setPush(JPushInterface.getRegistrationID(LoginActivity.this));
                        builder.setPic(avator);
                        builder.setName(name);
                        builder.setGender(sex);
                        builder.setToken(unionId);
                        builder.setDevice(Ap.getImei());
                        byte[] req = builder.build().toByteArray();
                        String strResult = Ap.httpPostProtobuf(getString(R.string.serviceurl) + getString(R.string.inter_thirdlogin), req);
                        Log.e("thirdToLogin", "strResult=====***");
                        // The equals call is made on the literal, so a null reply does not throw
                        // before the null check. A non-empty reply is sent as code 2 and a null or
                        // empty one as code 9.
                        if (!"".equals(strResult) && strResult != null) {
                            loadingDialog.dismiss();
                            Message message = Message.obtain();
                            message.what = 2;
                            message.obj = strResult;
                            resultHandler.sendMessage(message);
                        } else {
                            loadingDialog.dismiss();
                            Message msg = Message.obtain();
                            msg.what = 9;
                            msg.obj = "";
                            resultHandler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        loadingDialog.dismiss();
                        Log.e("thirdToLogin", "thirdToLogin 异常==" + e.getLocalizedMessage());
                    }
                }
            }).start();

        } else {
            showMessageDialog(getString(R.string.plzchecknet), true);
        }
    }

    //普通登录
    private void login() {
        if (Ap.isNetworkAvailable()) {
            loadingDialog.show();
            HashMap<String, String> params = new HashMap<>();
            params.put("mobile", usernameEdit.getText().toString());
            // The password is sent as Ap.md5 of the typed text. The whole map is then sent as one
            // JSON string in the "data" form field.
            params.put("password", Ap.md5(passwordEdit.getText().toString()));
            params.put("plat", "1");
            params.put("push", JPushInterface.getRegistrationID(this));
            // im, lat, lon and mac are always sent as empty strings.
            params.put("im", "");
            params.put("lat", "");
            params.put("lon", "");
            params.put("mac", "");
            params.put("device", Ap.getImei());
            params.put("version", AppUtils.normalizeVersion(AppUtils.getInstalledVersionName()));
            // tag(this) marks the request with this activity. The cache key is the fixed string
            // "cacheKey", so every login request shares one cache entry.
            OkHttpUtils.post(getString(R.string.newserviceurl) + getString(R.string.login))
                    .params("data", GsonUtils.toJson(params))
                    .tag(this)
                    .cacheKey("cacheKey")
                    .cacheMode(CacheMode.DEFAULT)
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, Call call, Response response) {
                            Log.e("LoginBean", "s=====***");
                            loadingDialog.dismiss();
                            LoginBean loginBean = GsonUtils.fromJson(s, LoginBean.class);
                            // The code is compared as a string, and only "0" counts as success;
                            // any other code shows the server's msg as a toast.
                            if (loginBean.getCode().equals("0")) {
                                LoginBean.BodyBean bodyBean = loginBean.getBody();
                                UserPreferences.setUserPhoneNo(bodyBean.getPhone());
                                UserPreferences.setUserTicket(bodyBean.getToken());
                                UserPreferences.setUserId(bodyBean.getUserId());
                                UserPreferences.setUserName(bodyBean.getName());
                                UserPreferences.setUserSex(bodyBean.getGender());
                                UserPreferences.setUserAvatar(bodyBean.getPic());
                                UserPreferences.setUserState(bodyBean.getState());
                                UserPreferences.setProvince(bodyBean.getPname());
                                UserPreferences.setProvinceId(bodyBean.getPid());
                                UserPreferences.setCity(bodyBean.getCname());
                                UserPreferences.setCityId(bodyBean.getCid());
                                // This path stores only the area id, not the area name. It also
                                // stores icode and tcode, which the protobuf path never writes.
                                UserPreferences.setAreaId(bodyBean.getAid());
                                UserPreferences.setStoreName(bodyBean.getSname());
                                UserPreferences.setStoreId(bodyBean.getSid());
                                UserPreferences.setWealth(bodyBean.getWealth());
                                UserPreferences.setType(bodyBean.getRole());
                                UserPreferences.setUserLevel(bodyBean.getLevel());
                                UserPreferences.setInviteCode(bodyBean.getIcode());
                                UserPreferences.setUserAccount(bodyBean.getTcode());
                                UserPreferences.setLogin(true);
                                CenterToast.showCenterToast("登录成功");
                                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                finish();
                            } else {
                                AppUtils.showToast(loginBean.getMsg());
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

        } else {
            showMessageDialog(getString(R.string.plzchecknet), true);
        }
    }

    //检测是否有输入框为空
    private boolean hasEmptyInput() {
        // length() counts characters as typed, so a field holding only spaces counts as filled.
        return usernameEdit.length() == 0
                || passwordEdit.length() == 0;
    }

    //当所有输入框不为空，将登录按钮改为可用状态
    private void updateLoginButton(boolean enable) {
        if (!enable) {
            loginButton.setTextColor(getResources().getColor(R.color.deep_grey));
            loginButton.setBackgroundResource(R.drawable.button_circle_grey);
        } else {
            loginButton.setTextColor(getResources().getColor(R.color.white));
            loginButton.setBackgroundResource(R.drawable.button_circle_red);
        }
    }

    /**
     * @return 检测输入框填入的内容是否合法
     * true通过检测，否则错误
     */
    private boolean validateInput() {
        boolean result = true;
        if (usernameEdit.length() == 0) {
            Ap.shakeView(usernameEdit);
            result = false;
        } else if (passwordEdit.length() == 0) {
            Ap.shakeView(passwordEdit);
            result = false;
        }
        return result;
    }

    /**
     * @param displayMessage 显示的提示消息
     * @param needEnableNet  是否需要提示用户开启网络
     */
    private void showMessageDialog(String displayMessage, final boolean needEnableNet) {
        // Skips the dialog when the activity is closing, such as just after finish() on a
        // successful login.
        if (isFinishing()) {
            return;
        }
        // setContentView is called after show() so the custom layout replaces the content the
        // dialog installs when it is first shown.
        messageDialog = new AlertDialog.Builder(this).create();
        messageDialog.show();
        Window window = messageDialog.getWindow();
        window.setContentView(R.layout.messagedialog);
        TextView messageTv = (TextView) window.findViewById(R.id.content_tv);
        messageTv.setText(displayMessage);
        Button confirmButton = (Button) window.findViewById(R.id.confirm_btn);
        Button cancelButton = (Button) window.findViewById(R.id.cancle_btn);
        // With needEnableNet the dialog has two buttons, and confirm opens the system network
        // settings through Ap.openNetworkSettings; otherwise a single "确认" button just closes it.
        if (needEnableNet) {
            cancelButton.setVisibility(View.VISIBLE);
            confirmButton.setText("设置网络");
        } else {
            cancelButton.setVisibility(View.GONE);
            confirmButton.setText("确认");
        }
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (needEnableNet) {
                    messageDialog.dismiss();
                    Ap.openNetworkSettings(LoginActivity.this);
                } else {
                    messageDialog.dismiss();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                messageDialog.dismiss();
            }
        });
    }

    //读取是否被踢下线
    private void readKickFlag() {
        Intent intent = getIntent();
        // A missing extra defaults to false, so a normal launch shows no lost-login notice.
        kicked = intent.getBooleanExtra("isKick", false);
    }
}
