/*
 * Shows a three-tab screen of downloadable offers that earn the user wealth points. The
 * recommended and hot tabs are fetched from the app's own service as hex-encoded protobuf campaign
 * responses. The category tab is built from two JSON ad feeds, one for apps and one for games.
 * Every network call runs on a new background thread and hands its result to ResultHandler on the
 * main looper as a numbered Message, so all list and view updates happen on the UI thread. Each
 * row or grid cell picks its button from three checks (installed package, apk on disk plus
 * recorded status, or neither) and hands downloads to AppDownloadService.
 */
package com.fenbemex.goodmoney.Activity.touch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenbemex.goodmoney.Activity.AppDownLoadList;
import com.fenbemex.goodmoney.Activity.ApplyCard;
import com.fenbemex.goodmoney.Activity.BaseActivity;
import com.fenbemex.goodmoney.Activity.StoreRole;
import com.fenbemex.goodmoney.Activity.main.MainActivity;
import com.fenbemex.goodmoney.Model.AppModel;
import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer;
import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.Service.AppDownloadService;
import com.fenbemex.goodmoney.Service.InstallService;
import com.fenbemex.goodmoney.application.Ap;
import com.fenbemex.goodmoney.application.ToastUtils;
import com.fenbemex.goodmoney.application.UserPreferences;
import com.fenbemex.goodmoney.dialog.WaitingDialog;
import com.fenbemex.goodmoney.util.AppUtils;
import com.fenbemex.goodmoney.customView.GridViewInScroll;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls must happen in this order: onCreate only builds views and the handler, onResume performs
 * the first fetch for the selected tab, and selectTab performs every later one.
 */
public class Yichujifa extends BaseActivity {

    ImageButton backButton;
    TextView tipText;

    ScrollView recomScroll;
    LinearLayout recomLayout;

    /**
     * Shown by fetchAdsPage and fetchCampaigns and dismissed from the worker threads on every
     * outcome; fetchCampaigns assigns a new instance to this field before each show.
     */
    WaitingDialog loadingDialog;

    RelativeLayout recomTab, hotTab, typeTab;
    /**
     * cardLayout and appLayout receive the card rows and app rows built by showCampaigns;
     * categoryTabLayout is made visible only when tab 2 is selected.
     */
    LinearLayout cardLayout, appLayout, categoryTabLayout;
    TextView recomTabText, hotTabText, typeTabText, appAllText, gameAllText;
    /**
     * redPointImage is toggled in onResume by whether the persisted download list is empty.
     */
    ImageView redPointImage, downloadImage;
    View recomLine, hotLine, typeLine;
    ScrollView hotScroll;
    RelativeLayout guideLayout;
    LinearLayout guideClickLayout;

    GridViewInScroll appGrid, gameGrid;

    /**
     * Bound to the main looper at the end of onCreate, and every worker thread below sends to it,
     * so no fetch may start before onCreate finishes; onResume, which triggers the first fetch,
     * always runs after it.
     */
    private Handler uiHandler;

    /**
     * campaignType is read when a result is handled, not when the request is sent, so a campaign
     * response that arrives after a tab switch is drawn into the layouts of the tab selected now.
     * Starting at 6 makes the first onResume load the recommended list.
     */
    private int campaignType = 6;  //6  推荐返利   7  热点返利  8 分类返利

    /**
     * When true, leaving by the title-bar button or the back key relaunches MainActivity before
     * finishing.
     */
    private boolean fromMain = false;

    /**
     * Both adapters hold the very list objects below, so clearing, filling or sorting appList or
     * gameList and then calling notifyDataSetChanged is how the grids refresh.
     */
    AppGridAdapter appAdapter, gameAdapter;
    AlertDialog dialog;

    /**
     * Category-tab apps, capped at 16 entries by the paging logic in handler case 2 and sorted by
     * price, highest first, once details arrive.
     */
    List<AppModel> appList = new ArrayList<AppModel>();
    /**
     * Category-tab games; unlike appList it takes every entry of one page, installed or not, with
     * no cap.
     */
    List<AppModel> gameList = new ArrayList<AppModel>();

    /**
     * Kept as a string and parsed for each increment; for example, it goes from 0 to 30 after a
     * 30-item page, and that value is sent with the next app page request.
     */
    private String startNum = "0";  //分类返利的起始数  每次翻阅接着这个数加
    /**
     * Comma-separated package names of every app added to appList so far, for example a,b,c; sent
     * as packageNames to the detail endpoint once paging stops.
     */
    private String tmpPacks = "";  //分类返利已取到的应用包名


