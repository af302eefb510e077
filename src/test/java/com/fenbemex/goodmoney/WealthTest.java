/*
 * Robolectric tests for the wealth screens, driven against the backend stub server held by
 * BackendTest. Each test logs in a seeded phone with loggedIn, opens an activity with the
 * ProfileTest helpers, and clicks or types into views by id. Because replies arrive
 * asynchronously, every check of server-fed text waits in await first. Each test then asserts on
 * both the screen and server.state, so it covers what the app shows and what it sent.
 */
package com.fenbemex.goodmoney;

import static com.fenbemex.goodmoney.ProfileTest.camera;
import static com.fenbemex.goodmoney.ProfileTest.click;
import static com.fenbemex.goodmoney.ProfileTest.dialogText;
import static com.fenbemex.goodmoney.ProfileTest.dialogView;
import static com.fenbemex.goodmoney.ProfileTest.jpeg;
import static com.fenbemex.goodmoney.ProfileTest.open;
import static com.fenbemex.goodmoney.ProfileTest.popup;
import static com.fenbemex.goodmoney.ProfileTest.text;
import static com.fenbemex.goodmoney.ProfileTest.toast;
import static com.fenbemex.goodmoney.ProfileTest.type;
import static com.fenbemex.goodmoney.ProfileTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.fenbemex.goodmoney.Activity.TiXian;
import com.fenbemex.goodmoney.Activity.TiXianSuccess;
import com.fenbemex.goodmoney.Activity.me.caifu.AccountManagerActivity;
import com.fenbemex.goodmoney.Activity.me.caifu.ImproveInfo;
import com.fenbemex.goodmoney.Activity.me.caifu.WealthActivity;
import com.fenbemex.goodmoney.application.UserPreferences;
import com.fenbemex.goodmoney.server.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Wealth, payout account, binding it, withdrawal. */
@RunWith(RobolectricTestRunner.class)
public class WealthTest extends BackendTest {

    /** Picks a year and month in the date picker's dialog and confirms. */
    static void pickMonth(int year, int month) {
        // This relies on the dialog's layout: the content's first child is a LinearLayout whose
        // first child holds the year and month NumberPickers in that order, and whose second child
        // is the confirm control. If that layout changes, these casts fail.
        Dialog dialog = ShadowDialog.getLatestDialog();
        LinearLayout root = (LinearLayout) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        ((NumberPicker) ((ViewGroup) root.getChildAt(0)).getChildAt(0)).setValue(year);
        ((NumberPicker) ((ViewGroup) root.getChildAt(0)).getChildAt(1)).setValue(month);
        // performClick runs the dialog's own confirm listener, as a tap would, so the screen
        // reloads for the chosen month.
        root.getChildAt(1).performClick();
    }

    @Test
    public void wealthTotalsAndMonthList() throws Exception {
        State.User u = loggedIn("13800000001");
        // The record is dated June 2025, so it must appear in the June list and be absent from
        // May.
        server.state.addWealth(u, 500, "活动", "参加活动：夏季促销").time = "2025-06-10 10:00:00";
        final WealthActivity wealth = open(WealthActivity.class);
        await(() -> text(wealth, R.id.caifushu_tv).equals("1000") && text(wealth, R.id.intro_tv).startsWith("目前"));
        // The percentage uses integer division, (n - 1) * 100 / n for n users; for example, 3
        // users gives 200 / 3 = 66. It is computed from server.state, so adding seeded users does
        // not break the expected string.
        assertEquals("目前客官您在该平台已获取1100财富，击败了" + (server.state.users.size() - 1) * 100 / server.state.users.size() + "%的用户", text(wealth, R.id.intro_tv));
        settle();
        click(wealth, R.id.date_iv);
        pickMonth(2025, 5);
        // The month label pads to two digits ("05"). May has no records, so income is 0 and the
        // list stays empty.
        await(() -> text(wealth, R.id.date_tv).equals("2025年05月") && text(wealth, R.id.money_tv).startsWith("收入0"));
        assertEquals(0, ((ViewGroup) wealth.findViewById(R.id.list_ll)).getChildCount());
        click(wealth, R.id.date_iv);
        pickMonth(2025, 6);
        // This waits on the row count rather than the label, because the list is rebuilt only
        // after the month's reply arrives.
        await(() -> ((ViewGroup) wealth.findViewById(R.id.list_ll)).getChildCount() == 1);
        View row = ((ViewGroup) wealth.findViewById(R.id.list_ll)).getChildAt(0);
        assertEquals("参加活动：夏季促销", ((android.widget.TextView) row.findViewById(R.id.desc_tv)).getText().toString());
        assertEquals("+500财富", ((android.widget.TextView) row.findViewById(R.id.money_tv)).getText().toString());
        // The label separates income and expense with non-breaking spaces; they are replaced so
        // the comparison can use plain spaces.
        assertEquals("收入500财富    支出0财富", text(wealth, R.id.money_tv).replace('\u00a0', ' '));
    }

