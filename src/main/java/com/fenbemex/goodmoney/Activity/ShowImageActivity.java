/*
 * Full-screen view of the user's avatar: Glide loads the stored avatar into the image, showing a
 * placeholder drawable until it arrives, and tapping the image closes the screen. Glide is given
 * the application context, so the request is scoped to the application rather than to this
 * activity.
 */
package com.fenbemex.goodmoney.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.application.UserPreferences;

/**
 *
 * 头像显示
 *
 */

public class ShowImageActivity extends Activity implements View.OnClickListener{
    private ImageView imageView;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showimage);
        imageView = (ImageView) findViewById(R.id.iv_showimage);
        imageView.setOnClickListener(this);

        Glide.with(getApplicationContext())
                .load(UserPreferences.getUserAvatar())
                .placeholder(R.drawable.bjxq_ditu)
                .into(imageView);
    }

    @Override
    public void onClick(View v) {
        // Only the image view registers this listener, so the switch has one case.
        switch (v.getId()){
            case R.id.iv_showimage:
                finish();
                break;
        }
    }
}
