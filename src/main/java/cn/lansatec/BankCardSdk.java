/*
 * Wraps the native bank card recognizer in BankCardApi around one handle: create copies the model
 * assets into app storage and opens the handle, recognize passes card images through it, and
 * destroy releases it. Without a handle, recognize and destroy only report an error. Failures go
 * to the optional CardListener with 4 as the first argument.
 */
package cn.lansatec;

import android.content.Context;

import lansatec.ocr.api.BankCardApi;

import cn.lansatec.sdk.entity.ocr.BankCardInfo;
import cn.lansatec.sdk.entity.ocr.CardInfo;
import cn.lansatec.util.assets.AssetsUtil;

import java.io.File;

public class BankCardSdk {
	String modelDir = "bank_card_models";

	private static final int ERROR_CODE = -1;

	private long handle;
	private CardListener listener;

	private void notifyError(int errorCode, String apiName, String extra) {
		if (listener != null) {
			listener.onError(4, errorCode, apiName, extra);
		}
	}

	/**
	 * 初始化
	 * 
	 * @param context
	 *            上下文。
	 * @param appId
	 *            分配的appId。
	 * @param key
	 *            签名。
	 * @return
	 */
	public int create(Context context, String appId, String key) {
		String internalPath = context.getFilesDir().getAbsolutePath() + File.separator;
		AssetsUtil.copyAsset(context, modelDir, internalPath);
		if (0 != handle) {
			// destroy also clears the listener, so a listener set before a repeated create is
			// lost.
			destroy();
		}
		HandleHolder handleHolder = new HandleHolder();
		BankCardApi bankCard = BankCardApi.getInstance();
		String modelPath = internalPath + modelDir;

		// 创建句柄
		int ret = bankCard.createHandle(handleHolder, appId, context.getPackageName(), key, modelPath);
		if (ret != 0) {
			// On failure handle stays 0, since it was 0 or was just destroyed, so later calls
			// report a missing handle.
			notifyError(ret, "cwCreateHandle", "createBankCardRecog");
		} else {
			handle = handleHolder.getHandle();
			// A 0 handle that createHandle still reports as 0 is caught here as -1, without
			// notifying the listener.
			ret = 0 == handle ? ERROR_CODE : 0;
		}
		return ret;
	}

	/**
	 * 提交银行卡信息进行校验识别
	 * 
	 * @param cardInfo
	 * @return
	 */
	public BankCardInfo recognize(CardInfo cardInfo) {
		if (0 == handle) {
			notifyError(ERROR_CODE, "cwRecogBacnkCard", "NULL");
		} else {
			HandleHolder handleHolder = new HandleHolder();
			handleHolder.setHandle(handle);
			BankCardData bankCardData = new BankCardData();

			// 调用识别接口
			int ret = BankCardApi.getInstance().recogBankCard(handleHolder, cardInfo.getCardData(),
					cardInfo.getCardWidth(), cardInfo.getCardHeight(), 1, bankCardData);

			return new BankCardInfo(bankCardData, ret, cardInfo.getCardData());
		}
		return null;
	}

	/**
	 * 获取版本号
	 * 
	 * @return String类型
	 */
	public String getVersion() {
		StringBuilder modelVersion = new StringBuilder();
		// Needs no handle; a nonzero native last error code gives an empty string.
		int result = BankCardApi.getInstance().readVersion(modelVersion);
		if (result == 0) {
			return modelVersion.toString();
		}
		return "";
	}

	/**
	 * 设置相应监听器，如果设置为null，表示不需要相应的监听器。
	 * 
	 * @param listener
	 *            监听器
	 */
	public void setListener(CardListener listener) {
		this.listener = listener;
	}

	/**
	 * 释放操作句柄
	 * 
	 * @return true or false： 是否成功
	 */
	public boolean destroy() {
		if (0 == handle) {
			notifyError(ERROR_CODE, "cwCreateHandle", "NULL");
		} else {
			HandleHolder handleHolder = new HandleHolder();
			handleHolder.setHandle(handle);

			int ret = BankCardApi.getInstance().release(handleHolder);
			// handle and listener are cleared whatever release returns.
			handle = 0;
			setListener(null);
			if (0 == ret)
				return true;
		}
		return false;
	}

	/**
	 * 获取句柄
	 * 
	 * @return
	 */
	public final long getHandle() {
		return handle;
	}

}
