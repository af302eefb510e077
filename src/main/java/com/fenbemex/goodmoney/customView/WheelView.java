/*
 * A vertical ScrollView holding one fixed-height TextView row per item, with the chosen row shown
 * in red and the rest in gray. addItem appends a row and remembers the object for it.
 * setCenterItem and row clicks both mark a row and scroll it to the middle. getCenterItem returns
 * the object of the marked row.
 */
package com.fenbemex.goodmoney.customView;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮：三行可见，可以滚动；点击一行选中它并滚到中间。三项以上时默认选中第二项（开始时的中间一行）
 */
public class WheelView extends ScrollView {

    private static final int ROW_DP = 40;
    private final LinearLayout rows;
    private final List<Object> items = new ArrayList<Object>();
    private int center = -1;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows);
        setVerticalScrollBarEnabled(false);
    }

    private int rowHeight() {
        // 40 dp converted to pixels, for example 80 px at density 2.
        return (int) (ROW_DP * getResources().getDisplayMetrics().density);
    }

    /** 添加一项：显示 title，选中时返回 item */
    public void addItem(String title, Object item) {
        // The index is captured before the item is added, so each row's click selects its own
        // position.
        final int index = items.size();
        items.add(item);
        TextView row = new TextView(getContext());
        row.setText(title);
        row.setGravity(Gravity.CENTER);
        row.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setCenterItem(index);
            }
        });
        rows.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight()));
        // Marking happens only when the third item arrives. With fewer items and no click, nothing
        // is marked and getCenterItem returns null.
        if (items.size() == 3) {
            mark(1);
        }
    }

    public void setCenterItem(int index) {
        mark(index);
        // Scrolling to one row above the chosen one places it in the middle of three showing rows.
        // Index 0 gives max(0, -h) = 0, and index 3 at 80 px rows gives 160.
        smoothScrollTo(0, Math.max(0, (index - 1) * rowHeight()));
    }

    public Object getCenterItem() {
        return center < 0 ? null : items.get(center);
    }

    private void mark(int index) {
        // Every child is a TextView added by addItem, so the cast below holds.
        center = index;
        for (int i = 0; i < rows.getChildCount(); i++) {
            ((TextView) rows.getChildAt(i)).setTextColor(i == index ? Color.rgb(232, 69, 60) : Color.GRAY);
        }
    }
}
