/*
 * Sets a GridView's layout height to the sum of its rows, measuring one adapter item per row. The
 * grid must already have layout params. With no adapter it does nothing.
 */
package com.fenbemex.goodmoney.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * 让 GridView 的高度正好放下全部格子（放在列表项或滚动视图里时它自己不会撑开）
 */
public class GridViewHelper {

    public static void setGridViewHeight(GridView gridView) {
        ListAdapter adapter = gridView.getAdapter();
        if (adapter == null) {
            return;
        }
        // 先按宽度量一次，得到实际列数
        int width = gridView.getWidth() > 0 ? gridView.getWidth() : gridView.getResources().getDisplayMetrics().widthPixels;
        gridView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // At least one column, so the loop below always advances.
        int columns = Math.max(1, gridView.getNumColumns());
        int height = gridView.getPaddingTop() + gridView.getPaddingBottom();
        // Only the first item of each row is measured. For example, 7 items in 3 columns visits 0,
        // 3 and 6, giving padding plus three heights plus two spacings.
        for (int i = 0; i < adapter.getCount(); i += columns) {
            View item = adapter.getView(i, null, gridView);
            item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += item.getMeasuredHeight() + (i > 0 ? gridView.getVerticalSpacing() : 0);
        }
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        // An empty adapter leaves only the padding as the height. Reapplying the params makes the
        // grid lay out at the new height.
        params.height = height;
        gridView.setLayoutParams(params);
    }
}
