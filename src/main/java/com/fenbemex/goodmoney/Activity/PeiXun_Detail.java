/*
 * Shows a web page whose link, title and item id arrive as intent extras, counts the seconds it
 * stays open, and on leaving can post that count to the server. Once the first page finishes
 * loading, timerTask adds one to elapsedSeconds every second on the main thread. When the title is
 * exactly "培训详情", back and the title-bar button call submitTimeAndExit. That method builds a
 * protobuf TimeReq on a worker thread, posts it, passes a non-empty hex reply to ResultHandler on
 * the main looper and finishes the screen. Any other title simply finishes.
 */
package com.fenbemex.goodmoney.Activity;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer;
import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.application.Ap;
import com.fenbemex.goodmoney.application.ToastUtils;
import com.fenbemex.goodmoney.application.UserPreferences;
import com.fenbemex.goodmoney.dialog.WaitingDialog;
import com.fenbemex.goodmoney.util.AppUtils;

/**
 * 培训详情
 */
public class PeiXun_Detail extends BaseActivity {

    ImageButton titleBarLeftButton;
    TextView titleTextView;
    WebView webView;
    WaitingDialog loading;
    AlertDialog messageDialog;
    private Handler resultHandler;
    private String link = "";
    private String title = "";
    /**
     * Seconds counted since the first page finished loading; zero also means the timer has not
     * started yet, which onPageFinished checks.
     */
    private int elapsedSeconds = 0;
    /**
     * Sent as the request's cid; it is 0 when the intent has no "id" extra.
     */
    private int itemId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read first so that title and link are set before the views below use them.
        readIntentExtras();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.peixun_detail);
        loading = new WaitingDialog(PeiXun_Detail.this);
        titleBarLeftButton = (ImageButton) findViewById(R.id.im_titlebar_left);
        titleBarLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The string literal is the receiver, so a null title takes the finish() branch
                // instead of throwing.
                if ("培训详情".equals(title)) {
                    submitTimeAndExit();
                } else {
                    finish();
                }
            }
        });
        titleTextView = (TextView) findViewById(R.id.title_tv);
        titleTextView.setText(title);
        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Counting starts once, when the first page has loaded (a redirect or a followed link
                // finishes more pages). run() adds one second at once, then reschedules itself
                // every 1000 ms.
                if (elapsedSeconds == 0) {
                    timerTask.run();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The default handling cancels the load on an invalid certificate
                super.onReceivedSslError(view, handler, error);
            }
        });
        Log.e("peixun", "link======" + link + " // id=====" + itemId);
        // A null or empty link leaves the WebView blank, and then the timer never starts.
        if (link != null && !"".equals(link)) {
            if (!link.startsWith("http")) {
                link = "https://" + link;
            }
            webView.loadUrl(link);
        }
        Looper looper = Looper.getMainLooper();
        // Replies from the worker thread go through this handler, so handleMessage runs on the UI
        // thread.
        resultHandler = new ResultHandler(looper);
    }

    /**
     * Created while the activity is being constructed, so it is bound to the main thread's looper
     * and every tick runs there.
     */
    Handler timerHandler = new Handler();
    Runnable timerTask = new Runnable() {

        @Override
        public void run() {
            // The count runs one ahead of whole seconds shown: it is 1 right at load and 4 three
            // seconds later.
            elapsedSeconds++;
            Log.e("run: ", "============" + elapsedSeconds);
            timerHandler.postDelayed(this, 1000);//每隔1s执行
        }

        public void stopTimer() {
            timerHandler.removeCallbacks(timerTask);
        }
    };

    private void submitTimeAndExit() {
        // With no network only a toast appears; the screen stays open and the timer keeps
        // counting.
        if (Ap.isNetworkAvailable()) {
            loading.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        EasyMoneyBuffer.TimeReq.Builder build = EasyMoneyBuffer.TimeReq.newBuilder();
                        build.setId(UserPreferences.getUserId());
                        build.setToken(UserPreferences.getUserTicket());
                        // The count is read on the worker thread at this moment; ticks that land
                        // after this point are not sent.
                        build.setTime(elapsedSeconds);
                        build.setCid(itemId);
                        byte[] byte_data = build.build().toByteArray();

                        String strResult = Ap.httpPostProtobuf(getString(R.string.serviceurl) + getString(R.string.inter_submitpeixuntime), byte_data);
                        Log.e("postTime", "strResult=====" + strResult);
                        // A null or empty reply sends no message; the finally block still stops
                        // the timer and closes the screen.
                        if (!"".equals(strResult) && strResult != null) {
                            loading.dismiss();
                            Message msg = Message.obtain();
                            msg.what = 1;
                            msg.obj = strResult;
                            resultHandler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        loading.dismiss();
                        Log.e("postTime", "postTime 异常==" + e.getLocalizedMessage());
                    } finally {
                        // This runs after success, an exception or an empty reply, so the screen
                        // closes once the request has been tried, whatever its outcome.
                        // ResultHandler's finish on success repeats this.
                        timerHandler.removeCallbacks(timerTask);
                        finish();
                    }
                }
            }).start();
        } else {
            ToastUtils.showToast(getString(R.string.plzchecknet));
        }
    }

    private void showMessageDialog(String content, final boolean showNetworkSettings) {
        messageDialog = new AlertDialog.Builder(PeiXun_Detail.this).create();
        // The dialog is shown before its window's content is replaced with the custom layout, and
        // the buttons are looked up in that layout.
        messageDialog.show();
        Window messageWindow = messageDialog.getWindow();
        messageWindow.setContentView(R.layout.messagedialog);
        TextView contentTv = (TextView) messageWindow.findViewById(R.id.content_tv);
        contentTv.setText(content);
        Button confirmBtn = (Button) messageWindow.findViewById(R.id.confirm_btn);
        Button cancleBtn = (Button) messageWindow.findViewById(R.id.cancle_btn);
        // True gives two buttons, with confirm opening network settings; false gives a single
        // confirm that only dismisses.
        if (showNetworkSettings) {
            cancleBtn.setVisibility(View.VISIBLE);
            confirmBtn.setText("设置网络");
        } else {
            cancleBtn.setVisibility(View.GONE);
            confirmBtn.setText("确认");
        }
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showNetworkSettings) {
                    messageDialog.dismiss();
                    Ap.openNetworkSettings(PeiXun_Detail.this);
                } else {
                    messageDialog.dismiss();
                }
            }
        });
        cancleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageDialog.dismiss();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The same rule as the title-bar button applies here. The key is not passed to super,
            // which would close the screen at once, before the upload or despite no network.
            if ("培训详情".equals(title)) {
                submitTimeAndExit();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Pending ticks are removed so the Runnable stops rescheduling itself once the activity is
        // gone.
        timerHandler.removeCallbacks(timerTask);
        super.onDestroy();
    }

    /**
     * A missing "link" or "title" extra gives null; a missing "id" gives 0.
     */
    private void readIntentExtras() {
        link = getIntent().getStringExtra("link");
        title = getIntent().getStringExtra("title");
        itemId = getIntent().getIntExtra("id", 0);
    }

    /**
     * Message 1 carries the server's hex reply string; message 9 shows a no-data toast.
     */
    class ResultHandler extends Handler {

        public ResultHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String strResult = msg.obj.toString();
                    try {
                        // The reply is hex text, so it is turned into bytes before CommonWealthRes
                        // parses it.
                        byte[] data = Ap.hexToBytes(strResult);
                        int result = EasyMoneyBuffer.CommonWealthRes.parseFrom(data).getStat();
                        String mess = EasyMoneyBuffer.CommonWealthRes.parseFrom(data).getMess();
                        Log.e("postTime", "data======" + result + " // mess======" + mess);
                        // Success stops the timer and closes the screen, and an expired login goes
                        // to Ap.kickToLogin. Any other status does nothing more, and parse errors
                        // are only printed.
                        if (result == Ap.successCode) {
                            timerHandler.removeCallbacks(timerTask);
                            finish();
                        } else if (result == Ap.loginExpiredCode) {
                            Ap.kickToLogin();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 9:
                    AppUtils.showToast("暂无数据");
                    break;
            }
        }
    }
}
