/*
 * Makes the grid report the height of all its rows, so a surrounding ScrollView does the
 * scrolling.
 */
package com.fenbemex.goodmoney.customView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 放在 ScrollView 里的网格：按全部内容的高度显示，自身不滚动
 */
public class GridViewInScroll extends GridView {

    public GridViewInScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A MeasureSpec keeps its size in the low 30 bits, so MAX_VALUE >> 2 is the largest size
        // AT_MOST can carry. That lets GridView measure every row.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
