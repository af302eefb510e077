/*
 * Dialog-sized detail screen for one service item passed in the launch intent under "model". It
 * shows the item's name, view count, HTML description and expectation count, and reports the view
 * to the server as soon as it opens. The hope button posts a feedback request, and the feedback
 * link opens FeedBackActivity with the item id. Both requests build a protobuf message with the
 * stored user id and token, post it on a background thread, and pass the hex reply to
 * MessageHandler on the main looper. Message codes are 1 for the read report, 2 for feedback and 9
 * for an empty feedback reply.
 */
package com.fenbemex.goodmoney.Activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer;
import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.application.Ap;
import com.fenbemex.goodmoney.application.ToastUtils;
import com.fenbemex.goodmoney.application.UserPreferences;
import com.fenbemex.goodmoney.dialog.WaitingDialog;
import com.fenbemex.goodmoney.util.AppUtils;

public class StageService extends BaseActivity {


    TextView viewCountText;
    TextView descText;
    TextView titleText;
    Button hopeButton;
    AlertDialog dialog;
    WaitingDialog progress;
    private Handler handler;
    /**
     * Set from the intent before anything reads it; onCreate and both requests call its getters,
     * so a missing extra leaves it null and those calls throw.
     */
    EasyMoneyBuffer.Increment model;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate; it only needs getIntent, which is already available.
        loadModelFromIntent();
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to precede setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.stageservice);
        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // Four fifths of each display side on the window attributes object; for example, a 1080 ×
        // 1920 display gives 864 × 1536.
        layoutParams.width = display.getWidth() * 4 / 5;
        layoutParams.height = display.getHeight() * 4 / 5;
        progress = new WaitingDialog(this);

        viewCountText = (TextView) findViewById(R.id.viewcount_tv);
        titleText = (TextView) findViewById(R.id.title_tv);
        descText = (TextView) findViewById(R.id.desc_tv);
        hopeButton = (Button) findViewById(R.id.hope_btn);

        titleText.setText(model.getFname());
        viewCountText.setText("浏览人数："+model.getCount());
        // The description is HTML; Html.fromHtml turns its tags into styled text instead of
        // showing them literally.
        descText.setText(Html.fromHtml(model.getDesc()));
        // For example, an expect value of 12 gives the label 我很期待（12）.
        hopeButton.setText("我很期待"+"（"+ model.getExpect()+ "）");

        hopeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitFeedback();
            }
        });
        //对这项服务写下建议
        findViewById(R.id.feedback_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(StageService.this, FeedBackActivity.class).putExtra("isValue", true).putExtra("id", model.getId()));
            }
        });

        Looper lp = Looper.getMainLooper();
        handler = new MessageHandler(lp);

        // Runs on every open, so each visit sends one read report; with no network it shows the
        // dialog that offers network settings instead.
        markRead();


    }

    /**
     * With no network, only a toast appears and nothing is sent. The request carries user id,
     * token and the item id as iid. A non-empty reply goes to the handler as code 2 and an empty
     * or null one as code 9. On an exception, it logs and closes the waiting dialog without
     * sending a message.
     */
    private void submitFeedback(){
        if (Ap.isNetworkAvailable()) {
            progress.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        EasyMoneyBuffer.CFeedbackReq.Builder builder = EasyMoneyBuffer.CFeedbackReq.newBuilder();
                        builder.setId(UserPreferences.getUserId());
                        builder.setToken(UserPreferences.getUserTicket());
                        builder.setIid(model.getId());
                        byte[] arrays = builder.build().toByteArray();
                        String strResult = Ap.httpPostProtobuf(getString(R.string.serviceurl)
                                + getString(R.string.inter_submitvaluefeedback), arrays);

                        Log.e("submitValueFeedBack", "strResult=====" + strResult);
                        // A null reply passes the first test, since "".equals(null) is false, but
                        // then fails the null check and takes the else branch as code 9.
                        if (!"".equals(strResult) && strResult != null) {
                            progress.dismiss();
                            Message msg = Message.obtain();
                            msg.what = 2;
                            msg.obj = strResult;
                            handler.sendMessage(msg);
                        } else {
                            progress.dismiss();
                            Message msg = Message.obtain();
                            msg.what = 9;
                            msg.obj = "";
                            handler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        progress.dismiss();
                        Log.e("STAGESERVICE", "submitValueFeedBack 异常==" + e.getLocalizedMessage());
                    }
                }
            }).start();
        } else {
            ToastUtils.showToast(getString(R.string.plzchecknet));
        }
    }

    /**
     * The item id goes in as cid. Only a non-empty reply reaches the handler, as code 1; an empty
     * reply or an exception is just logged, and the user sees nothing.
     */
    private void markRead(){
        if (Ap.isNetworkAvailable()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        EasyMoneyBuffer.CommonCampainReq.Builder builder = EasyMoneyBuffer.CommonCampainReq.newBuilder();
                        builder.setId(UserPreferences.getUserId());
                        builder.setToken(UserPreferences.getUserTicket());
                        builder.setCid(model.getId());
                        byte[] arrays = builder.build().toByteArray();
                        String strResult = Ap.httpPostProtobuf(getString(R.string.serviceurl)
                                + getString(R.string.inter_readvalue), arrays);

                        Log.e("setRead", "strResult=====" + strResult);
                        if (!"".equals(strResult) && strResult != null) {
                            Message msg = Message.obtain();
                            msg.what = 1;
                            msg.obj = strResult;
                            handler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("STAGESERVICE", "setRead 异常==" + e.getLocalizedMessage());
                    }
                }
            }).start();
        } else {
            // isSetting true gives the dialog both buttons, with confirm leading to the network
            // settings.
            showMessageDialog(getString(R.string.plzchecknet), true);

        }
    }

    /**
     * With isSetting true, both buttons show and confirm opens the network settings. Otherwise
     * only confirm shows, and it just closes the dialog. The listeners dismiss whichever dialog
     * the field holds at click time. Nothing is shown once the screen is finishing.
     */
    private void showMessageDialog(String msg, final boolean isSetting){
        if (isFinishing()) {
            return;
        }
        dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.messagedialog);

        TextView contentText = (TextView) window.findViewById(R.id.content_tv);

        contentText.setText(msg);

        Button confirmButton = (Button) window.findViewById(R.id.confirm_btn);
        Button canButton = (Button) window.findViewById(R.id.cancle_btn);

        if (isSetting) {
            canButton.setVisibility(View.VISIBLE);
            confirmButton.setText("设置网络");
        } else {
            canButton.setVisibility(View.GONE);
            confirmButton.setText("确认");
        }
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSetting) {
                    dialog.dismiss();
                    Ap.openNetworkSettings(StageService.this);
                } else {
                    dialog.dismiss();
                }
            }
        });
        canButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private void loadModelFromIntent() {
        // The cast works only if the extra was put as a Serializable Increment; with no extra the
        // result is null.
        model = (EasyMoneyBuffer.Increment) getIntent().getSerializableExtra("model");
    }

    /**
     * Code 1 is parsed as CampaignRes and code 2 as CommonRes; a parse failure falls into the
     * catch and only prints the stack trace.
     */
    class MessageHandler extends Handler{

        public MessageHandler(Looper looper){
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    String strResult = msg.obj.toString();
                    try{
                        // The server reply arrives as a hex string; hexToBytes turns it back into
                        // the protobuf bytes that parseFrom reads.
                        byte[] buffer= Ap.hexToBytes(strResult);
                        int stat=EasyMoneyBuffer.CampaignRes.parseFrom(buffer).getStat();
                        String mess=EasyMoneyBuffer.CampaignRes.parseFrom(buffer).getMess();
                        Log.e("read","data======"+stat
                                +" // mess======"+mess);
                        // For the read report, the Ap.successCode status does nothing.
                        // Ap.loginExpiredCode sends the user to login. Any other status shows the
                        // server message if it is non-empty.
                        if(stat==Ap.successCode){

                        }else if(stat==Ap.loginExpiredCode){
                            Ap.kickToLogin();
                        }else{
                            if(mess!=null&&!"".equals(mess)){
                                showMessageDialog(mess,false);
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    break;
                case 2:
                    String feedbackResult = msg.obj.toString();
                    try{
                        byte[] buffer=Ap.hexToBytes(feedbackResult);
                        int stat= EasyMoneyBuffer.CommonRes.parseFrom(buffer).getStat();
                        String mess= EasyMoneyBuffer.CommonRes.parseFrom(buffer).getMess();
                        Log.e("VALUEFEEDBACK","data======"+stat
                                +" // mess======"+mess);
                        // For feedback, Ap.successCode is the branch that confirms submission and
                        // closes the screen.
                        if(stat==Ap.successCode){
                            ToastUtils.showToast("提交成功! 感谢您的反馈。");
                            // Finishing here closes the screen only after the toast is queued.
                            finish();
                        }else if(stat==Ap.loginExpiredCode){
                            Ap.kickToLogin();
                        }else{
                            if(mess!=null&&!"".equals(mess)){
                                showMessageDialog(mess,false);
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                // Only submitFeedback sends this code, when the server reply is empty or null.
                case 9:
                    AppUtils.showToast("暂无数据");
                    break;
            }
        }
    }
}
