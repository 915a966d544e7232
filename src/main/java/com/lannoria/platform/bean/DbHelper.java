/*
 * Creates and upgrades the SQLite file holding three tables: per-type spending limits, pay entries
 * and report records, with column names taken from DbUtil's constants. Android's SQLiteOpenHelper
 * calls onCreate when the file does not exist yet, and onUpgrade when the stored version is lower
 * than VERSION. DbUtil builds this helper and gets its database handles through it.
 */
package com.lannoria.platform.bean;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {
	// 数据库版本号
	private static final int VERSION = 2;
	// 数据库名称
	private static final String DATABASE_NAME = "mmpay.db";

	/**
	 * The name, factory and version arguments are not used. The file name and version always come
	 * from DATABASE_NAME and VERSION, so every instance opens the same database.
	 */
	public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, DATABASE_NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// limitType is the primary key, so a second insert with the same type fails rather than
		// adding another row.
		String sql = "create table TABLE_CODELIMIT("
				+ DbUtil.limitType + " text not null primary key,"
				+ DbUtil.dayLimit + " float," + DbUtil.monthLimit + " float,"
				+ DbUtil.startDay + " int," + DbUtil.startMonth + " int,"
				+ DbUtil.spentDay + " float," + DbUtil.spentMonth + " float)";
		db.execSQL(sql);

		sql = "create table TABLE_PAYINFO(" + DbUtil.Index
				+ " int not null primary key," + DbUtil.payType + " int,"
				+ DbUtil.dMobile + " text," + DbUtil.codeNum + " int,"
				+ DbUtil.Msg + " text," + DbUtil.Confirm + " int,"
				+ DbUtil.smsFlag + " int," + DbUtil.bannerFlag + " int,"
				+ DbUtil.extraFlag + " int," + DbUtil.notifyUrl + " text,"
				+ DbUtil.payCode + " text," + DbUtil.Money + " float,"
				+ DbUtil.isMobile + " int)";

		db.execSQL(sql);

		// The report table uses the same column list that onUpgrade recreates, so a fresh install
		// and an upgraded one end with the same layout.
		sql = "create table TABLE_REPORTINFO(" + DbUtil.Index
				+ " int not null primary key," + DbUtil.payType + " int,"
				+ DbUtil.reportID + " int," + DbUtil.retCode + " int,"
				+ DbUtil.Money + " float," + DbUtil.createTime + " number,"
				+ DbUtil.Msg + " text," + DbUtil.OrderNo + " text,"
				+ DbUtil.Extra + " text," + DbUtil.TotalMoney + " float)";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the step from version 1 to 2 is handled. It drops and recreates TABLE_REPORTINFO,
		// so stored reports are lost while the limit and pay tables keep their rows.
		if ((oldVersion == 1) && (newVersion == 2)) {
			try {
				db.beginTransaction();
				db.execSQL("DROP TABLE IF EXISTS TABLE_REPORTINFO");
				String sql = "create table TABLE_REPORTINFO("+DbUtil.Index+" int not null primary key,"
			+DbUtil.payType+" int,"+DbUtil.reportID+" int,"+DbUtil.retCode+" int,"+DbUtil.Money+" float,"+
			DbUtil.createTime+" number,"+DbUtil.Msg+" text,"+DbUtil.OrderNo+" text,"+DbUtil.Extra+" text,"+
			DbUtil.TotalMoney+" float)";
		db.execSQL(sql);
				// Marking success before endTransaction commits the drop and the create together.
				// If either statement throws, the catch blocks log it and endTransaction rolls
				// both back, leaving the old table in place.
				db.setTransactionSuccessful();
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				db.endTransaction();
			}
		}
	}
}
