/*
 * Shows the price details of one category, read from the "CategoryEntity" extra, as an expandable
 * list of models. onCreate starts three requests: the province list and the phone model list fill
 * the two filter popups, and the detail request fills models, the list shared with
 * ExpandableOfferAdapter. Picking a popup row sets modelId or provinceId and requests the details
 * again with both filters. The filter bars' selected state follows the detail request: it is
 * cleared when a request starts and set when it ends. While it is cleared, a click on a bar only
 * shows the loading dialog instead of the popup.
 */
package com.fenbemex.goodmoney.Activity.baojia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenbemex.goodmoney.Activity.baojia.adapter.ExpandableOfferAdapter;
import com.fenbemex.goodmoney.Activity.baojia.adapter.PhoneNumberAdapter;
import com.fenbemex.goodmoney.Model.PhoneBean;
import com.fenbemex.goodmoney.Model.PrinceBean;
import com.fenbemex.goodmoney.PBModel.BaoDetailBean;
import com.fenbemex.goodmoney.PBModel.CategoryEntity;
import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.application.Ap;
import com.fenbemex.goodmoney.application.ToastUtils;
import com.fenbemex.goodmoney.application.UserPreferences;
import com.fenbemex.goodmoney.dialog.WaitingDialog;
import com.fenbemex.goodmoney.util.AppUtils;
import com.fenbemex.goodmoney.util.GsonUtils;
import com.fenbemex.goodmoney.util.LogUtils;
import com.fenbemex.goodmoney.views.AnimatedExpandableListView;
import com.google.gson.Gson;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.cache.CacheMode;
import com.lzy.okhttputils.callback.StringCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

