/*
 * Abstract base that holds the scan settings shared by the card utilities. Subclasses turn these
 * fields into Intent extras in getIntent and parse the scan result in getCardInfo. The setters
 * only store values, so they take effect only if called before getIntent.
 */
package com.zalnemex.orc.sdk.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import java.io.File;

public abstract class CardBaseUtil {

	protected String appKey = "";
	protected String tipInfoMd = "";
	protected String tipInfoBt = "";
	protected String imagePath;
	protected int colorNomal = Color.WHITE;
	protected int colorMatch = Color.GREEN;
	protected int colorFont = Color.YELLOW;
	protected int fontSize = 16;
	protected int timeout = 0;
	/**
	 * Held as fractions between 0 and 1, not as the 0 to 100 percentages the setters accept.
	 */
	protected double graySatur = 0.1;
	protected double grayRatio = 0.99;

	abstract public Intent getIntent(Context context);

	abstract public CardBaseInfo getCardInfo(Intent data);

	public void setAppKey(String key) {
		this.appKey = key;
	}

	public void setTipInfoMd(String tip) {
		this.tipInfoMd = tip;
	}

	public void setTipInfoBt(String tip) {
		this.tipInfoBt = tip;
	}

	public void setImagePath(String path) {
		this.imagePath = path;
	}

	public void setTimeout(int time) {
		this.timeout = time;
	}

	/**
	 * 设置灰度饱和度阈值
	 * @param satur 非彩色像素最大饱和度(0-100,默认：10)
	 */
	public void setGraySatur(int satur) {
		// Out-of-range values, including the bounds 0 and 100, are ignored and the previous
		// threshold is kept; for example 25 becomes 0.25.
		if (satur <= 0 || satur >= 100) {
			return;
		}
		graySatur = 1.0 * satur / 100;
	}

	/**
	 * 设置灰度比例阈值
	 * @param ratio 非彩色像素允许最大比例(0-100,默认：99)
	 */
	public void setGrayRatio(int ratio) {
		if (ratio <= 0 || ratio >= 100) {
			return;
		}
		grayRatio = 1.0 * ratio / 100;
	}

	/**
	 * 是否为空
	 */
	public boolean isEmpty(String info) {
		// Strings of only whitespace count as empty, so "  " is treated like null.
		return info == null || info.trim().length() == 0;
	}

	/**
	 * 清理文件
	 */
	public void clearFile(String path) {
		// A null path does nothing, and a path with no existing file is skipped.
		if (path == null) {
			return;
		}
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
	}
}
