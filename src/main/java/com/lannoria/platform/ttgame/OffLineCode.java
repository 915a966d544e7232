/*
 * Holds offline payment codes grouped by pay type. Each OffLineCode owns a list of CodeInfo rows,
 * and every row keeps its flags as 1 or 0 ints, so both constructors produce the same stored form.
 */
package com.lannoria.platform.ttgame;

import java.util.ArrayList;
import java.util.List;

public class OffLineCode {
	public int payType;
	public List<CodeInfo> codeInfos;
	
	public OffLineCode(int payType) {
		this.payType = payType;
		// Starts empty; updateDb in OffLinePay appends one CodeInfo for each payCodeList entry
		// that shares this pay type.
		codeInfos = new ArrayList<OffLineCode.CodeInfo>();
	}
	
	public static class CodeInfo {
		public String dMobile;
		public int codeNum;
		public String msg;
		public int confirm;
		public int smsFlag;
		public int bannerFlag;
		public int extraFlag;
		public String notifyUrl;
		public String payCode;
		public float money;
		public int isMobile;
		
		/**
		 * Booleans become 1 for true and 0 for false, which is the form the int constructor and
		 * the payment table take.
		 */
		public CodeInfo(String dMobile, int codeNum, String msg, boolean confirm, boolean smsFlag, boolean bannerFlag, boolean extraFlag, String notifyUrl, String payCode, float money, boolean isMobile) {
			this.dMobile = dMobile;
			this.codeNum = codeNum;
			this.msg = msg;
			this.confirm = confirm ? 1 : 0;
			this.smsFlag = smsFlag ? 1 : 0;
			this.bannerFlag = bannerFlag ? 1 : 0;
			this.extraFlag = extraFlag ? 1 : 0;
			this.notifyUrl = notifyUrl;
			this.payCode = payCode;
			this.money = money;
			this.isMobile = isMobile ? 1 : 0;
		}
		
		/**
		 * Takes the flags already as ints and stores them unchanged, with no check that they are 0
		 * or 1.
		 */
		public CodeInfo(String dMobile, int codeNum, String msg, int confirm, int smsFlag, int bannerFlag, int extraFlag, String notifyUrl, String payCode, float money, int isMobile) {
			this.dMobile = dMobile;
			this.codeNum = codeNum;
			this.msg = msg;
			this.confirm = confirm;
			this.smsFlag = smsFlag;
			this.bannerFlag = bannerFlag;
			this.extraFlag = extraFlag;
			this.notifyUrl = notifyUrl;
			this.payCode = payCode;
			this.money = money;
			this.isMobile = isMobile;
		}
	}
}
