/*
 * Loads the settings asset into one shared Properties and derives flags and server addresses from
 * it. getProperty returns null for any key that was not loaded.
 */
package com.lannoria.platform.config;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * The app's settings, read from assets/lannoria.properties.
 */
public class ZenDefine {

	public static final String SETTINGS = "lannoria.properties";

	public static boolean isMusicEnabled;
	public static int payTypeByCarrier;

	private static final Properties properties = new Properties();

	public static void readProperties(Context context) {
		try {
			InputStream in = context.getAssets().open(SETTINGS);
			try {
				// Read through a UTF-8 Reader, so non-ASCII values need no escapes.
				properties.load(new InputStreamReader(in, "UTF-8"));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// A missing asset leaves the properties empty, and the values below are still computed
			// from them.
			e.printStackTrace();
		}
		// Only the exact value 1 turns music on.
		isMusicEnabled = "1".equals(getProperty("music"));
		AppConfig.sdkType = Integer.parseInt(properties.getProperty("sdkType", "0"));
		AppConfig.paySupport = getProperty("paySupport");
		NetworkConfig.setServer(getProperty("server"));
	}

	public static String getProperty(String key) {
		return properties.getProperty(key);
	}

	/**
	 * @return the name of the LannoRiaPlatformJNI method that the command number stands for, or
	 *         null for an unknown number
	 */
	public static String getResult(int cmd) {
		return getProperty("cmd." + cmd);
	}

	public static void setCarrier(String carrier) {
		// A carrier with no payType entry gives 0.
		payTypeByCarrier = Integer.parseInt(properties.getProperty("payType." + carrier, "0"));
	}
}
