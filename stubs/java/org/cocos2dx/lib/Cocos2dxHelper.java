package org.cocos2dx.lib;

import android.app.Activity;

/**
 * Stand-in for the cocos2d-x engine's helper: it keeps the Activity and listener it is given.
 */
public class Cocos2dxHelper {

	public interface Cocos2dxHelperListener {
	}

	private static Activity sActivity;
	private static Cocos2dxHelperListener sListener;

	public static void init(Activity activity, Cocos2dxHelperListener listener) {
		sActivity = activity;
		sListener = listener;
	}
}
