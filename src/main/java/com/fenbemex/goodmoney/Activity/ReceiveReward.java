/*
 * Lets the user submit a device code for a campaign that arrives in the launching Intent under
 * "huodong". The campaign's picture and HTML text are shown, and the code can be typed or filled
 * in from a scan screen. Both the add button and the submit text check that the field is non-empty
 * before submit posts a DeviceReq from a background thread. The reply reaches SubmitHandler on the
 * main looper as a Message: success clears the field, and other status codes lead to login or a
 * message dialog.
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
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer;
import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.ScanCode.CaptureActivity;
import com.fenbemex.goodmoney.application.Ap;
import com.fenbemex.goodmoney.application.CenterToast;
import com.fenbemex.goodmoney.application.ToastUtils;
import com.fenbemex.goodmoney.application.UserPreferences;
import com.fenbemex.goodmoney.dialog.WaitingDialog;
import com.fenbemex.goodmoney.util.AppUtils;

public class ReceiveReward extends BaseActivity {
    /**
     * Set by loadCampaign before any view is built. onCreate reads its pic and text at once and
     * submit reads its id, so it must be non-null.
     */
    EasyMoneyBuffer.Campaign campaign;
    ImageButton backButton;
    ImageView image;
    TextView introText;
    TextView submitText;
    EditText codeEdit;
    ImageView scanIcon;
    Button addButton;
    TextView detailText;
    AlertDialog dialog;
    WaitingDialog loadingDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate; it only reads the Intent, so it does not depend on any view.
        loadCampaign();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.receivereward);
        loadingDialog=new WaitingDialog(ReceiveReward.this);
        backButton=(ImageButton)findViewById(R.id.im_titlebar_left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        image=(ImageView)findViewById(R.id.img);
        introText=(TextView)findViewById(R.id.i_tv);
        submitText=(TextView)findViewById(R.id.submit_tv);
        codeEdit=(EditText)findViewById(R.id.code_et);
        // Although bound to the del_iv id, the click listener below makes this image open the scan
        // screen.
        scanIcon=(ImageView)findViewById(R.id.del_iv);
        addButton=(Button)findViewById(R.id.add_btn);
        detailText=(TextView)findViewById(R.id.detail_tv);
        Glide.with(getApplicationContext()).load(campaign.getPic()).into(image);
        // Renders the campaign text as HTML-styled text rather than as raw markup.
        introText.setText(Html.fromHtml(campaign.getText()));
        scanIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launches the scan screen with the isReward flag and request code 1; its result
                // comes back through onActivityResult.
                Intent in=new Intent(ReceiveReward.this,CaptureActivity.class).putExtra("isReward",true);
                startActivityForResult(in, 1);
            }
        });
        // The button and the submit text run the same check-then-submit steps.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(validateInput())
                    submit();
            }
        });
        submitText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(validateInput())
                    submit();
            }
        });
        // Created at the end of onCreate. submit only runs after a click, so the handler exists by
        // the time a worker posts to it.
        Looper looper = Looper.getMainLooper();
        handler = new SubmitHandler(looper);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode){
            case 1: //扫描二维码返回
                String deviceCode=data.getStringExtra("codestr");
                codeEdit.setText(deviceCode);
                break;
        }
    }
    private Handler handler;
    /**
     * Message 1 carries the non-empty reply string; message 9 means the reply was null or empty.
     */
    class SubmitHandler extends Handler {
        public SubmitHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String str = msg.obj.toString();
                    try {
                        // The bytes from Ap.hexToBytes are parsed as a CommonRes. A parse failure
                        // is only printed, and no feedback is shown.
                        byte[] b = Ap.hexToBytes(str);
                        EasyMoneyBuffer.CommonRes data=EasyMoneyBuffer.CommonRes.parseFrom(b);
                        int stat=data.getStat();
                        String mess=data.getMess();
                        Log.e("postDeviceno","data======"+stat+" // mess======"+mess);
                        if (stat==Ap.successCode){
                            CenterToast.showCenterToast("提交成功!");
                            // Clearing the field means a second tap fails validation until a new
                            // code is entered.
                            codeEdit.setText("");
                        }else if(stat==Ap.loginExpiredCode){
                            Ap.kickToLogin();
                        }else {
                            // A failure status with an empty mess shows nothing.
                            if(mess!=null&&!"".equals(mess))
                                showMessageDialog(mess,false);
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
    /**
     * With no network, nothing is sent; instead the two-button dialog that can open network
     * settings is shown. Otherwise the loading dialog is shown, and the worker reads the field's
     * text and the campaign id when it runs.
     */
    private void submit(){
        if(Ap.isNetworkAvailable()){
            loadingDialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        EasyMoneyBuffer.DeviceReq.Builder builder= EasyMoneyBuffer.DeviceReq.newBuilder();
                        builder.setId(UserPreferences.getUserId());
                        builder.setToken(UserPreferences.getUserTicket());
                        builder.setCid(campaign.getId());
                        builder.setCode(codeEdit.getText().toString());
                        EasyMoneyBuffer.DeviceReq data=builder.build();
                        byte[]b=data.toByteArray();
                        String strResult = Ap.httpPostProtobuf(getString(R.string.serviceurl) + getString(R.string.inter_postdeviceno),b);
                        Log.e("postDeviceno", "strResult=====" + strResult);
                        // A null or empty result becomes message 9. An exception only dismisses
                        // the loading dialog and logs, with no message posted.
                        if (!"".equals(strResult)&&strResult!=null) {
                            loadingDialog.dismiss();
                            Message msg = Message.obtain();
                            msg.what = 1;
                            msg.obj = strResult;
                            handler.sendMessage(msg);
                        }else {
                            loadingDialog.dismiss();
                            Message msg = Message.obtain();
                            msg.what = 9;
                            msg.obj = "";
                            handler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        loadingDialog.dismiss();
                        Log.e("postDeviceno", "applyCard异常==" + e.getLocalizedMessage());
                    }
                }
            }).start();
        }else {
            showMessageDialog(getString(R.string.plzchecknet),true);
        }
    }
    /**
     * With true, it shows a cancel button plus a confirm that opens network settings; this is used
     * when offline. With false, it shows a single confirm that only closes the dialog. The dialog
     * is shown before the messagedialog layout replaces its window content.
     */
    private void showMessageDialog(String msg,final boolean showNetworkSettings){
        dialog = new AlertDialog.Builder(ReceiveReward.this).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.messagedialog);
        TextView contentText=(TextView)window.findViewById(R.id.content_tv);
        contentText.setText(msg);
        Button confirmBtn = (Button) window.findViewById(R.id.confirm_btn);
        Button cancleBtn = (Button) window.findViewById(R.id.cancle_btn);
        if(showNetworkSettings){
            cancleBtn.setVisibility(View.VISIBLE);
            confirmBtn.setText("设置网络");
        }else{
            cancleBtn.setVisibility(View.GONE);
            confirmBtn.setText("确认");
        }
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(showNetworkSettings){
                    dialog.dismiss();
                    Ap.openNetworkSettings(ReceiveReward.this);
                }else{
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
    /**
     * Only checks that the field is non-empty, so text made of spaces passes. On failure it shows
     * a toast asking for a device number and returns false.
     */
    private boolean validateInput(){
        boolean pass=true;
        if(codeEdit.length()==0){
            pass=false;
            ToastUtils.showToast("请输入设备号");
        }
        return pass;
    }
    /**
     * The launching Intent must carry a serializable Campaign under "huodong", because onCreate
     * dereferences the result straight away.
     */
    private void loadCampaign(){
        campaign=(EasyMoneyBuffer.Campaign)getIntent().getSerializableExtra("huodong");
    }
}
