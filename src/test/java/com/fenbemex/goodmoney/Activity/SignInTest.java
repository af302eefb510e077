/*
 * Covers launch and every way of signing in. That includes welcome routing and the update check,
 * the guide, and login by password, WeChat, QQ or invite code. It also covers SMS registration,
 * plain or with a profile chosen through wheel pickers, a password reset, a lost session, and the
 * entry lists of the main screens. The static helpers are shared by the tests, and
 * `assertTokenNotLogged` scans every log line for the stored session ticket. Some tests stop the
 * server and set `server` to null to drive the network-failure branches.
 */
package com.fenbemex.goodmoney.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbemex.goodmoney.BackendTest;
import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.Activity.main.MainActivity;
import com.fenbemex.goodmoney.Activity.me.Mine;
import com.fenbemex.goodmoney.application.Ap;
import com.fenbemex.goodmoney.application.UserPreferences;
import com.fenbemex.goodmoney.server.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Start and every way in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends BackendTest {

    /**
     * `setText` fills the field directly, without key events.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** Waits for the screen to open the next one, and returns its intent. */
    static Intent next(final Activity a) throws Exception {
        // `peek` leaves the intent queued so the wait does not consume it. `get` then removes it,
        // so a later `next` only sees starts made after this one.
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    static void awaitToast(final String text) throws Exception {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Depth-first search for a TextView with exactly this text. A match whose `performClick`
     * returns false, meaning no listener, does not stop the search, so a later sibling with the
     * same text can still be clicked.
     */
    static boolean clickText(android.view.View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.performClick();
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            if (clickText(((android.view.ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    static String dialogText() {
        // This needs an alert dialog to have been shown; with none, the chained call throws.
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.content_tv)).getText().toString();
    }

    /** The session token of the login just made is in no log line, as text or as reply bytes. */
    static void assertTokenNotLogged() {
        String token = UserPreferences.getUserTicket(), hex = "";
        for (byte b : token.getBytes()) {
            // Each byte becomes two lowercase hex digits in the default charset. For example, a
            // ticket of `ab` becomes `6162`, which catches a logged reply body as well as the
            // plain text.
            hex += String.format("%02x", b);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The log line itself is the failure message, so a failure shows which line leaked the
            // ticket.
            assertFalse(item.msg, item.msg.contains(token) || item.msg.contains(hex));
        }
    }

    @Test
    public void launchShowsTheVersionAndRoutesAfterThreeSeconds() throws Exception {
        WelcomeActivity first = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals("版本号：1.0.0", ((TextView) first.findViewById(R.id.tv_versionName)).getText().toString());
        // The route to the next screen runs after a three-second delay, so the looper is advanced
        // by exactly that. A first launch goes to the guide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(GuideActivity.class.getName(), next(first).getComponent().getClassName());

        UserPreferences.setGuided(true);
        WelcomeActivity guided = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Once guided but not logged in, launch goes to LoginActivity.
        assertEquals(LoginActivity.class.getName(), next(guided).getComponent().getClassName());

        loggedIn("13800000001");
        WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // A stored login sends launch straight to MainActivity.
        assertEquals(MainActivity.class.getName(), next(again).getComponent().getClassName());
    }

    @Test
    public void newerVersionOffersTheUpdateAndAFailedCheckToasts() throws Exception {
        // A server version above the app's 1.0.0 makes the welcome screen offer an update.
        server.state.packages.get(0).version = "1.2.0";
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog update = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Five seconds pass with no navigation: the update dialog holds back the three-second
        // route.
        assertNull(shadowOf(activity).peekNextStartedActivity());
        update.findViewById(R.id.btn).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The update button opens the package path from the server with ACTION_VIEW.
        assertEquals(server.state.packages.get(0).packagePath, view.getDataString());

        server.stop();
        server = null;
        WelcomeActivity offline = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // With the server stopped, the version check fails with a toast. Launch still routes after
        // three seconds, and to the guide, because this test never set guided.
        awaitToast("网络错误");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(GuideActivity.class.getName(), next(offline).getComponent().getClassName());
    }

    @Test
    public void guideMarksTheUserGuidedAndGoesOn() throws Exception {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        // The register button marks the user guided, opens registration and finishes the guide.
        click(guide, R.id.reg_btn);
        assertTrue(UserPreferences.isGuided());
        assertEquals(RegisterActivity.class.getName(), next(guide).getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void passwordLoginStoresTheProfile() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.username_et, "13800000001");
        click(login, R.id.login_btn);
        // With no password the field gets a shake animation, and login does not proceed.
        assertNotNull(login.findViewById(R.id.pass_et).getAnimation());

        type(login, R.id.pass_et, "wrong1");
        click(login, R.id.login_btn);
        awaitToast("手机号或密码错误");

        type(login, R.id.pass_et, "123456");
        click(login, R.id.login_btn);
        assertEquals(MainActivity.class.getName(), next(login).getComponent().getClassName());
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        State.User user = server.findUser("13800000001");
        assertTrue(UserPreferences.isLogin());
        // The stored ticket must equal the token the server issued, and the profile fields come
        // from the same login reply.
        assertEquals(user.token, UserPreferences.getUserTicket());
        assertEquals(1001, UserPreferences.getUserId());
        assertEquals(1, UserPreferences.getGender());
        assertEquals("101001", UserPreferences.getInviteCode());
        assertTokenNotLogged();

        // The server unreachable: the failure is toasted and the waiting dialog closes.
        server.stop();
        server = null;
        LoginActivity offline = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(offline, R.id.username_et, "13800000001");
        type(offline, R.id.pass_et, "123456");
        click(offline, R.id.login_btn);
        // Any toast other than the success text means the failure was reported. The loading
        // dialog, read through its field, must then be closed.
        await(() -> !"登录成功".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(offline.loadingDialog.isShowing());
    }

    @Test
    public void weChatAndQqLoginFindOrCreateTheAccount() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        int users = server.state.users.size();
        click(login, R.id.weixinlogin_iv);
        assertEquals(MainActivity.class.getName(), next(login).getComponent().getClassName());
        int wechatId = UserPreferences.getUserId();
        // The first WeChat login creates exactly one account, named from the WeChat profile.
        assertEquals(users + 1, server.state.users.size());
        assertEquals("微信用户", UserPreferences.getUserName());

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(again, R.id.weixinlogin_iv);
        next(again);
        // Logging in again with WeChat finds the same account instead of creating another.
        assertEquals(wechatId, UserPreferences.getUserId());
        click(again, R.id.qqlogin_iv);
        next(again);
        // QQ creates a second account, and its gender 2 becomes the stored profile.
        assertEquals(users + 2, server.state.users.size());
        assertEquals(2, UserPreferences.getGender());
        assertTokenNotLogged();
    }

    @Test
    public void inviteCodeLogin() throws Exception {
        CodeLogin login = Robolectric.buildActivity(CodeLogin.class).setup().get();
        click(login, R.id.login_btn);
        // An empty code is rejected locally with a toast.
        awaitToast("请输入邀请码");
        type(login, R.id.code_et, "999");
        click(login, R.id.login_btn);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // An unknown code comes back from the server and is shown in a dialog.
        assertEquals("邀请码不存在", dialogText());
        type(login, R.id.code_et, "101002");
        click(login, R.id.login_btn);
        Intent main = next(login);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // An invite-code login passes `isCode` on to MainActivity.
        assertTrue(main.getBooleanExtra("isCode", false));
        assertEquals(1002, UserPreferences.getUserId());
        assertTokenNotLogged();
    }

    @Test
    public void registerWithAnSmsCode() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        click(register, R.id.agreement_tv);
        assertEquals(RegProtocol.class.getName(), next(register).getComponent().getClassName());
        type(register, R.id.username_et, "2390000000");
        click(register, R.id.getcaptcha_btn);
        // A ten-digit number fails the phone check before any code is requested.
        awaitToast(register.getString(R.string.plzinputrightphoneno));

        type(register, R.id.username_et, "13900000001");
        click(register, R.id.getcaptcha_btn);
        awaitToast("验证码发送成功");
        // The captcha button stays disabled after a code is sent.
        assertFalse(register.findViewById(R.id.getcaptcha_btn).isEnabled());
        // SMS codes are keyed by phone plus a suffix: `:0` for registration here, `:1` for the
        // reset below.
        type(register, R.id.captcha_et, server.state.smsCodes.get("13900000001:0"));
        type(register, R.id.pass_et, "abc123");
        type(register, R.id.icode_et, "101001");
        click(register, R.id.reg_btn);
        // With the agreement box unchecked, registration stops with a toast.
        awaitToast(register.getString(R.string.needagreement));

        click(register, R.id.agreement_iv);
        click(register, R.id.reg_btn);
        assertEquals(MainActivity.class.getName(), next(register).getComponent().getClassName());
        State.User user = server.findUser("13900000001");
        // The server stores the MD5 of the password produced by `Ap.md5`, not the password itself.
        assertEquals(Ap.md5("abc123"), user.pwd);
        assertEquals(1, user.role);
        // The invite code 101001 belongs to user 1001, so the new invite record names 1001 as
        // inviter.
        assertEquals(1001, server.state.invites.get(server.state.invites.size() - 1).inviter);
        assertTrue(UserPreferences.isLogin());
        assertEquals("13900000001", UserPreferences.getPhone());
        assertEquals(user.token, UserPreferences.getUserTicket());
    }

    @Test
    public void forgottenPasswordIsResetByPhoneAndCode() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.forgotpass_ll);
        Intent forgot = next(login);
        ForgotPass reset = Robolectric.buildActivity(ForgotPass.class, forgot).setup().get();
        type(reset, R.id.username_et, "13800000002");
        click(reset, R.id.getcaptcha_btn);
        awaitToast("验证码发送成功");
        // The typed code is chosen to differ from the real one: 111111 if the real code is 000000,
        // otherwise 000000.
        type(reset, R.id.captcha_et, "000000".equals(server.state.smsCodes.get("13800000002:1")) ? "111111" : "000000");
        type(reset, R.id.pass_et, "newpass");
        click(reset, R.id.confirm_btn);
        awaitToast("验证码错误");
        type(reset, R.id.captcha_et, server.state.smsCodes.get("13800000002:1"));
        click(reset, R.id.confirm_btn);
        // A successful reset finishes the reset screen and returns to the same LoginActivity,
        // which then logs in with the new password.
        await(reset::isFinishing);

        type(login, R.id.username_et, "13800000002");
        type(login, R.id.pass_et, "newpass");
        click(login, R.id.login_btn);
        assertEquals(MainActivity.class.getName(), next(login).getComponent().getClassName());
    }

    @Test
    public void registerWithProfileThroughTheWheels() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.username_et, "13900000002");
        click(register, R.id.getcaptcha_btn);
        awaitToast("验证码发送成功");
        type(register, R.id.captcha_et, server.state.smsCodes.get("13900000002:0"));
        type(register, R.id.pass_et, "abc123");
        click(register, R.id.agreement_iv);
        click(register, R.id.inputinfo_tv);
        InputInfo info = Robolectric.buildActivity(InputInfo.class, next(register)).setup().get();
        type(info, R.id.username_et, "王五");

        // The four pickers are filled in order, each depending on the one before it.
        int[] rows = {R.id.province_rl, R.id.city_rl, R.id.district_rl, R.id.store_rl};
        String[] picks = {"广东省", "深圳市", "南山区", "海岸城手机店"};
        for (int i = 0; i < rows.length; i++) {
            final int row = rows[i];
            // The click is repeated inside the wait because a row may start no picker until the
            // data it needs has arrived.
            await(() -> {
                info.findViewById(row).performClick();
                return shadowOf(info).peekNextStartedActivity() != null;
            });
            Intent wheelIntent = shadowOf(info).getNextStartedActivity();
            WheelListActivity wheel = Robolectric.buildActivity(WheelListActivity.class, wheelIntent).setup().get();
            clickText(wheel.findViewById(R.id.wheel), picks[i]);
            click(wheel, R.id.confirm_btn);
            // The picker's result is delivered by hand, since the two activities were built
            // separately and Robolectric does not pass results between them.
            shadowOf(info).receiveResult(wheelIntent, shadowOf(wheel).getResultCode(), shadowOf(wheel).getResultIntent());
            // After the district is chosen and before the store, confirming must refuse and shake
            // the store field.
            if (i == 2) {
                click(info, R.id.confirm_btn);
                assertNotNull(info.findViewById(R.id.store_tv).getAnimation());
            }
        }
        assertEquals("海岸城手机店", ((TextView) info.findViewById(R.id.store_tv)).getText().toString());
        click(info, R.id.confirm_btn);
        assertEquals(MainActivity.class.getName(), next(info).getComponent().getClassName());
        assertEquals("王五", server.findUser("13900000002").name);
        // Store id 302 is the id of the picked store, saved with the profile.
        assertEquals(302, UserPreferences.getStoreId());
        assertTrue(UserPreferences.isLogin());
        assertTokenNotLogged();
    }

    @Test
    public void lostSessionLandsOnLoginWithTheDialog() throws Exception {
        loggedIn("13800000001");
        // Changing the server's token makes the stored ticket stale, so the next request reports a
        // lost session.
        server.findUser("13800000001").token = "signed-in-elsewhere";
        Robolectric.buildActivity(com.fenbemex.goodmoney.Activity.userless.CaiFuList.class).setup();
        // The login screen is started from the application context, so that is the shadow polled.
        await(() -> shadowOf(Ap.getInstance()).peekNextStartedActivity() != null);
        Intent kick = shadowOf(Ap.getInstance()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), kick.getComponent().getClassName());
        assertFalse(UserPreferences.isLogin());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, kick).setup().get();
        // The login screen started with the kick intent opens a dialog saying the login was lost.
        assertEquals(login.getString(R.string.logininfolose), dialogText());
    }

    @Test
    public void mainAndMineOpenTheirScreens() throws Exception {
        for (Class<? extends Activity> screen : new Class[] {MainActivity.class, Mine.class}) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            ListView list = (ListView) activity.findViewById(R.id.entry_lv);
            for (int i = 0; i < list.getCount(); i++) {
                // Each entry is clicked by position with a null view. Its started intent must
                // resolve to a declared activity, which proves every entry opens a real screen.
                list.performItemClick(null, i, i);
                assertNotNull(activity.getPackageManager().resolveActivity(shadowOf(activity).getNextStartedActivity(), 0));
            }
        }
    }
}