    @Test
    public void payoutAccountAndReviewState() throws Exception {
        loggedIn("13800000001");
        WealthActivity wealth = open(WealthActivity.class);
        click(wealth, R.id.bind_tv);
        // The intent the click started is passed to open, so the account screen gets the same
        // extras it would on a device.
        final AccountManagerActivity account = open(AccountManagerActivity.class, shadowOf(wealth).getNextStartedActivity());
        // This user has a payout account on the server: the screen shows it as bound, hides the
        // bind row and stores auth status 3.
        await(() -> account.findViewById(R.id.status_yes).getVisibility() == View.VISIBLE);
        assertEquals("zhangsan@alipay.example", text(account, R.id.text_account));
        assertEquals(View.GONE, account.findViewById(R.id.Linear_band).getVisibility());
        assertEquals(3, UserPreferences.getAuthStatus());

        // The second user has no payout account, so auth status becomes 1 and the bind row leads
        // to ImproveInfo.
        loggedIn("13800000002");
        final AccountManagerActivity none = open(AccountManagerActivity.class);
        await(() -> UserPreferences.getAuthStatus() == 1);
        assertEquals(View.VISIBLE, none.findViewById(R.id.Linear_band).getVisibility());
        click(none, R.id.Linear_band);
        assertEquals(ImproveInfo.class.getName(), shadowOf(none).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bindPayoutAccountWithIdPhotos() throws Exception {
        loggedIn("13800000002");
        final ImproveInfo improve = open(ImproveInfo.class);
        click(improve, R.id.wx_rl);
        assertEquals("微信账号：", text(improve, R.id.acc_tv));
        type(improve, R.id.name_et, "李四");
        type(improve, R.id.acc_et, "lisi_wx");
        // Confirming without ID photos is refused with a toast before anything is sent.
        click(improve, R.id.confirm_btn);
        await(() -> toast("请上传身份证照片"));
        // The album answers without a picture: nothing to decode, as on a device.
        org.robolectric.shadows.ShadowBitmapFactory.setAllowInvalidImageData(false);
        click(improve, R.id.iden1_rl);
        popup(R.id.album_btn);
        // RESULT_OK with an empty Intent carries no data Uri, so the upload fails and the failure
        // toast appears.
        shadowOf(improve).receiveResult(shadowOf(improve).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        await(() -> toast("上传失败，请重试。"));
        click(improve, R.id.iden1_rl);
        popup(R.id.capture_btn);
        camera(improve);
        await(() -> toast("上传成功"));
        // Toasts are cleared so the next wait for "上传成功" cannot pass on the front photo's earlier
        // toast.
        org.robolectric.shadows.ShadowToast.reset();
        click(improve, R.id.iden2_rl);
        popup(R.id.album_btn);
        Intent pick = shadowOf(improve).getNextStartedActivityForResult().intent;
        File photo = jpeg(new File(RuntimeEnvironment.getApplication().getFilesDir(), "gallery/back.jpg"));
        long size = photo.length();
        shadowOf(improve).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        await(() -> toast("上传成功"));
        // The picked file keeps its size, so uploading must not rewrite the user's gallery file in
        // place.
        assertEquals(size, photo.length());
        click(improve, R.id.confirm_btn);
        await(improve::isFinishing);
        assertEquals("com.fenbemex.goodmoney.Activity.BindPhone", shadowOf(improve).getNextStartedActivity().getComponent().getClassName());
        // The WeChat id is stored in the alipay field, and a newly submitted account has astate 2.
        // The test checks this, unlike the seeded account, which shows status 3.
        State.PayoutAccount account = server.state.payoutAccount(1002);
        assertEquals("lisi_wx", account.alipay);
        assertEquals(2, account.astate);
        assertTrue(account.fpic.startsWith("http://127.0.0.1:18080/files/") && account.bpic.startsWith("http://127.0.0.1:18080/files/"));
    }

    @Test
    public void withdrawTakesWealthAndShowsReceipt() throws Exception {
        loggedIn("13800000001");
        // The account screen is opened first and the test waits for auth status 3 to be stored, so
        // the wealth screen starts with the bound state already in UserPreferences.
        open(AccountManagerActivity.class);
        await(() -> UserPreferences.getAuthStatus() == 3);
        final WealthActivity wealth = open(WealthActivity.class);
        settle();
        click(wealth, R.id.tixian_btn);
        // The request intent is kept so that TiXian's result can be handed back to the wealth
        // screen at the end.
        Intent ask = shadowOf(wealth).getNextStartedActivityForResult().intent;
        TiXian tixian = open(TiXian.class, ask);
        assertEquals("目前最多可兑换财富值500", text(tixian, R.id.max_tv));
        // 600 is above the 500 maximum, so the confirm is refused with a toast at once and no
        // request is sent.
        type(tixian, R.id.money_et, "600");
        click(tixian, R.id.confirm_btn);
        assertTrue(toast("提现金额不能超过账户当前余额！"));
        type(tixian, R.id.money_et, "300");
        assertEquals("￥ 3", text(tixian, R.id.money_tv));
        click(tixian, R.id.confirm_btn);
        await(() -> dialogText().startsWith("提现申请已提交"));
        // The server took 500 - 300 = 200 and appended a -300 record, and the app cached the new
        // balance.
        assertEquals(200, user(1001).wealth);
        assertEquals(-300, server.state.wealthRecords.get(server.state.wealthRecords.size() - 1).amount);
        assertEquals(200, UserPreferences.getWealth());
        dialogView(R.id.confirm_btn).performClick();
        TiXianSuccess receipt = open(TiXianSuccess.class, shadowOf(tixian).getNextStartedActivity());
        assertEquals("提现金额：￥300.00", text(receipt, R.id.price_tv));
        assertEquals("消耗财富值：300", text(receipt, R.id.point_tv));
        assertTrue(tixian.isFinishing());
        // Robolectric does not pass results between activities, so the test hands TiXian's result
        // code back with the saved request; the wealth screen then reloads and shows 200.
        shadowOf(wealth).receiveResult(ask, shadowOf(tixian).getResultCode(), null);
        await(() -> text(wealth, R.id.caifushu_tv).equals("200"));
    }
}
