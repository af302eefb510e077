/*
 * Splash screen that shows the installed version, waits three seconds and then routes to the main,
 * login or guide screen. onCreate schedules a delayed message on delayHandler and at the same time
 * starts a version check. If the server reports a newer version, showUpdateDialog removes the
 * pending message so no automatic navigation happens, and shows a full-screen update dialog
 * instead. onDestroy also removes the message, so the delayed navigation cannot fire after the
 * screen is destroyed.
 */
package com.fenbemex.goodmoney.Activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.fenbemex.goodmoney.Activity.main.MainActivity;
import com.fenbemex.goodmoney.Model.AppModel;
import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.application.UserPreferences;
import com.fenbemex.goodmoney.bean.UpdataVersionBean;
import com.fenbemex.goodmoney.util.AppUtils;
import com.fenbemex.goodmoney.util.LogUtils;
import com.google.gson.Gson;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.cache.CacheMode;
import com.lzy.okhttputils.callback.StringCallback;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 欢迎界面
 */
public class WelcomeActivity extends BaseActivity {

    /**
     * Public static flag, cleared when a version reply is received. It is not read anywhere in
     * this class.
     */
    public static boolean firstLaunch = true;

    private AppModel appModel;
    private String packageUrl;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        splashView = View.inflate(this, R.layout.welcome, null);
        setContentView(splashView);

        TextView versionNameText = ((TextView) findViewById(R.id.tv_versionName));
        String installedVersionName = AppUtils.getInstalledVersionName();
        // The label shows the raw installed version name, while the server request sends its
        // normalized form.
        versionNameText.setText("版本号：" + installedVersionName);

        // Endpoint for the version check, built from the newserviceurl string resource.
        packageUrl = getString(R.string.newserviceurl) + "getCurrentPackage.do?";

        // Unless showUpdateDialog or onDestroy removes it first, message 1 fires after 3000 ms and
        // calls navigateNext. A version reply arriving after that finds the screen finishing and
        // shows no dialog.
        delayHandler.sendEmptyMessageDelayed(1,3000);
        requestVersion();

    }

    private View splashView;

    /**
     * Created with the activity on the main thread, so handleMessage runs there. It ignores
     * msg.what and navigates for any message.
     */
    private Handler delayHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            navigateNext();
        }
    };

    /**
     * 跳转到下一个界面
     */
    public void navigateNext() {
        // A logged-in user goes to MainActivity whatever the guide flag says. The guide flag only
        // separates login from the first-run guide for users who are not logged in.
        if (UserPreferences.isLogin()) {
            startActivity(new Intent(WelcomeActivity.this,MainActivity.class));
        } else if (UserPreferences.isGuided()) {
            startActivity(new Intent(WelcomeActivity.this,LoginActivity.class));
        } else {
            startActivity(new Intent(WelcomeActivity.this,GuideActivity.class));
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending message stops navigateNext from starting a screen after this one is
        // gone.
        delayHandler.removeMessages(1);
    }

    /**
     * 请求检测APP版本
     */
    private void requestVersion() {
        Map<String,String> map = new HashMap<String, String>();
        // The request is the JSON of type 1 plus the normalized installed version, sent as the
        // single data form field.
        map.put("type","1");
        String installedVersionName = AppUtils.getInstalledVersionName();
        String normalizeVersion = AppUtils.normalizeVersion(installedVersionName);
        map.put("version",normalizeVersion);
        Gson gson = new Gson();
        OkHttpUtils.post(packageUrl).params("data", gson.toJson(map))
                .tag(this)
                .cacheKey("cacheKey")
                .cacheMode(CacheMode.DEFAULT).execute(new StringCallback() {

            @Override
            public void onSuccess(String s, Call call, Response response) {
                LogUtils.logLong("===========", s);
                Gson gson = new Gson();
                firstLaunch = false;
                // The reply JSON is mapped to UpdataVersionBean, and its body is compared with the
                // installed version in showUpdateDialog.
                UpdataVersionBean bean = gson.fromJson(s, UpdataVersionBean.class);
                showUpdateDialog(bean);
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                super.onError(call, response, e);
                // On error only a toast appears, and the delayed navigation still goes ahead after
                // three seconds.
                AppUtils.showToast("网络错误");

            }
        });
    }
    /**
     * 版本更新弹出框
     * @param bean
     */
    private void showUpdateDialog(UpdataVersionBean bean) {

        final UpdataVersionBean.ContentBody body = bean.body;
        //比较当前版本号与服务器版本号
        String installedVersionName = AppUtils.getInstalledVersionName();
        String installedVersion = AppUtils.normalizeVersion(installedVersionName);
        String serverVersion = AppUtils.normalizeVersion(bean.body.version);
        // Both normalized versions are parsed as integers, so the comparison is numeric. For
        // example, 9 and 10 compare as 9 < 10, which a string comparison would reverse.
        int oldVersion = Integer.valueOf(installedVersion);
        int newVersion = Integer.valueOf(serverVersion);

        // When the server version is not newer nothing happens here, and the delayed navigation
        // proceeds; once this screen is finishing no dialog is shown either.
        if(oldVersion<newVersion && !isFinishing())
        {
             LogUtils.logLong("版本更新======",installedVersion+"==="+serverVersion);
            //取消自动跳转
            delayHandler.removeMessages(1);
            //动态加载弹出的layout
            View layout = View.inflate(this, R.layout.updata_version_dialog, null);
            //加载自定义的Style
            final Dialog dialog = new Dialog(this, R.style.Dialog_Fullscreen);
            dialog.setContentView(layout);
            dialog.show();
            // With the delayed message already removed, cancelling closes the splash without
            // opening any other screen.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() { //当点击取消或者点击空白处时关闭界面
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            Button button = (Button) layout.findViewById(R.id.btn);
            //点击跳转网址链接
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The link comes from the reply's packagePath and opens in whatever app
                    // handles ACTION_VIEW. The dialog and the splash stay open behind it.
                    intent.setData(Uri.parse(body.packagePath));
                    startActivity(intent);
                }
            });
            //点击界面其他位置时关闭界面
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    dialog.dismiss();
                }
            });
        }
    }
}
