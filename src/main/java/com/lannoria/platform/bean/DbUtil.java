/*
 * Wraps the database created by DbHelper with queries, inserts, updates and deletes for the limit,
 * pay and report tables, keeping one writable and one readable handle. A caller first calls open
 * with 'w', 'r' or 'a' for both, then the methods that use that handle, then close with the same
 * letter. A query or write before the matching open finds a null handle and throws. Query methods
 * hand back a Cursor the caller must close, except getReportIndexNum, which closes its own.
 */
package com.lannoria.platform.bean;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lannoria.platform.BaseHelper;

public class DbUtil {

	private static final String TABLE_CODELIMIT = "TABLE_CODELIMIT";
	
	public static final String limitType = "limitType";
	public static final String dayLimit = "dayLimit";
	public static final String monthLimit = "monthLimit";
	public static final String startDay = "startDay";
	public static final String startMonth = "startMonth";
	public static final String spentDay = "spentDay";
	public static final String spentMonth = "spentMouth";
	

	private static final String TABLE_PAYINFO = "TABLE_PAYINFO";
	public static final String Index = "indexId";
	public static final String payType = "payType";
	public static final String dMobile = "dmobile";
	public static final String codeNum = "codeNum";
	public static final String Msg = "msg";
	public static final String Confirm = "confirm";
	public static final String smsFlag = "smsFlag";
	public static final String bannerFlag = "bannerFlag";
	public static final String extraFlag = "extraFlag";
	public static final String notifyUrl = "notifyUrl";
	public static final String payCode = "payCode";
	public static final String Money = "money";
	public static final String isMobile = "isMobile";
	
	
	private static final String TABLE_REPORTINFO = "TABLE_REPORTINFO";
	public static final String reportID = "reportID";
	public static final String retCode = "retCode";
	public static final String createTime = "createTime";
	public static final String OrderNo = "orderNo";
	public static final String Extra = "extra";
	public static final String TotalMoney = "totalMoney";
	
	
	private DbHelper dh ;	
	private SQLiteDatabase wdb;
	private SQLiteDatabase rdb;
    		
	/**
	 * DbHelper's constructor ignores the name, factory and version passed here, so null and -1
	 * have no effect; only the application context from BaseHelper is used.
	 */
	public DbUtil(){
		dh = new DbHelper(BaseHelper.getApplicationContext(), null, null, -1);		
	}
	
	//给写数据库的时候把模式至成wirte,读数据库时把模式至成read.如果即要读也要写请按顺序开关
	public void open(char rw){
		if(rw=='w'||rw=='a'){
			wdb = dh.getWritableDatabase();
		}
		if(rw=='r'||rw=='a'){
			rdb = dh.getReadableDatabase();
		}		
	}
	
	//关闭数据库
	public void close(char rw){
		if(rw=='w'||rw=='a'){
			wdb.close();
		}
		if(rw=='r'||rw=='a'){
			rdb.close();
		}
	}
	
	public Cursor getCodeLimitCursor(){
		Cursor result=rdb.query(TABLE_CODELIMIT, new String[] { limitType, dayLimit,
				monthLimit, startDay, startMonth, spentDay, spentMonth }, null, null, null, null, null);
		return result;
	}
	
	public Cursor getCodeLimitCursor(String limittype){		
		Cursor result=rdb.query(TABLE_CODELIMIT, new String[] { limitType, dayLimit,
				monthLimit, startDay, startMonth, spentDay, spentMonth }, limitType+"="+limittype, null, null, null, null);
		return result;
	}
	
	public Cursor getPayInfoCursor(){
		Cursor result = rdb.query(TABLE_PAYINFO, new String[] {Index,payType,dMobile,codeNum,Msg,Confirm,smsFlag,bannerFlag,extraFlag,notifyUrl,payCode,Money,isMobile},null, null, null, null, null);
		return result;
	}
	
	/**
	 * Filters pay entries by payType; an int needs no quoting, so it is written into the clause
	 * directly.
	 */
	public Cursor getPayInfoCursor(int paytype){
		Cursor result = rdb.query(TABLE_PAYINFO, new String[] {Index,payType,dMobile,codeNum,Msg,Confirm,smsFlag,bannerFlag,extraFlag,notifyUrl,payCode,Money,isMobile},payType+"="+paytype, null, null, null, null);
		return result;
	}
	
	public Cursor getPayInfoCursorByMoney(float money){
		// The column holds the float widened to double, so that double is what is matched.
		Cursor result = rdb.query(TABLE_PAYINFO, new String[] {Index,payType,dMobile,codeNum,Msg,Confirm,smsFlag,bannerFlag,extraFlag,notifyUrl,payCode,Money,isMobile},Money+"=?", new String[] {String.valueOf((double) money)}, null, null, null);
		return result;
	}
	public Cursor getReportCursor(){
		Cursor result = rdb.query(TABLE_REPORTINFO, new String[] {Index,payType,reportID,retCode,Money,createTime,Msg,OrderNo,Extra,TotalMoney},null, null, null, null, null);
		return result;
	}
	
	/**
	 * Matches the exact createTime stored by insertReportInfo, so the caller must pass the same
	 * long that was inserted.
	 */
	public Cursor getReportCursor(long createtime){
		Cursor result = rdb.query(TABLE_REPORTINFO, new String[] {Index,payType,reportID,retCode,Money,createTime,Msg,OrderNo,Extra,TotalMoney},createTime+"="+createtime, null, null, null, null);
	    return result;
	}
	
