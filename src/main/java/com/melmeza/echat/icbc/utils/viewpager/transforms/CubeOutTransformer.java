package com.melmeza.echat.icbc.utils.viewpager.transforms;

import android.view.View;

public class CubeOutTransformer extends ABaseTransformer {
    @Override
    protected void onTransform(View view, float position)
    {
        // Pivots on the outer edge. For example, position -0.5 turns the page -45° about its right
        // edge.
        view.setPivotX(position < 0 ? view.getWidth() : 0);
        view.setPivotY(view.getHeight() * 0.5f);
        view.setRotationY(90f * position);
    }

    @Override
    public boolean isPagingEnabled()
    {
        return true;
    }
}
