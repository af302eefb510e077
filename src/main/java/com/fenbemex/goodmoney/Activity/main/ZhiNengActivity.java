/*
 * Shows a fixed web page in a WebView beneath a title bar. The "isMain" flag is read first in
 * onCreate, then the views are bound, then the page is requested, and the request is made only
 * when Ap says a network is available. Leaving by the title-bar button or the back key starts
 * MainActivity first if the flag was set, and the activity is finished either way.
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

public class ZhiNengActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton backButton;
    private RelativeLayout titleBar;
    private WebView webView;
    private boolean fromMain = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readExtras();
        setContentView(R.layout.activity_zhineng);
        initViews();
        loadWeb();
    }

    private void loadWeb() {
        if (Ap.isNetworkAvailable()) {
            webView.loadUrl("https://articles.example/s?idx=2");
            // The client loads each clicked URL itself and returns true, so in-page navigation
            // stays in this WebView rather than opening a browser.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }
            });
            // Cached copies are used whenever present, whatever their age, and the network is used
            // only for pages not in the cache.
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        } else {
            // With no network, nothing is loaded and the WebView stays blank behind the toast.
            ToastUtils.showToast(getString(R.string.plzchecknet));
        }

    }


    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.im_titlebar_left);
        titleBar = (RelativeLayout) findViewById(R.id.titlebar);
        backButton.setOnClickListener(this);
        webView = (WebView) findViewById(R.id.activity_weview);
    }
    private void readExtras() {
        fromMain = getIntent().getBooleanExtra("isMain", false);
    }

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
        // A back press always ends here with finish(). The isMain flag only decides whether
        // MainActivity is launched first.
        if (keyCode == event.KEYCODE_BACK) {
            if (fromMain)
                startActivity(new Intent(this, MainActivity.class));
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
