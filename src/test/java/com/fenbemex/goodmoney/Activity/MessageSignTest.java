/*
 * Exercises the message, daily sign-in, main web page and value-added service screens under
 * Robolectric, against the in-process back end that BackendTest provides. Each test first edits
 * `server.state`, or changes it between steps, and logs a user in with `loggedIn`. It then builds
 * an activity and polls with `await` until the asynchronous reply has reached the views. Only
 * after that does it check views, toasts, dialogs, `UserPreferences` and the server's state. The
 * static helpers are shared: `text` reads a TextView, and `offline` removes the network so screens
 * take their no-connection branch, which PeopleTest reuses.
 */
package com.fenbemex.goodmoney.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenbemex.goodmoney.Activity.main.BlackScienceActivity;
import com.fenbemex.goodmoney.Activity.main.ChouActivity;
import com.fenbemex.goodmoney.Activity.main.MainActivity;
import com.fenbemex.goodmoney.Activity.main.ZhiNengActivity;
import com.fenbemex.goodmoney.Activity.sign.SignIn;
import com.fenbemex.goodmoney.BackendTest;
import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.Service.CheckNewMSGService;
import com.fenbemex.goodmoney.application.UserPreferences;
import com.fenbemex.goodmoney.server.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;

/** Notifications, the new-message check, daily sign-in, the main pages, value-added services. */
@RunWith(RobolectricTestRunner.class)
public class MessageSignTest extends BackendTest {

