/*
 * Wraps a native face-tracking and liveness engine behind a lazily created singleton that loads
 * the native libraries when it is first built. Callers get a detector handle from createDetector,
 * pass it to tracking, sampling, parameter, screen-check and logging calls, and end with
 * releaseDetector. Several native calls return flat maps with string keys, which are unpacked into
 * holder objects through ResultMapper and ValueConverter; missing or unparsable entries fall back
 * to defaults. The error code comes from a map entry, from a native return value or from the
 * native last-error code, depending on the method.
 */
package lansatec.live.api;

import static lansatec.live.api.ValueConverter.toFloat;
import static lansatec.live.api.ValueConverter.toInt;
import static lansatec.live.api.ValueConverter.toLong;

import android.os.Build;
import android.text.TextUtils;

import lansatec.live.define.CwFaceErrcode;

import cn.lansatec.CameraFrame;
import cn.lansatec.CountHolder;
import cn.lansatec.FaceAligned;
import cn.lansatec.FaceQuality;
import cn.lansatec.FaceRect;
import cn.lansatec.HeadPose;
import cn.lansatec.KeyPoints;
import cn.lansatec.LivingImageHolder;
import cn.lansatec.Liveness;
import cn.lansatec.ParamHolder;
import cn.lansatec.Point;
import cn.lansatec.Rect;
import cn.lansatec.ScreenCheckCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 云眼活体检测库
 */
public class LiveDetector {

	/**
	 * Holds the single detector. It is volatile so that a thread which sees it non-null outside
	 * the lock also sees a fully built object whose bridge is already set.
	 */
	static volatile LiveDetector instance = null;
	/**
	 * Bridge to the native engine. Every public method below goes through it, and the handles they
	 * take are the ones cwCreateDetector returns.
	 */
	CwNativeLive nativeLive = null;

	private LiveDetector() {
		// On API level 17 and below, the dependencies are loaded by hand before lansatec_sdk.
		// Keep lansatec_sdk after them.
		if (Build.VERSION.SDK_INT <= 17) {
			System.loadLibrary("log");
			System.loadLibrary("m");
			System.loadLibrary("z");
			System.loadLibrary("c");
			System.loadLibrary("dl");
			System.loadLibrary("stdc++");
			System.loadLibrary("DeepNet");
			System.loadLibrary("DeepNetV2");
		}

		// The bridge is created only after this load returns. A failed load throws
		// UnsatisfiedLinkError out of getInstance and leaves instance null, so a later call tries
		// again.
		System.loadLibrary("lansatec_sdk");
		nativeLive = new CwNativeLive();
	}

	public static LiveDetector getInstance() {
		// The outer check skips locking once the detector exists. The inner check, under the class
		// lock, stops two threads that both saw null from each building a detector and loading the
		// libraries twice.
		if (instance == null) {
			synchronized (LiveDetector.class) {
				if (instance == null) {
					instance = new LiveDetector();
				}
			}
		}
		return instance;
	}

	/**
	 * 校验最佳图像
	 * 
	 * @param instance
	 *            识别实例
	 * @param liveScore
	 *            活体分数
	 * @return 校验结果码，无结果时返回 -1
	 */
	public int verifyBestImage(long instance, ParamHolder liveScore) {
		int ret = -1;
		// The native call returns a map with code and score entries. A null map leaves ret at -1
		// and does not touch liveScore.
		Map<String, Object> resultMap = (Map<String, Object>) nativeLive.cwVerifyBestImg(instance);
		if (resultMap != null) {
			// Missing or unparsable entries fall back to -1 for the code and 0 for the score. For
			// example, code "0" and score "0.93" return 0 and store 0.93 in liveScore, which is
			// optional.
			ret = toInt(resultMap.get("code"), -1);
			float valueF = toFloat(resultMap.get("score"), 0f);

			if (liveScore != null) {
				liveScore.setValue(valueF);
			}
		}
		return ret;
	}

