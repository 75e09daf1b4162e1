package com.melmeza.echat.icbc.chatui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring progress indicator with the percentage in its centre; progress runs from 0 to 100.
 */
public class RoundProgressBar extends View {

    private static final int MAX = 100;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF oval = new RectF();

    private int roundColor = Color.parseColor("#DDDDDD");
    private int roundProgressColor = Color.parseColor("#3A8EE6");
    private int textColor = Color.parseColor("#3A8EE6");

    private int progress = 0;

    public RoundProgressBar(Context context) {
        super(context);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // 80 dp square by default. It is used unless the parent demands an exact size or allows
        // less.
        int size = (int) (80 * density);
        int width = resolveSize(size, widthMeasureSpec);
        int height = resolveSize(size, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float roundWidth = 4 * density;
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;
        // The stroke is centred on the circle, so the radius is inset by half its width to keep
        // the ring inside the view. For example, 240 px at density 3 gives a 12 px stroke and a
        // radius of 114.
        float radius = Math.min(centerX, centerY) - roundWidth / 2;

        // 外圆环
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(roundWidth);
        paint.setColor(roundColor);
        canvas.drawCircle(centerX, centerY, radius, paint);

        // 进度圆弧
        paint.setColor(roundProgressColor);
        oval.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        // The arc starts at 12 o'clock (-90 degrees) and runs clockwise; progress 25 sweeps 90
        // degrees.
        canvas.drawArc(oval, -90, 360f * progress / MAX, false, paint);

        // 百分比
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        paint.setColor(textColor);
        // The text scales with the ring. Lowering the baseline by a third of the text size roughly
        // centres the digits vertically.
        paint.setTextSize(radius / 2);
        String text = progress + "%";
        float textWidth = paint.measureText(text);
        canvas.drawText(text, centerX - textWidth / 2, centerY + paint.getTextSize() / 3, paint);
    }

    /**
     * Values are clamped to 0..100; may be called from any thread.
     */
    public synchronized void setProgress(int progress) {
        if (progress < 0) {
            progress = 0;
        }
        if (progress > MAX) {
            progress = MAX;
        }
        this.progress = progress;
        // postInvalidate, unlike invalidate, may be called off the UI thread.
        postInvalidate();
    }
}
