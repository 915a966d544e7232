package com.lannoria.framework.control;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * Where the game's files are: its native library, installed by Android into nativeLibraryDir, and
 * its writable folder for resource deltas, with the record of the APK and game version that folder
 * belongs to.
 */
public class PathManager {

	public static final String LIB_NAME = "libgame.so";
	public static final String APK_VERSION = "apkVersion";
	public static final String GAME_VERSION = "gameVersion";

	private static PathManager instance;

	private Context context;

	public static synchronized PathManager getInstance() {
		if (instance == null) {
			instance = new PathManager();
		}
		return instance;
	}

	public void init(Context context) {
		this.context = context.getApplicationContext();
	}

	public String getLibSoPath() {
		return context.getApplicationInfo().nativeLibraryDir + File.separator + LIB_NAME;
	}

	public File getWritablePath() {
		File dir = new File(context.getFilesDir(), "game");
		dir.mkdirs();
		return dir;
	}

	public SharedPreferences getRecord() {
		return context.getSharedPreferences("game_res", Context.MODE_PRIVATE);
	}
}
