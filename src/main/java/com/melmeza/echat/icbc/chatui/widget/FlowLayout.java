package com.melmeza.echat.icbc.chatui.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and wraps to a new line when the next child does not fit
 * the width, like words in a paragraph. Children are placed with their margins; each line is as
 * high as its tallest child. Used for like names, member cells, tag and recipient lists.
 * <p/>
 * With a handler set, every press inside the layout sends it message 1 (the mail compose screen
 * hides its suggestion lists on it).
 */
public class FlowLayout extends ViewGroup {

	private Handler handler;

	public FlowLayout(Context context) {
		super(context);
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && handler != null) {
			// Sent before any child sees the press, and it does not consume the event.
			handler.sendEmptyMessage(1);
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// With an unspecified width everything goes on one line.
		int maxLineWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: widthSize - getPaddingLeft() - getPaddingRight();

		int lineWidth = 0;
		int lineHeight = 0;
		int widest = 0;
		int totalHeight = 0;

		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			// GONE children take no space. onLayout skips them the same way so that it matches
			// this measure.
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			// No width counts as used, so each child may take the full content width. A child
			// wider than a line then sits on a line of its own.
			measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

			// lineWidth > 0 keeps the first child of a line from ever wrapping. With 300 px lines,
			// widths 120, 120, 120 give lines of 240 and 120.
			if (lineWidth > 0 && lineWidth + childWidth > maxLineWidth) {
				// 换行
				widest = Math.max(widest, lineWidth);
				totalHeight += lineHeight;
				lineWidth = childWidth;
				lineHeight = childHeight;
			} else {
				lineWidth += childWidth;
				lineHeight = Math.max(lineHeight, childHeight);
			}
		}
		widest = Math.max(widest, lineWidth);
		totalHeight += lineHeight;

		// EXACTLY takes the parent's size. Otherwise the widest line plus padding is used, capped
		// under AT_MOST. Height follows the same rule.
		int width = widthMode == MeasureSpec.EXACTLY ? widthSize
				: widest + getPaddingLeft() + getPaddingRight();
		if (widthMode == MeasureSpec.AT_MOST) {
			width = Math.min(width, widthSize);
		}
		int height = heightMode == MeasureSpec.EXACTLY ? heightSize
				: totalHeight + getPaddingTop() + getPaddingBottom();
		if (heightMode == MeasureSpec.AT_MOST) {
			height = Math.min(height, heightSize);
		}
		setMeasuredDimension(Math.max(width, getSuggestedMinimumWidth()),
				Math.max(height, getSuggestedMinimumHeight()));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int maxRight = r - l - getPaddingRight();
		int left = getPaddingLeft();
		int top = getPaddingTop();
		int lineHeight = 0;

		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();
			int fullWidth = childWidth + lp.leftMargin + lp.rightMargin;

			// Same wrap rule as onMeasure, with left > paddingLeft standing in for lineWidth > 0,
			// so children land on the lines that were measured.
			if (left > getPaddingLeft() && left + fullWidth > maxRight) {
				left = getPaddingLeft();
				top += lineHeight;
				lineHeight = 0;
			}
			int cl = left + lp.leftMargin;
			int ct = top + lp.topMargin;
			child.layout(cl, ct, cl + childWidth, ct + childHeight);

			left += fullWidth;
			// Includes the vertical margins, as onMeasure does, so the line heights agree.
			lineHeight = Math.max(lineHeight, childHeight + lp.topMargin + lp.bottomMargin);
		}
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected LayoutParams generateLayoutParams(LayoutParams p) {
		if (p instanceof MarginLayoutParams) {
			return new MarginLayoutParams((MarginLayoutParams) p);
		}
		return new MarginLayoutParams(p);
	}

	@Override
	protected boolean checkLayoutParams(LayoutParams p) {
		// Returning false makes ViewGroup convert the params through generateLayoutParams(p). This
		// keeps the MarginLayoutParams casts in measure and layout valid.
		return p instanceof MarginLayoutParams;
	}
}
