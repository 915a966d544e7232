/*
 * Request identity shared as static fields, unset until readProperties and addGameHttpParams have
 * run.
 */
package com.lannoria.platform.config;

/**
 * Filled by LannoRiaApp.addGameHttpParams and ZenDefine.readProperties.
 */
public class AppConfig {
	public static int gameId;
	public static int sdkType;
	public static String appVersion;
	public static String gameVersion;
	public static String imei;
	public static String channel;
	public static String deviceName;
	public static String paySupport;
}
