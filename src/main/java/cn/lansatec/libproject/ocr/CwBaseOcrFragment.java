/*
 * Base fragment that runs card OCR from a live camera preview. On resume it opens the camera and
 * registers cameraCallback. When the camera opens, the preview layout is adjusted and the
 * presenter starts capturing. Each preview frame with a non-empty recognition rect goes to the
 * presenter, which reports back through the LiveView methods. Those methods post messages to
 * mainHandler, which calls the overridable UI hooks. On a successful result the image is
 * JPEG-encoded and optionally saved, the activity is finished, and the result goes to the callback
 * in the config. setOcrConfig and setPresenter must be called before onCreateView, which starts
 * SDK init on a background thread.
 */
package cn.lansatec.libproject.ocr;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.lansatec.libproject.Builder;
import cn.lansatec.libproject.MainHandler;
import cn.lansatec.libproject.base.CwBaseFragment;
import cn.lansatec.libproject.camera.CwCameraView;
import cn.lansatec.libproject.camera.Size;
import cn.lansatec.libproject.config.CwOcrConfig;
import cn.lansatec.libproject.ocr.OcrContract.LivePresenter;
import cn.lansatec.libproject.ocr.OcrContract.LiveView;
import cn.lansatec.sdk.entity.ocr.BankCardInfo;
import cn.lansatec.sdk.entity.ocr.CardInfo;
import cn.lansatec.sdk.entity.ocr.IdCardInfo;
import cn.lansatec.util.ImgUtil;
import cn.lansatec.util.LoggerUtil;
import cn.lansatec.util.PermissionUtil;
import cn.lansatec.util.ThreadManager;
import cn.lansatec.util.UiUtil;
import cn.lansatec.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Locale;

/**
 * <p>
 * <b>Description</b>
 * <p>OcrFragment</p>
 */
public abstract class CwBaseOcrFragment extends CwBaseFragment implements LiveView {

    /**
     * Together with lastCaptureStatus, this throttles status tips: a status is forwarded only if
     * it differs from the last one sent and at least 1000 ms have passed since then.
     */
    private long lastTipsTime;
    private int lastCaptureStatus;

    /**
     * Message codes handled by mainHandler; subclasses handling their own codes through
     * dispatchHandleMessage need values distinct from these.
     */
    private static final int MESSAGE_INIT_FAIL = 1003;
    private static final int MESSAGE_CAPTURE_STATUS = 1004;
    private static final int MESSAGE_RECOG_FAIL = 1002;
    private static final int MESSAGE_DISMISS_RECOG_PROGRESS = 1001;
    private static final int MESSAGE_SHOW_RECOG_PROGRESS = 1000;
    /**
     * True for card types 0 and 1; set in onCreateView and again in resetCardCapture.
     */
    protected boolean isIdCardOcr;

    /**
     * 图片最小且质量
     */
    private static final int QUALITY_SMAME = 60;
    /**
     * Subtracted from the JPEG quality on each retry in bitmapToBinary, which starts at
     * QUALITY_SMAME: 60, then 45, then 30.
     */
    private static final int DIFFENCE_QUALITY = 15;

