/*
 * Small app-wide helpers: a toast passthrough, the installed version name, and a conversion of
 * version text into a number string that can be compared.
 */
package com.fenbemex.goodmoney.util;

import com.fenbemex.goodmoney.application.Ap;
import com.fenbemex.goodmoney.application.ToastUtils;

/**
 * 应用工具：提示、版本号
 */
public class AppUtils {

    public static void showToast(String text) {
        ToastUtils.showToast(text);
    }

    public static String getInstalledVersionName() {
        try {
            return Ap.getInstance().getPackageManager().getPackageInfo(Ap.getInstance().getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "1.0.0";
        }
    }

    /**
     * 版本号转成可比较的整数文本：主.次.修订 各占三位，如 "1.2.10" → "1002010"
     */
    public static String normalizeVersion(String version) {
        // Splitting on non-digits keeps only the numeric parts. "v2.5" gives "", "2" and "5", and
        // the empty part is skipped below. Null is treated as empty text, giving "0".
        String[] parts = (version == null ? "" : version).split("[^0-9]+");
        long value = 0;
        int counted = 0;
        for (String part : parts) {
            if (!"".equals(part) && counted < 3) {
                // Each part is capped at 999 to fit its three digits, and only the first three
                // parts count.
                value = value * 1000 + Math.min(Long.parseLong(part), 999);
                counted++;
            }
        }
        // Missing parts are padded with zeros, so "2.5" becomes 2005 and then 2005000.
        for (; counted < 3; counted++) {
            value *= 1000;
        }
        return String.valueOf(value);
    }
}
