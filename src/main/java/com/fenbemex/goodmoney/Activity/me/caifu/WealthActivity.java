/*
 * Shows the user's wealth balance and the income and expense records for one month. onCreate reads
 * the isMain extra, wires the views, builds the month picker, then starts loadWealth and
 * refreshUserInfo; onResume starts both again for the current month. Each load runs on its own
 * thread, posts a protobuf request carrying the id and token from UserPreferences, and hands the
 * hex reply to MessageHandler on the main looper with code 1 (wealth), 2 (user info) or 9 (empty
 * reply). The month field is shared: the picker, onResume and onActivityResult write it, and
 * loadWealth reads it when its thread runs.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbemex.goodmoney.Activity.BaseActivity;
import com.fenbemex.goodmoney.Activity.TiXian;
import com.fenbemex.goodmoney.Activity.main.MainActivity;
import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer;
import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.application.Ap;
import com.fenbemex.goodmoney.application.ToastUtils;
import com.fenbemex.goodmoney.application.UserPreferences;
import com.fenbemex.goodmoney.dialog.WaitingDialog;
import com.fenbemex.goodmoney.util.AppUtils;
import com.fenbemex.goodmoney.customView.CustomDatePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

//财富
public class WealthActivity extends BaseActivity {
    ImageButton backButton;

    TextView bindText, wealthText, introText, helpText,dateText,moneyText;
    Button withdrawButton;
    LinearLayout listLayout;
    ImageView dateIcon;

    /**
     * Posts to the main looper; background threads in loadWealth and refreshUserInfo send their
     * replies through it, so it must be set before either is called.
     */
    private Handler handler;
    WaitingDialog loadingDialog;

    private CustomDatePicker datePicker;
    /**
     * Month sent with WealthReq in "yyyy-MM" form; a pending loadWealth thread uses whatever value
     * it holds when the request is built.
     */
    private String month="";
    /**
     * Set from the "isMain" extra; when true, leaving the screen by back button or back key starts
     * MainActivity first.
     */
    private boolean isMain=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reads only getIntent(), so running it before super.onCreate is enough to have isMain
        // ready for the listeners below.
        readIntentFlags();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wealthactivity);
        loadingDialog = new WaitingDialog(this);
        backButton = (ImageButton) findViewById(R.id.im_titlebar_left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isMain){
                    startActivity(new Intent(WealthActivity.this,MainActivity.class));
                }
               finish();
            }
        });
        bindText = (TextView) findViewById(R.id.bind_tv);
        wealthText = (TextView) findViewById(R.id.caifushu_tv);
        introText = (TextView) findViewById(R.id.intro_tv);
        helpText = (TextView) findViewById(R.id.help_tv);
        withdrawButton = (Button) findViewById(R.id.tixian_btn);
        listLayout = (LinearLayout) findViewById(R.id.list_ll);
        dateText = (TextView)findViewById(R.id.date_tv);
        moneyText = (TextView)findViewById(R.id.money_tv);
        dateIcon = (ImageView)findViewById(R.id.date_iv);

        // Shows the cached wealth at once; refreshUserInfo overwrites it when the server answers
        // with success.
        wealthText.setText(UserPreferences.getWealth() + "");
        dateText.setText(getDateText(true));

        bindText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(WealthActivity.this, AccountManagerActivity.class);
                startActivity(it);
            }
        });

        helpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        dateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the picker on today's date as "yyyy-MM-dd"; the time part is cut off
                // because the picker hides time.
                String now = (new SimpleDateFormat("yyyy-MM-dd HH:mm")).format(new Date());
                String s = now.split(" ")[0];
                datePicker.show(s);
            }
        });
        // Builds datePicker right after the icon listener is set, before any click can reach
        // datePicker.show.
        initDatePicker();

        withdrawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Auth status 2 only shows a waiting toast, 3 opens TiXian for a result with
                // request code 1, and any other value opens ImproveInfo.
                if(UserPreferences.getAuthStatus()==2){
                    Toast.makeText(WealthActivity.this,"您的信息已提交，请等待认证完成。",Toast.LENGTH_SHORT).show();
                }else if(UserPreferences.getAuthStatus()==3){
                    Intent intent = new Intent(WealthActivity.this, TiXian.class);
                    WealthActivity.this.startActivityForResult(intent, 1);
                }else{
                    Intent it = new Intent(WealthActivity.this,ImproveInfo.class);
                    startActivity(it);
                }
            }
        });
        // getDateText(false) zero-pads the month ("-03"), as the picker and onResume do.
        month=getDateText(false);

        Looper looper = Looper.getMainLooper();
        // Created before the two loads below, because their threads call handler.sendMessage.
        handler = new MessageHandler(looper);
        loadWealth();
        refreshUserInfo();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Switches on resultCode, not requestCode: any result of 1 resets the label and month to
        // the current month and reloads both balance and records.
        switch (resultCode) {
            case 1:
                refreshUserInfo();
                dateText.setText(getDateText(true));
                month=getDateText(false);
                loadWealth();
                break;
            default:
                break;
        }
    }
    /**
     * Posts a CommonReq (user id and token) to the refresh-user-info endpoint on a new thread; a
     * non-empty reply goes to the handler as code 2, an empty or null reply as code 9. Without
     * network it only shows a toast and sends nothing.
     */
    private void refreshUserInfo(){
        if (Ap.isNetworkAvailable()) {
            loadingDialog.show();
            //启动线程开始加载数据
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        //参数
                        EasyMoneyBuffer.CommonReq.Builder build = EasyMoneyBuffer.CommonReq.newBuilder();
                        build.setId(UserPreferences.getUserId());
                        build.setToken(UserPreferences.getUserTicket());
                        EasyMoneyBuffer.CommonReq req = build.build();
                        byte[] bytes = req.toByteArray();
                        //返回数据
                        String urlPath=getString(R.string.serviceurl)+getString(R.string.inter_refreshuserinfo);

                        String strResult = Ap.httpPostProtobuf(urlPath, bytes);
                        Log.e("refreshInfo","strResult====="+strResult);
                        if ("".equals(strResult) || strResult == null) {
                            loadingDialog.dismiss();
                            Message msg9 = Message.obtain();
                            msg9.what = 9;
                            msg9.obj = "";
                            handler.sendMessage(msg9);

                        } else {
                            loadingDialog.dismiss();
                            //传入handler获取数据并更新页面展示
                            Message msg = Message.obtain();
                            msg.what = 2;
                            msg.obj = strResult;
                            handler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        loadingDialog.dismiss();
                        Log.e("WEALTHACTIVITY","refreshInfo 异常=="+e.getLocalizedMessage());
                    }

                }
            }).start();

        } else
            ToastUtils.showToast(getString(R.string.plzchecknet));
    }
    /**
     * Same thread pattern as refreshUserInfo, but sends a WealthReq with type 0, page 1 and the
     * current month field, and the reply arrives as code 1.
     */
    private void loadWealth() {


        if (Ap.isNetworkAvailable()) {
            loadingDialog.show();
            //启动线程开始加载数据
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        //参数
                        EasyMoneyBuffer.WealthReq.Builder build = EasyMoneyBuffer.WealthReq.newBuilder();
                        build.setId(UserPreferences.getUserId());
                        build.setToken(UserPreferences.getUserTicket());
                        // Only page 1 is requested, so the list shows just the records the server
                        // puts on that page.
                        build.setType(0);
                        build.setPage(1);
                        build.setMonth(month);
                        EasyMoneyBuffer.WealthReq req = build.build();
                        byte[] bytes = req.toByteArray();
                        //返回数据
                        String urlPath=getString(R.string.serviceurl)+getString(R.string.inter_getwealth);

                        String strResult = Ap.httpPostProtobuf(urlPath, bytes);
                        Log.e("getWealth","strResult====="+strResult);
                        if ("".equals(strResult) || strResult == null) {
                            loadingDialog.dismiss();
                            Message msg9 = Message.obtain();
                            msg9.what = 9;
                            msg9.obj = "";
                            handler.sendMessage(msg9);

                        } else {
                            loadingDialog.dismiss();
                            //传入handler获取数据并更新页面展示
                            Message msg = Message.obtain();
                            msg.what = 1;
                            msg.obj = strResult;
                            handler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        loadingDialog.dismiss();
                        Log.e("WEALTHACTIVITY","getWealth 异常=="+e.getLocalizedMessage());
                    }

                }
            }).start();

        } else
            ToastUtils.showToast(getString(R.string.plzchecknet));
    }


    /**
     * Runs on the main looper, so handleMessage can update views with the hex strings the worker
     * threads send as msg.obj.
     */
    class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String getWealthBack = msg.obj.toString();
                    try {
                        // msg.obj is the reply as hex text; it is turned back into bytes before
                        // WealthRes parses it.
                        byte[] wealthBytes = Ap.hexToBytes(getWealthBack);

                        int stat = EasyMoneyBuffer.WealthRes.parseFrom(wealthBytes).getStat();
                        String mess = EasyMoneyBuffer.WealthRes.parseFrom(wealthBytes).getMess();
                        Log.e("GETWEALTH","data======"+stat+" // mess======"+mess);

                        // Only a stat equal to Ap.successCode renders data. Ap.loginExpiredCode sends
                        // the user to login.
                        if (stat == Ap.successCode) {

                            // A total under 1000 replaces the intro with a fixed notice; otherwise
                            // the total and the beat percentage are placed in big tags and
                            // rendered through Html.fromHtml.
                            if(EasyMoneyBuffer.WealthRes.parseFrom(wealthBytes).getTotal() < 1000){
                                introText.setText("您获取的总财富尚不足1000，无法进入排行榜");
                            }else{
                                String totalWealthText = "目前客官您在该平台已获取<big>" + EasyMoneyBuffer.WealthRes.parseFrom(wealthBytes).getTotal() +
                                        "</big>财富，击败了<big>" + EasyMoneyBuffer.WealthRes.parseFrom(wealthBytes).getBeat() + "%</big>的用户";
                                CharSequence charSequence= Html.fromHtml(totalWealthText);
                                introText.setText(charSequence);
                            }
                            // getWealth is shown as income and getCash as expense, both in red.
                            // The &nbsp; entities keep the gap that HTML would otherwise collapse.
                            String wealthCountText="收入<font color='#EE2445'>" + EasyMoneyBuffer.WealthRes.parseFrom(wealthBytes).getWealth() +
                                    "财富</font>&nbsp;&nbsp;&nbsp;&nbsp;支出<font color='#EE2445'>" + EasyMoneyBuffer.WealthRes.parseFrom(wealthBytes).getCash() +
                                    "财富</font>";
                            CharSequence sequesce= Html.fromHtml(wealthCountText);

                            moneyText.setText(sequesce);

                            // Clearing here, before the size check, removes the previous month's
                            // rows even when the new month has none.
                            listLayout.removeAllViews();
                            if (EasyMoneyBuffer.WealthRes.parseFrom(wealthBytes).getListList().size() > 0) {
                                showDetails(EasyMoneyBuffer.WealthRes.parseFrom(wealthBytes).getListList());
                            }


                        }else if(stat==Ap.loginExpiredCode){
                            Ap.kickToLogin();
                        }else {
                            // A non-empty mess on failure is only logged; the "暂无数据" toast appears
                            // only when mess is null or empty.
                            if (mess == null || "".equals(mess))
                            AppUtils.showToast("暂无数据");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                    }


                    break;


                // User-info reply: on success the server's wealth is saved to UserPreferences and
                // then read back for the balance text.
                case 2:
                    String stringMessInfo = msg.obj.toString();
                    try {
                        byte[] byteMessInfo = Ap.hexToBytes(stringMessInfo);

                        int stat = EasyMoneyBuffer.UserRes.parseFrom(byteMessInfo).getStat();
                        String mess = EasyMoneyBuffer.UserRes.parseFrom(byteMessInfo).getMess();
                        Log.e("REFRESHINFO_BACK","data======"+stat+" // mess======"+mess
                        );
                        if (stat == Ap.successCode) {
                            Log.e("REFRESHINFO_BACK","data======"+stat+" // mess======"+mess+" // wealth===="+ EasyMoneyBuffer.UserRes.parseFrom(byteMessInfo).getUser().getWealth());

                            UserPreferences.setWealth(EasyMoneyBuffer.UserRes.parseFrom(byteMessInfo).getUser().getWealth());
                            wealthText.setText(UserPreferences.getWealth()+"");

                        }else if(stat==Ap.loginExpiredCode){
                            Ap.kickToLogin();
                        }else {
                            if (mess == null || "".equals(mess))
                            AppUtils.showToast("暂无数据");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                    }


                    break;

                // Sent by either load when the server reply is empty or null.
                case 9:
                    AppUtils.showToast("暂无数据");

                    break;

            }


        }


    }

    //显示明细
    private void showDetails(List<EasyMoneyBuffer.Detail> details) {
        // Clears again so the method also works when called on its own.
        listLayout.removeAllViews();
        for (int i = 0; i < details.size(); i++) {
            View v = createDetailView(details.get(i));
            TextView moneyView = (TextView)v.findViewById(R.id.money_tv);
            // Rows showing zero are skipped: wealth 0 gives "+0财富" or "-0财富" and is not added,
            // while wealth 10 gives "+10财富" and is kept.
            if(!moneyView.getText().toString().contains("+0财富")&&!moneyView.getText().toString().contains("-0财富"))
            listLayout.addView(v);
        }
    }

    /**
     * Inflates one list row with no parent and fills description, time and signed amount; type 1
     * gets a minus sign, every other type a plus sign.
     */
    private View createDetailView(EasyMoneyBuffer.Detail detail) {
        //获取展示布局
        View v = LayoutInflater.from(this).inflate(R.layout.caifulist_item, null);
        TextView descTextView = (TextView) v.findViewById(R.id.desc_tv);
        TextView dateTextView = (TextView)v.findViewById(R.id.date_tv);
        TextView moneyTextView = (TextView) v.findViewById(R.id.money_tv);
        descTextView.setText(detail.getDesc());
        dateTextView.setText(detail.getTime());
        if(detail.getType()==1){
            moneyTextView.setText("-"+detail.getWealth()+"财富");
        }else{
            moneyTextView.setText("+"+detail.getWealth()+"财富");
        }

        return v;
    }

    /**
     * The picker accepts dates from "1950-01-01 00:00" up to the moment it is built, shows no time
     * fields, and scrolls in a loop.
     */
    private void initDatePicker() {
        String now = (new SimpleDateFormat("yyyy-MM-dd HH:mm")).format(new Date());

        datePicker = new CustomDatePicker(this, new CustomDatePicker.DateSelectListener() {

            @Override
            public void onDateSelected(String time) {
                try {

                    // From "yyyy-MM-dd HH:mm" the date part is kept, then the day is cut at the
                    // last "-", leaving "yyyy-MM"; the label becomes "yyyy年MM月", so the month
                    // keeps its zero pad there.
                    String s=time.split(" ")[0];
                    s=s.substring(0, s.lastIndexOf("-"));
                    String monthLabel=s.split("-")[0]+"年"+s.split("-")[1]+"月";

                    dateText.setText(monthLabel);
                    month=s;
                    loadWealth();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, "1950-01-01 00:00", now);
        datePicker.setShowTime(false);
        datePicker.setLoop(true);

    }
    /**
     * true gives "年…月" text for the label, false gives "yyyy-MM" for the request (the server
     * matches it against record dates, so the month is zero-padded there).
     */
    private String getDateText(boolean isShowText){
        String s = "";
        try {
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, hence the +1; the label form is not padded, so month 3
            // shows as "3月".
            int month = calendar.get(Calendar.MONTH) + 1;
            if(isShowText){
                s=year+"年"+month+"月";
            }else{
                s=year+"-"+(month<10?"0":"")+month;
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        return  s;
    }
    private AlertDialog dialog;
    /**
     * Builds the dialog from the messagedialog layout; with isShowSet true the cancel button is
     * visible and confirm opens network settings, otherwise confirm only closes it. The dialog is
     * kept in a field so both listeners can dismiss it.
     */
    private void showMessageDialog(String messText,boolean isShowSet){
        dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.messagedialog);
        TextView contentText = (TextView) window.findViewById(R.id.content_tv);
        contentText.setText(messText);
        Button confirmBtn = (Button) window.findViewById(R.id.confirm_btn);
        Button cancleBtn = (Button) window.findViewById(R.id.cancle_btn);
        if(isShowSet){
            cancleBtn.setVisibility(View.VISIBLE);
            confirmBtn.setText("设置网络");
        }else{
            cancleBtn.setVisibility(View.GONE);
            confirmBtn.setText("确认");
        }
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isShowSet){
                    dialog.dismiss();
                    Ap.openNetworkSettings(WealthActivity.this);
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
    @Override
    public void onResume(){
        super.onResume();
        refreshUserInfo();
        // Same parsing as the picker: the date part without the day gives "yyyy-MM" for the
        // request and "yyyy年MM月" for the label.
        String now = (new SimpleDateFormat("yyyy-MM-dd HH:mm")).format(System.currentTimeMillis());
        String s=now.split(" ")[0];
        s=s.substring(0, s.lastIndexOf("-"));
        String monthLabel=s.split("-")[0]+"年"+s.split("-")[1]+"月";

        dateText.setText(monthLabel);
        month=s;
        loadWealth();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key restarts MainActivity when isMain is true, finishes, and still passes the
        // event on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(isMain){
                startActivity(new Intent(this,MainActivity.class));
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
    private void readIntentFlags(){
        Intent i=getIntent();
        // An absent extra gives false, so plain launches just finish on back.
        isMain=i.getBooleanExtra("isMain",false);
    }


}
