/*
 * Covers the screens that list people and money: wealth records, fans, rankings and sales. Each
 * test seeds `server.state`, then opens the screen through `open`, which logs the given phone in
 * and stores that user's role as the app's user type. It then waits for the asynchronous fill.
 * ListView screens are read through `row`, which counts the header as position 0; LinearLayout
 * screens are read as child views.
 */
package com.fenbemex.goodmoney.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbemex.goodmoney.Activity.userless.CaiFuList;
import com.fenbemex.goodmoney.BackendTest;
import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.application.UserPreferences;
import com.fenbemex.goodmoney.server.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Wealth records, fans, rankings and sales. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest extends BackendTest {

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The list row at this position (the AutoListView's header is position 0). */
    private static View row(ListView list, int position) {
        // A null convertView makes the adapter inflate a fresh row each call. The view reflects
        // the current data but is not the one on screen, and clicking it runs that row's own click
        // handler.
        return list.getAdapter().getView(position, null, list);
    }

    private static <T extends Activity> T open(Class<T> screen, String phone) {
        State.User user = loggedIn(phone);
        // The role is stored as the user type before the screen is built, so the screen sees it
        // during setup.
        UserPreferences.setType(user.role);
        return Robolectric.buildActivity(screen).setup().get();
    }

    @Test
    public void wealthRecordsByTabAndPage() throws Exception {
        // `users.get(1)` is the account that logs in below as 13800000002.
        State.User user = server.state.users.get(1);
        for (int i = 1; i <= 11; i++) {
            server.state.addWealth(user, i, "签到", "签到奖励" + i);
        }
        final CaiFuList activity = open(CaiFuList.class, "13800000002");
        final ListView list = (ListView) activity.findViewById(R.id.lstv);
        // Twelve is the header, the ten newest of the eleven added records (11 down to 2) and a
        // load-more footer at position 11.
        await(() -> list.getAdapter().getCount() == 12);
        // Newest first, so record 11 is in the first row after the header.
        assertEquals("签到奖励11", text(row(list, 1), R.id.desc_tv));
        assertEquals("+11财富", text(row(list, 1), R.id.money_tv));

        row(list, 11).performClick(); // 加载更多
        // Load more appends the remaining two records and keeps the header and footer: header + 12
        // records + footer = 14. Position 12 is a seeded record older than the added ones.
        await(() -> list.getAdapter().getCount() == 14);
        assertEquals("参加活动：门店调研", text(row(list, 12), R.id.desc_tv));

        // 没有网络的刷新也结束，下一次刷新照常
        ConnectivityManager net = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The live NetworkInfo is kept so it can be put back after the offline refresh.
        NetworkInfo online = net.getActiveNetworkInfo();
        MessageSignTest.offline();
        row(list, 0).performClick();
        shadowOf(net).setActiveNetworkInfo(online);
        row(list, 0).performClick();
        // A refresh replaces the loaded pages, so the count drops back from 14 to the first page's
        // 12.
        await(() -> list.getAdapter().getCount() == 12);

        // 提现页没有记录
        activity.findViewById(R.id.tixian_rl).performClick();
        // A tab with no records hides the list and shows the no-data text instead.
        await(() -> activity.findViewById(R.id.nodata_tv).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void myFansNewestFirstAndNone() throws Exception {
        State.User fan = new State.User();
        fan.id = 1003;
        fan.name = "王五";
        fan.rtime = "2026-12-10";
        fan.wealth = 30;
        server.state.users.add(fan);
        State.Invite invite = new State.Invite();
        invite.uid = 1003;
        invite.inviter = 1001;
        // The invite makes the added user a fan of 1001, giving 1001 two fans.
        server.state.invites.add(invite);

        final MyFansActivity activity = open(MyFansActivity.class, "13800000001");
        final ViewGroup rows = (ViewGroup) activity.findViewById(R.id.ll);
        await(() -> rows.getChildCount() == 2);
        assertEquals("我的粉丝（2个）", text(activity.getWindow().getDecorView(), R.id.title_tv));
        assertEquals("王五", text(rows.getChildAt(0), R.id.name_tv));
        // The added fan is row 0, and its wealth of 30 is shown with the unit appended.
        assertEquals("30财富", text(rows.getChildAt(0), R.id.cf_tv));
        assertEquals("李四", text(rows.getChildAt(1), R.id.name_tv));

        // 没有邀请过人
        final MyFansActivity none = open(MyFansActivity.class, "13800000002");
        await(() -> none.findViewById(R.id.nodata_tv).getVisibility() == View.VISIBLE);
        assertEquals("我的粉丝（0个）", text(none.getWindow().getDecorView(), R.id.title_tv));
    }

    @Test
    public void rankingsByFansWealthAndStores() throws Exception {
        server.state.addWealth(server.state.users.get(0), 600, "活动", "活动奖励");
        server.state.addWealth(server.state.users.get(1), 1500, "活动", "活动奖励");
        final RankingActivity activity = open(RankingActivity.class, "13800000001");
        final ListView list = (ListView) activity.findViewById(R.id.list);
        final View me = activity.findViewById(R.id.me_rl);
        // The fans tab lists every user, so the expected count follows `server.state.users`.
        await(() -> list.getAdapter().getCount() == server.state.users.size());
        assertEquals("张三", text(row(list, 0), R.id.name_tv));
        assertEquals("1粉丝", text(me, R.id.cf_tv));

        activity.findViewById(R.id.tv2).performClick();
        // The header switches to the user's own wealth. 1200 after the added 600 means 600 before
        // it; likewise 1580 for the other user is 80 plus the added 1500.
        await(() -> text(me, R.id.cf_tv).equals("1200财富"));
        assertEquals("李四", text(row(list, 0), R.id.name_tv));
        assertEquals("1580财富", text(row(list, 0), R.id.cf_tv));
        // `rl3` only needs to be visible on the wealth tab.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl3).getVisibility());

        activity.findViewById(R.id.tv3).performClick();
        await(() -> text(me, R.id.name_tv).equals("南山数码店"));
        // The stores tab lists three stores, and the header shows the user's own store.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("1200财富", text(me, R.id.cf_tv));

        // 自己的店铺不在榜上（审核中）：表头不留上一页的名次
        server.state.stores.get(0).state = 0;
        // Going through the wealth tab first puts the user's own name in the header. The stores
        // tab must then clear it, rather than keep it, when the own store is missing.
        activity.findViewById(R.id.tv2).performClick();
        await(() -> text(me, R.id.name_tv).equals("张三"));
        activity.findViewById(R.id.tv3).performClick();
        await(() -> text(me, R.id.name_tv).isEmpty());
        // The store in state 0 is left out, so one fewer store is listed.
        assertEquals(2, list.getAdapter().getCount());

        // 在别处登录后令牌失效：回到登录界面
        server.state.users.get(0).token = "tok-new";
        activity.findViewById(R.id.tv1).performClick();
        // A cleared user id is the sign that the stale token logged the app out before it opened
        // the login screen.
        await(() -> UserPreferences.getUserId() == 0);
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(login.getBooleanExtra("isKick", false));
    }

    @Test
    public void salesNewestFirstAndNone() throws Exception {
        final SaleList activity = open(SaleList.class, "13800000001");
        final ViewGroup rows = (ViewGroup) activity.findViewById(R.id.ll);
        await(() -> rows.getChildCount() == 2);
        assertEquals("串号：860000000000029", text(rows.getChildAt(0), R.id.code_tv));
        // The price is shown with two decimals after the currency sign.
        assertEquals("¥2599.50", text(rows.getChildAt(0), R.id.price_tv));
        assertEquals("2026-11-12 14:05:00", text(rows.getChildAt(1), R.id.date_tv));
        assertEquals(View.GONE, activity.findViewById(R.id.nodata_tv).getVisibility());

        // 没有提交过销售凭证
        final SaleList none = open(SaleList.class, "13800000002");
        await(() -> none.findViewById(R.id.nodata_tv).getVisibility() == View.VISIBLE);
        // With no sales the list has no children, and only the no-data text is visible.
        assertEquals(0, ((ViewGroup) none.findViewById(R.id.ll)).getChildCount());
    }
}