	/**
	 * 创建活体检测实例句柄
	 * 
	 * @param errcode
	 *            错误码
	 * @param liveType
	 *            活体检测类型
	 * @param poseTfLite
	 *            姿态检测模型
	 * @param faceTfLite
	 *            人脸检测模型
	 * @param keyPtRefFa
	 *            关键点模型
	 * @param alignmentPtAlexnetParams
	 *            对齐模型参数
	 * @param silentLiveParams
	 *            静默活体参数
	 * @param occlusionParams
	 *            遮挡检测参数
	 * @param globalCfgJson
	 *            全局配置参数
	 * @param protobuf
	 *            protobuf 模型
	 * @return 检测实例的句柄
	 */
	public long createDetector(CwFaceErrcode errcode, int liveType, String poseTfLite, String faceTfLite, String keyPtRefFa, String alignmentPtAlexnetParams, String silentLiveParams, String occlusionParams, String globalCfgJson, String protobuf) {
		// errcode must be non-null. It receives the native last-error code read right after
		// creation, and the handle is returned whatever that code is, so callers must check
		// errcode.
		long handle = nativeLive.cwCreateDetector(liveType, poseTfLite, faceTfLite, keyPtRefFa, alignmentPtAlexnetParams, silentLiveParams, occlusionParams, globalCfgJson, protobuf);
		errcode.setValue(nativeLive.getLastErrorCode());
		return handle;
	}

	/**
	 * 获取活体采样图像
	 * 
	 * @param instance
	 *            人脸识别的实例句柄
	 * @param num
	 *            采样图像的序号
	 * @param target
	 *            采样图像的输出
	 * @param sample
	 *            图像采样模式
	 * @return 错误码
	 */
	public CwFaceErrcode getLivingImageSample(long instance, int num, LivingImageHolder target, int sample) {
		Map<String, Object> resultMap = (Map<String, Object>) nativeLive.cwGetLivingImageSample(instance, num, sample);
		// The returned code here always comes from the native last-error value, and map contents
		// never change it. target is filled only when a map comes back.
		int ret = nativeLive.getLastErrorCode();
		if (resultMap != null) {
			ResultMapper.fillFrame(resultMap, target);
		}

		return new CwFaceErrcode(ret);
	}

