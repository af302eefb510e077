/*
 * Shows a product-research screen whose only wired control is the title-bar back button, which
 * closes it. onCreate also creates a WaitingDialog and a NoDataHandler bound to the main looper.
 * The handler reacts only to message 9, with a "暂无数据" toast. showMessageDialog builds the same
 * two-mode alert that PeiXun_Detail uses.
 */
package com.fenbemex.goodmoney.Activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.application.Ap;
import com.fenbemex.goodmoney.dialog.WaitingDialog;
import com.fenbemex.goodmoney.util.AppUtils;

/**
 * 产品研究
 */
public class ProductResearch extends BaseActivity {

    ImageButton backButton;
    AlertDialog messageDialog;
    WaitingDialog loading;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.productresearch);
        loading = new WaitingDialog(ProductResearch.this);
        backButton = (ImageButton) findViewById(R.id.im_titlebar_left);
        // Back only finishes the activity; there is nothing to upload or stop here.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Looper looper = Looper.getMainLooper();
        // Bound to the main looper, so handleMessage runs on the UI thread whichever thread sends
        // the message.
        handler = new NoDataHandler(looper);
    }

    private void showMessageDialog(String content, final boolean showNetworkSettings) {
        messageDialog = new AlertDialog.Builder(ProductResearch.this).create();
        // The window's content can be replaced only after show(), which is why the layout and its
        // buttons are set up afterwards.
        messageDialog.show();
        Window messageWindow = messageDialog.getWindow();
        messageWindow.setContentView(R.layout.messagedialog);
        TextView contentTv = (TextView) messageWindow.findViewById(R.id.content_tv);
        contentTv.setText(content);
        Button confirmBtn = (Button) messageWindow.findViewById(R.id.confirm_btn);
        Button cancleBtn = (Button) messageWindow.findViewById(R.id.cancle_btn);
        // True shows a cancel button and makes confirm open network settings; false hides cancel
        // and confirm only dismisses.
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
                    Ap.openNetworkSettings(ProductResearch.this);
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

    class NoDataHandler extends Handler {

        public NoDataHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Every other what code falls through the switch and is ignored.
                case 9:
                    AppUtils.showToast("暂无数据");
                    break;
            }
        }
    }
}
