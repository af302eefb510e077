/*
 * Stand-in (stubs/): the WeChat/QQ sign-in SDK is not rebuilt. getPlatformInfo reports the identity
 * that the setting file stubs/umeng.properties (or the file the system property "umeng.accounts"
 * names) holds for that platform, as keys "PLATFORM.uid", "PLATFORM.openid", ...; with none set it
 * reports onError. Replies come on the main thread, as the SDK's do.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class UMShareAPI {

    private static final UMShareAPI instance = new UMShareAPI();

    public static UMShareAPI get(Context context) {
        return instance;
    }

    public void getPlatformInfo(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        final Map<String, String> data = new HashMap<String, String>();
        Exception failure = null;
        try (Reader in = new InputStreamReader(new FileInputStream(
                System.getProperty("umeng.accounts", "stubs/umeng.properties")), "UTF-8")) {
            Properties accounts = new Properties();
            accounts.load(in);
            for (String key : accounts.stringPropertyNames()) {
                if (key.startsWith(platform.name() + ".")) {
                    data.put(key.substring(platform.name().length() + 1), accounts.getProperty(key));
                }
            }
        } catch (Exception e) {
            failure = e;
        }
        final Throwable error = data.isEmpty()
                ? new IllegalStateException("no " + platform + " account set", failure) : null;
        listener.onStart(platform);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    listener.onError(platform, 2, error);
                } else {
                    listener.onComplete(platform, 2, data);
                }
            }
        });
    }

    /**
     * The body is empty, unlike the SDK, whose sign-in result arrives through this call. Here
     * replies come only from getPlatformInfo's posted runnable.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
