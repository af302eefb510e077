/*
 * Robolectric tests that drive the campaign screens against the BackendTest backend and check both
 * the UI and server.state. They cover list paging and tabs, detail actions by campaign type,
 * training time and wealth, device and order codes, scanned sales vouchers, problem reports and a
 * static page. Private helpers fetch a campaign over the protobuf API, open web pages, and
 * simulate camera, album and scanner results by writing real QR-code PNGs where the app asks. The
 * wealth checks show each test starts the user at 500: the order code adds 80 and lands at 580.
 */
package com.fenbemex.goodmoney.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbemex.goodmoney.BackendTest;
import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer.Campaign;
import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer.CampaignReq;
import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer.CampaignRes;
import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.ScanCode.CaptureActivity;
import com.fenbemex.goodmoney.application.Ap;
import com.fenbemex.goodmoney.customView.GridViewInScroll;
import com.fenbemex.goodmoney.server.State;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** Campaigns, their actions and rewards, scanning, sales vouchers, problem reports. */
@RunWith(RobolectricTestRunner.class)
public class CampaignsTest extends BackendTest {

    /**
     * Covers the first tab's paged list, refresh and load-more under failures, then the second and
     * third tabs. The list holds a refresh row at position 0, the campaigns, and a footer last. So
     * 12 rows means 10 campaigns plus those two, and 13 means one more campaign after loading.
     */
    @Test
    public void campaignsListByTabPageAndOpen() throws Exception {
        loggedIn("13800000001");
        HuoDong_Main main = Robolectric.buildActivity(HuoDong_Main.class).setup().get();
        // Both guide layers are tapped away first, so the guide no longer covers the list.
        main.findViewById(R.id.click1_ll).performClick();
        main.findViewById(R.id.click2_ll).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.guide2_rl).getVisibility());
        final ListView list = (ListView) main.findViewById(R.id.lstv);
        await(() -> list.getCount() == 12);
        assertEquals("新机激活有礼", ((Campaign) list.getItemAtPosition(1)).getName());

        // A refresh with no network ends too, so the next one goes out.
        ConnectivityManager net = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so it can be restored after going offline.
        NetworkInfo online = net.getActiveNetworkInfo();
        MessageSignTest.offline();
        // Position 0 is the refresh row, and tapping it starts a refresh.
        list.getAdapter().getView(0, null, list).performClick();
        shadowOf(net).setActiveNetworkInfo(online);
        // A refresh that the server fails still ends, so it blocks no "加载更多".
        java.util.List<State.Campaign> all = server.state.campaigns;
        // Removing the campaigns makes the server fail the request. They are put back before
        // paging continues.
        server.state.campaigns = null;
        ShadowToast.reset();
        list.getAdapter().getView(0, null, list).performClick();
        await(() -> "暂无数据".equals(ShadowToast.getTextOfLatestToast()));
        // A load-more that the server fails puts the footer back to "加载更多".
        final TextView footer = (TextView) list.getAdapter().getView(list.getCount() - 1, null, list);
        ShadowToast.reset();
        footer.performClick();
        await(() -> "暂无数据".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("加载更多", footer.getText().toString());
        server.state.campaigns = all;
        // "加载更多" asks for the second page, which holds the eleventh campaign only.
        footer.performClick();
        await(() -> list.getCount() == 13);
        assertEquals("老客户回访奖励", ((Campaign) list.getItemAtPosition(11)).getName());

        // Position 1 is the first campaign of the list.
        list.performItemClick(null, 1, 0);
        assertEquals(ReceiveReward.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.rl2).performClick();
        final GridViewInScroll grid = (GridViewInScroll) main.findViewById(R.id.gridview);
        // The recommendation tab's grid holds two campaigns.
        await(() -> grid.getCount() == 2);
        grid.getAdapter().getView(0, null, grid).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals("热品：旗舰手机X1", ((Campaign) detail.getSerializableExtra("huodong")).getName());
        // The detail intent carries the campaign and flags it as a new recommendation.
        assertTrue(detail.getBooleanExtra("isNewRecom", false));

        main.findViewById(R.id.rl3).performClick();
        assertTrue(((TextView) main.findViewById(R.id.qidai_tv)).getText().toString().contains("新品预售"));
    }

    /**
     * Uses one campaign per action: id 2 scans, id 5 takes an order code, and id 21 of type 2 is
     * already used up. Opening id 2 raises the server's view count to 13, while the page shows 12,
     * the count fetched before opening.
     */
    @Test
    public void detailIsCountedAndActsByType() throws Exception {
        loggedIn("13800000001");
        HuoDong_Detail scan = detail(1, 2);
        await(() -> server.state.campaigns.get(1).count == 13);
        assertEquals("浏览人数：12", ((TextView) scan.findViewById(R.id.viewcount_tv)).getText().toString());
        scan.findViewById(R.id.btn).performClick();
        assertEquals(CaptureActivity.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());

        HuoDong_Detail order = detail(1, 5);
        order.findViewById(R.id.btn).performClick();
        Intent next = shadowOf(order).getNextStartedActivity();
        assertEquals(InputOrderCode.class.getName(), next.getComponent().getClassName());
        assertEquals(5, next.getIntExtra("id", 0));

        // A scan campaign this user has done as often as it allows goes to customer service.
        HuoDong_Detail full = detail(2, 21);
        assertEquals("联系客服", ((TextView) full.findViewById(R.id.btn)).getText().toString());
        full.findViewById(R.id.btn).performClick();
        assertEquals(ClientService.class.getName(), shadowOf(full).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The survey page must stop its timer when destroyed, and the training page pays only for
     * enough time. The user keeps 500 after 5 seconds and reaches 520 after 12, with a wealth
     * record naming the training.
     */
    @Test
    public void trainingTimeEarnsWealthOnceAndSurveyOpens() throws Exception {
        State.User user = loggedIn("13800000001");
        HuoDong_Detail survey = detail(1, 4);
        survey.findViewById(R.id.btn).performClick();
        // The survey page is started only after a reply, so the test waits for it.
        await(() -> shadowOf(survey).peekNextStartedActivity() != null);
        Intent surveyPage = shadowOf(survey).getNextStartedActivity();
        assertEquals("产品调研", surveyPage.getStringExtra("title"));
        // The survey is a single page, so it finishes loading once.
        ActivityController<PeiXun_Detail> research = page(surveyPage, 1);
        research.get().findViewById(R.id.im_titlebar_left).performClick();
        assertTrue(research.get().isFinishing());
        research.pause().stop().destroy();
        // After destroy no timer callback is left pending, so a closed page cannot keep counting
        // time.
        assertFalse(research.get().timerHandler.hasCallbacks(research.get().timerTask));

        HuoDong_Detail training = detail(1, 3);
        training.findViewById(R.id.btn).performClick();
        await(() -> shadowOf(training).peekNextStartedActivity() != null);
        Intent link = shadowOf(training).getNextStartedActivity();
        assertEquals(3, link.getIntExtra("id", 0));
        // A redirect loads two pages: 5 s are counted once, too few. Offline, back keeps the screen.
        final PeiXun_Detail early = page(link, 2).get();
        // Advances the main looper's clock so the page's timer runs for five seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ConnectivityManager net = (ConnectivityManager) early.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = net.getActiveNetworkInfo();
        MessageSignTest.offline();
        back(early);
        assertFalse(early.isFinishing());
        shadowOf(net).setActiveNetworkInfo(online);
        back(early);
        await(() -> early.isFinishing());
        // 500 is the starting wealth, so five seconds earned nothing.
        assertEquals(500, user.wealth);

        final PeiXun_Detail watch = page(link, 1).get();
        // Twelve seconds on a page loaded once is enough for the reward of 20.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        watch.findViewById(R.id.im_titlebar_left).performClick();
        await(() -> watch.isFinishing());
        assertEquals(520, user.wealth);
        assertEquals("完成培训：新机卖点培训", server.state.wealthRecords.get(server.state.wealthRecords.size() - 1).title);
    }

    /**
     * An empty submit is refused with a message. A scanned code is filled in, submitted, cleared
     * and stored, and the user gains 50, from 500 to 550.
     */
    @Test
    public void deviceCodeTypedOrScannedEarnsWealth() throws Exception {
        State.User user = loggedIn("13800000001");
        ReceiveReward reward = Robolectric.buildActivity(ReceiveReward.class,
                new Intent().putExtra("huodong", campaign(1, 1))).setup().get();
        reward.findViewById(R.id.add_btn).performClick();
        // Running pending main-looper tasks lets the refusal message appear before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请输入设备号", ShadowToast.getTextOfLatestToast());

        reward.findViewById(R.id.del_iv).performClick();
        Intent scanner = shadowOf(reward).getNextStartedActivity();
        // Started for a result, the scanner returns result code 1 with the decoded text rather
        // than opening another screen.
        CaptureActivity capture = scan(scanner, "860000012345678");
        assertEquals(1, shadowOf(capture).getResultCode());
        // Hands the scanner's result back to the reward screen under the same request.
        shadowOf(reward).receiveResult(scanner, 1, shadowOf(capture).getResultIntent());
        final EditText code = (EditText) reward.findViewById(R.id.code_et);
        assertEquals("860000012345678", code.getText().toString());
        reward.findViewById(R.id.add_btn).performClick();
        await(() -> "提交成功!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", code.getText().toString());
        assertEquals(550, user.wealth);
        assertEquals("860000012345678", server.state.deviceCodes.get(0).code);
    }

    /**
     * Submitting nothing animates the field and stores nothing. A valid order code closes the
     * screen and adds 80, from 500 to 580.
     */
    @Test
    public void orderCodeEarnsWealth() throws Exception {
        State.User user = loggedIn("13800000001");
        final InputOrderCode input = Robolectric.buildActivity(InputOrderCode.class,
                new Intent().putExtra("id", 5)).setup().get();
        EditText code = (EditText) input.findViewById(R.id.et);
        input.findViewById(R.id.btn).performClick();
        assertNotNull(code.getAnimation());
        assertTrue(server.state.orderCodes.isEmpty());

        code.setText("FQ20261215001");
        input.findViewById(R.id.btn).performClick();
        await(() -> input.isFinishing());
        assertEquals("恭喜您获得 80 点财富！", ShadowToast.getTextOfLatestToast());
        assertEquals(580, user.wealth);
    }

    @Test
    public void scannedCodeGetsASalesVoucher() throws Exception {
        loggedIn("13800000001");
        // With an empty intent, the scanner starts the voucher screen with the decoded code
        // instead of returning a result.
        Intent voucher = shadowOf(scan(new Intent(), "SN-X1-0001")).getNextStartedActivity();
        assertEquals("SN-X1-0001", voucher.getStringExtra("code"));
        final UploadTicketActivity ticket = Robolectric.buildActivity(UploadTicketActivity.class, voucher).setup().get();
        assertEquals("串号：SN-X1-0001", ((TextView) ticket.findViewById(R.id.code_tv)).getText().toString());
        ticket.findViewById(R.id.confirm_btn).performClick();
        // Confirming before any photo is refused.
        assertEquals("请上传销售凭证照片", ShadowToast.getTextOfLatestToast());

        // An album file that is no picture decodes to nothing, as on a device: a message, no crash.
        notAPicture(ticket, R.id.iden_iv);
        // From the album: the picked photo stays as it was.
        File album = new File(ticket.getFilesDir(), "gallery/bill.png");
        picture(new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(album)), "bill");
        // The album file's size is kept to compare after the upload.
        long size = album.length();
        album(ticket, R.id.iden_iv, album);
        await(() -> "图片上传成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(size, album.length());
        ((EditText) ticket.findViewById(R.id.et)).setText("1999.5");
        ticket.findViewById(R.id.confirm_btn).performClick();
        await(() -> ticket.isFinishing());
        State.Ticket stored = server.state.tickets.get(server.state.tickets.size() - 1);
        assertEquals("SN-X1-0001", stored.code);
        // The price is stored in hundredths: 1999.5 becomes 199950.
        assertEquals(199950, stored.price);
        // The stored bill refers to the uploaded file, whose path contains /files/.
        assertTrue(stored.bill.contains("/files/"));
    }

    /**
     * The second test user, uid 1002, must pick a problem type. Row 3 gives type 3. A failed pick
     * and then a camera photo fill the picture, and the report is stored without a code.
     */
    @Test
    public void problemReportIsStored() throws Exception {
        loggedIn("13800000002");
        final QuestionReportActivity report = Robolectric.buildActivity(QuestionReportActivity.class).setup().get();
        ((EditText) report.findViewById(R.id.et)).setText("扫码后凭证一直在审核");
        report.findViewById(R.id.confirm_btn).performClick();
        // Runs pending main-looper tasks so the refusal toast is posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请选择反馈问题类型", ShadowToast.getTextOfLatestToast());

        report.findViewById(R.id.rl3).performClick();
        // The unreadable pick fails first, and the camera photo after it must still succeed.
        notAPicture(report, R.id.add_ll);
        photo(report, R.id.add_ll);
        // The picture slot becomes visible once the photo upload has finished.
        await(() -> report.findViewById(R.id.iden_iv).getVisibility() == View.VISIBLE);
        report.findViewById(R.id.confirm_btn).performClick();
        await(() -> report.isFinishing());
        assertEquals("提交成功! 感谢您的反馈。", ShadowToast.getTextOfLatestToast());
        State.Report stored = server.state.reports.get(0);
        assertEquals(1002, stored.uid);
        assertEquals(3, stored.type);
        // No code was entered, so it is stored as empty text.
        assertEquals("", stored.code);
        assertTrue(stored.pic.contains("/files/"));
    }

    /**
     * Opens without logging in. The page only shows fixed text and closes on the title bar's back
     * button.
     */
    @Test
    public void productResearchPageShowsItsText() {
        ProductResearch page = Robolectric.buildActivity(ProductResearch.class).setup().get();
        assertEquals("产品研究", ((TextView) page.findViewById(R.id.title_tv)).getText().toString());
        page.findViewById(R.id.im_titlebar_left).performClick();
        assertTrue(page.isFinishing());
    }

    /** A campaign as the server lists it for the logged-in user. */
    private static Campaign campaign(int type, int id) throws Exception {
        // The request carries the token of the first stored user. The response is hex text that is
        // turned back into bytes before protobuf parsing.
        byte[] req = CampaignReq.newBuilder().setToken(server.state.users.get(0).token).setType(type).build().toByteArray();
        for (Campaign c : CampaignRes.parseFrom(Ap.hexToBytes(Ap.httpPostProtobuf(
                "http://127.0.0.1:18080/api/gethuodong.do", req))).getListList()) {
            if (c.getId() == id) {
                return c;
            }
        }
        // An id missing from this type's list fails the test with that id.
        throw new AssertionError(id);
    }

    /** Opens the web page of this intent and lets it finish loading as often as given (a redirect: twice). */
    private static ActivityController<PeiXun_Detail> page(Intent link, int loads) {
        ActivityController<PeiXun_Detail> page = Robolectric.buildActivity(PeiXun_Detail.class, link).setup();
        WebView web = (WebView) page.get().findViewById(R.id.webview);
        // The page must have started loading exactly the link it was given.
        assertEquals(link.getStringExtra("link"), shadowOf(web).getLastLoadedUrl());
        for (int i = 0; i < loads; i++) {
            // Each call signals one finished load through the WebView's own client, the way a real
            // load reaches the page.
            shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        }
        return page;
    }

    private static void back(Activity activity) {
        // Both halves of a key press are sent, as the hardware back key does.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static HuoDong_Detail detail(int type, int id) throws Exception {
        return Robolectric.buildActivity(HuoDong_Detail.class, new Intent().putExtra("huodong", campaign(type, id))).setup().get();
    }

    /** Starts the scanner with this intent and answers its camera with a picture of a QR code. */
    private static CaptureActivity scan(Intent intent, String text) throws Exception {
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        Intent camera = shadowOf(capture).getNextStartedActivity();
        // The scanner opens the camera as soon as it is set up.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        picture(camera, text);
        // The result carries no data, because the picture is already written at EXTRA_OUTPUT.
        shadowOf(capture).receiveResult(camera, Activity.RESULT_OK, null);
        return capture;
    }

    /** Taps a photo slot, picks the album in the popup and answers it with this file. */
    private static void album(Activity activity, int slot, File file) {
        activity.findViewById(slot).performClick();
        // Tapping the slot opens a popup window, found as the latest one, with album and camera
        // buttons.
        shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.album_btn).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        // The album answer names the file through the intent's data Uri.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Picks a file from the album that no decoder reads and waits for the failed upload's message. */
    private static void notAPicture(Activity activity, int slot) throws Exception {
        // Makes Robolectric's bitmap decoding fail for bytes that are not an image.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File text = new File(activity.getFilesDir(), "gallery/note.jpg");
        text.getParentFile().mkdirs();
        // A .jpg name holding plain text, so only decoding can tell it is not a picture.
        java.nio.file.Files.write(text.toPath(), "not a picture".getBytes());
        album(activity, slot, text);
        await(() -> "上传失败，请重试。".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Taps a photo slot, picks the camera in the popup and answers it with a picture. */
    private static void photo(Activity activity, int slot) throws Exception {
        activity.findViewById(slot).performClick();
        shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.capture_btn).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivity();
        picture(camera, "photo");
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** Writes a PNG of a QR code where the camera intent's EXTRA_OUTPUT points, as a camera app would. */
    private static void picture(Intent camera, String text) throws Exception {
        // A 240×240 QR matrix of the text, copied pixel by pixel into a black and white bitmap.
        com.google.zxing.common.BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        Bitmap bitmap = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        for (int x = 0; x < m.getWidth(); x++) {
            for (int y = 0; y < m.getHeight(); y++) {
                bitmap.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        // The file goes where the app asked the camera to write, and its folder is created first.
        File file = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect and the QR code decodes
            // exactly.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
