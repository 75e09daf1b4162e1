package com.melmeza.echat.icbc.chatui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * 通讯录右侧的字母索引条：按住或滑过一个字母时，列表跳到该字母分组的第一行。
 * 列表的 adapter 须实现 SectionIndexer，分组名即行的首字母（HEADER）。
 */
public class Sidebar extends View {

    /**
     * 第一项回到列表顶部，其余为首字母分组
     */
    private static final String[] SECTIONS = {"↑", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
            "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private Paint paint;
    private ListView mListView;
    /**
     * 正在按住的分组，-1 表示没有
     */
    private int touchIndex = -1;

    public Sidebar(Context context) {
        super(context);
        init();
    }

    public Sidebar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Sidebar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11,
                getResources().getDisplayMetrics()));
    }

    public void setListView(ListView listView) {
        mListView = listView;
    }

    /**
     * wrap_content 时宽为一个字母宽，高为所有字母一行一个
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float textSize = paint.getTextSize();
        int width = (int) (textSize * 2) + getPaddingLeft() + getPaddingRight();
        // Each entry gets a row 1.4 times the text height, for all 28 entries.
        int height = (int) (textSize * 1.4f * SECTIONS.length) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float center = getWidth() / 2f;
        // The height is split evenly among the entries, whatever size the view was given.
        float height = getHeight() / (float) SECTIONS.length;
        for (int i = 0; i < SECTIONS.length; i++) {
            paint.setColor(i == touchIndex ? Color.BLACK : Color.DKGRAY);
            paint.setFakeBoldText(i == touchIndex);
            // Baseline at the bottom of the slot, raised by half the space the text leaves free,
            // so each letter sits roughly in the middle of its slot.
            canvas.drawText(SECTIONS[i], center, height * (i + 1) - (height - paint.getTextSize()) / 2, paint);
        }
    }

    private int sectionForPoint(float y) {
        // A drag that leaves the view above or below gives an index out of range; it is clamped to
        // the first or last entry.
        int index = (int) (y / (getHeight() / (float) SECTIONS.length));
        if (index < 0) {
            index = 0;
        }
        if (index > SECTIONS.length - 1) {
            index = SECTIONS.length - 1;
        }
        return index;
    }

    /**
     * 列表跳到 index 所指分组的第一行；列表中没有该分组时不动
     */
    private void scrollToSection(int index) {
        if (mListView == null) {
            return;
        }
        // The top entry needs no indexer and scrolls to position 0, header views included.
        if (index == 0) {
            mListView.setSelection(0);
            return;
        }
        ListAdapter adapter = mListView.getAdapter();
        int headerCount = 0;
        // With header views the list wraps the real adapter. Indexer positions count from the
        // first data row, so the header count is added back.
        if (adapter instanceof HeaderViewListAdapter) {
            headerCount = ((HeaderViewListAdapter) adapter).getHeadersCount();
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        if (!(adapter instanceof SectionIndexer)) {
            return;
        }
        SectionIndexer indexer = (SectionIndexer) adapter;
        Object[] sections = indexer.getSections();
        String letter = SECTIONS[index];
        // Sections are compared by their string form, so any section object whose toString is the
        // letter matches. If a letter appears twice, the last match wins. A letter with no section
        // leaves the list where it is.
        for (int i = sections.length - 1; i > -1; i--) {
            if (letter.equals(String.valueOf(sections[i]))) {
                mListView.setSelection(headerCount + indexer.getPositionForSection(i));
                break;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE: {
                int index = sectionForPoint(event.getY());
                // Scroll and redraw only when the finger enters a new slot, not on every move.
                if (index != touchIndex) {
                    touchIndex = index;
                    scrollToSection(index);
                    setBackgroundColor(0x22000000);
                    invalidate();
                }
                // Returning true on DOWN is what keeps the following MOVE and UP events coming to
                // this view.
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release or cancel clears the highlight and the pressed background.
                touchIndex = -1;
                setBackgroundColor(Color.TRANSPARENT);
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }
}
