/*
 * Shows the registration agreement screen: it inflates the protocol layout and makes the title-bar
 * back button close the screen. It then loads a bundled HTML asset into the WebView, so the
 * agreement text comes from the app package rather than from a server.
 */
package com.fenbemex.goodmoney.Activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.fenbemex.goodmoney.R;

/**
 * 注册协议界面
 */

public class RegProtocol extends BaseActivity {

    ImageButton backButton;
    WebView webView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.regprotocol);
        backButton = (ImageButton)findViewById(R.id.im_titlebar_left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        webView =(WebView)findViewById(R.id.webview);
        webView.loadUrl("file:///android_asset/regp.html");
    }
}
