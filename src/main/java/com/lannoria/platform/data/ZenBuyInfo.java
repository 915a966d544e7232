/*
 * Holds one purchase. The JSON constructor fills the product, descriptions, note and reward fields
 * from the game's message, and setters add the price, count, scene and serial afterwards. Keys
 * absent from the message give empty strings, zeros or false.
 */
package com.lannoria.platform.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase of the game.
 */
public class ZenBuyInfo {

	private int payScene;
	private double productPrice;
	/**
	 * One item unless setCount changes it.
	 */
	private int count = 1;
	private String productId;
	private String productDescription;
	private String payDescription;
	private String note;
	private String serial;
	/**
	 * True unless setShowUi(false) is called.
	 */
	private boolean showUi = true;
	private boolean needProtect;
	public int type;
	public long coin;
	public String res_path;

	public ZenBuyInfo() {
	}

	/**
	 * Reads the game's JSON message; a malformed one only prints its error.
	 */
	public ZenBuyInfo(String msg) {
		// A malformed message throws before any field is read, so every field keeps its default:
		// nulls, zeros, a count of 1 and showUi true.
		try {
			JSONObject json = new JSONObject(msg);
			productId = json.optString("productId");
			// The description comes from the goodsdesc key.
			productDescription = json.optString("goodsdesc");
			payDescription = json.optString("payDescription");
			note = json.optString("note");
			type = json.optInt("type");
			coin = json.optLong("coin");
			res_path = json.optString("res_path");
			needProtect = json.optBoolean("needProtect");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setPayScene(int payScene) {
		this.payScene = payScene;
	}

	/**
	 * The Double is unboxed into the primitive, so it must not be null.
	 */
	public void setProductPrice(Double productPrice) {
		this.productPrice = productPrice;
	}

	public double getProductPrice() {
		return productPrice;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getCount() {
		return count;
	}

	public void setProductDescription(String productDescription) {
		this.productDescription = productDescription;
	}

	public String getProductDescription() {
		return productDescription;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getNote() {
		return note;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public String getSerial() {
		return serial;
	}

	public String getProductId() {
		return productId;
	}

	public void setPayDescription(String payDescription) {
		this.payDescription = payDescription;
	}

	public String getPayDescription() {
		return payDescription;
	}

	public void setShowUi(boolean showUi) {
		this.showUi = showUi;
	}

	public boolean getNeedProtect() {
		return needProtect;
	}
}