	/**
	 * 输入相机输出的视频帧，进行人脸检测与追踪
	 * 
	 * @param instance
	 *            人脸识别的实例句柄
	 * @param frame
	 *            输入的相机帧图像
	 * @param faces
	 *            人脸检测结果
	 * @param faces_maxnum
	 *            最多检测人脸的个数
	 * @param nFace
	 *            输出的人脸个数
	 * @param to_next_stage
	 *            输出的是否进入下一阶段的标志
	 * @param options
	 *            面部追踪配置参数
	 * @return 错误码
	 */
	public CwFaceErrcode trackFaces(long instance, CameraFrame frame, FaceRect[] faces, int faces_maxnum, CountHolder nFace,
			CountHolder to_next_stage, int options) {
		// Frame fields are passed as separate primitives, with format, angle and mirror reduced to
		// their int values. frame and those three fields must be non-null.
		Map<String, Object> resultMap = (Map<String, Object>) nativeLive.cwFaceDetectTrack(instance, frame.data, frame.width, frame.height, frame.format.getValue(), frame.angle.getValue(), frame.mirror.getValue(), frame.coordMap, frame.stageFlag, frame.timestamp, frame.r, frame.g, frame.b,
				frame.alpha, faces_maxnum, options);

		int ret = nativeLive.getLastErrorCode();
		if (resultMap != null) {
			// When a map comes back, its errcode entry replaces the native last-error code. A map
			// without errcode yields -1.
			ret = toInt(resultMap.get("errcode"), -1);
			nFace.value = toInt(resultMap.get("nFace"), 0);
			to_next_stage.value = toInt(resultMap.get("to_next_stage"), 0);
			// faces must have at least nFace.value slots. Each slot up to that count gets a new
			// FaceRect, and slots beyond it are left as they were.
			for (int i = 0; i < nFace.value; i++) {
				FaceRect rect = new FaceRect();
				faces[i] = rect;

				// Every per-face entry is keyed by this prefix. For example, the x of face 1's
				// rectangle is read from cw_face_1_faceRect.x.
				String mainName = String.format("cw_face_%d", i);
				String keyName, valueName;

				keyName = String.format("%s_%s", mainName, "detected");
				rect.detected = toInt(resultMap.get(keyName), 0);

				keyName = String.format("%s_%s", mainName, "faceId");
				rect.faceId = toInt(resultMap.get(keyName), 0);

				rect.faceRect = new Rect();
				keyName = String.format("%s_%s", mainName, "faceRect.x");
				rect.faceRect.x = toInt(resultMap.get(keyName), 0);
				keyName = String.format("%s_%s", mainName, "faceRect.y");
				rect.faceRect.y = toInt(resultMap.get(keyName), 0);
				keyName = String.format("%s_%s", mainName, "faceRect.width");
				rect.faceRect.width = toInt(resultMap.get(keyName), 0);
				keyName = String.format("%s_%s", mainName, "faceRect.height");
				rect.faceRect.height = toInt(resultMap.get(keyName), 0);

				rect.keyPoints = new KeyPoints();
				keyName = String.format("%s_%s", mainName, "keypt.keyptScore");
				rect.keyPoints.score = toFloat(resultMap.get(keyName), 0);
				keyName = String.format("%s_%s", mainName, "keypt.nkeypt");
				rect.keyPoints.count = toInt(resultMap.get(keyName), 0);
				keyName = String.format("%s_%s", mainName, "keypt.points");
				// Points arrive as one string such as 1.5,2;3,4, which gives the two points
				// (1.5,2) and (3,4). A missing entry becomes empty text and leaves points null.
				valueName = resultMap.get(keyName) == null ? "" : "" + resultMap.get(keyName);
				Point[] keyPts = null;
				if (!TextUtils.isEmpty(valueName)) {
					String[] ps = valueName.split(";");
					if (ps != null && ps.length > 0) {
						keyPts = new Point[ps.length];
						for (int j = 0; j < ps.length; j++) {
							String[] pt = ps[j].split(",");
							float pt_x = toFloat(pt[0], 0f);
							// A piece with no comma keeps its x and gets y 0. Unlike
							// ResultMapper.fillFrame, a single point with no semicolon, such as
							// 5,6, is still parsed into one point.
							float pt_y = toFloat(pt.length > 1 ? pt[1] : null, 0f);
							keyPts[j] = new Point(pt_x, pt_y);
						}
					}
				}
				rect.keyPoints.points = keyPts;

				rect.headPose = new HeadPose();
				keyName = String.format("%s_%s", mainName, "headPose.pitch");
				rect.headPose.pitch = toFloat(resultMap.get(keyName), 0);
				keyName = String.format("%s_%s", mainName, "headPose.roll");
				rect.headPose.roll = toFloat(resultMap.get(keyName), 0);
				keyName = String.format("%s_%s", mainName, "headPose.yaw");
				rect.headPose.yaw = toFloat(resultMap.get(keyName), 0);

				rect.faceAligned = new FaceAligned();
				keyName = String.format("%s_%s", mainName, "faceAligned.nChannels");
				rect.faceAligned.channels = toInt(resultMap.get(keyName), 0);
				keyName = String.format("%s_%s", mainName, "faceAligned.width");
				rect.faceAligned.width = toInt(resultMap.get(keyName), 0);
				keyName = String.format("%s_%s", mainName, "faceAligned.height");
				rect.faceAligned.height = toInt(resultMap.get(keyName), 0);
				keyName = String.format("%s_%s", mainName, "faceAligned.data");
				// The aligned face bytes are used as stored in the map. A missing key gives null,
				// and a value of any other type throws ClassCastException.
				rect.faceAligned.data = (byte[]) resultMap.get(keyName);

				rect.quality = new FaceQuality();
				// Quality keys share the face prefix, so fillQuality reads entries such as
				// cw_face_0_quality.clarity.
				ResultMapper.fillQuality(resultMap, mainName, rect.quality);

				rect.liveness = new Liveness();
				keyName = String.format("%s_%s", mainName, "liveness.timeStamp");
				// The timestamp is parsed as a long and the scores after it as floats, each
				// defaulting to 0 when absent.
				rect.liveness.timeStamp = toLong(resultMap.get(keyName), 0);
				keyName = String.format("%s_%s", mainName, "liveness.video");
				rect.liveness.video = toFloat(resultMap.get(keyName), 0);
				keyName = String.format("%s_%s", mainName, "liveness.paper");
				rect.liveness.paper = toFloat(resultMap.get(keyName), 0);
				keyName = String.format("%s_%s", mainName, "liveness.border");
				rect.liveness.border = toFloat(resultMap.get(keyName), 0);
				keyName = String.format("%s_%s", mainName, "liveness.mask");
				rect.liveness.mask = toFloat(resultMap.get(keyName), 0);
				keyName = String.format("%s_%s", mainName, "liveness.card");
				rect.liveness.card = toFloat(resultMap.get(keyName), 0);
				keyName = String.format("%s_%s", mainName, "liveness.mask3d");
				rect.liveness.mask3d = toFloat(resultMap.get(keyName), 0);
				keyName = String.format("%s_%s", mainName, "liveness.liveness_confidence");
				rect.liveness.livenessConfidence = toFloat(resultMap.get(keyName), 0);
			}
		}

		return new CwFaceErrcode(ret);
	}

