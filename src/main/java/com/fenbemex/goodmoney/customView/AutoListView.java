/*
 * ListView with a text header and footer that drive pull-to-refresh and load-more through two
 * listener callbacks. The flags refreshing, loading and hasMore gate the callbacks so each runs
 * only once at a time. The caller ends a refresh with refreshTimeNow and a load with
 * onLoadComplete, then reports the page size with setResultSize, which decides whether more pages
 * exist. Loading cannot start until setResultSize has reported a full page.
 */
package com.fenbemex.goodmoney.customView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 下拉刷新、上拉加载更多的列表。
 * 顶部下拉（或点击顶部提示）刷新；滚到底部（或点击底部提示）加载下一页。
 * 一页 pageSize 条；上次返回不足一页时不再加载。
 */
public class AutoListView extends ListView implements AbsListView.OnScrollListener {

    public static final int pageSize = 10;

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnLoadListener {
        void onLoad();
    }

    private final TextView header;
    private final TextView footer;
    private OnRefreshListener onRefreshListener;
    private OnLoadListener onLoadListener;
    private boolean refreshing;
    private boolean loading;
    private boolean hasMore;
    private float downY = -1;

    public AutoListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        header = hint(context, "下拉刷新");
        footer = hint(context, "");
        // Header and footer are non-selectable list items, so getCount() includes them: an empty
        // list counts 2.
        addHeaderView(header, null, false);
        addFooterView(footer, null, false);
        header.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });
        footer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                load();
            }
        });
        // The view is its own scroll listener, so setting another listener replaces it and stops
        // automatic loading.
        setOnScrollListener(this);
    }

    private static TextView hint(Context context, String text) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, 24, 0, 24);
        view.setText(text);
        return view;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    public void setOnLoadListener(OnLoadListener listener) {
        onLoadListener = listener;
    }

    private void refresh() {
        if (!refreshing && onRefreshListener != null) {
            refreshing = true;
            header.setText("正在刷新...");
            onRefreshListener.onRefresh();
        }
    }

    private void load() {
        // Loading does not start while a refresh is running, and stays off until setResultSize
        // enables hasMore.
        if (hasMore && !loading && !refreshing && onLoadListener != null) {
            loading = true;
            footer.setText("正在加载...");
            onLoadListener.onLoad();
        }
    }

    /** 刷新结束，记下刷新时间 */
    public void refreshTimeNow() {
        refreshing = false;
        header.setText("更新于 " + new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date()));
    }

    /** 加载更多结束：失败时底部提示回到“加载更多” */
    public void onLoadComplete() {
        // Call this before setResultSize. If loading is still true when setResultSize runs first,
        // this overwrites the footer text it chose, such as "没有更多了".
        if (loading) {
            footer.setText("加载更多");
        }
        loading = false;
    }

    /** 上次返回的条数：满一页还可以加载更多 */
    public void setResultSize(int size) {
        // Size 10 enables loading and shows "加载更多". Size 3 shows "没有更多了". Size 0 with only the
        // header and footer present (count 2) leaves the footer blank.
        hasMore = size >= pageSize && onLoadListener != null;
        footer.setText(hasMore ? "加载更多" : (size == 0 && getCount() <= 2 ? "" : "没有更多了"));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Pull tracking starts only when the header row is the first visible row; -1 marks
                // that no press is being tracked.
                downY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_UP:
                // The finger must travel down more than twice the header height: a 60-pixel header
                // needs over 120 pixels.
                if (downY >= 0 && ev.getY() - downY > header.getHeight() * 2) {
                    refresh();
                }
                downY = -1;
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The last position is the footer, so loading starts when scrolling stops with the footer
        // in view.
        if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
            load();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
