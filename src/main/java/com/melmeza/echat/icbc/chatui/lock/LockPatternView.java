package com.melmeza.echat.icbc.chatui.lock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 九宫格手势密码视图：3x3 的圆点，手指划过的点按顺序连成图案，抬起时交给 OnPatternListener。
 */
public class LockPatternView extends View {

    /**
     * One dot of the 3x3 grid; the instances are shared, one per position.
     */
    public static class Cell {
        private final int row;
        private final int column;

        /**
         * One instance per position, handed out by Cell.of. Since equals is not overridden, two
         * cells are equal only when they are this same instance.
         */
        private static final Cell[][] sCells = new Cell[3][3];

        static {
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    sCells[i][j] = new Cell(i, j);
                }
            }
        }

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        private static Cell of(int row, int column) {
            return sCells[row][column];
        }

        /**
         * The stored gesture is the concatenation of these strings in drawing order.
         */
        @Override
        public String toString() {
            return "(row=" + row + ",clmn=" + column + ")";
        }
    }

    /**
     * Correct draws the pattern in the normal colour, Wrong in red.
     */
    public enum DisplayMode {
        Correct, Wrong
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    private static final int COLOR_NORMAL = Color.parseColor("#C8C8C8");
    private static final int COLOR_CORRECT = Color.parseColor("#3A8EE6");
    private static final int COLOR_WRONG = Color.parseColor("#F0463C");

    private OnPatternListener mOnPatternListener;
    /**
     * Holds at most 9 cells, because mPatternDrawLookup stops a dot from being added twice.
     */
    private ArrayList<Cell> mPattern = new ArrayList<Cell>(9);
    /**
     * Mirrors mPattern: true for every cell in it. Clear both together, as resetPattern does.
     */
    private boolean[][] mPatternDrawLookup = new boolean[3][3];
    /**
     * -1 until the first touch. The finger position is drawn only while mPatternInProgress is
     * true.
     */
    private float mInProgressX = -1;
    private float mInProgressY = -1;
    private DisplayMode mPatternDisplayMode = DisplayMode.Correct;
    /**
     * Becomes true only when the first dot is hit, which can be on DOWN or on a later MOVE. UP and
     * CANCEL set it back to false.
     */
    private boolean mPatternInProgress = false;
    private boolean mEnableHapticFeedback = false;

    private float mSquareWidth;
    private float mSquareHeight;
    /**
     * A touch within this fraction of the cell size from a dot's centre hits the dot.
     */
    private static final float HIT_FACTOR = 0.6f;

    private Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path mCurrentPath = new Path();

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        float density = getResources().getDisplayMetrics().density;
        mCirclePaint.setStrokeWidth(2 * density);
        mPathPaint.setStyle(Paint.Style.STROKE);
        mPathPaint.setStrokeWidth(4 * density);
        mPathPaint.setStrokeJoin(Paint.Join.ROUND);
        mPathPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnPatternListener(OnPatternListener onPatternListener) {
        mOnPatternListener = onPatternListener;
    }

    public void setTactileFeedbackEnabled(boolean tactileFeedbackEnabled) {
        mEnableHapticFeedback = tactileFeedbackEnabled;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        mPatternDisplayMode = displayMode;
        invalidate();
    }

    public void clearPattern() {
        resetPattern();
    }

    private void resetPattern() {
        mPattern.clear();
        clearPatternDrawLookup();
        // A reset always returns the colour to Correct, so a Wrong result is dropped along with
        // the dots.
        mPatternDisplayMode = DisplayMode.Correct;
        invalidate();
    }

    private void clearPatternDrawLookup() {
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                mPatternDrawLookup[i][j] = false;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // An unspecified side takes the other side's size so the view stays square. If both are
        // unspecified, both stay as given.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            height = width;
        }
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = height;
        }
        // Square of the smaller side. For example, 400x300 becomes 300x300.
        int size = Math.min(width, height);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Each cell is a third of the content area. With 300 px and no padding, cells are 100 px
        // and centres fall at 50, 150 and 250.
        mSquareWidth = (w - getPaddingLeft() - getPaddingRight()) / 3.0f;
        mSquareHeight = (h - getPaddingTop() - getPaddingBottom()) / 3.0f;
    }

    private float getCenterXForColumn(int column) {
        return getPaddingLeft() + column * mSquareWidth + mSquareWidth / 2f;
    }

    private float getCenterYForRow(int row) {
        return getPaddingTop() + row * mSquareHeight + mSquareHeight / 2f;
    }

    private int getRowHit(float y) {
        // With 100 px cells the hit band is 60 px, centred on each dot: rows are hit at y in
        // [20,80], [120,180] and [220,280]. Touches in the gaps return -1. Together with
        // getColumnHit the hit area is a square, not a circle.
        float hitSize = mSquareHeight * HIT_FACTOR;
        float offset = getPaddingTop() + (mSquareHeight - hitSize) / 2f;
        for (int i = 0; i < 3; i++) {
            float hitTop = offset + mSquareHeight * i;
            if (y >= hitTop && y <= hitTop + hitSize) {
                return i;
            }
        }
        return -1;
    }

    private int getColumnHit(float x) {
        float hitSize = mSquareWidth * HIT_FACTOR;
        float offset = getPaddingLeft() + (mSquareWidth - hitSize) / 2f;
        for (int i = 0; i < 3; i++) {
            float hitLeft = offset + mSquareWidth * i;
            if (x >= hitLeft && x <= hitLeft + hitSize) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Adds the dot under (x, y) if it is not yet in the pattern; a dot skipped over on the straight
     * line from the last dot (e.g. the middle one from a corner to the opposite corner) is added
     * first.
     */
    private Cell detectAndAddHit(float x, float y) {
        int row = getRowHit(y);
        int column = getColumnHit(x);
        // Off every dot, or on a dot already used, nothing is added and null is returned.
        if (row < 0 || column < 0 || mPatternDrawLookup[row][column]) {
            return null;
        }
        Cell cell = Cell.of(row, column);
        if (!mPattern.isEmpty()) {
            Cell last = mPattern.get(mPattern.size() - 1);
            int dRow = row - last.row;
            int dColumn = column - last.column;
            // Both offsets are 0 or ±2, so a dot lies between the two. From (0,0) to (2,2) that
            // adds (1,1); from (0,0) to (0,2) it adds (0,1). A move like (0,0) to (1,2) adds
            // nothing in between. Both offsets being 0 cannot reach here, because the last dot is
            // already in the lookup.
            if ((Math.abs(dRow) == 2 || dRow == 0) && (Math.abs(dColumn) == 2 || dColumn == 0)) {
                int middleRow = last.row + dRow / 2;
                int middleColumn = last.column + dColumn / 2;
                // A middle dot that is already used is passed over, not added again.
                if (!mPatternDrawLookup[middleRow][middleColumn]) {
                    // Added before the hit dot so the list follows the stroke order. The listener
                    // hears about each cell separately.
                    addCellToPattern(Cell.of(middleRow, middleColumn));
                }
            }
        }
        addCellToPattern(cell);
        // FLAG_IGNORE_VIEW_SETTING vibrates even when the view's own haptic setting is off, so
        // only mEnableHapticFeedback decides. A middle dot added on the way gets no vibration.
        if (mEnableHapticFeedback) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
        }
        return cell;
    }

    private void addCellToPattern(Cell cell) {
        mPatternDrawLookup[cell.row][cell.column] = true;
        mPattern.add(cell);
        if (mOnPatternListener != null) {
            // The listener receives the live list, which keeps changing on later moves.
            // onPatternDetected receives a copy instead.
            mOnPatternListener.onPatternCellAdded(mPattern);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view ignores the touch, and the pattern on screen stays as it is.
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Every DOWN starts a fresh pattern, clearing whatever result was shown.
                resetPattern();
                if (mOnPatternListener != null) {
                    mOnPatternListener.onPatternCleared();
                }
                // A DOWN between dots does not start the pattern. The first dot reached by a MOVE
                // starts it instead.
                if (detectAndAddHit(x, y) != null) {
                    mPatternInProgress = true;
                    mPatternDisplayMode = DisplayMode.Correct;
                    if (mOnPatternListener != null) {
                        mOnPatternListener.onPatternStart();
                    }
                }
                // Recorded even when no dot was hit, so the next frame has a current position.
                mInProgressX = x;
                mInProgressY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                int sizeBefore = mPattern.size();
                detectAndAddHit(x, y);
                if (!mPatternInProgress && mPattern.size() > sizeBefore) {
                    mPatternInProgress = true;
                    if (mOnPatternListener != null) {
                        mOnPatternListener.onPatternStart();
                    }
                }
                mInProgressX = x;
                mInProgressY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // An UP with no dot hit reports nothing. After UP the pattern stays on screen
                // until the next DOWN or clearPattern, so the caller can still switch it to Wrong.
                if (!mPattern.isEmpty()) {
                    mPatternInProgress = false;
                    if (mOnPatternListener != null) {
                        mOnPatternListener.onPatternDetected(new ArrayList<Cell>(mPattern));
                    }
                }
                invalidate();
                return true;
            // The gesture was taken away, so the pattern is discarded and reported as cleared
            // rather than detected.
            case MotionEvent.ACTION_CANCEL:
                mPatternInProgress = false;
                resetPattern();
                if (mOnPatternListener != null) {
                    mOnPatternListener.onPatternCleared();
                }
                return true;
        }
        // Any other action is left unhandled.
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int activeColor = mPatternDisplayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_CORRECT;
        // The ring is 30% of the smaller cell side. A 100 px cell gives a radius of 30 and a
        // filled centre of 10.
        float radius = Math.min(mSquareWidth, mSquareHeight) * 0.3f;

        // 连线
        if (!mPattern.isEmpty()) {
            mPathPaint.setColor(activeColor);
            // Reuses one Path across frames instead of allocating one per draw.
            mCurrentPath.rewind();
            for (int i = 0; i < mPattern.size(); i++) {
                Cell cell = mPattern.get(i);
                float cx = getCenterXForColumn(cell.column);
                float cy = getCenterYForRow(cell.row);
                if (i == 0) {
                    mCurrentPath.moveTo(cx, cy);
                } else {
                    mCurrentPath.lineTo(cx, cy);
                }
            }
            // The tail follows the finger only during drawing. After UP the line ends at the last
            // dot.
            if (mPatternInProgress) {
                mCurrentPath.lineTo(mInProgressX, mInProgressY);
            }
            canvas.drawPath(mCurrentPath, mPathPaint);
        }

        // 圆点
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                float cx = getCenterXForColumn(j);
                float cy = getCenterYForRow(i);
                boolean selected = mPatternDrawLookup[i][j];
                // The style is reset for every dot, because a selected dot leaves the paint set to
                // FILL.
                mCirclePaint.setStyle(Paint.Style.STROKE);
                mCirclePaint.setColor(selected ? activeColor : COLOR_NORMAL);
                canvas.drawCircle(cx, cy, radius, mCirclePaint);
                if (selected) {
                    mCirclePaint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(cx, cy, radius / 3, mCirclePaint);
                }
            }
        }
    }
}
