package com.lannoria.platform.purchase.offline;

import com.lannoria.platform.BaseHelper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The carriers' orders for each product, read from the app's pay data (assets/pay_config.json:
 * pay type, then product id, then the order).
 */
public class PayConfig {

	public static final String PAY_DATA = "pay_config.json";

	/**
	 * @return the order for that product, or null when the pay data has none
	 */
	public static JSONObject buildPayInfo(int payType, String productId) {
		try {
			String payData = BaseHelper.readString(BaseHelper.getContext().getAssets().open(PAY_DATA));
			JSONObject orders = new JSONObject(payData).optJSONObject(String.valueOf(payType));
			return orders == null || productId == null ? null : orders.optJSONObject(productId);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
