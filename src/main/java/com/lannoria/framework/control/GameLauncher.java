package com.lannoria.framework.control;

import android.content.SharedPreferences;

import com.lannoria.platform.BaseHelper;

import java.io.File;

/**
 * Checks the game's resources before the game starts.
 */
public class GameLauncher {

	public interface CheckResCallback {
		void onFinish();
	}

	private static GameLauncher instance;

	public static synchronized GameLauncher getInstance() {
		if (instance == null) {
			instance = new GameLauncher();
		}
		return instance;
	}

	/**
	 * Resource deltas left from another APK version are cleared, with the game version they
	 * brought; then the callback runs.
	 */
	public void checkGameRes(CheckResCallback callback) {
		PathManager pm = PathManager.getInstance();
		SharedPreferences record = pm.getRecord();
		String apkVersion = BaseHelper.getAppVersion();
		if (!apkVersion.equals(record.getString(PathManager.APK_VERSION, null))) {
			File[] files = pm.getWritablePath().listFiles();
			for (File file : files) {
				delete(file);
			}
			record.edit().putString(PathManager.APK_VERSION, apkVersion).remove(PathManager.GAME_VERSION).commit();
		}
		callback.onFinish();
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
