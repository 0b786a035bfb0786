/*
 * Hosts the OCR camera screen, where a camera preview sits under a mask view that draws the
 * recognition rectangle and shows progress. The rectangle the mask reports in view pixels is
 * converted into preview-frame coordinates, which the base class reads through getRecogRect; it is
 * recomputed when either the preview size or the rectangle changes. The mask's flag is switched by
 * the change-type button or, for non-ID cards with auto-rotate on, by the orientation sensor, and
 * each switch calls resetCardCapture with the new flag. Starting recognition stops the camera and
 * the sensor listener, and a failed recognition restarts the camera and the scanning animation.
 */
package cn.lansatec.libproject.ocr.cw;

import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.lansatec.libproject.Builder;
import cn.lansatec.libproject.R;
import cn.lansatec.libproject.callback.NoDoubleClickListener;
import cn.lansatec.libproject.camera.CwCameraView;
import cn.lansatec.libproject.camera.Size;
import cn.lansatec.libproject.ocr.CwBaseOcrFragment;
import cn.lansatec.libproject.view.OcrMaskView;

/**
 * OCR识别界面
 */
public class CwOcrFragment extends CwBaseOcrFragment implements OcrMaskView.OnChangeRecogRectListener {

    private OcrMaskView cwOcrMaskView;
    private LinearLayout ocrBackView;
    /**
     * Preview frame size; zero until adjustPreviewView runs, and while zero previewRecogRect stays
     * empty.
     */
    private int previewWidth;
    private int previewHeight;

    // 预览尺寸中的识别框大小
    private final Rect previewRecogRect = new Rect();
    // 识别框在视图中的位置
    private Rect recogRect = new Rect();

    /**
     * The rectangle is recomputed here too, because onChange may deliver it before the preview
     * size is known.
     */
    @Override
    protected void adjustPreviewView(Size previewSize, Point displaySize, int screenOrientation) {
        super.adjustPreviewView(previewSize, displaySize, screenOrientation);
        previewWidth = previewSize.getWidth();
        previewHeight = previewSize.getHeight();
        resetPreviewRecogRect();
    }

    private OrientationEventListener mOrientationListener;

    @Override
    public void onResume() {
        super.onResume();
        // The sensor listener runs only for non-ID cards with auto-rotate on and a usable sensor;
        // in every other case it is kept disabled.
        if (mConfig.isAutoRotate() && !isIdCardOcr && mOrientationListener.canDetectOrientation()) {
            mOrientationListener.enable();
        } else {
            mOrientationListener.disable();
        }
        cwOcrMaskView.startProgress();
    }

    @Override
    public void onPause() {
        super.onPause();
        mOrientationListener.disable();
        cwOcrMaskView.stopCircleProgress();
        cwOcrMaskView.stopProgress();
    }

