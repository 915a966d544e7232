/*
 * Checks under Robolectric that launching GameActivity puts a LuaGLSurfaceView first in the
 * content view and answers native bridge calls. It also checks that, with the network off, the
 * login report row stays stored and nothing reaches the server, and that the screen wake lock
 * follows the pause and resume lifecycle.
 */
package com.lannoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.PowerManager;
import android.view.ViewGroup;

import com.lannoria.basic.LuaGLSurfaceView;
import com.lannoria.platform.LannoRiaPlatformJNI;
import com.lannoria.start.Host;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

public class GameActivityTest extends GameTestBase {

	@Test
	public void startLoadsTheGameShowsItsViewAndKeepsTheLoginRowOffline() throws Exception {
		// With the network off, the login report is stored but not uploaded, so reportRows shows
		// it as kind 1 with code 0 and received("") stays empty.
		Host.setNetwork("off");
		start();
		assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof LuaGLSurfaceView);
		// The native library is loaded: its methods answer.
		assertEquals("", LannoRiaPlatformJNI.onEvent(104, "true"));
		assertTrue(printed().contains("game told: onEvent(104, true)"));
		assertEquals(Arrays.asList("1:0"), reportRows());
		assertTrue(received("").isEmpty());
	}

	@Test
	public void wakeLockIsHeldOnlyWhileResumed() throws Exception {
		Host.setNetwork("off");
		// Host.launch leaves the controller resumed, so the newest wake lock is the activity's and
		// is already held before any lifecycle call.
		ActivityController<?> controller = Host.launch();
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		controller.pause();
		assertFalse(lock.isHeld());
		controller.resume();
		assertTrue(lock.isHeld());
	}
}
