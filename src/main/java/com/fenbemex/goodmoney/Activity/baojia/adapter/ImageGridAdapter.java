/*
 * Binds a list of image URLs to grid cells, one ImageView per URL, loaded through Glide. It uses
 * the view-holder pattern, and item ids are simply positions.
 */
package com.fenbemex.goodmoney.Activity.baojia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fenbemex.goodmoney.R;

import java.util.List;

public class ImageGridAdapter extends BaseAdapter {
    private Context context;
    private List<String> imageUrls;

    public ImageGridAdapter(Context context, List<String> imageUrls) {
        this.context = context;
        this.imageUrls = imageUrls;
    }

    @Override
    public int getCount() {
        return imageUrls.size();
    }

    @Override
    public Object getItem(int position) {
        return imageUrls.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageGridHolder viewHolder;
        // Only the first bind of a cell inflates item_apple and finds its image view; recycled
        // cells take the holder from the tag.
        if (convertView == null) {
            viewHolder = new ImageGridHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_apple, null);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.iv_apple_item);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ImageGridHolder) convertView.getTag();
        }
        // Glide caches the source data on disk and shows dj_ditu until the URL loads. Glide
        // cancels the earlier request on a reused ImageView, so a recycled cell never shows an
        // older URL.
        Glide.with(context).load(imageUrls.get(position)).diskCacheStrategy(DiskCacheStrategy.SOURCE).placeholder(R.drawable.dj_ditu).into(viewHolder.imageView);
        return convertView;
    }

    class ImageGridHolder {
        private ImageView imageView;
    }
}
