/*
 * Covers the update check at start, where GameServer's update data decides whether a recommended
 * or required apk update or a resource delta is offered. The tests follow the dialogs, the
 * download and its progress, the installer intent, and the delta install with its restart. They
 * also cover what happens offline or after the apk version changed. Some cases drive UpdateHandler
 * directly, with messages whose what is an UpdateMsgWhat ordinal and whose data uses KEY_String
 * and KEY_Long.
 */
package com.lannoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Message;
import android.os.Process;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lannoria.framework.control.PathManager;
import com.lannoria.platform.LannoRiaPlatform;
import com.lannoria.platform.ttgame.update.UpdateHandler;
import com.lannoria.platform.ttgame.update.UpdateHelper;
import com.lannoria.plugin.R;
import com.lannoria.start.Host;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

public class UpdateTest extends GameTestBase {

	private Intent nextIntent() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void recommendedApkDownloadsWithProgressAndGoesToTheInstaller() throws Exception {
		// apk 2.0 over the installed 1.0, with only 1.0 required, makes the update recommended.
		updateData("2.0", "1.0", "1.0.0", "NONE");
		start();
		// Only the apk request is made at this point; the resource check waits until the apk
		// dialog is dealt with.
		assertEquals(Arrays.asList("GET /update/apk {gameId=31048, channel=lannoria01, apkVersion=1.0, gameVersion=1.0.0}"),
				received("GET /update"));
		Spanned message = (Spanned) ((TextView) dialog().findViewById(R.id.message)).getText();
		// The comma-separated message is shown one part per line.
		assertEquals("New v2 ready\nBug fixes", message.toString());
		// The span over index 5 sizes the digit 2 of "v2" by 2.1.
		RelativeSizeSpan[] sizes = message.getSpans(5, 6, RelativeSizeSpan.class);
		assertEquals(2.1f, sizes[0].getSizeChange(), 0f);
		// A recommended update hides the close button.
		assertEquals(View.GONE, dialog().findViewById(R.id.btn_close).getVisibility());

		// Confirming downloads the apk once; after 500 ms the bar reads 100 and the same button
		// opens the installer.
		Host.tap("button1");
		Host.runFor(500);
		assertEquals(1, received("GET /download/game.apk").size());
		ProgressBar progress = (ProgressBar) dialog().findViewById(R.id.progress_update);
		assertEquals(100, progress.getProgress());
		assertTrue(Host.tap("button1"));
		Intent install = nextIntent();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(new File(install.getData().getPath()).exists());

		UpdateHandler handler = new UpdateHandler(activity.getMainLooper(), new UpdateHelper(activity));
		Message show = handler.obtainMessage(UpdateHandler.UpdateMsgWhat.ShowRecommendUpdate.ordinal());
		show.getData().putString(UpdateHandler.KEY_String, "New version ready,v2 fixes");
		handler.handleMessage(show);
		assertEquals("New version ready,v2 fixes", ((TextView) dialog().findViewById(R.id.message)).getText().toString());
	}

