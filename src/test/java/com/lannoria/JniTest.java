/*
 * Calls the JNI bridge methods the native game uses, after start() has launched GameActivity, and
 * checks what each one reaches on the Android side. That covers commands dispatched by number
 * through action, device and network facts, the clipboard, vibrator, toasts and browser intents,
 * the exit and about dialogs, and analytics events. Robolectric shadows provide the IMEI, SIM
 * operator and network state, and they record toasts and started activities.
 */
package com.lannoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.lannoria.platform.LannoRiaPlatformJNI;
import com.lannoria.platform.config.AppConfig;
import com.lannoria.start.Host;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class JniTest extends GameTestBase {

	@Test
	public void actionRunsTheMethodOfTheCommandNumberAndGivesEmptyOtherwise() throws Exception {
		start();
		// Command 7 answers with a thirteen-digit number, and command 11 with the same channel
		// that getChannel returns.
		assertTrue(LannoRiaPlatformJNI.action(7, "").matches("\\d{13}"));
		assertEquals("lannoria01", LannoRiaPlatformJNI.action(11, ""));
		// Command 5 returns empty and posts its argument as a toast, so the looper must run before
		// the toast can be read.
		assertEquals("", LannoRiaPlatformJNI.action(5, "hi"));
		Host.runFor(50);
		assertEquals("hi", ShadowToast.getTextOfLatestToast());
		// An unknown number and command 26 both give an empty string instead of throwing.
		assertEquals("", LannoRiaPlatformJNI.action(99, "x"));
		assertEquals("", LannoRiaPlatformJNI.action(26, "x"));
		// doDataReport throws on a message without "?".
		assertEquals("", LannoRiaPlatformJNI.action(35, "x"));
	}

	@Test
	public void deviceFactsAreThePhonesAndTheAppsValues() throws Exception {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Seeds the shadowed telephony values that getIMEI and getCarrierID must report back
		// unchanged.
		shadowOf(tm).setImei("861234567890123");
		Host.setSimOperator("46000");
		Host.setNetwork("wifi");
		start();
		assertEquals("861234567890123", LannoRiaPlatformJNI.getIMEI(""));
		assertEquals("46000", LannoRiaPlatformJNI.getCarrierID(""));
		assertEquals("1.0", LannoRiaPlatformJNI.getVersionName(""));
		assertEquals("lannoria01", LannoRiaPlatformJNI.getChannel(""));
		assertEquals("1.0.0", LannoRiaPlatformJNI.getGetGameVer(""));
		assertEquals(Build.MODEL, LannoRiaPlatformJNI.getDeviceName(""));
		assertEquals(Build.VERSION.RELEASE, LannoRiaPlatformJNI.getMobileOSVer(""));
		assertTrue(LannoRiaPlatformJNI.getMobileResolution("").matches("\\d+x\\d+"));
		assertTrue(LannoRiaPlatformJNI.getTime("").length() > 0);
		assertEquals("1", LannoRiaPlatformJNI.getMusicEnabled(""));
		assertEquals("connected", LannoRiaPlatformJNI.getConnectedStatus(""));
		assertEquals("1", LannoRiaPlatformJNI.getWifiStatus(""));
		assertEquals("WIFI", LannoRiaPlatformJNI.getNetworkType(""));
		// The network is switched after start() and the next calls follow it, so these getters
		// read connectivity at call time.
		Host.setNetwork("mobile");
		assertEquals("0", LannoRiaPlatformJNI.getWifiStatus(""));
		// With no connection, both the status and the type come back as empty strings.
		Host.setNetwork("off");
		assertEquals("", LannoRiaPlatformJNI.getConnectedStatus(""));
		assertEquals("", LannoRiaPlatformJNI.getNetworkType(""));
	}

	@Test
	public void actionsReachTheClipboardVibratorToastAndBrowser() throws Exception {
		start();
		Context app = RuntimeEnvironment.getApplication();
		LannoRiaPlatformJNI.setClipboard("GIFT-2026");
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("GIFT-2026", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		LannoRiaPlatformJNI.vibrate("");
		assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		LannoRiaPlatformJNI.showToast("欢迎回来");
		Host.runFor(50);
		assertEquals("欢迎回来", ShadowToast.getTextOfLatestToast());
		LannoRiaPlatformJNI.gotoBrowsers("http://127.0.0.1/a");
		// getNextStartedActivity removes the intent it returns, so the later call sees the
		// moreGames intent and not this browser one.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://127.0.0.1/a", intent.getDataString());
		LannoRiaPlatformJNI.moreGames("http://127.0.0.1/more");
		assertEquals("http://127.0.0.1/more", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void exitGameLeavesAtOnceForOneAndAsksOtherwise() throws Exception {
		start();
		// Any argument other than "1" asks first: "0" and "later" both show the confirm dialog,
		// button2 dismisses it and button1 finishes the activity.
		LannoRiaPlatformJNI.exitGame("0");
		assertTrue(dialogText().contains("确定要退出游戏吗？"));
		Host.tap("button2");
		assertNull(dialog());
		LannoRiaPlatformJNI.exitGame("later");
		Host.tap("button1");
		assertTrue(activity.isFinishing());

		// A second start() gives a fresh activity, because the previous one is already finishing.
		start();
		// "1" finishes at once without showing a dialog.
		LannoRiaPlatformJNI.exitGame("1");
		assertTrue(activity.isFinishing());
		assertNull(dialog());
	}

	@Test
	public void aboutGameShowsOnlyForSdkType32() throws Exception {
		start();
		// aboutGame reads the static AppConfig.sdkType at call time, and with 0 it shows nothing.
		AppConfig.sdkType = 0;
		LannoRiaPlatformJNI.aboutGame("");
		assertNull(dialog());
		AppConfig.sdkType = 32;
		LannoRiaPlatformJNI.aboutGame("");
		assertEquals("[×] 《蓝诺瑞亚》由蓝诺瑞亚游戏开发运营。 / 客服电话：400-555-0100 [确定]", dialogText().trim());
	}

	@Test
	public void umengHearsEventsAndBothCountTypes() throws Exception {
		start();
		// Only checks that an event and both count shapes run without ending the activity: type 1
		// carries a list of key/value pairs, and type 0 has none.
		LannoRiaPlatformJNI.mobClickAgent("level_up");
		LannoRiaPlatformJNI.mobClickAgentCount("{\"type\":1,\"key\":\"buy\",\"value\":[{\"key\":\"item\",\"value\":\"gold60\"}]}");
		LannoRiaPlatformJNI.mobClickAgentCount("{\"type\":0,\"key\":\"open\"}");
		assertFalse(activity.isFinishing());
	}
}
