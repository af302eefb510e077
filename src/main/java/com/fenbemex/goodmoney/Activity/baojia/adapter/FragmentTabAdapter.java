/*
 * Pages a fixed list of fragments through a FragmentStatePagerAdapter, using the title at the same
 * index as each page's tab title. The page count comes only from fragments, so titles needs at
 * least as many entries.
 */
package com.fenbemex.goodmoney.Activity.baojia.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public class FragmentTabAdapter extends FragmentStatePagerAdapter {
    List<String> titles;
    List<Fragment> fragments;

    public FragmentTabAdapter(FragmentManager fm, List<String> titles, List<Fragment> fragments) {
        super(fm);
        this.titles = titles;
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
