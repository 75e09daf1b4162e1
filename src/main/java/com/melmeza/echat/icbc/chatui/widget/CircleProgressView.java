package com.melmeza.echat.icbc.chatui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 大图查看时的圆形加载进度（0~100），即 RoundProgressBar 的圆环进度。
 */
public class CircleProgressView extends RoundProgressBar {

    /**
     * Adds no behaviour. Each constructor only passes through to RoundProgressBar.
     */
    public CircleProgressView(Context context) {
        super(context);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
