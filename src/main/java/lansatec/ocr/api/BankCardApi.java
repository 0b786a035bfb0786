package lansatec.ocr.api;

import android.os.Build;

import cn.lansatec.BankCardData;
import cn.lansatec.HandleHolder;

import java.util.HashMap;

public class BankCardApi {
	static BankCardApi instance;

	private BankCardApi() {
		// On API level 17 and below, the listed system and DeepNet libraries are loaded first, in
		// this order, so they are already present when lansatec_sdk loads.
		if (Build.VERSION.SDK_INT <= 17) {
			System.loadLibrary("log");
			System.loadLibrary("z");
			System.loadLibrary("m");
			System.loadLibrary("stdc++");
			System.loadLibrary("dl");
			System.loadLibrary("c");
			System.loadLibrary("DeepNet");
			System.loadLibrary("DeepNetV2");
		}
		System.loadLibrary("lansatec_sdk");
	}

	/**
	 * 单例模式，获取BankCardApi对象
	 * 
	 * @return
	 */
	public static BankCardApi getInstance() {
		// The instance is built lazily on first call, and the private constructor loads the native
		// libraries at that point.
		if (instance == null) {
			synchronized (BankCardApi.class) {
				if (instance == null) {
					instance = new BankCardApi();
				}
			}
		}
		return instance;
	}

	/**
	 * 释放操作句柄
	 * 
	 * @param handleHolder
	 *            操作句柄持有者
	 * @return 错误码：0：成功，其他失败。
	 */
	public int release(HandleHolder handleHolder) {
		return CwNativeBankCard.unInit(handleHolder.getHandle());
	}

	/**
	 * 创建操作句柄
	 * 
	 * @param handleHolder
	 *            操作句柄持有者
	 * @param appId
	 *            分配的appId
	 * @param packageName
	 *            应用包名
	 * @param key
	 *            签名
	 * @param modelPath
	 *            模型路径
	 * @return 错误码：0：成功，其他失败。
	 */
	public int createHandle(HandleHolder handleHolder, String appId, String packageName, String key, String modelPath) {
		// The handle from init is stored even when it is 0; a 0 handle returns the native last
		// error code.
		long handle = CwNativeBankCard.init(appId, packageName, key, modelPath);
		if (handleHolder != null) {
			handleHolder.setHandle(handle);
			return 0 == handle ? CwNativeBankCard.getLastErrorCode() : 0;
		}
		return -1;
	}

	/**
	 * 进行银行卡识别
	 * 
	 * @param handleHolder
	 *            操作句柄持有者
	 * @param data
	 *            图像数据。
	 * @param width
	 *            图像宽度。
	 * @param height
	 *            图像高度。
	 * @param cardCode
	 *            识别类型码
	 * @param bankCardInfo
	 *            银行卡信息持有者
	 * @return 错误码：0：成功，其他失败。
	 */
	public int recogBankCard(HandleHolder handleHolder, byte[] data, int width, int height, int cardCode,
			BankCardData bankCardInfo) {
		HashMap<String, Object> bankCardResult = CwNativeBankCard.recogBankCard(handleHolder.getHandle(),
				data, width, height, cardCode, false);
		if (bankCardResult != null) {
			// A missing or non-numeric "card_recog_ret" counts as failure (1). Fields are copied
			// only on 0; otherwise bankCardInfo is left as it was.
			int errCode = ConvertUtil.toInt(bankCardResult.get("card_recog_ret"), 1);
			if (errCode == 0) {
				bankCardInfo.bankName = (String) bankCardResult.get("bank_name");
				bankCardInfo.cardName = (String) bankCardResult.get("card_name");
				bankCardInfo.cardCategory = (String) bankCardResult.get("card_type");
				bankCardInfo.cardNumber = (String) bankCardResult.get("card_num");
				bankCardInfo.validDate1 = (String) bankCardResult.get("valid_date_1");
				bankCardInfo.validDate2 = (String) bankCardResult.get("valid_date_2");
			}
			return errCode;
		}
		// A null map from the native side gives the same code as a missing result code.
		return 1;
	}

	/**
	 * 获取版本号
	 * 
	 * @param versionInfo
	 *            版本信息持有者
	 * @return 错误码：0：成功，其他失败。
	 */
	public int readVersion(StringBuilder versionInfo) {
		versionInfo.append(CwNativeBankCard.getVersion());
		// This is the native last error code, read after getVersion.
		return CwNativeBankCard.getLastErrorCode();
	}

}
