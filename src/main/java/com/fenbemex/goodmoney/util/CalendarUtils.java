/*
 * Gives the current year and month, and a fixed 5×7 grid of day numbers for a month.
 */
package com.fenbemex.goodmoney.util;

import java.util.Calendar;

/**
 * 签到日历：当月的日期矩阵
 */
public class CalendarUtils {

    public static int getYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /** 月份，1 到 12 */
    public static int getMonth() {
        // Calendar.MONTH counts from 0.
        return Calendar.getInstance().get(Calendar.MONTH) + 1;
    }

    /**
     * 五行七列共 35 格（签到界面的格数）：从当月 1 日起依次排列，月末之后接下月的 1 日、2 日……
     * 按星期对齐的月份可能跨六周，放不进 35 格，所以不按星期排。
     */
    public static int[][] getCalendarMatrix(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1);
        int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        int[][] matrix = new int[5][7];
        for (int i = 0; i < 35; i++) {
            // Cell i holds day i+1 until the month ends, then restarts at 1. In a 30-day month,
            // cell 30 is 1 and cell 34 is 5. A 28-day February fills cells 28 to 34 with 1 to 7.
            matrix[i / 7][i % 7] = i < days ? i + 1 : i - days + 1;
        }
        return matrix;
    }
}
