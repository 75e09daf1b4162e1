package com.melmeza.echat.icbc.chatui.utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

public class SpannableUtils {

	/**
	 * 把 [start, end) 之间的文字设为 color 颜色，返回同一个 SpannableString
	 */
	public static SpannableString setTextForeground(SpannableString str, int start, int end, int color) {
		// Changes str in place. end is exclusive, and text later inserted at either edge is not
		// coloured.
		str.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return str;
	}
}
