/*
 * Shows the supplier behind one price entry. onCreate reads that entry from the launching intent
 * and posts its supplier id, the app version and the user token to the server. A reply whose code
 * is "0" fills the name, delivery place, contact, WeChat and licence views, and adds one row per
 * contact. Tapping a contact number opens the phone dialer with that number. Tapping the licence
 * thumbnail opens a full-screen zoomable popup, which onDestroy dismisses if one was shown.
 */
package com.fenbemex.goodmoney.Activity.baojia;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenbemex.goodmoney.PBModel.BaoDetailBean;
import com.fenbemex.goodmoney.PBModel.ProviderBean;
import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.application.UserPreferences;
import com.fenbemex.goodmoney.util.AppUtils;
import com.fenbemex.goodmoney.util.LogUtils;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.gson.Gson;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.cache.CacheMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

public class ProviderActivity extends Activity implements View.OnClickListener {
    private ImageButton backButton;
    private RelativeLayout titleBar;
    private LinearLayout detailLayout;
    private ImageView licenseImage;
    private LinearLayout phoneContainer;
    /**
     * Contacts from a successful reply are appended here with addAll, and addContactViews draws
     * its rows from this list.
     */
    private ArrayList<ProviderBean.BodyBean.ContactListBean> contactList = new ArrayList<>();
    private TextView providerNameView;
    private TextView deliveryPlaceView;
    private TextView businessContactView;
    private TextView wechatView;
    /**
     * Price entry passed under the "bid" extra; its supplier id is the key of the provider
     * request. It is null when the extra is absent, and then no request is made.
     */
    private BaoDetailBean.BodyBean.ModelListBean.DetailListBean.PriceListBean selectedPrice;
    private ProviderBean providerBean;
    private RelativeLayout bottomBar;
    /**
     * Holds the most recent licence popup. Each thumbnail tap builds a new PopupWindow and
     * overwrites this field, so onDestroy and the photo tap act only on the one held here.
     */
    private PopupWindow popupWindow;
    private String bidId;
    /**
     * Set once a successful reply has been parsed. The licence popup reads it to choose between
     * the server image and the placeholder drawable.
     */
    private boolean loaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.provider_detail);
        selectedPrice = getIntent().getParcelableExtra("bid");
        // Views are bound before the request starts because the success callback writes straight
        // into these fields.
        initViews();

        if (selectedPrice != null) {
            loadProvider();
        }
    }

    /**
     * The params map is turned into a single JSON string and sent as the one form field "data".
     * The URL is the service base string joined with the provider path. The reply is parsed by
     * Gson into providerBean, and only a code of "0" counts as success.
     */
    private void loadProvider() {
        HashMap<String, String> params = new HashMap<>();
        params.put("supplierId", selectedPrice.getSupplierId());
        params.put("version", AppUtils.normalizeVersion(AppUtils.getInstalledVersionName()));
        params.put("token", UserPreferences.getUserTicket());
        Gson gson = new Gson();
        OkHttpUtils.post(getString(R.string.newserviceurl) + getString(R.string.baojia_provider))
                .params("data", gson.toJson(params))
                .tag(this)
                .cacheKey("cacheKey")
                .cacheMode(CacheMode.DEFAULT)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.logLong("providerBean", s);
                        Gson gson = new Gson();
                        providerBean = gson.fromJson(s, ProviderBean.class);
                        // Any other code only shows a toast, so loaded stays false and the licence
                        // popup keeps using the placeholder drawable.
                        if (providerBean.getCode().equals("0")) {
                            loaded = true;
                            // View updates are posted with runOnUiThread so they run on the main
                            // thread whichever thread delivers this callback.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    providerNameView.setText(providerBean.getBody().getDealerName());
                                    deliveryPlaceView.setText(providerBean.getBody().getPlacedelivery());
                                    businessContactView.setText(providerBean.getBody().getBusinessContact());
                                    wechatView.setText(providerBean.getBody().getDealerWechat());
                                    // The placeholder drawable shows until the licence image from
                                    // the reply has loaded.
                                    Glide.with(ProviderActivity.this).load(providerBean.getBody().getBusinessLicense()).placeholder(R.drawable.bjxq_ditu).into(licenseImage);
                                    List<ProviderBean.BodyBean.ContactListBean> contactList = providerBean.getBody().getContactList();
                                    // The local list shadows the field, so the qualified name is
                                    // needed to append to the activity's list.
                                    ProviderActivity.this.contactList.addAll(contactList);
                                    addContactViews();
                                }
                            });
                        } else {
                            AppUtils.showToast("网络请求错误");
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        // A network failure only shows a toast; the views keep their layout
                        // content and loaded stays false.
                        super.onError(call, response, e);
                        AppUtils.showToast("网络错误");
                    }
                });
    }

    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.im_titlebar_left);
        detailLayout = (LinearLayout) findViewById(R.id.provider_detail);
        titleBar = (RelativeLayout) findViewById(R.id.titlebar);
        providerNameView = (TextView) findViewById(R.id.provider_name);
        deliveryPlaceView = (TextView) findViewById(R.id.provider_fahuodi);
        licenseImage = (ImageView) findViewById(R.id.provider_license);
        businessContactView = (TextView) findViewById(R.id.provider);
        wechatView = (TextView) findViewById(R.id.weixin_number);
        backButton.setOnClickListener(this);
        licenseImage.setOnClickListener(this);
        phoneContainer = (LinearLayout) findViewById(R.id.provider_phone_contract);
        bottomBar = (RelativeLayout) findViewById(R.id.bottom);
    }

    private void addContactViews() {
        // Old rows are removed first so the container is rebuilt from contactList. For example, a
        // list of 3 contacts gives exactly 3 rows rather than adding to earlier ones.
        phoneContainer.removeAllViews();
        for (int i = 0; i < contactList.size(); i++) {
            View view = createContactView(contactList.get(i));
            phoneContainer.addView(view);
        }
    }

    private View createContactView(final ProviderBean.BodyBean.ContactListBean contact) {
        View view = LayoutInflater.from(this).inflate(R.layout.item_provider_phone, null);
        TextView contactNameView, contactPhoneView;
        contactNameView = (TextView) view.findViewById(R.id.provider_contract_name);
        contactPhoneView = (TextView) view.findViewById(R.id.item_phone);
        contactNameView.setText(contact.getContactName());
        contactPhoneView.setText(contact.getContactMobile());
        // The listener captures this row's contact, so each row dials its own number rather than
        // the last one bound.
        contactPhoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProviderActivity.this.dialPhone(contact.getContactMobile());
            }
        });
        return view;
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to the
     * user. For example, "123" becomes the URI "tel:123".
     */
    private void dialPhone(String phone) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phone));
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // Only the back button and the licence image are registered with this listener in
        // initViews.
        switch (v.getId()) {
            case R.id.im_titlebar_left:
                finish();
                break;
            case R.id.provider_license:
                showLicensePopup();
                break;
            default:
                break;
        }

    }

    /**
     * Builds a PopupWindow that fills the screen and shows it centred over detailLayout. The
     * holder loads the image into it and makes a tap on the photo dismiss it.
     */
    public void showLicensePopup() {
        popupWindow = new PopupWindow(this);
        popupWindow.setWidth(RelativeLayout.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(RelativeLayout.LayoutParams.MATCH_PARENT);

        PopupViewHolder holder = new PopupViewHolder(LayoutInflater.from(this).inflate(R.layout.picture_popup_view, null));
        popupWindow.setContentView(holder.rootView);
        popupWindow.showAtLocation(detailLayout, Gravity.CENTER, 0, 0);
    }

    @Override
    protected void onDestroy() {
        // popupWindow is still null if the licence was never tapped.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        super.onDestroy();
    }

    /**
     * This is an inner class so that it can read the activity's popupWindow, loaded and
     * providerBean. Its click listener reads popupWindow at tap time, so it dismisses whichever
     * popup the field holds at that moment.
     */
    public class PopupViewHolder {
        public View rootView;
        public PhotoView zoomPhotoView;

        public PopupViewHolder(View rootView) {
            this.rootView = rootView;
            this.zoomPhotoView = (PhotoView) rootView.findViewById(R.id.zoom_picture);
            this.zoomPhotoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                }
            });
            // providerBean is read only when loaded is true, and loaded is set just after a reply
            // has parsed with code "0".
            if (loaded) {
                Glide.with(ProviderActivity.this).load(providerBean.getBody().getBusinessLicense()).into(zoomPhotoView);
            } else {
                Glide.with(ProviderActivity.this).load(R.drawable.bjxq_ditu).into(zoomPhotoView);
            }
        }
    }
}
