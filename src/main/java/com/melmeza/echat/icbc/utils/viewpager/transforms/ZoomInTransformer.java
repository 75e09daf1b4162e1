package com.melmeza.echat.icbc.utils.viewpager.transforms;

import android.view.View;

public class ZoomInTransformer extends ABaseTransformer
{
	@Override
	protected void onTransform(View view, float position)
	{
		// Left pages shrink as they leave. Right pages scale by |1 − position|, so position 0
		// gives 1.
		final float scale = position < 0 ? position + 1f : Math.abs(1f - position);
		view.setScaleX(scale);
		view.setScaleY(scale);
		view.setPivotX(view.getWidth() * 0.5f);
		view.setPivotY(view.getHeight() * 0.5f);
		// Outside [-1, 1] the page is hidden. Otherwise alpha is 2 − scale.
		view.setAlpha(position < -1f || position > 1f ? 0f : 1f - (scale - 1f));
	}

}
