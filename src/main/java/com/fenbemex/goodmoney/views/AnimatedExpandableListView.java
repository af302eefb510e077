/*
 * An ExpandableListView whose adapter temporarily replaces a group's children with one container
 * row whose height is animated. Expanding marks the group first. expandGroup then makes the list
 * fetch children, which come back as a single container growing from 0 to full height. Collapsing
 * marks the group and refreshes while the group stays expanded. The container shrinks, and only at
 * the end is the group actually collapsed. When an animation ends, the mark is cleared and the
 * adapter is refreshed so the real children return.
 */
package com.fenbemex.goodmoney.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

/**
 * 展开/收起带动画的 ExpandableListView：动画期间该组只有一个子项，
 * 它装着该组全部子项，高度从 0 长到全高（展开）或从全高缩到 0（收起）。
 * 适配器须继承 AnimatedExpandableListAdapter。
 */
public class AnimatedExpandableListView extends ExpandableListView {

    private static final int ANIMATION_DURATION = 300;

    public AnimatedExpandableListView(Context context) {
        super(context);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private AnimatedExpandableListAdapter animatedAdapter() {
        // The cast fails with ClassCastException if any other adapter is set.
        return (AnimatedExpandableListAdapter) getExpandableListAdapter();
    }

    public boolean expandGroupWithAnimation(int groupPosition) {
        // The mark must be in place before expandGroup, so the list's next request for this
        // group's children gets the container.
        animatedAdapter().startAnimation(this, groupPosition, true);
        return expandGroup(groupPosition);
    }

    public boolean collapseGroupWithAnimation(int groupPosition) {
        // A closed group has nothing to animate, and false tells the caller so.
        if (!isGroupExpanded(groupPosition)) {
            return false;
        }
        animatedAdapter().startAnimation(this, groupPosition, false);
        // The group stays expanded here. The refresh alone makes the list ask for the children
        // again and get the shrinking container.
        animatedAdapter().notifyDataSetChanged();
        return true;
    }

    /** 动画中的组：装着全部子项、高度随动画变化的一项 */
    static class AnimatingChildren extends LinearLayout {
        AnimatingChildren(Context context) {
            super(context);
            setOrientation(VERTICAL);
        }
    }

    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {
        /** 正在动画的组：true 展开，false 收起 */
        private final SparseArray<Boolean> animating = new SparseArray<>();
        /**
         * One container per animating group, so repeated getChildView calls during layout reuse it
         * instead of starting another animator.
         */
        private final SparseArray<AnimatingChildren> animatingViews = new SparseArray<>();
        /**
         * Set by startAnimation and used at the end of the animation to collapse the group. It is
         * always set before any animator exists.
         */
        private AnimatedExpandableListView listView;

        public abstract int getRealChildrenCount(int groupPosition);

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

        void startAnimation(AnimatedExpandableListView listView, int groupPosition, boolean expanding) {
            this.listView = listView;
            animating.put(groupPosition, expanding);
            // Dropping the old container forces a new one. An animator still running for the old
            // container then finds it replaced and skips its end handling.
            animatingViews.remove(groupPosition);
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            // A mark, whether expanding or collapsing, reports exactly one child: the container.
            return animating.get(groupPosition) != null ? 1 : getRealChildrenCount(groupPosition);
        }

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            Boolean expanding = animating.get(groupPosition);
            if (expanding == null) {
                // A recycled container is never handed to the real adapter, which expects its own
                // row views.
                return getRealChildView(groupPosition, childPosition, isLastChild,
                        convertView instanceof AnimatingChildren ? null : convertView, parent);
            }
            AnimatingChildren view = animatingViews.get(groupPosition);
            if (view == null) {
                view = animate(groupPosition, expanding, parent);
                animatingViews.put(groupPosition, view);
            }
            return view;
        }

        private AnimatingChildren animate(final int groupPosition, final boolean expanding, ViewGroup parent) {
            final AnimatingChildren view = new AnimatingChildren(parent.getContext());
            // Once the list is laid out, children are measured at its width so wrapped text gets
            // its real height. Before that, the width is unconstrained.
            int widthSpec = parent.getWidth() > 0
                    ? View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY)
                    : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int fullHeight = 0;
            int count = getRealChildrenCount(groupPosition);
            for (int i = 0; i < count; i++) {
                View child = getRealChildView(groupPosition, i, i == count - 1, null, view);
                child.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                // For example, three children of 100 px give fullHeight 300, animated from 0 to
                // 300 when expanding or from 300 to 0 when collapsing, over 300 ms.
                fullHeight += child.getMeasuredHeight();
                // Each child keeps its measured height, so the container clips them rather than
                // squeezing them as it changes size.
                view.addView(child, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, child.getMeasuredHeight()));
            }
            int from = expanding ? 0 : fullHeight;
            int to = expanding ? fullHeight : 0;
            // The container starts at the animation's first value, so the first frame matches.
            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, from));
            ValueAnimator animator = ValueAnimator.ofInt(from, to).setDuration(ANIMATION_DURATION);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    view.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                    // requestLayout makes the list place its rows again at the new height on every
                    // frame.
                    view.requestLayout();
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // This check ensures that an animation replaced by a newer one for the same
                    // group leaves that group's state alone.
                    if (animatingViews.get(groupPosition) != view) {
                        return;
                    }
                    animating.remove(groupPosition);
                    animatingViews.remove(groupPosition);
                    if (!expanding) {
                        // The real collapse happens only now, after the rows have shrunk to zero.
                        listView.collapseGroup(groupPosition);
                    }
                    // Refreshing after clearing the mark lets getChildrenCount report the real
                    // children again.
                    notifyDataSetChanged();
                }
            });
            animator.start();
            return view;
        }
    }
}
