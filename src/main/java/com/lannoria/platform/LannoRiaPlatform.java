/*
 * A process-wide singleton that holds the game Activity and the LannoRiaApp the helpers read, and
 * that shows the exit prompt. setContext must run before BaseHelper is used, since every helper
 * reaches the system through it.
 */
package com.lannoria.platform;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.lannoria.dialog.LannoRiaDialog;
import com.lannoria.plugin.R;

public class LannoRiaPlatform {

	private static LannoRiaPlatform instance;

	private Context mContext;
	private LannoRiaApp mApp;

	public static synchronized LannoRiaPlatform getInstance() {
		if (instance == null) {
			instance = new LannoRiaPlatform();
		}
		return instance;
	}

	/**
	 * The game Activity; BaseHelper.getContext() returns it.
	 */
	public void setContext(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	public void setApp(LannoRiaApp app) {
		mApp = app;
	}

	public LannoRiaApp getApp() {
		return mApp;
	}

	/**
	 * @return whether the platform handled the exit: asked to, it shows a prompt whose ok
	 *         finishes the Activity.
	 */
	public boolean exit(final Context context, boolean showDialog) {
		if (!showDialog) {
			// false tells the caller to handle the exit itself.
			return false;
		}
		// context must be an Activity, since ok casts it to finish it; cancel only closes the
		// prompt.
		new LannoRiaDialog.Builder(context).setMessage(context.getString(R.string.exit_tips))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((Activity) context).finish();
					}
				}).setNegativeButton(R.string.cancel, null).show();
		return true;
	}
}
