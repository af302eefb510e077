/*
 * Static accessors over the single "user" SharedPreferences file, one key per field, with apply()
 * writes that the next read sees at once. Missing strings read as "" and missing numbers as 0, and
 * null strings are stored as "". Notifications and the download list are whole JSON arrays under
 * one key each, so every change reads the list, edits it and writes it all back. Those
 * read-modify-write updates are not atomic, so they need to stay on one thread.
 */
package com.fenbemex.goodmoney.application;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenbemex.goodmoney.Model.AppModel;
import com.fenbemex.goodmoney.PBModel.NotificationData;
import com.fenbemex.goodmoney.util.GsonUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 用户信息存储：每项数据一个键
 */
public class UserPreferences {

    private static SharedPreferences sp() {
        // Android caches the SharedPreferences object per file name, so calling this for every
        // access reuses one instance.
        return Ap.getInstance().getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    private static void put(String key, String value) {
        // Storing null as "" keeps text() from ever returning null.
        sp().edit().putString(key, value == null ? "" : value).apply();
    }

    private static void put(String key, int value) {
        sp().edit().putInt(key, value).apply();
    }

    private static String text(String key) {
        return sp().getString(key, "");
    }

    private static int number(String key) {
        return sp().getInt(key, 0);
    }

    /** 清除登录用户的信息（引导标记和下载列表属于这台设备，保留） */
    public static void clearUserInfo() {
        SharedPreferences.Editor editor = sp().edit();
        // Removes every key except the device-wide ones ("guided", "downloads" and any "guide_"
        // key), so login, token, notifications and the red-dot flag are all cleared.
        for (String key : sp().getAll().keySet()) {
            if (!key.equals("guided") && !key.equals("downloads") && !key.startsWith("guide_")) {
                editor.remove(key);
            }
        }
        // One editor applies all the removals together.
        editor.apply();
    }

    // 登录状态
    public static void setLogin(boolean login) { sp().edit().putBoolean("login", login).apply(); }
    /**
     * Defaults to false, so a fresh install or a cleared user reads as logged out.
     */
    public static boolean isLogin() { return sp().getBoolean("login", false); }

    public static void setGuided(boolean guided) { sp().edit().putBoolean("guided", guided).apply(); }
    /**
     * Stored under "guided", which survives clearUserInfo.
     */
    public static boolean isGuided() { return sp().getBoolean("guided", false); }

    // 令牌
    public static void setUserTicket(String token) { put("token", token); }
    public static String getUserTicket() { return text("token"); }

    public static void setUserId(int id) { put("userId", id); }
    /**
     * Returns 0 when no user is stored.
     */
    public static int getUserId() { return number("userId"); }

    public static void setUserPwd(String pwd) { put("pwd", pwd); }

    // 手机号
    public static void setUserPhoneNo(String phone) { put("phone", phone); }
    public static String getPhone() { return text("phone"); }

    // 昵称
    public static void setUserName(String name) { put("name", name); }
    public static String getUserName() { return text("name"); }

    // 性别 1 男 2 女
    public static void setUserSex(int gender) { put("gender", gender); }
    public static int getGender() { return number("gender"); }

    // 头像
    public static void setUserAvatar(String url) { put("avatar", url); }
    public static String getUserAvatar() { return text("avatar"); }

    public static void setUserState(int state) { put("state", state); }
    /** 资料里的状态（setUserState 写入），ApplyState 按它定标题 */
    public static int getUserState() { return number("state"); }

    // 省市区
    public static void setProvince(String name) { put("province", name); }
    public static void setProvinceId(int id) { put("provinceId", id); }
    public static void setCity(String name) { put("city", name); }
    public static void setCityId(int id) { put("cityId", id); }
    public static void setArea(String name) { put("area", name); }
    public static void setAreaId(int id) { put("areaId", id); }

    // 店铺
    public static void setStoreName(String name) { put("storeName", name); }
    public static void setStoreId(int id) { put("storeId", id); }
    public static int getStoreId() { return number("storeId"); }

    // 邀请码
    public static void setInviteCode(String code) { put("icode", code); }
    public static String getInviteCode() { return text("icode"); }

    // 账号
    public static void setUserAccount(String account) { put("account", account); }
    public static String getAccount() { return text("account"); }

    public static void setType(int role) { put("role", role); }
    public static int getType() { return number("role"); }

    public static void setUserLevel(int level) { put("level", level); }
    public static int getUserLevel() { return number("level"); }

    public static void setWealth(int wealth) { put("wealth", wealth); }
    public static int getWealth() { return number("wealth"); }

    // 引导页是否已显示，按界面区分（如 "huodong"）
    public static void setWeakGuide(String key, boolean shown) { sp().edit().putBoolean("guide_" + key, shown).apply(); }
    /**
     * The stored key is "guide_" + key, which clearUserInfo keeps.
     */
    public static boolean isWeakGuide(String key) { return sp().getBoolean("guide_" + key, false); }

    // 新消息红点：有新消息时为 true，打开消息界面时清除
    public static void setHasNewMsg(boolean has) { sp().edit().putBoolean("hasNewMsg", has).apply(); }
    /**
     * Defaults to false and is removed by clearUserInfo along with the other user keys.
     */
    public static boolean hasNewMsg() { return sp().getBoolean("hasNewMsg", false); }

    // 本地保存的通知，先收到的在前；从未保存过时为 null
    public static List<NotificationData> getNotifications() {
        String json = sp().getString("notifications", null);
        // Returns null, not an empty list, when the key is absent, including after clearUserInfo.
        return json == null ? null : new Gson().<ArrayList<NotificationData>>fromJson(json,
                new TypeToken<ArrayList<NotificationData>>() {}.getType());
    }
    public static void addNotification(NotificationData notification) {
        // Appends at the end, so storage order is arrival order; the same message delivered twice
        // is stored twice.
        List<NotificationData> list = getNotifications();
        list = list == null ? new ArrayList<NotificationData>() : list;
        list.add(notification);
        sp().edit().putString("notifications", new Gson().toJson(list)).apply();
    }

    // 收款账户审核状态：1 未绑定，-1 未通过，2 审核中，-2 锁定，3 已通过
    public static void setAuthStatus(int state) { put("authStatus", state); }
    public static int getAuthStatus() { return number("authStatus"); }

    // 下载列表：下载过的应用和状态（1 下载中 2 已下载），存为一个 JSON 列表
    public static List<AppModel> getDownloadList() {
        AppModel[] apps = GsonUtils.fromJson(text("downloads"), AppModel[].class);
        // Arrays.asList is fixed-size, so it is copied into an ArrayList that without() and
        // addDownloadApp can shrink and grow. A null parse gives an empty list.
        return apps == null ? new ArrayList<AppModel>() : new ArrayList<AppModel>(Arrays.asList(apps));
    }

    /** 开始下载：加入列表（同一应用替换旧的一条），状态为下载中 */
    public static void addDownloadApp(AppModel app) {
        // Sets status 1 on the caller's object. Re-adding an app moves it to the end: [A(2), B(1)]
        // plus A gives [B(1), A(1)].
        app.setStatus(1);
        List<AppModel> apps = without(app.getPackName());
        apps.add(app);
        put("downloads", GsonUtils.toJson(apps));
    }

    public static void setDownloadStatus(String packName, int status) {
        List<AppModel> apps = getDownloadList();
        for (AppModel app : apps) {
            // Every entry with this package name is updated; an unknown name just rewrites the
            // list unchanged.
            if (app.getPackName().equals(packName)) {
                app.setStatus(status);
            }
        }
        put("downloads", GsonUtils.toJson(apps));
    }

    public static void removeDownloadApp(String packName) { put("downloads", GsonUtils.toJson(without(packName))); }

    private static List<AppModel> without(String packName) {
        List<AppModel> apps = getDownloadList();
        // Walks backwards so that removing index i does not shift the next unchecked entry into i,
        // where it would be skipped.
        for (int i = apps.size() - 1; i >= 0; i--) {
            if (apps.get(i).getPackName().equals(packName)) {
                apps.remove(i);
            }
        }
        return apps;
    }

    /** 已下载完成的应用的包名 */
    public static List<String> getAllPackName() {
        List<String> packs = new ArrayList<String>();
        for (AppModel app : getDownloadList()) {
            // Only status 2 (downloaded) counts; entries still downloading are left out.
            if (app.getStatus() == 2) {
                packs.add(app.getPackName());
            }
        }
        return packs;
    }
}
