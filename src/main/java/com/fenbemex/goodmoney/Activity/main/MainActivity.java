/*
 * Home screen listing feature entries, each opening an activity. A table is a set of rows of
 * {label, activity class, isMain flag}. The static showEntries builds the list from column 0 and,
 * on a tap, launches the class in column 1 with column 2 as the boolean "isMain" extra. Mine
 * reuses showEntries with its own table, so every table must keep this three-column shape.
 * onCreate also hides the back button and starts CheckNewMSGService.
 */
package com.fenbemex.goodmoney.Activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbemex.goodmoney.Activity.BaseActivity;
import com.fenbemex.goodmoney.Activity.ChouJiangActivity;
import com.fenbemex.goodmoney.Activity.HuoDong_Main;
import com.fenbemex.goodmoney.Activity.MsgActivity;
import com.fenbemex.goodmoney.Activity.ValueAdded_Service;
import com.fenbemex.goodmoney.Activity.baojia.OfferActivity;
import com.fenbemex.goodmoney.Activity.sign.SignIn;
import com.fenbemex.goodmoney.Service.CheckNewMSGService;
import com.fenbemex.goodmoney.Activity.ProductResearch;
import com.fenbemex.goodmoney.Activity.me.Mine;
import com.fenbemex.goodmoney.Activity.me.caifu.WealthActivity;

import com.fenbemex.goodmoney.Activity.touch.Yichujifa;
import com.fenbemex.goodmoney.R;

/**
 * 首页：各功能的入口列表
 */
public class MainActivity extends BaseActivity {

    /** 入口：名称、界面、是否带 isMain（带的界面返回时回到首页） */
    static final Object[][] entries = {
            {"活动领奖", HuoDong_Main.class, true},
            {"消息", MsgActivity.class, true},
            {"我的财富", WealthActivity.class, true},
            {"增值服务", ValueAdded_Service.class, true},
            {"报价", OfferActivity.class, true},
            {"抽奖活动", ChouActivity.class, true},
            {"黑科技", BlackScienceActivity.class, true},
            {"智能生活", ZhiNengActivity.class, true},
            {"每日签到", SignIn.class, false},
            {"幸运抽奖", ChouJiangActivity.class, false},
            {"产品研究", ProductResearch.class, false},
            {"一触即发", Yichujifa.class, true},
            {"我的", Mine.class, false},
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showEntries(this, "首页", entries);
        // INVISIBLE rather than GONE keeps the button's space in the title bar. The home screen
        // has nothing to go back to.
        findViewById(R.id.im_titlebar_left).setVisibility(View.INVISIBLE);
        // Runs on every creation of the home screen. If the service is already running, Android
        // delivers another start request instead of creating a second instance.
        startService(new Intent(this, CheckNewMSGService.class));
    }

    /** 显示入口列表，点击打开对应界面 */
    public static void showEntries(final BaseActivity activity, String title, final Object[][] entries) {
        // Sets the layout for the caller, so any views the caller looks up afterwards, such as the
        // title-bar back button, must exist in entrylist.
        activity.setContentView(R.layout.entrylist);
        ((TextView) activity.findViewById(R.id.title_tv)).setText(title);
        // Labels are taken from column 0 in table order, so list position i maps straight back to
        // entries[i] in the click handler.
        String[] names = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            names[i] = (String) entries[i][0];
        }
        ListView list = (ListView) activity.findViewById(R.id.entry_lv);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The casts assume each row holds a Class at index 1 and a Boolean at index 2. A
                // row of another shape throws ClassCastException on tap. For example, tapping
                // position 8 of the home table starts SignIn with isMain false.
                activity.startActivity(new Intent(activity, (Class<?>) entries[position][1])
                        .putExtra("isMain", (Boolean) entries[position][2]));
            }
        });
    }
}
