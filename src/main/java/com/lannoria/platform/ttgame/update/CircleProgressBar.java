/*
 * A View that keeps a progress value and asks to be redrawn each time it changes.
 */
package com.lannoria.platform.ttgame.update;

import android.content.Context;
import android.view.View;

/**
 * A round progress view.
 */
public class CircleProgressBar extends View {

	private int progress;

	public CircleProgressBar(Context context) {
		super(context);
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}
}
