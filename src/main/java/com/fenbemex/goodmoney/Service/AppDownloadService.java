/*
 * Downloads one app package per start request on its own worker thread, writing it to storagePath
 * + name + ".apk", the same path Ap.reportDownloadStart checks. The outcome is handled back on the
 * main thread. Success marks the stored entry downloaded (status 2) and reports completion to the
 * ad service; failure drops the entry from the stored download list. A toast is shown either way.
 */
package com.fenbemex.goodmoney.Service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.fenbemex.goodmoney.Model.AppModel;
import com.fenbemex.goodmoney.application.Ap;
import com.fenbemex.goodmoney.application.ToastUtils;
import com.fenbemex.goodmoney.application.UserPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * 下载应用的安装包（extra "app"）到 Ap.storagePath + 名称 + ".apk"。
 * 下载中的状态由 UserPreferences.addDownloadApp 记下；下载完成记为已下载并向广告服务报告，失败则移出下载列表。
 */
public class AppDownloadService extends Service {

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final AppModel app = (AppModel) intent.getSerializableExtra("app");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean done = download(app.getDownloadUrl(), new File(Ap.storagePath + app.getName() + ".apk"));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Posting to the main thread makes these download-list updates run one
                        // after another there, not on several download threads at once.
                        if (done) {
                            UserPreferences.setDownloadStatus(app.getPackName(), 2);
                            ((Ap) getApplication()).postReportAsync(app.getPostDownloadFinishUrl());
                            ToastUtils.showToast(app.getName() + " 下载完成");
                        } else {
                            UserPreferences.removeDownloadApp(app.getPackName());
                            ToastUtils.showToast(app.getName() + " 下载失败");
                        }
                        // stopSelf(startId) stops the service only if no newer start request has
                        // arrived since this one.
                        stopSelf(startId);
                    }
                });
            }
        }).start();
        return START_NOT_STICKY;
    }

    private static boolean download(String url, File file) {
        try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (Exception e) {
            // The partial file is deleted on any failure, so a file left at this path never comes
            // from a failed download.
            file.delete();
            return false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
