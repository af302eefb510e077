/*
 * Shows price quotes as one tab per brand. onCreate reads the "isMain" extra and wires an empty
 * FragmentTabAdapter to the ViewPager. loadBrands then posts a protobuf request on a worker thread
 * and hands the reply string to PriceHandler on the main looper. On success PriceHandler adds a
 * title and an OfferFragment for each brand to the lists the adapter was built with, and each
 * fragment gets that brand's categories as arguments. fromMain decides whether leaving this screen
 * starts MainActivity first.
 */
package com.fenbemex.goodmoney.Activity.baojia;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenbemex.goodmoney.Activity.baojia.adapter.FragmentTabAdapter;
import com.fenbemex.goodmoney.Activity.baojia.fragment.OfferFragment;
import com.fenbemex.goodmoney.Activity.main.MainActivity;
import com.fenbemex.goodmoney.PBModel.CategoryEntity;
import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer;
import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.application.Ap;
import com.fenbemex.goodmoney.application.ToastUtils;
import com.fenbemex.goodmoney.application.UserPreferences;
import com.fenbemex.goodmoney.dialog.WaitingDialog;
import com.fenbemex.goodmoney.util.AppUtils;
import com.google.protobuf.InvalidProtocolBufferException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class OfferActivity extends FragmentActivity {

    /**
     * Tab titles and pages; index i of each list belongs to the same brand. Both lists are handed
     * to pagerAdapter in onCreate and filled in place by PriceHandler.
     */
    private List<String> titles = new ArrayList<>();
    private List<Fragment> fragments = new ArrayList<>();
    private FragmentTabAdapter pagerAdapter;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * This screen's own handler, created in onCreate; replies from the worker thread go to it.
     */
    private Handler mHandler;
    private ImageButton leftButton;

    /**
     * Set from the "isMain" extra; when true, both the title bar's back button and the back key
     * open MainActivity before finishing.
     */
    private boolean fromMain = false;
    WaitingDialog loadingDialog;
    AlertDialog alertDialog;
    /**
     * Scratch field that holds the category list of the brand PriceHandler is turning into a
     * fragment.
     */
    private List<EasyMoneyBuffer.Category> categories;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any view is wired, so fromMain is set before a click can read it.
        readIntentExtras();
        setContentView(R.layout.activity_offer);
        // Bound to the main looper, so handleMessage runs on the UI thread where the adapter and
        // TabLayout can be changed. It must exist before loadBrands starts the thread that posts
        // to it.
        mHandler = new PriceHandler(Looper.getMainLooper());
        loadingDialog = new WaitingDialog(this);
        viewPager = (ViewPager) findViewById(R.id.offer_viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tablayout);
        leftButton = (ImageButton) findViewById(R.id.Iv_left);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fromMain) {
                    Intent intent = new Intent(OfferActivity.this, MainActivity.class);
                    startActivity(intent);
                }
                OfferActivity.this.finish();
            }
        });
        // The lists start empty and the adapter is built on them; tabs appear only after
        // PriceHandler fills them.
        titles.clear();
        fragments.clear();
        pagerAdapter = new FragmentTabAdapter(getSupportFragmentManager(), titles, fragments);
        viewPager.setAdapter(pagerAdapter);
        loadBrands();


    }

    /**
     * Without network only a toast is shown and no request is sent, so the pager keeps no tabs.
     */
    private void loadBrands() {
        //判断网络
        if (Ap.isNetworkAvailable()) {
            loadingDialog.show();
        } else {
            ToastUtils.showToast(getString(R.string.plzchecknet));
            return;
        }
        //异步线程进行网络请求
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {

                    // The request carries the stored user id and ticket as id and token, plus plat
                    // 1. It is serialized with protobuf and posted as raw bytes to serviceurl plus
                    // "price/main.do".
                    EasyMoneyBuffer.PriceMainReq.Builder builder = EasyMoneyBuffer.PriceMainReq.newBuilder();
                    builder.setId(UserPreferences.getUserId());
                    builder.setToken(UserPreferences.getUserTicket());
                    builder.setPlat(1);
                    byte[] content = builder.build().toByteArray();

                    String returnString = Ap.httpPostProtobuf(getString(R.string.serviceurl) + "price/main.do", content);


                    // what 1 carries the reply string for parsing. what 2 is sent on an empty or
                    // null reply or on any exception, and it only makes PriceHandler show a
                    // network error toast.
                    if (!"".equals(returnString) && returnString != null) {
                        loadingDialog.dismiss();
                        Message msg = Message.obtain();
                        msg.what = 1;
                        msg.obj = returnString;
                        mHandler.sendMessage(msg);

                    } else {
                        loadingDialog.dismiss();
                        Message msg = Message.obtain();
                        msg.what = 2;
                        msg.obj = "";
                        mHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    loadingDialog.dismiss();
                    Log.e("MAINACTIVITY", "getRank 异常==" + e.getLocalizedMessage());
                    Message msg = Message.obtain();
                    msg.what = 2;
                    msg.obj = "";
                    mHandler.sendMessage(msg);
                }
            }
        }).start();
    }


    /**
     * Handles the worker thread's codes 1 and 2; any other code is ignored.
     */
    class PriceHandler extends Handler {
        public PriceHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    try {
                        // The reply string goes through Ap.hexToBytes before protobuf parsing. A
                        // parse failure falls to the catch below and shows the network error
                        // toast.
                        EasyMoneyBuffer.PriceMainRes priceMainRes = EasyMoneyBuffer.PriceMainRes.parseFrom(Ap.hexToBytes(msg.obj.toString()));
                        int stat = priceMainRes.getStat();
                        String mess = priceMainRes.getMess();
                        // Tabs are built only when stat equals Ap.successCode. Ap.errorCode is
                        // ignored, Ap.loginExpiredCode sends the user to login, and any other stat
                        // shows mess.
                        if (stat == Ap.successCode) {
                            // Example: two brands with three categories each give two tabs titled
                            // by brand name. Each OfferFragment receives a "CategoryEntity" list
                            // of three entries, each carrying that brand's id.
                            for (int i = 0; i < priceMainRes.getBrandsList().size(); i++) {
                                OfferFragment offerFragment = new OfferFragment();

                                List<EasyMoneyBuffer.Brand> brands = priceMainRes.getBrandsList();
                                if (brands != null && brands.size() > 0) {
                                    titles.add(brands.get(i).getName());
                                    fragments.add(offerFragment);
                                }

                                // Each category is tagged with its brand id through setBrandId.
                                // OfferDetailActivity later sends that value as brandsId.
                                ArrayList<CategoryEntity> categoryEntities = new ArrayList<>();
                                Bundle bundle = new Bundle();
                                categories = priceMainRes.getBrands(i).getCategoriesList();
                                for (int j = 0; j < categories.size(); j++) {
                                    CategoryEntity categoryEntity = new CategoryEntity(categories.get(j));
                                    categoryEntities.add(categoryEntity);
                                    categoryEntities.get(j).setBrandId(priceMainRes.getBrands(i).getId());
                                }


                                bundle.putParcelableArrayList("CategoryEntity", categoryEntities);
                                offerFragment.setArguments(bundle);
                            }
                            // Runs once, after all brands are added; setupWithViewPager then makes
                            // the TabLayout take its tabs and titles from the pager.
                            pagerAdapter.notifyDataSetChanged();
                            tabLayout.setupWithViewPager(viewPager);
                        } else if (stat == Ap.errorCode) {
                            // 该状态不做处理
                        } else if (stat == Ap.loginExpiredCode) {
                            Ap.kickToLogin();
                        } else {

                            if (mess == null || "".equals(mess)) {
                                AppUtils.showToast("网络出错");
                            } else {

                                showMessageDialog(mess, false);
                            }

                        }
                    } catch (InvalidProtocolBufferException e) {
                        e.printStackTrace();
                        AppUtils.showToast("网络出错");
                    }
                    break;
                case 2:
                    AppUtils.showToast("网络出错");
                    break;
            }
        }
    }

    /**
     * With isNetwork true, the cancel button is shown and confirm opens the network settings. With
     * false, there is a single confirm button that only dismisses.
     */
    private void showMessageDialog(String info, final boolean isNetwork) {
        // setContentView is called after show(), so the custom messagedialog layout replaces the
        // content the dialog installs when first shown. Its views are then looked up in that
        // window.
        alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.show();
        Window window = alertDialog.getWindow();
        window.setContentView(R.layout.messagedialog);
        TextView content_tv = (TextView) window.findViewById(R.id.content_tv);
        content_tv.setText(info);
        Button confirm_btn = (Button) window.findViewById(R.id.confirm_btn);
        Button cancle_btn = (Button) window.findViewById(R.id.cancle_btn);
        if (isNetwork) {
            cancle_btn.setVisibility(View.VISIBLE);
            confirm_btn.setText("设置网络");
        } else {
            cancle_btn.setVisibility(View.GONE);
            confirm_btn.setText("确认");
        }
        confirm_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNetwork) {
                    alertDialog.dismiss();
                    Ap.openNetworkSettings(OfferActivity.this);
                } else {
                    alertDialog.dismiss();
                }
            }
        });
        cancle_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * @param tabs   tab
     * @param left   左
     * @param right  右
     */
    public void setTabIndicatorPadding(TabLayout tabs, int left, int right) {
        // Reaches TabLayout's private "mTabStrip" field by reflection; a TabLayout class without
        // that field name keeps its tabs as they are.
        Class<?> tabLayoutClass = tabs.getClass();
        Field tabStrip = null;
        try {
            tabStrip = tabLayoutClass.getDeclaredField("mTabStrip");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            return;
        }
        tabStrip.setAccessible(true);
        LinearLayout ll_tab = null;
        try {
            ll_tab = (LinearLayout) tabStrip.get(tabs);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // left and right are in dp and are converted to pixels with the system display metrics,
        // truncated to int; for example 10 dp at a density of 2.0 gives 20 px.
        int start_offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, left, Resources.getSystem().getDisplayMetrics());
        int end_offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, right, Resources.getSystem().getDisplayMetrics());
        for (int i = 0; i < ll_tab.getChildCount(); i++) {
            View child = ll_tab.getChildAt(i);
            child.setPadding(0, 0, 0, 0);
            // Each tab view gets width 0 and weight 1, so all tabs share the strip's width
            // equally. Its inner padding is removed and the converted margins are set on both
            // sides.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1);
            params.leftMargin = start_offset;
            params.rightMargin = end_offset;
            child.setLayoutParams(params);
            child.invalidate();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key follows the same rule as the title bar's back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (fromMain) {
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
            }
            finish();

        }
        return super.onKeyDown(keyCode, event);
    }

    private void readIntentExtras() {
        // A missing "isMain" extra counts as false.
        fromMain = getIntent().getBooleanExtra("isMain", false);
    }


}
