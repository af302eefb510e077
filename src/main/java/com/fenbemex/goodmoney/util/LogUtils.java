/*
 * Writes long text to the error log in 3000-character pieces; 7000 characters go out as 3000, 3000
 * and 1000. Null logs "null", and empty text logs nothing.
 */
package com.fenbemex.goodmoney.util;

import android.util.Log;

/**
 * 日志：长文本分段输出
 */
public class LogUtils {

    public static void logLong(String tag, String msg) {
        if (msg == null) {
            msg = "null";
        }
        for (int start = 0; start < msg.length(); start += 3000) {
            Log.e(tag, msg.substring(start, Math.min(msg.length(), start + 3000)));
        }
    }
}
