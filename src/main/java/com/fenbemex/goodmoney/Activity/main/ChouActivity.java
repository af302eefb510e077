/*
 * A static screen with a title bar whose back button, like the hardware back key, closes the
 * activity. readExtras stores the boolean extra "isMain" in onCreate, before the layout is set.
 * When that flag is true, closing first starts MainActivity.
 */
package com.fenbemex.goodmoney.Activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.fenbemex.goodmoney.Activity.BaseActivity;
import com.fenbemex.goodmoney.R;

public class ChouActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton backButton;
    private RelativeLayout titleBar;
    private boolean fromMain = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readExtras();
        setContentView(R.layout.activty_chou);
        initViews();
    }

    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.im_titlebar_left);
        titleBar = (RelativeLayout) findViewById(R.id.titlebar);
        divider = findViewById(R.id.apple_line);
        backButton.setOnClickListener(this);
    }
    private void readExtras() {
        fromMain = getIntent().getBooleanExtra("isMain", false);
    }
    private View divider;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.im_titlebar_left:
                if (fromMain)
                    startActivity(new Intent(this, MainActivity.class));
                finish();
                break;
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only KEYCODE_BACK is intercepted. It finishes the activity and then still passes the
        // event to the default handler, while every other key gets only the default handling.
        if (keyCode == event.KEYCODE_BACK) {
            if (fromMain)
                startActivity(new Intent(this, MainActivity.class));
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
