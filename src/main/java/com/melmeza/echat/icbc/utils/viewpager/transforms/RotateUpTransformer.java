package com.melmeza.echat.icbc.utils.viewpager.transforms;

import android.view.View;

public class RotateUpTransformer extends ABaseTransformer {

    private static final float ROT_MOD = -15f;

    @Override
    protected void onTransform(View view, float position) {
        final float width = view.getWidth();
        // For example, position 1 gives -15°.
        final float rotation = ROT_MOD * position;

        view.setPivotX(width * 0.5f);
        // Pivot at top centre, so the bottom swings.
        view.setPivotY(0.0f);
        // Clears any horizontal offset so only the rotation moves the page.
        view.setTranslationX(0.0f);
        view.setRotation(rotation);
    }

    @Override
    protected boolean isPagingEnabled() {
        return true;
    }
}
