/*
 * Drives the store screens end to end under Robolectric against the backend BackendTest runs,
 * checking both what each screen shows and what ends up in server.state. Most tests start with
 * fromRole, which logs a user in, waits for StoreRole's profile refresh, taps a button and returns
 * the Intent it starts; open then checks the target class and builds that activity from the
 * Intent. Replies arrive asynchronously, so every started screen, toast or dialog is polled with
 * await. Toasts are compared through the latest one only, which is why ShadowToast is reset before
 * a toast that may repeat.
 */
package com.fenbemex.goodmoney.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.fenbemex.goodmoney.BackendTest;
import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer;
import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.application.UserPreferences;
import com.fenbemex.goodmoney.server.State;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** Stores: role, registration, joining, application state, info, staff, cards. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest extends BackendTest {

    /**
     * The class name of the screen that a successful register or join returns to, compared as a
     * string.
     */
    private static final String MINE = "com.fenbemex.goodmoney.Activity.me.Mine";

    /**
     * getNextStartedActivity consumes the Intent, so the lambda saves it in a one-element array
     * while polling; a second call waits for a newer start.
     */
    private static Intent next(final Activity activity) throws Exception {
        final Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * Non-breaking spaces become plain ones so expected texts can be written with ordinary spaces,
     * as in the benefit line with spaces around the number.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString().replace('\u00a0', ' ');
    }

    private static void awaitToast(String text) throws Exception {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Returns null while no alert dialog has been shown, which lets await keep polling and lets a
     * test assert that none appeared.
     */
    private static String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : ((TextView) dialog.getWindow().findViewById(R.id.content_tv)).getText().toString();
    }

    /**
     * Throws if no alert dialog was shown, so it must follow the click that opens one.
     */
    private static void confirmDialog() {
        ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.confirm_btn).performClick();
    }

    /**
     * A linear search of the server's users by id, returning null when none matches.
     */
    private static State.User user(int id) {
        for (State.User u : server.state.users) {
            if (u.id == id) {
                return u;
            }
        }
        return null;
    }

    /** Logs the user in, opens StoreRole, taps one of its buttons and returns the screen it opens. */
    private static Intent fromRole(String phone, int button) throws Exception {
        State.User user = loggedIn(phone);
        // The level is cleared to -1 so the wait below can pass only once StoreRole's refresh has
        // written this user's real level; a level left over from an earlier call could otherwise
        // satisfy it too early.
        UserPreferences.setUserLevel(-1);
        StoreRole role = Robolectric.buildActivity(StoreRole.class).setup().get();
        await(() -> UserPreferences.getUserLevel() == user.level); // the profile refresh is in
        role.findViewById(button).performClick();
        return next(role);
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Fails before building anything if the route led to another screen.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Sets the date picker's year, month (and day) wheels and confirms. */
    private static void pick(int... date) {
        // The date dialog is walked by position: the content's first child is a row of
        // NumberPickers (year, month, then day), so pick(2026, 11) sets two wheels and pick(2026,
        // 10, 8) sets three.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup root = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < date.length; i++) {
            ((NumberPicker) ((ViewGroup) root.getChildAt(0)).getChildAt(i)).setValue(date[i]);
        }
        // The view after the wheel row confirms the chosen date.
        root.getChildAt(1).performClick();
    }

    @Test
    public void storeRoleRoutesByTheServersAnswer() throws Exception {
        // Each call logs in again and builds a new StoreRole, so the four routes don't affect each
        // other; one user reaches StoreManage or StoreInfo depending on the button, another
        // reaches StoreRegist or ApplyJoin.
        assertEquals(StoreManage.class.getName(), fromRole("13800000001", R.id.cap_btn).getComponent().getClassName());
        assertEquals(StoreInfo.class.getName(), fromRole("13800000001", R.id.p_btn).getComponent().getClassName());
        assertEquals(StoreRegist.class.getName(), fromRole("13800000002", R.id.cap_btn).getComponent().getClassName());
        assertEquals(ApplyJoin.class.getName(), fromRole("13800000002", R.id.p_btn).getComponent().getClassName());

        // Own store under review: pending (state 0); refused: failed (state 1); retries register.
        Intent review = fromRole("13800000061", R.id.cap_btn);
        assertEquals(0, review.getIntExtra("role", -1));
        assertEquals(0, review.getIntExtra("state", -1));
        assertEquals(1, fromRole("13800000062", R.id.cap_btn).getIntExtra("state", -1));

        // A lost session sends the user to log in.
        UserPreferences.setUserTicket("expired");
        // StoreRole's own request is rejected for the unknown ticket, and it starts LoginActivity
        // with isKick set.
        Intent login = next(Robolectric.buildActivity(StoreRole.class).setup().get());
        assertEquals("com.fenbemex.goodmoney.Activity.LoginActivity", login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("isKick", false));
    }

    @Test
    public void registerAStoreWithWheelsAndPhotos() throws Exception {
        StoreRegist regist = open(StoreRegist.class, fromRole("13800000002", R.id.cap_btn));
        // Each row is {row view id, wheel type expected in the Intent, id sent back}; the city id
        // 4403 is later checked as the saved store's cid.
        int[][] wheels = {{R.id.province_rl, 1, 44}, {R.id.city_rl, 2, 4403}};
        String[] names = {"广东省", "深圳市"};
        for (int i = 0; i < wheels.length; i++) {
            View row = regist.findViewById(wheels[i][0]);
            // The row gets its click listener only after the screen has loaded, so clicking
            // earlier would start nothing.
            await(row::hasOnClickListeners);
            row.performClick();
            Intent wheel = next(regist);
            assertEquals(wheels[i][1], wheel.getIntExtra("type", 0));
            // The wheel screen answers as WheelListActivity does: result code = type, with id and name.
            shadowOf(regist).receiveResult(wheel, wheels[i][1],
                    new Intent().putExtra("id", wheels[i][2]).putExtra("name", names[i]));
        }
        // The city name sent back with the result is what the screen shows.
        assertEquals("深圳市", text(regist, R.id.city_tv));

        // The album answers without a picture: nothing is uploaded and the screen stays.
        regist.findViewById(R.id.licen_iv).performClick();
        // The photo chooser is a popup window tracked by the application shadow, not by the
        // activity.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.album_btn).performClick();
        // An empty result Intent carries no picture data, so no upload toast follows.
        shadowOf(regist).receiveResult(next(regist), Activity.RESULT_OK, new Intent());

        // Submitting without a licence photo only toasts; nothing is sent and the screen stays
        // open.
        regist.findViewById(R.id.btn).performClick();
        awaitToast("请上传营业执照");

        for (int photo : new int[] {R.id.licen_iv, R.id.store_iv}) {
            regist.findViewById(photo).performClick();
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                    .findViewById(R.id.capture_btn).performClick();
            Intent camera = next(regist);
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
            // The camera app writes its picture where EXTRA_OUTPUT points.
            File file = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
            // A blank 64x48 JPEG is enough for the upload, but it must exist at the EXTRA_OUTPUT
            // path before the result is delivered.
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
            // Cleared so the second photo's success toast can't be matched by the one left over
            // from the first.
            ShadowToast.reset();
            shadowOf(regist).receiveResult(camera, Activity.RESULT_OK, new Intent());
            awaitToast("图片上传成功");
        }

        regist.findViewById(R.id.btn).performClick();
        // With both photos uploaded, submitting returns to MINE, and the success toast is already
        // up by then.
        assertEquals(MINE, next(regist).getComponent().getClassName());
        assertEquals("提交成功，请等待审核", ShadowToast.getTextOfLatestToast());
        // The newest store in server state is the one just registered; the cast expects it to be a
        // RegisteredStore.
        State.RegisteredStore store = (State.RegisteredStore) server.state.stores.get(server.state.stores.size() - 1);
        assertEquals(1002, store.owner);
        assertEquals(0, store.state);
        assertEquals(4403, store.cid);
        assertTrue(store.licence.startsWith("http://127.0.0.1:18080/files/"));
        assertTrue(store.door.startsWith("http://127.0.0.1:18080/files/"));
        // The licence and door photos were uploaded as two separate files.
        assertFalse(store.licence.equals(store.door));
    }

    @Test
    public void joinAStoreById() throws Exception {
        ApplyJoin join = open(ApplyJoin.class, fromRole("13800000002", R.id.p_btn));
        join.findViewById(R.id.btn).performClick();
        // An empty id is caught on the screen with a toast.
        awaitToast("请输入店铺ID");
        ((EditText) join.findViewById(R.id.et)).setText("3000000000"); // more than an int holds
        // The value too large for an int ends in the failure toast, not a crash.
        join.findViewById(R.id.btn).performClick();
        awaitToast("申请失败，请检查店铺ID");

        ((EditText) join.findViewById(R.id.et)).setText("302");
        join.findViewById(R.id.btn).performClick();
        assertEquals(MINE, next(join).getComponent().getClassName());
        assertEquals("您的申请已提交，请等待审核", ShadowToast.getTextOfLatestToast());
        // The last staff record is the new request: user 1002 asking to join store 302, left at
        // state 0.
        State.Staff request = server.state.staff.get(server.state.staff.size() - 1);
        assertEquals(1002, request.uid);
        assertEquals(302, request.sid);
        assertEquals(0, request.state);
    }

    @Test
    public void applicationStatePendingOrFailedWithRetry() throws Exception {
        // A pending application shows the waiting text and hides the retry button.
        ApplyState pending = open(ApplyState.class, fromRole("13800000064", R.id.p_btn));
        assertEquals("申请已提交，审核时间为1~3个工作日，请耐心等待", text(pending, R.id.text));
        assertEquals(View.GONE, pending.findViewById(R.id.btn).getVisibility());

        // A failed application shows the store title, an empty message and a retry button.
        ApplyState failed = open(ApplyState.class, fromRole("13800000065", R.id.p_btn));
        assertEquals("店铺信息", text(failed, R.id.store_title));
        assertEquals("", text(failed, R.id.text));
        failed.findViewById(R.id.btn).performClick();
        assertEquals(ApplyJoin.class.getName(), next(failed).getComponent().getClassName());
        // Retrying starts ApplyJoin and closes this screen.
        assertTrue(failed.isFinishing());
    }

    @Test
    public void storeInfoShowsOwnerNameAndAddress() throws Exception {
        StoreInfo info = open(StoreInfo.class, fromRole("13800000063", R.id.p_btn));
        // The owner's name arrives with the loaded data, so it is awaited; name and address are
        // then read straight away.
        await(() -> "张三".equals(text(info, R.id.cap_tv)));
        assertEquals("南山数码店", text(info, R.id.name_tv));
        assertEquals("南山区科技园路1号", text(info, R.id.address_tv));

        // A user whose join request waits gets the server's word instead, unless already gone.
        loggedIn("13800000064");
        synchronized (server) { // holds the reply back until the screen is left
            Robolectric.buildActivity(StoreInfo.class).setup().get().finish();
        }
        // settle lets the held reply come in; no dialog afterwards shows that a finished StoreInfo
        // ignores it.
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // A live StoreInfo for the same user does show the server's message in a dialog.
        Robolectric.buildActivity(StoreInfo.class).setup();
        await(() -> "加入店铺审核中".equals(dialogText()));
    }

    @Test
    public void ownerApprovesDeletesAddsStaffAndSeesBenefit() throws Exception {
        // A staff member may look but not approve.
        loggedIn("13800000063");
        StoreManage look = Robolectric.buildActivity(StoreManage.class).setup().get();
        LinearLayout lookRows = (LinearLayout) look.findViewById(R.id.ll);
        // Three rows load: the first has no button, and the third is an unapproved request.
        await(() -> lookRows.getChildCount() == 3);
        lookRows.getChildAt(2).findViewById(R.id.btn).performClick();
        // Confirming sends the approval, which the server turns down for a non-owner with the
        // owner-only message.
        confirmDialog();
        await(() -> "只有店主可以管理员工".equals(dialogText()));

        StoreManage manage = open(StoreManage.class, fromRole("13800000001", R.id.cap_btn));
        LinearLayout rows = (LinearLayout) manage.findViewById(R.id.ll);
        await(() -> rows.getChildCount() == 3);
        // The first row offers no action.
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.btn).getVisibility());
        TextView approve = (TextView) rows.getChildAt(2).findViewById(R.id.btn);
        assertEquals("审核通过", approve.getText().toString());
        approve.performClick();
        confirmDialog();
        // Once approved, the row's button becomes delete, and user 1064 now belongs to store 301.
        await(() -> "删除".equals(((TextView) rows.getChildAt(2).findViewById(R.id.btn)).getText().toString()));
        assertEquals(301, user(1064).sid);

        // Deleting row 1 removes it, the approved member moves up into its place, and user 1063's
        // sid drops to 0.
        rows.getChildAt(1).findViewById(R.id.btn).performClick();
        confirmDialog();
        await(() -> rows.getChildCount() == 2);
        assertEquals("周新人", ((TextView) rows.getChildAt(1).findViewById(R.id.tv)).getText().toString());
        assertEquals(0, user(1063).sid);

        manage.findViewById(R.id.add_btn).performClick();
        Intent invite = next(manage);
        // The invite text carries the store's name and id.
        assertEquals("邀请您加入店铺「南山数码店」，店铺ID：301", invite.getStringExtra("qrcode"));
        AddStaffCode code = open(AddStaffCode.class, invite);
        // The shown bitmap is decoded with ZXing to prove the QR image encodes exactly the invite
        // text.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) code.findViewById(R.id.qrcode_iv)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        assertEquals(invite.getStringExtra("qrcode"), decoded);

        // Switching to the benefit tab loads a default total first, which is awaited before
        // picking a month.
        manage.findViewById(R.id.tv2).performClick();
        await(() -> text(manage, R.id.monthwealth_tv).startsWith("店铺总效益为"));
        manage.findViewById(R.id.monthdate_iv).performClick();
        // Picking November 2026 gives a total of 250 and two rows for that month.
        pick(2026, 11);
        await(() -> "店铺总效益为 250 财富".equals(text(manage, R.id.monthwealth_tv)));
        assertEquals("2026年11月", text(manage, R.id.month_tv));
        LinearLayout month = (LinearLayout) manage.findViewById(R.id.month_ll);
        assertEquals(2, month.getChildCount());
        assertEquals("250财富", ((TextView) month.getChildAt(0).findViewById(R.id.cf_tv)).getText().toString());
        manage.findViewById(R.id.daydate_iv).performClick();
        // Picking a single day gives its own total, shown in the day field.
        pick(2026, 10, 8);
        await(() -> "店铺总效益为 300 财富".equals(text(manage, R.id.daywealth_tv)));
    }

    @Test
    public void applyForACampaignCard() throws Exception {
        // Campaign 961 is added to server state so the card can be saved against it; the same id
        // and supplier also go into the proto extra.
        State.Campaign campaign = new State.Campaign();
        campaign.id = 961;
        campaign.supplier = "http://127.0.0.1:18080/files/card.html";
        server.state.campaigns.add(campaign);
        loggedIn("13800000002");
        ApplyCard card = Robolectric.buildActivity(ApplyCard.class, new Intent().putExtra("app",
                EasyMoneyBuffer.Campaign.newBuilder().setId(961).setSupplier(campaign.supplier).build())).setup().get();
        EditText name = (EditText) card.findViewById(R.id.name_et);
        // With the name empty, submit animates the field and opens no dialog.
        card.findViewById(R.id.btn).performClick();
        assertNotNull(name.getAnimation());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        name.setText("李四");
        ((EditText) card.findViewById(R.id.phoneno_et)).setText("13800000002");
        card.findViewById(R.id.btn).performClick();
        // With both fields filled, submit first asks for confirmation in a dialog.
        assertEquals("确认填写信息准确无误", ((TextView) ShadowAlertDialog.getLatestAlertDialog().getWindow()
                .findViewById(R.id.head_tv)).getText().toString());
        confirmDialog();
        // After confirming, the supplier page opens in a viewer, a success toast shows and the
        // screen finishes.
        Intent supplier = next(card);
        assertEquals(Intent.ACTION_VIEW, supplier.getAction());
        assertEquals(campaign.supplier, supplier.getDataString());
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        assertTrue(card.isFinishing());
        // Reading index 0 relies on the card list being empty before this test.
        State.Card saved = server.state.cards.get(0);
        assertEquals(1002, saved.uid);
        assertEquals(961, saved.cid);
        assertEquals("李四", saved.name);
    }
}
