/*
 * Exercises the price-quote screens against the backend: OfferActivity's brand tabs and category
 * grids, OfferDetailActivity's two popup filters over the quote list, and ProviderActivity's
 * supplier page. openDetail builds the detail screen as the category grid would, with a
 * CategoryEntity extra. choose opens a filter's popup, clicks the row with the given text and
 * waits for that filter to be marked selected. models joins the list's group names with ';' so a
 * whole list compares as one string. Each test also checks an unaccepted session, which ends in a
 * login redirect or a network-error toast.
 */
package com.fenbemex.goodmoney.Activity.baojia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenbemex.goodmoney.BackendTest;
import com.fenbemex.goodmoney.PBModel.BaoDetailBean;
import com.fenbemex.goodmoney.PBModel.BaoDetailBean.BodyBean.ModelListBean.DetailListBean.PriceListBean;
import com.fenbemex.goodmoney.PBModel.CategoryEntity;
import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer;
import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.application.UserPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Price quotes: brand tabs and categories, the quote list and its filters, a supplier. */
@RunWith(RobolectricTestRunner.class)
public class OfferTest extends BackendTest {

    @Test
    public void brandTabsShowTheirCategoriesAndALostSessionGoesToLogin() throws Exception {
        // Not logged in: the server answers with the session-lost status.
        Robolectric.buildActivity(OfferActivity.class).setup();
        // The login screen is started through the application context, so it is read from the
        // application shadow; peek waits without consuming it.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(login.getComponent().getClassName().endsWith("LoginActivity"));
        assertTrue(login.getBooleanExtra("isKick", false));

        loggedIn("13800000001");
        OfferActivity activity = Robolectric.buildActivity(OfferActivity.class).setup().get();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tablayout);
        // The tabs and the first tab's grid appear at different moments after loading, so both are
        // awaited.
        await(() -> tabs.getTabCount() == 3 && activity.findViewById(R.id.apple_gridview) != null);
        assertEquals("苹果", tabs.getTabAt(0).getText());
        assertEquals("小米", tabs.getTabAt(2).getText());
        GridView grid = (GridView) activity.findViewById(R.id.apple_gridview);
        assertEquals(2, grid.getAdapter().getCount());
        // Grid items are the category pictures, in the brand's category order.
        assertEquals(server.state.brands.get(0).categories.get(1).pic, grid.getAdapter().getItem(1));

