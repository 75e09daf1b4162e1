package com.melmeza.echat.icbc.utils.viewpager.transforms;

import android.view.View;

public class StackTransformer extends ABaseTransformer
{

	@Override
	protected void onTransform(View view, float position)
	{
		// Pages to the right are shifted back by their offset, so they stay under the current
		// page. For example, position 0.5 gives -0.5 × width.
		view.setTranslationX(position < 0 ? 0f : -view.getWidth() * position);
	}

}
