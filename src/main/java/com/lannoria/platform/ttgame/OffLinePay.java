/*
 * Runs an SMS payment against a locally cached table of pay codes and spending limits.
 * startOffLinePay asks the server for a fresh table when online, and onComplete or onError then
 * rewrites the cache (updateDb) or keeps it. Either way it goes on to offLinePay, which picks the
 * first row for the price whose limits still allow it. buy then sends codeNum text messages once
 * the user confirms. Each send result comes back through onReceive, which reports success once, or
 * failure after a delay, and unregisters the receiver when all codeNum answers have arrived.
 */
package com.lannoria.platform.ttgame;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Handler;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.LannoRiaApp;
import com.lannoria.platform.LannoRiaPlatform;
import com.lannoria.platform.bean.DbUtil;
import com.lannoria.platform.common.PayCallback;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.common.exception.ZenException;
import com.lannoria.platform.common.net.AsyncZenRunner;
import com.lannoria.platform.common.net.NetworkParameters;
import com.lannoria.platform.config.AppConfig;
import com.lannoria.platform.config.NetworkConfig;
import com.lannoria.platform.data.ZenBuyInfo;
import com.lannoria.platform.data.ZenUserInfo;
import com.lannoria.plugin.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OffLinePay extends BroadcastReceiver implements RequestListener {
	
	int payType;
	float money;
	String limitType;
	int startDay;
	int startMonth;
	float lastDaySpent;
	float lastMonthSpent;
	PayCallback callBack;
	/**
	 * Instance-wide state written by checkLimit and offLinePay and read later by paySuccess and
	 * onReceive, so one instance serves one payment.
	 */
	ZenBuyInfo buyInfo;
	
	String productJson;
	boolean sendMoney = false;
	final String LANNORIA_SENT_SMS_ACTION = "LANNORIA_SENT_SMS_ACTION";
	final String EXTRA_SENT_TOKEN = "sentToken";
	/**
	 * Random per instance, so onReceive ignores send results that belong to other payments.
	 */
	final String sentToken = UUID.randomUUID().toString();
	static final int SEND_START = 0;
	static final int SEND_SUCCESS = 1;
	static final int SEND_ERROR = 2;
	static final int SEND_FINISH = 3;
	/**
	 * Moves from SEND_START to SEND_SUCCESS or SEND_ERROR and then SEND_FINISH, driving the
	 * decision in onReceive.
	 */
	int sendStatus;
	boolean isRegister = false;
	int codeNum;
	/**
	 * Counts the send answers received plus the sends skipped for empty data, and is compared
	 * against codeNum to know when all messages are settled.
	 */
	int count = 0;

	public void startOffLinePay(ZenBuyInfo payInfo, String productJson, final PayCallback payCallBack) {
		this.callBack = payCallBack;
		if(callBack!=null) callBack.setPayType(0);
		this.buyInfo = payInfo;
		LannoRiaApp app=LannoRiaPlatform.getInstance().getApp();
		this.productJson = productJson;
		if(BaseHelper.isConnected()){
			BaseHelper.showLoading(BaseHelper.getContext(), R.string.pay_get_type, false);
			NetworkParameters params = new NetworkParameters();
			params.add("gameId", app.getGameId());
			params.add("channel", app.getChannel());
			params.add("apkVersion", app.getAppVersion());
			params.add("sdkVersion", app.getSdkVersion());
			params.add("gameVersion", app.getGameVersion());
			params.add("carrier", app.getCarrier());
			params.add("network", app.getNetworkTypeName());
			params.add("iccid", app.getIccid());
			params.add("imei", app.getImei());
			params.add("imsi", app.getImsi());
			params.add("supportType", AppConfig.paySupport);
			params.add("userId", ZenUserInfo.getInstance().userId);
			params.add("itemId", payInfo.getProductId());
			params.add("itemNum", payInfo.getCount());
			params.add("money", String.valueOf(payInfo.getProductPrice()));
			// The response arrives in onComplete or onError, and both end in offLinePay.
			AsyncZenRunner.request(NetworkConfig.OFFLINE_PAY_SERVER, params, "GET", this);
		}else offLinePay();
	}
	/**
	 * Returns 1 when the row for limitKey allows this price and records limitKey in limitType. It
	 * returns 0 when the row exists but a limit is not positive, and -1 when there is no row or
	 * the price goes over a cap. Example: dayLimit 30, stored startDay 5 and spentDay 25, price 6:
	 * on day 5 the total is 31, which is over 30, so the result is -1; on day 6 the spending
	 * resets and gives 6, so the result is 1.
	 */
	private int checkLimit(DbUtil db, String limitKey) {
		float dayLimit;
		float monthLimit;
		Cursor cs = db.getCodeLimitCursor(limitKey);
		if(cs.moveToFirst()) {
			dayLimit = cs.getFloat(1);
			monthLimit = cs.getFloat(2);
			if(dayLimit > 0f && monthLimit > 0f) {
				startDay = cs.getInt(3);
				startMonth = cs.getInt(4);
				lastDaySpent = cs.getFloat(5);
				lastMonthSpent = cs.getFloat(6);
				Calendar c = Calendar.getInstance();
				int nowMonth = c.get(Calendar.MONTH) + 1;
				int nowDay = c.get(Calendar.DAY_OF_MONTH);
				// The fields now hold the would-be totals including this purchase; paySuccess
				// writes exactly these values back.
				if(nowDay != startDay) {
					startDay = nowDay;
					lastDaySpent = 0f;
				}
				// A new month also clears the day total, even when the day number matches the
				// stored one.
				if(nowMonth != startMonth) {
					startMonth = nowMonth;
					lastMonthSpent = 0f;
					lastDaySpent = 0f;
				}
				lastDaySpent += buyInfo.getProductPrice();
				lastMonthSpent += buyInfo.getProductPrice();
				if(dayLimit >= lastDaySpent && monthLimit >= lastMonthSpent) {
					limitType = limitKey;
					cs.close();
					return 1;
				}
			}else {
				cs.close();
				return 0;
			}
		}
		cs.close();
		return -1;
	}

	/**
	 * Rows are tried in cursor order, and the first one within limits is used. The pay type key is
	 * checked first, and the pay code key is checked only when the pay type row has no positive
	 * limits.
	 */
	private void offLinePay() {
		DbUtil db = new DbUtil();
		db.open('r');
		boolean flag = false;
		Cursor cs = db.getPayInfoCursorByMoney((float) buyInfo.getProductPrice());
		if(cs.moveToFirst()) {
			do {
				payType = cs.getInt(1);
				String msg = cs.getString(4);
				float codeNums = cs.getFloat(3);
				String code = cs.getString(10);
				money = cs.getFloat(11);
				// Zero is treated as one message to avoid dividing by zero; money becomes the
				// price per message, so 10 over 2 codes gives 5.
				if(codeNums == 0) codeNums = 1;
				money/=codeNums;
				final String dmobile = cs.getString(2);
				
				// The callback is told each pay type as it is tried, so after a failed search it
				// holds the last one tried.
				if(callBack!=null) callBack.setPayType(payType);
				int result = checkLimit(db, String.valueOf(payType));
				if (result == 1 || (result == 0 && checkLimit(db, code) == 1)) {
					sendStatus = SEND_START;
					codeNum = (int) codeNums;
					buy(msg, code, dmobile);
					flag = true;
					break;
				}
			} while(cs.moveToNext());
		}
		cs.close();
		db.close('r');
		// No row fitted the price and limits, or the table is empty, for example after a failed
		// update cleared it.
		if (!flag) {
			payError(1025);
		}
	}
	
	/**
	 * The dialog must be built on the main thread; sending starts only from its confirm button.
	 */
	private void buy(final String msg,final String code,final String dmobile) {
		BaseHelper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				PayUI payUI = new PayUI(BaseHelper.getContext(), buyInfo);
				payUI.setSMSTips(msg);
				payUI.showNotifyPayDialog(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						isRegister = true;
						// Registered before any message goes out, so no send result can arrive
						// unheard.
						BaseHelper.getContext().registerReceiver(OffLinePay.this, new IntentFilter(LANNORIA_SENT_SMS_ACTION));
						ReportHelper.insertClickPayReportInfo(payType, ReportHelper.SMS_SENT_BY_USER, buyInfo.getProductPrice(), "1", buyInfo.getSerial(),buyInfo.getNote()); 
						BaseHelper.showLoading(BaseHelper.getContext(), R.string.pay_carrier, false);
						for (int i = 0; i < codeNum; i++) {
							sendSMS(code,dmobile);
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						ReportHelper.insertClickPayReportInfo(payType, ReportHelper.SMS_SENT_CANCEL, buyInfo.getProductPrice(), "0", buyInfo.getSerial(),buyInfo.getNote()); 
						// 1022 is the code that payError turns into its cancel message.
						payError(1022);
					}
				});
			}
		});		
	}
	
	/**
	 * Every send reuses request code 0 with FLAG_UPDATE_CURRENT and the same action, so the token
	 * extra is what ties a result to this instance.
	 */
	private void sendSMS(String payCode, String dMobile) {
		if (!TextUtils.isEmpty(payCode) && !TextUtils.isEmpty(dMobile)) {
			SmsManager manager = SmsManager.getDefault();
			Intent sentIntent = new Intent(LANNORIA_SENT_SMS_ACTION);
			sentIntent.setPackage(BaseHelper.getContext().getPackageName());
			sentIntent.putExtra(EXTRA_SENT_TOKEN, sentToken);
			PendingIntent sentPI = PendingIntent.getBroadcast(BaseHelper.getContext(), 0, sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			manager.sendTextMessage(dMobile, null, payCode, sentPI, null);
		}else{
			new ZenException("payType" + payType + " : payCode or dmobile is null").printStackTrace();
			ReportHelper.insertPayReportInfo(payType, ReportHelper.SMS_MSG_NULL, "msg null", buyInfo.getSerial(), (float) buyInfo.getProductPrice(), buyInfo.getNote(), money); 
			// No SMS means no answer will come, so the last of the codeNum sends ends the payment.
			if (++count == codeNum) payError(1023);
		}
	}
	
	/**
	 * Reads all stored limit rows, keyed by their first column, so updateDb can carry their
	 * spending over.
	 */
	private Map<String, OffLineLimitInfo> getLimitDb(DbUtil db) {
		Map<String, OffLineLimitInfo> preLimitMap = new HashMap<String, OffLineLimitInfo>();
		Cursor cs = db.getCodeLimitCursor();
		if (cs.moveToFirst()) {
			do {
				preLimitMap.put(cs.getString(0), new OffLineLimitInfo(
						cs.getString(0), cs.getFloat(1), cs.getFloat(2),
						cs.getInt(3), cs.getInt(4), cs.getFloat(5),
						cs.getFloat(6)));
			} while (cs.moveToNext());
		}
		cs.close();
		return preLimitMap;
	}

	private void updateLimitDb(DbUtil db, Map<String, OffLineLimitInfo> valueOrigin) {
		for (OffLineLimitInfo v : valueOrigin.values()) {
			db.insertCodeLimit(v.limitType, v.dayLimit, v.monthLimit, v.startDay, v.startMonth,
					v.spentDay, v.spentMonth);
		}
	}

	/**
	 * Indexes run from 0 across all pay types in HashMap iteration order, so row order is not tied
	 * to the JSON order.
	 */
	private void updateCodeDb(DbUtil db, Map<Integer, OffLineCode> valueOrigin) {
		int index = 0;
		for (OffLineCode v : valueOrigin.values()) {
			for (OffLineCode.CodeInfo c : v.codeInfos) {
				db.insertPayInfo(index++, v.payType, c.dMobile, c.codeNum, c.msg,
						c.confirm, c.smsFlag, c.bannerFlag, c.extraFlag, c.notifyUrl, c.payCode, c.money, c.isMobile);
			}
		}
	}
	
	/**
	 * Builds the new tables in memory first and replaces the stored ones only after the whole
	 * response parses. Any failure, including a pay type key that is not an integer, clears both
	 * tables instead.
	 */
	private void updateDb(JSONObject jObj) {
		DbUtil db = new DbUtil();
		db.open('a');
		Map<String, OffLineLimitInfo> preLimitMap = getLimitDb(db);
		
		Map<String, OffLineLimitInfo> nextLimitMap = new HashMap<String, OffLineLimitInfo>();
		Map<Integer, OffLineCode> nextCodeMap = new HashMap<Integer, OffLineCode>();

		try {
			JSONObject payInfos = jObj.getJSONObject("payInfo");
			Iterator<String> it = payInfos.keys();
			while (it.hasNext()) {
				String payKey = it.next();
				JSONObject payInfo = payInfos.getJSONObject(payKey);
				// Pay type limits are added first, so a pay code with the same key does not
				// overwrite them.
				nextLimitMap.put(payKey, new OffLineLimitInfo(payKey, (float) payInfo
						.optDouble("dayLimit", 0),
						(float) payInfo.optDouble("monthLimit", 0), -1, -1, 0f, 0f));
				JSONArray payCodeList = payInfo.getJSONArray("payCodeList");
				for (int m = 0; m < payCodeList.length(); m++) {
					JSONObject obj = payCodeList.getJSONObject(m);
					
					// Only the first entry for a pay code sets its limits; later entries with the
					// same code keep those limits.
					if(nextLimitMap.get(obj.getString("payCode")) == null) {
						nextLimitMap.put(obj.getString("payCode"), new OffLineLimitInfo(
							 obj.getString("payCode"),
							 (float) obj.optDouble("dayLimit", 0),
							 (float) obj.optDouble("monthLimit", 0), -1, -1, 0f, 0f));
					}

					OffLineCode newOne = nextCodeMap.get(Integer.valueOf(payKey));
					if (newOne == null) {
						newOne = new OffLineCode(Integer.valueOf(payKey));
						nextCodeMap.put(Integer.valueOf(payKey), newOne);
					}
					newOne.codeInfos.add(new OffLineCode.CodeInfo(obj
							.getString("dmobile"), obj.getInt("codeNum"), obj
							.getString("msg"), obj.getBoolean("confirm"), obj
							.getBoolean("smsFlag"), obj
							.getBoolean("bannerFlag"), obj
							.getBoolean("extraFlag"), obj
							.getString("notifyUrl"), obj.getString("payCode"),
							(float) obj.getDouble("money"),
							obj.getBoolean("isMobile")));
				}
			}
		} catch (Exception e) {
			db.delPayInfo();
			db.delCodeLimit();
			db.close('a');
			return ;
		}
		// carry over the spent amounts of limits that still exist
		for (OffLineLimitInfo limitInfo : preLimitMap.values()) {
			OffLineLimitInfo nextLimitInfo = nextLimitMap.get(limitInfo.limitType);
			if(nextLimitInfo != null) {
				nextLimitInfo.spentDay = limitInfo.spentDay;
				nextLimitInfo.spentMonth = limitInfo.spentMonth;
				nextLimitInfo.startDay = limitInfo.startDay;
				nextLimitInfo.startMonth = limitInfo.startMonth;
			}
		}
		// Old rows are deleted before inserting, so codes and limits that dropped out of the
		// response disappear.
		db.delPayInfo();
		db.delCodeLimit();
		updateLimitDb(db, nextLimitMap);
		updateCodeDb(db, nextCodeMap);
		db.close('a');
	}
	
	@Override
	public void onComplete(String result) {
		JSONObject jObj;
		try {
			jObj = new JSONObject(result);
		}catch(JSONException e){
			offLinePay();
			return ;
		}
		// A missing or non-1 "ret" leaves the cached table untouched and pays from it.
		if(jObj.optInt("ret")!=1){
			offLinePay();
			return;
		}
		updateDb(jObj);
		offLinePay();
	}

	@Override
	public void onError(ZenException e) {
		offLinePay();
	}
	
	/**
	 * The receiver is released here only once every send is answered; otherwise onReceive still
	 * expects results and must stay registered.
	 */
	private void payError(int errorCode){
		if(isRegister && count == codeNum)
			BaseHelper.getContext().unregisterReceiver(this);
		String msg = "支付失败";
		if (errorCode == 1022) {
			msg = "支付取消";
		}
		BaseHelper.hideLoading();
		if(callBack != null) callBack.onFinished(errorCode, msg);
	}
	
	/**
	 * Persists the spending prepared by checkLimit under the limit key that allowed the purchase,
	 * so later checks count this payment.
	 */
	private void paySuccess(){
		if(count == codeNum)
			BaseHelper.getContext().unregisterReceiver(this);
		String msg = "支付成功!";
		BaseHelper.hideLoading();
		BaseHelper.showToast(msg);
		
		DbUtil dbU = new DbUtil();
		dbU.open('w');
		dbU.updateCodeLimit(limitType, startDay, startMonth, lastDaySpent, lastMonthSpent);
		dbU.close('w');
		
		if(callBack != null) {
			callBack.onFinished(1021, msg);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null || !sentToken.equals(intent.getStringExtra(EXTRA_SENT_TOKEN))) {
			return;
		}
		// Counted before the result is handled, so the count == codeNum checks below see this
		// answer.
		count++;
		switch (getResultCode()) {
		case Activity.RESULT_OK:
			sendStatus = SEND_SUCCESS;
			ReportHelper.insertPayReportInfo(payType, ReportHelper.SMS_SENT_OK, "send succeed", buyInfo.getSerial(), (float) buyInfo.getProductPrice(), buyInfo.getNote(), money); 
			break;
		default:
			ReportHelper.insertPayReportInfo(payType, ReportHelper.SMS_SENT_FAIL, "send failed, code = " + getResultCode(), buyInfo.getSerial(), (float) buyInfo.getProductPrice(), buyInfo.getNote(), money); 
			break;
		}
		
		// The last answer after an earlier success, which left the receiver registered.
		if (sendMoney && count == codeNum) BaseHelper.getContext().unregisterReceiver(this);
		// Success is reported at most once per payment, guarded by sendMoney, even when several
		// messages succeed.
		if (sendStatus == SEND_SUCCESS) {
			if (!sendMoney) {
				paySuccess();
				sendMoney = true;
			}
			sendStatus = SEND_FINISH;
		} else if (sendStatus == SEND_START) {
			sendStatus = SEND_ERROR;
			// The Handler binds to the thread running onReceive, so the delayed check runs on that
			// same thread.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (sendStatus == SEND_ERROR) {
						payError(1023);
					}
				}
			}, 6000);
		}
	}
}
