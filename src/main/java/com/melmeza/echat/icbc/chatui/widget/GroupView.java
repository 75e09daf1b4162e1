/*
 * Arranges child views in a grid with a fixed number of columns, filling each row from left to
 * right. Views passed to addSubItems are stored in mSubItems and attached as children, and
 * onMeasure and onLayout walk that list in the same order. Measuring gives each item the same
 * exact column width and an unconstrained height. Layout then places items by those measured
 * heights, so it relies on measure having run first.
 */
package com.melmeza.echat.icbc.chatui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class GroupView extends ViewGroup {
    /**
     * Items in grid order; both measure and layout read only this list.
     */
    private ArrayList<View> mSubItems = new ArrayList<View>();
    /**
     * Columns per row; it must be at least 1 because both passes divide by it and take remainders
     * with it.
     */
    private int mColAmount = 1;
    /**
     * Pixel gap between columns and between rows; init sets it to 8 in every constructor.
     */
    private int mColSpace = 0;

    public GroupView(Context context) {
        super(context);
        init();
    }

    public GroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GroupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mColSpace = 8;
    }

    public void addSubItems(View... items) {
        for (View item : items) {
            mSubItems.add(item);
            this.addView(item);
        }
        this.requestLayout();
    }

    public void addSubItems(List<View> items) {
        for (View item : items) {
            mSubItems.add(item);
            this.addView(item);
        }
        this.requestLayout();
    }

    public void setColAmount(int colAmount) {
        this.mColAmount = colAmount;
        this.requestLayout();
    }

    public void setColSpace(int colSpace) {
        this.mColSpace = colSpace;
        this.requestLayout();
    }

    public void removeAllSubItems() {
        mSubItems.clear();
        this.removeAllViews();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = mSubItems.size();
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int mh = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int mw = widthSize - this.getPaddingLeft() - this.getPaddingRight();
        if (mColAmount > 1) {
            // For example, a width of 400 with no padding, 3 columns and a gap of 8 gives (400 -
            // 16) / 3 = 128 per column.
            mw = (mw - (mColAmount - 1) * mColSpace) / mColAmount;
        }
        int mhtotal = 0;

        View view = null;
        for (int i = 0, ei = 0; i < count; i++) {
            view = mSubItems.get(i);
            // Null entries are skipped without advancing ei, so they take no grid cell.
            if (view == null) {
                continue;
            }

            view.measure(MeasureSpec.makeMeasureSpec(mw, MeasureSpec.EXACTLY), mh);
            // one row height per mColAmount items, taken from the row's first item
            if (ei % mColAmount == 0) {
                // The gap is added after every row, including the last one.
                mhtotal += (view.getMeasuredHeight() + mColSpace);
            }
            ei++;
        }

        mhtotal += (this.getPaddingTop() + this.getPaddingBottom());
        this.setMeasuredDimension(widthSize, mhtotal);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int mt = this.getPaddingTop();
        int ml = this.getPaddingLeft();
        int mw = (r - l) / mColAmount;
        if (mColAmount > 1) {
            mw = (r - l - (mColAmount - 1) * mColSpace) / mColAmount;
        }

        View view;
        for (int i = 0, ei = 0; i < mSubItems.size(); i++) {
            view = mSubItems.get(i);
            if (view == null) {
                continue;
            }

            // Each item gets the column width and its own measured height, so shorter items leave
            // empty space below them within a row.
            view.layout(ml, mt, ml + mw, mt + view.getMeasuredHeight());

            ei++;
            // After the last column of a row, move down by this item's height plus the gap and
            // return to the left padding.
            if (ei % mColAmount == 0) {
                mt += (view.getMeasuredHeight() + mColSpace);
                ml = this.getPaddingLeft();
            } else {
                ml += (mw + mColSpace);
            }
        }
    }
}
