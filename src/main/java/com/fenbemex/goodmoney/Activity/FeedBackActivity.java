/*
 * Collects free-text feedback from the user and posts it to a server as a protobuf request, in one
 * of two modes chosen by launch intent extras. onCreate reads the extras before building the
 * views, and the confirm button then sends non-empty text to either the value-feedback submitter
 * or the general feedback submitter. Each submitter runs the HTTP post on a new background thread
 * and passes the hex-encoded response to a main-looper Handler under message code 1, 2 or 9. The
 * handler parses the common response and then closes the screen, sends the user to login or shows
 * the server's message in a dialog.
 */
package com.fenbemex.goodmoney.Activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer;
import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.application.Ap;
import com.fenbemex.goodmoney.application.ToastUtils;
import com.fenbemex.goodmoney.application.UserPreferences;
import com.fenbemex.goodmoney.dialog.WaitingDialog;
import com.fenbemex.goodmoney.util.AppUtils;

public class FeedBackActivity extends BaseActivity {
    ImageButton backButton;
    TextView titleView;
    EditText contentEdit;
    Button confirmButton;
    WaitingDialog loadingDialog;
    AlertDialog dialog;
    private Handler handler;
    /**
     * isHope only changes the hint, the title and the visibility of an extra label; it plays no
     * part in choosing the endpoint.
     */
    private boolean isHope = false;
    private boolean isValue = false; // 是否是价值观反馈
    /**
     * Stays 0 unless isValue is true, because readIntentExtras reads the "id" extra only in that
     * case; it is sent as the request's iid.
     */
    private int feedbackId=0; // 价值观反馈的id
    TextView hopeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before the layout is inflated so that isHope and isValue are already set when the
        // views below are configured.
        readIntentExtras();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback);

        loadingDialog = new WaitingDialog(this);
        backButton = (ImageButton) findViewById(R.id.im_titlebar_left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleView = (TextView) findViewById(R.id.title_tv);
        hopeView=(TextView)findViewById(R.id.hope_tv);
        contentEdit = (EditText) findViewById(R.id.et);
        // Without isHope the hint and title defined in the layout are kept, and hopeView keeps its
        // layout visibility.
        if (isHope) {
            contentEdit.setHint("在这里，您可以写下自己想要的服务...");
            titleView.setText("意见建议");
            hopeView.setVisibility(View.VISIBLE);
        }

        confirmButton = (Button) findViewById(R.id.confirm_btn);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // length() counts characters, so text made only of spaces passes this check.
                if (contentEdit.length() == 0) {
                    ToastUtils.showToast("请填写内容");
                } else {
                    // isValue takes precedence over isHope: an intent with both set to true sends
                    // value feedback under the hope-style title and hint.
                    if(isValue){
                        submitValueFeedback();
                    }else{
                        submitFeedback();
                    }
                }
            }
        });

        // Binding to the main looper makes handleMessage run on the UI thread, where the toasts,
        // dialogs and finish() calls triggered by the background submit threads belong.
        Looper looper = Looper.getMainLooper();
        handler = new MessageHandler(looper);
    }

    /**
     * Message codes 1 and 2 carry the raw response string in obj and differ only in log tag, while
     * code 9 signals an empty response.
     */
    class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:// 意见反馈
                    String strResult = message.obj.toString();
                    try {
                        // The response arrives as hex text, is converted to bytes, then parsed as
                        // CommonRes; any parse failure lands in the catch, which only prints the
                        // trace and leaves the screen open.
                        byte[] result = Ap.hexToBytes(strResult);
                        int stat = EasyMoneyBuffer.CommonRes.parseFrom(result).getStat();
                        String mess = EasyMoneyBuffer.CommonRes.parseFrom(result).getMess();
                        Log.e("FEEDBACK", "data======" + stat + " // mess======" + mess);
                        // A stat equal to Ap.successCode is the branch treated as a successful
                        // submission: thank the user and close the screen.
                        if (stat == Ap.successCode) {
                            ToastUtils.showToast("提交成功! 感谢您的反馈。");
                            finish();
                        } else if (stat == Ap.loginExpiredCode) {
                            Ap.kickToLogin();
                        } else {
                            if (mess != null && !"".equals(mess)) {
                                showMessageDialog(mess, false);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                // Reached from submitValueFeedback; the success, expired-login and error branches
                // behave as in case 1.
                case 2:// 价值观反馈
                    String valuefeedbackStr = message.obj.toString();
                    try {
                        byte[] result = Ap.hexToBytes(valuefeedbackStr);
                        int stat = EasyMoneyBuffer.CommonRes.parseFrom(result).getStat();
                        String mess = EasyMoneyBuffer.CommonRes.parseFrom(result).getMess();
                        Log.e("VALUEFEEDBACK", "data======" + stat + " // mess======" + mess);
                        if (stat == Ap.successCode) {
                            ToastUtils.showToast("提交成功! 感谢您的反馈。");
                            finish();
                        } else if (stat == Ap.loginExpiredCode) {
                            Ap.kickToLogin();
                        } else {
                            if (mess != null && !"".equals(mess)) {
                                showMessageDialog(mess, false);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                // Posted when the HTTP call returned null or an empty string.
                case 9:// 无数据
                    AppUtils.showToast("暂无数据");
                    break;
            }
        }
    }

    // 价值观反馈
    private void submitValueFeedback(){
        // The network check runs on the UI thread before the spinner appears; when offline, a
        // toast is shown and no request is built.
        if (Ap.isNetworkAvailable()) {
            loadingDialog.show();
            Thread submitThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // CFeedbackReq carries the user id, the token, feedbackId as iid and the
                        // typed text, with no device field.
                        EasyMoneyBuffer.CFeedbackReq.Builder builder = EasyMoneyBuffer.CFeedbackReq.newBuilder();
                        builder.setId(UserPreferences.getUserId());
                        builder.setToken(UserPreferences.getUserTicket());
                        builder.setIid(feedbackId);
                        builder.setContent(contentEdit.getText().toString());
                        byte[] buf = builder.build().toByteArray();

                        // The full URL is the base service URL resource joined with the endpoint
                        // path resource.
                        String url = getString(R.string.serviceurl) + getString(R.string.inter_submitvaluefeedback);
                        String strResult = Ap.httpPostProtobuf(url, buf);
                        Log.e("submitValueFeedBack", "strResult=====" + strResult);
                        // Calling equals on the literal avoids a NullPointerException on a null
                        // result, so both null and "" go to code 9.
                        if (!"".equals(strResult) && strResult != null) {
                            loadingDialog.dismiss();
                            Message msg = Message.obtain();
                            msg.what = 2;
                            msg.obj = strResult;
                            handler.sendMessage(msg);
                        } else {
                            loadingDialog.dismiss();
                            Message msg = Message.obtain();
                            msg.what = 9;
                            msg.obj = "";
                            handler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        loadingDialog.dismiss();
                        Log.e("FEEDBACK", "submitValueFeedBack 异常==" + e.getLocalizedMessage());
                    }
                }
            });
            submitThread.start();
        } else {
            ToastUtils.showToast(getString(R.string.plzchecknet));
        }
    }

    // 意见建议反馈
    private void submitFeedback() {
        if (Ap.isNetworkAvailable()) {
            loadingDialog.show();
            Thread submitThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // FeedbackReq adds the device identifier from Ap.getImei, where value
                        // feedback sends an item id instead.
                        EasyMoneyBuffer.FeedbackReq.Builder builder = EasyMoneyBuffer.FeedbackReq.newBuilder();
                        builder.setId(UserPreferences.getUserId());
                        builder.setToken(UserPreferences.getUserTicket());
                        builder.setContent(contentEdit.getText().toString());
                        builder.setDevice(Ap.getImei());
                        byte[] buf = builder.build().toByteArray();

                        String url = getString(R.string.serviceurl) + getString(R.string.inter_submitfeedback);
                        String strResult = Ap.httpPostProtobuf(url, buf);
                        Log.e("submitFeedBack", "strResult=====" + strResult);
                        if (!"".equals(strResult) && strResult != null) {
                            loadingDialog.dismiss();
                            Message msg = Message.obtain();
                            msg.what = 1;
                            msg.obj = strResult;
                            handler.sendMessage(msg);
                        } else {
                            loadingDialog.dismiss();
                            Message msg = Message.obtain();
                            msg.what = 9;
                            msg.obj = "";
                            handler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        loadingDialog.dismiss();
                        Log.e("FEEDBACK", "submitFeedBack 异常==" + e.getLocalizedMessage());
                    }
                }
            });
            submitThread.start();
        } else {
            ToastUtils.showToast(getString(R.string.plzchecknet));
        }
    }

    /*----------------------------------------------- 提示信息 -----------------------------------------------*/
    private void showMessageDialog(String msg, final boolean isNetwork) {
        // The dialog is shown first and its window content is then replaced with the messagedialog
        // layout, so the buttons looked up below come from that layout.
        dialog = new AlertDialog.Builder(FeedBackActivity.this).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.messagedialog);
        TextView textView = (TextView) window.findViewById(R.id.content_tv);
        textView.setText(msg);
        Button confirmBtn = (Button) window.findViewById(R.id.confirm_btn);
        Button cancleBtn = (Button) window.findViewById(R.id.cancle_btn);
        if (isNetwork) {
            cancleBtn.setVisibility(View.VISIBLE);
            confirmBtn.setText("设置网络");
        } else {
            cancleBtn.setVisibility(View.GONE);
            confirmBtn.setText("确认");
        }
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNetwork) {
                    dialog.dismiss();
                    Ap.openNetworkSettings(FeedBackActivity.this);
                } else {
                    dialog.dismiss();
                }
            }
        });
        cancleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    // extra intent 是不是想法
    private void readIntentExtras() {
        // A missing extra defaults to false, which gives plain feedback mode with the layout's own
        // title and hint.
        isHope = getIntent().getBooleanExtra("isHope", false);
        isValue = getIntent().getBooleanExtra("isValue", false);
        // For example, an intent with isValue true and id 7 sends iid 7, while one with isValue
        // true and no "id" extra sends 0.
        if(isValue) feedbackId = getIntent().getIntExtra("id", 0);
    }
}
