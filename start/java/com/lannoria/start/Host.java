package com.lannoria.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannoria.basic.GameActivity;
import com.lannoria.framework.control.PathManager;
import com.lannoria.platform.LannoRiaPlatformJNI;
import com.lannoria.server.GameServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: plays Android's part for the game. It starts the stand-in game server, installs the
 * native-library stand-in where Android's installer would (nativeLibraryDir), launches GameActivity
 * and then runs the script that the system property "script" names, one line at a time (see
 * README.md), printing what each line gave.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {

	private GameActivity activity;
	private int toasts;
	private Dialog shownDialog;
	private String shownTexts;
	private String clipboard;
	private boolean vibrating;
	private String gameFiles = "[]";
	private ActivityController<GameActivity> controller;

	/**
	 * Does the installer's part and launches the game Activity (create, start, resume).
	 */
	public static ActivityController<GameActivity> launch() throws Exception {
		GameServer.start();
		Application app = RuntimeEnvironment.getApplication();
		File libDir = new File(app.getDataDir(), "lib");
		libDir.mkdirs();
		Files.copy(Paths.get(System.getProperty("game.lib")), new File(libDir, PathManager.LIB_NAME).toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		app.getApplicationInfo().nativeLibraryDir = libDir.getPath();
		return Robolectric.buildActivity(GameActivity.class).setup();
	}

	/**
	 * Lets time and the main looper run for ms milliseconds, in steps, so that background requests
	 * come back too.
	 */
	public static void runFor(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 50) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Lets the game's start-up finish, for 30 s at most: runs time and the main looper until no
	 * thread that the game started is at work (its requests, the APK check, a delta's download and
	 * install) and nothing is left for the looper to run now.
	 */
	private static void settle() throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		do {
			runFor(50);
		} while ((gameWorking() || !shadowOf(Looper.getMainLooper()).isIdle()) && System.currentTimeMillis() < end);
	}

	/**
	 * Whether a thread that the game started is at work: one of the main thread's group that has
	 * not begun to run yet (its stack is still empty), or one in the game's code.
	 */
	private static boolean gameWorking() {
		ThreadGroup group = Thread.currentThread().getThreadGroup();
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			if (thread.getValue().length == 0 && thread.getKey().getThreadGroup() == group) {
				return true;
			}
			for (StackTraceElement frame : thread.getValue()) {
				if (frame.getClassName().startsWith("com.lannoria.platform.")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Sets the phone's network: "off", "mobile" or "wifi".
	 */
	public static void setNetwork(String state) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = "off".equals(state) ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						"wifi".equals(state) ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
						NetworkInfo.State.CONNECTED);
		if (info != null) {
			ReflectionHelpers.setField(info, "mTypeName", "wifi".equals(state) ? "WIFI" : "MOBILE");
		}
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	public static void setSimOperator(String operator) {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimOperator(operator);
	}

	/**
	 * The carrier answers the SMS last sent with resultCode.
	 */
	public static void answerSms(int resultCode) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send(app, resultCode, null);
	}

	/**
	 * Taps the view with that id name in the newest shown dialog that has it.
	 */
	public static boolean tap(String idName) {
		Application app = RuntimeEnvironment.getApplication();
		int id = app.getResources().getIdentifier(idName, "id", "com.lannoria.plugin");
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			Dialog dialog = dialogs.get(i);
			View view = id == 0 || !dialog.isShowing() ? null : dialog.findViewById(id);
			if (view != null && view.getVisibility() == View.VISIBLE) {
				return view.performClick();
			}
		}
		return false;
	}

	/**
	 * The newest dialog that is showing, or null.
	 */
	public static Dialog newestDialog() {
		Dialog shown = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				shown = dialog;
			}
		}
		return shown;
	}

	/**
	 * The texts of a shown view tree, buttons in brackets.
	 */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			String text = ((TextView) view).getText().toString().replace("\n", " / ");
			out.append(view.isClickable() ? "[" + text + "] " : text + " ");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out.toString();
	}

	@Test
	public void run() throws Exception {
		String script = System.getProperty("script");
		BufferedReader in = new BufferedReader(new FileReader(script));
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String command = line.split(" ")[0];
			if (activity == null && !command.matches("sim|network|server|start")) {
				start();
			}
			System.out.println("> " + line);
			try {
				run(line);
			} catch (Exception e) {
				System.out.println("error: " + e);
			}
			report();
		}
		in.close();
		if (activity == null) {
			start();
		}
		if (!activity.isFinishing()) {
			controller.pause().stop().destroy();
		}
	}

	/**
	 * The game starts before the first line that is not a change of the phone or the server, at a
	 * start line (ending a running game first), and anew after its process ended. Its start-up
	 * settles before the next line.
	 */
	private void start() throws Exception {
		if (activity != null) {
			// The ended game's windows go with it: its dialogs and loading indicator.
			for (Dialog shown : ShadowDialog.getShownDialogs()) {
				shown.dismiss();
			}
			if (!activity.isFinishing()) {
				controller.pause().stop().destroy();
			}
		}
		controller = launch();
		activity = controller.get();
		System.out.println("started: " + activity.getClass().getSimpleName() + ", view "
				+ ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).getClass().getSimpleName());
		settle();
		report();
	}

	private void run(String line) throws Exception {
		String[] words = line.split(" ", 2);
		String rest = words.length > 1 ? words[1] : "";
		switch (words[0]) {
		case "tap":
			System.out.println(tap(rest) ? "tapped " + rest : "no shown button " + rest);
			break;
		case "sim":
			setSimOperator(rest);
			break;
		case "network":
			setNetwork(rest);
			break;
		case "carrier":
			// No carrier exists here: the SMS always fails.
			answerSms(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
			break;
		case "start":
			start();
			break;
		case "wait":
			runFor(Long.parseLong(rest));
			break;
		case "server":
			GameServer.updateData = new File(rest);
			break;
		case "action":
			String[] args = rest.split(" ", 2);
			print(LannoRiaPlatformJNI.action(Integer.parseInt(args[0]), args.length > 1 ? args[1] : ""));
			break;
		default:
			Method method = LannoRiaPlatformJNI.class.getMethod(words[0], String.class);
			Object result = method.invoke(null, rest);
			if (method.getReturnType() == String.class) {
				print(result);
			}
		}
		runFor(200);
	}

	private static void print(Object result) {
		System.out.println("returned: " + (result == null ? "null" : "\"" + result + "\""));
	}

	/**
	 * Prints what changed: toasts, the shown dialog, started intents, the clipboard, vibration,
	 * and an ended Activity or process.
	 */
	private void report() throws Exception {
		if (activity == null) {
			return;
		}
		Application app = RuntimeEnvironment.getApplication();
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		Dialog dialog = newestDialog();
		String texts = dialog == null ? null : texts(dialog.getWindow().getDecorView()).trim();
		if (dialog != shownDialog || (texts != null && !texts.equals(shownTexts))) {
			System.out.println(dialog == null ? "dialog: closed" : "dialog: " + texts);
		}
		shownDialog = dialog;
		shownTexts = texts;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			System.out.println("intent: " + intent);
		}
		ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		String clip = cm.hasPrimaryClip() ? cm.getPrimaryClip().getItemAt(0).getText().toString() : null;
		if (clip != null && !clip.equals(clipboard)) {
			System.out.println("clipboard: " + clip);
		}
		clipboard = clip;
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		if (shadowOf(vibrator).isVibrating() && !vibrating) {
			System.out.println("vibrating " + shadowOf(vibrator).getMilliseconds() + " ms");
		}
		vibrating = shadowOf(vibrator).isVibrating();
		String files = Arrays.toString(PathManager.getInstance().getWritablePath().list());
		if (!files.equals(gameFiles)) {
			System.out.println("game folder: " + files);
		}
		gameFiles = files;
		if (activity.isFinishing()) {
			System.out.println("game activity finished");
		}
		if (ShadowProcess.wasKilled(android.os.Process.myPid())) {
			ShadowProcess.clearKilledProcesses();
			System.out.println("process ended: the game starts anew");
			start();
		}
	}
}
