package lansatec.ocr.api;

import android.os.Build;

import cn.lansatec.CaptureCallback;
import cn.lansatec.HandleHolder;
import cn.lansatec.IntHolder;
import cn.lansatec.QualityCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

public class CardFrontApi {
	static CardFrontApi instance;

	private CardFrontApi() {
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
	 * 单例模式，获取CardFrontApi对象
	 * 
	 * @return
	 */
	public static CardFrontApi getInstance() {
		if (instance == null) {
			synchronized (CardFrontApi.class) {
				if (instance == null) {
					instance = new CardFrontApi();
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
		return CwNativeCardFront.destroyCardHandle(handleHolder.getHandle());
	}

	/**
	 * 设置检测卡类型
	 * 
	 * @param handleHolder
	 *            操作句柄持有者
	 * @param captureCallback
	 *            提供卡类型
	 * @return 错误码：0：成功，其他失败。
	 */
	public int setCardType(HandleHolder handleHolder, CaptureCallback captureCallback) {
		// The card type is read from the callback on every call, so changing it takes effect on
		// the next setCardType.
		int cardType = captureCallback.getCardType();
		return CwNativeCardFront.setCardType(handleHolder.getHandle(), cardType);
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
		// Unlike the other createHandle methods, this returns the native last error code, and the
		// handle is stored whatever that code is.
		long handle = CwNativeCardFront.createCardHandle(appId, packageName, key, modelPath);
		if (handleHolder != null) {
			handleHolder.setHandle(handle);
		}
		return CwNativeCardFront.getLastErrorCode();
	}

	/**
	 * 识别一帧。
	 * 
	 * @param imageData
	 *            图像数据。
	 * @param imageWidth
	 *            图像宽度。
	 * @param imageHeight
	 *            图像高度。
	 * @param imageFormat
	 *            图像格式
	 * @param imageAngle
	 *            图像方向
	 * @param imageMirror
	 *            图像镜像
	 * @param minSize
	 *            最小尺寸
	 * @param maxSize
	 *            最大尺寸
	 * @param cardWidth
	 *            卡图像宽度
	 * @param cardHeight
	 *            卡图像高度
	 * @param cardImageData
	 *            卡图像数据
	 * @param qualityCallback
	 *            照片质量分回调
	 * @return 错误码，无识别结果时返回-1。
	 */
	@SuppressWarnings("unchecked")
	public int detectCard(HandleHolder handleHolder, byte[] imageData, int imageWidth, int imageHeight, int imageFormat,
			int imageAngle, int imageMirror, int minSize, int maxSize, ByteArrayOutputStream cardImageData,
			IntHolder cardWidth, IntHolder cardHeight, QualityCallback qualityCallback,
			ByteArrayOutputStream faceImageData, IntHolder faceWidth, IntHolder faceHeight) throws IOException {
		Map<String, Object> ret = (Map<String, Object>) CwNativeCardFront.detectCard(handleHolder.getHandle(),
				imageData, imageWidth, imageHeight, imageFormat, imageAngle, imageMirror, minSize, maxSize);
		// A null result means no recognition result, reported as -1.
		if (ret == null) {
			return -1;
		}

		// A missing result defaults to -1, a missing quality score to 0, and missing sizes to 0.
		int result = ConvertUtil.toInt(ret.get("result"), -1);
		float quality_score = ConvertUtil.toFloat(ret.get("quality_score"), 0);
		byte[] card_data = (byte[]) ret.get("card_data");
		int card_width = ConvertUtil.toInt(ret.get("card_width"), 0);
		int card_height = ConvertUtil.toInt(ret.get("card_height"), 0);
		byte[] face_data = (byte[]) ret.get("face_data");
		int face_width = ConvertUtil.toInt(ret.get("face_width"), 0);
		// The key must match the map's key exactly as spelled here; any mismatch yields null and
		// the height silently becomes 0.
		int face_height = ConvertUtil.toInt(ret.get("face_heitht"), 0);
		// The quality callback fires for every non-null result, including failures, and before the
		// image outputs are written.
		qualityCallback.onQuality(quality_score);
		// The output streams are appended to, not reset, so callers must reset them or pass fresh
		// ones for each frame. Width and height change only when matching data is present.
		if (card_data != null) {
			cardImageData.write(card_data);
			cardWidth.setValue(card_width);
			cardHeight.setValue(card_height);
		}
		if (face_data != null) {
			faceImageData.write(face_data);
			faceWidth.setValue(face_width);
			faceHeight.setValue(face_height);
		}
		return result;
	}

	/**
	 * 获取版本号
	 * 
	 * @param versionInfo
	 *            版本信息持有者
	 * @return 错误码：0：成功，其他失败。
	 */
	public int readVersion(StringBuilder versionInfo) {
		versionInfo.append(CwNativeCardFront.getVersion());
		return CwNativeCardFront.getLastErrorCode();
	}

}