	/**
	 * 获取检测算法库的参数值
	 * 
	 * @param instance
	 *            人脸识别的实例句柄
	 * @param param_name
	 *            参数名称
	 * @param param_value
	 *            输出的参数值
	 * @return 成功时返回错误码 0，否则返回 null
	 */
	public CwFaceErrcode getParam(long instance, String param_name, ParamHolder param_value) {
		CwFaceErrcode code = null;
		// Returns null, not an error object, both when param_value is null and when the native
		// read reports a nonzero code. param_value is written only on success.
		if (param_value == null)
			return code;

		float value = nativeLive.cwGetParam(instance, param_name);
		int ret = nativeLive.getLastErrorCode();
		if (ret == 0) {
			param_value.setValue(value);
			code = new CwFaceErrcode(ret);
		}

		return code;
	}

	/**
	 * 屏幕验证
	 * 
	 * @param instance
	 *            人脸识别的实例句柄
	 * @param frames
	 *            输入的验证帧图像
	 * @param callback
	 *            屏幕验证的结果
	 * @return 错误码，句柄无效、帧为空或无结果时返回 null
	 */
	public CwFaceErrcode screenCheck(long instance, List<CameraFrame> frames, ScreenCheckCallback callback) {
		// A zero handle or a null list returns null without calling native code. An empty list
		// still goes through, with count 0.
		if (0L == instance || frames == null)
			return null;

		Map<String, Object> params = new HashMap<String, Object>();
		// Frames are flattened into one map holding count plus 13 keys per frame, each prefixed by
		// its index. Two frames give 27 entries, from 0_data to 1_alpha.
		params.put("count", frames.size());
		for (int i = 0; i < frames.size(); i++) {
			CameraFrame frame = frames.get(i);
			params.put(String.format("%d_%s", i, "data"), frame.data);
			params.put(String.format("%d_%s", i, "width"), frame.width);
			params.put(String.format("%d_%s", i, "height"), frame.height);
			params.put(String.format("%d_%s", i, "format"), frame.format.getValue());
			params.put(String.format("%d_%s", i, "angle"), frame.angle.getValue());
			params.put(String.format("%d_%s", i, "mirror"), frame.mirror.getValue());
			params.put(String.format("%d_%s", i, "coordMap"), frame.coordMap);
			params.put(String.format("%d_%s", i, "stageflag"), frame.stageFlag);
			params.put(String.format("%d_%s", i, "timestamp"), frame.timestamp);
			params.put(String.format("%d_%s", i, "r"), frame.r);
			params.put(String.format("%d_%s", i, "g"), frame.g);
			params.put(String.format("%d_%s", i, "b"), frame.b);
			params.put(String.format("%d_%s", i, "alpha"), frame.alpha);
		}

		@SuppressWarnings("unchecked")
		Map<String, Object> resultMap = (Map<String, Object>) nativeLive.cwScreenCheck(instance, params);
		if (resultMap != null) {
			int errCode = toInt(resultMap.get("errcode"), -1);
			// A check_passed value of 0 or 1 invokes the callback, which must then be non-null.
			// Any other value, including a missing entry read as -1, skips the callback but still
			// returns the errcode entry.
			int isBrush = toInt(resultMap.get("check_passed"), -1);

			if (0 == isBrush)
				callback.onResult(false);
			if (1 == isBrush)
				callback.onResult(true);

			return new CwFaceErrcode(errCode);
		} else {
			return null;
		}

	}

