/*
 * Screen for changing the logged-in user's password from an old and a new entry. Typing in either
 * field recolors the confirm button, grey while either is empty and red once both have text, but
 * the colors never block clicks. On confirm, both fields must be non-empty and the new one at
 * least 6 characters; a background thread then sends a protobuf PwdReq with both passwords passed
 * through Ap.md5 and posts the reply to ResultHandler on the main looper. ResultHandler parses it
 * as CommonRes and finishes, calls Ap.kickToLogin or shows the server message.
 */
package com.fenbemex.goodmoney.Activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.fenbemex.goodmoney.application.CenterToast;
import com.fenbemex.goodmoney.application.ActivityStackManager;
import com.fenbemex.goodmoney.application.ToastUtils;
import com.fenbemex.goodmoney.application.UserPreferences;
import com.fenbemex.goodmoney.dialog.WaitingDialog;
import com.fenbemex.goodmoney.util.AppUtils;

/**
 * 密码修改界面
 */
public class ChangePass extends BaseActivity {

    ImageButton backButton;
    Button confirmButton;
    EditText oldPassEdit,newPassEdit;

    /**
     * Created in onCreate on the main looper; the worker thread in submitPasswordChange posts what
     * 1 with the reply or what 9 for an empty reply to it.
     */
    private Handler handler;
    WaitingDialog loadingDialog;
    /**
     * Holds the latest dialog from showMessageDialog or showSuccessDialog; the listeners dismiss
     * through this field.
     */
    AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.changepass);

        // One waiting dialog shared by every submit; each outcome of the worker thread dismisses
        // it.
        loadingDialog = new WaitingDialog(this);

        backButton = (ImageButton)findViewById(R.id.im_titlebar_left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        oldPassEdit = (EditText)findViewById(R.id.oldpass_et);
        newPassEdit = (EditText)findViewById(R.id.newpass_et);
        confirmButton = (Button)findViewById(R.id.confirm_btn);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // checkPasswordInput only rejects empty fields; the length rule is applied here.
                // Example: a 5-character new password shows the rule dialog and sends nothing,
                // while 6 characters go on to submit.
                if(checkPasswordInput()){
                    if(newPassEdit.getText().toString().length()>=6){
                        submitPasswordChange();
                    }else{
                        showMessageDialog("密码由6-16个字符组成，区分大小写(不能包含空格)",false);
                    }
                }
            }
        });

        // Both watchers run the same check on every edit, so the button style follows the state of
        // both fields whichever one changed; before the first edit the layout's own style applies.
        oldPassEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // onTextChanged is called after the text has been replaced, so isInputEmpty sees
                // the new lengths.
                if(isInputEmpty())
                    setConfirmStyle(false);
                else
                    setConfirmStyle(true);
            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        newPassEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(isInputEmpty())
                    setConfirmStyle(false);
                else
                    setConfirmStyle(true);
            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        Looper looper = Looper.getMainLooper();
        // Created before any click can reach submitPasswordChange, since clicks are delivered only
        // after onCreate returns.
        handler = new ResultHandler(looper);
    }

    /**
     * 是否输入为空
     */
    private boolean isInputEmpty(){
        // True when either field has no text; used only for styling, not for the submit checks.
        boolean isInputEmpty = false;
        if(oldPassEdit.length()==0||newPassEdit.length()==0)
            isInputEmpty = true;
        return isInputEmpty;
    }

    /**
     * 设置确认按钮的样式
     * @param isInputComplete 是否已输入完整
     */
    private void setConfirmStyle(boolean isInputComplete){
        // Changes only color and background; the button stays clickable in both states, and
        // checkPasswordInput guards the actual submit.
        if(isInputComplete){
            confirmButton.setTextColor(getResources().getColor(R.color.white));
            confirmButton.setBackgroundResource(R.drawable.button_circle_red);
        }else{
            confirmButton.setTextColor(getResources().getColor(R.color.deep_grey));
            confirmButton.setBackgroundResource(R.drawable.button_circle_grey);
        }
    }

    /**
     * 修改密码
     */
    private void submitPasswordChange(){

        // Without network only a toast is shown and no thread is started.
        if(Ap.isNetworkAvailable()){
            loadingDialog.show();
            // Runs the request off the main thread; both fields are read on this worker thread.
            new Thread(new Runnable(){
                @Override
                public void run() {
                    try{
                        EasyMoneyBuffer.PwdReq.Builder builder = EasyMoneyBuffer.PwdReq.newBuilder();
                        builder.setId(UserPreferences.getUserId());
                        builder.setToken(UserPreferences.getUserTicket());
                        // Both passwords go through Ap.md5 before they are set; the raw field text
                        // is not put into PwdReq directly.
                        builder.setOpwd(Ap.md5(oldPassEdit.getText().toString()));
                        builder.setNpwd(Ap.md5(newPassEdit.getText().toString()));;
                        byte[] data = builder.build().toByteArray();
                        // Posts to serviceurl plus inter_changepass; the returned string is
                        // forwarded unchanged in the message.
                        String strResult = Ap.httpPostProtobuf(
                                ChangePass.this.getString(R.string.serviceurl)
                                        + ChangePass.this.getString(R.string.inter_changepass),
                                data);
                        Log.e("changePass","strResult====="+strResult);
                        // Non-empty replies become what 1; null or empty replies become what 9,
                        // shown as a no-data toast.
                        if (!"".equals(strResult)&&strResult!=null) {
                            loadingDialog.dismiss();
                            Message msg = Message.obtain();
                            msg.what = 1;
                            msg.obj = strResult;
                            handler.sendMessage(msg);
                        }else{
                            loadingDialog.dismiss();
                            Message msg = Message.obtain();
                            msg.what = 9;
                            msg.obj = "";
                            handler.sendMessage(msg);
                        }
                    }catch(Exception e){
                        // An exception only logs and dismisses the waiting dialog; no message
                        // reaches the handler.
                        e.printStackTrace();
                        loadingDialog.dismiss();
                        Log.e("changePass","changePass 异常=="+e.getLocalizedMessage());
                    }
                }
            }).start();
        }else{
            ToastUtils.showToast(getString(R.string.plzchecknet));
        }
    }

    /**
     * 处理消息的handler
     */
    class ResultHandler extends Handler {
        public ResultHandler(Looper looper){
            super(looper);
        }

        /**
         * Runs on the main thread; what 1 carries the reply string, what 9 means an empty reply,
         * and any other code is ignored.
         */
        public void handleMessage(Message message){
            switch(message.what){
                case 9://暂无数据
                    AppUtils.showToast("暂无数据");
                    break;
                case 1://修改密码
                    String strResult = message.obj.toString();
                    try{
                        // The reply goes through Ap.hexToBytes and is parsed as CommonRes twice,
                        // for stat and mess; unlike BindPhone, a failure here shows the no-data
                        // toast.
                        byte[] data = Ap.hexToBytes(strResult);
                        int stat = EasyMoneyBuffer.CommonRes.parseFrom(data).getStat();
                        String mess = EasyMoneyBuffer.CommonRes.parseFrom(data).getMess();
                        Log.e("changepass_BACK","data======"+stat+" // mess======"+mess);
                        // On success a centered toast is shown and the screen closes; stored user
                        // info is not cleared on this path.
                        if(stat==Ap.successCode){
                            CenterToast.showCenterToast("密码修改成功！");
                            ChangePass.this.finish();
                        }else if(stat==Ap.loginExpiredCode){//需要重新登录
                            Ap.kickToLogin();
                        }else{
                            if(mess!=null&&!"".equals(mess))
                                showMessageDialog(mess, false);
                        }
                    }catch(Exception e) {
                        AppUtils.showToast("暂无数据");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 密码输入验证
     */
    private boolean checkPasswordInput(){
        // An empty old password shakes that field first; the new one is checked only if the old
        // one has text, so at most one field shakes per tap.
        boolean isInputValid = false;
        if(oldPassEdit.length()==0)
            Ap.shakeView(oldPassEdit);
        else if(newPassEdit.length()==0)
            Ap.shakeView(newPassEdit);
        else
            isInputValid = true;
        return isInputValid;
    }


    /**
     * Non-cancelable dialog whose confirm clears stored user info, finishes every activity tracked
     * by ActivityStackManager and opens LoginActivity, so the user must log in again.
     */
    private void showSuccessDialog(){

        dialog = new AlertDialog.Builder(this).create();
        dialog.setCancelable(false);
        dialog.show();
        // The custom layout is set after show(), because AlertDialog installs its own layout when
        // first shown and would replace one set earlier.
        Window window = dialog.getWindow();
        window.setContentView(R.layout.messagedialog);
        TextView contentTv = (TextView)window.findViewById(R.id.content_tv);
        contentTv.setText(getString(R.string.confirm_passchangesuccess));
        Button confirmBtn = (Button)window.findViewById(R.id.confirm_btn);
        Button cancleBtn = (Button)window.findViewById(R.id.cancle_btn);
        cancleBtn.setVisibility(View.GONE);

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                //重新登录
                UserPreferences.clearUserInfo();
                ActivityStackManager.getInstance().finishAllActivities();
                startActivity(new Intent(ChangePass.this,LoginActivity.class));
                finish();
            }
        });

        cancleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //关闭对话框
                dialog.dismiss();
            }
        });
    }

    /**
     * 提示信息的dialog
     * @param message 提示内容
     * @param showSettings 是否显示设置网络按钮
     */
    private void showMessageDialog(String message, boolean showSettings){

        // Builds a new dialog on each call and keeps it in dialog; showSettings picks a two-button
        // prompt whose confirm calls Ap.openNetworkSettings, or a single confirm button, and this
        // class only passes false.
        dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.messagedialog);
        TextView contentTv = (TextView)window.findViewById(R.id.content_tv);
        contentTv.setText(message);
        Button confirmBtn = (Button)window.findViewById(R.id.confirm_btn);
        Button cancleBtn = (Button)window.findViewById(R.id.cancle_btn);
        if(showSettings){
            cancleBtn.setVisibility(View.VISIBLE);
            confirmBtn.setText("设置网络");
        }else{
            cancleBtn.setVisibility(View.GONE);
            confirmBtn.setText("确认");
        }

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(showSettings){//设置网络
                    dialog.dismiss();
                    Ap.openNetworkSettings(ChangePass.this);
                }else{//关闭对话框
                    dialog.dismiss();
                }
            }
        });

        cancleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //关闭对话框
                dialog.dismiss();
            }
        });
    }
}
