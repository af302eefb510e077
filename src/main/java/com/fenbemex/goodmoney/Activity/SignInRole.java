/*
 * Screen that shows the signinrole layout and does nothing but close when the title-bar back
 * button is tapped.
 */
package com.fenbemex.goodmoney.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.fenbemex.goodmoney.R;

public class SignInRole extends BaseActivity {

    ImageButton backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signinrole);
        backButton = (ImageButton) findViewById(R.id.im_titlebar_left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
