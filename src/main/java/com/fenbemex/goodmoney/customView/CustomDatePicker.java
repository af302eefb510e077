/*
 * Builds a dialog of number wheels for year, month, day, hour and minute, and reports the chosen
 * moment as "yyyy-MM-dd HH:mm" through DateSelectListener. The constructor fixes the start and end
 * bounds. The setters only affect wheels built by the next show(), so call them before it. On
 * confirm, the wheel values go into a Calendar, the day is trimmed to the month's length, and the
 * result is pulled back inside the bounds before the listener runs.
 */
package com.fenbemex.goodmoney.customView;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期时间选择框：年、月、日、时、分滚轮，范围在 start 与 end（"yyyy-MM-dd HH:mm"）之间。
 * 选定后回调 "yyyy-MM-dd HH:mm"。
 */
public class CustomDatePicker {

    public interface DateSelectListener {
        void onDateSelected(String time);
    }

    private final Context context;
    private final DateSelectListener listener;
    private final Calendar start = Calendar.getInstance();
    private final Calendar end = Calendar.getInstance();
    private boolean showDay = true;
    private boolean showTime = true;
    private boolean loop = true;

    public CustomDatePicker(Context context, DateSelectListener listener, String start, String end) {
        this.context = context;
        this.listener = listener;
        this.start.setTime(parse(start, "yyyy-MM-dd HH:mm"));
        this.end.setTime(parse(end, "yyyy-MM-dd HH:mm"));
    }

    /**
     * Text that does not parse, including text in the wrong pattern, yields the current time
     * instead of an exception, so a bad start, end or date falls back to now.
     */
    private static Date parse(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.CHINA).parse(text);
        } catch (Exception e) {
            return new Date();
        }
    }

    public void setShowDay(boolean show) {
        showDay = show;
    }

    public void setShowTime(boolean show) {
        showTime = show;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    /** 打开选择框，选中 date（"yyyy-MM-dd" 或 "yyyy-MM-dd HH:mm"） */
    public void show(String date) {
        Calendar selected = Calendar.getInstance();
        // More than ten characters means a time part is present. The date must not be null,
        // because its length is read.
        selected.setTime(parse(date, date.length() > 10 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd"));
        final Dialog dialog = new Dialog(context);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout wheels = new LinearLayout(context);
        // Only the year wheel is bounded by start and end. The month, day and time wheels always
        // span their full ranges, which is why the confirm handler clamps the result.
        final NumberPicker year = wheel(wheels, start.get(Calendar.YEAR), end.get(Calendar.YEAR), selected.get(Calendar.YEAR), true);
        final NumberPicker month = wheel(wheels, 1, 12, selected.get(Calendar.MONTH) + 1, true);
        // Hidden wheels still exist, and their values, taken from the selected date, still go into
        // the result.
        final NumberPicker day = wheel(wheels, 1, 31, selected.get(Calendar.DAY_OF_MONTH), showDay);
        final NumberPicker hour = wheel(wheels, 0, 23, selected.get(Calendar.HOUR_OF_DAY), showTime);
        final NumberPicker minute = wheel(wheels, 0, 59, selected.get(Calendar.MINUTE), showTime);
        root.addView(wheels);
        Button confirm = new Button(context);
        confirm.setText("确定");
        root.addView(confirm);
        dialog.setContentView(root);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar picked = Calendar.getInstance();
                // clear() drops the seconds and milliseconds of getInstance(), so the result
                // compares with the bounds at minute precision.
                picked.clear();
                // Day 1 is set first so that getActualMaximum below measures the chosen month, not
                // a month shifted by an overflowing day.
                picked.set(year.getValue(), month.getValue() - 1, 1, hour.getValue(), minute.getValue());
                // For example, day 31 in February of a non-leap year becomes 28 instead of rolling
                // into March.
                picked.set(Calendar.DAY_OF_MONTH, Math.min(day.getValue(), picked.getActualMaximum(Calendar.DAY_OF_MONTH)));
                // A pick outside the bounds is replaced by the bound itself; a time one hour
                // before start returns start.
                if (picked.before(start)) {
                    picked = (Calendar) start.clone();
                } else if (picked.after(end)) {
                    picked = (Calendar) end.clone();
                }
                dialog.dismiss();
                listener.onDateSelected(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(picked.getTime()));
            }
        });
        dialog.show();
    }

    private NumberPicker wheel(LinearLayout parent, int min, int max, int value, boolean visible) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        // The initial value is clamped into the wheel's range, so a selected year before the start
        // year shows the start year.
        picker.setValue(Math.max(min, Math.min(max, value)));
        picker.setWrapSelectorWheel(loop);
        picker.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Zero width with weight 1 splits the row evenly among the visible wheels. GONE wheels
        // take no share.
        parent.addView(picker, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }
}