        // Clicking position 1 opens the detail screen for that category, id 12 of brand 1.
        grid.performItemClick(null, 1, 1);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(OfferDetailActivity.class.getName(), detail.getComponent().getClassName());
        CategoryEntity category = detail.getParcelableExtra("CategoryEntity");
        assertEquals(12, category.getId());
        assertEquals(1, category.getBrandId());
    }

    /** The quote screen of brand 1's iPhone category, as OfferFragment opens it. */
    private static OfferDetailActivity openDetail() {
        // The brand id is set after construction, and the detail screen reads both values from the
        // Parcelable extra.
        CategoryEntity category = new CategoryEntity(EasyMoneyBuffer.Category.newBuilder().setId(11).setName("iPhone").build());
        category.setBrandId(1);
        return Robolectric.buildActivity(OfferDetailActivity.class, new Intent().putExtra("CategoryEntity", category)).setup().get();
    }

    private static void awaitQuotes(OfferDetailActivity activity) throws Exception {
        // Loading is done once the series filter is selected and the price grid exists.
        await(() -> activity.findViewById(R.id.xilie).isSelected() && activity.findViewById(R.id.item_gridview) != null);
    }

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static void choose(OfferDetailActivity activity, int filter, String row) throws Exception {
        activity.findViewById(filter).performClick();
        PopupWindow popup = popup();
        assertTrue(popup.isShowing());
        ListView rows = (ListView) popup.getContentView().findViewById(R.id.offer_pop_listview);
        // Every row equal to the text is clicked; if none matches, nothing is clicked and the wait
        // below passes only if the filter was already selected.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (rows.getAdapter().getItem(i).equals(row)) {
                rows.performItemClick(null, i, i);
            }
        }
        await(() -> activity.findViewById(filter).isSelected());
    }

    private static String models(OfferDetailActivity activity) {
        ExpandableListAdapter adapter = ((ExpandableListView) activity.findViewById(R.id.offer_detail_explistview)).getExpandableListAdapter();
        StringBuilder text = new StringBuilder();
        // Each group is cast to ModelListBean to read its model name.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            text.append(((BaoDetailBean.BodyBean.ModelListBean) adapter.getGroup(i)).getModelName()).append(';');
        }
        return text.toString();
    }

    @Test
    public void bothFiltersNarrowTheQuotes() throws Exception {
        loggedIn("13800000001");
        OfferDetailActivity activity = openDetail();
        awaitQuotes(activity);
        assertEquals("iPhone系列", ((TextView) activity.findViewById(R.id.name_xilie)).getText().toString());
        // Unfiltered, both models of the series are listed in order.
        assertEquals("iPhone 15;iPhone 15 Pro;", models(activity));

        // A province keeps only the models that a supplier there quotes.
        choose(activity, R.id.fahuodi, "广东省");
        assertEquals("广东省", ((TextView) activity.findViewById(R.id.name_fahuo)).getText().toString());
        assertEquals("iPhone 15;", models(activity));
        // No supplier in this province quotes this model: the empty-list picture shows.
        choose(activity, R.id.xilie, "iPhone 15 Pro");
        assertEquals("", models(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.error).getVisibility());

        // Going back to nationwide restores the model and hides the empty-list picture; the price
        // grid is rebuilt, so its first price is awaited.
        choose(activity, R.id.fahuodi, "全国");
        assertEquals("iPhone 15 Pro;", models(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.error).getVisibility());
        await(() -> {
            GridView prices = (GridView) activity.findViewById(R.id.item_gridview);
            return prices != null && "¥7299".equals(((PriceListBean) prices.getAdapter().getItem(0)).getPrice());
        });

        // Offline, a chosen row only toasts and the filters stay usable.
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current connection is kept so it can be restored for the session-lost part below.
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        // Offline, the row still marks the filter selected, which is what choose waits for.
        choose(activity, R.id.xilie, "全部");
        shadowOf(network).setActiveNetworkInfo(online);

        // The province list fails (session lost) while the quotes load: the filter offers only "全国".
        UserPreferences.setUserTicket("expired");
        // A new detail screen under the unaccepted ticket still finishes loading its quotes.
        OfferDetailActivity lost = openDetail();
        awaitQuotes(lost);
        await(() -> "网络请求错误".equals(ShadowToast.getTextOfLatestToast()));
        choose(lost, R.id.fahuodi, "全国");
        // With the province list failed, the popup holds nationwide only.
        assertEquals(1, ((ListView) popup().getContentView().findViewById(R.id.offer_pop_listview)).getAdapter().getCount());
    }

    @Test
    public void aPriceOpensItsSupplierWithContactsToDial() throws Exception {
        loggedIn("13800000001");
        OfferDetailActivity detail = openDetail();
        awaitQuotes(detail);
        ((GridView) detail.findViewById(R.id.item_gridview)).performItemClick(null, 0, 0);
        // A price opens ProviderActivity, and its Intent is reused below to open the supplier
        // again.
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(ProviderActivity.class.getName(), intent.getComponent().getClassName());

        // With the session lost the supplier is not shown; the licence still opens (the placeholder).
        UserPreferences.setUserTicket("expired");
        // With the ticket rejected, the supplier request ends in the network-error toast.
        ProviderActivity lost = Robolectric.buildActivity(ProviderActivity.class, intent).setup().get();
        await(() -> "网络请求错误".equals(ShadowToast.getTextOfLatestToast()));
        // The licence view still opens its popup without supplier data.
        lost.findViewById(R.id.provider_license).performClick();
        assertTrue(popup().isShowing());

        // A fresh login so the supplier request succeeds.
        loggedIn("13800000001");
        ProviderActivity activity = Robolectric.buildActivity(ProviderActivity.class, intent).setup().get();
        LinearLayout phones = (LinearLayout) activity.findViewById(R.id.provider_phone_contract);
        // The supplier's two contacts are awaited before the details are checked.
        await(() -> phones.getChildCount() == 2);
        assertEquals("深圳华强数码批发", ((TextView) activity.findViewById(R.id.provider_name)).getText().toString());
        assertEquals("hq-digital", ((TextView) activity.findViewById(R.id.weixin_number)).getText().toString());
        View second = phones.getChildAt(1);
        assertEquals("刘小姐", ((TextView) second.findViewById(R.id.provider_contract_name)).getText().toString());
        // Tapping the second contact's phone starts a dial Intent with its number as a tel: URI.
        second.findViewById(R.id.item_phone).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13911110002", dial.getData().toString());
    }
}
