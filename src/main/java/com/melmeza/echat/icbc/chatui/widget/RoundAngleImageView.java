package com.melmeza.echat.icbc.chatui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

/**
 * 圆角图片（头像）：图片按圆角矩形裁剪后绘制
 */
public class RoundAngleImageView extends ImageView {

    /**
     * 圆角半径，单位 dp
     */
    private static final float ROUND_DP = 6;

    private final Path clipPath = new Path();
    private final RectF rect = new RectF();
    private float roundPx;

    public RoundAngleImageView(Context context) {
        super(context);
        init(context);
    }

    public RoundAngleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RoundAngleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // The radius is converted to pixels once, at construction: 6 dp is 18 px at density 3.
        roundPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ROUND_DP,
                context.getResources().getDisplayMetrics());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The path is rebuilt on every draw so the clip follows size changes; the path and rect
        // are reused to avoid allocating in onDraw.
        rect.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        clipPath.addRoundRect(rect, roundPx, roundPx, Path.Direction.CW);
        // Save and restore so the clip does not stay on the canvas for whatever draws after this
        // view.
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
