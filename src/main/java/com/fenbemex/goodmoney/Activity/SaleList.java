/*
 * Loads the sales for the stored user id and token and lists them as inflated rows. loadSales
 * builds a protobuf CommonReq, posts it on a background thread through Ap.httpPostProtobuf, and
 * passes the returned string to SalesHandler on the main looper as message 1, or as message 9 when
 * the reply is empty. SalesHandler hex-decodes the reply and parses a SaleRes, then rebuilds the
 * rows on success, calls Ap.kickToLogin on an expired session, or shows the server message in a
 * dialog. noDataText is hidden while loading and shown only after a successful reply with no
 * entries.
 */
package com.fenbemex.goodmoney.Activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer;
import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.application.Ap;
import com.fenbemex.goodmoney.application.ToastUtils;
import com.fenbemex.goodmoney.application.UserPreferences;
import com.fenbemex.goodmoney.dialog.WaitingDialog;
import com.fenbemex.goodmoney.util.AppUtils;

/**
 * 销售列表界面
 */

public class SaleList extends BaseActivity {

    ImageButton backButton;
    LinearLayout listLayout;
    TextView noDataText;
    WaitingDialog loadingDialog;

    AlertDialog messageDialog;

    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.salelist);
        loadingDialog = new WaitingDialog(this);
        backButton = (ImageButton)findViewById(R.id.im_titlebar_left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        listLayout = (LinearLayout)findViewById(R.id.ll);
        noDataText = (TextView)findViewById(R.id.nodata_tv);

        Looper mainLooper = Looper.getMainLooper();
        // The handler is bound to the main looper so that results from the worker thread update
        // views on the UI thread.
        handler = new SalesHandler(mainLooper);

        loadSales();
    }
    class SalesHandler extends Handler{
        public SalesHandler(Looper looper){
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what){
                case 1:
                    // msg.obj carries the hex-encoded reply string, which Ap.hexToBytes turns back
                    // into bytes before protobuf parsing. Any decode or parse failure is only
                    // logged, and the current rows stay as they are.
                    String strResult = msg.obj.toString();
                    try {
                        EasyMoneyBuffer.SaleRes res = EasyMoneyBuffer.SaleRes.parseFrom(Ap.hexToBytes(strResult));
                        if (res.getStat() == Ap.successCode) {
                            // Existing rows are removed first so the layout shows only the entries
                            // from this reply.
                            listLayout.removeAllViews();
                            for (EasyMoneyBuffer.Sale sale : res.getListList()) {
                                // Each sale gets its own salelist_item row. The code gets a 串号：
                                // prefix, the price is divided by 100.0 and shown with two
                                // decimals (12345 becomes ¥123.45), and the time is shown as
                                // received.
                                View row = LayoutInflater.from(SaleList.this).inflate(R.layout.salelist_item, null);
                                ((TextView) row.findViewById(R.id.code_tv)).setText("串号：" + sale.getCode());
                                ((TextView) row.findViewById(R.id.price_tv)).setText(String.format("¥%.2f", sale.getPrice() / 100.0));
                                ((TextView) row.findViewById(R.id.date_tv)).setText(sale.getTime());
                                listLayout.addView(row);
                            }
                            // A success reply with an empty list shows noDataText; one or more
                            // entries hide it.
                            noDataText.setVisibility(res.getListCount() > 0 ? View.GONE : View.VISIBLE);
                        } else if (res.getStat() == Ap.loginExpiredCode) {
                            // When the stat equals loginExpiredCode, control passes to
                            // Ap.kickToLogin and no rows are rebuilt.
                            Ap.kickToLogin();
                        } else if (!"".equals(res.getMess())) {
                            // Any other stat shows the server's mess in a dialog; when mess is
                            // empty, nothing is shown at all.
                            showMessageDialog(res.getMess(), false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 9:
                    // For an empty reply only a toast appears, and noDataText stays hidden as
                    // loadSales left it.
                    AppUtils.showToast("暂无数据");
                    break;
            }
        }
    }

    private void loadSales(){
        if(Ap.isNetworkAvailable()) {
            // Hidden before the request so that earlier no-data text does not show while loading.
            noDataText.setVisibility(View.GONE);
            loadingDialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The request carries only the stored user id and token, serialised to
                        // protobuf bytes and posted to the service base URL plus the sales path.
                        EasyMoneyBuffer.CommonReq.Builder b = EasyMoneyBuffer.CommonReq.newBuilder();
                        b.setId(UserPreferences.getUserId());
                        b.setToken(UserPreferences.getUserTicket());

                        byte[] data = b.build().toByteArray();
                        String strResult = Ap.httpPostProtobuf(getString(R.string.serviceurl)+getString(R.string.inter_getsales), data);
                        Log.e("getSales", "strResult=====" + strResult);
                        // "".equals(null) is false, so a null reply also fails this test and is
                        // sent as message 9 with an empty string.
                        if(!"".equals(strResult) && strResult != null){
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
                        // On an exception no message is sent to the handler, so the screen keeps
                        // its current state and only the log records the failure.
                        e.printStackTrace();
                        loadingDialog.dismiss();
                        Log.e("SaleList", "getSales 异常==" + e.getLocalizedMessage());
                    }
                }
            }).start();

        }else{
            ToastUtils.showToast(getString(R.string.plzchecknet));
        }
    }
    /**
     * 弹出对话框
     * @param _contentText  提示信息内容
     * @param _hasCheck 是否设有“设置网络”和“取消”按钮 false为否，true为是
     */
    private void showMessageDialog(String _contentText,boolean _hasCheck){
        // show() runs before the window content is replaced so the custom layout is kept.
        // _hasCheck chooses between a single 确认 button and a 设置网络 button with a visible cancel
        // button.
        messageDialog=new android.app.AlertDialog.Builder(this).create();
        messageDialog.show();
        android.view.Window window = messageDialog.getWindow();
        window.setContentView(R.layout.messagedialog);
        TextView contentTV =(TextView)window.findViewById(R.id.content_tv);
        contentTV.setText(_contentText);
        Button confirmButton = (Button)window.findViewById(R.id.confirm_btn);
        Button cancleButton = (Button)window.findViewById(R.id.cancle_btn);
        if (_hasCheck){
            cancleButton.setVisibility(View.VISIBLE);
            confirmButton.setText("设置网络");
        }else {
            cancleButton.setVisibility(View.GONE);
            confirmButton.setText("确认");
        }
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_hasCheck){
                    messageDialog.dismiss();
                    Ap.openNetworkSettings(SaleList.this);
                }else {
                    messageDialog.dismiss();
                }
            }
        });
        cancleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageDialog.dismiss();
            }
        });
    }

}
