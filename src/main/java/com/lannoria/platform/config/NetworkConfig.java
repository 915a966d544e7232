package com.lannoria.platform.config;

/**
 * The game server's addresses, built from the "server" setting.
 */
public class NetworkConfig {
	public static String OFFLINE_PAY_SERVER;
	public static String OFFLINE_REPORT_SERVER;
	public static String UPDATE_SERVER;

	static void setServer(String server) {
		OFFLINE_PAY_SERVER = server + "offline/pay";
		OFFLINE_REPORT_SERVER = server + "offline/report";
		UPDATE_SERVER = server + "update/";
	}
}
