package lansatec.ocr.api;

import android.os.Build;

import cn.lansatec.HandleHolder;
import cn.lansatec.IdCardData;

import java.util.HashMap;

public class IdCardApi {
	static IdCardApi instance;

	private IdCardApi() {
		// Same load order as the other APIs; on API level 17 and below the dependencies load
		// before lansatec_sdk.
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
	 * 单例模式，获取IdCardApi对象
	 * 
	 * @return
	 */
	public static IdCardApi getInstance() {
		if (instance == null) {
			synchronized (IdCardApi.class) {
				if (instance == null) {
					instance = new IdCardApi();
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
		return CwNativeIdCard.unInit(handleHolder.getHandle());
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
		// A 0 handle from init returns the native last error code.
		long handle = CwNativeIdCard.init(appId, packageName, key, modelPath);
		if (handleHolder != null) {
			handleHolder.setHandle(handle);
			return 0 == handle ? CwNativeIdCard.getLastErrorCode() : 0;
		}
		return -1;
	}

	/**
	 * 进行身份证识别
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
	 * @param side
	 *            0-正面 1-反面
	 * @return 错误码：0：成功，其他失败。
	 */
	public int recogIdCard(HandleHolder handleHolder, byte[] data, int width, int height, int cardCode, int side,
			IdCardData idCardInfo) {
		// the native side flag is 1 for side 0, otherwise 0
		int sideParam = side == 0 ? 1 : 0;
		HashMap<String, Object> recogIdCard = CwNativeIdCard.recogIdCard(handleHolder.getHandle(), data, width, height,
				cardCode, sideParam, true);
		if (recogIdCard != null) {
			// A missing or non-numeric "card_recog_ret" counts as failure (1).
			int errCode = ConvertUtil.toInt(recogIdCard.get("card_recog_ret"), 1);
			if (errCode == 0) {
				// This stores the caller's side value, not the inverted flag passed to the native
				// call.
				idCardInfo.side = side;
				idCardInfo.id = (String) recogIdCard.get("id");
				idCardInfo.name = (String) recogIdCard.get("name");
				idCardInfo.gender = (String) recogIdCard.get("gender");
				idCardInfo.race = (String) recogIdCard.get("race");
				idCardInfo.address = (String) recogIdCard.get("address");
				idCardInfo.birth = (String) recogIdCard.get("birth");
				idCardInfo.province = (String) recogIdCard.get("province");
				idCardInfo.city = (String) recogIdCard.get("city");
				idCardInfo.issuingAuthority = (String) recogIdCard.get("authority");
				idCardInfo.validFrom = (String) recogIdCard.get("validdate1");
				idCardInfo.validTo = (String) recogIdCard.get("validdate2");
				// The face image is optional. A missing width or height parses "null" and throws,
				// so faceImage is assigned only after both sizes and the data cast succeed.
				try {
					int face_image_width = Integer.valueOf("" + recogIdCard.get("face_image_width"));
					int face_image_height = Integer.valueOf("" + recogIdCard.get("face_image_height"));
					byte[] face_image_data = (byte[]) recogIdCard.get("face_image_data");
					idCardInfo.faceImage = new IdCardData.FaceImage();
					idCardInfo.faceImage.width = face_image_width;
					idCardInfo.faceImage.height = face_image_height;
					idCardInfo.faceImage.data = face_image_data;
				} catch (Exception e) {
					// do nothing;
				}
				// Keeps a reference to the caller's input array, so later changes to that array
				// show here.
				idCardInfo.imageData = data;
			}
			return errCode;
		} else {
			// A null native result returns -4 here, whereas BankCardApi returns 1 for the same
			// case.
			return -4;
		}
	}

	/**
	 * 获取版本号
	 * 
	 * @param versionInfo
	 *            版本信息持有者
	 * @return 错误码：0：成功，其他失败。
	 */
	public int readVersion(StringBuilder versionInfo) {
		versionInfo.append(CwNativeIdCard.getVersion());
		return CwNativeIdCard.getLastErrorCode();
	}

}
