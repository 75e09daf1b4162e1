/*
 * A LinearLayout that paints a fixed gray text line as a watermark. The text is drawn before the
 * layout's own drawing, and children are drawn afterwards, so they appear on top of it.
 */
package com.melmeza.echat.icbc.chatui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class WaterMarkLinearLayout extends LinearLayout {
    public WaterMarkLinearLayout(Context context) {
        super(context);
    }

    public WaterMarkLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        int viewHeight = getHeight();
        Paint paint = new Paint();
        paint.setColor(Color.GRAY);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(40);
        // The baseline sits at half the view height and 10 px from the left; for an 800 px tall
        // view the text baseline is at y = 400.
        canvas.drawText("这是一个测试的文本", 10, viewHeight / 2, paint);
        super.onDraw(canvas);
    }
}
