/*
 * Supplies an animated expandable list. Each group is a model and each child is a detail entry
 * showing memory and colour, with a grid of its prices. Group and child rows cache their looked-up
 * views in the view tag for reuse, and the group arrow follows the expansion state. Tapping a
 * price cell starts ProviderActivity with that price entry. The adapter keeps the caller's list
 * itself rather than a copy, so changes to that list appear on the next redraw.
 */
package com.fenbemex.goodmoney.Activity.baojia.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbemex.goodmoney.Activity.baojia.ProviderActivity;
import com.fenbemex.goodmoney.PBModel.BaoDetailBean;
import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.util.GridViewHelper;
import com.fenbemex.goodmoney.views.AnimatedExpandableListView;

import java.util.ArrayList;
import java.util.List;

public class ExpandableOfferAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
    private List<BaoDetailBean.BodyBean.ModelListBean> groups;
    private Context context;

    public ExpandableOfferAdapter(Context context, List<BaoDetailBean.BodyBean.ModelListBean> groups) {
        this.context = context;
        this.groups = groups;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getRealChildrenCount(int groupPosition) {
        // A group's child count is the size of its detail list, and getChild indexes that same
        // list.
        return groups.get(groupPosition).getDetailList().size();
    }

    @Override
    public BaoDetailBean.BodyBean.ModelListBean getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public BaoDetailBean.BodyBean.ModelListBean.DetailListBean getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getDetailList().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Child ids are positions within their own group, so children of different groups share ids;
     * hasStableIds returns false, so the list does not treat them as stable.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder viewHolder;
        // The first bind inflates the row and stores its views in a holder on the tag; recycled
        // rows reuse that holder and skip the lookups.
        if (convertView == null) {
            viewHolder = new GroupViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_offer_detail_one, null);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.item_one_name);
            viewHolder.arrowView = (ImageView) convertView.findViewById(R.id.item_down);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (GroupViewHolder) convertView.getTag();
        }
        viewHolder.nameView.setText(getGroup(groupPosition).getModelName());
        // The arrow is set on every bind because a recycled row may still show the other state.
        if (isExpanded) {
            viewHolder.arrowView.setBackgroundResource(R.drawable.bjxq_up);
        } else {
            viewHolder.arrowView.setBackgroundResource(R.drawable.bjxq_down);
        }
        return convertView;
    }

    @Override
    public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        DetailViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new DetailViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_offer_detail_two, null);
            viewHolder.memoryView = (TextView) convertView.findViewById(R.id.item_memory);
            viewHolder.colorView = (TextView) convertView.findViewById(R.id.item_color);
            viewHolder.gridView = (GridView) convertView.findViewById(R.id.item_gridview);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (DetailViewHolder) convertView.getTag();
        }
        BaoDetailBean.BodyBean.ModelListBean.DetailListBean bean = getChild(groupPosition, childPosition);
        viewHolder.memoryView.setText(bean.getModelMemory());
        viewHolder.colorView.setText(bean.getModelColor());
        // The click listener reads from this copy taken at bind time, so grid positions map to the
        // prices exactly as they were drawn.
        final ArrayList<BaoDetailBean.BodyBean.ModelListBean.DetailListBean.PriceListBean> prices = new ArrayList<>();
        prices.addAll(bean.getPriceList());
        PriceGridAdapter priceAdapter = new PriceGridAdapter(context, bean.getPriceList());
        viewHolder.gridView.setAdapter(priceAdapter);
        GridViewHelper.setGridViewHeight(viewHolder.gridView);
        // Each bind sets a new listener, replacing the one a recycled row had for its earlier
        // child.
        viewHolder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // PriceListBean is Parcelable, and ProviderActivity reads it back with
                // getParcelableExtra("bid").
                Intent intent = new Intent(context, ProviderActivity.class).putExtra("bid", prices.get(position));
                context.startActivity(intent);
            }
        });
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    class GroupViewHolder {
        private TextView nameView;
        private ImageView arrowView;
    }

    class DetailViewHolder {
        private TextView memoryView;
        private TextView colorView;
        private GridView gridView;
    }

}
