/*
 * Checks screens that need no server, so the class does not extend BackendTest. RegProtocol loads
 * a bundled asset, WebViewActivity picks its page from the title extra, and ClientService asks for
 * confirmation in a dialog before dialling. Each check reads Robolectric shadows for the last
 * loaded URL or the next started intent.
 */
package com.fenbemex.goodmoney.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import com.fenbemex.goodmoney.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Scanner;

/** The pages that need no back end: agreement, web pages, customer service. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    @Test
    public void regProtocolShowsTheAgreement() throws Exception {
        RegProtocol activity = Robolectric.buildActivity(RegProtocol.class).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.webview);
        assertEquals("file:///android_asset/regp.html", shadowOf(webView).getLastLoadedUrl());
        // A Scanner with the `\A` delimiter returns the whole stream as one token, so the asset's
        // content is checked, not just its URL.
        String page = new Scanner(activity.getAssets().open("regp.html"), "UTF-8").useDelimiter("\\A").next();
        assertTrue(page.contains("用户注册协议"));
        activity.findViewById(R.id.im_titlebar_left).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webViewLoadsTheAboutPageOnlyForItsTitle() {
        WebViewActivity about = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra("title", "关于我们")).setup().get();
        // Only the page name is asserted, so the base the page is loaded from can change without
        // breaking the test.
        assertTrue(shadowOf((WebView) about.findViewById(R.id.webview)).getLastLoadedUrl().endsWith("/about.html"));
        WebViewActivity rules = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra("title", "签到规则")).setup().get();
        assertEquals("签到规则", ((android.widget.TextView) rules.findViewById(R.id.title_tv)).getText().toString());
        assertTrue(shadowOf((WebView) rules.findViewById(R.id.webview)).getLastLoadedUrl().endsWith("/sign.html"));
    }

    @Test
    public void clientServiceDialsEitherNumberAfterConfirming() {
        ClientService activity = Robolectric.buildActivity(ClientService.class).setup().get();
        activity.findViewById(R.id.phone1_ll).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Cancel must dismiss the dialog and start nothing.
        dialog.getWindow().findViewById(R.id.cancle_btn).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The rows and the string resources are paired by index.
        int[] rows = {R.id.phone1_ll, R.id.phone2_ll};
        int[] numbers = {R.string.clientservice_phone1, R.string.clientservice_phone2};
        for (int i = 0; i < rows.length; i++) {
            activity.findViewById(rows[i]).performClick();
            // Each row click opens a new dialog, so the latest one is the one that belongs to this
            // row.
            ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.confirm_btn).performClick();
            Intent dial = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            // The expected URI is built from the same string resource, so changing a number needs
            // no test edit.
            assertEquals("tel:" + activity.getString(numbers[i]), dial.getData().toString());
        }
    }
}
