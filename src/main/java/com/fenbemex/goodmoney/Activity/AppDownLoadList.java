/*
 * Shows the apps recorded in UserPreferences' download list. The user can mark rows and delete
 * them together with their APK file, and can install apps whose download has finished. The list is
 * reloaded from preferences on every onResume, so the screen always shows the stored state after
 * returning or deleting. Tapping a row flips the model's select flag. The adapter reads that flag,
 * the package manager and the model's status to draw each row. Installing hands the APK to the
 * system installer and also starts InstallService with the same model.
 */
package com.fenbemex.goodmoney.Activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenbemex.goodmoney.Model.AppModel;
import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.Service.InstallService;
import com.fenbemex.goodmoney.application.Ap;
import com.fenbemex.goodmoney.application.ToastUtils;
import com.fenbemex.goodmoney.application.UserPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载管理：下载列表里的应用和状态；已下载的可以安装，点选的可以删除（连同安装包）
 */
public class AppDownLoadList extends BaseActivity {

    /**
     * Backing list for the adapter. It is cleared and refilled in place, so the adapter keeps
     * working on the same reference. Selection is kept on these model objects, not in the adapter.
     */
    private final List<AppModel> apps = new ArrayList<AppModel>();
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appdownloadlist);
        findViewById(R.id.im_titlebar_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.delete_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSelected();
            }
        });
        ListView listView = (ListView) findViewById(R.id.download_lv);
        listView.setEmptyView(findViewById(R.id.nodata_tv));
        adapter = new DownloadAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggles selection on the model itself. notifyDataSetChanged makes getView redraw
                // the check mark from that flag.
                apps.get(position).setSelect(!apps.get(position).isSelect());
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here rather than only in onCreate means changes to the stored list made while
        // this screen was hidden are shown. The adapter was built in onCreate, so it already
        // exists when this runs.
        apps.clear();
        apps.addAll(UserPreferences.getDownloadList());
        adapter.notifyDataSetChanged();
    }

    /**
     * Removes every selected app from the stored download list by package name and deletes its
     * APK, whose file name is the app name plus ".apk". If nothing is selected, it only shows a
     * prompt. Afterwards it calls onResume directly to reload the list from preferences.
     */
    private void deleteSelected() {
        boolean any = false;
        for (AppModel app : apps) {
            if (app.isSelect()) {
                any = true;
                UserPreferences.removeDownloadApp(app.getPackName());
                new File(Ap.storagePath + app.getName() + ".apk").delete();
            }
        }
        if (!any) {
            ToastUtils.showToast("请选择要删除的应用");
            return;
        }
        onResume();
    }

    /**
     * Asks the package manager for the package. NameNotFoundException means the package is not
     * installed on the device.
     */
    private boolean isInstalled(String packName) {
        try {
            getPackageManager().getPackageInfo(packName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the APK at the same path deleteSelected uses with the package-archive MIME type, so
     * the system installer handles it. It then starts InstallService with the model as a
     * Serializable extra.
     */
    private void install(AppModel app) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(new File(Ap.storagePath + app.getName() + ".apk")), "application/vnd.android.package-archive");
        startActivity(intent);
        startService(new Intent(this, InstallService.class).putExtra("AppModel", app));
    }

    private class DownloadAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Holder pattern: when a row is first inflated, its holder is stored in the view's
            // tag. Recycled rows take the holder back, so the check-mark lookup runs once per row
            // view.
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                holder.itemView = LayoutInflater.from(AppDownLoadList.this).inflate(R.layout.appdownload_item, parent, false);
                holder.checkView = holder.itemView.findViewById(R.id.check_iv);
                holder.itemView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final AppModel app = apps.get(position);
            holder.selected = app.isSelect();
            holder.checkView.setVisibility(holder.selected ? View.VISIBLE : View.INVISIBLE);
            Glide.with(getApplicationContext()).load(app.getIcon()).into((ImageView) holder.itemView.findViewById(R.id.icon_iv));
            ((TextView) holder.itemView.findViewById(R.id.name_tv)).setText(app.getName());
            Button button = (Button) holder.itemView.findViewById(R.id.dl_btn);
            // Clears any listener left over from a recycled row. Only rows that reach the status-2
            // branch end up with a click handler.
            button.setOnClickListener(null);
            // Button text priority: "installed on the device" wins over the stored status. Status
            // 2 offers installing. Any other status, including 0, shows the downloading label.
            if (isInstalled(app.getPackName())) {
                button.setText("已安装");
            } else if (app.getStatus() == 2) {
                button.setText("安装");
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        install(app);
                    }
                });
            } else {
                button.setText("下载中");
            }
            return holder.itemView;
        }
    }
}
