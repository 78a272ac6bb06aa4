/*
 * Builds horizontal slide animations measured in fractions of the parent's width: 1.0 is one full
 * width to the right, -1.0 one full width to the left, and 0 the resting place. All four share
 * buildAnimation, so each lasts 500 ms, speeds up as it goes and has no vertical movement.
 */
package com.cyveno.client.market.util;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * 左右滑动的切换动画
 */
public class AnimationUtil {
	private static final int DURATION = 500;

	public static Animation inFromRightAnimation() {
		return buildAnimation(1.0f, 0.0f);
	}

	public static Animation inFromLeftAnimation() {
		return buildAnimation(-1.0f, 0.0f);
	}

	public static Animation outToLeftAnimation() {
		return buildAnimation(0.0f, -1.0f);
	}

	public static Animation outToRightAnimation() {
		return buildAnimation(0.0f, 1.0f);
	}

	private static Animation buildAnimation(float fromX, float toX) {
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX,
				Animation.RELATIVE_TO_PARENT, toX, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		animation.setDuration(DURATION);
		animation.setInterpolator(new AccelerateInterpolator());
		return animation;
	}
}
