package com.melmeza.echat.icbc.utils.viewpager.transforms;

import android.view.View;

public class FlipVerticalTransformer extends ABaseTransformer {
    protected void onTransform(View view, float position)
    {
        float rotation = -180f * position;
        // Hidden once past ±90°, that is when |position| > 0.5, so the mirrored back face never
        // shows.
        view.setAlpha(rotation > 90f || rotation < -90f ? 0 : 1);
        view.setPivotX(view.getWidth() * 0.5f);
        view.setPivotY(view.getHeight() * 0.5f);
        view.setRotationX(rotation);
    }
}
