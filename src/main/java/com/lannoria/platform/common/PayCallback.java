package com.lannoria.platform.common;

/**
 * The result of a payment, with the pay type it was made through.
 */
public abstract class PayCallback {

	private int payType;

	public void setPayType(int payType) {
		this.payType = payType;
	}

	public abstract void onFinished(int retCode, int payType, String msg);

	public void onFinished(int retCode, String msg) {
		onFinished(retCode, payType, msg);
	}
}