    /**
     * Disabling the sensor listener keeps the mask flag and capture type fixed while recognition
     * runs, and the camera preview is stopped.
     */
    @Override
    protected void showRecogProgrss() {
        super.showRecogProgrss();
        mOrientationListener.disable();
        cwOcrMaskView.setRecogRectBorderContinue(true);
        cwOcrMaskView.stopProgress();
        cwOcrMaskView.startCircleProgress();
        cwCameraView.stop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (Builder.getCwOcrConfig().getCardCaptureCallback() != null) {
            Builder.getCwOcrConfig().getCardCaptureCallback().onCaptureCancel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.cw_fragment_ocr, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        cwCameraView = view.findViewById(R.id.cw_ocr_preview);
        cwOcrMaskView = view.findViewById(R.id.cw_ocr_maskview);
        ocrBackView = view.findViewById(R.id.cw_ocr_back);
        ImageView changeCardTypeView = view.findViewById(R.id.cw_ocr_change_card_type);
        // Non-ID cards start with flag 3 whether or not auto-rotate is on; the change-type button
        // is hidden for non-ID cards with auto-rotate and for ID cards without it.
        if (mConfig.isAutoRotate()) {
            if (isIdCardOcr) {
                cwOcrMaskView.setFlag(mConfig.getCardType(), false);
            } else {
                cwOcrMaskView.setFlag(3, false);
                changeCardTypeView.setVisibility(View.INVISIBLE);
            }
        } else {
            if (isIdCardOcr) {
                cwOcrMaskView.setFlag(mConfig.getCardType(), true);
                changeCardTypeView.setVisibility(View.INVISIBLE);
            } else {
                cwOcrMaskView.setFlag(3, false);
            }
        }
        cwOcrMaskView.setChangeRecogRectListener(this);
        changeCardTypeView.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // ID cards keep the configured type and flip the second setFlag argument using
                // isLand, while other cards toggle the flag between 2 and 3; capture is then reset
                // with the resulting flag.
                if (isIdCardOcr) {
                    cwOcrMaskView.setFlag(mConfig.getCardType(), !cwOcrMaskView.isLand());
                } else {
                    cwOcrMaskView.setFlag(cwOcrMaskView.getFlag() == 2 ? 3 : 2, false);
                }
                resetCardCapture(cwOcrMaskView.getFlag());
            }
        });
        ocrBackView.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                onBackPressed();
            }
        });
        cwCameraView.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                cwCameraView.focus();
            }
        });

        mOrientationListener = new OrientationEventListener(getContext(), SensorManager.SENSOR_DELAY_NORMAL) {

            @Override
            public void onOrientationChanged(int rotate) {
                // Only two bands act: 351 to 359 and 0 to 9 degrees select flag 3, and 261 to 279
                // select flag 2 with true. Angles in between keep the current state, and the
                // isLand checks stop repeated resets while the device stays within one band.
                if (rotate == ORIENTATION_UNKNOWN) return;
                if (rotate > 350 || rotate < 10) {//0度
                    if (cwOcrMaskView.isLand()) {
                        cwOcrMaskView.setFlag(3, false);
                        resetCardCapture(cwOcrMaskView.getFlag());
                    }
                } else if (rotate > 260 && rotate < 280) {//90度
                    if (!cwOcrMaskView.isLand()) {
                        cwOcrMaskView.setFlag(2, true);
                        resetCardCapture(cwOcrMaskView.getFlag());
                    }
                }
            }
        };
    }

    @Override
    public void onChange(Rect rect) {
        // Stores the mask's rectangle in view pixels and converts it immediately.
        recogRect = rect;
        resetPreviewRecogRect();
    }

    @Override
    protected boolean isNeedRotate90() {
        // True only when both the screen and the mask are in portrait.
        return !cwOcrMaskView.isLand() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    protected Rect getRecogRect() {
        // Returns the shared instance that resetPreviewRecogRect updates in place.
        return previewRecogRect;
    }

    @Override
    protected void onRecogFail() {
        super.onRecogFail();
        cwOcrMaskView.stopCircleProgress();
        cwOcrMaskView.startProgress();
        cwOcrMaskView.setRecogRectBorderContinue(false);
        // Capture is reset with the configured card type, not with the mask's current flag.
        resetCardCapture(Builder.getCwOcrConfig().getCardType());
        cwCameraView.start();
    }

    @Override
    protected void disMissRecogProgress() {
        super.disMissRecogProgress();
        cwOcrMaskView.stopCircleProgress();
        cwOcrMaskView.stopProgress();
    }

    private void resetPreviewRecogRect() {
        // View coordinates are divided by the view-to-preview scale; unless both the rectangle and
        // the preview size are known, the result is emptied. In landscape, a 1920x1080 view over a
        // 1280x720 preview gives scale 1.5, so view rect (300,150,1500,900) becomes
        // (200,100,1000,600).
        if (!recogRect.isEmpty() && previewWidth != 0 && previewHeight != 0) {
            Rect r = new Rect(recogRect);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) { // 横屏
                float rw = 1.0f * cwCameraView.getWidth() / previewWidth;
                float rh = 1.0f * cwCameraView.getHeight() / previewHeight;
                int x = (int) (r.left / rw);
                int y = (int) (r.top / rh);
                int w = (int) (r.right / rw);
                int h = (int) (r.bottom / rh);
                previewRecogRect.set(x, y, w, h); // 相对于预览区域的坐标
            } else { // 竖屏
                if (cwOcrMaskView.isLand()) { // 证件横屏
                    // In portrait the view width is compared with previewHeight, and w and h are
                    // the right and bottom edges; the set call turns the rect a quarter turn. With
                    // scale 1 and a 1280x720 preview, (100,200,600,500) becomes (200,120,500,620).
                    float rw = 1.0f * cwCameraView.getWidth() / previewHeight;
                    float rh = 1.0f * cwCameraView.getHeight() / previewWidth;
                    int x = (int) (r.left / rw);
                    int y = (int) (r.top / rh);
                    int w = (int) (r.right / rw);
                    int h = (int) (r.bottom / rh);
                    previewRecogRect.set(y, previewHeight - w, h, previewHeight - x); // 相对于预览区域的坐标
                } else {                      // 证件竖屏
                    // A portrait mask keeps the axes and only scales them.
                    float rw = 1.0f * cwCameraView.getWidth() / previewHeight;
                    float rh = 1.0f * cwCameraView.getHeight() / previewWidth;
                    int x = (int) (r.left / rw);
                    int y = (int) (r.top / rh);
                    int w = (int) (r.right / rw);
                    int h = (int) (r.bottom / rh);
                    previewRecogRect.set(x, y, w, h); // 相对于预览区域的坐标
                }
            }
        } else {
            previewRecogRect.setEmpty();
        }
    }
}
