package com.melmeza.echat.icbc.chatui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that takes the full height of all its rows, so it can sit inside a ScrollView
 * without scrolling on its own. Created from layouts only.
 */
public class ExpandGridView extends GridView {

	public ExpandGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The largest AT_MOST size lets the grid measure every row.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		// Only the height is unbounded, and the width still follows the parent. The value is
		// shifted by 2 because a spec keeps its mode in the top two bits.
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
