/*
 * Shows a list of strings, one per row, in the phone_xilie layout. getItem returns the string
 * itself, and ids are positions.
 */
package com.fenbemex.goodmoney.Activity.baojia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenbemex.goodmoney.R;

import java.util.List;

public class PhoneNumberAdapter extends BaseAdapter {
    private Context context;
    private List<String> items;

    public PhoneNumberAdapter(Context context, List<String> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PhoneNumberHolder viewHolder;
        // On first use the row is inflated and its text view cached in a holder on the tag, so
        // recycled rows skip findViewById.
        if (convertView == null) {
            viewHolder = new PhoneNumberHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.phone_xilie, null);
            viewHolder.textView = (TextView) convertView.findViewById(R.id.phone_item);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (PhoneNumberHolder) convertView.getTag();
        }
        // Setting the text on every bind overwrites whatever a recycled row showed before.
        viewHolder.textView.setText(items.get(position));
        return convertView;
    }

    class PhoneNumberHolder {
        private TextView textView;
    }
}