@SuppressLint("NewApi")
public class OfferDetailActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ImageButton backButton;
    private RelativeLayout titleBar;
    private View topView;
    private ImageView seriesArrow, placeArrow;
    private RelativeLayout placeLayout;
    private LinearLayout seriesLayout, phoneLayout;
    private TextView seriesText, placeText;
    private View dividerLine;
    private AnimatedExpandableListView expandableList;

    private PopupWindow popupWindow;
    private ListView popupList;

    /**
     * Comes from the "CategoryEntity" extra. Its brandId and its id, the category id, both go
     * into every request.
     */
    private CategoryEntity category;
    /**
     * Replaced by loadPhoneList on success. fillPopupItems reads it to list model names, and
     * onItemClick reads it to turn a picked name back into a model id.
     */
    private List<PhoneBean.BodyBean.ModelListBean> phoneModels = new ArrayList<>();
    private List<PrinceBean.BodyBean.ProvinceListBean> provinces = new ArrayList<>();
    private PrinceBean princeBean;
    private PhoneNumberAdapter popupAdapter;
    private ExpandableOfferAdapter modelAdapter;
    /**
     * Rows of the single popup, shared with popupAdapter. fillPopupItems refills it for whichever
     * filter isSeriesMode names.
     */
    private List<String> popupItems = new ArrayList<>();
    WaitingDialog loadingDialog;

    /**
     * Current filters sent with each detail request. Picking "全部" or "全国" sets them back to the
     * empty string.
     */
    private String modelId = "", provinceId = "";
    private boolean pendingFlag = true;
    /**
     * Shared with modelAdapter; loadOfferDetail clears it and refills it on each successful reply.
     */
    private List<BaoDetailBean.BodyBean.ModelListBean> models = new ArrayList<>();
    /**
     * A second click on a filter bar closes the popup only when this is true and the popup is
     * showing.
     */
    public boolean popupVisible = false;
    private int brandId;
    private ImageView errorView;
    /**
     * Chooses which list the popup shows and which filter a picked row sets; each filter bar click
     * sets it first.
     */
    private boolean isSeriesMode = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.offer_detail);
        initViews();
        initPopup();
        // Read after the views exist and before the three loads, which all use its ids.
        category = getIntent().getParcelableExtra("CategoryEntity");
        brandId = category.getBrandId();
        seriesText.setText(category.getName() + "系列");
        loadingDialog = new WaitingDialog(this);
        loadProvinceList();
        loadPhoneList();
        loadOfferDetail(modelId, provinceId);
        modelAdapter = new ExpandableOfferAdapter(this, models);
        expandableList.setAdapter(modelAdapter);
        // Returning true consumes the click, so the list does not toggle the group itself; the
        // animated expand or collapse runs instead.
        expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {


                if (expandableList.isGroupExpanded(groupPosition)) {
                    expandableList.collapseGroupWithAnimation(groupPosition);
                } else {
                    expandableList.expandGroupWithAnimation(groupPosition);

                }
                return true;
            }
        });
    }

    /**
     * Both filter bars share one state: selected means no detail request is pending, and clicks
     * open the popup.
     */
    public void setFilterSelected(boolean selected) {
        seriesLayout.setSelected(selected);
        placeLayout.setSelected(selected);
    }

    private void loadOfferDetail(String modelId, String provinceId) {
        // Cleared before the network check; with no network no request is pending, so the
        // filters are selected again and stay usable.
        setFilterSelected(false);
        //判断网络
        if (Ap.isNetworkAvailable()) {
            loadingDialog.show();
        } else {
            ToastUtils.showToast(getString(R.string.plzchecknet));
            setFilterSelected(true);
            return;
        }

        // The keys are sent as one JSON string in the "data" parameter. The model filter goes
        // under the key "modleId", and empty ids are sent as empty strings.
        HashMap<String, String> map = new HashMap<>();
        map.put("version", AppUtils.normalizeVersion(AppUtils.getInstalledVersionName()));
        map.put("brandsId", String.valueOf(brandId));
        map.put("modleId", modelId);
        map.put("provinceId", provinceId);
        map.put("categoryId", String.valueOf(category.getId()));
        // All three requests in this screen use tag(this), the same cache key "cacheKey" and
        // CacheMode.DEFAULT.
        OkHttpUtils.post(getString(R.string.newserviceurl) + getString(R.string.baojia_detail))
                .params("data", GsonUtils.toJson(map))
                .tag(this)
                .cacheKey("cacheKey")
                .cacheMode(CacheMode.DEFAULT)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        setFilterSelected(true);
                        Log.e("postDetailData", s);
                        BaoDetailBean baoDetailBean = GsonUtils.fromJson(s, BaoDetailBean.class);
                        // Cleared before the code check, so a code other than "0" or an empty
                        // model list leaves the list empty with errorView shown. The notify at the
                        // end redraws that empty list.
                        models.clear();
                        if (baoDetailBean.getCode().equals("0")) {
                            if (baoDetailBean.getBody().getModelList().size() != 0) {
                                errorView.setVisibility(View.GONE);
                                models.addAll(baoDetailBean.getBody().getModelList());
                                modelAdapter.notifyDataSetChanged();
                                // After a non-empty load, the first model group is opened.
                                expandableList.expandGroupWithAnimation(0);
                                loadingDialog.dismiss();
                            } else {
                                errorView.setVisibility(View.VISIBLE);
                                loadingDialog.dismiss();
                            }
                        } else {
                            errorView.setVisibility(View.VISIBLE);
                            AppUtils.showToast("网络请求错误");
                            loadingDialog.dismiss();
                        }
                        modelAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        // On error, models is left as it was, so the previous result stays on
                        // screen, and the filters can be used again.
                        setFilterSelected(true);
                        super.onError(call, response, e);
                        AppUtils.showToast("网络错误");
                        loadingDialog.dismiss();
                    }
                });

    }

    /**
     * Fills provinces, which fillPopupItems reads in province mode. Until this succeeds, provinces
     * is empty.
     */
    private void loadProvinceList() {
        if (Ap.isNetworkAvailable()) {
            loadingDialog.show();
        } else {
            ToastUtils.showToast(getString(R.string.plzchecknet));
            return;
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("version", AppUtils.normalizeVersion(AppUtils.getInstalledVersionName()));
        map.put("token", UserPreferences.getUserTicket());
        OkHttpUtils.post(getString(R.string.newserviceurl) + getString(R.string.baojia_ProvinceList))
                .params("data", GsonUtils.toJson(map))
                .tag(this)
                .cacheKey("cacheKey")
                .cacheMode(CacheMode.DEFAULT)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        Log.e("postprincedata", s);
                        loadingDialog.dismiss();
                        princeBean = GsonUtils.fromJson(s, PrinceBean.class);
                        if (princeBean.getCode().equals("0")) {
                            // errorView is hidden only when detail models are already loaded, so
                            // an empty detail list keeps its error image.
                            if (!models.isEmpty()) {
                                errorView.setVisibility(View.GONE);
                            }
                            // The loaded list replaces the field, and the place filter's next
                            // click reads it through fillPopupItems.
                            provinces = princeBean.getBody().getProvinceList();
                            loadingDialog.dismiss();
                        } else {
                            AppUtils.showToast("网络请求错误");
                            errorView.setVisibility(View.VISIBLE);
                            loadingDialog.dismiss();
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        AppUtils.showToast("网络错误");
                        loadingDialog.dismiss();
                    }
                });

    }

    private void loadPhoneList() {
        if (Ap.isNetworkAvailable()) {
            loadingDialog.show();
        } else {
            ToastUtils.showToast(getString(R.string.plzchecknet));
            return;
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("version", AppUtils.normalizeVersion(AppUtils.getInstalledVersionName()));
        // Sends the same brand and category ids as the detail request, with no token and no
        // filters.
        map.put("brandsId", String.valueOf(category.getBrandId()));
        map.put("categoryId", String.valueOf(category.getId()));
        OkHttpUtils.post(getString(R.string.newserviceurl) + getString(R.string.baojia_iphone))
                .params("data", GsonUtils.toJson(map))
                .tag(this)
                .cacheKey("cacheKey")
                .cacheMode(CacheMode.DEFAULT)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.logLong("getphonedata", s);
                        loadingDialog.dismiss();
                        PhoneBean phoneBean = new Gson().fromJson(s, PhoneBean.class);
                        if (phoneBean.getCode().equals("0")) {
                            // Same rule as for provinces: the error image is hidden only if detail
                            // models are already present.
                            if (!models.isEmpty()) {
                                errorView.setVisibility(View.GONE);
                            }
                            phoneModels = phoneBean.getBody().getModelList();
                            loadingDialog.dismiss();
                        } else {
                            AppUtils.showToast("网络请求错误");
                            errorView.setVisibility(View.VISIBLE);
                            loadingDialog.dismiss();
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        AppUtils.showToast("网络错误");
                        loadingDialog.dismiss();
                    }
                });
    }

    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.im_titlebar_left);
        titleBar = (RelativeLayout) findViewById(R.id.titlebar);
        topView = findViewById(R.id.top);
        seriesArrow = (ImageView) findViewById(R.id.series_down);
        placeArrow = (ImageView) findViewById(R.id.fhd_down);
        phoneLayout = (LinearLayout) findViewById(R.id.shouji);
        dividerLine = findViewById(R.id.offer_detail_line);
        expandableList = (AnimatedExpandableListView) findViewById(R.id.offer_detail_explistview);

        backButton.setOnClickListener(this);

        seriesLayout = (LinearLayout) findViewById(R.id.xilie);
        seriesLayout.setOnClickListener(this);
        placeLayout = (RelativeLayout) findViewById(R.id.fahuodi);
        placeLayout.setOnClickListener(this);

        seriesText = (TextView) findViewById(R.id.name_xilie);
        placeText = (TextView) findViewById(R.id.name_fahuo);
        errorView = (ImageView) findViewById(R.id.error);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.im_titlebar_left:
                OfferDetailActivity.this.finish();
                break;
            case R.id.xilie:
                isSeriesMode = true;
                // While a detail request is pending the bar is unselected, so the click only shows
                // the loading dialog. Otherwise it closes a showing popup, or rebuilds the items
                // and drops the popup below phoneLayout.
                if (seriesLayout.isSelected()) {
                    if (popupVisible && popupWindow != null && popupWindow.isShowing()) {
                        loadingDialog.dismiss();
                        popupWindow.dismiss();
                    } else {
                        fillPopupItems();
                        popupWindow.showAsDropDown(phoneLayout);
                        loadingDialog.dismiss();
                    }
                } else {
                    loadingDialog.show();
                }
                break;
            case R.id.fahuodi:
                isSeriesMode = false;
                // Same flow as the series bar, but with isSeriesMode false, so the popup lists
                // provinces.
                if (placeLayout.isSelected()) {
                    if (popupVisible && popupWindow != null && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                        loadingDialog.dismiss();
                    } else {
                        fillPopupItems();
                        popupWindow.showAsDropDown(phoneLayout);
                        loadingDialog.dismiss();
                    }
                } else {
                    loadingDialog.show();
                }
                break;
        }
    }

    public void initPopup() {
        View view = LayoutInflater.from(this).inflate(R.layout.offer_detail_popwin, null);
        // The popup fills the screen and is focusable and outside-touchable. The "dismiss" area
        // and a picked row both close it.
        popupWindow = new PopupWindow(view);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupList = (ListView) view.findViewById(R.id.offer_pop_listview);
        RelativeLayout dismiss = (RelativeLayout) view.findViewById(R.id.dismiss);
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        popupAdapter = new PhoneNumberAdapter(this, popupItems);
        popupList.setAdapter(popupAdapter);
        popupList.setOnItemClickListener(this);
    }

    /**
     * Row 0 is "全部" or "全国", and row i shows element i-1. With 3 models, for example, there are 4
     * rows. A list not loaded yet gives row 0 only.
     */
    public void fillPopupItems() {
        popupItems.clear();
        if (isSeriesMode) {
            for (int i = 0; i <= phoneModels.size(); i++) {
                String item = i == 0 ? "全部" : phoneModels.get(i - 1).getModelName();
                popupItems.add(item);
            }
            popupAdapter.notifyDataSetChanged();
        } else {
            for (int i = 0; i <= provinces.size(); i++) {
                String item = i == 0 ? "全国" : provinces.get(i - 1).getProvinceName();
                popupItems.add(item);
            }
            popupAdapter.notifyDataSetChanged();
        }


    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's text is matched back to an id by name, and the first model or province with
        // that name wins. A name with no match keeps the previous id. Example: with models A and
        // B, row 2 is "B", so modelId becomes B's id as text.
        String currentData = popupItems.get(position);
        if (isSeriesMode) {
            seriesText.setText(popupItems.get(position));
            for (int i = 0; i < phoneModels.size(); i++) {
                if (phoneModels.get(i).getModelName().equals(currentData)) {
                    modelId = String.valueOf(phoneModels.get(i).getModelId());
                    break;
                }
            }
            // The all-row clears the filter after the search, whatever the loop found.
            if (currentData.equals("全部")) {
                modelId = "";
            }

        } else {
            placeText.setText(popupItems.get(position));
            for (int i = 0; i < provinces.size(); i++) {
                if (provinces.get(i).getProvinceName().equals(currentData)) {
                    provinceId = String.valueOf(provinces.get(i).getProvinceId());
                    break;
                }
            }
            if (currentData.equals("全国")) {
                provinceId = "";
            }
        }
        // Both current filters go into the request, so picking a province keeps the chosen model,
        // and picking a model keeps the chosen province.
        loadOfferDetail(modelId, provinceId);
        popupWindow.dismiss();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key only closes this screen; unlike OfferActivity, no other screen is started.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

}
