/*
 * Runs the ID-card scan screen. onCreate splits the requested output path into a folder and a
 * trimmed-image file name, creates the folder, and starts the ID-card SDK in the background,
 * finishing with the error code if init fails. For the "idcard.front" or "idcard.back" tag,
 * addCustomsView loads an outline asset into a hidden ImageView, and upateClipRegion later sizes,
 * places and shows it relative to the clip frame. detectBorder and recognizeCard time each SDK
 * call. A non-null recognition result goes to showResult, which checks whether the trimmed image
 * is grey and returns the result with image paths and the total time.
 */
package com.zalnemex.orc.sdk.views;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bonree.agent.android.harvest.ActivityInfo;
import com.bonree.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.bonree.agent.android.instrumentation.Instrumented;
import com.intsig.idcardscan.sdk.IDCardScanSDK;
import com.intsig.idcardscan.sdk.ResultData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

@Instrumented
public class UserCardScanActivity extends BaseCardScanActivity {

	private IDCardScanSDK mIDCardScanSDK = null;
	private String mImageFolder = null;
	/**
	 * Passed unchanged to recognize; it is 0 unless the caller sets EXTRA_KEY_COMPLETECARD_IMAGE,
	 * which CardUserUtil does not send.
	 */
	private int mIsJudgeCardFull = 0;
	private String cardImage = null;
	/**
	 * Durations in milliseconds of the last detectBorder and recognize calls, added together for
	 * the reported time.
	 */
	Long decttimeLong = 0L, recogtimeLong = 0L;

	private ImageView imgOutline = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ActivityInfo.startTraceActivity(getClass().getName());
		super.onCreate(savedInstanceState);

		mIDCardScanSDK = new IDCardScanSDK();

		Intent intent = getIntent();
		// 需要存储的文件名／目录 名
		String fileName = intent.getStringExtra("EXTRA_KEY_IMAGE_FILE");
		// 输入参数中保存的图像文件名，决定了将来输出的结果图像的文件名
		if (fileName != null) {
			int pathPos = fileName.lastIndexOf(File.separator);
			// For example "/a/b/x.jpg" gives folder "/a/b" and name "x.jpg"; a separator only at
			// index 0, or no separator at all, leaves mImageFolder null and the SDK file name
			// unset.
			if (pathPos > 0) {
				mImageFolder = fileName.substring(0, pathPos);
				String trimedName = fileName.substring(pathPos + 1);
				mIDCardScanSDK.setSaveTrimImageFileName(trimedName);
			}
		}
		final String appkey = intent.getStringExtra("EXTRA_KEY_APP_KEY");
		mIsJudgeCardFull = intent.getIntExtra("EXTRA_KEY_COMPLETECARD_IMAGE", 0);

		// Creates the folder only when it does not exist yet; recognize is later given this folder
		// for its output images.
		if (!TextUtils.isEmpty(mImageFolder)) {
			File f = new File(mImageFolder);
			if (!f.exists()) {
				f.mkdirs();
			}
		}

