/*
 * Exercises SMS payment, started from the native game's JSON pay call or from the Java pay call
 * with a PayCallback. The pay data comes from GameServer or from rows written straight into the
 * DbUtil tables. Each test starts GameActivity, sets a SIM operator, triggers a pay and taps the
 * confirm dialog's buttons. It then answers the sent SMS through its PendingIntent and checks the
 * toast, the callback codes in codes, the stored report rows and what the native game was told.
 * Host.runFor advances the main looper, so posted dialogs, toasts and delayed failure handling
 * only run inside it.
 */
package com.lannoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.telephony.SmsManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.lannoria.platform.LannoRiaPlatformJNI;
import com.lannoria.platform.bean.DbUtil;
import com.lannoria.platform.common.PayCallback;
import com.lannoria.platform.config.NetworkConfig;
import com.lannoria.platform.data.ZenBuyInfo;
import com.lannoria.platform.ttgame.PayUI;
import com.lannoria.plugin.R;
import com.lannoria.start.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

public class PayTest extends GameTestBase {

	/**
	 * Every retCode the callback received, in order; payWithLimits clears it before each pay.
	 */
	private final List<Integer> codes = new ArrayList<Integer>();
	private final PayCallback callback = new PayCallback() {
		@Override
		public void onFinished(int retCode, int payType, String msg) {
			codes.add(retCode);
		}
	};

	/**
	 * Java entry point: the result goes to callback and not to the native game, and 300 ms lets
	 * the pay data load and the dialog show.
	 */
	private void javaPay(double price) throws Exception {
		LannoRiaPlatformJNI.pay(price, "60000金币", "gold60", callback);
		Host.runFor(300);
	}

