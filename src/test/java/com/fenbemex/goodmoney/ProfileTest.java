/*
 * Robolectric tests of the profile screens against the stub back end: user info and avatar,
 * settings, password change, phone binding and feedback. The helpers open activities through setup
 * and read or type into views by id. Others wait for toasts and dialogs, tap popup buttons and
 * answer camera requests with a real JPEG. Results between screens are delivered by hand with
 * receiveResult, since separately built activities are not linked. Each test checks both the
 * screen and the server's stored users, SMS codes, feedbacks or wishes.
 */
package com.fenbemex.goodmoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenbemex.goodmoney.Activity.ChangePass;
import com.fenbemex.goodmoney.Activity.FeedBackActivity;
import com.fenbemex.goodmoney.Activity.InputNickName;
import com.fenbemex.goodmoney.Activity.SettingActivity;
import com.fenbemex.goodmoney.Activity.ShowImageActivity;
import com.fenbemex.goodmoney.Activity.StageService;
import com.fenbemex.goodmoney.Activity.UserInfo;
import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer;
import com.fenbemex.goodmoney.Service.CheckNewMSGService;
import com.fenbemex.goodmoney.application.Ap;
import com.fenbemex.goodmoney.application.UserPreferences;
import com.fenbemex.goodmoney.server.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

