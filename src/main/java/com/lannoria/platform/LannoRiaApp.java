package com.lannoria.platform;

import android.app.Application;
import android.os.Build;

import com.lannoria.framework.control.PathManager;
import com.lannoria.platform.config.AppConfig;
import com.lannoria.platform.config.ZenDefine;

/**
 * The game's identity: what the settings and the phone give, handed to AppConfig for requests.
 */
public class LannoRiaApp extends Application {

	private int gameId;
	private String channel;
	private String sdkVersion;

	/**
	 * Reads the settings' part of the identity; ZenDefine.readProperties must have run.
	 */
	public void init() {
		channel = ZenDefine.getProperty("channel");
		sdkVersion = ZenDefine.getProperty("sdkVersion");
	}

	public void setGameId(int gameId) {
		this.gameId = gameId;
	}

	public int getGameId() {
		return gameId;
	}

	public String getChannel() {
		return channel;
	}

	public String getAppVersion() {
		return BaseHelper.getAppVersion();
	}

	public String getSdkVersion() {
		return sdkVersion;
	}

	/**
	 * The version of the last resource delta installed for this APK, else the settings' one.
	 */
	public String getGameVersion() {
		return PathManager.getInstance().getRecord().getString(PathManager.GAME_VERSION,
				ZenDefine.getProperty("gameVersion"));
	}

	public String getCarrier() {
		return BaseHelper.getSimOperator();
	}

	public String getNetworkTypeName() {
		return BaseHelper.getNetworkTypeName();
	}

	public String getIccid() {
		try {
			return BaseHelper.getTelephony().getSimSerialNumber();
		} catch (SecurityException e) {
			return null;
		}
	}

	public String getImei() {
		try {
			return BaseHelper.getTelephony().getImei();
		} catch (SecurityException e) {
			return null;
		}
	}

	public String getImsi() {
		try {
			return BaseHelper.getTelephony().getSubscriberId();
		} catch (SecurityException e) {
			return null;
		}
	}

	public boolean isConnected() {
		return BaseHelper.isConnected();
	}

	public void addGameHttpParams() {
		AppConfig.gameId = gameId;
		AppConfig.channel = channel;
		AppConfig.appVersion = getAppVersion();
		AppConfig.gameVersion = getGameVersion();
		AppConfig.imei = getImei();
		AppConfig.deviceName = Build.MODEL;
	}
}
