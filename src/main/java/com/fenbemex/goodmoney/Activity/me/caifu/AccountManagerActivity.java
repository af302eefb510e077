/*
 * Shows the user's linked account string and its review state as fetched from the server, and lets
 * the user open ImproveInfo or call the customer-service number. loadAccountInfo posts a protobuf
 * CommonReq with the stored user id and token from a worker thread. The reply string goes to
 * AccountInfoHandler on the main looper as message 3, or as message 9 when the reply is empty or
 * the request throws. The handler parses an AliInfoRes, stores its astate in UserPreferences and
 * switches which status views are visible. onResume fetches again each time the screen comes back.
 */
package com.fenbemex.goodmoney.Activity.me.caifu;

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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenbemex.goodmoney.Activity.BaseActivity;
import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer;
import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.application.Ap;
import com.fenbemex.goodmoney.application.ToastUtils;
import com.fenbemex.goodmoney.application.UserPreferences;
import com.fenbemex.goodmoney.dialog.WaitingDialog;
import com.fenbemex.goodmoney.util.AppUtils;

public class AccountManagerActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton backButton;
    private RelativeLayout titleBar;
    private View divider;
    private LinearLayout bandLayout;
    private TextView accountText;
    private TextView statusYes, statusCenter, statusNo, statusLocked;
    private LinearLayout auditLayout;
    private TextView editButton;
    private RelativeLayout auditPanel;
    private TextView servicePhone;
    private RelativeLayout auditContainer;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zhanghao);
        initViews();
        // Must exist before loadAccountInfo, which shows it and dismisses it from the worker
        // thread.
        loadingDialog = new WaitingDialog(this);
        Looper mainLooper = Looper.getMainLooper();
        // Binding the handler to the main looper makes handleMessage run on the UI thread, even
        // though the messages are sent from the worker thread, so it can change view visibility.
        handler = new AccountInfoHandler(mainLooper);
        // The text is rendered from HTML so that part of it is red and underlined. Tapping the
        // view opens the call dialog through onClick.
        servicePhone.setText(Html.fromHtml("注：如有疑问，可以联系示例平台 <font color='#EE2445'><u>客服</font></u>"));
        // onResume also calls loadAccountInfo, so on first open the request is sent from both
        // places.
        loadAccountInfo();
    }

    private void loadAccountInfo() {
        // Without a network only a toast appears and no message is sent, so the views keep
        // whatever state they had.
        if (Ap.isNetworkAvailable()) {
            // The dialog is shown on the UI thread before the worker starts, and each branch of
            // the worker dismisses it before sending its message.
            loadingDialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        EasyMoneyBuffer.CommonReq.Builder builder = EasyMoneyBuffer.CommonReq.newBuilder();
                        builder.setId(UserPreferences.getUserId());
                        builder.setToken(UserPreferences.getUserTicket());
                        byte[] bs = builder.build().toByteArray();
                        // The request body is the serialized CommonReq, posted to serviceurl plus
                        // "user/ali_info.do". The string that comes back is decoded as hex in the
                        // handler.
                        String strResult = Ap.httpPostProtobuf(getString(R.string.serviceurl) + "user/ali_info.do", bs);

                        Log.e("getWealth", "strResult=====" + strResult);
                        // A null reply gets past the first test, because "".equals(null) is false,
                        // and then fails the null check, so null and "" both become message 9.
                        if (!"".equals(strResult) && strResult != null) {
                            loadingDialog.dismiss();
                            Message msg = Message.obtain();
                            // Message 3 carries the raw reply string in obj, and handleMessage
                            // turns it back into bytes.
                            msg.what = 3;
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
                        Log.e("WEALTHACTIVITY", "getWealth 异常==" + e.getLocalizedMessage());
                        Message msg = Message.obtain();
                        msg.what = 9;
                        msg.obj = "";
                        handler.sendMessage(msg);
                    }
                }
            }).start();
        } else {
            ToastUtils.showToast(getString(R.string.plzchecknet));
        }
    }

    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.im_titlebar_left);
        titleBar = (RelativeLayout) findViewById(R.id.titlebar);
        bandLayout = (LinearLayout) findViewById(R.id.Linear_band);
        bandLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
        accountText = (TextView) findViewById(R.id.text_account);
        statusYes = (TextView) findViewById(R.id.status_yes);
        statusCenter = (TextView) findViewById(R.id.status_center);
        statusNo = (TextView) findViewById(R.id.status_no);
        statusLocked = (TextView) findViewById(R.id.status_suoding);
        auditLayout = (LinearLayout) findViewById(R.id.name_shenhe);
        auditLayout.setOnClickListener(this);
        editButton = (TextView) findViewById(R.id.tv_bianji);
        editButton.setOnClickListener(this);
        auditPanel = (RelativeLayout) findViewById(R.id.Relative_audit);
        servicePhone = (TextView) findViewById(R.id.kefu_phone);
        servicePhone.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.im_titlebar_left:
                finish();
                break;
            // The bind row and the edit text both open ImproveInfo. When that screen closes,
            // onResume here fetches the account state again.
            case R.id.Linear_band:
                startActivity(new Intent(this, ImproveInfo.class));
                break;
            case R.id.tv_bianji:
                startActivity(new Intent(this, ImproveInfo.class));
                break;
            case R.id.kefu_phone:
                showCallDialog(getString(R.string.clientservice_phone2));
                break;


        }
    }

    /**
     * The dialog is shown before its window content is replaced, so the custom messagedialog
     * layout stays on screen instead of the default alert layout that is installed when it first
     * shows. Window lookups must come after setContentView, or the buttons would not be found.
     */
    private void showCallDialog(final String phone) {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.messagedialog);
        TextView contentText = (TextView) window.findViewById(R.id.content_tv);
        contentText.setText(phone);
        TextView titleText = (TextView) window.findViewById(R.id.head_tv);
        titleText.setText("确认拨打客服电话？");
        Button okButton = (Button) window.findViewById(R.id.confirm_btn);
        Button noButton = (Button) window.findViewById(R.id.cancle_btn);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before dialing, so it does not stay open behind the phone
                // app. The number passed on is the same one shown in the dialog.
                dialog.dismiss();
                Ap.dialPhone(AccountManagerActivity.this, phone);
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }


    WaitingDialog loadingDialog;
    /**
     * An inner, non-static class, so it can reach the activity's views and fields directly.
     * Message codes: 3 means a reply arrived, 9 means no data or failure.
     */
    class AccountInfoHandler extends Handler {

        public AccountInfoHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 3:
                    try {
                        // The hex reply is decoded to bytes once. Each field is then read from a
                        // fresh parse of those same bytes, so all values come from one message. A
                        // decode or parse error falls to the catch and leaves the views unchanged.
                        byte[] mBytes = Ap.hexToBytes(msg.obj.toString());
                        int stat = EasyMoneyBuffer.AliInfoRes.parseFrom(mBytes).getStat();
                        String mess = EasyMoneyBuffer.AliInfoRes.parseFrom(mBytes).getMess();

                        // Only a stat equal to Ap.successCode updates the views. Ap.loginExpiredCode
                        // sends the user to login, and any other stat changes nothing.
                        if (stat == Ap.successCode) {
                            String alipay = EasyMoneyBuffer.AliInfoRes.parseFrom(mBytes).getAlipay();
                            int astate = EasyMoneyBuffer.AliInfoRes.parseFrom(mBytes).getAstate();
                            // astate is saved before the view switch, even for a value the chain
                            // below does not match. With astate 0, for example, it is stored and
                            // only the account text is changed.
                            UserPreferences.setAuthStatus(astate);
                            // astate 1 shows the bind row and hides the account text, the edit
                            // button and the status labels. -1, 2, -2 and 3 hide the bind row,
                            // show the account text and show statusNo (with the edit button),
                            // statusCenter, statusLocked or statusYes respectively.
                            if (astate == 1) {
                                bandLayout.setVisibility(View.VISIBLE);
                                editButton.setVisibility(View.GONE);
                                accountText.setVisibility(View.GONE);
                                statusCenter.setVisibility(View.GONE);
                                statusYes.setVisibility(View.GONE);
                                statusNo.setVisibility(View.GONE);
                                statusLocked.setVisibility(View.GONE);
                            } else if (astate == -1) {
                                bandLayout.setVisibility(View.GONE);
                                accountText.setVisibility(View.VISIBLE);
                                editButton.setVisibility(View.VISIBLE);
                                statusCenter.setVisibility(View.GONE);
                                statusYes.setVisibility(View.GONE);
                                statusNo.setVisibility(View.VISIBLE);
                                statusLocked.setVisibility(View.GONE);
                            } else if (astate == 2) {
                                bandLayout.setVisibility(View.GONE);
                                accountText.setVisibility(View.VISIBLE);
                                statusYes.setVisibility(View.GONE);
                                statusNo.setVisibility(View.GONE);
                                editButton.setVisibility(View.GONE);
                                statusCenter.setVisibility(View.VISIBLE);
                                statusLocked.setVisibility(View.GONE);
                            } else if (astate == -2) {
                                bandLayout.setVisibility(View.GONE);
                                accountText.setVisibility(View.VISIBLE);
                                statusCenter.setVisibility(View.GONE);
                                statusNo.setVisibility(View.GONE);
                                editButton.setVisibility(View.GONE);
                                statusLocked.setVisibility(View.VISIBLE);
                            } else if (astate == 3) {
                                bandLayout.setVisibility(View.GONE);
                                statusCenter.setVisibility(View.GONE);
                                accountText.setVisibility(View.VISIBLE);
                                statusNo.setVisibility(View.GONE);
                                editButton.setVisibility(View.GONE);
                                statusYes.setVisibility(View.VISIBLE);
                                statusLocked.setVisibility(View.GONE);
                            }
                            // The account text is set whatever astate is, including for astate 1,
                            // where the view holding it has just been hidden.
                            accountText.setText(alipay);
                        } else if (stat == Ap.loginExpiredCode) {
                            Ap.kickToLogin();
                        } else if (mess != null && !"".equals(mess)) {
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                case 9:
                    // Shown both for an empty reply and for a failed request, since the worker
                    // sends message 9 in both cases.
                    AppUtils.showToast("暂无数据");
                    break;
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs every time the activity returns to the foreground, so changes made in ImproveInfo
        // show here without a restart.
        loadAccountInfo();
    }
}
