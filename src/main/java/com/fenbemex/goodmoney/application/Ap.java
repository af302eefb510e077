/*
 * Application class that sets up process-wide state in onCreate (instance, storagePath and
 * versionCode). It also offers static helpers that the rest of the app calls: blocking HTTP
 * through one OkHttpClient, hex and MD5 encoding, device identifiers, small UI actions and forced
 * logout. The network helpers never throw; they return "" on failure. Every helper that reads
 * instance works only after onCreate has run.
 */
package com.fenbemex.goodmoney.application;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

import com.fenbemex.goodmoney.Activity.LoginActivity;
import com.fenbemex.goodmoney.Model.AppModel;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 应用程序类：网络、设备和公共状态码
 */
public class Ap extends Application {

    /** 服务器返回成功 */
    public static final int successCode = 10000;
    public static final int errorCode = 10001;
    /** 登录信息失效，需要重新登录 */
    public static final int loginExpiredCode = 10002;
    public static final int noDataCode = 10003;

    /** 应用的版本号（versionCode），随请求发送 */
    public static int versionCode;

    /** 下载文件的保存目录，以 "/" 结尾 */
    public static String storagePath = "";

    private static Ap instance;
    /**
     * Shared with FileUploader. Calls are synchronous, so every helper that uses the client must
     * run off the main thread, where Android rejects network access.
     */
    static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        File dir = getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is unavailable, and downloads
        // then fall back to the internal files directory.
        storagePath = (dir != null ? dir : getFilesDir()).getPath() + "/";
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
            // Fallback for a failed package lookup, so requests still carry a version.
            versionCode = 1;
        }
    }

    public static Ap getInstance() {
        return instance;
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * POST 一个 protobuf 请求，返回应答的十六进制文本，失败时返回 ""
     */
    public static String httpPostProtobuf(String url, byte[] body) {
        Request request = new Request.Builder().url(url)
                .post(RequestBody.create(MediaType.parse("application/x-protobuf"), body)).build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                return "";
            }
            byte[] bytes = response.body().bytes();
            // Writes two hex digits per byte, masked to 0–255: bytes 0x0a and 0xff give "0aff". An
            // empty successful body also yields "".
            StringBuilder hex = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static byte[] hexToBytes(String hex) {
        // Reverses the encoding above: "0aff" gives {0x0a, (byte) 0xff}. An odd trailing character
        // is ignored, and a non-hex pair throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * GET：url 以 "?" 结尾，参数编码后接在后面；失败时返回 ""
     */
    public static String httpGet(String url, Map<String, String> params) {
        StringBuilder query = new StringBuilder(url);
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                query.append(entry.getKey()).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8")).append('&');
            }
            try (Response response = client.newCall(new Request.Builder().url(query.toString()).build()).execute()) {
                return response.isSuccessful() ? response.body().string() : "";
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * JSON 转 Map；整数保持整数，"10000" 与 10000 都读作 "10000"
     */
    public static Map<String, Object> jsonToMap(String json) {
        // LONG_OR_DOUBLE reads 10000 as a Long, so its string form is "10000" rather than the
        // "10000.0" that Gson's default Double would give; fractions still become Double.
        return new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
                .fromJson(json, new TypeToken<Map<String, Object>>() {}.getType());
    }

    public static String md5(String text) {
        try {
            // MD5 and UTF-8 are required on every Java platform, so the exception path is not
            // expected. The output is 32 lowercase hex characters.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 设备标识：安装后固定不变，不为 null
     */
    public static String getImei() {
        String id = Settings.Secure.getString(instance.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null && !"".equals(id)) {
            return id;
        }
        // The fallback ID lives in the "device" preferences file, separate from UserPreferences'
        // "user" file, so clearing user info does not change it.
        android.content.SharedPreferences sp = instance.getSharedPreferences("device", MODE_PRIVATE);
        id = sp.getString("imei", "");
        if ("".equals(id)) {
            // A random UUID without dashes, which is 32 hex characters.
            id = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("imei", id).apply();
        }
        return id;
    }

    /** 抖动输入框，提示输入有误 */
    public static void shakeView(View view) {
        TranslateAnimation shake = new TranslateAnimation(0, 10, 0, 0);
        // The 10-pixel horizontal shift repeats over five cycles in 500 ms, about 100 ms per
        // swing.
        shake.setInterpolator(new CycleInterpolator(5));
        shake.setDuration(500);
        view.startAnimation(shake);
    }

    public static void openNetworkSettings(Context context) {
        // No NEW_TASK flag is added, so context should be an Activity.
        context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }

    /**
     * 登录信息失效：清除用户信息，打开登录界面并提示
     */
    public static void kickToLogin() {
        UserPreferences.clearUserInfo();
        // NEW_TASK is needed because instance is not an Activity. CLEAR_TASK drops every existing
        // screen, so Back cannot return to a logged-in page. User data is cleared before the login
        // screen starts.
        instance.startActivity(new Intent(instance, LoginActivity.class)
                .putExtra("isKick", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    public static void dialPhone(Context context, String phone) {
        // ACTION_DIAL only fills in the dialer, so no call permission is needed.
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
    }

    // ---- 返利应用：广告服务 ----

    /** 本应用在广告服务的标识和密钥：apiToken = md5(appId + appSecret + timestamp) */
    public static final String appId = "gm-android";
    public static final String appSecret = "7d96f4128fa50b45";
    /** 广告位，adsApp 请求的 pos 参数 */
    public static final String adPosition = "rebate";

    /** 本机的 IPv4 地址（不含回环地址），没有时为 "" */
    public static String getIpAddress() {
        try {
            for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(face.getInetAddresses())) {
                    // The first non-loopback IPv4 address in interface order wins; IPv6 addresses
                    // are skipped.
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // 读不到网络接口
        }
        return "";
    }

    /** 本机网卡的 MAC 地址（aa:bb:cc:dd:ee:ff），没有时为 "" */
    public static String getMacAddress() {
        try {
            for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = face.getHardwareAddress();
                if (mac != null && mac.length > 0 && !face.isLoopback()) {
                    StringBuilder text = new StringBuilder();
                    for (byte b : mac) {
                        // A colon goes only before bytes after the first: {0x0a, 0x1b} gives
                        // "0a:1b".
                        text.append(text.length() > 0 ? ":" : "").append(String.format("%02x", b & 0xff));
                    }
                    return text.toString();
                }
            }
        } catch (Exception e) {
            // 读不到网络接口
        }
        return "";
    }

    /** 在后台访问广告服务给的报告地址（展示、开始下载、下载完成、安装完成）；地址为空时不报告 */
    public void postReportAsync(final String url) {
        if (url == null || "".equals(url)) {
            return;
        }
        // Starts one short-lived thread per report. The reply and any failure are ignored, and the
        // empty map leaves the URL unchanged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                httpGet(url, new HashMap<String, String>());
            }
        }).start();
    }

    /** 用户对广告服务的应用（type1 为 1）开始下载时，向广告服务报告下载开始；安装包已在（去安装）时不报告 */
    public void reportDownloadStart(AppModel model) {
        // AppDownloadService writes to this same path and deletes the file on failure, so an
        // existing file means a finished or still-running download.
        if (model.getType1() == 1 && !new File(storagePath + model.getName() + ".apk").exists()) {
            postReportAsync(model.getPostStartDownloadUrl());
        }
    }
}