    /**
     * The found view is cast to TextView, so a wrong id or a non-text view throws and fails the
     * test at that step.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void offline() {
        Application app = RuntimeEnvironment.getApplication();
        // A null active network is what the screens treat as no connection. It stays in force for
        // the rest of the test unless a caller puts the old NetworkInfo back, as PeopleTest does.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void notificationsShowByTabAreStoredOnceAndOpenInDetail() throws Exception {
        loggedIn("13800000001");
        MsgActivity activity = Robolectric.buildActivity(MsgActivity.class).setup().get();
        LinearLayout list = (LinearLayout) activity.findViewById(R.id.ll);
        // The list is filled from an asynchronous reply, so the count is polled. The two rows are
        // what the server holds for the first tab.
        await(() -> list.getChildCount() == 2);
        assertEquals("您提现的100点财富值已转入支付宝账户", text(list.getChildAt(0), R.id.tv));

        // The notice is added after the first load, so it can only appear when the second tab asks
        // the server again.
        State.Notice notice = new State.Notice();
        notice.type = 2;
        notice.title = "双十二活动";
        notice.desc = "双十二门店活动开始报名";
        server.state.notices.add(notice);
        activity.findViewById(R.id.huodong_tv).performClick();
        // The count alone is already 2 from the first tab. The first row's text is what proves the
        // second tab's reply has arrived.
        await(() -> list.getChildCount() == 2 && text(list.getChildAt(0), R.id.tv).equals(notice.desc));
        // Four stored is the first tab's two plus the second tab's two, each kept once although
        // both tabs were fetched.
        assertEquals(4, UserPreferences.getNotifications().size());

        list.getChildAt(0).performClick();
        // The intent MsgActivity started on the row click is replayed into MsgDetail, so the
        // detail reads exactly the extras the app passed.
        View detail = Robolectric.buildActivity(MsgDetail.class, shadowOf(activity).getNextStartedActivity())
                .setup().get().getWindow().getDecorView();
        assertEquals("双十二活动", text(detail, R.id.title_tv));
        assertEquals(notice.desc, text(detail, R.id.content_tv));

        // Offline, a tab shows what is stored and asks to check the network.
        offline();
        activity.findViewById(R.id.caifu_tv).performClick();
        // Idling the main looper runs the queued offline branch, so the toast exists before the
        // assertions read it.
        shadowOf(Looper.getMainLooper()).idle();
        // Still two rows: offline, the tab is filled from stored notifications instead of being
        // cleared.
        assertEquals(2, list.getChildCount());
        assertEquals(activity.getString(R.string.plzchecknet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newMessageCheckSetsTheFlagThatMsgActivityClears() throws Exception {
        State.User user = loggedIn("13800000001");
        // `startCommand(0, 1)` delivers flags 0 and start id 1. The check itself runs
        // asynchronously, so the flag is polled.
        CheckNewMSGService service = Robolectric.buildService(CheckNewMSGService.class).create().startCommand(0, 1).get();
        await(UserPreferences::hasNewMsg);
        assertEquals(3, UserPreferences.getNotifications().size());

        MsgActivity activity = Robolectric.buildActivity(MsgActivity.class).setup().get();
        // Building MsgActivity clears the new-message flag during setup, so this holds without
        // waiting.
        assertFalse(UserPreferences.hasNewMsg());
        await(() -> ((LinearLayout) activity.findViewById(R.id.ll)).getChildCount() == 2);

        // The session is lost: the next check stops the service and sets no flag.
        user.token = "tok-elsewhere";
        // Advancing the looper by one INTERVAL fires the next scheduled check. The server-side
        // token was changed just before, so that check finds the stored ticket stale.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CheckNewMSGService.INTERVAL));
        await(() -> shadowOf(service).isStoppedBySelf());
        assertFalse(UserPreferences.hasNewMsg());
    }

    @Test
    public void signingTodayAddsWealthAndOpensTheSevenDayChest() throws Exception {
        State.User user = loggedIn("13800000001");
        Calendar now = Calendar.getInstance();
        int today = now.get(Calendar.DAY_OF_MONTH);
        // The loop signs six days of this month and skips today, so today's click makes the
        // seventh. `day` advances every pass and `n` only when a day is recorded. For example,
        // with today being 3, days 1, 2, 4, 5, 6 and 7 get signed.
        for (int day = 1, n = 0; n < 6; day++) {
            if (day != today) {
                State.SignDay signed = new State.SignDay();
                signed.uid = user.id;
                // The day is the current `yyyy-MM-` prefix joined to a two-digit day, so day 4
                // becomes the prefix followed by `04`.
                signed.day = new SimpleDateFormat("yyyy-MM-").format(now.getTime()) + String.format("%02d", day);
                server.state.signIns.add(signed);
                n++;
            }
        }
        server.state.signWealth = 15;
        SignIn activity = Robolectric.buildActivity(SignIn.class).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.record_gridView);
        ImageView chest = (ImageView) activity.findViewById(R.id.chest1_iv);
        await(() -> grid.getAdapter() != null);
        // With only six signed days the seven-day chest must not be clickable yet.
        assertFalse(chest.isEnabled());

        // Grid position is `today - 1` because day 1 sits at position 0. `getView` with a null
        // convertView builds a fresh cell each call.
        grid.getAdapter().getView(today - 1, null, grid).performClick();
        await(() -> "签到成功！获得财富值15".equals(ShadowToast.getTextOfLatestToast()));
        // The cell is built again after the reply, so the visible sign mark shows the adapter's
        // data changed, not just the clicked view.
        assertEquals(View.VISIBLE, grid.getAdapter().getView(today - 1, null, grid).findViewById(R.id.sign_iv).getVisibility());
        assertTrue(chest.isEnabled());

        chest.performClick();
        await(() -> "恭喜！获得财富值20".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.drawable.chestone_open, shadowOf(chest.getDrawable()).getCreatedFromResId());
        assertFalse(chest.isEnabled());
        // 535 is the seeded wealth plus 15 for signing and 20 from the chest, so the seed must be
        // 500.
        assertEquals(535, user.wealth);

        // Signing twice: the server's message.
        grid.getAdapter().getView(today - 1, null, grid).performClick();
        // A second sign-in on the same day is refused by the server, and the refusal is shown in a
        // dialog rather than a toast.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("今天已经签到过了，明天再来吧",
                text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), R.id.content_tv));
        assertEquals(535, user.wealth);
    }

    @Test
    public void mainPagesOpenTheirWebPagesAndTheLotteryGrid() {
        BlackScienceActivity black = Robolectric.buildActivity(BlackScienceActivity.class,
                new Intent().putExtra("isMain", true)).setup().get();
        assertEquals("https://articles.example/s?idx=1",
                shadowOf((WebView) black.findViewById(R.id.activity_weview)).getLastLoadedUrl());
        black.findViewById(R.id.im_titlebar_left).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(black).getNextStartedActivity().getComponent().getClassName());
        assertTrue(black.isFinishing());

        ChouActivity chou = Robolectric.buildActivity(ChouActivity.class).setup().get();
        chou.findViewById(R.id.im_titlebar_left).performClick();
        // Without that extra, ChouActivity's back button only finishes and starts nothing.
        assertNull(shadowOf(chou).getNextStartedActivity());
        assertTrue(chou.isFinishing());

        ChouJiangActivity lottery = Robolectric.buildActivity(ChouJiangActivity.class).setup().get();
        assertEquals(10, ((GridView) lottery.findViewById(R.id.ngv_choujiang)).getAdapter().getCount());

        // Offline, the page is not loaded and the user is asked to check the network.
        offline();
        ZhiNengActivity zhiNeng = Robolectric.buildActivity(ZhiNengActivity.class).setup().get();
        // The activity is built after `offline()`, and idling lets its no-network branch post the
        // toast instead of loading the page.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf((WebView) zhiNeng.findViewById(R.id.activity_weview)).getLastLoadedUrl());
        assertEquals(zhiNeng.getString(R.string.plzchecknet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void valueAddedServicesListOpenCountAViewAndAWish() throws Exception {
        // A lost session sends the user to log in.
        UserPreferences.setUserTicket("tok-stale");
        // The stale ticket makes the list request come back as a lost session. The login screen is
        // then started from the application context, so the wait polls the application's shadow,
        // not the activity's.
        Robolectric.buildActivity(ValueAdded_Service.class).setup();
        Intent[] kick = new Intent[1];
        // A one-element array carries the intent out of the lambda, since a local captured by a
        // lambda must be effectively final.
        await(() -> (kick[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertTrue(kick[0].getBooleanExtra("isKick", false));

        loggedIn("13800000001");
        ValueAdded_Service activity = Robolectric.buildActivity(ValueAdded_Service.class).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.gridview);
        await(() -> grid.getAdapter() != null);
        assertEquals(3, grid.getAdapter().getCount());
        View cell = grid.getAdapter().getView(1, null, grid);
        assertEquals("碎屏险", text(cell, R.id.tv));
        cell.performClick();
        StageService page = Robolectric.buildActivity(StageService.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        View root = page.getWindow().getDecorView();
        assertEquals("手机碎屏保险", text(root, R.id.title_tv));
        // The page shows 5 viewers while the server's count becomes 6 below: the page shows the
        // number from before its own visit was counted.
        assertEquals("浏览人数：5", text(root, R.id.viewcount_tv));
        assertEquals("我很期待（0）", text(root, R.id.hope_btn));
        await(() -> server.state.increments.get(1).count == 6);

        root.findViewById(R.id.hope_btn).performClick();
        await(page::isFinishing);
        assertEquals("提交成功! 感谢您的反馈。", ShadowToast.getTextOfLatestToast());
        // The wish is counted on the server under key 2, and the page closes itself with a thanks
        // toast.
        assertEquals(1, server.state.wishCount(2));

        // A service withdrawn meanwhile, its page closed before the reply: no dialog on the closed page.
        server.state.increments.remove(0);
        // The grid still shows the removed service because its adapter was filled before the
        // removal.
        grid.getAdapter().getView(0, null, grid).performClick();
        // Building and finishing the page while holding the server's monitor means its request
        // cannot be answered until after `finish()`.
        synchronized (server) { // the server answers only once the page is closed
            Robolectric.buildActivity(StageService.class, shadowOf(activity).getNextStartedActivity()).setup().get().finish();
        }
        // The "read" log line with the not-found reply proves the answer did arrive. Only then
        // does the absence of a dialog show that the closed page was skipped.
        await(() -> ShadowLog.getLogsForTag("read").stream().anyMatch(item -> item.msg.contains("该服务不存在")));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        activity.findViewById(R.id.feedback_tv).performClick();
        Intent hope = shadowOf(activity).getNextStartedActivity();
        // Feedback opens FeedBackActivity in its `isHope` mode, checked by the class-name suffix
        // and the extra.
        assertTrue(hope.getComponent().getClassName().endsWith(".FeedBackActivity") && hope.getBooleanExtra("isHope", false));
    }
}
