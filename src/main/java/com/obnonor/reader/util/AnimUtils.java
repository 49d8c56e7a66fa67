package com.obnonor.reader.util;

import android.view.View;
import android.view.animation.AnimationUtils;

public class AnimUtils {
	public static void fadeInIfNotVisible(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			view.startAnimation(AnimationUtils.loadAnimation(view.getContext(),
					android.R.anim.fade_in));
			view.setVisibility(View.VISIBLE);
		}
	}

	public static void fadeOutIfVisible(View view) {
		if (view.getVisibility() == View.VISIBLE) {
			view.startAnimation(AnimationUtils.loadAnimation(view.getContext(),
					android.R.anim.fade_out));
			view.setVisibility(View.GONE);
		}
	}
}
