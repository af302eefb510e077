/*
 * Shows one of two fixed web pages in a WebView under a title taken from the launching Intent.
 * readTitle runs first, and the title both labels the title bar and picks the page: the about-us
 * title selects one page, any other title the other. JavaScript and script-opened windows are
 * enabled, and installing a WebViewClient keeps navigation inside the view.
 */
package com.fenbemex.goodmoney.Activity;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenbemex.goodmoney.R;

/**
 * 用于显示网页，本地
 */
public class WebViewActivity extends BaseActivity {
    //标题栏
    ImageButton backButton;       //返回到上一个界面的按钮
    TextView titleView;
    WebView webView;
    /**
     * Starts empty, but readTitle replaces it with the title extra, which is null when the Intent
     * carries none.
     */
    private String title = "";    //标题内容
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so the title is ready when the views are built.
        readTitle();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webviewactivity);
        backButton = (ImageButton) findViewById(R.id.im_titlebar_left);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView = (TextView) findViewById(R.id.title_tv);
        titleView.setText(title);
        webView = (WebView) findViewById(R.id.webview);
        //解决中文乱码
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        //启用js
        webView.getSettings().setJavaScriptEnabled(true);
        //启用支持javascript
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        //启用支持多窗口
        settings.setSupportMultipleWindows(true);
        // A plain WebChromeClient gives the page the default browser-chrome callbacks, such as
        // JavaScript dialogs.
        webView.setWebChromeClient(new WebChromeClient());
        //覆盖WebView默认使用第三方或系统默认浏览器打开网页的行为，使网页用WebView打开
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // These overrides only call through to the superclass, so page start and finish
                // keep the default behaviour.
                super.onPageFinished(view, url);
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
            //证书错误时取消加载
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }
        });


        // The literal is the receiver of equals, so a null title does not throw and selects the
        // second page.
        if ("关于我们".equals(title)){
            webView.loadUrl("https://app.lender.example/static/about.html");
        }else {
            webView.loadUrl("https://app.lender.example/static/sign.html");
        }
    }
    /**
     * 读取Intent中传递的标题
     */
    private void readTitle() {
        title  = getIntent().getStringExtra("title");
    }
}
