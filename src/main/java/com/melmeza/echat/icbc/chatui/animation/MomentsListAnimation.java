package com.melmeza.echat.icbc.chatui.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * 同事圈/工作圈列表下拉刷新时头部旋转圈的动画
 * <p/>
 * While the header is pulled the circle turns with the finger (startCWAnimation, called on every
 * move with the previous and the new angle); during a refresh it spins on its own
 * (startRotateAnimation) until stopRotateAnmiation. The list views hide the circle after stopping
 * it, so both start methods show it again.
 */
public class MomentsListAnimation {

    /**
     * One full turn of the refresh spin, in ms.
     */
    private static final long ROTATE_DURATION = 1000;

    /**
     * 跟随手指顺时针转动：从 fromDegrees 转到 toDegrees 并停在那里
     */
    public static void startCWAnimation(ImageView imageView, int fromDegrees, int toDegrees) {
        // Shown again because the list views hide the circle after stopping it.
        imageView.setVisibility(View.VISIBLE);
        RotateAnimation animation = new RotateAnimation(fromDegrees, toDegrees,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // With no duration and fillAfter, the circle jumps to toDegrees and stays there until the
        // next call.
        animation.setDuration(0);
        animation.setFillAfter(true);
        imageView.startAnimation(animation);
    }

    /**
     * 刷新中：不停地旋转
     */
    public static void startRotateAnimation(ImageView imageView) {
        imageView.setVisibility(View.VISIBLE);
        RotateAnimation animation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(ROTATE_DURATION);
        // A linear interpolator keeps the speed even, so the spin does not slow at the start of
        // each turn.
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.RESTART);
        imageView.startAnimation(animation);
    }

    /**
     * 停止旋转
     */
    public static void stopRotateAnmiation(ImageView imageView) {
        // Also drops the rotation left by startCWAnimation, so the circle goes back to its upright
        // position.
        imageView.clearAnimation();
    }
}
