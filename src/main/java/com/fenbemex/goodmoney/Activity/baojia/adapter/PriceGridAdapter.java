/*
 * Draws each price entry as a grid cell showing that entry's price text. ExpandableOfferAdapter
 * creates one of these for each detail entry and handles taps on its cells itself. The list passed
 * in is kept as given, and item ids are positions.
 */
package com.fenbemex.goodmoney.Activity.baojia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenbemex.goodmoney.PBModel.BaoDetailBean;
import com.fenbemex.goodmoney.R;

import java.util.List;

public class PriceGridAdapter extends BaseAdapter {
    private Context context;
    private List<BaoDetailBean.BodyBean.ModelListBean.DetailListBean.PriceListBean> prices;

    public PriceGridAdapter(Context context, List<BaoDetailBean.BodyBean.ModelListBean.DetailListBean.PriceListBean> prices) {
        this.context = context;
        this.prices = prices;
    }

    @Override
    public int getCount() {
        return prices.size();
    }

    @Override
    public Object getItem(int position) {
        return prices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PriceGridHolder viewHolder;
        // Only the first bind of a cell inflates item_grid_item; recycled cells reuse the holder
        // kept in the tag.
        if (convertView == null) {
            viewHolder = new PriceGridHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_grid_item, null);
            viewHolder.priceView = (TextView) convertView.findViewById(R.id.item_price);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (PriceGridHolder) convertView.getTag();
        }
        // The price string is shown exactly as the entry holds it, and it is reset on every bind
        // to replace a recycled cell's old value.
        viewHolder.priceView.setText(prices.get(position).getPrice());
        return convertView;
    }

    class PriceGridHolder {
        private TextView priceView;
    }
}
