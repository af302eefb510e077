/*
 * Plain holder for a row's view, check view, position and selection flag.
 */
package com.fenbemex.goodmoney.Activity;

import android.view.View;

class ViewHolder {
    public View itemView;
    public boolean selected;
    public int position;
    public View checkView;
}
