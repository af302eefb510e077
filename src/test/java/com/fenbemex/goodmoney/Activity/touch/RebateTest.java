/*
 * Robolectric tests that drive the rebate-app screens against the stub back end started by
 * BackendTest: the hub activity's tabs, the paged app list, the download and install flow, and the
 * download manager. Each test logs in a seed user first. It then taps views and polls with await
 * until the asynchronous replies have filled the lists. Finally it checks both what the screens
 * show and what the server's state recorded, such as downloads and ad reports. The static helpers
 * below are shared by all four tests, and categoryGrid opens the category tab for two of them.
 */
package com.fenbemex.goodmoney.Activity.touch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbemex.goodmoney.Activity.AppDownLoadList;
import com.fenbemex.goodmoney.Activity.ApplyCard;
import com.fenbemex.goodmoney.Activity.StoreRole;
import com.fenbemex.goodmoney.BackendTest;
import com.fenbemex.goodmoney.Model.AppModel;
import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer;
import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.Service.AppDownloadService;
import com.fenbemex.goodmoney.Service.InstallService;
import com.fenbemex.goodmoney.application.Ap;
import com.fenbemex.goodmoney.application.UserPreferences;
import com.fenbemex.goodmoney.server.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** Rebate apps: the hub's tabs, app lists, download and install, download manager. */
@RunWith(RobolectricTestRunner.class)
public class RebateTest extends BackendTest {

