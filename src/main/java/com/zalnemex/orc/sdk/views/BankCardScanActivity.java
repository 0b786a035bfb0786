/*
 * Runs the bank-card scan screen on top of BaseCardScanActivity. onCreate reads the options sent
 * by CardBankUtil and starts the recognition engine on a background task; if that init returns a
 * non-zero code, the screen finishes with it. detectBorder keeps the latest detected coordinates
 * in border, and recognizeCard later uses them to crop and save the trimmed image before returning
 * the result through showResult. The engine is released in onDestroy, and the lifecycle overrides
 * call tracing hooks around each stage.
 */
package com.zalnemex.orc.sdk.views;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.bonree.agent.android.harvest.ActivityInfo;
import com.bonree.agent.android.instrumentation.Instrumented;
import com.intsig.ccrengine.CCREngine;

import java.io.FileOutputStream;

@Instrumented
public class BankCardScanActivity extends BaseCardScanActivity {

	boolean needNumberImg = false;
	String needTrimedImg = null;
	String needOriginalImg = null;
	CCREngine mCCREngine;
	/**
	 * Holds the eight values from the last non-null detectBorder call; recognizeCard passes them
	 * to ProcessImage to crop the trimmed image.
	 */
	int[] border = new int[8];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ActivityInfo.startTraceActivity(getClass().getName());
		super.onCreate(savedInstanceState);

		mCCREngine = new CCREngine();
		Intent intent = getIntent();
		needNumberImg = intent.getBooleanExtra("EXTRA_KEY_GET_NUMBER_IMG", false);
		needTrimedImg = intent.getStringExtra("EXTRA_KEY_GET_TRIMED_IMG");
		needOriginalImg = intent.getStringExtra("EXTRA_KEY_GET_ORIGINAL_IMG");
		final String appkey = intent.getStringExtra("EXTRA_KEY_APP_KEY");

		// 初始化SDK
		AsyncTask<String, Integer, Integer> mTask = new AsyncTask<String, Integer, Integer>() {
			@Override
			protected Integer doInBackground(String... arg0) {
				// Runs off the UI thread; the returned code reaches onPostExecute on the UI
				// thread.
				return mCCREngine.init(getApplicationContext(), appkey);
			}

			@Override
			protected void onPostExecute(Integer result) {
				// Zero means success and leaves the screen open; any other code becomes both the
				// activity result code and EXTRA_KEY_RESULT_ERROR_CODE.
				if (result != 0) {
					Intent intent = new Intent();
					intent.putExtra("EXTRA_KEY_RESULT_ERROR_CODE", result);
					setResult(result, intent);
					finish();
				}
			}
		};
		mTask.execute(appkey);
		ActivityInfo.endTraceActivity(getClass().getName());
	}

	@Override
	protected void onDestroy() {
		mCCREngine.release();
		super.onDestroy();
	}

	void showResult(CCREngine.ResultData ret, byte[] preview, int w, int h, long time, Bitmap numBmp) {
		// CardBankUtil.getCardInfo reads EXTRA_KEY_RESULT from this Intent, which is returned with
		// RESULT_OK before the screen closes.
		Intent intent = new Intent();
		intent.putExtra("EXTRA_KEY_RESULT", ret);
		intent.putExtra("EXTRA_KEY_GET_NUMBER_IMG", numBmp);
		intent.putExtra("EXTRA_KEY_TIME", time);
		setResult(RESULT_OK, intent);
		finish();
	}

	/** {@inheritDoc} */
	@Override
	public int[] detectBorder(byte[] data, int width, int height, int left, int top,
			int right, int bottom) {
		int[] detected = mCCREngine.detectBorder(data, width, height, left, top, right, bottom);
		// A null detection leaves border holding the values from an earlier frame instead of
		// clearing it.
		if (detected != null) {
			for (int i = 0; i < 8; i++) {
				border[i] = detected[i];
			}
		}
		return detected;
	}

	/** {@inheritDoc} */
	@Override
	public int recognizeCard(byte[] data, int width, int height) {
		long startTime = System.currentTimeMillis();
		CCREngine.ResultData ret = mCCREngine.recognize(data, width, height);
		long endTime = System.currentTimeMillis();
		// A positive code means a card was read; on any other code nothing is saved or sent, and
		// only the code is returned.
		if (ret.getCode() > 0) {
			if (!TextUtils.isEmpty(needOriginalImg)) {
				try (FileOutputStream original = new FileOutputStream(needOriginalImg)) {
					// The preview frame is NV21, so the whole frame is compressed straight to JPEG
					// at quality 80.
					YuvImage image = new YuvImage(data, ImageFormat.NV21, width, height,
							null);
					image.compressToJpeg(new Rect(0, 0, width, height), 80, original);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (!TextUtils.isEmpty(needTrimedImg) && border != null) {
				try {
					makePath(needTrimedImg);
					Bitmap bmp = mCCREngine.ProcessImage(data, width, height, border,
							ret.getRotateAngle());
					if (bmp != null) {
						try (FileOutputStream trimed = new FileOutputStream(needTrimedImg)) {
							bmp.compress(Bitmap.CompressFormat.JPEG, 80, trimed);
						}
						// The bitmap is only needed to write the file, so it is recycled right
						// after.
						bmp.recycle();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			Bitmap numBmp = null;
			if (needNumberImg) {
				// Crops the card-number area at the same rotation angle; CardBankUtil always sends
				// false for this option, so it stays off when the scan is started through it.
				numBmp = mCCREngine.ProcessImage(data, width, height, ret.getCardNumPos(),
						ret.getRotateAngle());
			}
			showResult(ret, data, width, height, (endTime - startTime) * 2, numBmp);
		}
		// The code is returned even after showResult has already called finish.
		return ret.getCode();
	}

	@Override
	public void finish() {
		super.finish();
		ActivityInfo.finishActivity(getClass().getName());
	}

	@Override
	public void onPause() {
		ActivityInfo.pauseActivity(getClass().getName());
		super.onPause();
	}

	@Override
	public void onResume() {
		ActivityInfo.resumeActivity(getClass().getName(), getClass().getName());
		super.onResume();
		ActivityInfo.endResumeTrace(getClass().getName());
	}

	@Override
	public void onStart() {
		ActivityInfo.onStartTrace(getClass().getSimpleName());
		super.onStart();
		ActivityInfo.endStartTrace(getClass().getSimpleName());

	}

	@Override
	public void onStop() {
		super.onStop();
		ActivityInfo.stopActivity();
	}
}
