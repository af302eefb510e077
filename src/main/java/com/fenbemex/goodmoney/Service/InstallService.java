/*
 * Keeps a map from package name to AppModel for installs being waited on, and listens for the
 * system's package-added broadcast. When a waited-for package arrives, its install-finished URL is
 * reported and it leaves the map. Once the map is empty the service stops itself, and onDestroy
 * unregisters the receiver.
 */
package com.fenbemex.goodmoney.Service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.fenbemex.goodmoney.Model.AppModel;
import com.fenbemex.goodmoney.application.Ap;
import com.fenbemex.goodmoney.application.ToastUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 等安装程序装好应用（extra "AppModel"）：系统广播该包已安装时，向广告服务报告安装完成。
 */
public class InstallService extends Service {

    private final Map<String, AppModel> waiting = new HashMap<String, AppModel>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast's data is a package: URI, so the scheme-specific part is the bare
            // package name; packages not in the map are ignored.
            AppModel app = waiting.remove(intent.getData().getSchemeSpecificPart());
            if (app == null) {
                return;
            }
            ((Ap) getApplication()).postReportAsync(app.getPostInstallFinishUrl());
            ToastUtils.showToast(app.getName() + " 安装完成");
            if (waiting.isEmpty()) {
                stopSelf();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // Without a data scheme the filter would not match the package: URI that these broadcasts
        // carry.
        filter.addDataScheme("package");
        registerReceiver(receiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppModel app = (AppModel) intent.getSerializableExtra("AppModel");
        waiting.put(app.getPackName(), app);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
