/*
 * Shows an ArrayList of strings, one per row, using the same phone_xilie layout and phone_item
 * text view as PhoneNumberAdapter. getItem returns the string, and ids are positions.
 */
package com.fenbemex.goodmoney.Activity.baojia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenbemex.goodmoney.R;

import java.util.ArrayList;

public class PhoneSeriesAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<String> phoneNumbers;

    public PhoneSeriesAdapter(Context context, ArrayList<String> phoneNumbers) {
        this.context = context;
        this.phoneNumbers = phoneNumbers;
    }

    @Override
    public int getCount() {
        return phoneNumbers.size();
    }

    @Override
    public Object getItem(int position) {
        return phoneNumbers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PhoneSeriesHolder viewHolder;
        // A new row is inflated and its text view stored in a holder on the tag; recycled rows
        // reuse the holder.
        if (convertView == null) {
            viewHolder = new PhoneSeriesHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.phone_xilie, null);
            viewHolder.textView = (TextView) convertView.findViewById(R.id.phone_item);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (PhoneSeriesHolder) convertView.getTag();
        }
        // The text is reset on every bind so a recycled row shows the string at its new position.
        viewHolder.textView.setText(phoneNumbers.get(position));
        return convertView;
    }

    class PhoneSeriesHolder {
        private TextView textView;
    }
}
