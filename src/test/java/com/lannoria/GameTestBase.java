package com.lannoria;

import android.app.Dialog;
import android.database.Cursor;

import com.lannoria.basic.GameActivity;
import com.lannoria.platform.LannoRiaPlatform;
import com.lannoria.platform.bean.DbUtil;
import com.lannoria.server.GameServer;
import com.lannoria.start.Host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the game as Host does, against the stand-in server, and keeps what the native game and
 * the server were told.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {

	protected GameActivity activity;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private PrintStream realOut;

	@Before
	public void setUpServer() throws Exception {
		realOut = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		GameServer.received.clear();
		updateData("1.0", "1.0", "1.0.0", "NONE");
	}

	@After
	public void restoreOut() {
		System.setOut(realOut);
	}

	protected GameActivity start() throws Exception {
		activity = Host.launch().get();
		Host.runFor(300);
		return activity;
	}

	/** What was printed, the native game's "game told" lines among it. */
	protected String printed() {
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/** The requests the stand-in server received whose line starts with the prefix. */
	protected static List<String> received(String prefix) {
		List<String> lines = new ArrayList<String>();
		for (String line : new ArrayList<String>(GameServer.received)) {
			if (line.startsWith(prefix)) {
				lines.add(line);
			}
		}
		return lines;
	}

	protected static void updateData(String apkVersion, String required, String gameVersion, String status)
			throws Exception {
		File file = File.createTempFile("update", ".properties");
		Files.write(file.toPath(), ("apk.version=" + apkVersion + "\napk.required=" + required
				+ "\napk.message=New v2 ready,Bug fixes\nres.gameVersion=" + gameVersion + "\nres.status=" + status)
				.getBytes(StandardCharsets.UTF_8));
		GameServer.updateData = file;
	}

	/** The newest shown dialog, or null. */
	protected static Dialog dialog() {
		return Host.newestDialog();
	}

	protected static String dialogText() {
		return Host.texts(dialog().getWindow().getDecorView());
	}

	/** The stored report rows as "kind:retCode". */
	protected static List<String> reportRows() {
		if (LannoRiaPlatform.getInstance().getContext() == null) {
			LannoRiaPlatform.getInstance().setContext(RuntimeEnvironment.getApplication());
		}
		DbUtil db = new DbUtil();
		db.open('r');
		Cursor cs = db.getReportCursor();
		List<String> rows = new ArrayList<String>();
		while (cs.moveToNext()) {
			rows.add(cs.getInt(2) + ":" + cs.getInt(3));
		}
		cs.close();
		db.close('r');
		return rows;
	}
}