	/**
	 * Reads only codeNum and money for one payCode, binding the code as an argument; every
	 * matching row is returned.
	 */
	public Cursor getMoney(String paycode){
		Cursor result = rdb.query(TABLE_PAYINFO, new String[] {codeNum,Money}, payCode+" = ?", new String[] {paycode}, null, null, null);
		return result;		
	}
	
	/**
	 * Stores a full limit row and returns the row id from insert cast to int. That value is -1
	 * when the insert fails, for instance when a row with the same limitType already exists, since
	 * that column is the primary key.
	 */
	public int insertCodeLimit(String limittype,float daylimit,float monthlimit,int startday,int startmonth,float spentday,float spentmonth){
		ContentValues cv = new ContentValues();
	    cv.put(limitType, limittype);  //这边是插入进去的数据，字符串类型
	    cv.put(dayLimit, daylimit);
	    cv.put(monthLimit, monthlimit);
	    cv.put(startDay, startday);	    
	    cv.put(startMonth, startmonth);
	    cv.put(spentDay, spentday);
	    cv.put(spentMonth, spentmonth);
	    long key = wdb.insert(TABLE_CODELIMIT, null, cv);
	    return (int)key;
	}
	
	/**
	 * Resets only the start markers and spent amounts; the daily and monthly limits stay as
	 * inserted. Returns the number of rows changed, which is 0 when no row has that type.
	 */
	public int updateCodeLimit(String limittype,int startday,int startmonth,float spentday,float spentmonth){
		ContentValues cv = new ContentValues();
	    cv.put(startDay, startday);	    
	    cv.put(startMonth, startmonth);
	    cv.put(spentDay, spentday);
	    cv.put(spentMonth, spentmonth);
	    return wdb.update(TABLE_CODELIMIT, cv, String.format("%s=%s", limitType,limittype), null);
	}
	
	/**
	 * Removes every limit row; the one-argument form removes only the rows of one type.
	 */
	public void delCodeLimit(){
		wdb.delete(TABLE_CODELIMIT, null, null);
	}
	
	public void delCodeLimit(String limit_type){
		wdb.delete(TABLE_CODELIMIT, String.format("%s=%s", limitType,
				limit_type), null);
	}
	
	/**
	 * index goes into indexId, the primary key, so inserting an index already present fails and
	 * returns -1. Otherwise the returned value is the SQLite row id cast to int.
	 */
	public int insertPayInfo(int index,int paytype,String dmobile,int codenum,String msg,int confirm,int smsflag,int bannerflag,int extraflag,String notifyurl,String paycode,float money,int ismobile){
		ContentValues cv = new ContentValues();
	    cv.put(Index, index);
	    cv.put(payType, paytype);
	    cv.put(dMobile, dmobile);
	    cv.put(codeNum, codenum);	    
	    cv.put(Msg, msg);
	    cv.put(Confirm, confirm);
	    cv.put(smsFlag, smsflag);
	    cv.put(bannerFlag, bannerflag);
	    cv.put(extraFlag, extraflag);
	    cv.put(notifyUrl, notifyurl);	
	    cv.put(payCode, paycode);
	    cv.put(Money, money);
	    cv.put(isMobile, ismobile);
	    long key = wdb.insert(TABLE_PAYINFO, null, cv);
	    return (int)key;
	}
	
	public void delPayInfo(){
		wdb.delete(TABLE_PAYINFO, null, null);
	}
	
	/**
	 * Deletes the pay entries of one payType and leaves the others.
	 */
	public void delPayInfo(int paytype){
		wdb.delete(TABLE_PAYINFO, String.format("%s=%d", payType,
				paytype), null);
	}
	
	/**
	 * Works out the next report index: 1 for an empty table, otherwise the indexId of the last row
	 * the query returns plus one, so rows 1, 2 and 3 give 4. Needs rdb to be opened first.
	 */
	public int getReportIndexNum(){
		int indexnum = 0;
		Cursor cur = rdb.query(TABLE_REPORTINFO, new String[] {Index}, null, null, null, null, null);
		if (cur.getCount() == 0) {
			indexnum = 1;
		} else {
			cur.moveToLast();
			indexnum = cur.getInt(0) + 1;
		}
		// The cursor is closed here, so callers receive only the number.
		cur.close();
		return indexnum;
	}
	
	/**
	 * Callers can take index from getReportIndexNum, which needs the readable handle, while this
	 * insert needs the writable one, so opening with 'a' covers both.
	 */
	public int insertReportInfo(int index,int paytype,int reportid,int retcode,float money,long createtime,String msg,String extra,String orderNo,float totalMoney){
		ContentValues cv = new ContentValues();
	    cv.put(Index, index);
	    cv.put(payType, paytype);
	    cv.put(reportID, reportid);
	    cv.put(retCode, retcode);	    
	    cv.put(Money, money);
	    cv.put(createTime, createtime);
	    cv.put(Msg, msg);
	    cv.put(OrderNo, orderNo);
	    cv.put(Extra, extra);
	    cv.put(TotalMoney, totalMoney);
	    long key = wdb.insert(TABLE_REPORTINFO, null, cv);
	    return (int)key;
	}
	
	/**
	 * Clears all reports; the limit and pay tables are untouched.
	 */
	public void delReportInfo(){
		wdb.delete(TABLE_REPORTINFO, null, null);
	}
	
	
}