    /**
     * 消息处理
     */
    protected MainHandler mainHandler = new MainHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Known codes run their hook and return false; any other code is passed to
            // dispatchHandleMessage and its result is returned. For init-fail and capture-status
            // messages, the value travels in arg1.
            switch (msg.what) {
                case MESSAGE_SHOW_RECOG_PROGRESS:
                    showRecogProgrss();

                    break;
                case MESSAGE_RECOG_FAIL:
                    onRecogFail();

                    break;
                case MESSAGE_DISMISS_RECOG_PROGRESS:
                    disMissRecogProgress();

                    break;
                case MESSAGE_INIT_FAIL:
                    onInitFail(msg.arg1);
                    break;
                case MESSAGE_CAPTURE_STATUS:
                    adjustTipsView(msg.arg1);
                    break;
                default:
                    return dispatchHandleMessage(msg);
            }
            return false;
        }
    });

    protected CwOcrConfig mConfig;
    protected LivePresenter mPresenter;
    /**
     * Starts at 0x0, so the first open with a real resolution triggers adjustPreviewView; a reopen
     * reporting an equal size skips the layout work.
     */
    private Size size = new Size(0, 0);

    /**
     * Nothing in this class assigns it, yet openCamera and closeCamera dereference it, so it must
     * be set before onResume.
     */
    protected CwCameraView cwCameraView;

    /**
     * 相机回调事件
     */
    protected CwCameraView.Callback cameraCallback = new CwCameraView.Callback() {

        @Override
        public void onCameraClosed(CwCameraView cameraView) {
            super.onCameraClosed(cameraView);
            // Stopping capture when the camera closes keeps the presenter in step with the
            // preview, and onCameraOpened restarts it.
            mPresenter.stopCapture();
            LoggerUtil.i("CwBaseOcrFragment.onCameraOpened:" + "停止抓拍");
        }

        @Override
        public void onCameraOpened(CwCameraView cameraView) {
            super.onCameraOpened(cameraView);

            if (!size.equals(cameraView.getResolutionSize())) {
                size = cameraView.getResolutionSize();
                int screenOrientation = getResources().getConfiguration().orientation;
                adjustPreviewView(size, UiUtil.getScreenSize(getContext()), screenOrientation);
            }
            // Capture starts only after any preview adjustment for the new resolution.
            mPresenter.startCapture();
            LoggerUtil.i("CwBaseOcrFragment.onCameraOpened:" + "开始抓拍");

        }

        @Override
        public void onPreviewFrame(CwCameraView cameraView, byte[] data, int width, int height, int format, int rotation, int facing) {
            super.onPreviewFrame(cameraView, data, width, height, format, rotation, facing);
            // An empty rect skips the frame entirely. The rotation flag is pushed on every frame,
            // so a change in isNeedRotate90 applies from the next frame.
            Rect rect = getRecogRect();
            if (!rect.isEmpty()) {
                mPresenter.setRotated(isNeedRotate90());
                mPresenter.onFrameData(data, format, width, height, rect.left, rect.top, rect.right, rect.bottom);
            }
        }
    };

    /**
     * 可以自定义
     */
    protected abstract boolean isNeedRotate90();

    /**
     * 自定义获取识别区域
     */
    protected abstract Rect getRecogRect();

    /**
     * sdk 初始化失败
     */
    private void onInitFail(int errorCode) {
        // 718 is passed through, every other code is reported as -701
        errorCode = errorCode == 718 ? 718 : -701;
        LoggerUtil.e("CwBaseOcrFragment.onCreateView " + "SDK初始化失败:" + errorCode);
        // The global config from Builder is read here, not mConfig. The activity is finished
        // before the failure code is reported, so code 5 arrives as -701 after finish.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
        if (Builder.getCwOcrConfig().getCardCaptureCallback() != null) {
            Builder.getCwOcrConfig().getCardCaptureCallback().onCaptureFail(errorCode);
        }
    }


    /**
     * 可以自定义
     */
    protected void onRecogFail() {

    }

    /**
     * 可以自定义
     */
    protected void disMissRecogProgress() {

    }

    /**
     * 可以自定义
     */
    protected void showRecogProgrss() {

    }

    /**
     * 可以自定义
     */
    protected void onRecogSuccess() {

    }

    /**
     * 可以自定义
     */
    protected boolean dispatchHandleMessage(Message msg) {
        // Default for codes this class does not know; return true from an override to mark a
        // message handled.
        return false;
    }

    protected void adjustTipsView(int status) {
    }

    /**
     * 可以自定义
     */
    protected void adjustPreviewView(Size actualSize, Point tranSize, int rotate) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reads mConfig, so setOcrConfig must already have run.
        isIdCardOcr = mConfig.getCardType() == 0 || mConfig.getCardType() == 1;

        ThreadManager.execute(new Runnable() {
            @Override
            public void run() {
                // initSdk runs off the calling thread. A zero return posts nothing; any other
                // value goes in arg1 to onInitFail.
                int returnCode = mPresenter.initSdk();
                if (returnCode != 0) {
                    mainHandler.obtainMessage(MESSAGE_INIT_FAIL, returnCode, 0).sendToTarget();
                }
            }
        });

        return super.onCreateView(inflater, container, savedInstanceState);
    }


    /****************************************************** live callback ***************************************************/

    @Override
    public void onRecogBegin() {
        mainHandler.sendEmptyMessage(MESSAGE_SHOW_RECOG_PROGRESS);
        LoggerUtil.i("CwBaseOcrFragment.onRecogBegin:" + "开始离线识别：");

    }


    @Override
    public void onCaptureStatus(int status) {
        // Example: status 2 at 0 ms is sent; status 3 at 500 ms is dropped and lastCaptureStatus
        // stays 2; status 3 at 1200 ms is sent. Because lastCaptureStatus starts at 0, status 0 is
        // not reported until another status has been.
        if (lastCaptureStatus != status && System.currentTimeMillis() - lastTipsTime >= 1000) {
            LoggerUtil.i("CwBaseOcrFragment.onCaptureStatus:" + "抓拍状态：" + status);
            lastCaptureStatus = status;
            lastTipsTime = System.currentTimeMillis();
            mainHandler.obtainMessage(MESSAGE_CAPTURE_STATUS, status, 0).sendToTarget();
        }
    }

    @Override
    public boolean onCardCapture(CardInfo cardInfo) {
        if (cardInfo != null) {
            // Status 0 goes to adjustTipsView directly, bypassing the throttle and leaving
            // lastCaptureStatus unchanged.
            mainHandler.obtainMessage(MESSAGE_CAPTURE_STATUS, 0, 0).sendToTarget();
            FragmentActivity activity = getActivity();
            if (activity != null) {
                LoggerUtil.i("CwBaseOcrFragment.onCardCapture:" + "抓拍成功：");
                // Online mode converts the BGR buffer to a bitmap, attaches the JPEG, finishes and
                // reports the capture. The file is named by card type, for example
                // CardCapture_1.jpg for type 1. Offline mode just returns true.
                if (mConfig.isOnlineRecog()) {
                    Bitmap captureBitmap = ImgUtil.byteArrayBGRToBitmap(cardInfo.getCardData(), cardInfo.getCardWidth(), cardInfo.getCardHeight());
                    cardInfo.setJpgData(bitmapToBinary(captureBitmap));
                    onRecogSuccess();
                    activity.finish();
                    if (mConfig.getCardCaptureCallback() != null) {
                        String outFilePath = String.format(Locale.CHINA, "CardCapture_%d.jpg", cardInfo.getCardType());
                        String outImagePath = saveOutImage(captureBitmap, outFilePath);
                        mConfig.getCardCaptureCallback().onCardCaptureCallback(cardInfo, outImagePath);
                    }
                    return true;
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onIdCardRecog(CardInfo cardInfo, IdCardInfo idCardInfo) {
        if (idCardInfo == null) {
            // A null result runs onRecogFail 1000 ms later through the handler and returns false.
            Message message = mainHandler.obtainMessage(MESSAGE_RECOG_FAIL);
            mainHandler.sendMessageDelayed(message, 1000);
        } else {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                String outFilePath = "";
                // Without card data, no JPEG is attached and the callback gets an empty path.
                if (cardInfo.getCardData() != null) {
                    Bitmap recogBitmap = ImgUtil.byteArrayBGRToBitmap(cardInfo.getCardData(), cardInfo.getCardWidth(), cardInfo.getCardHeight());
                    idCardInfo.setJpgData(bitmapToBinary(recogBitmap));
                    outFilePath = saveOutImage(recogBitmap, "IdCard.jpg");
                    // Recycling is safe here because both the JPEG bytes and the saved file are
                    // produced first.
                    recogBitmap.recycle();
                }
                // Order: queue the progress dismissal, run the success hook, finish the activity,
                // then hand the result and path to the ID-card callback if one is set.
                mainHandler.sendEmptyMessage(MESSAGE_DISMISS_RECOG_PROGRESS);
                onRecogSuccess();
                activity.finish();
                if (mConfig.getIdCardOcrResultCallback() != null) {
                    mConfig.getIdCardOcrResultCallback().onIDCardOcrDetFinished(idCardInfo, outFilePath);
                }
                LoggerUtil.i("CwBaseOcrFragment.onIdCardRecog:" + "身份证离线识别成功");
                return true;
            }
        }
        // Returned both after a recognition failure and when the fragment is detached.
        return false;
    }

    @Override
    public boolean onBankCardRecog(CardInfo cardInfo, BankCardInfo bankCardInfo) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // A result counts as valid only with a non-empty card number other than the literal
            // "unknown". Anything else schedules onRecogFail after 1000 ms, but only while an
            // activity is attached.
            if (bankCardInfo != null && !TextUtils.isEmpty(bankCardInfo.getCardNumber()) && !"unknown".equals(bankCardInfo.getCardNumber())) {
                String outFilePath = "";
                if (cardInfo.getCardData() != null) {
                    Bitmap recogBitmap = ImgUtil.byteArrayBGRToBitmap(cardInfo.getCardData(), cardInfo.getCardWidth(), cardInfo.getCardHeight());
                    bankCardInfo.setJpgData(bitmapToBinary(recogBitmap));
                    outFilePath = saveOutImage(recogBitmap, "BankCard.jpg");
                    recogBitmap.recycle();
                }
                mainHandler.sendEmptyMessage(MESSAGE_DISMISS_RECOG_PROGRESS);
                onRecogSuccess();
                activity.finish();
                if (mConfig.getBankOcrResultCallback() != null) {
                    mConfig.getBankOcrResultCallback().onBankOcrDetFinished(bankCardInfo, outFilePath);
                }
                LoggerUtil.i("CwBaseOcrFragment.onIdCardRecog:" + "银行卡离线识别成功");
                return true;
            } else {
                Message message = mainHandler.obtainMessage(MESSAGE_RECOG_FAIL);
                mainHandler.sendMessageDelayed(message, 1000);
            }
        }
        return false;
    }

    /**
     * 将bitmap 转为二进制
     */
    private byte[] bitmapToBinary(Bitmap bitmap) {
        // Compresses at quality 60, then lowers the quality by 15 while the result exceeds 512 KB.
        // Integer division means the loop continues only from 525,312 bytes. For example, 700 KB
        // at 60 is retried at 45.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int quality = QUALITY_SMAME;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
        byte[] imgData = output.toByteArray();
        while (imgData.length / 1024 > 512) {
            output.reset();
            quality = quality - DIFFENCE_QUALITY;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
            imgData = output.toByteArray();
        }
        return imgData;
    }

    private String saveOutImage(Bitmap image, String fileName) {
        // An empty save directory in the config disables saving; a failed mkdirs also yields "",
        // so callers treat "" as no file.
        if (TextUtils.isEmpty(mConfig.getSaveRecogImage())) {
            return "";
        }
        File recogImageSaveDir = new File(mConfig.getSaveRecogImage());
        if (!recogImageSaveDir.exists()) {
            if (!recogImageSaveDir.mkdirs()) {
                return "";
            }
        }

        // File names are fixed per card kind, so repeated saves into one directory reuse the same
        // path.
        String recogImage = mConfig.getSaveRecogImage() + File.separator + fileName;
        ImgUtil.saveJPGE_After(image, recogImage, 100);
        return recogImage;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Paired with closeCamera in onPause, so the camera and its callback live only while the
        // fragment is resumed.
        openCamera();
    }

    /**
     * 打开相机
     */
    protected final void openCamera() {
        // Without camera permission this does nothing; no permission request is made here.
        if (PermissionUtil.checkPremissions(getContext(), Manifest.permission.CAMERA)) {
            LoggerUtil.d("CwBaseOcrFragment.openCamera：" + "打开相机");
            cwCameraView.addCallback(cameraCallback);
            cwCameraView.start();
            // Focus is requested 1500 ms after start. If onPause comes first, its
            // removeCallbacksAndMessages drops this runnable.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cwCameraView.focus();
                }
            }, 1500);
        }
    }

    /**
     * 关闭相机
     */
    protected final void closeCamera() {
        if (PermissionUtil.checkPremissions(getContext(), Manifest.permission.CAMERA)) {
            LoggerUtil.d("CwBaseOcrFragment.closeCamera：" + "关闭相机");
            // Mirrors openCamera so the callback is not registered twice across pause and resume
            // cycles.
            cwCameraView.removeCallback(cameraCallback);
            cwCameraView.stop();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        closeCamera();
        // Drops every pending status, fail, progress message and the delayed focus, so none of
        // them run after pause.
        mainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Release runs off the calling thread, like initSdk in onCreateView.
        ThreadManager.execute(new Runnable() {
            @Override
            public void run() {
                mPresenter.releaseSdk();
            }
        });
    }

    protected final void resetCardCapture(int cardType) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            isIdCardOcr = (cardType == 1 || cardType == 0);
            // Capture is stopped before the type changes and restarted afterwards, and both
            // mConfig and the presenter receive the new type so they agree. Nothing happens when
            // detached.
            mPresenter.stopCapture();
            mConfig.cardType(cardType);
            mPresenter.setCardType(cardType);
            mPresenter.startCapture();
            LoggerUtil.i("CwBaseOcrFragment.resetCardCapture:" + "重置抓拍类型：" + cardType);
        }
    }

    @Override
    public void setOcrConfig(CwOcrConfig config) {
        // The config is stored before logging; onCreateView and every result path read it.
        this.mConfig = Util.checkNotNull(config);
        LoggerUtil.i("CwBaseOcrFragment.setOcrConfig: ocr config = " + config.toString());
    }

    @Override
    public void setPresenter(LivePresenter presenter) {
        this.mPresenter = Util.checkNotNull(presenter);
    }

}