    /**
     * Reads the text of the TextView with this id inside a row; a missing id gives a
     * NullPointerException and a view of another type a ClassCastException.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Only the latest toast is compared, so a toast with the same text shown earlier in the test
     * satisfies this at once.
     */
    static void awaitToast(final String text) throws Exception {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Pops one recorded activity start, so each call consumes it; with no start recorded, or an
     * intent without a component, the next line throws a NullPointerException.
     */
    static Intent nextActivity(Activity a, Class<?> expected) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Counts the ad reports whose event and package both match; the server is reset before each
     * test, so only this test's reports are seen.
     */
    static int reports(String event, String pack) {
        int count = 0;
        for (State.AdReport r : server.state.adReports) {
            count += r.event.equals(event) && r.pack.equals(pack) ? 1 : 0;
        }
        return count;
    }

    /** The hub's category tab, once its app grid shows the ad service's apps by price. */
    static GridView categoryGrid(Yichujifa hub) throws Exception {
        // Switches the hub to the category tab; the grid fills later from the ad service's reply.
        hub.findViewById(R.id.type_rl).performClick();
        final GridView grid = (GridView) hub.findViewById(R.id.app_gridview);
        // Seven children with the notes app first is the sign that the reply has landed and been
        // sorted by price.
        await(() -> grid.getChildCount() == 7 && "速记便签".equals(text(grid.getChildAt(0), R.id.name_tv)));
        return grid;
    }

    @Test
    public void hubFillsItsTabsFromCampaignsAndTheAdService() throws Exception {
        loggedIn("13800000001");
        // The isMain extra is set here only; the download test builds the hub without it.
        Yichujifa hub = Robolectric.buildActivity(Yichujifa.class, new Intent().putExtra("isMain", true)).setup().get();
        final LinearLayout recommended = (LinearLayout) hub.findViewById(R.id.recom_ll);
        // Two rows in the recommended strip, filled from the campaign data.
        await(() -> recommended.getChildCount() == 2);
        assertEquals("悦读小说", text(recommended.getChildAt(0), R.id.name_tv));
        assertEquals("40财富", text(recommended.getChildAt(0), R.id.cf_tv));

        // The hot tab shows one card campaign and one app once both replies land.
        hub.findViewById(R.id.hot_rl).performClick();
        final LinearLayout cards = (LinearLayout) hub.findViewById(R.id.card_ll);
        final LinearLayout apps = (LinearLayout) hub.findViewById(R.id.app_ll);
        await(() -> cards.getChildCount() == 1 && apps.getChildCount() == 1);
        assertEquals("128人已经申请", text(cards.getChildAt(0), R.id.intro));
        assertEquals("天气通", text(apps.getChildAt(0), R.id.name_tv));
        // The guide overlay is visible until click_ll is tapped.
        assertTrue(hub.findViewById(R.id.guide_rl).isShown());
        hub.findViewById(R.id.click_ll).performClick();
        assertFalse(hub.findViewById(R.id.guide_rl).isShown());
        // Tapping the card row starts ApplyCard with the Campaign passed as the serializable extra
        // "app".
        cards.getChildAt(0).performClick();
        Intent card = nextActivity(hub, ApplyCard.class);
        assertEquals("白金信用卡", ((EasyMoneyBuffer.Campaign) card.getSerializableExtra("app")).getName());

        // Seven apps from the ad service, fewer than the sixteen asked for: the paging stops; 10.0 sorts first.
        GridView grid = categoryGrid(hub);
        // The first cell, sorted first, shows the highest price.
        assertEquals("100财富", text(grid.getChildAt(0), R.id.cf_tv));
        assertEquals("美颜相机", text(grid.getChildAt(1), R.id.name_tv));
        // An impression is reported for each app the grid shows, once per app.
        await(() -> reports("impr", "com.demoapps.map") == 1);
        final GridView games = (GridView) hub.findViewById(R.id.game_gridview);
        // The game grid fills to thirty entries from its own request.
        await(() -> games.getAdapter().getCount() == 30);
        // The tab again: the lists the grids show change on the main thread only, as the replies land
        hub.findViewById(R.id.type_rl).performClick();
        // Sleeps up to 50 × 20 ms without idling the main looper, so replies waiting for the main
        // thread cannot touch the adapter; the count staying at thirty shows the list is never
        // changed from a worker thread.
        for (int i = 0; i < 50 && games.getAdapter().getCount() == 30; i++) {
            Thread.sleep(20);
        }
        assertEquals(30, games.getAdapter().getCount());
        // Once the looper runs again, the repeated tab fills the grid with the same seven apps
        // rather than adding to them.
        await(() -> grid.getChildCount() == 7 && "速记便签".equals(text(grid.getChildAt(0), R.id.name_tv)));
        // An app the ad service has no package for
        grid.getChildAt(5).findViewById(R.id.dl_btn).performClick();
        awaitToast("应用数据错误");
        assertEquals(0, server.state.downloads.size());

        // The tip text opens StoreRole.
        hub.findViewById(R.id.tip_tv).performClick();
        nextActivity(hub, StoreRole.class);
    }

    @Test
    public void appListRefreshesAndLoadsMore() throws Exception {
        loggedIn("13800000002");
        // The game is installed in the shadow package manager before the list opens, so the list
        // finds it installed and reports it to the server.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.demogames.g03";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        AppList list = Robolectric.buildActivity(AppList.class, new Intent().putExtra("apptype", "game")).setup().get();
        assertEquals("游戏", ((TextView) list.findViewById(R.id.title_tv)).getText().toString());
        final ListView rows = (ListView) list.findViewById(R.id.lstv);
        // Position 0 is a header and the last position a footer, as the getView calls below use
        // them, so 32 rows are 30 games plus those two.
        await(() -> rows.getCount() == 32 && "赛车/竞速".equals(text(rows.getChildAt(1), R.id.name_tv)));
        assertEquals("100财富", text(rows.getChildAt(1), R.id.cf_tv));
        // The installed game is reported once, however often its row is drawn again
        await(() -> server.state.downloads.size() == 1);
        server.state.downloads.clear();
        // The test relies on the adapter handing back the footer view it shows, since the same
        // view's text is checked after loading more.
        final TextView footer = (TextView) rows.getAdapter().getView(rows.getCount() - 1, null, rows);
        assertEquals("加载更多", footer.getText().toString());
        footer.performClick();
        // 35 rows means three more games; a page this short switches the footer to the no-more
        // text.
        await(() -> rows.getCount() == 35 && "没有更多了".equals(footer.getText().toString()));
        // Impressions are reported for the new page only
        await(() -> reports("impr", "com.demogames.g32") == 1);
        // After pending replies land, an app from the first page still has exactly one impression.
        settle();
        assertEquals(1, reports("impr", "com.demogames.racing"));
        // A title that is no file name in storage
        rows.getChildAt(1).findViewById(R.id.dl_btn).performClick();
        awaitToast("应用数据错误");
        assertTrue(UserPreferences.getDownloadList().isEmpty());

        // A refresh the ad service fails, or without network, ends; the next one works
        List<State.AdApp> apps = server.state.adApps;
        // With the ad apps set to null, the ad service fails the refresh and the empty-data toast
        // shows; the list is restored right after.
        server.state.adApps = null;
        View header = rows.getAdapter().getView(0, null, rows);
        header.performClick();
        awaitToast("暂无数据");
        server.state.adApps = apps;
        ConnectivityManager net = (ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = net.getActiveNetworkInfo();
        // Without an active network the header tap ends the refresh without a reply; with wifi
        // back, the next tap reloads the first page of 32 rows.
        shadowOf(net).setActiveNetworkInfo(null);
        header.performClick();
        shadowOf(net).setActiveNetworkInfo(wifi);
        header.performClick();
        await(() -> rows.getCount() == 32);
        settle();
        // The refreshes did not report the installed game a second time.
        assertTrue(server.state.downloads.isEmpty());
    }

    @Test
    public void anAppDownloadsToStorageAndInstallsThroughTheInstaller() throws Exception {
        loggedIn("13800000001");
        // The hub is built without the isMain extra used above.
        Yichujifa hub = Robolectric.buildActivity(Yichujifa.class).setup().get();
        final GridView grid = categoryGrid(hub);
        grid.getChildAt(0).findViewById(R.id.dl_btn).performClick();
        awaitToast("速记便签 开始下载...");
        // The download is handed to AppDownloadService through startService; Robolectric only
        // records the intent, so the test builds the service and runs onStartCommand itself.
        Intent download = shadowOf(hub).getNextStartedService();
        assertEquals(AppDownloadService.class.getName(), download.getComponent().getClassName());
        Robolectric.buildService(AppDownloadService.class, download).create().startCommand(0, 1);
        // The service adds the package to the stored list once the file is saved.
        await(() -> UserPreferences.getAllPackName().contains("com.demoapps.notes"));
        File apk = new File(Ap.storagePath + "速记便签.apk");
        // The stub serves a text body starting with the package line, which is written under the
        // app's name in storage.
        assertTrue(new String(Files.readAllBytes(apk.toPath()), "UTF-8").startsWith("package com.demoapps.notes 0\n"));
        await(() -> server.state.downloads.size() == 1 && reports("finish", "com.demoapps.notes") == 1);
        // 1001 is the id of the seed user logged in with this phone, as sent with the download
        // report.
        assertEquals(1001, server.state.downloads.get(0).uid);
        assertEquals("com.demoapps.notes", server.state.downloads.get(0).pack);
        assertEquals(1, reports("start", "com.demoapps.notes"));

        // Advances the main looper's clock by two seconds so delayed posts run before the button
        // turns to the install label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(() -> "安装".equals(text(grid.getChildAt(0), R.id.dl_btn)));
        grid.getChildAt(0).findViewById(R.id.dl_btn).performClick();
        // Tapping install opens the system installer with the apk's file URI and the
        // package-archive MIME type, and starts InstallService to watch for the result.
        Intent installer = shadowOf(hub).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(apk), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        Intent watch = shadowOf(hub).getNextStartedService();
        // The service is run so that it listens for package broadcasts before any are sent.
        Robolectric.buildService(InstallService.class, watch).create().startCommand(0, 1);

        // The installer: another app installed meanwhile is not this one; then this one
        hub.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.other.app")));
        // The package is added to the package manager before its broadcast, as on a device; only
        // then does the completion toast show and the install report arrive.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.demoapps.notes";
        shadowOf(hub.getPackageManager()).installPackage(installed);
        hub.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.demoapps.notes")));
        awaitToast("速记便签 安装完成");
        await(() -> reports("install", "com.demoapps.notes") == 1);
    }

    @Test
    public void downloadManagerListsInstallsAndDeletes() throws Exception {
        loggedIn("13800000001");
        // Two apps are put in the stored download list directly, without a download.
        String[][] apps = {{"com.demoapps.camera", "美颜相机"}, {"com.demoapps.map", "出行地图"}};
        for (String[] a : apps) {
            AppModel app = new AppModel();
            app.setPackName(a[0]);
            app.setName(a[1]);
            UserPreferences.addDownloadApp(app);
        }
        // Camera gets status 2 and an apk file on disk; map keeps its default status and shows the
        // downloading label.
        UserPreferences.setDownloadStatus("com.demoapps.camera", 2);
        File apk = new File(Ap.storagePath + "美颜相机.apk");
        // The file's content is irrelevant; only its path and existence are checked.
        Files.write(apk.toPath(), "package".getBytes("UTF-8"));

        Yichujifa hub = Robolectric.buildActivity(Yichujifa.class).setup().get();
        // The red point on the hub shows there are stored downloads.
        assertTrue(hub.findViewById(R.id.dl_redpoint).isShown());
        hub.findViewById(R.id.download_iv).performClick();
        AppDownLoadList manager = Robolectric.buildActivity(AppDownLoadList.class,
                nextActivity(hub, AppDownLoadList.class)).setup().get();
        final ListView rows = (ListView) manager.findViewById(R.id.download_lv);
        assertEquals("美颜相机", text(rows.getChildAt(0), R.id.name_tv));
        assertEquals("下载中", text(rows.getChildAt(1), R.id.dl_btn));
        // Delete with no row selected only shows the please-select toast.
        manager.findViewById(R.id.delete_tv).performClick();
        awaitToast("请选择要删除的应用");

        // The camera row's button opens the installer for its apk and starts InstallService.
        rows.getChildAt(0).findViewById(R.id.dl_btn).performClick();
        assertEquals(Uri.fromFile(apk), shadowOf(manager).getNextStartedActivity().getData());
        assertEquals(InstallService.class.getName(), shadowOf(manager).getNextStartedService().getComponent().getClassName());

        // An item click selects the row and shows its check icon.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        await(() -> rows.getChildAt(0).findViewById(R.id.check_iv).isShown());
        // Delete removes the selected row, its apk file and its stored entry, leaving only the map
        // row.
        manager.findViewById(R.id.delete_tv).performClick();
        await(() -> rows.getCount() == 1 && "出行地图".equals(text(rows.getChildAt(0), R.id.name_tv)));
        assertFalse(apk.exists());
        assertEquals(1, UserPreferences.getDownloadList().size());
    }
}
