/*
 * Checks the report pipeline. Rows stored through ReportHelper, plus the login row written at
 * start, go up as one POST to /offline/report whose bills field joins rows with "#" and fields
 * with "|". Rows are deleted once sent, and they stay stored while offline. It also covers
 * doDataReport, AsyncZenRunner callbacks for success and for failures, and the upgrade of a
 * version 1 database.
 */
package com.lannoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.lannoria.platform.LannoRiaPlatform;
import com.lannoria.platform.LannoRiaPlatformJNI;
import com.lannoria.platform.bean.DbHelper;
import com.lannoria.platform.bean.DbUtil;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.common.exception.ZenException;
import com.lannoria.platform.common.net.AsyncZenRunner;
import com.lannoria.platform.common.net.NetworkParameters;
import com.lannoria.platform.ttgame.ReportHelper;
import com.lannoria.start.Host;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ReportTest extends GameTestBase {

	@Test
	public void loginAtStartIsUploadedAndTheRowsDeleted() throws Exception {
		start();
		List<String> reports = received("POST /offline/report");
		assertEquals(1, reports.size());
		// The form carries the game identity and versions, and the single login row is sent as
		// bills 1|number|ok.
		assertTrue(reports.get(0), reports.get(0).matches(".*gameId=31048, channel=lannoria01, apkVersion=1.0, "
				+ "sdkVersion=1.0, gameVersion=1.0.0, .*bills=1\\|\\d+\\|ok\\}"));
		assertTrue(reportRows().isEmpty());
	}

	@Test
	public void billsCarryEachRowKindAndOfflineRowsWait() throws Exception {
		Host.setNetwork("off");
		start();
		ReportHelper.insertPayReportInfo(1, 1003, "send failed", "sloc1", 6f, "gold60", 6f);
		ReportHelper.insertClickPayReportInfo(1, 1002, 6.0, "1", "sloc1", "gold60");
		// Offline, the upload leaves all three rows in place, in kind order 1, 2, 3.
		ReportHelper.uploadReportInfo();
		Host.runFor(300);
		assertEquals(Arrays.asList("1:0", "2:1003", "3:1002"), reportRows());

		Host.setNetwork("mobile");
		ReportHelper.uploadReportInfo();
		Host.runFor(300);
		String report = received("POST /offline/report").get(0);
		// The bills value is cut from just after "bills=" to just before the closing brace.
		String bills = report.substring(report.indexOf("bills=") + 6, report.length() - 1);
		// Each kind has its own field layout. The pay row carries location, pay type, both prices,
		// code, message and product. The click row carries location, pay type, price, "1" and
		// product, without its 1002.
		assertTrue(bills, bills.matches("1\\|\\d+\\|ok#2\\|\\d+\\|sloc1\\|1\\|6\\|6\\|1003\\|send failed\\|gold60"
				+ "#3\\|\\d+\\|sloc1\\|1\\|6\\|1\\|gold60"));
		assertTrue(reportRows().isEmpty());
	}

	@Test
	public void doDataReportSendsTheGamesIdentityWithTheBills() throws Exception {
		start();
		// The bills parameter of the given URL is sent with the identity fields added, and the
		// carrier field is empty here.
		LannoRiaPlatformJNI.doDataReport("http://127.0.0.1:18080/report?bills=1|level|5");
		Host.runFor(300);
		assertEquals(Arrays.asList(
				"GET /report {gameId=31048, carrier=, channel=lannoria01, version=1.0, bills=1|level|5}"),
				received("GET /report"));
	}

	@Test
	public void requestsAnswerOnTheMainThreadAndFailuresReachOnError() throws Exception {
		start();
		final List<String> heard = new ArrayList<String>();
		RequestListener listener = new RequestListener() {
			@Override
			public void onComplete(String result) {
				// Each callback records whether it ran on the main looper, so the expected list
				// shows that success and both errors arrive on the main thread.
				heard.add((Looper.myLooper() == Looper.getMainLooper()) + " " + result);
			}

			@Override
			public void onError(ZenException e) {
				heard.add((Looper.myLooper() == Looper.getMainLooper()) + " error");
			}
		};
		NetworkParameters params = new NetworkParameters();
		// A value with a space and an ampersand arrives intact on the server, so parameters are
		// encoded on the way out.
		params.add("bills", "a b&c");
		AsyncZenRunner.request("http://127.0.0.1:18080/report", params, "POST", listener);
		Host.runFor(300);
		// A missing path and a refused port 1 both end in onError.
		AsyncZenRunner.request("http://127.0.0.1:18080/missing", params, "GET", listener);
		Host.runFor(300);
		AsyncZenRunner.request("http://127.0.0.1:1/report", params, "GET", listener);
		Host.runFor(300);
		assertEquals(Arrays.asList("true {\"ret\":1}", "true error", "true error"), heard);
		assertEquals("POST /report {bills=a b&c}", received("POST /report").get(0));
	}

	@Test
	public void upgradeFromVersionOneRebuildsReportsAndKeepsPayData() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		LannoRiaPlatform.getInstance().setContext(context);
		File file = context.getDatabasePath("mmpay.db");
		file.getParentFile().mkdirs();
		// Builds a version 1 database by hand: the current schema, then an older two-column report
		// table with one row, plus one code limit row and one pay info row.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		new DbHelper(context, null, null, -1).onCreate(db);
		db.execSQL("DROP TABLE TABLE_REPORTINFO");
		db.execSQL("create table TABLE_REPORTINFO(indexId int not null primary key, payType int)");
		db.execSQL("insert into TABLE_REPORTINFO values (1, 1)");
		db.execSQL("insert into TABLE_CODELIMIT values ('1', 30, 100, 1, 1, 6, 6)");
		db.execSQL("insert into TABLE_PAYINFO values (0, 1, '10658899', 1, 'tips', 1, 1, 0, 0, '', '100601', 6, 1)");
		// Marking the file as version 1 makes the next DbUtil open run the upgrade.
		db.setVersion(1);
		db.close();

		DbUtil dbUtil = new DbUtil();
		dbUtil.open('r');
		// After the upgrade, the pay tables keep their rows, while the report table is rebuilt
		// empty and accepts a new kind 2 row.
		assertEquals(1, dbUtil.getCodeLimitCursor().getCount());
		assertEquals(1, dbUtil.getPayInfoCursor().getCount());
		assertEquals(0, dbUtil.getReportCursor().getCount());
		dbUtil.close('r');
		ReportHelper.insertPayReportInfo(1, 1, "send succeed", "sloc1", 6f, "gold60", 6f);
		assertEquals(Arrays.asList("2:1"), reportRows());
	}
}
