package com.melmeza.echat.icbc.chatui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that lays out all of its rows (no scrolling of its own) and can report the height
 * they take together.
 */
public class HaveHeightListView extends ListView {

    public HaveHeightListView(Context context) {
        super(context);
    }

    public HaveHeightListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HaveHeightListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Same unbounded AT_MOST height trick as ExpandListView, so every row is measured.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

    /**
     * Height of all rows plus the dividers between them, measured at the list's current width.
     */
    public int getListViewHeight() {
        ListAdapter adapter = getAdapter();
        if (adapter == null) {
            return 0;
        }
        // Rows are measured at exactly the content width. Before the first layout the width is 0,
        // so rows take their natural width instead and wrapped rows may come out shorter.
        int widthSpec = MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        if (getWidth() == 0) {
            widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing no convertView makes the adapter build every row anew, so the cost grows
            // with the row count.
            View item = adapter.getView(i, null, this);
            item.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            totalHeight += item.getMeasuredHeight();
        }
        // Dividers only go between rows: 3 rows add 2 dividers. The list's own padding is not
        // added.
        if (adapter.getCount() > 1) {
            totalHeight += getDividerHeight() * (adapter.getCount() - 1);
        }
        return totalHeight;
    }
}
