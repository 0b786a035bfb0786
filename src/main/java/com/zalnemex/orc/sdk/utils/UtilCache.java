/*
 * Process-wide singleton that remembers the app key and hands out a new card utility, already
 * given that key, on each request. initial must run before getUtil. Otherwise getUtil throws
 * IllegalArgumentException, as it also does for any type other than "id_card" and "bank_card".
 */
package com.zalnemex.orc.sdk.utils;

public class UtilCache {
	private static UtilCache cache = new UtilCache();
	private String appKey;

	private UtilCache() {
	}

	public static UtilCache getCache() {
		return cache;
	}

	public void initial(String key) {
		appKey = key;
	}

	public CardBaseUtil getUtil(String type) {
		if (appKey == null) {
			throw new IllegalArgumentException("识别引擎未初始化");
		}
		CardBaseUtil util = null;
		if ("id_card".equals(type)) {
			util = new CardUserUtil();
		} else if ("bank_card".equals(type)) {
			util = new CardBankUtil();
		} else {
			throw new IllegalArgumentException("不支持的识别类型:" + type);
		}
		util.setAppKey(appKey);
		return util;
	}
}
