/*
 * Measures and empties the app's internal and external cache directories by walking them
 * recursively.
 */
package com.fenbemex.goodmoney.util;

import android.content.Context;

import java.io.File;
import java.text.DecimalFormat;

/**
 * 应用缓存目录（内部与外部 cache）的大小和清除
 */
public class CacheUtils {

    /** 缓存大小，如 "0 K"、"12.5 K"、"3.2 M" */
    public static String getCacheSize(Context context) {
        // Bytes become K first. For example, 1,536,000 bytes is 1500 K, which is at least 1024, so
        // it shows as 1500/1024 ≈ 1.46, printed as "1.5 M".
        double size = (size(context.getCacheDir()) + size(context.getExternalCacheDir())) / 1024.0;
        DecimalFormat format = new DecimalFormat("0.#");
        return size < 1024 ? format.format(size) + " K" : format.format(size / 1024) + " M";
    }

    public static void clearCache(Context context) {
        delete(context.getCacheDir());
        delete(context.getExternalCacheDir());
    }

    private static long size(File file) {
        // A null directory, such as an absent external cache, or a missing one counts as zero.
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            size += size(children[i]);
        }
        return size;
    }

    /** 删除目录里的内容，目录本身保留 */
    private static void delete(File dir) {
        File[] children = dir == null ? null : dir.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            // Children are emptied first because File.delete fails on a non-empty directory. The
            // top directory itself is never deleted.
            delete(children[i]);
            children[i].delete();
        }
    }
}
