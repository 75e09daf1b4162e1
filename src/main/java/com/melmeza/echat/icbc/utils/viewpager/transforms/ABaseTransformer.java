package com.melmeza.echat.icbc.utils.viewpager.transforms;

import android.support.v4.view.ViewPager.PageTransformer;
import android.view.View;

/**
 * Base of the page transformers. Before each subclass transform the page is reset: no rotation,
 * scale 1, pivot 0, no vertical offset, and hidden when it lies a whole page or more away from the
 * centre. Unless paging is enabled the ViewPager's own horizontal scroll is cancelled (translation
 * -width × position), so every page sits over the current one and only the subclass moves it.
 */
public abstract class ABaseTransformer implements PageTransformer {

    /**
     * @param view the page
     * @param position -1 is one page to the left, 0 the centre, 1 one page to the right
     */
    protected abstract void onTransform(View view, float position);

    @Override
    public void transformPage(View view, float position) {
        final float width = view.getWidth();

        view.setRotationX(0);
        view.setRotationY(0);
        view.setRotation(0);
        view.setScaleX(1);
        view.setScaleY(1);
        // Pivot 0 is the top-left corner. A subclass that scales or rotates about another point
        // must set its own pivot.
        view.setPivotX(0);
        view.setPivotY(0);
        view.setTranslationY(0);
        // This cancels the pager's own offset. For example, a page at position 0.5 on a 400 px
        // width gets -200, so it sits over the current page.
        view.setTranslationX(isPagingEnabled() ? 0f : -width * position);
        // Alpha is set again on every call, so a page that comes back inside the ±1 range shows
        // again.
        view.setAlpha(position <= -1f || position >= 1f ? 0f : 1f);

        onTransform(view, position);
    }

    /**
     * True keeps the ViewPager's normal sliding; false stacks the pages in place.
     */
    protected boolean isPagingEnabled() {
        return false;
    }
}