    /**
     * Reads the launch flag, wires the title bar, tab, tip and shortcut listeners, binds both grid
     * adapters to their shared lists and creates uiHandler last. No data is fetched here; the
     * first load comes from onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // getIntent already returns the launching intent at this point, so the flag can be read
        // before the base class runs its own setup.
        readIntentFlags();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yichujifa);

        loadingDialog = new WaitingDialog(Yichujifa.this);

        backButton = (ImageButton)findViewById(R.id.im_titlebar_left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(fromMain){
                    startActivity(new Intent(Yichujifa.this, MainActivity.class));
                }
                finish();
            }
        });

        recomTab = (RelativeLayout)findViewById(R.id.recom_rl);
        recomTabText = (TextView)findViewById(R.id.recom_tv);
        recomLine = findViewById(R.id.recom_line);

        hotTab = (RelativeLayout)findViewById(R.id.hot_rl);
        hotTabText = (TextView)findViewById(R.id.hot_tv);
        hotLine = findViewById(R.id.hot_line);

        typeTab = (RelativeLayout)findViewById(R.id.type_rl);
        typeTabText = (TextView)findViewById(R.id.type_tv);
        typeLine = findViewById(R.id.type_line);

        cardLayout = (LinearLayout)findViewById(R.id.card_ll);
        appLayout = (LinearLayout)findViewById(R.id.app_ll);
        hotScroll = (ScrollView)findViewById(R.id.hot_sc);
        categoryTabLayout = (LinearLayout)findViewById(R.id.fenlei_tab_ll);

        //推荐返利
        recomScroll = (ScrollView)findViewById(R.id.recom_sc);
        recomLayout = (LinearLayout)findViewById(R.id.recom_ll);

        tipText = (TextView)findViewById(R.id.tip_tv);

        downloadImage = (ImageView)findViewById(R.id.download_iv);
        redPointImage = (ImageView)findViewById(R.id.dl_redpoint);

        //分类返利
        appAllText = (TextView)findViewById(R.id.app_all_tv);
        appGrid = (GridViewInScroll)findViewById(R.id.app_gridview);

        gameAllText = (TextView)findViewById(R.id.game_all_tv);
        gameGrid = (GridViewInScroll)findViewById(R.id.game_gridview);

        // The tip text is HTML so that part of it renders in red and larger; tapping anywhere on
        // it opens StoreRole.
        tipText.setText(Html.fromHtml("店员、店主可获得100%财富，自由侠下载只能获取70%财富，前往 <font color='#EE2445'><big>加入店铺</font></big>"));

        tipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Yichujifa.this, StoreRole.class));
            }
        });

        downloadImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Yichujifa.this, AppDownLoadList.class));
            }
        });

        appAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The full lists open in AppList, with the apptype extra set to app here and to
                // game in the next listener.
                startActivity(new Intent(Yichujifa.this, AppList.class).putExtra("apptype", "app"));
            }
        });

        gameAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Yichujifa.this, AppList.class).putExtra("apptype", "game"));
            }
        });

        // Passing appList itself rather than a copy is what lets handler cases 2 and 4 update this
        // grid just by changing the list.
        appAdapter = new AppGridAdapter(Yichujifa.this, appList);
        appGrid.setAdapter(appAdapter);

        gameAdapter = new AppGridAdapter(Yichujifa.this, gameList);
        gameGrid.setAdapter(gameAdapter);

        recomTab.setOnClickListener(tabClickListener);
        hotTab.setOnClickListener(tabClickListener);
        typeTab.setOnClickListener(tabClickListener);

        // selectTab shows the guide overlay once for the hot tab; any tap on its click area hides
        // it again.
        guideLayout = (RelativeLayout)findViewById(R.id.guide_rl);
        guideClickLayout = (LinearLayout)findViewById(R.id.click_ll);
        guideClickLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guideLayout.setVisibility(View.GONE);
            }
        });

        Looper looper = Looper.getMainLooper();
        // Created after all views exist because handleMessage touches them; the main looper makes
        // every handled message run on the UI thread.
        uiHandler = new ResultHandler(looper);
    }

    /**
     * Fallback fetch of the first ad page for the given type, always from offset 0 with 30 items
     * and without showing the loading dialog. selectTab calls it directly for games, and
     * fetchAdsPage calls it for apps when a paged request returns an err-prefixed body. Results go
     * out as message 2 for app and message 3 for any other type; an empty body, a null body or any
     * exception sends message 9.
     */
    private void fetchAds(final String adstype){
        // Without a network no thread starts, and a dialog offers to open the network settings
        // instead.
        if(Ap.isNetworkAvailable()){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Map<String, String> queryStringPairs = new HashMap<String, String>();
                        queryStringPairs.put("id", Ap.appId); //必填  获取到的appId
                        queryStringPairs.put("timestamp", String.valueOf(System.currentTimeMillis())); // 必填
                        // The token is an MD5 of app id, secret and the same timestamp string,
                        // read back from the map, so timestamp must be put in before this line
                        // runs.
                        queryStringPairs.put("apiToken", Ap.md5(Ap.appId + Ap.appSecret + queryStringPairs.get("timestamp")));  //必填  MD5(APP_ID + APP_SECRET + VALUE_OF_TIMESTAMP)
                        queryStringPairs.put("adstype", adstype);  //应用   game 游戏
                        queryStringPairs.put("ip", Ap.getIpAddress());   //真实终端用户的ip
                        queryStringPairs.put("phone_imei", Ap.getImei());    //终端用户设备唯一id
                        queryStringPairs.put("mac_address", Ap.getMacAddress());
                        queryStringPairs.put("phone_model", Build.MODEL);
                        queryStringPairs.put("api_level", String.valueOf(Build.VERSION.SDK_INT));
                        queryStringPairs.put("startNum", "0");
                        queryStringPairs.put("count", "30");

                        // The request URL is the base URL resource plus the adsCpc? path, with the
                        // map as query pairs; the return value is the raw response body.
                        String strResult = Ap.httpGet(getString(R.string.adserviceurl)+"adsCpc?", queryStringPairs);
                        Log.e("regetWanDouJia", "strResult====="+strResult);
                        // Both an empty and a null body count as failure; calling equals on the
                        // literal avoids a null dereference even though the null test comes
                        // second.
                        if("".equals(strResult)||strResult==null){
                            loadingDialog.dismiss();
                            Message msgs = Message.obtain();
                            msgs.what = 9;
                            msgs.obj = "";
                            uiHandler.sendMessage(msgs);
                        }else {
                            if ("app".equals(adstype)) {
                                // The clear is posted to the same main-thread queue before message
                                // 2, and the queue runs them in order, so the old apps are removed
                                // before the new page is appended. startNum and tmpPacks keep
                                // their current values here.
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        appList.clear();
                                        appAdapter.notifyDataSetChanged();
                                    }
                                });

                                Message msg = Message.obtain();
                                msg.what = 2;
                                msg.obj = strResult;
                                uiHandler.sendMessage(msg);
                            } else {
                                Message msg = Message.obtain();
                                msg.what = 3;
                                msg.obj = strResult;
                                uiHandler.sendMessage(msg);
                            }
                        }
                    } catch (Exception e) {

                        e.printStackTrace();
                        loadingDialog.dismiss();
                        Log.e("YICHUJIFA", "regetWanDouJia异常==" + e.getLocalizedMessage());
                        Message msgs = Message.obtain();
                        msgs.what = 9;
                        msgs.obj = "";
                        uiHandler.sendMessage(msgs);
                    }
                }
            }).start();
        }else{
            showMessageDialog(getString(R.string.plzchecknet), true);
        }
    }

    /**
     * Requests one page of 30 ads from the current startNum offset and shows the loading dialog
     * while it runs. Handler case 2 calls it again with a larger offset until 16 uninstalled apps
     * are collected or a page comes back empty. A body starting with err makes it call fetchAds
     * for the same type instead of sending a message, which restarts from offset 0.
     */
    private void fetchAdsPage(final String adstype){
        if(Ap.isNetworkAvailable()){
            loadingDialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Map<String, String> queryStringPairs = new HashMap<String, String>();
                        queryStringPairs.put("id", Ap.appId); //必填  获取到的appId
                        queryStringPairs.put("timestamp", String.valueOf(System.currentTimeMillis())); // 必填
                        queryStringPairs.put("apiToken", Ap.md5(Ap.appId + Ap.appSecret + queryStringPairs.get("timestamp")));  //必填  MD5(APP_ID + APP_SECRET + VALUE_OF_TIMESTAMP)
                        queryStringPairs.put("adstype", adstype);  //应用   game 游戏
                        queryStringPairs.put("ip", Ap.getIpAddress());   //真实终端用户的ip
                        queryStringPairs.put("phone_imei", Ap.getImei());    //终端用户设备唯一id
                        queryStringPairs.put("mac_address", Ap.getMacAddress());
                        queryStringPairs.put("phone_model", Build.MODEL);
                        queryStringPairs.put("api_level", String.valueOf(Build.VERSION.SDK_INT));
                        // startNum is read here on the worker thread; it is written only on the
                        // main thread, by selectTab and handler case 2, before the next call of
                        // this method.
                        queryStringPairs.put("startNum", startNum);
                        queryStringPairs.put("count", "30");

                        String strResult = Ap.httpGet(getString(R.string.adserviceurl)+"adsCpc?", queryStringPairs);
                        Log.e("getWanDouJia", "strResult====="+strResult);
                        if("".equals(strResult)||strResult==null){
                            loadingDialog.dismiss();
                            Message msgs = Message.obtain();
                            msgs.what = 9;
                            msgs.obj = "";
                            uiHandler.sendMessage(msgs);
                        }else{
                            // An err-prefixed body is treated as an error text rather than JSON;
                            // the fallback sends its own message, so this branch sends none.
                            if(strResult.startsWith("err")){
                                fetchAds(adstype);
                            }else {
                                if ("app".equals(adstype)) {

                                    Message msg = Message.obtain();
                                    msg.what = 2;
                                    msg.obj = strResult;
                                    uiHandler.sendMessage(msg);
                                } else {
                                    Message msg = Message.obtain();
                                    msg.what = 3;
                                    msg.obj = strResult;
                                    uiHandler.sendMessage(msg);
                                }
                            }
                        }
                    } catch (Exception e) {

                        e.printStackTrace();
                        loadingDialog.dismiss();
                        Log.e("YICHUJIFA", "getWanDouJia异常==" + e.getLocalizedMessage());
                        Message msgs = Message.obtain();
                        msgs.what = 9;
                        msgs.obj = "";
                        uiHandler.sendMessage(msgs);
                    }
                }
            }).start();
        }else{
            showMessageDialog(getString(R.string.plzchecknet), true);
        }
    }

    /**
     * Fetches detail records from the adsApp endpoint for a comma-separated list of package names,
     * then sends message 4 for app or message 5 for game. The handler uses these to merge titles,
     * icons, links and report URLs into the matching list entries. An err-prefixed body leads to
     * one retry through refetchAppInfo.
     */
    private void fetchAppInfo(final String adstype, final String packageName){
        if(Ap.isNetworkAvailable()){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Map<String, String> queryStringPairs = new HashMap<String, String>();
                        queryStringPairs.put("id", Ap.appId); //必填  获取到的appId
                        queryStringPairs.put("timestamp", String.valueOf(System.currentTimeMillis())); // 必填
                        queryStringPairs.put("apiToken", Ap.md5(Ap.appId + Ap.appSecret + queryStringPairs.get("timestamp")));  //必填  MD5(APP_ID + APP_SECRET + VALUE_OF_TIMESTAMP)
                        queryStringPairs.put("packageNames", packageName);
                        queryStringPairs.put("ip", Ap.getIpAddress());   //真实终端用户的ip
                        queryStringPairs.put("phone_imei", Ap.getImei());    //终端用户设备唯一id
                        queryStringPairs.put("mac_address", Ap.getMacAddress());
                        queryStringPairs.put("phone_model", Build.MODEL);
                        queryStringPairs.put("api_level", String.valueOf(Build.VERSION.SDK_INT));
                        // pos carries Ap.adPosition on detail requests only; the page requests
                        // above do not send it.
                        queryStringPairs.put("pos", Ap.adPosition);

                        String strResult = Ap.httpGet(getString(R.string.adserviceurl)+"adsApp?", queryStringPairs);
                        // The logged timestamp is read from the clock again, so it can differ from
                        // the one that was signed into the request.
                        Log.e("getWanDouJia", "id==="+Ap.appId+" // timestamp===="+String.valueOf(System.currentTimeMillis())+" // packageNames===="+packageName+"// ip====="+Ap.getIpAddress()+" // imei====="+Ap.getImei()+" // mac====="+Ap.getMacAddress()+" // model====="+Build.MODEL+" // level=====" + Build.VERSION.SDK_INT);
                        Log.e("getAppInfo", "strResult====="+strResult);
                        if("".equals(strResult)||strResult==null){
                            loadingDialog.dismiss();
                            Message msgs = Message.obtain();
                            msgs.what = 9;
                            msgs.obj = "";
                            uiHandler.sendMessage(msgs);
                        }else {
                            // The dialog opened by fetchAdsPage is closed here, on the detail
                            // response, so it stays up for the whole paging chain of the app list,
                            // including any repeated page requests.
                            loadingDialog.dismiss();
                            if (strResult.startsWith("err")) {
                                // The retry happens once: refetchAppInfo does not test for the err
                                // prefix, so a second err body reaches the handler, fails JSON
                                // parsing and ends in the no-data toast.
                                refetchAppInfo(adstype, packageName);
                            }else{
                                if ("app".equals(adstype)) {
                                    Message msgs = Message.obtain();
                                    msgs.what = 4;
                                    msgs.obj = strResult;
                                    uiHandler.sendMessage(msgs);
                                } else {
                                    Message msgs = Message.obtain();
                                    msgs.what = 5;
                                    msgs.obj = strResult;
                                    uiHandler.sendMessage(msgs);
                                }
                            }
                        }
                    } catch (Exception e) {

                        e.printStackTrace();
                        loadingDialog.dismiss();
                        Log.e("YICHUJIFA", "getWanDouJia异常==" + e.getLocalizedMessage());
                        Message msgs = Message.obtain();
                        msgs.what = 9;
                        msgs.obj = "";
                        uiHandler.sendMessage(msgs);
                    }
                }
            }).start();
        }else{
            showMessageDialog(getString(R.string.plzchecknet), true);
        }
    }

    /**
     * Same request as fetchAppInfo, issued as its single retry; any non-empty body is forwarded as
     * message 4 or 5 with no further checks.
     */
    private void refetchAppInfo(final String adstype, final String packageName){
        if(Ap.isNetworkAvailable()){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Map<String, String> queryStringPairs = new HashMap<String, String>();
                        queryStringPairs.put("id", Ap.appId); //必填  获取到的appId
                        queryStringPairs.put("timestamp", String.valueOf(System.currentTimeMillis())); // 必填
                        queryStringPairs.put("apiToken", Ap.md5(Ap.appId + Ap.appSecret + queryStringPairs.get("timestamp")));  //必填  MD5(APP_ID + APP_SECRET + VALUE_OF_TIMESTAMP)
                        queryStringPairs.put("packageNames", packageName);
                        queryStringPairs.put("ip", Ap.getIpAddress());   //真实终端用户的ip
                        queryStringPairs.put("phone_imei", Ap.getImei());    //终端用户设备唯一id
                        queryStringPairs.put("mac_address", Ap.getMacAddress());
                        queryStringPairs.put("phone_model", Build.MODEL);
                        queryStringPairs.put("api_level", String.valueOf(Build.VERSION.SDK_INT));
                        queryStringPairs.put("pos", Ap.adPosition);

                        String strResult = Ap.httpGet(getString(R.string.adserviceurl)+"adsApp?", queryStringPairs);
                        Log.e("getAppInfo", "strResult=====" + strResult);
                        if ("".equals(strResult) || strResult == null) {
                            loadingDialog.dismiss();
                            Message msgs = Message.obtain();
                            msgs.what = 9;
                            msgs.obj = "";
                            uiHandler.sendMessage(msgs);
                        } else {
                            loadingDialog.dismiss();
                            if ("app".equals(adstype)) {
                                Message msgs = Message.obtain();
                                msgs.what = 4;
                                msgs.obj = strResult;
                                uiHandler.sendMessage(msgs);
                            } else {
                                Message msgs = Message.obtain();
                                msgs.what = 5;
                                msgs.obj = strResult;
                                uiHandler.sendMessage(msgs);
                            }
                        }
                    } catch (Exception e) {

                        e.printStackTrace();
                        loadingDialog.dismiss();
                        Log.e("YICHUJIFA", "regetAppInfo 异常==" + e.getLocalizedMessage());
                        Message msgs = Message.obtain();
                        msgs.what = 9;
                        msgs.obj = "";
                        uiHandler.sendMessage(msgs);
                    }
                }
            }).start();
        }else{
            showMessageDialog(getString(R.string.plzchecknet), true);
        }
    }

    /**
     * Handles every result by msg.what: 1 campaign protobuf, 2 app ad page, 3 game ad page, 4 app
     * details, 5 game details, 6 download-start reply, 9 failure. Cases 2 to 5 form the
     * category-tab chain, where a page case collects entries and asks for details and a details
     * case fills and sorts the list. Any parse failure ends in the no-data toast.
     */
    class ResultHandler extends Handler {
        public ResultHandler(Looper looper){
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case 1:  //动态数据
                    // msg.obj is the hex text returned by the protobuf post; it is decoded to
                    // bytes once, and the bytes are parsed again for each field read.
                    String strResult = msg.obj.toString();
                    try {
                        byte[] packet = Ap.hexToBytes(strResult);
                        // stat decides the outcome. Success draws the list, loginExpiredCode sends
                        // the user to login, and other codes show the server message in a dialog,
                        // or the no-data toast when that message is empty. errorCode causes no
                        // visible change.
                        int errCode = EasyMoneyBuffer.CampaignRes.parseFrom(packet).getStat();
                        String errMess = EasyMoneyBuffer.CampaignRes.parseFrom(packet).getMess();
                        Log.e("getYICHUJIFA_BACK", "data======"+errCode+" // mess======"+errMess+" // list.siz====="+EasyMoneyBuffer.CampaignRes.parseFrom(packet).getListList().size());
                        if(errCode==Ap.successCode){

                            // Tab 6 draws into the recommended layout, while tabs 7 and 8 both use
                            // the card and app layouts of the hot view. An empty list leaves the
                            // cleared layout blank.
                            if(campaignType==6){
                                recomLayout.removeAllViews();

                                if (EasyMoneyBuffer.CampaignRes.parseFrom(packet).getListList().size() > 0)
                                    showRecommended(EasyMoneyBuffer.CampaignRes.parseFrom(packet).getListList());
                            }else{
                                cardLayout.removeAllViews();
                                appLayout.removeAllViews();

                                if (EasyMoneyBuffer.CampaignRes.parseFrom(packet).getListList().size() > 0)
                                    showCampaigns(EasyMoneyBuffer.CampaignRes.parseFrom(packet).getListList());
                            }
                        }else if(errCode==Ap.errorCode){

                        }else if(errCode==Ap.loginExpiredCode){
                            Ap.kickToLogin();
                        }else{
                            if(errMess!=null&&!"".equals(errMess)){
                                showMessageDialog(errMess, false);
                            }else{
                                AppUtils.showToast("暂无数据");
                            }
                        }
                    } catch (Exception e ) {
                        AppUtils.showToast("暂无数据");
                        break;
                    }

                    break;

                // Appends the uninstalled apps from one page to appList and records each package
                // in tmpPacks, stopping when appList holds 16; installed apps are skipped
                // entirely. For example, a first page of 30 with 10 uninstalled apps gives 10
                // entries, so startNum becomes 30 and the next page is requested. If that page
                // yields 6 more, the break stops at 16 and details are fetched for the 16 packages
                // in tmpPacks.
                case 2:
                    try {
                        JSONArray jsonArray = new JSONArray(msg.obj.toString());
                        for(int i=0;i<jsonArray.length();i++){
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            // isAppInstalled scans the whole installed-package list, so this check
                            // repeats that scan once per JSON entry.
                            if(!isAppInstalled(jsonObject.getString("packageName"))){
                                if("".equals(tmpPacks)){
                                    tmpPacks = jsonObject.getString("packageName");
                                }else {
                                    tmpPacks = tmpPacks + "," + jsonObject.getString("packageName");
                                }

                                AppModel am = new AppModel();
                                am.setPackName(jsonObject.getString("packageName"));
                                am.setPrice(jsonObject.getDouble("price"));
                                // Wealth is derived from the price by calcWealth; for example, a
                                // price of 0.8 gives 30.
                                am.setWealth(calcWealth(jsonObject.getDouble("price")));
                                // Type 1 marks an app entry and games use 2; startDownload sends
                                // this value as ctype.
                                am.setType(1);
                                am.setSelect(false);

                                appList.add(am);

                                // The cap is tested only right after an add, inside the if, so the
                                // loop stops at exactly 16 entries.
                                if(appList.size()==16){
                                    break;
                                }
                            }
                        }

                        // An empty page ends paging even below 16 entries, so the loop always
                        // stops when the feed runs out. Details are then fetched for whatever was
                        // collected, which may be an empty package list.
                        if(appList.size()<16 && jsonArray.length()>0){
                            // The offset advances by the raw page length, counting the skipped
                            // installed apps too, so the next request starts after every entry
                            // already seen: 0 plus a 30-item page gives 30.
                            int tmpStart = Integer.parseInt(startNum);
                            tmpStart += jsonArray.length();
                            startNum = String.valueOf(tmpStart);
                            fetchAdsPage("app");
                        }else {
                            fetchAppInfo("app", tmpPacks);
                        }
                    } catch (JSONException e) {
                        AppUtils.showToast("暂无数据");
                    } catch (Exception e) {
                        AppUtils.showToast("暂无数据");
                    }
                    break;

                // Games are replaced in full from one page: the list is cleared, every entry is
                // added whatever its install state, and all package names are joined for a single
                // detail request.
                case 3:
                    gameList.clear();
                    gameAdapter.notifyDataSetChanged();
                    try {
                        JSONArray jsonArray = new JSONArray(msg.obj.toString());
                        String appPacks = "";
                        for(int i=0;i<jsonArray.length();i++){
                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            // Index 0 starts the list without a leading comma; packages a, b and c
                            // become a,b,c.
                            if(i==0){
                                appPacks = jsonObject.getString("packageName");
                            }else{
                                appPacks = appPacks + ","+jsonObject.getString("packageName");
                            }

                            AppModel am = new AppModel();
                            am.setPackName(jsonObject.getString("packageName"));
                            am.setPrice(jsonObject.getDouble("price"));
                            am.setWealth(calcWealth(jsonObject.getDouble("price")));
                            am.setType(2);
                            am.setSelect(false);

                            gameList.add(am);
                        }

                        Log.e("appPacks", "appPacks====="+appPacks);
                        fetchAppInfo("game", appPacks);
                    } catch (JSONException e) {
                        AppUtils.showToast("暂无数据");
                    } catch (Exception e) {
                        AppUtils.showToast("暂无数据");
                    }
                    break;

                // Merges detail records into appList by exact package name, and every list entry
                // with that name is updated; entries with no matching record keep only package,
                // price and wealth. A missing key throws and aborts the rest of the merge, so the
                // grid is not refreshed and the toast shows instead.
                case 4:
                    try {
                        JSONArray jsonArray = new JSONArray(msg.obj.toString());
                        for(int i=0;i<jsonArray.length();i++){
                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            for(int j=0;j<appList.size();j++){
                                if(appList.get(j).getPackName().equals(jsonObject.getString("packageName"))){
                                    appList.get(j).setName(jsonObject.getString("title"));
                                    appList.get(j).setPostShowUrl(jsonObject.getString("imprUrl"));
                                    appList.get(j).setPostStartDownloadUrl(jsonObject.getString("downloadStartUrl"));
                                    appList.get(j).setPostDownloadFinishUrl(jsonObject.getString("downloadFinishUrl"));
                                    appList.get(j).setPostInstallFinishUrl(jsonObject.getString("installFinishUrl"));

                                    JSONObject iconsJsonObject = jsonObject.getJSONObject("icons");
                                    appList.get(j).setIcon(iconsJsonObject.getString("px256"));

                                    JSONArray apksJsonArray = jsonObject.getJSONArray("apks");
                                    if(apksJsonArray.length()>0){
                                        // Only the first apk's download URL is used; Html.fromHtml
                                        // unescapes entities such as &amp;, and the string
                                        // concatenation turns the result back into a plain String.
                                        JSONObject downObject = apksJsonArray.getJSONObject(0).getJSONObject("downloadUrl");
                                        appList.get(j).setDownloadUrl(""+ Html.fromHtml(downObject.getString("url")));
                                    }

                                    JSONArray cateJsonArray = jsonObject.getJSONArray("categories");
                                    if(cateJsonArray.length()>0){
                                        // Only the first category name is kept; startDownload
                                        // later sends it as cname.
                                        JSONObject cateObject = cateJsonArray.getJSONObject(0);
                                        appList.get(j).setCateName(cateObject.getString("name"));
                                    }
                                }
                            }
                        }

                        // The comparator passes q2 before q1, so the sort runs by price, highest
                        // first: prices 0.3, 2.2 and 1.5 end up as 2.2, 1.5, 0.3. Collections.sort
                        // is stable, so equal prices keep their paging order.
                        Collections.sort(appList, new Comparator() {
                            @Override
                            public int compare(Object o1, Object o2) {
                                return compareByPrice((AppModel)o1, (AppModel)o2);
                            }

                            public int compareByPrice(AppModel q1, AppModel q2) {
                                return Double.compare(q2.getPrice(), q1.getPrice());
                            }
                        });

                        appAdapter.notifyDataSetChanged();


                        // After the grid refresh, an impression URL is reported through
                        // Ap.postReportAsync for every entry in the list.
                        for(int i=0;i<appList.size();i++){
                            String showUrl = appList.get(i).getPostShowUrl();
                            ((Ap)getApplication()).postReportAsync(showUrl);
                        }
                    } catch (JSONException e) {
                        AppUtils.showToast("暂无数据");
                    } catch (Exception e) {
                        AppUtils.showToast("暂无数据");
                    }
                    break;

                // Runs the same name-matched merge as case 4 for gameList, followed by the same
                // highest-price-first sort; this case sends no impression reports.
                case 5:
                    try {
                        JSONArray jsonArray = new JSONArray(msg.obj.toString());
                        for(int i=0;i<jsonArray.length();i++){
                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            for(int j=0;j<gameList.size();j++){
                                if(gameList.get(j).getPackName().equals(jsonObject.getString("packageName"))){
                                    gameList.get(j).setName(jsonObject.getString("title"));
                                    gameList.get(j).setPostShowUrl(jsonObject.getString("imprUrl"));
                                    gameList.get(j).setPostStartDownloadUrl(jsonObject.getString("downloadStartUrl"));
                                    gameList.get(j).setPostInstallFinishUrl(jsonObject.getString("installFinishUrl"));

                                    JSONObject iconsJsonObject = jsonObject.getJSONObject("icons");
                                    gameList.get(j).setIcon(iconsJsonObject.getString("px256"));

                                    JSONArray apksJsonArray = jsonObject.getJSONArray("apks");
                                    if(apksJsonArray.length()>0){
                                        JSONObject downObject = apksJsonArray.getJSONObject(0).getJSONObject("downloadUrl");
                                        gameList.get(j).setDownloadUrl(""+Html.fromHtml(downObject.getString("url")));
                                    }

                                    JSONArray cateJsonArray = jsonObject.getJSONArray("categories");
                                    if(cateJsonArray.length()>0){
                                        JSONObject cateObject = cateJsonArray.getJSONObject(0);
                                        gameList.get(j).setCateName(cateObject.getString("name"));
                                    }
                                }
                            }

                        }

                        Collections.sort(gameList, new Comparator() {
                            @Override
                            public int compare(Object o1, Object o2) {
                                return compareByPrice((AppModel)o1, (AppModel)o2);
                            }

                            public int compareByPrice(AppModel q1, AppModel q2) {
                                return Double.compare(q2.getPrice(), q1.getPrice());
                            }
                        });

                        gameAdapter.notifyDataSetChanged();

                    } catch (JSONException e) {
                        AppUtils.showToast("暂无数据");
                    } catch (Exception e) {
                        AppUtils.showToast("暂无数据");
                    }
                    break;

                // Parses a CommonRes reply with the same stat handling as case 1; success and
                // errorCode change nothing on screen, and parse errors are only printed.
                case 6:  //开始下载
                    String downloadResult = msg.obj.toString();
                    try {
                        byte[] packet = Ap.hexToBytes(downloadResult);
                        int errCode = EasyMoneyBuffer.CommonRes.parseFrom(packet).getStat();
                        String errMess = EasyMoneyBuffer.CommonRes.parseFrom(packet).getMess();
                        Log.e("STARTDOWNLOAD_BACK", "data======" + errCode + " // mess======" + errMess);
                        if(errCode==Ap.successCode){

                        }else if(errCode==Ap.errorCode){

                        }else if(errCode==Ap.loginExpiredCode){
                            Ap.kickToLogin();
                        }else{
                            if(errMess!=null&&!"".equals(errMess)){
                                showMessageDialog(errMess, false);
                            }else{
                                AppUtils.showToast("暂无数据");
                            }
                        }
                    }catch (Exception e ){
                        e.printStackTrace();
                    }

                    break;

                // Sent by every fetch on an empty body, a null body or an exception.
                case 9:
                    AppUtils.showToast("暂无数据");
                    break;
            }
        }
    }

    /**
     * Reports the start of a download to the app's own service as a DownloadReq protobuf on a
     * worker thread. The reply is discarded and failures are only logged, so the local download
     * goes ahead either way; callers start AppDownloadService themselves.
     */
    private void startDownload(final AppModel app){
        if(Ap.isNetworkAvailable()){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        EasyMoneyBuffer.DownloadReq.Builder builder = EasyMoneyBuffer.DownloadReq.newBuilder();
                        builder.setId(UserPreferences.getUserId());  //必填  会员ID  有的话都上传
                        builder.setToken(UserPreferences.getUserTicket());  //必填  会员授权码
                        builder.setPack(app.getPackName());

                        builder.setName(app.getName());  //必填  应用名称
                        if(!"".equals(app.getPrice())) {
                            builder.setPrice(String.valueOf(app.getPrice()));
                        }else{
                            builder.setPrice("0");
                        }

                        builder.setCname(app.getCateName());

                        builder.setCtype(app.getType());

                        // Wealth is sent as 0 in every request, whatever the app's computed value.
                        builder.setWealth(0);

                        builder.setCode(Ap.getImei());  //必填  终端设备特征码

                        builder.setPlat(1);  //必填  终端平台  1 安卓2 ios3 windows8

                        builder.setVer(Ap.versionCode);


                        byte[] packet = builder.build().toByteArray();

                        Ap.httpPostProtobuf(getString(R.string.serviceurl)+getString(R.string.inter_startdownload), packet);
                    }catch (Exception e ){
                        e.printStackTrace();
                        Log.e("YICHUJIFA", "startDownload异常=="+e.getLocalizedMessage());
                    }
                }
            }).start();
        }else{
            showMessageDialog(getString(R.string.plzchecknet), true);
        }
    }

    /**
     * Loads page 0 of the campaign list for the current campaignType and sends the hex response as
     * message 1. selectTab calls it for tabs 0 and 1, and onResume calls it for types 6 and 7.
     */
    private void fetchCampaigns(){
        if(Ap.isNetworkAvailable()){
            // A fresh dialog is created on every call before it is shown.
            loadingDialog = new WaitingDialog(Yichujifa.this);
            loadingDialog.show();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        EasyMoneyBuffer.CampaignReq.Builder builder = EasyMoneyBuffer.CampaignReq.newBuilder();
                        builder.setId(UserPreferences.getUserId());
                        builder.setToken(UserPreferences.getUserTicket());
                        builder.setType(campaignType); //1  马上赚钱  2 手刷  3 补刷  4 线下兑换  5 商家活动  6 返利 7热点返利 8分类返利
                        builder.setPage(0);  //第几页  从0开始算

                        byte[] packet = builder.build().toByteArray();

                        String strResult = Ap.httpPostProtobuf(getString(R.string.serviceurl)+getString(R.string.inter_gethuodong), packet);
                        Log.e("getData", "strResult====="+strResult);
                        if("".equals(strResult)||strResult==null){
                            loadingDialog.dismiss();
                            Message msgs = Message.obtain();
                            msgs.what = 9;
                            msgs.obj = "";
                            uiHandler.sendMessage(msgs);
                        }else{
                            loadingDialog.dismiss();
                            Message msg = Message.obtain();
                            msg.what = 1;
                            msg.obj = strResult;
                            uiHandler.sendMessage(msg);
                        }

                    } catch (Exception e) {

                        e.printStackTrace();
                        loadingDialog.dismiss();
                        Log.e("YICHUJIFA", "getData异常=="+e.getLocalizedMessage());
                        Message msgs = Message.obtain();
                        msgs.what = 9;
                        msgs.obj = "";
                        uiHandler.sendMessage(msgs);
                    }
                }
            }).start();
        }else{
            showMessageDialog(getString(R.string.plzchecknet), true);
        }
    }

    /**
     * Splits campaigns by tstate: a value of 1 becomes a card row that opens ApplyCard, and any
     * other value becomes an app row with a download button. Both layouts are cleared first, so a
     * repeated call replaces the rows rather than appending to them.
     */
    private void showCampaigns(List<EasyMoneyBuffer.Campaign> list){
        cardLayout.removeAllViews();
        appLayout.removeAllViews();

        List<EasyMoneyBuffer.Campaign> cardList = new ArrayList<EasyMoneyBuffer.Campaign>();
        // This local appList shadows the field of the same name; the category grid's list is not
        // touched here.
        List<EasyMoneyBuffer.Campaign> appList = new ArrayList<EasyMoneyBuffer.Campaign>();

        for(int i=0;i<list.size();i++){
            if(list.get(i).getTstate()==1){
                //visa  卡
                cardList.add(list.get(i));
            }else{
                appList.add(list.get(i));
            }
        }

        if(cardList.size()>0){
            for(int i=0;i<cardList.size();i++){
                View view = createCampaignView(cardList.get(i));
                cardLayout.addView(view);
            }
        }

        if(appList.size()>0){
            for(int i=0;i<appList.size();i++){
                AppModel am = new AppModel();
                am.setPackName(appList.get(i).getPack());
                am.setName(appList.get(i).getName());
                am.setIcon(appList.get(i).getPic());
                // The campaign desc field serves as the download URL for these rows, and wealth
                // comes straight from the campaign rather than from calcWealth.
                am.setDownloadUrl(appList.get(i).getDesc());
                am.setWealth(appList.get(i).getWealth());
                am.setCateName("");
                am.setType(1);
                am.setSelect(false);

                View view = createAppView(am);
                appLayout.addView(view);
            }
        }
    }

    /**
     * Builds one card row. The intro line gives how many users applied when tstate is 1 and how
     * many completed otherwise, and a tap passes the campaign itself to ApplyCard under the app
     * extra.
     */
    private View createCampaignView(final EasyMoneyBuffer.Campaign campaign){
        View itemView = LayoutInflater.from(Yichujifa.this).inflate(R.layout.yichujifa_list_item, null);
        ImageView headerImage = (ImageView)itemView.findViewById(R.id.icon);
        TextView nameText = (TextView)itemView.findViewById(R.id.name);
        TextView introText = (TextView)itemView.findViewById(R.id.intro);

        Log.e("yichujifa", "name====="+campaign.getName()+" // type====="+campaign.getType()+" // tstate====="+campaign.getTstate());

        Glide.with(getApplicationContext()).load(campaign.getPic()).into(headerImage);
        nameText.setText(campaign.getName());
        introText.setText(campaign.getTstate()==1?campaign.getCount()+"人已经申请":campaign.getCount()+"人已经完成");
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Yichujifa.this, ApplyCard.class).putExtra("app", campaign));
            }
        });
        return itemView;
    }

    /**
     * Builds a hot-tab app row, with the button set by these checks in order: installed, apk on
     * disk with status 2, apk on disk with status 1, otherwise download. The installed and
     * downloaded states also show a toast each time the row is built, so every refetch of the hot
     * tab, including one on resume, repeats those toasts.
     */
    private View createAppView(final AppModel app){
        View itemView = LayoutInflater.from(Yichujifa.this).inflate(R.layout.applist_item, null);

        Log.e("AppPreferences====", UserPreferences.getAllPackName()+"=====");

        final ImageView headerImage = (ImageView)itemView.findViewById(R.id.icon_iv);
        TextView nameText = (TextView)itemView.findViewById(R.id.name_tv);
        TextView wealthText = (TextView)itemView.findViewById(R.id.cf_tv);
        final Button downloadBtn = (Button)itemView.findViewById(R.id.dl_btn);

        Glide.with(getApplicationContext()).load(app.getIcon()).into(headerImage);
        nameText.setText(app.getName());
        wealthText.setText(app.getWealth()+"财富");

        if(isAppInstalled(app.getPackName())){
            downloadBtn.setText("已安装");
            ToastUtils.showToast(app.getName()+" 安装完成");

            downloadBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }else{
            // The apk path is built from the app's display name, not its package, so the file
            // check and getAppStatus identify the same app by two different keys.
            if(fileExists(Ap.storagePath + app.getName() + ".apk")&& getAppStatus(app.getPackName())==2){
                //安装
                ToastUtils.showToast(app.getName()+" 下载完成");
                downloadBtn.setText("安装");
                downloadBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ACTION_VIEW with the apk MIME type and FLAG_ACTIVITY_NEW_TASK hands the
                        // file to the system package installer.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setDataAndType(Uri.fromFile(new File(Ap.storagePath + app.getName() + ".apk")), "application/vnd.android.package-archive");
                        startActivity(intent);
                    }
                });
            }else if(fileExists(Ap.storagePath+ app.getName() +".apk")&& getAppStatus(app.getPackName())==1){
                //下载中
                downloadBtn.setText("下载中");
                downloadBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
            }else {
                //开始下载
                downloadBtn.setText("下载");
                downloadBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The label is changed by hand because the row is not rebuilt until the
                        // next fetch. The server report, the persisted download entry and the
                        // download service then start in that order.
                        downloadBtn.setText("下载中");
                        ToastUtils.showToast(app.getName() + " 开始下载...");
                        startDownload(app);

                        UserPreferences.addDownloadApp(app);
                        startService(new Intent(Yichujifa.this, AppDownloadService.class).putExtra("app", app));
                    }
                });
            }
        }

        return itemView;
    }

    /**
     * Converts each recommended campaign into an AppModel the same way as the hot-tab app rows and
     * adds one row per entry.
     */
    private void showRecommended(List<EasyMoneyBuffer.Campaign> list){
        recomLayout.removeAllViews();
        for(int i=0;i<list.size();i++){
            AppModel am = new AppModel();
            am.setPackName(list.get(i).getPack());
            am.setName(list.get(i).getName());
            am.setIcon(list.get(i).getPic());
            am.setDownloadUrl(list.get(i).getDesc());
            am.setWealth(list.get(i).getWealth());
            am.setCateName("");
            am.setType(1);
            am.setSelect(false);

            View view = createRecommendView(am);
            recomLayout.addView(view);
        }
    }

    /**
     * Uses the same button states as createAppView, with three differences: no state toasts, a
     * marker when the package appears in UserPreferences.getAllPackName(), and a download tap that
     * sets type1 to -1 and does not call startDownload.
     */
    private View createRecommendView(final AppModel app){
        View itemView = LayoutInflater.from(Yichujifa.this).inflate(R.layout.applist_item, null);

        ImageView flagImage = (ImageView)itemView.findViewById(R.id.iv_yixiazai);

        if(UserPreferences.getAllPackName().contains(app.getPackName())) {
            flagImage.setVisibility(View.VISIBLE);
        }else{
            flagImage.setVisibility(View.GONE);
        }

        ImageView headerImage = (ImageView)itemView.findViewById(R.id.icon_iv);
        TextView nameText = (TextView)itemView.findViewById(R.id.name_tv);
        TextView wealthText = (TextView)itemView.findViewById(R.id.cf_tv);
        final Button downloadBtn = (Button)itemView.findViewById(R.id.dl_btn);

        Glide.with(getApplicationContext()).load(app.getIcon()).into(headerImage);
        nameText.setText(app.getName());
        wealthText.setText(app.getWealth()+"财富");

        if(isAppInstalled(app.getPackName())){
            downloadBtn.setText("已安装");

            downloadBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }else{
            if(fileExists(Ap.storagePath + app.getName() + ".apk")&& getAppStatus(app.getPackName())==2){
                //安装
                downloadBtn.setText("安装");
                downloadBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setDataAndType(Uri.fromFile(new File(Ap.storagePath + app.getName() + ".apk")), "application/vnd.android.package-archive");
                        startActivity(intent);
                    }
                });
            }else if(fileExists(Ap.storagePath+ app.getName() +".apk")&& getAppStatus(app.getPackName())==1){
                //下载中
                downloadBtn.setText("下载中");
                downloadBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
            }else {
                //开始下载
                downloadBtn.setText("下载");
                downloadBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        downloadBtn.setText("下载中");
                        ToastUtils.showToast(app.getName() + " 开始下载...");
                        // Recommended downloads set type1 to -1 before the entry is persisted,
                        // while grid downloads set it to 1 after persisting.
                        app.setType1(-1);
                        UserPreferences.addDownloadApp(app);
                        startService(new Intent(Yichujifa.this, AppDownloadService.class).putExtra("app", app));
                    }
                });
            }
        }
        return itemView;
    }

    /**
     * Maps the three tab containers to selectTab indexes 0, 1 and 2 by view id; any other id does
     * nothing.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.recom_rl:
                    selectTab(0);
                    break;
                case R.id.hot_rl:
                    selectTab(1);
                    break;
                case R.id.type_rl:
                    selectTab(2);
                    break;
            }
        }
    };

    /**
     * Sets campaignType, highlights the chosen tab, shows its content view and then loads data.
     * Tabs 0 and 1 reload campaigns, and tab 2 resets the paging state and starts the app and game
     * ad feeds together. Choosing the already selected tab reloads it instead of doing nothing.
     */
    private void selectTab(int type){
        if(type==0){
            campaignType = 6;
            recomTabText.setTextColor(getResources().getColor(R.color.white));
            recomLine.setVisibility(View.VISIBLE);
            hotTabText.setTextColor(getResources().getColor(R.color.grey));
            hotLine.setVisibility(View.GONE);
            typeTabText.setTextColor(getResources().getColor(R.color.grey));
            typeLine.setVisibility(View.GONE);

            recomScroll.setVisibility(View.VISIBLE);
            hotScroll.setVisibility(View.GONE);
            categoryTabLayout.setVisibility(View.GONE);

            fetchCampaigns();
        }else if(type==1){
            campaignType = 7;
            recomTabText.setTextColor(getResources().getColor(R.color.grey));
            recomLine.setVisibility(View.GONE);
            hotTabText.setTextColor(getResources().getColor(R.color.white));
            hotLine.setVisibility(View.VISIBLE);
            typeTabText.setTextColor(getResources().getColor(R.color.grey));
            typeLine.setVisibility(View.GONE);

            // The fetch starts before the views are switched, but its result is handled later on
            // this same thread, so the order does not change what is drawn.
            fetchCampaigns();

            recomScroll.setVisibility(View.GONE);
            hotScroll.setVisibility(View.VISIBLE);
            categoryTabLayout.setVisibility(View.GONE);

            // The redian guide flag is set on the first display, so the overlay appears only the
            // first time the hot tab is chosen.
            if(!UserPreferences.isWeakGuide("redian")){
                guideLayout.setVisibility(View.VISIBLE);
                UserPreferences.setWeakGuide("redian", true);
            }else{
                guideLayout.setVisibility(View.GONE);
            }
        }else{
            campaignType = 8;
            recomTabText.setTextColor(getResources().getColor(R.color.grey));
            recomLine.setVisibility(View.GONE);
            hotTabText.setTextColor(getResources().getColor(R.color.grey));
            hotLine.setVisibility(View.GONE);
            typeTabText.setTextColor(getResources().getColor(R.color.white));
            typeLine.setVisibility(View.VISIBLE);

            recomScroll.setVisibility(View.GONE);
            hotScroll.setVisibility(View.GONE);
            categoryTabLayout.setVisibility(View.VISIBLE);

            // startNum, tmpPacks and appList must all be reset before paging restarts. Otherwise
            // case 2 would append to old entries, start from an old offset or request details for
            // old packages.
            startNum = "0";
            tmpPacks = "";
            appList.clear();
            appAdapter.notifyDataSetChanged();
            // The app and game feeds run on separate threads; their results arrive as messages 2
            // and 3 in either order and update separate lists.
            fetchAdsPage("app");
            fetchAds("game");
        }
    }

    /**
     * Grid adapter over a list owned by the caller; it reads that list on every call, so changes
     * made by the handler appear after notifyDataSetChanged.
     */
    public class AppGridAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<AppModel> models;

        public AppGridAdapter(Context context, List<AppModel> models){
            this.models = models;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return models.size();
        }

        @Override
        public Object getItem(int i) {
            return models.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // A fresh view is inflated for every position and the recycled view is ignored, so
            // each call repeats the install scan and the status lookups for that cell.
            View itemView = null;
            if (inflater != null) {
                itemView = inflater.inflate(R.layout.download_griditem, null);

                ImageView flagImage = (ImageView)itemView.findViewById(R.id.iv_fenlei_yixiazai);

                if(UserPreferences.getAllPackName().contains(models.get(position).getPackName())) {
                    flagImage.setVisibility(View.VISIBLE);
                }else{
                    flagImage.setVisibility(View.GONE);
                }

                ImageView headerImage = (ImageView) itemView.findViewById(R.id.icon);
                TextView wealthText = (TextView) itemView.findViewById(R.id.cf_tv);
                TextView nameText = (TextView) itemView.findViewById(R.id.name_tv);

                Button downloadBtn = (Button) itemView.findViewById(R.id.dl_btn);

                RelativeLayout selectedRelative = (RelativeLayout) itemView.findViewById(R.id.icon_rl);
                ImageView selectedImage = (ImageView) itemView.findViewById(R.id.sel_iv);

                Glide.with(getApplicationContext()).load(models.get(position).getIcon()).into(headerImage);
                nameText.setText(models.get(position).getName());
                wealthText.setText(models.get(position).getWealth() + "财富");

                if(isAppInstalled(models.get(position).getPackName())){
                    downloadBtn.setText("已安装");

                    downloadBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
                }else{
                    if(fileExists(Ap.storagePath + models.get(position).getName() + ".apk")&& getAppStatus(models.get(position).getPackName())==2){
                        //安装
                        downloadBtn.setText("安装");
                        downloadBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                String name = models.get(position).getName();
                                String packName = models.get(position).getPackName();
                                // Before the installer opens, type1 is set to 1 and the download
                                // start is reported; InstallService then receives the same model
                                // object.
                                models.get(position).setType1(1);

                                ((Ap)getApplication()).reportDownloadStart(models.get(position));

                                intent.setDataAndType(Uri.fromFile(new File(Ap.storagePath + name + ".apk")), "application/vnd.android.package-archive");
                                startActivity(intent);

                                AppModel appModel = models.get(position);
                                Intent intentService = new Intent(Yichujifa.this, InstallService.class);
                                intentService.putExtra("AppModel", appModel);
                                startService(intentService);
                            }
                        });
                    }else if(fileExists(Ap.storagePath+ models.get(position).getName() +".apk")&& getAppStatus(models.get(position).getPackName())==1){
                        //下载中
                        downloadBtn.setText("下载中");
                        downloadBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        });
                    }else {
                        //开始下载
                        downloadBtn.setText("下载");
                        downloadBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // A missing or empty download URL shows an error toast and starts
                                // nothing. equals on the literal runs first, so a null URL fails
                                // only at the second test.
                                if (!"".equals(models.get(position).getDownloadUrl()) && models.get(position).getDownloadUrl() != null) {
                                    ToastUtils.showToast(models.get(position).getName() + " 开始下载...");
                                    startDownload(models.get(position));

                                    UserPreferences.addDownloadApp(models.get(position));
                                    models.get(position).setType1(1);
                                    ((Ap)getApplication()).reportDownloadStart(models.get(position));
                                    startService(new Intent(Yichujifa.this, AppDownloadService.class).putExtra("app", models.get(position)));

                                    // The refresh after 2000 ms rebuilds every cell, so this one
                                    // re-reads the apk file and the recorded status. new Handler()
                                    // binds to the main looper here because the click runs on it.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            notifyDataSetChanged();
                                        }
                                    }, 2000);
                                } else {
                                    ToastUtils.showToast("应用数据错误");
                                }
                            }
                        });
                    }
                }
            }
            return itemView;
        }
    }

    /**
     * Maps price to wealth in four bands: up to 0.5 gives 10, up to 1 gives 30, up to 2 gives 50
     * and above 2 gives 100. Each upper bound is inclusive, so 1.0 gives 30 and 2.0 gives 50.
     * Negative prices give 10, and NaN fails every test and gives 0.
     */
    private int calcWealth(double price){
        int wealth = 0;

        if(price<=0.5){
            wealth = 10;
        }else if(price>0.5&&price<=1){
            wealth = 30;
        }else if(price>1&&price<=2){
            wealth = 50;
        }else if(price>2){
            wealth = 100;
        }

        return wealth;
    }

    /**
     * Looks up the recorded status of a package in the persisted download list. With no match it
     * returns 0, and with duplicate entries the last one wins because the loop does not stop
     * early. The view code treats 1 as downloading and 2 as downloaded.
     */
    private int getAppStatus(String packageName){
        List<AppModel> appModelList = UserPreferences.getDownloadList();
        int status = 0;

        for(int i=0;i<appModelList.size();i++){
            if(appModelList.get(i).getPackName().equals(packageName)){
                status = appModelList.get(i).getStatus();
            }
        }
        return status;
    }

    /**
     * Returns whether the path exists; any exception thrown while checking counts as not existing.
     */
    public boolean fileExists(String filePath) {
        boolean exists = false;

        try {
            File file = new File(filePath);
            if (file.exists()) {
                exists = true;
            }
        } catch (Exception e) {
            exists = false;
        }
        return exists;
    }

    /**
     * Compares each installed package name without regard to case and stops at the first match; a
     * null name never matches and gives false.
     */
    private boolean isAppInstalled(String packName){
        boolean installed = false;
        final PackageManager pm = getApplicationContext().getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);

        for(int j=0;j<packages.size();j++){
            if(packages.get(j).packageName.equalsIgnoreCase(packName)) {
                installed = true;
                break;
            }
        }

        return installed;
    }

    /**
     * Shows a dialog with a custom layout. With isNetwork, the cancel button is visible and
     * confirm opens the network settings; otherwise only a confirm button that closes the dialog
     * is shown. The layout is set on the window after show, replacing the dialog's default
     * content.
     */
    private void showMessageDialog(String message, final boolean isNetwork) {
        // The dialog field is replaced on every call, and the button listeners dismiss whatever it
        // holds at click time.
        dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.messagedialog);
        TextView contentText = (TextView) window.findViewById(R.id.content_tv);
        contentText.setText(message);

        final Button confrimBtn = (Button) window.findViewById(R.id.confirm_btn);
        Button cancleBtn = (Button) window.findViewById(R.id.cancle_btn);

        if (isNetwork) {
            cancleBtn.setVisibility(View.VISIBLE);
            confrimBtn.setText("设置网络");
        } else {
            cancleBtn.setVisibility(View.GONE);
            confrimBtn.setText("确认");
        }
        confrimBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNetwork) {
                    dialog.dismiss();
                    Ap.openNetworkSettings(Yichujifa.this);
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

    /**
     * The back key follows the title-bar back button's path, then still passes the event to the
     * base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode==KeyEvent.KEYCODE_BACK){
            if(fromMain){
                startActivity(new Intent(Yichujifa.this, MainActivity.class));
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Refreshes on every return to the screen. The red point shows when any download is recorded,
     * tabs 6 and 7 clear and refetch, and tab 8 only redraws its app grid so install and download
     * labels catch up without a new request.
     */
    @Override
    public void onResume(){
        super.onResume();

        List<AppModel> appModels = new ArrayList<AppModel>();

        appModels = UserPreferences.getDownloadList();

        if(appModels.size()>0){
            redPointImage.setVisibility(View.VISIBLE);
        }else{
            redPointImage.setVisibility(View.GONE);
        }

        if(campaignType==6){
            recomLayout.removeAllViews();
            fetchCampaigns();
        }else if(campaignType==7){
            appLayout.removeAllViews();
            fetchCampaigns();
        }else if(campaignType==8){
            appAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A missing isMain extra defaults to false.
     */
    private void readIntentFlags(){
        fromMain = getIntent().getBooleanExtra("isMain", false);
    }
}
