package com.melmeza.echat.icbc.utils.viewpager.transforms;

import android.view.View;

public class ScaleInOutTransformer extends ABaseTransformer {

    @Override
    protected void onTransform(View view, float position) {
        view.setPivotX(position < 0 ? 0 : view.getWidth());
        view.setPivotY(view.getHeight() / 2F);
        // Equals 1 − |position|. For example, position -0.25 gives scale 0.75.
        float scale = position < 0 ? position + 1.0f : 1.0f - position;
        view.setScaleX(scale);
        view.setScaleY(scale);
    }
}
