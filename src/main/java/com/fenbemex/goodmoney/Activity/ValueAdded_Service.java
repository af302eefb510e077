/*
 * Shows a grid of value-added services fetched from the server for the signed-in user. onCreate
 * wires the title bar and feedback link, then calls loadServices, which posts a protobuf request
 * on a worker thread. The worker passes the outcome to MessageHandler on the main looper, as what
 * 1 with the reply string or what 9 when the reply is empty. MessageHandler decodes the reply and,
 * by its status, fills the grid through IncrementAdapter, sends the user to login, or shows the
 * server message in showMessageDialog. Tapping a cell opens StageService for that item, and
 * leaving the screen first starts MainActivity when the isMain extra was true.
 */
package com.fenbemex.goodmoney.Activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenbemex.goodmoney.Activity.main.MainActivity;
import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer;
import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.application.Ap;
import com.fenbemex.goodmoney.application.ToastUtils;
import com.fenbemex.goodmoney.application.UserPreferences;
import com.fenbemex.goodmoney.dialog.WaitingDialog;
import com.fenbemex.goodmoney.util.AppUtils;

import java.io.Serializable;
import java.util.List;

/**
 * 增值服务
 */
public class ValueAdded_Service extends BaseActivity {

    ImageButton backButton;         //返回按钮
    TextView feedbackView;          //反馈
    GridView gridView;
    IncrementAdapter adapter;
    WaitingDialog loadingDialog;   //进度条
    /**
     * This screen's own handler, created in onCreate; it always delivers on the main looper.
     */
    private Handler resultHandler;
    /**
     * Set from the isMain extra. When true, both the title-bar back button and the hardware back
     * key start MainActivity before finishing.
     */
    private boolean fromMain = false;
    AlertDialog messageDialog;  //消息提示框
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so fromMain is already set when the click listeners are
        // attached.
        readIntentExtras();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.valueaddedservice);

        loadingDialog = new WaitingDialog(this);

        backButton=(ImageButton) findViewById(R.id.im_titlebar_left);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fromMain){
                    startActivity(new Intent(ValueAdded_Service.this, MainActivity.class));
                }
                finish();
            }
        });

        feedbackView=(TextView) findViewById(R.id.feedback_tv);
        feedbackView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ValueAdded_Service.this,FeedBackActivity.class).putExtra("isHope",true));
            }
        });

        gridView=(GridView) findViewById(R.id.gridview);

        Looper looper = Looper.getMainLooper();
        // Binding to the main looper makes handleMessage run on the UI thread. This lets the
        // worker in loadServices post results that touch the grid and dialogs.
        resultHandler=new MessageHandler(looper);

        // The list is requested once per onCreate, and nothing on this screen reloads it later.
        loadServices();
    }

    /**
     * 加载增值服务列表
     */
    private void loadServices() {
        // Without a network only a toast is shown: no loading dialog and no request, so the grid
        // stays empty.
        if (Ap.isNetworkAvailable()) {
            loadingDialog.show();
            // The HTTP call runs on a separate thread, and its results reach the UI only through
            // resultHandler.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The request body is a CommonReq carrying the stored user id and token,
                        // serialized to protobuf bytes.
                        EasyMoneyBuffer.CommonReq.Builder nBuilder = EasyMoneyBuffer.CommonReq.newBuilder();
                        nBuilder.setId(UserPreferences.getUserId());
                        nBuilder.setToken(UserPreferences.getUserTicket());
                        byte[] data = nBuilder.build().toByteArray();

                        // The URL is the serviceurl string resource followed by the endpoint
                        // resource. The reply string is later decoded by MessageHandler as hex.
                        String strResult = Ap.httpPostProtobuf(getString(R.string.serviceurl) + getString(R.string.inter_getvalueservices), data);
                        Log.e("getValueAdded_Service", "strResult=====" + strResult);

                        // A null reply fails the second test and goes to the else branch like an
                        // empty one, because "".equals(null) is false.
                        if (!"".equals(strResult) && strResult != null) {
                            loadingDialog.dismiss();

                            Message msg = Message.obtain();
                            msg.what =1;
                            msg.obj = strResult;
                            // what 1 carries the raw reply string so it can be decoded on the UI
                            // thread.
                            resultHandler.sendMessage(msg);

                        } else {
                            loadingDialog.dismiss();
                            Message msg = Message.obtain();
                            // what 9 means no data, and the handler answers it with a toast.
                            msg.what =9;
                            msg.obj = "";
                            resultHandler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        // An exception posts no message, so once the dialog closes the user sees
                        // no toast and an empty grid.
                        e.printStackTrace();
                        loadingDialog.dismiss();
                        Log.e("ValueAdded_Service", "getValueAdded_Service 异常==" + e.getLocalizedMessage());
                    }
                }
            });

            thread.start();
        } else {
            ToastUtils.showToast(getString(R.string.plzchecknet));
        }
    }

    /**
     * Feeds the grid from the server's Increment list. Each cell shows the item's name and picture
     * and opens StageService for that item.
     */
    public class IncrementAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<EasyMoneyBuffer.Increment> items;

        public IncrementAdapter(Context context, List<EasyMoneyBuffer.Increment> items) {
            this.items = items;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = null;
            if (inflater == null)
                return v;
            // A new cell is inflated on every call and convertView is not reused, so no view state
            // carries over between positions.
            v = inflater.inflate(R.layout.valueaddedservice_griditem, null);
            ImageView iconView = (ImageView) v.findViewById(R.id.iv);
            TextView nameView = (TextView) v.findViewById(R.id.tv);

            nameView.setText(items.get(position).getSname());
            // Glide is given the application context, so the image load is tied to the application
            // rather than to this activity's lifecycle.
            Glide.with(getApplicationContext()).load(items.get(position).getPic()).into(iconView);

            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tapped Increment is cast to Serializable and passed to StageService as
                    // the model extra.
                    startActivity(new Intent(ValueAdded_Service.this, StageService.class).putExtra("model", (Serializable) items.get(position)));
                }
            });
            return v;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When fromMain is set, back first starts MainActivity, then the screen finishes. The key
        // event is still passed on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (fromMain){
                startActivity(new Intent(ValueAdded_Service.this, MainActivity.class));
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /***
     * 消息提示框 content 内容 hasTwo 是否有两个按钮；界面关闭后不再显示
     */
    private void showMessageDialog(String content, boolean hasTwo) {
        if (isFinishing()) {
            return;
        }
        // The layout is set on the window after show(), because AlertDialog installs its own
        // content when first shown and would replace a layout set earlier.
        messageDialog = new AlertDialog.Builder(this).create();
        messageDialog.show();
        Window window = messageDialog.getWindow();
        window.setContentView(R.layout.messagedialog);

        TextView contentView = (TextView) window.findViewById(R.id.content_tv);
        contentView.setText(content);
        Button confirmButton = (Button) window.findViewById(R.id.confirm_btn);
        Button cancleButton = (Button) window.findViewById(R.id.cancle_btn);
        // With hasTwo the cancel button is visible and confirm is relabelled for network settings.
        // Otherwise only a single confirm button is shown.
        if (hasTwo) {
            cancleButton.setVisibility(View.VISIBLE);
            confirmButton.setText("设置网络");
        } else {
            cancleButton.setVisibility(View.GONE);
            confirmButton.setText("确认");
        }
        confirmButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // 有两个按钮，跳转到网络设置界面；否则关闭dialog
                if (hasTwo) {
                    messageDialog.dismiss();
                    Ap.openNetworkSettings(ValueAdded_Service.this);
                } else {
                    messageDialog.dismiss();
                }
            }
        });
        cancleButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                messageDialog.dismiss();
            }
        });
    }


    /**
     * 处理handler传递的消息
     */
    class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // obj is the reply string posted by loadServices, which is decoded from hex
                    // into protobuf bytes.
                    String strResult=msg.obj.toString();
                    try{
                        byte [] data= Ap.hexToBytes(strResult);
                        // The same bytes are parsed again for each field that is read, and every
                        // parse yields an equal message.
                        int stat=EasyMoneyBuffer.IncrementRes.parseFrom(data).getStat();
                        String mess=EasyMoneyBuffer.IncrementRes.parseFrom(data).getMess();
                        Log.e("valueadded_service","data======"+stat+" // mess======"+mess+" // list.size====="+
                                EasyMoneyBuffer.IncrementRes.parseFrom(data).getListList().size());
                        // Only a stat equal to Ap.successCode fills the grid; Ap.loginExpiredCode
                        // sends the user to login; any other stat shows mess when it is non-empty.
                        if(stat==Ap.successCode){
                            adapter=new IncrementAdapter(ValueAdded_Service.this,EasyMoneyBuffer.IncrementRes.parseFrom(data).getListList());
                            gridView.setAdapter(adapter);
                        }
                        else if(stat==Ap.loginExpiredCode){
                            Ap.kickToLogin();
                        }
                        else if(mess!=null && !"".equals(mess)){
                        showMessageDialog(mess, false);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    break;
                case 9:
                    // Reached only for what 9, an empty or null server reply.
                    AppUtils.showToast("暂无数据");
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * 读取Intent中的extras变量
     */
    private void readIntentExtras() {
        this.fromMain = this.getIntent().getBooleanExtra("isMain", false);
    }
}
