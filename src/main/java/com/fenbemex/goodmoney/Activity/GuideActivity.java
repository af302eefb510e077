/*
 * First-run guide screen that offers login or registration. Choosing either one records in
 * UserPreferences that the guide has been seen, opens the chosen screen and finishes this one. The
 * static currentInstance points at the live instance. It is cleared on destroy only if it still
 * points here, so an older instance being destroyed cannot clear a newer one.
 */
package com.fenbemex.goodmoney.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.application.UserPreferences;

/**
 * 引导界面：首次启动时显示；离开后记为已引导，之后启动直接进入登录
 */
public class GuideActivity extends BaseActivity {

    public static GuideActivity currentInstance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide);
        currentInstance = this;
        findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leave(LoginActivity.class);
            }
        });
        findViewById(R.id.reg_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leave(RegisterActivity.class);
            }
        });
    }

    private void leave(Class<?> next) {
        // The flag is saved before navigating, so even if the next screen is abandoned, the guide
        // is not shown again.
        UserPreferences.setGuided(true);
        startActivity(new Intent(this, next));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (currentInstance == this) {
            currentInstance = null;
        }
    }
}