	/**
	 * 获取库版本信息
	 * 
	 * @param hSDK
	 *            人脸识别的实例句柄
	 * @return 库的版本信息
	 */
	public String getVersionInfo(long hSDK) {
		return nativeLive.cwGetVersionInfo(hSDK);
	}

	/**
	 * 获取发送给后台的信息
	 * 
	 * @param hSDK
	 *            人脸识别的实例句柄
	 * @param code
	 *            返回错误码
	 * @return 发送给后台的信息，句柄无效时返回 null
	 */
	public String getInfoToBackend(long hSDK, CwFaceErrcode code) {
		if (0L == hSDK)
			return null;

		String infoStr = nativeLive.cwInfoToTheBackend(hSDK);
		// code is optional. When given, it receives the last-error code read after the info call.
		if (null != code)
			code.setValue(nativeLive.getLastErrorCode());
		return infoStr;
	}

	/**
	 * 设置是否输出日志及保存图片
	 * 
	 * @param hSDK
	 *            人脸识别的实例句柄
	 * @param yesLog
	 *            是否要输出日志，true：输出，false：不输出
	 * @param logPath
	 *            日志文件路径
	 * @param saveimage
	 *            是否要保存图片，true：保存
	 */
	public void setLogging(long hSDK, boolean yesLog, String logPath, boolean saveimage) {
		// yesLog goes both to this handle's logging and image-saving setup and to the bridge's
		// logger switch.
		nativeLive.setLogAndSaveImage(hSDK, yesLog, logPath, saveimage);
		nativeLive.enableLogger(yesLog);
	}

	/**
	 * 设置检测算法库的参数值
	 * 
	 * @param instance
	 *            人脸识别的实例句柄
	 * @param param_name
	 *            参数名称
	 * @param param_value
	 *            参数值
	 * @return 设置结果的错误码，param_value 为空时返回 null
	 */
	public CwFaceErrcode setParam(long instance, String param_name, ParamHolder param_value) {
		if (param_value == null)
			return null;

		// The error code here is cwSetParam's return value, not the native last-error code used by
		// the other setters and getters.
		int ret = nativeLive.cwSetParam(instance, param_name, param_value.getValue());
		return new CwFaceErrcode(ret);
	}

	/**
	 * 销毁人脸识别的实例句柄
	 * 
	 * @param instance
	 *            人脸识别的实例句柄
	 */
	public void releaseDetector(long instance) {
		nativeLive.cwReleaseDetector(instance);
	}

	/**
	 * 重置活体
	 * 
	 * @param instance
	 *            人脸识别的实例句柄
	 */
	public void resetTarget(long instance) {
		nativeLive.resetLivenessTarget(instance);
	}

}
