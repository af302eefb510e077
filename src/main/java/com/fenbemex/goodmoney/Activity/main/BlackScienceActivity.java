/*
 * Shows a fixed web page in a WebView under a title bar that has a back button. onCreate reads the
 * "isMain" extra and builds the views, then loads the page only when Ap reports a network;
 * otherwise a toast asks the user to check the connection. The title-bar button and the hardware
 * back key both start MainActivity first when isMain was true, and both finish this activity in
 * every case.
 */
package com.fenbemex.goodmoney.Activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.fenbemex.goodmoney.Activity.BaseActivity;
import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.application.Ap;
import com.fenbemex.goodmoney.application.ToastUtils;

public class BlackScienceActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton backButton;
    private RelativeLayout titleBar;
    private boolean fromMain = false;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readExtras();
        setContentView(R.layout.activity_blackscience);
        initViews();
        loadWeb();
    }

    private void loadWeb() {
        if (Ap.isNetworkAvailable()) {
            webView.loadUrl("https://articles.example/s?idx=1");
            // Returning true after loading the URL in the same view keeps links clicked in the
            // page inside this WebView, instead of handing them to another app.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }
            });
            // LOAD_CACHE_ELSE_NETWORK serves any cached copy, even a stale one, and goes to the
            // network only when nothing is cached.
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        } else {
            ToastUtils.showToast(getString(R.string.plzchecknet));
        }
    }

    private void readExtras() {
        fromMain = getIntent().getBooleanExtra("isMain", false);
    }


    private void initViews() {

        backButton = (ImageButton) findViewById(R.id.im_titlebar_left);
        titleBar = (RelativeLayout) findViewById(R.id.titlebar);
        backButton.setOnClickListener(this);
        divider = findViewById(R.id.apple_line);
        webView = (WebView) findViewById(R.id.activity_weview);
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
        // finish() runs before super.onKeyDown, so when isMain is true MainActivity is started and
        // this screen closes. Any other key goes straight to the default handling.
        if (keyCode == event.KEYCODE_BACK) {
            if (fromMain)
                startActivity(new Intent(this, MainActivity.class));
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

}