	private static ShadowSmsManager.TextSmsParams lastSms() {
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	/** The carrier reports the SMS sent; only a test answers paid. */
	private void answerPaid() throws Exception {
		// The saved intent of the SMS "sent" PendingIntent is broadcast again with RESULT_OK, as
		// the carrier would report a send.
		Intent sent = shadowOf(lastSms().getSentIntent()).getSavedIntent();
		activity.sendOrderedBroadcast(sent, null, null, null, Activity.RESULT_OK, null, null);
		Host.runFor(100);
	}

	@Test
	public void nativePayShowsTheDialogSendsTheSmsAndEndsInTheCarriersFailure() throws Exception {
		start();
		Host.setSimOperator("46001");
		LannoRiaPlatformJNI.pay("{\"price\":\"6\",\"goodsdesc\":\"60000金币\",\"note\":\"gold60\"}");
		Host.runFor(300);
		// The native pay fetches the offline pay data from the server exactly once before it shows
		// the dialog.
		assertEquals(1, received("GET /offline/pay").size());
		assertTrue(dialogText(), dialogText().startsWith("[×] 购买确认 [您将支付6.00元购买60000金币。本次短信资费6元，客服电话400-555-0199。] [确认购买]"));
		// The tips text is a Spanned: the phone number becomes a single tel: link of digits only,
		// and the goods description carries a colour span.
		Spanned tips = (Spanned) ((TextView) dialog().findViewById(R.id.message)).getText();
		URLSpan[] links = tips.getSpans(0, tips.length(), URLSpan.class);
		assertEquals(1, links.length);
		assertEquals("tel:4005550199", links[0].getURL());
		ForegroundColorSpan[] colour = tips.getSpans(0, tips.length(), ForegroundColorSpan.class);
		assertEquals("60000金币", tips.subSequence(tips.getSpanStart(colour[0]), tips.getSpanEnd(colour[0])).toString());

		assertTrue(Host.tap("button1"));
		// For 6 yuan on operator 46001, the server data picks destination 10658899 and code
		// 100601; a 2 yuan pay picks 100201 instead.
		assertEquals("10658899", lastSms().getDestinationAddress());
		assertEquals("100601", lastSms().getText());
		Host.answerSms(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		// The failure is handled after a delay: there is no toast after 5000 ms, and the failure
		// toast appears by 6500 ms in total.
		Host.runFor(5000);
		assertEquals(0, ShadowToast.shownToastCount());
		Host.runFor(1500);
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
		// Two rows stay: kind 3 with 1002 from the click and kind 2 with 1003 from the failed
		// send. The native game is never called back on failure.
		assertEquals(Arrays.asList("3:1002", "2:1003"), reportRows());
		assertFalse(printed().contains("onPayBack"));
	}

	@Test
	public void eachCallerGetsTheCodeOfCancelAndOfNoPaymentWithinLimits() throws Exception {
		start();
		Host.setSimOperator("46001");
		javaPay(6);
		// Closing the dialog cancels, and the callback gets 1022.
		Host.tap("btn_close");
		Host.runFor(100);
		assertEquals("支付取消", ShadowToast.getTextOfLatestToast());
		// A 7 yuan pay finds no usable payment, so it toasts and gets 1025 without any dialog to
		// close.
		javaPay(7);
		assertEquals("很抱歉，暂时没有可用的支付方式", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(1022, 1025), codes);
		// Only the cancelled pay leaves a row, of kind 3 with code 1004; the refused one stores
		// nothing.
		assertEquals(Arrays.asList("3:1004"), reportRows());
	}

	@Test
	public void theRetryGoesOnceToBillingAndOnlyForChinaMobilesSim() throws Exception {
		start();
		// This message names the product with productId instead of note.
		String msg = "{\"price\":\"6\",\"goodsdesc\":\"60000金币\",\"productId\":\"gold60\"}";
		// On operator 46000, a failed SMS is retried once through billing pay type 33, whose order
		// is printed; the toast still reports failure.
		Host.setSimOperator("46000");
		LannoRiaPlatformJNI.pay(msg);
		Host.runFor(300);
		Host.tap("button1");
		Host.answerSms(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		Host.runFor(6500);
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
		assertTrue(printed().contains("billing stand-in: pay type 33, order {\"payCode\":\"300008123456\""));

		// On 46001 there is no billing retry, so the marker is printed exactly once. split gives
		// one more piece than there are occurrences: 2 pieces minus 1 is 1.
		Host.setSimOperator("46001");
		LannoRiaPlatformJNI.pay(msg);
		Host.runFor(300);
		Host.tap("btn_close");
		Host.runFor(100);
		assertEquals("支付取消", ShadowToast.getTextOfLatestToast());
		assertEquals(1, printed().split("billing stand-in").length - 1);
	}

	@Test
	public void twoPaidPaymentsBothFinishAndOnlyTheNativeOneTellsTheGame() throws Exception {
		start();
		// A paid Java pay toasts success and gives code 1021, but onPayBack is never printed.
		javaPay(6);
		Host.tap("button1");
		answerPaid();
		assertEquals("支付成功!", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(1021), codes);
		assertFalse(printed().contains("onPayBack"));

		String msg = "{\"price\":\"6\",\"goodsdesc\":\"60000金币\",\"note\":\"gold60\"}";
		LannoRiaPlatformJNI.pay(msg);
		Host.runFor(300);
		Host.tap("button1");
		answerPaid();
		// A paid native pay calls onPayBack with 1 and the original JSON unchanged.
		assertTrue(printed().contains("game told: onPayBack(1, " + msg + ")"));
		DbUtil db = new DbUtil();
		db.open('r');
		// After two paid 6 yuan pays today, column 5 of the type 1 limit row holds the day's spent
		// amount: 6 plus 6 is 12.
		android.database.Cursor limit = db.getCodeLimitCursor("1");
		limit.moveToFirst();
		assertEquals(12f, limit.getFloat(5), 0f);
		limit.close();
		db.close('r');
	}

	@Test
	public void theCodeIsChosenByPriceAndStoredDataServesWhenTheServerFails() throws Exception {
		start();
		Host.setSimOperator("46001");
		javaPay(2);
		Host.tap("button1");
		assertEquals("100201", lastSms().getText());

		// Port 1 refuses the connection, yet code 100601 is still found, from the data stored by
		// the earlier fetch.
		NetworkConfig.OFFLINE_PAY_SERVER = "http://127.0.0.1:1/offline/pay";
		javaPay(6);
		assertTrue(Host.tap("button1"));
		assertEquals("100601", lastSms().getText());

		// A URL that does not serve pay data also leaves the stored data in use, so the dialog
		// still shows and can be closed.
		NetworkConfig.OFFLINE_PAY_SERVER = "http://127.0.0.1:18080/download/game.apk";
		javaPay(6);
		assertTrue(Host.tap("btn_close"));
	}

	@Test
	public void aTenthOfAYuanFindsItsCodeAndAnEmptyCodeFailsAtOnce() throws Exception {
		Host.setNetwork("off");
		start();
		Host.setSimOperator("46001");
		DbUtil db = new DbUtil();
		db.open('w');
		// Limit row for type 1: 30 per day, 100 per month, with nothing spent.
		db.insertCodeLimit("1", 30, 100, 0, 0, 0, 0);
		db.insertPayInfo(0, 1, "10658899", 1, "tips", 1, 1, 0, 0, "", "100010", 0.1f, 1);
		db.insertPayInfo(1, 1, "10658899", 1, "tips", 1, 1, 0, 0, "", "", 3f, 1);
		db.close('w');
		// 0.1 yuan matches the row priced 0.1 and sends its code 100010.
		javaPay(0.1);
		Host.tap("button1");
		assertEquals("100010", lastSms().getText());
		// The 3 yuan row has an empty code, so confirming fails at once with 1023, the only code
		// received.
		javaPay(3);
		Host.tap("button1");
		assertEquals(Arrays.asList(1023), codes);
	}

	/**
	 * Offline, with one 6 yuan code of pay type 1 and the given limit rows: 0 when the dialog
	 * shows, else the code the callback got.
	 */
	private int payWithLimits(float[]... limits) throws Exception {
		// Empties both tables so each call sees only its own rows. The first limit array is keyed
		// by pay type 1 and the second by the code 100601 itself.
		DbUtil db = new DbUtil();
		db.open('w');
		db.delCodeLimit();
		db.delPayInfo();
		db.insertPayInfo(0, 1, "10658899", 1, "tips", 1, 1, 0, 0, "", "100601", 6f, 1);
		String[] types = { "1", "100601" };
		for (int i = 0; i < limits.length; i++) {
			float[] l = limits[i];
			// Each array holds the day limit, month limit, stored day, stored month, amount spent
			// that day and amount spent that month.
			db.insertCodeLimit(types[i], l[0], l[1], (int) l[2], (int) l[3], l[4], l[5]);
		}
		db.close('w');
		codes.clear();
		javaPay(6);
		// An empty codes list means the dialog is showing, so it is closed to leave the next call
		// a clear screen.
		if (codes.isEmpty()) {
			Host.tap("btn_close");
			Host.runFor(100);
			return 0;
		}
		return codes.get(0);
	}

	@Test
	public void limitsOfDayAndMonthResetAndFallToTheCodesOwn() throws Exception {
		Host.setNetwork("off");
		start();
		Calendar now = Calendar.getInstance();
		float day = now.get(Calendar.DAY_OF_MONTH);
		float month = now.get(Calendar.MONTH) + 1;
		// A 6 yuan pay with 6 already spent needs 12: a day limit of 12 allows it, and 11 refuses
		// it with 1025.
		assertEquals(0, payWithLimits(new float[] { 12, 100, day, month, 6, 6 }));
		assertEquals(1025, payWithLimits(new float[] { 11, 100, day, month, 6, 6 }));
		// A stored day other than today resets the day's spent amount, so 11 suffices again. day %
		// 28 + 1 always differs from day, for example 28 gives 1 and 5 gives 6.
		assertEquals(0, payWithLimits(new float[] { 11, 100, day % 28 + 1, month, 6, 6 }));
		// A month limit of 11 with 6 spent refuses the pay, even with a day limit of 100 and
		// nothing spent today.
		assertEquals(1025, payWithLimits(new float[] { 100, 11, day, month, 0, 6 }));
		// A different month resets both amounts, so limits of 11 and 11 allow the pay; month % 12
		// + 1 turns 12 into 1.
		assertEquals(0, payWithLimits(new float[] { 11, 11, day, month % 12 + 1, 6, 6 }));
		// A type row with day limit 0 defers to the row keyed by code 100601: 6 there allows a 6
		// yuan pay, and 5 refuses it.
		assertEquals(0, payWithLimits(new float[] { 0, 100, day, month, 0, 0 }, new float[] { 6, 6, day, month, 0, 0 }));
		assertEquals(1025, payWithLimits(new float[] { 0, 100, day, month, 0, 0 }, new float[] { 5, 6, day, month, 0, 0 }));
	}

	@Test
	public void lobbyAndTwoButtonDialogsShowTheirTexts() throws Exception {
		start();
		// Two of a 6 yuan, 60000 coin item show 120,000 coins and a 12.00 yuan fee.
		ZenBuyInfo info = new ZenBuyInfo("{\"goodsdesc\":\"60000金币\",\"type\":0,\"coin\":60000}");
		info.setProductPrice(6.0);
		info.setCount(2);
		new PayUI(activity, info).showLobbyPayDialog(null, null);
		// The more-pay button is hidden without a listener and shown once one is given.
		assertEquals(View.GONE, dialog().findViewById(R.id.btn_goto_more_pay).getVisibility());
		assertEquals("120,000金币", ((TextView) dialog().findViewById(R.id.tv_bouns)).getText().toString());
		assertEquals("资费：12.00元", ((TextView) dialog().findViewById(R.id.tv_fee)).getText().toString());
		assertTrue(dialogText().contains("您将购买60000金币，资费12.00元，通过短信支付。客服电话：400-555-0100"));
		dialog().dismiss();

		new PayUI(activity, info).showLobbyPayDialog(null, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		assertEquals(View.VISIBLE, dialog().findViewById(R.id.btn_goto_more_pay).getVisibility());
		dialog().dismiss();

		// The two buttons take their texts from the given string ids, left then right.
		new PayUI(activity, info).showTwoPayDialog(R.string.cancel, R.string.pay_get, null, null);
		assertTrue(dialogText(), dialogText().trim().endsWith("[取消] [确认购买]"));
	}
}
