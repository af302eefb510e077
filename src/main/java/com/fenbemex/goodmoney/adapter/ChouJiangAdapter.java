/*
 * Adapts a list of prize beans to grid cells, one per entry. The caller's list is held by
 * reference, so its current size is read on every getCount.
 */
package com.fenbemex.goodmoney.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.bean.ChouJiangActivityBean;

import java.util.ArrayList;

/**
 * 抽奖奖品格子，每个奖品一格
 */
public class ChouJiangAdapter extends BaseAdapter {

    private final ArrayList<ChouJiangActivityBean> prizes;

    public ChouJiangAdapter(ArrayList<ChouJiangActivityBean> prizes) {
        this.prizes = prizes;
    }

    @Override
    public int getCount() {
        return prizes.size();
    }

    @Override
    public Object getItem(int position) {
        return prizes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is returned unchanged and a new one is inflated from choujiang_item; no
        // bean data is bound, so every cell shows the layout as inflated.
        return convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.choujiang_item, parent, false);
    }
}
