package com.lannoria.platform.data;

/**
 * The signed-in user; nothing signs in here, so userId stays null.
 */
public class ZenUserInfo {

	private static ZenUserInfo instance;

	public String userId;

	public static synchronized ZenUserInfo getInstance() {
		if (instance == null) {
			instance = new ZenUserInfo();
		}
		return instance;
	}
}
