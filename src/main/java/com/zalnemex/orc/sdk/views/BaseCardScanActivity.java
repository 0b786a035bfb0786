package com.zalnemex.orc.sdk.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

/**
 * The camera scan screen of the card scanners. It shows the preview with a card box and the tips
 * the launch Intent carries, hands each preview frame to detectBorder and, once a border is found,
 * to recognizeCard, and ends the scan as cancelled on timeout or close.
 */
public abstract class BaseCardScanActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {
	/** Width : height of an ID-1 card (bank and ID cards). */
	private static final float CARD_ASPECT = 85.6f / 54f;

	protected RelativeLayout rootLayout;
	private SurfaceView previewView;
	private ClipView clipView;
	private Camera camera;
	private SurfaceHolder surfaceHolder;
	private int previewWidth;
	private int previewHeight;
	private boolean recognized = false;

	private int colorNormal;
	private int colorMatch;
	private double graySatur;
	private double grayRatio;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable timeoutTask = new Runnable() {
		@Override
		public void run() {
			cancelScan();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		colorNormal = intent.getIntExtra("EXTRA_KEY_COLOR_NORMAL", Color.WHITE);
		colorMatch = intent.getIntExtra("EXTRA_KEY_COLOR_MATCH", Color.GREEN);
		int colorFont = intent.getIntExtra("EXTRA_KEY_COLOR_FONT", Color.YELLOW);
		int fontSize = intent.getIntExtra("EXTRA_KEY_FONT_SIZE", 16);
		int timeout = intent.getIntExtra("EXTRA_KEY_TIMEOUT", 0);
		graySatur = intent.getDoubleExtra("EXTRA_KEY_GRAY_SATUR", 0.1);
		grayRatio = intent.getDoubleExtra("EXTRA_KEY_GRAY_RATIO", 0.99);
		readIntentExtra(intent);

		rootLayout = new RelativeLayout(this);
		previewView = new SurfaceView(this);
		previewView.getHolder().addCallback(this);
		rootLayout.addView(previewView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		previewView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
				updateClip();
			}
		});
		clipView = new ClipView(this);
		rootLayout.addView(clipView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		RelativeLayout.LayoutParams midParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		midParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		rootLayout.addView(tip(intent.getStringExtra("EXTRA_KEY_MID_TIPS"), colorFont, fontSize), midParams);
		TextView bottomTip = tip(intent.getStringExtra("EXTRA_KEY_BTM_TIPS"), colorFont, fontSize);
		RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rootLayout.addView(bottomTip, bottomParams);
		if (intent.getBooleanExtra("EXTRA_KEY_SHOW_CLOSE", false)) {
			TextView close = tip("关闭", colorFont, fontSize);
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cancelScan();
				}
			});
			RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rootLayout.addView(close, closeParams);
		}
		setContentView(rootLayout);

		bottomTip.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		try {
			addCustomsView(bottomTip.getMeasuredHeight());
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (timeout > 0) {
			handler.postDelayed(timeoutTask, timeout);
		}
	}

	private TextView tip(String text, int color, int fontSize) {
		TextView view = new TextView(this);
		view.setText(text == null ? "" : text);
		view.setTextColor(color);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		view.setGravity(Gravity.CENTER);
		view.setPadding(24, 24, 24, 24);
		return view;
	}

	private void cancelScan() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			camera = Camera.open();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		if (camera == null) {
			cancelScan();
			return;
		}
		camera.setDisplayOrientation(90);
		Camera.Size size = camera.getParameters().getPreviewSize();
		previewWidth = size.width;
		previewHeight = size.height;
		camera.setPreviewCallback(this);
		startPreview();
		updateClip();
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(timeoutTask);
		super.onDestroy();
	}

	private void startPreview() {
		if (camera != null && surfaceHolder != null) {
			try {
				camera.setPreviewDisplay(surfaceHolder);
				camera.startPreview();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceHolder = null;
	}

	/** The card box in frame pixels (left, top, right, bottom): centred, 80 % of the frame's width. */
	private int[] clipInFrame() {
		int cardWidth = previewWidth * 4 / 5;
		int cardHeight = Math.min((int) (cardWidth / CARD_ASPECT), previewHeight * 9 / 10);
		int left = (previewWidth - cardWidth) / 2;
		int top = (previewHeight - cardHeight) / 2;
		return new int[]{left, top, left + cardWidth, top + cardHeight};
	}

	/** Shows the box turned 90 degrees clockwise into the portrait preview, and tells the subclass. */
	private void updateClip() {
		int viewWidth = previewView.getWidth();
		int viewHeight = previewView.getHeight();
		if (previewWidth == 0 || viewWidth == 0) {
			return;
		}
		int[] clip = clipInFrame();
		float lf = (float) (previewHeight - clip[3]) * viewWidth / previewHeight;
		float tf = (float) clip[0] * viewHeight / previewWidth;
		float rf = (float) (previewHeight - clip[1]) * viewWidth / previewHeight;
		float bf = (float) clip[2] * viewHeight / previewWidth;
		clipView.setBox(lf, tf, rf, bf);
		upateClipRegion(viewWidth, viewHeight, lf, tf, rf, bf);
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera c) {
		if (isFinishing() || recognized || previewWidth == 0) {
			return;
		}
		int[] clip = clipInFrame();
		int[] corners = detectBorder(data, previewWidth, previewHeight, clip[0], clip[1], clip[2], clip[3]);
		clipView.setColor(corners != null ? colorMatch : colorNormal);
		if (corners != null && recognizeCard(data, previewWidth, previewHeight) > 0) {
			recognized = true;
		}
	}

	/** Reads the subclass's own extras; runs before addCustomsView. */
	public void readIntentExtra(Intent intent) {
	}

	/** Adds the subclass's own views to rootLayout; tipH is the bottom tip's height in pixels. */
	public void addCustomsView(int tipH) throws IOException {
	}

	/** Tells the subclass where the card box is, in the preview view's pixels of size v_w x v_h. */
	public void upateClipRegion(int v_w, int v_h, float lf, float tf, float rf, float bf) {
	}

	/** The card's four corners (eight values) inside the box, or null when there is no card. */
	public abstract int[] detectBorder(byte[] data, int width, int height, int left, int top, int right, int bottom);

	/** Above 0 when the card was read and the result set. */
	public abstract int recognizeCard(byte[] data, int width, int height);

	public void makePath(String filePath) {
		File parent = new File(filePath).getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
	}

	/**
	 * True when the share of pixels whose saturation is at most EXTRA_KEY_GRAY_SATUR exceeds
	 * EXTRA_KEY_GRAY_RATIO: a gray copy of a card rather than the card.
	 */
	public boolean gray(Bitmap bmp) {
		if (bmp == null) {
			return false;
		}
		int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
		bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
		int grayCount = 0;
		for (int pixel : pixels) {
			int max = Math.max(Color.red(pixel), Math.max(Color.green(pixel), Color.blue(pixel)));
			int min = Math.min(Color.red(pixel), Math.min(Color.green(pixel), Color.blue(pixel)));
			double saturation = max == 0 ? 0 : (double) (max - min) / max;
			if (saturation <= graySatur) {
				grayCount++;
			}
		}
		return (double) grayCount / pixels.length > grayRatio;
	}

	/** Draws the card box in its current colour. */
	private static class ClipView extends View {
		private final Paint paint = new Paint();
		private float left, top, right, bottom;

		ClipView(Context context) {
			super(context);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(6);
			paint.setColor(Color.WHITE);
		}

		void setBox(float left, float top, float right, float bottom) {
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
			invalidate();
		}

		void setColor(int color) {
			paint.setColor(color);
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawRect(left, top, right, bottom, paint);
		}
	}
}