	@Test
	public void aDownloadedRequiredApkShowsInstallAndItsCloseAsksBeforeEndingTheGame() throws Exception {
		updateData("2.0", "2.0", "1.0.0", "NONE");
		// An empty file named for the required version in the cache counts as already downloaded,
		// so install is offered at once.
		new File(RuntimeEnvironment.getApplication().getCacheDir(), "update_2.0.apk").createNewFile();
		start();
		assertTrue(dialogText(), dialogText().startsWith("[×] 新版本已下载完成，点击安装 [立即更新]"));
		// Closing asks before exiting: button1 keeps the game running, and button2 ends it.
		Host.tap("btn_close");
		assertTrue(dialogText().contains("不更新将无法继续游戏，确定退出吗？"));
		Host.tap("button1");
		assertFalse(activity.isFinishing());
		Host.tap("btn_close");
		Host.tap("button2");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancellingTellsOfTheBackgroundDownloadOrGoesOnToTheResourceCheck() throws Exception {
		updateData("2.0", "1.0", "1.0.0", "NONE");
		start();
		// Cancelling before any download toasts the cancel and goes on to a single resource check.
		Host.tap("button3");
		Host.runFor(300);
		assertEquals("已取消更新", ShadowToast.getTextOfLatestToast());
		assertEquals(1, received("GET /update/res").size());

		UpdateHandler handler = new UpdateHandler(activity.getMainLooper(), new UpdateHelper(activity));
		Message show = handler.obtainMessage(UpdateHandler.UpdateMsgWhat.ShowRecommendUpdate.ordinal());
		show.getData().putString(UpdateHandler.KEY_String, "New v2 ready,Bug fixes");
		handler.handleMessage(show);
		// A Progress message sets the text from KEY_String. Cancelling during a download only
		// toasts that it continues in the background and makes no further resource request.
		Message progress = handler.obtainMessage(UpdateHandler.UpdateMsgWhat.Progress.ordinal());
		progress.getData().putLong(UpdateHandler.KEY_Long, 40);
		progress.getData().putString(UpdateHandler.KEY_String, "40%");
		handler.handleMessage(progress);
		assertEquals("40%", ((TextView) dialog().findViewById(R.id.progress_text)).getText().toString());
		Host.tap("button3");
		Host.runFor(100);
		assertEquals("更新将在后台继续下载", ShadowToast.getTextOfLatestToast());
		assertEquals(1, received("GET /update/res").size());
	}

	@Test
	public void aDeltaLandsInTheGameFolderAndRestartsOnlyForNecessaryAndNotify() throws Exception {
		// The same apk version with game version 1.0.1 and status NOTIFY offers a delta.
		updateData("1.0", "1.0", "1.0.1", "NOTIFY");
		start();
		Host.runFor(500);
		// The delta is unpacked into the writable path and the game version rises; GameActivity is
		// started again and the process is killed.
		assertTrue(new File(PathManager.getInstance().getWritablePath(), "scripts/main.lua").exists());
		assertEquals("1.0.1", LannoRiaPlatform.getInstance().getApp().getGameVersion());
		assertEquals("com.lannoria.basic.GameActivity", nextIntent().getComponent().getClassName());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		UpdateHandler handler = new UpdateHandler(activity.getMainLooper(), new UpdateHelper(activity));
		// Replays EndInstallDelta with each status ordinal as arg1, clearing kills first, so only
		// NECESSARY and NOTIFY kill the process.
		for (UpdateHelper.UpdateStatus status : UpdateHelper.UpdateStatus.values()) {
			ShadowProcess.clearKilledProcesses();
			handler.handleMessage(handler.obtainMessage(UpdateHandler.UpdateMsgWhat.EndInstallDelta.ordinal(),
					status.ordinal(), 0));
			boolean restarts = status == UpdateHelper.UpdateStatus.NECESSARY || status == UpdateHelper.UpdateStatus.NOTIFY;
			assertEquals(status.name(), restarts, ShadowProcess.wasKilled(Process.myPid()));
		}
	}

	@Test
	public void deltasOfAnotherApkVersionAreClearedAtStart() throws Exception {
		PathManager pm = PathManager.getInstance();
		pm.init(RuntimeEnvironment.getApplication());
		new File(pm.getWritablePath(), "old.lua").createNewFile();
		// The recorded apk version 0.9 differs from the installed 1.0, so start empties the
		// writable path and the game version falls back to 1.0.0.
		pm.getRecord().edit().putString(PathManager.APK_VERSION, "0.9").putString(PathManager.GAME_VERSION, "0.9.5").commit();
		start();
		assertEquals(0, pm.getWritablePath().list().length);
		assertEquals("1.0.0", LannoRiaPlatform.getInstance().getApp().getGameVersion());
	}

	@Test
	public void offlineNothingIsAsked() throws Exception {
		// Even a required update and a delta are not asked for while offline: no request goes out
		// and no dialog shows.
		updateData("2.0", "2.0", "1.0.1", "NOTIFY");
		Host.setNetwork("off");
		start();
		assertTrue(received("GET /update").isEmpty());
		assertEquals(null, dialog());
	}
}
