/*
 * Carries one spending limit row, keyed by a pay type or a pay code, with its day and month caps
 * and what has been spent since the recorded day and month.
 */
package com.lannoria.platform.ttgame;

public class OffLineLimitInfo {
	public String limitType;
	public float dayLimit;
	public float monthLimit;
	public int startDay;
	public int startMonth;
	public float spentDay;
	public float spentMonth;
	
	/**
	 * A startDay or startMonth of -1 marks a fresh row, so the first limit check resets its
	 * spending.
	 */
	public OffLineLimitInfo(String limitType, float dayLimit, float monthLimit, int startDay, int startMonth, float spentDay, float spentMonth) {
		this.limitType = limitType;
		this.dayLimit = dayLimit;
		this.monthLimit = monthLimit;
		this.startDay = startDay;
		this.startMonth = startMonth;
		this.spentDay = spentDay;
		this.spentMonth = spentMonth;
	}
	
}
