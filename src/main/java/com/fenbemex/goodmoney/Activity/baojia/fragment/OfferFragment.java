/*
 * Shows, in a grid, the pictures of a list of CategoryEntity objects passed in the fragment
 * arguments under "CategoryEntity", and opens OfferDetailActivity for the tapped entry.
 * onCreateView binds the views and builds one picture URL per category, in list order. It then
 * hands that list to ImageGridAdapter, so a grid position is also an index into categories.
 */
package com.fenbemex.goodmoney.Activity.baojia.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenbemex.goodmoney.Activity.baojia.OfferDetailActivity;
import com.fenbemex.goodmoney.Activity.baojia.adapter.ImageGridAdapter;
import com.fenbemex.goodmoney.PBModel.CategoryEntity;
import com.fenbemex.goodmoney.R;

import java.util.ArrayList;
import java.util.List;

public class OfferFragment extends Fragment {
    private GridView gridView;
    private List<String> picUrls;
    private ImageGridAdapter adapter;
    private RelativeLayout emptyView;
    private ImageView emptyImage;
    private ArrayList<CategoryEntity> categories;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.fragment_apple, null);
        initViews(inflate);
        Bundle bundle = getArguments();
        // The arguments bundle must hold this list. A missing bundle, or a missing key that yields
        // null, makes the loop below throw a NullPointerException.
        categories = bundle.getParcelableArrayList("CategoryEntity");
        picUrls = new ArrayList<>();
        // Each pass overwrites the placeholder visibility, so only the last category decides it:
        // pictures [url, null] leave it visible, while [null, url] hide it, and an empty list
        // keeps the layout default. Null pictures are still added, so the two lists stay the same
        // length.
        for (int i = 0; i < categories.size(); i++) {
            if (categories.get(i).getPic() != null) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
            picUrls.add(categories.get(i).getPic());
        }
        adapter = new ImageGridAdapter(getActivity(), picUrls);
        gridView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes categories directly, which holds only because picUrls was
                // filled with exactly one entry per category.
                startActivity(new Intent(getActivity(), OfferDetailActivity.class)
                        .putExtra("CategoryEntity", categories.get(position)));
            }
        });
        return inflate;
    }

    private void initViews(View inflate) {
        gridView = (GridView) inflate.findViewById(R.id.apple_gridview);
        emptyView = (RelativeLayout) inflate.findViewById(R.id.re_qidai);
        emptyImage = (ImageView) inflate.findViewById(R.id.frag_qidai);
    }

}
