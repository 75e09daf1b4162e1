package com.melmeza.echat.icbc.utils.viewpager.transforms;

import android.view.View;

public class CubeInTransformer extends ABaseTransformer {
    protected void onTransform(View view, float position)
    {
        // Pivots on the edge facing the centre page. For example, position 0.5 turns the page -45°
        // about its left edge.
        view.setPivotX(position > 0 ? 0 : view.getWidth());
        view.setPivotY(0);
        view.setRotationY(-90f * position);
    }

    @Override
    public boolean isPagingEnabled() {
        return true;
    }
}
