/*
 * A Cocos2d-x GL surface view built from a context, adding nothing.
 */
package com.lannoria.basic;

import android.content.Context;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class LuaGLSurfaceView extends Cocos2dxGLSurfaceView {

	public LuaGLSurfaceView(Context context) {
		super(context);
	}
}
