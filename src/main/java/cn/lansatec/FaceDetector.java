/*
 * Drives a native face tracking and liveness detector through LiveDetector. start copies the model
 * assets, creates the handle and launches a worker thread; pushFrame queues camera frames, and the
 * worker takes them one at a time, runs detect and reports faces to the FaceListener. Frames are
 * only queued and processed while running is true, which start does not set. destroy stops and
 * joins the worker before releasing the handle. Most other methods are thin calls guarded by the
 * handle: without one they send code 20009 to the state listener and return null, false, -1 or an
 * empty string.
 */
package cn.lansatec;

import android.content.Context;
import android.text.TextUtils;

import lansatec.live.api.LiveDetector;
import lansatec.live.define.CwFaceErrcode;
import lansatec.live.define.CwImageAngle;
import lansatec.live.define.CwImageFormat;
import lansatec.live.define.CwImageMirror;

import cn.lansatec.sdk.entity.live.FaceDetectFrame;
import cn.lansatec.sdk.entity.live.FaceInfo;
import cn.lansatec.sdk.entity.live.FaceLivingImg;
import cn.lansatec.util.ImgUtil;
import cn.lansatec.util.LoggerUtil;
import cn.lansatec.util.assets.AssetsUtil;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class FaceDetector {
	public static final int STATUS_IDLE = 0;
	/**
	 * In this class each error callback passes STATUS_ACTIVE as its first argument.
	 */
	public static final int STATUS_ACTIVE = 1;
	private static final String TAG = "FaceDetectSdk";
	private static final String MODEL_DIR = "live_models_7_0_5_20210702";
	/**
	 * Paths relative to the files directory; start prefixes each one after copying MODEL_DIR
	 * there.
	 */
	private static final String FACE_DETECTOR_MODEL = MODEL_DIR + File.separator + "faceDetector3_27_dpn";
	private static final String FACE_ANALYZE_MODEL = MODEL_DIR + File.separator + "faceanalyze_20210118_quality63.dpn";
	private static final String LIVENESS_MODEL = MODEL_DIR + File.separator + "liveness210414_attack119.dpn";
	private static final String KEYPT_DETECT_MODEL = MODEL_DIR + File.separator + "keypt_detect_model_sdm_9pts.bin";
	private static final String KEYPT_TRACK_MODEL = MODEL_DIR + File.separator + "keypt_track_model_sdm_9pts.bin";

	private long handle;
	private FaceListener faceListener;
	private CardListener stateListener;
	private Thread workerThread;
	/**
	 * volatile since it is set from the caller's thread and read by the worker and by pushFrame.
	 */
	private volatile boolean running;
	/**
	 * Filled by pushFrame and drained by the worker, which clears it after each detection.
	 */
	private final PriorityBlockingQueue<FaceDetectFrame> frameQueue = new PriorityBlockingQueue<>();

	/**
	 * Atomic because pushFrame may run on any thread; detectCount and startTime feed the worker's
	 * once-a-second rate log.
	 */
	private final AtomicInteger frameCount = new AtomicInteger();
	private int detectCount;
	private long startTime;

	/**
	 * 设置人脸检测结果监听器，如果设置为null，无检测结果回调
	 * 
	 * @param faceListener
	 */
	public void setFaceListener(FaceListener faceListener) {
		this.faceListener = faceListener;
	}

	/**
	 * 设置错误回调监听器
	 * 
	 * @param stateListener
	 */
	public void setStateListener(CardListener stateListener) {
		this.stateListener = stateListener;
	}

	/**
	 * 对相机帧数据进行人脸检测跟踪。
	 * 
	 * @param handle
	 *            操作句柄。
	 * @param imageData
	 *            输入帧数据。
	 * @param timestamp
	 *            时间戳。
	 * @param imageWidth
	 *            图像宽度。
	 * @param imageHeight
	 *            图像高度。
	 * @param imageFormat
	 *            图像格式定义请参考CwImageFormat。
	 * @param imageAngle
	 *            图像方向参考CwImageAngle。
	 * @param imageMirror
	 *            图像镜像，参考CwImageMirror。
	 * @param ops
	 *            （input）检测选项。
	 * @param requestStage
	 *            （input）当前所处的流程(检测人脸步骤)
	 * @param maxFaceNum 最多检测的人脸数
	 * @return 成功返回0；其他失败码，详见CwFaceErrcode。
	 */
	public int detect(long handle, byte[] imageData, long timestamp, int imageWidth, int imageHeight, int imageFormat,
			int imageAngle, int imageMirror, int ops, int requestStage,int maxFaceNum) {
		// Checks run in order, each returning before any native call: missing handle 20009, null
		// data 20000, wrong size 20001.
		if (0 == handle) {
			notifyError(20009, "cwFaceDetect", "NULL");
			return 20009;
		}
		if (imageData == null) {
			notifyError(20000, "cwFaceDetect", "NULL");
			return 20000;
		}
		// unknown formats are not size-checked
		boolean checkFlag = true;
		switch (imageFormat) {
		case 0:
			// Expected bytes per pixel: 1 for format 0, 3 for 1, 4 for 2, 1.5 for 3 to 5; a
			// 640x480 frame in format 3 must be exactly 640*480*3/2 = 460800 bytes.
			if (imageData.length != (imageWidth * imageHeight))
				checkFlag = false;
			break;
		case 1:
			if (imageData.length != (imageWidth * imageHeight) * 3)
				checkFlag = false;
			break;
		case 2:
			if (imageData.length != (imageWidth * imageHeight) * 4)
				checkFlag = false;
			break;
		case 3:
		case 4:
		case 5:
			if (imageData.length != (imageWidth * imageHeight) * 3 / 2)
				checkFlag = false;
			break;
		default:
			break;
		}

		if (!checkFlag) {
			notifyError(20001, "cwFaceDetect", "NULL");
			return 20001;
		}
		CameraFrame frame = new CameraFrame();
		frame.format = new CwImageFormat(imageFormat);
		frame.mirror = new CwImageMirror(imageMirror);
		frame.angle = new CwImageAngle(imageAngle);
		frame.width = imageWidth;
		frame.height = imageHeight;
		frame.data = imageData;
		frame.dataLength = imageData.length;
		frame.ops = 0;
		frame.stageFlag = requestStage;
		frame.timestamp = timestamp;

		// maxFaceNum sets the capacity of the face output array. A value of 0 gives an empty array,
		// and a negative value throws NegativeArraySizeException.
		FaceRect[] faceRect = new FaceRect[maxFaceNum];
		CountHolder faceCountHolder = new CountHolder(0);
		CountHolder toStageHolder = new CountHolder(0);
		// trackFaces fills faceRect and writes the face count and the next stage into the two
		// holders.
		CwFaceErrcode errcode = LiveDetector.getInstance().trackFaces(handle, frame, faceRect,
				faceRect.length, faceCountHolder, toStageHolder, ops);
		LoggerUtil.i("cm_cwFaceDetectTrack", "face=" + faceCountHolder.getCount() + " err=" + errcode.getValue()
				+ " to_next_stage = " + toStageHolder.getCount());

		FaceInfo[] faceInfos = null;
		// No faces leaves faceInfos null, not empty; only the first faceCount rectangles are
		// wrapped.
		if (faceCountHolder.getCount() > 0) {
			faceInfos = new FaceInfo[faceCountHolder.getCount()];
			for (int i = 0; i < faceCountHolder.getCount(); i++) {
				faceInfos[i] = new FaceInfo(faceRect[i]);
			}
		}
		FaceDetectFrame detectFrame = new FaceDetectFrame(imageData, imageData.length, imageWidth, imageHeight, imageMirror,
				imageFormat, imageAngle, ops, requestStage, maxFaceNum);
		// Called for every frame that reaches trackFaces, with the error code alongside, so
		// listeners must check errCode.
		notifyFaces(toStageHolder.getCount(), errcode.getValue(), faceCountHolder.getCount(), faceInfos, detectFrame);
		return errcode.getValue();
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
	public int start(Context context, String appId, String key) {
		String internalPath = context.getFilesDir().getAbsolutePath() + File.separator;
		AssetsUtil.copyAsset(context, MODEL_DIR, internalPath);
		// destroy also stops the old worker and clears both listeners, so set listeners after
		// start.
		if (0 != handle)
			destroy();

		// 模型路径
		String faceDetectModel = internalPath + FACE_DETECTOR_MODEL;
		String faceAnalyzeModel = internalPath + FACE_ANALYZE_MODEL;
		String livenessModel = internalPath + LIVENESS_MODEL;
		String keyptDetectModel = internalPath + KEYPT_DETECT_MODEL;
		String keyptTrackModel = internalPath + KEYPT_TRACK_MODEL;

		CwFaceErrcode errcode = new CwFaceErrcode();
		handle = LiveDetector.getInstance().createDetector(errcode, 0, appId, context.getPackageName(), key,
				faceDetectModel, keyptDetectModel, keyptTrackModel, faceAnalyzeModel, livenessModel);
		LoggerUtil.w("cm_init",
				0 == handle ? String.format("cwErrCode(%d)", errcode.getValue()) : "success");

		// Failure is a 0 handle or a nonzero errcode; in the latter case handle keeps the returned
		// value and no worker starts.
		if (0 == handle || errcode.getValue() != 0) {
			notifyError(errcode.getValue(), "cwCreateHandle", "cwCreateDetector");
			return errcode.getValue();
		} else {
			// The worker starts idle and processes nothing until setRunning(true).
			workerThread = new Thread(new FrameWorker(), "cwFaceDetect");
			workerThread.start();
			return 0;
		}
	}

	/**
	 * 设置配置参数
	 * 
	 * @param key
	 *            需要设置的配置项键值。
	 * @param value
	 *            配置项取值。
	 * @return
	 */
	public int setParam(String key, float value) {
		if (0 == handle) {
			notifyError(20009, "cwSetParams", "NULL");
		} else {
			CwFaceErrcode errcode = LiveDetector.getInstance().setParam(handle, key, new ParamHolder(value));
			// Returns the native code, 0 on success; -1 stands for a missing handle or a null
			// errcode.
			if (errcode == null || errcode.getValue() != 0) {
				notifyError(errcode == null ? -1 : errcode.getValue(), "cwSetParams", "cwSetParam");
				if (errcode != null) {
					return errcode.getValue();
				}
			} else {
				return errcode.getValue();
			}
		}
		return -1;
	}

	/**
	 * 对多帧图像进行屏幕检测，返回检测结果。
	 * 
	 * @param frames
	 *            相机连续帧数据。
	 * @param callback
	 *            屏幕攻击检测结果回调函数。
	 * @return 错误码。
	 */
	public CwFaceErrcode screenCheck(List<CameraFrame> frames, ScreenCheckCallback callback) {
		if (0 == handle) {
			notifyError(20009, "cwScreenCheck", "");
		} else {
			// Returns null when there is no handle, otherwise the LiveDetector result.
			return LiveDetector.getInstance().screenCheck(handle, frames, callback);
		}
		return null;
	}

	/**
	 * 获取活体成像的信息。
	 * 
	 * @param index
	 *            样本索引。
	 * @param which
	 *            样本类型。
	 * @return
	 */
	public FaceLivingImg getLivingImage(int index, int which) {
		if (0 == handle) {
			notifyError(20009, "cwFaceDetect", "NULL");
			return null;
		}

		LivingImageHolder livingImage = new LivingImageHolder();
		CwFaceErrcode errcode = LiveDetector.getInstance().getLivingImageSample(handle, index, livingImage, which);
		// A nonzero code or a sample with null data both give null; only the first notifies the
		// listener.
		if (errcode.getValue() != 0) {
			notifyError(errcode.getValue(), "cwGetLivingImageSample", "NULL");
		} else {
			if (livingImage.data != null) {
				return new FaceLivingImg(livingImage);
			}
		}

		return null;
	}

	/**
	 * 获取配置参数
	 * 
	 * @param key
	 *            需要获取的配置项键值。
	 * @return
	 */
	public Float getParam(String key) {
		if (0 == handle) {
			notifyError(20009, "cwGetParams", "NULL");
		} else {
			ParamHolder holder = new ParamHolder();
			CwFaceErrcode errcode = LiveDetector.getInstance().getParam(handle, key, holder);
			if (errcode == null || errcode.getValue() != 0) {
				notifyError(errcode == null ? -1 : errcode.getValue(), "cwGetParams", "cwGetParam");
			} else {
				// null means no handle or a failed read, so unboxing the result needs a null
				// check.
				return holder.getValue();
			}
		}
		return null;
	}

	/**
	 * 获取当前SDK版本信息。
	 * 
	 * @return
	 */
	public String getVersion() {
		if (0 == handle) {
			notifyError(20009, "cwGetVersion", "");
		} else {
			// No handle gives null here, while getBackendInfo gives an empty string.
			return LiveDetector.getInstance().getVersionInfo(handle);
		}
		return null;
	}

	/**
	 * 获取回传信息信息。
	 * 
	 * @param errCode
	 *            错误信息。
	 * @return
	 */
	public String getBackendInfo(CwFaceErrcode errCode) {
		if (0 == handle) {
			notifyError(20009, "cwInfoToTheBackend", "");
		} else {
			return LiveDetector.getInstance().getInfoToBackend(handle, errCode);
		}
		return "";
	}

	/**
	 * 设置运行状态
	 * 
	 * @param running
	 */
	public void setRunning(boolean running) {
		this.running = running;
	}

	/**
	 * 释放操作句柄
	 */
	public boolean destroy() {
		// The worker is stopped, interrupted and waited for before the native handle is released,
		// so a detection in progress finishes with the handle first.
		this.setRunning(false);
		if (workerThread != null) {
			workerThread.interrupt();
			try {
				workerThread.join();
			} catch (InterruptedException e) {
				// Restores the caller's interrupt flag; the handle is still released below.
				Thread.currentThread().interrupt();
			}
		}
		if (0 == handle) {
			notifyError(20009, "cwDestroyHandle", "NULL");
		} else {
			LiveDetector.getInstance().releaseDetector(this.handle);
			// Listeners are cleared only when a handle was actually released.
			this.handle = 0;
			this.setFaceListener(null);
			this.setStateListener(null);
			return true;
		}
		return false;
	}

	/**
	 * 设置log保存路径
	 * 
	 * @param dir
	 *            log保存路径
	 */
	public boolean setLogDir(String dir) {
		// The directory is created before the handle check, so it may exist even when false is
		// returned; a failed mkdirs returns false without notifying, and an empty dir skips
		// creation but still reaches setLogging.
		if (!TextUtils.isEmpty(dir)) {
			File f = new File(dir);
			if (!f.exists()) {
				boolean mkdirs = f.mkdirs();
				if (!mkdirs) {
					return false;
				}
			}
		}
		if (0 == handle) {
			notifyError(20009, "cwSetLog", "");
		} else {
			LiveDetector.getInstance().setLogging(handle, true, dir, true);
			return true;
		}
		return false;

	}

	/**
	 * 重置活体目标框
	 * 
	 */
	public boolean resetLivenessTarget() {
		if (0 == handle) {
			notifyError(20009, "cwResetLivenessTarget", "");
		} else {
			LiveDetector.getInstance().resetTarget(handle);
			return true;
		}
		return false;
	}

	/**
	 * 根据条件选取最佳帧
	 * 
	 * @return 是否选取到最佳帧
	 */
	public boolean verifyBestFace() {
		if (0 == handle) {
			notifyError(20009, "cwVerifyBestFace", "");
		} else {
			ParamHolder holder = new ParamHolder();
			int verifyBestFaceResult = LiveDetector.getInstance().verifyBestImage(handle, holder);
			// True only when verifyBestImage returns 0.
			if (verifyBestFaceResult == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 向人脸检测线程添加Frame
	 * 
	 * @param frame
	 */
	public void pushFrame(FaceDetectFrame frame) {
		// Frames pushed while stopped, before start or after destroy are dropped, and any backlog
		// is cleared.
		if (!running || workerThread == null || frame == null) {
			frameQueue.clear();
			return;
		}
		// Set by the first pushed frame, then reset by the worker each time it logs.
		if (0 == startTime) {
			startTime = System.currentTimeMillis();
		}
		frameCount.incrementAndGet();
		frameQueue.put(frame);
	}

	private void notifyError(int errorCode, String apiName, String extra) {
		if (stateListener != null) {
			stateListener.onError(STATUS_ACTIVE, errorCode, apiName, extra);
		}
	}

	private void notifyFaces(int toNextStage, int errCode, int faceCount, FaceInfo[] faces,
			FaceDetectFrame cameraFrame) {
		if (faceListener != null) {
			faceListener.onFaces(toNextStage, errCode, faceCount, faces, cameraFrame);
		}
	}

	private class FrameWorker implements Runnable {
		@Override
		public void run() {
			// The loop ends once this thread is interrupted, as destroy does; while running is
			// false it goes straight back to this check without taking frames.
			while (!workerThread.isInterrupted()) {
				if (!running) {
					continue;
				}
				try {
					// Blocks until a frame arrives; an interrupt from destroy ends the wait with
					// InterruptedException.
					FaceDetectFrame data = frameQueue.take();
					// Frames with format -1 are converted with ImgUtil.YV12toNV21 and then
					// detected as format 5.
					if (data.getFormat() == -1) {
						data.setFormat(5);
						data.setData(ImgUtil.YV12toNV21(data.getData(), data.getWidth(), data.getHeight()));
					}
					// getMaxFaceNum sizes the face output array.
					detect(handle, data.getData(), data.getTimestamp(), data.getWidth(), data.getHeight(),
							data.getFormat(), data.getAngle(), data.getMirror(), data.getOps(), data.getStage(),
							data.getMaxFaceNum());
					detectCount++;
					// After more than 1000 ms, pushes and detections in that window are logged and
					// both counts restart; 30 pushes and 12 detections over 1.2 s log 30 and 12.
					if (System.currentTimeMillis() - startTime > 1000) {
						LoggerUtil.i(TAG, String.format(Locale.CHINA, "每秒推帧率：%d，每秒检测帧率：%d", frameCount.getAndSet(0), detectCount));
						startTime = System.currentTimeMillis();
						detectCount = 0;
					}
					// Frames pushed during the detection are discarded rather than processed in
					// turn.
					frameQueue.clear();
				} catch (InterruptedException e) {
					// keep the interrupt so the loop ends
					Thread.currentThread().interrupt();
				}
			}
		}
	}
}