		// 初始化SDK
		AsyncTask<String, Integer, Integer> mTask = new AsyncTask<String, Integer, Integer>() {
			@Override
			protected Integer doInBackground(String... arg0) {
				return mIDCardScanSDK.initIDCardScan(getApplicationContext(), appkey);
			}

			@Override
			protected void onPostExecute(Integer result) {
				// Zero means success; any other code becomes both the result code and
				// EXTRA_KEY_RESULT_ERROR_CODE, and the screen closes.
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
		if (mIDCardScanSDK != null) {
			mIDCardScanSDK.release();
		}
		super.onDestroy();
	}

	/** {@inheritDoc} */
	@Override
	public void readIntentExtra(Intent intent) {
		// cardImage drives both outline methods; when it is null, each returns without adding or
		// showing anything.
		cardImage = intent.getStringExtra("EXTRA_KEY_CARD_IMAGE");
	}

	/** {@inheritDoc} */
	@Override
	public void upateClipRegion(int v_w, int v_h, float lf, float tf, float rf, float bf) {
		// Returns early until addCustomsView has created the outline view, and whenever no side
		// tag was given.
		if (imgOutline == null || cardImage == null) {
			return;
		}

		DisplayMetrics dm = getResources().getDisplayMetrics();
		float density = dm.density;

		int wd = dm.widthPixels;
		int hei = dm.heightPixels;

		if ("idcard.front".equals(cardImage)) {
			// 正面照

			int imgWidth = (int) ((rf - lf) * 3 / 5);

			// The front outline is a square three fifths of the clip width; for example lf 100 and
			// rf 600 give 300 px.
			RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(imgWidth, imgWidth);
			lay.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			lay.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

			// Height below the clip bottom plus hei*density*density/100; for example hei 1920, bf
			// 1500 and density 2 give 420 + 76.8, truncated to 496.
			int offBottom = (int) (hei - bf + hei * density / 100 * density);
			lay.bottomMargin = offBottom;

			imgOutline.setLayoutParams(lay);

		} else if ("idcard.back".equals(cardImage)) {
			// 反面照

			int imgWidth = (int) ((rf - lf) * 2 / 5);

			// The back outline is a square two fifths of the clip width, pinned to the top right.
			RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(imgWidth, imgWidth);
			lay.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			lay.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

			int correct = 30;
			// Sits 30 dp below the clip top; for example tf 200 at density 2 gives 260.
			int offTop = (int) (tf + correct * density);
			lay.topMargin = offTop;

			// Reuses correct as half the gap between screen width and v_w; for example wd 1080,
			// v_w 1000, rf 900 and density 2 give a right margin of 1080 - 900 - 40 + 30 = 170.
			correct = (wd - v_w) / 2;
			int offRight = (int) (wd - rf - correct + 15 * density);
			lay.rightMargin = offRight;

			imgOutline.setLayoutParams(lay);

		} else {
			return;
		}

		// Reached only for the two known sides, since any other tag returns first.
		imgOutline.setVisibility(View.VISIBLE);
	}

	/** {@inheritDoc} */
	@Override
	public void addCustomsView(int tipH) throws IOException {

		String imgFile = null;
		// Any other tag returns before super.addCustomsView, so the base views are not added for
		// it either.
		if ("idcard.front".equals(cardImage)) {
			// 正面照
			imgFile = "cui_idc_front.png";

		} else if ("idcard.back".equals(cardImage)) {
			// 反面照
			imgFile = "cui_idc_back.png";

		} else {
			return;
		}

		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inSampleSize = 1;
		Bitmap bmp;
		// try-with-resources closes the asset stream; an IOException from open propagates to the
		// caller as declared.
		try (InputStream outline = getAssets().open(imgFile)) {
			bmp = BitmapFactoryInstrumentation.decodeStream(outline, null, opt);
		}

		imgOutline = new ImageView(this);
		// Stays hidden until upateClipRegion has positioned it.
		imgOutline.setVisibility(View.GONE);

		imgOutline.setImageBitmap(bmp);
		imgOutline.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The picture is rotated 90 degrees, and CENTER_CROP fills the square view.
		imgOutline.setRotation(90);

		// Starting size is a square two fifths of screen width, replaced once upateClipRegion sets
		// new layout params.
		int outlineSize = getResources().getDisplayMetrics().widthPixels * 2 / 5;
		RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(outlineSize, outlineSize);

		rootLayout.addView(imgOutline, lay);

		super.addCustomsView(tipH);
	}

	void showResult(ResultData result) {
		Intent intent = new Intent();
		intent.putExtra("EXTRA_KEY_RESULT_DATA", result);
		Log.i("decttimeLong + recogtimeLong", decttimeLong + recogtimeLong + "");

		// 判断近拍照是否灰度拍摄
		if (result != null && result.getTrimImagePath() != null) {
			String fileName = result.getTrimImagePath();
			try (FileInputStream trimImage = new FileInputStream(fileName)) {
				// No trim image or an IOException leaves EXTRA_KEY_RESULT_GRAY unset, so the
				// caller's default of false applies.
				Bitmap bitmap = BitmapFactoryInstrumentation.decodeStream(trimImage);
				boolean isgray = gray(bitmap);
				// Only set when the trimmed image was read; if there is no trimmed image or an
				// IOException occurs, the key is left out.
				intent.putExtra("EXTRA_KEY_RESULT_GRAY", isgray);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		// Sends the sum as text; for example 35 and 120 become "155ms".
		intent.putExtra("EXTRA_KEY_RESULT_IS_REGANDDECT_TIME", (decttimeLong + recogtimeLong)
				+ "ms");

		intent.putExtra("EXTRA_KEY_RESULT_IS_COMPLETE", result.isComplete());

		// Path extras are added only when non-null, so readers must allow for absent keys.
		if (result.getOriImagePath() != null) {
			intent.putExtra("EXTRA_KEY_RESULT_IMAGE", result.getOriImagePath());
		}
		if (result.getAvatarPath() != null) {
			intent.putExtra("EXTRA_KEY_RESULT_AVATAR", result.getAvatarPath());
		}

		if (result.getIdShotsPath() != null) {
			intent.putExtra("EXTRA_KEY_RESULT_NUMBER_IMAGE", result.getIdShotsPath());
		}
		// CardUserUtil.getCardInfo reads EXTRA_KEY_RESULT_DATA and EXTRA_KEY_RESULT_GRAY from this
		// Intent.
		setResult(RESULT_OK, intent);
		finish();
	}

	/** {@inheritDoc} */
	@Override
	public int[] detectBorder(byte[] data, int width, int height, int left, int top,
			int right, int bottom) {
		// Only the SDK call is timed; its return value, null included, is passed back unchanged.
		long currenttime = System.currentTimeMillis();
		int[] dectInt = mIDCardScanSDK.detectBorder(data, width, height, left, top,
				right, bottom);
		long recogtime = System.currentTimeMillis();
		decttimeLong = recogtime - currenttime;
		Log.i("decttimeLong", decttimeLong + "");
		return dectInt;
	}

	/** {@inheritDoc} */
	@Override
	public int recognizeCard(byte[] data, int width, int height) {
		long currenttime = System.currentTimeMillis();
		ResultData result = mIDCardScanSDK.recognize(data, width, height, mImageFolder,
				mIsJudgeCardFull);
		long recogtime = System.currentTimeMillis();
		recogtimeLong = recogtime - currenttime;
		Log.e("recogtimeLong", recogtimeLong + "");
		// Returns 1 after a result has been sent back, and -1 when recognize gave null.
		int ret = -1;
		if (result != null) {
			ret = 1;
			showResult(result);
		}
		return ret;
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
