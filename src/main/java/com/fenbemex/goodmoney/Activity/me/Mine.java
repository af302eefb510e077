/*
 * Personal-section screen: it passes its own entry table to MainActivity.showEntries, which sets
 * the layout and builds the list. It then wires the title-bar back button to finish. The back
 * button is looked up after showEntries because that call sets the content view that contains it.
 */
package com.fenbemex.goodmoney.Activity.me;

import android.os.Bundle;
import android.view.View;

import com.fenbemex.goodmoney.Activity.BaseActivity;
import com.fenbemex.goodmoney.Activity.MyFansActivity;
import com.fenbemex.goodmoney.Activity.QuestionReportActivity;
import com.fenbemex.goodmoney.Activity.RankingActivity;
import com.fenbemex.goodmoney.Activity.SaleList;
import com.fenbemex.goodmoney.Activity.SettingActivity;
import com.fenbemex.goodmoney.Activity.ShowImageActivity;
import com.fenbemex.goodmoney.Activity.StoreRole;
import com.fenbemex.goodmoney.Activity.UserInfo;
import com.fenbemex.goodmoney.Activity.SignInRole;
import com.fenbemex.goodmoney.Activity.main.MainActivity;
import com.fenbemex.goodmoney.Activity.userless.CaiFuList;
import com.fenbemex.goodmoney.Activity.userless.CaiFu_Detail;
import com.fenbemex.goodmoney.R;

/**
 * 我的：个人相关功能的入口列表
 */
public class Mine extends BaseActivity {

    /**
     * Same three-column shape as MainActivity.entries: label, activity class and isMain extra.
     * Every row sends false, so none of these screens receive isMain true.
     */
    static final Object[][] entries = {
            {"个人资料", UserInfo.class, false},
            {"我的头像", ShowImageActivity.class, false},
            {"设置", SettingActivity.class, false},
            {"店铺管理", StoreRole.class, false},
            {"财富记录", CaiFuList.class, false},
            {"财富详情", CaiFu_Detail.class, false},
            {"我的粉丝", MyFansActivity.class, false},
            {"排行榜", RankingActivity.class, false},
            {"销售记录", SaleList.class, false},
            {"问题反馈", QuestionReportActivity.class, false},
            {"签到规则", SignInRole.class, false},
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.showEntries(this, "我的", entries);
        findViewById(R.id.im_titlebar_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
