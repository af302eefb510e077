/*
 * Shows the user's store details. On open, it posts a JoinReq holding the stored user id, token
 * and store id on a background thread, and MessageHandler on the main looper fills owner, name and
 * address from the InfoRes reply. A non-empty hex reply arrives as code 1; an empty or null reply
 * arrives as code 9 and only shows a no-data toast. Without network, only a toast appears and the
 * fields keep their layout text.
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
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer;
import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.application.Ap;
import com.fenbemex.goodmoney.application.ToastUtils;
import com.fenbemex.goodmoney.application.UserPreferences;
import com.fenbemex.goodmoney.dialog.WaitingDialog;
import com.fenbemex.goodmoney.util.AppUtils;

public class StoreInfo extends BaseActivity {


    ImageButton backButton;

    AlertDialog dialog;
    WaitingDialog progress;
    TextView capText;
    TextView nameText;
    TextView addressText;
    /**
     * Must be assigned before loadStoreInfo starts its thread, because that thread sends its
     * result through it.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_detail);

        progress = new WaitingDialog(this);

        backButton = (ImageButton) findViewById(R.id.im_titlebar_left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        capText = (TextView) findViewById(R.id.cap_tv);
        nameText = (TextView) findViewById(R.id.name_tv);
        addressText = (TextView) findViewById(R.id.address_tv);


        Looper lp = Looper.getMainLooper();
        handler = new MessageHandler(lp);
        // Called last, after the text views and the handler exist, since the reply fills those
        // views through the handler.
        loadStoreInfo();
    }

    private void loadStoreInfo(){
        if (Ap.isNetworkAvailable() ){
            progress.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        EasyMoneyBuffer.JoinReq.Builder builder=EasyMoneyBuffer.JoinReq.newBuilder();
                        builder.setId(UserPreferences.getUserId());
                        builder.setToken(UserPreferences.getUserTicket());
                        builder.setSid(UserPreferences.getStoreId());

                        byte[] arrays=builder.build().toByteArray();

                        // The endpoint is the base serviceurl string followed by the
                        // inter_getstoreinfo path string.
                        String strResult=Ap.httpPostProtobuf(getString(R.string.serviceurl)
                                +getString(R.string.inter_getstoreinfo),arrays);

                        Log.e("getStoreInfo", "strResult=====" + strResult);
                        // As in the other screens, a null reply passes the first test and fails
                        // the null check, so it lands in the code 9 branch.
                        if (!"".equals(strResult) && strResult != null) {
                            progress.dismiss();
                            Message msg = Message.obtain();
                            msg.what = 1;
                            msg.obj = strResult;
                            handler.sendMessage(msg);
                        } else {
                            progress.dismiss();
                            Message msg = Message.obtain();
                            msg.what = 9;
                            msg.obj = "";
                            handler.sendMessage(msg);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        progress.dismiss();
                        Log.e("STOREINFO","getStoreInfo 异常=="+e.getLocalizedMessage());
                    }
                }
            }).start();

        }else{
            ToastUtils.showToast(getString(R.string.plzchecknet));
        }
    }
    /**
     * Has no finishing check of its own; the handler checks isFinishing before calling it. show()
     * precedes setContentView so that the custom layout replaces the one AlertDialog installs on
     * first show.
     */
    private void showMessageDialog(String msg, final boolean isSetting){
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
                    Ap.openNetworkSettings(StoreInfo.this);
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
                        // Each getter below parses the same bytes again, so every call sees the
                        // same decoded message.
                        byte[] buffer= Ap.hexToBytes(strResult);
                        int stat=EasyMoneyBuffer.InfoRes.parseFrom(buffer).getStat();
                        String mess=EasyMoneyBuffer.InfoRes.parseFrom(buffer).getMess();
                        Log.e("getStoreInfo_BACK","data======"+stat
                                +" // mess======"+mess);
                        // Only this status fills the fields; the owner goes into capText.
                        // Ap.loginExpiredCode sends the user to login. Any other status shows a
                        // non-empty server message, unless the screen is already left, and leaves
                        // the fields untouched.
                        if(stat==Ap.successCode){
                            capText.setText( EasyMoneyBuffer.InfoRes.parseFrom(buffer).getOwner());
                            nameText.setText( EasyMoneyBuffer.InfoRes.parseFrom(buffer).getName());
                            addressText.setText( EasyMoneyBuffer.InfoRes.parseFrom(buffer).getAddr());
                        }else if(stat==Ap.loginExpiredCode){
                            Ap.kickToLogin();
                        }else{
                            if(mess!=null&&!"".equals(mess)&&!isFinishing()){
                                showMessageDialog(mess,false);
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();

                    }
                    break;
                // Sent only when the server reply is empty or null; the fields stay unchanged.
                case 9:
                    AppUtils.showToast("暂无数据");
                    break;
            }
        }
    }
}
