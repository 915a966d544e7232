/*
 * Bridges a native game to Android services: native code calls action with a command number,
 * ZenDefine maps it to a method name, and that public static String-argument method of this class
 * is run by reflection, with any String it returns passed back. The payment entries (pay,
 * showFastBuy, payDirect) turn a JSON message into a ZenBuyInfo, stamp an order number and start
 * an offline payment on the main thread. Failed payments may retry once over a carrier SMS channel
 * before the result reaches the native onPayBack or a Java PayCallback. setContext and setHandler
 * store the shared context and handler that later calls use; the other methods return device, app
 * or network info or forward analytics events.
 */
package com.lannoria.platform;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.umeng.analytics.MobclickAgent;
import com.lannoria.dialog.DialogHelper;
import com.lannoria.platform.common.PayCallback;
import com.lannoria.platform.common.net.AsyncZenRunner;
import com.lannoria.platform.common.net.NetworkParameters;
import com.lannoria.platform.config.AppConfig;
import com.lannoria.platform.config.ZenDefine;
import com.lannoria.platform.data.ZenBuyInfo;
import com.lannoria.platform.purchase.offline.PayConfig;
import com.lannoria.platform.ttgame.OffLinePay;
import com.lannoria.platform.ttgame.ReportHelper;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LannoRiaPlatformJNI {
	/**
	 * Set by setContext and used by payMMSMS, exitGame and aboutGame; exitGame casts it to
	 * Activity, so it must be one for exit code "1".
	 */
	private static Context mContext;
	/**
	 * Only exitGame uses it, sending message 4 when the platform exit call returns false.
	 */
	private static Handler mHandler;
	/**
	 * Set true by the Java-side pay overload just before it calls the three-argument pay, which
	 * reads and clears it, so only that one payment skips onPayBack.
	 */
	static boolean isWFSDK=false;

	/**
	 * Also has ZenDefine read its properties from the given context.
	 */
	public static void setContext(Context context) {
		mContext = context;
		ZenDefine.readProperties(context);
	}

	public static void setHandler(Handler handler) {
		mHandler = handler;
	}

	public static native void onLoginBack(int statusCode, String msg);

	public static native void onPayBack(int statusCode, String msg);

	public static native String onEvent(int type, String name);

	/**
	 * 登陆，参数表示是否自动登陆
	 * 
	 */
	@Deprecated
	public static void login(boolean msg) {

	}

	@Deprecated
	public static void logout(boolean msg) {

	}

	/**
	 * Native entry point: payment scene 3, and pplPay fills price, description and note from the
	 * JSON in msg.
	 */
	public static void pay(final String msg) {
		ZenBuyInfo payInfo = new ZenBuyInfo(msg);
		payInfo.setPayScene(3);
		pplPay(payInfo, msg);
	}

	/**
	 * 供JAVA侧直接调用的支付接口
	 */
	public static void pay(Double amount, String dsc, String note,PayCallback payCallback) {
		// Must be set before calling pay below, because that call reads and resets it
		// synchronously on this thread.
		isWFSDK=true;
		ZenBuyInfo payInfo = new ZenBuyInfo();
		payInfo.setProductPrice(amount);
		payInfo.setCount(1);
		payInfo.setProductDescription(dsc);
		payInfo.setPayScene(3);
		payInfo.setNote(note);
		pay(payInfo, note,payCallback);
	}

	/**
	 * Missing keys give optDouble's NaN price and optString's empty strings, and count is always
	 * 1. Malformed JSON only prints the stack trace, so no payment starts and no callback fires.
	 */
	public static void pplPay(ZenBuyInfo payInfo, String msg) {
		try {
			JSONObject jsonObj = new JSONObject(msg);
			/*
			 * index :int 第几个道具，这里没意义 price :string 元宝价格 name :string 商品名(
			 * 微钱包同结果返回) alias :string 简称, 一个字, 2个字 orderid :string 游戏中的唯一订单
			 * note :string 游戏的说明 goodsdesc:string 游戏中物品的描述
			 * serveridhint:int ： 是否需要服务器号
			 */
			Double productPrice = jsonObj.optDouble("price");
			String productDescription = jsonObj.optString("goodsdesc");
			String productNote = jsonObj.optString("note");

			payInfo.setProductPrice(productPrice);
			payInfo.setCount(1);
			payInfo.setProductDescription(productDescription);
			payInfo.setNote(productNote);
			pay(payInfo, msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * No callback, so only the native onPayBack hears about success.
	 */
	public static void pay(ZenBuyInfo payInfo, String msg) {
		pay(payInfo, msg, null);
	}

	@SuppressLint("SimpleDateFormat")
	private static String buildOrderNo() {
		StringBuilder builder = new StringBuilder();
		builder.append("sloc");
		SimpleDateFormat format = new SimpleDateFormat("MMddhhmmss");
		builder.append(format.format(System.currentTimeMillis()));
		boolean hasFiveDigits = false;
		int fiveDigits = 0;
		// 取一个五位随机数
		while (!hasFiveDigits) {
			// Math.random() is below 1, so the value is 0..99999; for example 0.04321 gives 4321,
			// which is rejected and redrawn, and 0.56789 gives 56789, which is kept.
			fiveDigits = ((int) (Math.random() * 100000));
			if (fiveDigits > 9999) {
				hasFiveDigits = true;
			}
		}
		builder.append(fiveDigits);
		return builder.toString();
	}

	public static void pay(final ZenBuyInfo payInfo, final String msg, final PayCallback payCallback) {
		// The serial is set on the calling thread before the payment is posted to the main thread.
		payInfo.setSerial(buildOrderNo());
		// Taken per payment and cleared, so a later payment from the native game is told again.
		final boolean fromJava = isWFSDK;
		isWFSDK = false;

		BaseHelper.runOnMainThread(new Runnable() {

			@Override
			public void run() {

				OffLinePay PPLPay = new OffLinePay();

				PPLPay.startOffLinePay(payInfo, msg, new PayCallback() {

					@Override
					public void onFinished(int retCode, int payType, String resultMsg) {
						// Any retCode not listed below leaves this 1023 default, which is what
						// payCallback receives.
						int retPpl = 1023;
						switch (retCode) {
						// 1021 is the success code; only here is the native game told, with status
						// 1.
						case 1021:
							BaseHelper.log("infoss", msg);
							// A Java-side payment does not tell the native game.
							if(!fromJava){
								onPayBack(1, msg);
							}
							retPpl = 1021;
							break;
						case 1023:
						case 1025:
						case 1022:
							// 0x21 is 33, the channel payMMSMS uses, so a failure that already
							// came from that channel is not retried; this stops the retry from
							// repeating.
							if (payType == 0x21) {
								retPpl = 1023;
								BaseHelper.showToast("支付失败");
							} else {
								// Passing this listener sends the retry's result back into this
								// same onFinished, where payType then decides whether to stop.
								boolean result = payMMSMS(payInfo, this);
								// The retry will call onFinished again, so payCallback is not
								// called now, avoiding a double report.
								if (result)
									return;
								else {
									if (retCode == 1025) {
										retPpl = 1025;
										BaseHelper.showToast("很抱歉，暂时没有可用的支付方式");
									} else if (retCode == 1023) {
										retPpl = 1023;
										BaseHelper.showToast("支付失败");
									} else if (retCode == 1022) {
										retPpl = 1022;
										BaseHelper.showToast("支付取消");
									}
								}
							}
							break;
						default:
							break;
						}
						// null for payments started from native code; those learn only of success,
						// through onPayBack.
						if (payCallback != null) {
							payCallback.onFinished(retPpl, msg);
						}
					}
				});
			}
		});
	}

	/**
	 * 做移动短信尝试再次进行支付。（移动渠道包原地尝试支付使用，尝试MM支付过程中仅进行一次，参数不够时不再尝详）
	 * 
	 * @param payInfo
	 *            支付参数
	 * @param payCallback
	 *            支付回调
	 * @return 是否发起了移动支付
	 */
	static boolean payMMSMS(ZenBuyInfo payInfo, PayCallback payCallback) {
		boolean result = false;
		// Only SIM operator codes 46000, 46002 and 46007 qualify; any other code or null returns
		// false at once.
		String operator = BaseHelper.getSimOperator();
		// 当运营商号是移动的时
		if (operator != null
				&& (operator.equals("46000")
						|| operator.equals("46002") || operator.equals("46007"))) {
			ZenDefine.setCarrier("mobile");
			// 当是移动自己的支付通道是
			if (ZenDefine.payTypeByCarrier == 33) {
				// A null order config means no retry, so the caller shows its failure toast.
				final JSONObject payOrderJson = PayConfig.buildPayInfo(
						ZenDefine.payTypeByCarrier, payInfo.getProductId());
				if (payOrderJson != null) {
					BaseHelper.runOnMainThread(new Runnable() {

						@Override
						public void run() {
							ThirdPartySdk.getInstance().pay(mContext,
									33, payInfo, payCallback,
									payOrderJson);
						}
					});
					// true means the retry was scheduled, not that it succeeded; the result
					// arrives later through payCallback.
					result = true;
				}
			}
		}
		return result;
	}

	public static void update(String msg, int id) {	
	}

	/**
	 * 按命令号反射调用本类中对应的同名方法
	 * 
	 * @param cmd
	 * @param msg
	 * @return 方法返回的字符串，否则为空字符串
	 */
	@SuppressWarnings({ "rawtypes" })
	public static String action(int cmd, String msg) {
		// The mapped method must be public, static and take exactly one String. Void methods or
		// non-String returns give "", and any reflection or invocation exception is printed and
		// also gives "".
		String ret = "";
		String methodName = ZenDefine.getResult(cmd);
		BaseHelper.log("method", methodName);
		if (methodName != null) {
			Class[] argClass = new Class[1];
			argClass[0] = String.class;
			Object[] args = new Object[1];
			args[0] = msg;
			try {
				Class<?> clazz = Class.forName("com.lannoria.platform.LannoRiaPlatformJNI");
				Method method = clazz.getMethod(methodName, argClass);
				// The method is static, so the class object passed as receiver is ignored.
				Object result = method.invoke(clazz, args);
				if (result instanceof String) {
					ret = (String) result;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * 设置剪贴板
	 * 
	 * @param msg
	 */
	public static void setClipboard(String msg) {
		BaseHelper.setClipboard(msg);
	}

	@Deprecated
	public static void showWebview(String msg) {

	}

	/**
	 * 震动
	 * 
	 * @param msg
	 */
	public static void vibrate(String msg) {
		BaseHelper.vibrate();
	}

	/**
	 * toast
	 * 
	 * @param msg
	 */
	public static void showToast(String msg) {
		BaseHelper.showToast(msg);
	}

	/**
	 * 退出 exitGame(String time) time : 0 显示对话框 1 不显示对话框
	 */
	public static void exitGame(String msg) {
		// "1" finishes the activity at once; any other number, or text that fails to parse, falls
		// through to the platform exit with its dialog.
		try {
			int time = Integer.parseInt(msg);
			if (time == 1) {
				((Activity) mContext).finish();
				return;
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		// A false result hands exit handling to the handler's message 4.
		boolean result = LannoRiaPlatform.getInstance().exit(mContext, true);
		if (!result) {
			mHandler.sendEmptyMessage(4);
		}
	}

	/**
	 * 获取日期
	 * 
	 * @param msg
	 * @return 当前毫秒时间戳
	 */
	public static String getDate(String msg) {
		return String.valueOf(System.currentTimeMillis());
	}

	/**
	 * 获取当前时间
	 * 
	 * @param msg
	 * @return 格式化后的当前时间
	 */
	public static String getTime(String msg) {
		// Uses the default locale's time style, so the format differs by device language.
		DateFormat format = DateFormat.getTimeInstance();
		return format.format(new Date());
	}

	/**
	 * 获取版本信息（获取客户端的版本号,例1.6.1）
	 * 
	 * @param msg
	 * @return
	 */
	public static String getVersionName(String msg) {
		return AppConfig.appVersion;
	}

	/**
	 * 获取平台串码
	 * 
	 * @param msg
	 * @return
	 */
	public static String getIMEI(String msg) {
		return AppConfig.imei;
	}

	/*
	 * 获取渠道串码
	 */
	public static String getChannel(String msg) {
		return AppConfig.channel;
	}

	/**
	 * 浏览器跳转
	 * 
	 * @param msg
	 */
	public static void gotoBrowsers(String msg) {
		BaseHelper.gotoBrowsers(msg);
	}

	/**
	 * 获得网络连接状态
	 * 
	 * @param msg
	 * @return "connected" or ""
	 */
	public static String getConnectedStatus(String msg) {
		String ret = "";
		if (BaseHelper.isConnected()) {
			ret = "connected";
		}
		return ret;
	}

	public static void checkUpdate(String msg) {
	}

	@Deprecated
	public static void notifyPay(String msg) {

	}

	/**
	 * 更多游戏
	 */
	public static void moreGames(String msg) {
		BaseHelper.gotoBrowsers(msg);
	}

	/**
	 * 关于游戏
	 */
	public static void aboutGame(String msg) {
		// Does nothing unless sdkType is 32.
		if (AppConfig.sdkType == 32) {
			String gameName = BaseHelper.getAppName();
			String message = String.format(
					mContext.getString(com.lannoria.plugin.R.string.about_company_zzy), gameName);
			message += mContext.getString(com.lannoria.plugin.R.string.contact_us);
			DialogHelper.showDialog(mContext, message);
		}
	}

	/**
	 * 背景音乐是否开启
	 * 
	 * @return
	 */
	public static String getMusicEnabled(String msg) {
		return ZenDefine.isMusicEnabled ? "1" : "0";
	}

	@Deprecated
	public static void showBindMobile(String msg) {

	}

	/**
	 * 获取移动操作系统版本
	 * 
	 * @param msg
	 * @return
	 */
	public static String getMobileOSVer(String msg) {
		return BaseHelper.getOSVer();
	}

	/**
	 * 获取屏幕分辨率
	 * 
	 * @param msg
	 * @return
	 */
	public static String getMobileResolution(String msg) {
		return BaseHelper.getScreenResolution();
	}

	/**
	 * 获取wifi开启状态
	 * 
	 * @param msg
	 * @return 1 开启 0 没开启
	 */
	public static String getWifiStatus(String msg) {
		return BaseHelper.isWifiConnect() ? "1" : "0";
	}

	public static void mobClickAgent(String msg) {
		MobclickAgent.onEvent(BaseHelper.getContext(), msg);
	}

	public static void showFastBuy(String msg) {
		ZenBuyInfo payInfo = new ZenBuyInfo(msg);
		 // A payDescription of "1" marks scene 1 and is cleared so it is not shown; anything else,
		 // null included, is scene 2. pplPay then sets price, description and note but keeps this
		 // scene.
		 if("1".equals(payInfo.getPayDescription())){
		 payInfo.setPayScene(1);
		 payInfo.setPayDescription("");
		 }else{
		 payInfo.setPayScene(2);
		 }
		pplPay(payInfo, msg);

	}

	public static void payDirect(String msg) {
		ZenBuyInfo payInfo = new ZenBuyInfo(msg);
		// The scene stays at ZenBuyInfo's default; only the UI flag differs from a plain pay.
		payInfo.setShowUi(false);
		pplPay(payInfo, msg);
	}

	@Deprecated
	public static String getLauncherType(String msg) {
		return null;
	}

	@Deprecated
	public static String getAssetsPath(String msg) {
		return null;
	}

	@Deprecated
	public static String getLoginInfo(String msg) {
		return null;
	}

	@Deprecated
	public static void popWebview(String msg) {

	}

	@Deprecated
	public static void embedWebview(String msg) {

	}

	public static String getDeviceName(String msg) {
		return AppConfig.deviceName;
	}

	public static String getNetworkType(String msg) {
		return BaseHelper.getNetworkTypeName();
	}

	public static String getCarrierID(String msg) {
		return BaseHelper.getSimOperator();
	}
	public static String getGetGameVer(String msg) {
		return AppConfig.gameVersion;
	}
	public static String doDataReport(String msg){
		// For msg "a/b?x=1,2" the URL is "a/b" and dataStr is "1,2"; the text after the first "="
		// is sent whole as the bills parameter.
		int urlSplit=msg.indexOf("?");
		String url=msg.substring(0,urlSplit);
		int dataSplit=msg.indexOf("=");
		String dataStr=msg.substring(dataSplit+1,msg.length());
		
		NetworkParameters params = new NetworkParameters();
		params.add("gameId", AppConfig.gameId);
		params.add("imei", AppConfig.imei);
		params.add("carrier", BaseHelper.getSimOperator());
		params.add("channel", AppConfig.channel);
		params.add("version",BaseHelper.getAppVersion());
		params.add("bills",dataStr);
		
		BaseHelper.log("doDataReport", url);
		
		// Fire-and-forget GET with no callback; this method returns null before the request
		// completes.
		AsyncZenRunner.request(url,params, "GET", null);
		
		return null;
	}
	
	@Deprecated
	public static void fadeSilingmenu(String msg) {

	}

	@Deprecated
	public static void benefitPromotion(String msg) {

	}

	@Deprecated
	public static void benefitBroken(String msg) {

	}

	public static void mobClickAgentCount(String msg) {
		JSONObject jsonObject = BaseHelper.string2JSON(msg);
		int countType = jsonObject.optInt("type");
		String eventId = jsonObject.optString("key");
		// 1表示数字出现次数统计，0表示平时使用的计数统计
		if (countType == 1) {
			HashMap<String, String> map = new HashMap<String, String>();
			JSONArray jsonArray = jsonObject.optJSONArray("value");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jb = jsonArray.optJSONObject(i);
				String mapKey = jb.optString("key");
				String mapValue = jb.optString("value");
				map.put(mapKey, mapValue);
			}
			MobclickAgent.onEvent(BaseHelper.getContext(), eventId, map);
		} else if (countType == 0) {
			MobclickAgent.onEvent(BaseHelper.getContext(), eventId);
		}
	}

	/**
	 * A login record is always stored; upload happens only when connected, so records made offline
	 * wait for a later upload.
	 */
	public static void loginStatistics() {
		if (BaseHelper.isConnected()) {
			ReportHelper.insertLoginReportInfo();
			ReportHelper.uploadReportInfo();
		} else {
			ReportHelper.insertLoginReportInfo();
		}
	}
}
