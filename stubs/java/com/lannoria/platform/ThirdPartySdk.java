package com.lannoria.platform;

import android.content.Context;

import com.lannoria.platform.common.PayCallback;
import com.lannoria.platform.data.ZenBuyInfo;

import org.json.JSONObject;

/**
 * Billing stand-in for the carriers' payment SDKs, which are not had here: every payment answers
 * unpaid (1023) with the pay type it was given.
 */
public class ThirdPartySdk {

	private static ThirdPartySdk instance;

	public static synchronized ThirdPartySdk getInstance() {
		if (instance == null) {
			instance = new ThirdPartySdk();
		}
		return instance;
	}

	public void pay(Context context, int payType, ZenBuyInfo payInfo, PayCallback payCallback, JSONObject order) {
		System.out.println("billing stand-in: pay type " + payType + ", order " + order + ": unpaid");
		payCallback.onFinished(1023, payType, "unpaid");
	}
}
