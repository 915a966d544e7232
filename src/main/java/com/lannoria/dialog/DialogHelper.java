package com.lannoria.dialog;

import android.content.Context;

import com.lannoria.plugin.R;

public class DialogHelper {

	/**
	 * A dialog with the message and an ok button.
	 */
	public static LannoRiaDialog showDialog(Context context, String message) {
		return new LannoRiaDialog.Builder(context).setMessage(message).setPositiveButton(R.string.ok, null).show();
	}
}