/** Profile, avatar, settings, password, phone binding, feedback. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends BackendTest {

    /**
     * Runs the full create, start and resume cycle and returns the visible activity.
     */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static <T extends Activity> T open(Class<T> type) {
        // An explicit intent for the type, built on the application context.
        return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Compares only the latest toast, so an earlier toast with the same text passes at once unless
     * toasts are reset.
     */
    static boolean toast(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    static View dialogView(int id) {
        // Looks in the latest alert dialog's window; throws a NullPointerException when no dialog
        // has been shown.
        return ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(id);
    }

    static String dialogText() {
        // Gives an empty string while no alert dialog exists, so await can poll before the dialog
        // appears.
        return ShadowAlertDialog.getLatestAlertDialog() == null ? "" : ((TextView) dialogView(R.id.content_tv)).getText().toString();
    }

    /** Taps a button of the camera/album popup the screen shows. */
    static void popup(int id) {
        // Takes the latest popup window recorded on the application and taps the button with this
        // id in it.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
    }

    /** A real JPEG file, as a camera app or the gallery leaves one. */
    static File jpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        // A 64 × 48 RGB image, encoded as a real JPEG so it decodes.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** Answers a camera request the screen made: the picture goes where EXTRA_OUTPUT says. */
    static void camera(Activity a) throws Exception {
        // Pops the latest start-for-result and writes the picture to the file path of its
        // EXTRA_OUTPUT URI.
        Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
        jpeg(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        // RESULT_OK with no data intent, since the picture is already at the agreed path.
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
    }

    /**
     * Linear search of the server's users; null for an unknown id.
     */
    static State.User user(int id) {
        for (State.User u : server.state.users) {
            if (u.id == id) {
                return u;
            }
        }
        return null;
    }

    @Test
    public void profileShowsStoredUserAndAvatarOpensFullScreen() {
        loggedIn("13800000001");
        // An empty stored name makes the screen show the not-filled placeholder.
        UserPreferences.setUserName("");
        UserPreferences.setUserSex(2);
        UserPreferences.setUserAccount("gm1001");
        UserPreferences.setInviteCode("A1001");
        UserInfo info = open(UserInfo.class);
        assertEquals("未填写", text(info, R.id.nickname_tv));
        assertEquals("13800000001", text(info, R.id.phoneno_tv));
        assertEquals("gm1001", text(info, R.id.acc_tv));
        assertEquals("A1001", text(info, R.id.code_tv));
        // Sex 2 shows the gender_female drawable, compared by the resource id it was created from.
        assertEquals(R.drawable.gender_female, shadowOf(((android.widget.ImageView) info.findViewById(R.id.gender_iv)).getDrawable()).getCreatedFromResId());

        ShowImageActivity show = open(ShowImageActivity.class);
        // Tapping the full-screen image finishes the activity.
        click(show, R.id.iv_showimage);
        assertTrue(show.isFinishing());
    }

    @Test
    public void editNicknameToggleGenderAndSave() throws Exception {
        loggedIn("13800000001");
        UserInfo info = open(UserInfo.class);
        click(info, R.id.nickname_rl);
        // The nickname row starts InputNickName for a result; that intent is used to open it, so
        // the field is prefilled with the stored name.
        Intent ask = shadowOf(info).getNextStartedActivityForResult().intent;
        InputNickName nick = open(InputNickName.class, ask);
        assertEquals("张三", text(nick, R.id.et));
        // An empty name is refused with a toast and no result.
        type(nick, R.id.et, "");
        click(nick, R.id.confirm_btn);
        await(() -> toast("请输入昵称"));
        type(nick, R.id.et, "小张");
        click(nick, R.id.confirm_btn);
        // Hands the input screen's result code and intent back to the profile screen.
        shadowOf(info).receiveResult(ask, shadowOf(nick).getResultCode(), shadowOf(nick).getResultIntent());
        assertEquals("小张", text(info, R.id.nickname_tv));
        // One tap toggles the gender; after saving, the server and preferences both hold 2.
        click(info, R.id.gender_iv);
        click(info, R.id.save_btn);
        await(() -> toast("信息保存成功"));
        assertEquals("小张", user(1001).name);
        assertEquals(2, user(1001).gender);
        assertEquals("小张", UserPreferences.getUserName());
        assertEquals(2, UserPreferences.getGender());
    }

    @Test
    public void avatarFromCameraIsUploadedAndSaved() throws Exception {
        loggedIn("13800000001");
        UserInfo info = open(UserInfo.class);
        click(info, R.id.avatar_rl);
        popup(R.id.capture_btn);
        // The first camera request is cancelled, which changes nothing; the second is answered
        // with a picture.
        Intent cancelled = shadowOf(info).getNextStartedActivityForResult().intent;
        shadowOf(info).receiveResult(cancelled, Activity.RESULT_CANCELED, null);
        click(info, R.id.avatar_rl);
        popup(R.id.capture_btn);
        camera(info);
        final android.widget.ImageView avatar = (android.widget.ImageView) info.findViewById(R.id.avatar_iv);
        // Waits until the avatar's drawable is no longer a BitmapDrawable before saving.
        await(() -> !(avatar.getDrawable() instanceof android.graphics.drawable.BitmapDrawable));
        click(info, R.id.save_btn);
        await(() -> toast("信息保存成功"));
        String pic = user(1001).pic;
        // The stored avatar is a URL under the stub's files path, saved to preferences and
        // fetchable with a non-empty body.
        assertTrue(pic.startsWith("http://127.0.0.1:18080/files/"));
        assertEquals(pic, UserPreferences.getUserAvatar());
        assertTrue(Ap.httpGet(pic + "?", new java.util.HashMap<String, String>()).length() > 0);

        // An album file that is no picture decodes to nothing, as on a device: the upload fails.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File text = new File(RuntimeEnvironment.getApplication().getFilesDir(), "gallery/note.jpg");
        text.getParentFile().mkdirs();
        java.nio.file.Files.write(text.toPath(), "not a picture".getBytes());
        click(info, R.id.avatar_rl);
        popup(R.id.album_btn);
        Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
        // The album answer carries the file URI as the result intent's data.
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        await(() -> toast("上传失败，请重试。"));
    }

    @Test
    public void settingsCacheAboutAndLogout() throws Exception {
        loggedIn("13800000001");
        try (FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getCacheDir(), "c.bin"))) {
            // 2048 bytes in the cache directory are shown as "2 K"; cleaning leaves it empty and
            // shows "0 K".
            out.write(new byte[2048]);
        }
        SettingActivity setting = open(SettingActivity.class);
        assertEquals("2 K", text(setting, R.id.cache_tv));
        click(setting, R.id.cleancache_rl);
        assertEquals("0 K", text(setting, R.id.cache_tv));
        assertEquals(0, RuntimeEnvironment.getApplication().getCacheDir().listFiles().length);
        click(setting, R.id.about_rl);
        // The about row opens a page with its title passed as the "title" extra.
        assertEquals("关于我们", shadowOf(setting).getNextStartedActivity().getStringExtra("title"));

        click(setting, R.id.logout_btn);
        // Cancel in the logout dialog keeps the user logged in.
        dialogView(R.id.cancle_btn).performClick();
        assertTrue(UserPreferences.isLogin());
        click(setting, R.id.logout_btn);
        // Confirming stops CheckNewMSGService, clears the login and user id, opens LoginActivity
        // and finishes the settings screen.
        dialogView(R.id.confirm_btn).performClick();
        assertEquals(CheckNewMSGService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(!UserPreferences.isLogin() && UserPreferences.getUserId() == 0);
        assertEquals("com.fenbemex.goodmoney.Activity.LoginActivity", shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        assertTrue(setting.isFinishing());
    }

    @Test
    public void changePassword() throws Exception {
        loggedIn("13800000001");
        SettingActivity setting = open(SettingActivity.class);
        click(setting, R.id.changepass_rl);
        ChangePass change = open(ChangePass.class, shadowOf(setting).getNextStartedActivity());
        type(change, R.id.oldpass_et, "111111");
        type(change, R.id.newpass_et, "abcdef");
        click(change, R.id.confirm_btn);
        // A wrong old password is answered with an error dialog; the right one gives a toast,
        // finishes the screen and stores the new password's md5 on the server.
        await(() -> "原密码错误".equals(dialogText()));
        type(change, R.id.oldpass_et, "123456");
        click(change, R.id.confirm_btn);
        await(() -> toast("密码修改成功！"));
        assertTrue(change.isFinishing());
        assertEquals(Ap.md5("abcdef"), user(1001).pwd);
    }

    @Test
    public void bindPhoneWithSmsCode() throws Exception {
        loggedIn("13800000002");
        SettingActivity setting = open(SettingActivity.class);
        click(setting, R.id.bindphone_rl);
        Activity bind = open(com.fenbemex.goodmoney.Activity.BindPhone.class, shadowOf(setting).getNextStartedActivity());
        type(bind, R.id.et_bindnumber, "13900000009");
        click(bind, R.id.getcaptcha_btn);
        await(() -> toast("验证码发送成功"));
        // The server keeps the code sent to this phone under its number with the ":2" suffix.
        String code = server.state.smsCodes.get("13900000009:2");
        // The wrong code is chosen to differ from the real one: "111111" if the real one is
        // "000000", otherwise "000000".
        type(bind, R.id.et_checknumber, "000000".equals(code) ? "111111" : "000000");
        click(bind, R.id.confirm_btn);
        await(() -> "验证码错误".equals(dialogText()));
        type(bind, R.id.et_checknumber, code);
        click(bind, R.id.confirm_btn);
        await(() -> toast("绑定成功！"));
        // A successful bind opens WealthActivity and changes user 1002's phone on the server.
        assertEquals("com.fenbemex.goodmoney.Activity.me.caifu.WealthActivity", shadowOf(bind).getNextStartedActivity().getComponent().getClassName());
        assertEquals("13900000009", user(1002).phone);

        // The captcha request fails: its toast, and the waiting dialog closes.
        server.stop();
        server = null;
        Activity offline = open(com.fenbemex.goodmoney.Activity.BindPhone.class);
        type(offline, R.id.et_bindnumber, "13900000008");
        click(offline, R.id.getcaptcha_btn);
        await(() -> toast("网络错误"));
        // The waiting dialog shown during the request is closed after the failure.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void feedbackPlainHopeAndValue() throws Exception {
        loggedIn("13800000001");
        SettingActivity setting = open(SettingActivity.class);
        click(setting, R.id.feedback_rl);
        FeedBackActivity feedback = open(FeedBackActivity.class, shadowOf(setting).getNextStartedActivity());
        // An empty submission is refused with a toast; text is stored as the first feedback, and
        // the screen finishes.
        click(feedback, R.id.confirm_btn);
        await(() -> toast("请填写内容"));
        type(feedback, R.id.et, "希望增加夜间模式");
        click(feedback, R.id.confirm_btn);
        await(() -> toast("提交成功! 感谢您的反馈。"));
        assertTrue(feedback.isFinishing());
        assertEquals("希望增加夜间模式", server.state.feedbacks.get(0).content);

        // With isHope set, the screen shows the suggestions title and the hope text.
        Intent hope = new Intent(setting, FeedBackActivity.class).putExtra("isHope", true);
        FeedBackActivity hoping = open(FeedBackActivity.class, hope);
        assertEquals("意见建议", text(hoping, R.id.title_tv));
        assertEquals(View.VISIBLE, hoping.findViewById(R.id.hope_tv).getVisibility());

        // 增值服务页的"写下您的建议"
        EasyMoneyBuffer.Increment service = EasyMoneyBuffer.Increment.newBuilder().setId(1).setFname("手机分期购机服务").build();
        // StageService gets the Increment as the "model" extra; its feedback link opens the
        // feedback screen, and what is written there is stored as a wish with that increment's id.
        StageService stage = open(StageService.class, new Intent(setting, StageService.class).putExtra("model", service));
        click(stage, R.id.feedback_tv);
        FeedBackActivity value = open(FeedBackActivity.class, shadowOf(stage).getNextStartedActivity());
        type(value, R.id.et, "期待分期服务");
        // The success toast has the same text as the earlier one, so toasts are reset to make the
        // wait see the new one.
        ShadowToast.reset();
        click(value, R.id.confirm_btn);
        await(() -> toast("提交成功! 感谢您的反馈。"));
        assertEquals(1, server.state.wishes.get(0).iid);
        assertEquals("期待分期服务", server.state.wishes.get(0).content);
    }
}
