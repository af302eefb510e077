/*
 * Settings screen that sends each row to another screen, clears the cache in place and logs the
 * user out. onCreate binds the rows and the back button and fills the cache-size label from
 * CacheUtils. It then wires each click: password, feedback, about and phone-binding each start
 * their own activity, with an extra where the target takes one. Logout goes through a confirmation
 * dialog whose confirm button stops the message-check service, clears stored user info, finishes
 * the activity stack and opens the login screen. The dialog field holds whichever dialog was shown
 * last, and the handler runs on the main looper.
 */
package com.fenbemex.goodmoney.Activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.Service.CheckNewMSGService;
import com.fenbemex.goodmoney.application.ActivityStackManager;
import com.fenbemex.goodmoney.application.Ap;
import com.fenbemex.goodmoney.application.UserPreferences;
import com.fenbemex.goodmoney.dialog.WaitingDialog;
import com.fenbemex.goodmoney.util.AppUtils;
import com.fenbemex.goodmoney.util.CacheUtils;

/**
 * 设置
 */
public class SettingActivity extends BaseActivity{


    ImageButton backButton;

    RelativeLayout changePassLayout;
    RelativeLayout cleanCacheLayout;

    RelativeLayout feedbackLayout;
    RelativeLayout aboutLayout;

    RelativeLayout bindPhoneLayout;

    Button logoutButton;

    TextView cacheText;

    /**
     * Shared by both dialog builders, so it always refers to the most recently shown dialog.
     */
    AlertDialog dialog;
    WaitingDialog progress;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settingactivity);

        // Built once here so it exists before any click can need it.
        progress = new WaitingDialog(this);

        backButton = (ImageButton) findViewById(R.id.im_titlebar_left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        changePassLayout = (RelativeLayout) findViewById(R.id.changepass_rl);
        cleanCacheLayout = (RelativeLayout) findViewById(R.id.cleancache_rl);
        feedbackLayout = (RelativeLayout) findViewById(R.id.feedback_rl);
        aboutLayout = (RelativeLayout) findViewById(R.id.about_rl);
        bindPhoneLayout = (RelativeLayout) findViewById(R.id.bindphone_rl);
        logoutButton = (Button) findViewById(R.id.logout_btn);

        cacheText = (TextView) findViewById(R.id.cache_tv);

        // Reading the size is wrapped so that a failure only leaves the label with its layout text
        // instead of stopping the screen.
        try{
            cacheText.setText(CacheUtils.getCacheSize(SettingActivity.this));
        }catch (Exception e){
            e.printStackTrace();
        }

        //修改密码
        changePassLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, ChangePass.class));
            }
        });
        //清除缓存
        cleanCacheLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label is set to "0 K" directly rather than re-reading the size; if
                // clearCache throws, setText is skipped and the old size stays shown.
                try {
                    CacheUtils.clearCache(SettingActivity.this);
                    cacheText.setText("0 K");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        //意见反馈
        feedbackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, FeedBackActivity.class));
            }
        });

        //关于
        aboutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The about page reuses the web view screen; the only extra passed is its title.
                startActivity(new Intent(SettingActivity.this, WebViewActivity.class)
                        .putExtra("title","关于我们"));
            }
        });

        bindPhoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, BindPhone.class)
                        .putExtra("fromSetting",true));
            }
        });

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogoutDialog();
            }
        });

        // Binding the handler to the main looper makes handleMessage run on the UI thread,
        // whichever thread sends the message.
        Looper mainLooper = Looper.getMainLooper();
        handler = new MessageHandler(mainLooper);

    }


    /**
     * With isSetting true, cancel shows and confirm dismisses and then opens the network settings;
     * otherwise cancel is hidden and confirm only dismisses. show() comes before setContentView
     * because AlertDialog installs its own layout when first shown, which would replace content
     * set earlier.
     */
    private void showMessageDialog(String msg, final boolean isSetting){
        dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.messagedialog);

        TextView contentText = (TextView) window.findViewById(R.id.content_tv);

        contentText.setText(msg);

        Button confirmButton = (Button) window.findViewById(R.id.confirm_btn);
        Button canButton = (Button) window.findViewById(R.id.cancle_btn);

        if (isSetting) {
            canButton.setVisibility(View.VISIBLE);
            confirmButton.setText("设置网络");
        } else {
            canButton.setVisibility(View.GONE);
            confirmButton.setText("确认");
        }
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listeners read the dialog field at click time, so they close whichever
                // dialog was shown last.
                if (isSetting) {
                    dialog.dismiss();
                    Ap.openNetworkSettings(SettingActivity.this);
                } else {
                    dialog.dismiss();
                }
            }
        });
        canButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }


    /**
     * Uses the same messagedialog layout as the message dialog, but leaves both buttons as the
     * layout defines them and keeps the layout's confirm text.
     */
    private void showLogoutDialog(){
        dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.messagedialog);

        TextView contentText = (TextView) window.findViewById(R.id.content_tv);

        contentText.setText(getString(R.string.confirm_logout));

        Button confirmButton = (Button) window.findViewById(R.id.confirm_btn);
        Button canButton = (Button) window.findViewById(R.id.cancle_btn);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps run in order: close the dialog, stop the message-check service, clear
                // stored user info, finish every stacked activity, then start login from this
                // activity and finish it too.
                dialog.dismiss();
                Intent intent = new Intent(SettingActivity.this,CheckNewMSGService.class);
                stopService(intent);

                // 清除用户信息
                UserPreferences.clearUserInfo();
                // 清除activity栈
                ActivityStackManager.getInstance().finishAllActivities();
                startActivity(new Intent(SettingActivity.this,LoginActivity.class));
                finish();
            }
        });
        canButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Reacts only to what = 9 by showing a no-data toast; any other code passes through the switch
     * with no effect.
     */
    class MessageHandler extends Handler{

        public MessageHandler(Looper looper){
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 9:
                    AppUtils.showToast("暂无数据");
                    break;
            }
        }
    }
}
