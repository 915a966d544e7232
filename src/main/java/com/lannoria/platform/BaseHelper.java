/*
 * Static helpers that the platform code calls for device facts, UI feedback and small conversions.
 * Each reaches the system through the Context held by LannoRiaPlatform, which must be set first.
 * Toasts are posted to the main thread through a main-looper Handler, while the loading dialog
 * runs on the caller's thread. Network queries read only the active network, and when there is
 * none they report not connected or an empty type name.
 */
package com.lannoria.platform;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers over the game Activity that LannoRiaPlatform holds.
 */
public class BaseHelper {

	/**
	 * At most one loading dialog is tracked; showLoading dismisses the previous one before making
	 * another.
	 */
	private static ProgressDialog loading;

	public static Context getContext() {
		return LannoRiaPlatform.getInstance().getContext();
	}

	public static Context getApplicationContext() {
		return getContext().getApplicationContext();
	}

	public static void runOnMainThread(Runnable runnable) {
		// Each call makes a new Handler on the main looper, so the runnable runs later even when
		// called from the main thread.
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public static void log(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void showToast(final String msg) {
		// The native game calls this from its own thread, so the toast is posted to the main one.
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void showToast(int resId) {
		showToast(getContext().getString(resId));
	}

	public static void showLoading(Context context, int resId, boolean cancelable) {
		hideLoading();
		// Indeterminate and untitled; when cancelable, back can dismiss it without clearing this
		// field.
		loading = ProgressDialog.show(context, null, context.getString(resId), true, cancelable);
	}

	public static void hideLoading() {
		if (loading != null) {
			loading.dismiss();
			loading = null;
		}
	}

	private static NetworkInfo getNetworkInfo() {
		ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo gives null when no network is up, which each caller below checks.
		return cm.getActiveNetworkInfo();
	}

	public static boolean isConnected() {
		NetworkInfo info = getNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnect() {
		NetworkInfo info = getNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static String getNetworkTypeName() {
		NetworkInfo info = getNetworkInfo();
		// A disconnected or absent network gives an empty string rather than null.
		return info != null && info.isConnected() ? info.getTypeName() : "";
	}

	public static String getSimOperator() {
		return getTelephony().getSimOperator();
	}

	static TelephonyManager getTelephony() {
		return (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
	}

	public static String getAppName() {
		Context context = getContext();
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	public static String getAppVersion() {
		Context context = getContext();
		try {
			// Any failure to find the package gives an empty string instead of throwing.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static String getOSVer() {
		return Build.VERSION.RELEASE;
	}

	public static String getScreenResolution() {
		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		return metrics.widthPixels + "x" + metrics.heightPixels;
	}

	public static void setClipboard(String msg) {
		ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("text", msg));
	}

	public static void vibrate() {
		Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrates once for 500 milliseconds.
		vibrator.vibrate(500);
	}

	public static void gotoBrowsers(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK lets the start work even when the held Context is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(intent);
	}

	/**
	 * Reads the stream to its end as UTF-8 text and closes it.
	 */
	public static String readString(InputStream in) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		// Bytes are collected first and decoded once at the end, so a multi-byte character split
		// across two buffers stays whole.
		while ((n = in.read(buffer)) > 0) {
			data.write(buffer, 0, n);
		}
		in.close();
		return data.toString("UTF-8");
	}

	/**
	 * A message that is not a JSON object gives an empty object.
	 */
	public static JSONObject string2JSON(String msg) {
		try {
			return new JSONObject(msg);
		} catch (JSONException e) {
			// The caller gets an empty object, so optString lookups on it give empty strings.
			e.printStackTrace();
			return new JSONObject();
		}
	}
}
