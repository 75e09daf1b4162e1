package com.melmeza.echat.icbc.chatui.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可双指缩放、单指拖动的图片控件（大图查看）。图片先按控件大小等比缩放居中，最多放大到 4 倍；
 * 单击触发 OnClickListener，长按触发 OnLongClickListener；放大后左右还能拖动时不让 ViewPager 翻页。
 */
public class TouchImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    private Matrix matrix = new Matrix();
    private float minScale = 1f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setClickable(true);
        // Without MATRIX scale type, setImageMatrix has no visible effect.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                if (getParent() != null) {
                    // Once a pinch starts, the parent (such as a ViewPager) may no longer steal
                    // the gesture as a page swipe.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The scale is held between the fit scale and 4 times it. For example, a fit of
                // 0.5 allows up to 2.0. The factor is taken relative to the current scale so the
                // matrix lands exactly on the limit.
                float current = getCurrentScale();
                float target = current * detector.getScaleFactor();
                if (target < minScale) {
                    target = minScale;
                } else if (target > minScale * MAX_ZOOM) {
                    target = minScale * MAX_ZOOM;
                }
                float factor = target / current;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                // Scaling around the focus point can open gaps at the edges; they are closed
                // before the matrix is applied.
                fixTranslation();
                setImageMatrix(matrix);
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Without true on DOWN the detector would not see the rest of the gesture
                // (scrolls, taps, long press).
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A confirmed single tap waits out the double-tap timeout, so the click fires with
                // a short delay.
                return performClick();
            }

            @Override
            public void onLongPress(MotionEvent e) {
                performLongClick();
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // No dragging while a pinch is in progress, so the two motions do not mix.
                if (scaleDetector.isInProgress()) {
                    return false;
                }
                // Scroll distances are the previous point minus the current one, hence the
                // negation.
                matrix.postTranslate(-distanceX, -distanceY);
                fixTranslation();
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Every new image resets zoom and position to the fitted view.
        fitImage();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        fitImage();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A size change refits the image and discards any zoom.
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // The view always consumes touches, so a parent only gets them by intercepting.
        return true;
    }

    /**
     * 放大后图片在该方向还有未显示的部分时可以继续拖动（ViewPager 据此决定是否翻页）
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        RectF rect = getImageRect();
        if (rect == null) {
            return false;
        }
        if (direction < 0) {
            // A half-pixel tolerance stops float rounding from making a fitted image look
            // scrollable.
            return rect.left < -0.5f;
        }
        return rect.right > getWidth() + 0.5f;
    }

    /**
     * 等比缩放到控件内并居中
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // Overridden setters can run from the superclass constructor, before this field's
        // initialiser has run.
        if (drawable == null || matrix == null) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        int dw = drawable.getIntrinsicWidth();
        int dh = drawable.getIntrinsicHeight();
        // There is nothing to fit before layout, or for drawables without an intrinsic size.
        // onSizeChanged fits the image later.
        if (width <= 0 || height <= 0 || dw <= 0 || dh <= 0) {
            return;
        }
        // Example: a 1080x1920 view and a 2000x1000 image give scale min(0.54, 1.92) = 0.54. The
        // image is then 1080x540, shifted 690 px down.
        float scale = Math.min((float) width / dw, (float) height / dh);
        matrix.reset();
        matrix.postScale(scale, scale);
        matrix.postTranslate((width - dw * scale) / 2f, (height - dh * scale) / 2f);
        // The fitted scale is the lower zoom limit for pinching.
        minScale = scale;
        setImageMatrix(matrix);
    }

    private float getCurrentScale() {
        float[] values = new float[9];
        matrix.getValues(values);
        // Only X is read; all scaling here is uniform, so Y is the same.
        return values[Matrix.MSCALE_X];
    }

    private RectF getImageRect() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return null;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(rect);
        return rect;
    }

    /**
     * 比控件小的方向居中，比控件大的方向不留空边
     */
    private void fixTranslation() {
        RectF rect = getImageRect();
        if (rect == null) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        float dx = 0;
        float dy = 0;
        // Where the image is smaller than the view it is centred; where larger, it is pulled back
        // so no edge leaves a gap.
        if (rect.width() <= width) {
            dx = (width - rect.width()) / 2f - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < width) {
            dx = width - rect.right;
        }
        if (rect.height() <= height) {
            dy = (height - rect.height()) / 2f - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < height) {
            dy = height - rect.bottom;
        }
        matrix.postTranslate(dx, dy);
    }
}
