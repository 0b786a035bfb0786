/*
 * Turns camera preview frames into card detection and recognition results for an OCR screen. While
 * capture is enabled, onFrameData wraps each frame in a CardCaptureFrame and stores it in
 * pendingFrame, a single slot that a newer frame overwrites. The thread started in initSdk takes
 * that frame and runs processFrame, which detects the card with the capture SDK. The card then
 * either goes straight to the view (callback mode) or is recognized with the ID card or bank card
 * SDK before the result goes to the view. The recognizing and recognized flags, written by
 * callbacks and read on the thread, stop later frames once recognition starts or a result is
 * accepted; setCardType clears them, and releaseSdk stops the thread before destroying the SDK
 * handles.
 */
package cn.lansatec.libproject.ocr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.text.TextUtils;

import cn.lansatec.BankCardData;
import cn.lansatec.BankCardSdk;
import cn.lansatec.BankCardWorker;
import cn.lansatec.CardCapture;
import cn.lansatec.CardFrontWorker;
import cn.lansatec.CardListener;
import cn.lansatec.CardRecognizer;
import cn.lansatec.CardResult;
import cn.lansatec.CardWorker;
import cn.lansatec.IdCardData;
import cn.lansatec.IdCardRecognizer;
import cn.lansatec.IdCardWorker;
import cn.lansatec.RecognizeResult;
import cn.lansatec.ScoreListener;
import cn.lansatec.WorkStartListener;
import cn.lansatec.libproject.config.CwOcrConfig;
import cn.lansatec.libproject.ocr.OcrContract.LivePresenter;
import cn.lansatec.libproject.ocr.OcrContract.LiveView;
import cn.lansatec.sdk.entity.ocr.BankCardInfo;
import cn.lansatec.sdk.entity.ocr.CardCaptureFrame;
import cn.lansatec.sdk.entity.ocr.CardInfo;
import cn.lansatec.sdk.entity.ocr.IdCardInfo;
import cn.lansatec.util.FpsUtil;
import cn.lansatec.util.ImgUtil;
import cn.lansatec.util.LoggerUtil;
import cn.lansatec.util.Util;

import java.io.File;
import java.util.Locale;

/**
 * 卡证识别逻辑处理类
 */
public class CwOcrPresenter implements CardListener, LivePresenter {

    /**
     * 上下文环境
     */
    private Context context;
    /**
     * Supplies the licences and card type; setCardType writes the card type back into it, and
     * onFrameData reads it for every incoming frame.
     */
    private CwOcrConfig config;
    private LiveView view;

    /**
     * Detection SDK whose handle goes into every detector.recognize call, so initSdk must have
     * created it before any frame is processed.
     */
    private CardCapture captureSdk;
    /**
     * Created for card types 0 and 1, either in initSdk or later in setCardType; its handle is
     * used to recognize those types.
     */
    private IdCardRecognizer idCardSdk;
    /**
     * Bank card counterpart of idCardSdk, used for card types 2 and 3.
     */
    private BankCardSdk bankCardSdk;
    /**
     * Gate for onFrameData: frames arriving while this is false are dropped, not queued.
     */
    private volatile boolean enabled;
    /**
     * 帧图像是否需要先旋转90度再处理
     */
    private volatile boolean rotated;
    /**
     * Set in initSdk from the current time in milliseconds; names the folder that receives the
     * debug images of that session.
     */
    private String sessionId;


    /**
     * Each argument passes through Util.checkNotNull before it is stored, and the view receives
     * the config and this presenter at once, before initSdk runs.
     */
    public CwOcrPresenter(Context context, CwOcrConfig config, LiveView view) {
        this.context = Util.checkNotNull(context);
        this.config = Util.checkNotNull(config);
        this.view = Util.checkNotNull(view);
        view.setOcrConfig(config);
        view.setPresenter(this);
    }

    /**
     * Running counter for debug file names, incremented per saved image and not reset in initSdk,
     * so numbering continues across sessions of one presenter.
     */
    private long imageIndex;

    /**
     * Converts the NV21 frame to a bitmap, draws the detection box in red and writes it as JPEG
     * under the session folder; any exception is swallowed and processing goes on. Example:
     * imageIndex 7 with a box from (10,20) to (110,80) gives 0007_org_10_20_100_60.jpg, the last
     * two numbers being the box width and height.
     */
    private void saveDebugImage(CardCaptureFrame cardCaptureFrame, byte[] data, int width, int height) {
        String baseDir = Util.getPackageFileBaseDir(context) + File.separator + "Lansatec" + File.separator + "DebugImage" + File.separator + "Ocr" + File.separator + sessionId;
        if (!TextUtils.isEmpty(baseDir)) {
            //保存每一帧的图片
            try {
                new File(baseDir).mkdirs();
                Bitmap bitmap = ImgUtil.yuv2Img(data, ImageFormat.NV21, width, height, 90);
                Canvas canvas = new Canvas(bitmap);
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.RED);
                canvas.drawRect(cardCaptureFrame.getTopLeftX(), cardCaptureFrame.getTopLeftY(), cardCaptureFrame.getBottomRightX(), cardCaptureFrame.getBottomRightY(), paint);
                ImgUtil.saveJPGE_After(bitmap, String.format(Locale.CHINA, "%s/%04d_org_%d_%d_%d_%d.jpg", baseDir, imageIndex++,
                        cardCaptureFrame.getTopLeftX(),
                        cardCaptureFrame.getTopLeftY(),
                        cardCaptureFrame.getBottomRightX() - cardCaptureFrame.getTopLeftX(),
                        cardCaptureFrame.getBottomRightY() - cardCaptureFrame.getTopLeftY()
                ), 90);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void stopCapture() {
        // Only stops new frames from being queued; a frame already in pendingFrame is still
        // processed and the thread keeps running.
        enabled = false;
    }

    @Override
    public void setCardType(int cardType) {
        this.config.cardType(cardType);
        // Clearing both flags lets processFrame accept frames again after a finished or declined
        // recognition. The detector and recognizer are built again for the new type.
        recognizing = false;
        recognized = false;
        detector = null;
        recognizer = null;
        // A switch to the other card family after initSdk needs that family's recognizer SDK too.
        if (cardType < 2 && idCardSdk == null && bankCardSdk != null) {
            createIdCardSdk();
        } else if (cardType >= 2 && bankCardSdk == null && idCardSdk != null) {
            createBankCardSdk();
        }
    }

    /**
     * Returns the SDK's create result; initSdk passes it to its caller, while setCardType ignores
     * it.
     */
    private int createIdCardSdk() {
        idCardSdk = new IdCardRecognizer();
        idCardSdk.setListener(this);
        return idCardSdk.createHandle(context, config.getLicence(), config.getPackageLicence());
    }

    private int createBankCardSdk() {
        bankCardSdk = new BankCardSdk();
        bankCardSdk.setListener(this);
        return bankCardSdk.create(context, config.getLicence(), config.getPackageLicence());
    }

    /**
     * Native error callback for all three SDKs, registered through setListener(this); errors are
     * only logged and processing continues.
     */
    @Override
    public void onError(int moduleType, int errorCode, String jniMethodName, String algoMethodName) {
        LoggerUtil.e(String.format(Locale.CHINA, "cwOnNativeErrorCallback: sdkType = %d, errorCode = %d, jniMethodName = %s, algoMethodName = %s",
                moduleType, errorCode, jniMethodName, algoMethodName));
    }

    /**
     * Created in processFrame from the first processed frame's card type and set back to null by
     * setCardType, so the next frame builds them again.
     */
    CardRecognizer detector = null;
    CardWorker recognizer = null;
    Thread captureThread = null;
    /**
     * Loop condition of captureLoop: the loop itself sets it true, and stopCaptureThread sets it
     * false.
     */
    volatile boolean threadRunning = false;
    /**
     * Set by releaseSdk; makes the loop break on its next pass whatever threadRunning holds.
     */
    volatile boolean released = false;
    /**
     * Single-slot handoff from onFrameData to the capture thread; only the latest frame is kept,
     * and earlier ones that were not taken are dropped.
     */
    volatile CardCaptureFrame pendingFrame = null;

    /**
     * Polls pendingFrame about every millisecond, takes and clears it, then runs processFrame; an
     * exception from processing is logged and the loop moves on to the next frame.
     */
    protected Runnable captureLoop = new Runnable() {
        @Override
        public void run() {
            LoggerUtil.i("Thread", "start ...");
            FpsUtil fps = new FpsUtil("处理帧率", 5);
            threadRunning = true;
            while (threadRunning) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                }
                if (released) break;
                CardCaptureFrame current = null;
                if (pendingFrame != null) {
                    current = pendingFrame;
                    pendingFrame = null;
                } else continue;
                fps.update();
                try {
                    processFrame(current);
                } catch (Exception e) {
                    LoggerUtil.e("onPreviewFrame", "异常:" + e);
                    e.printStackTrace();
                } finally {
                    // Runs after every processed frame, whether or not processFrame threw.
                    System.gc();
                }
            }
            LoggerUtil.e("Thread", "stop ...");
        }
    };

    /**
     * Ignores frames while a recognition is running or after one has been accepted. The detector
     * and recognizer are built from the first frame's card type and kept until setCardType.
     */
    protected void processFrame(CardCaptureFrame cardCaptureFrame) {
        if (!recognizing && !recognized) {
            byte[] data = cardCaptureFrame.getImgdata();
            int width = cardCaptureFrame.getWidth();
            int height = cardCaptureFrame.getHeight();
            int cardType = cardCaptureFrame.getCardType();
            // The buffer is rotated using its original size: a 640x480 frame becomes width 480 and
            // height 640, and rotateNV21Degree90 is called with 640 and 480, the dimensions of the
            // source buffer.
            if (rotated) {
                int t = width;
                width = height;
                height = t;
                data = ImgUtil.rotateNV21Degree90(data, height, width);
            }

            // 创建检测器和识别器
            if (detector == null) {
                detector = createDetector(cardType);
            }
            if (recognizer == null) {
                recognizer = createRecognizer(cardType);
            }

            // 图像质量评分监听器
            detector.setListener(new ScoreListener() {
                // Both listeners are set again on every processed frame; the quality score is only
                // logged.
                @Override
                public void onScore(float score) {
                    LoggerUtil.i("onDetectSocre", "图片质量分：" + score);
                }

                @Override
                public void onFrameCount(int frameCount, float score) {

                }
            });

            // 识别线程开始事件监听器，用于界面显示识别进度
            recognizer.setListener(new WorkStartListener() {
                // Fires when the recognizer starts; notifyRecogBegin sets recognizing, so frames
                // arriving during recognition are ignored.
                @Override
                public void onStart() {
                    notifyRecogBegin();
                }
            });

            // w and h hold the bottom-right corner coordinates, not a width and height; the
            // detector receives both corners.
            int x = cardCaptureFrame.getTopLeftX();
            int y = cardCaptureFrame.getTopLeftY();
            int w = cardCaptureFrame.getBottomRightX();
            int h = cardCaptureFrame.getBottomRightY();

            // 保存调试图片
            saveDebugImage(cardCaptureFrame, data, width, height);
            // 调用卡证文字检测
            Object result = detector.recognize(captureSdk.getHandle(), data, width, height
                    , 4, x, y, w, h, cardType);

            // The result is forwarded as a capture status when it is an Integer. A CardResult
            // makes the cast throw, so the catch block handles a detected card, and its null
            // branch runs only when the call with a null result throws.
            try {
                // 通知外部界面显示检测进度
                view.onCaptureStatus((Integer) result);
            } catch (Exception e) {
                if (null == result) {
                    LoggerUtil.e("检测", "失败");
                    view.onCardCapture(null);
                } else {
                    // 通知外部界面显示检测进度
                    view.onCaptureStatus(0);

                    // 检测成功
                    CardResult cardResult = (CardResult) result;
                    LoggerUtil.i("检测", "成功");
                    // The detection's card image and face image, with their sizes, are copied into
                    // the CardInfo the view receives.
                    CardInfo card = new CardInfo(cardType,
                            0,
                            cardResult.getScore(),
                            cardResult.getCardData(),
                            cardResult.getCardWidth(),
                            cardResult.getCardHeight(),
                            cardResult.getFaceData(),
                            cardResult.getFaceWidth(),
                            cardResult.getFaceHeight());
                    // In callback mode no local recognition runs; a true answer from the view
                    // falls through to recognized = true, which blocks all later frames until
                    // setCardType.
                    if (captureCallbackMode) {
                        if (!view.onCardCapture(card)) // 结束采集，等待外部调用notifyRecogBegin
                        {
                            return; // 如果外部返回false表示继续采集
                        }
                    } else {
                        // 调用识别
                        int recogCardType = card.getCardType();
                        // Types 0 and 1 use the ID card SDK, and 2 and 3 use the bank card SDK;
                        // for any other type the handle stays 0.
                        long handle = 0;
                        if (0 == recogCardType || 1 == recogCardType) {
                            handle = idCardSdk.getHandle();
                        } else if (2 == recogCardType || 3 == recogCardType) {
                            handle = bankCardSdk.getHandle();
                        }

                        RecognizeResult recogResult = (RecognizeResult) recognizer.recognize(handle,
                                cardResult,
                                1);
                        // A null result is reported to the view with null recognition info, and
                        // the frame ends without setting recognized.
                        if (null == recogResult) {
                            LoggerUtil.e("识别", "失败");
                            if (0 == recogCardType || 1 == recogCardType) {
                                onIdCardResult(card, null);
                            } else if (2 == recogCardType || 3 == recogCardType) {
                                onBankCardResult(card, null);
                            }
                            return;
                        }

                        if (0 == recogCardType || 1 == recogCardType) {
                            // A false answer returns early without setting recognized;
                            // onIdCardResult has left recognizing true, so frames stay ignored
                            // until setCardType.
                            if (!onIdCardResult(card, new IdCardInfo((IdCardData) recogResult, 0))) return;
                        } else if (2 == recogCardType || 3 == recogCardType) {
                            if (!onBankCardResult(card, new BankCardInfo((BankCardData) recogResult, 0, cardResult.getCardData())))
                                return;
                        } else {
                            // Any other card type ends here without a report to the view.
                            return;
                        }
                    }
                    // 识别完成标志
                    recognized = true;
                }
            }
        }
    }

    /**
     * Modes 0, 1 and 2 all get a CardFrontWorker and any other mode gets null; onFrameData stamps
     * type 3 as 2 before it gets here.
     */
    public static CardRecognizer createDetector(int mode) {
        if (0 == mode) {  // 身份证
            return new CardFrontWorker();
        } else if (1 == mode) {  // 身份证
            return new CardFrontWorker();
        } else if (2 == mode) {  // 银行卡
            return new CardFrontWorker();
        } else {
            return null;
        }
    }

    /**
     * Modes 0 and 1 map to IdCardWorker, 2 to BankCardWorker, and anything else to null.
     */
    public static CardWorker createRecognizer(int mode) {
        if (0 == mode) {  // 身份证
            return new IdCardWorker();
        } else if (1 == mode) {  // 身份证
            return new IdCardWorker();
        } else if (2 == mode) {  // 银行卡
            return new BankCardWorker();
        } else {
            return null;
        }
    }



    /**
     * The view's answer sets the flag: true clears recognizing, and processFrame then sets
     * recognized; false sets recognizing, which blocks every later frame until setCardType. Both
     * this method and onIdCardResult are also called with null info after a failed recognition.
     */
    protected boolean onBankCardResult(CardInfo c, BankCardInfo bc) {
        boolean ret = view.onBankCardRecog(c, bc);
        if (ret) recognizing = false;
        else recognizing = true;
        return ret;
    }

    protected boolean onIdCardResult(CardInfo c, IdCardInfo id) {
        boolean ret = view.onIdCardRecog(c, id);
        if (ret) recognizing = false;
        else recognizing = true;
        return ret;
    }

    /**
     * Read by processFrame on the capture thread and written from callbacks and setCardType;
     * volatile makes those writes visible to the thread.
     */
    volatile boolean recognizing = false;
    volatile boolean recognized = false;

    @Override
    public void startCapture() {
        // Only lets onFrameData queue frames; the thread itself is started by initSdk.
        enabled = true;
    }

    protected void notifyRecogBegin() {
        view.onRecogBegin();
        recognizing = true;
    }

    protected void startCaptureThread() {
        // Creates the thread only once; while one exists, a further call does nothing.
        if (captureThread == null) {
            try {
                captureThread = new Thread(captureLoop);
                captureThread.start();
            } catch (Exception e) {

            }
        }
    }

    protected void stopCaptureThread() {
        if (captureThread != null) {
            try {
                // Waits for the loop, which exits on its next check of threadRunning or released,
                // so a frame in progress is finished before the handles are destroyed.
                threadRunning = false;
                captureThread.join();
                // Cleared so that startCaptureThread can create a fresh thread later.
                captureThread = null;
            } catch (Exception e) {

            }
        }
    }


    /**
     * Decided in initSdk; when true, initSdk creates no ID card or bank card SDK.
     */
    private boolean captureCallbackMode = false; // 回调模式：true 时只回调抓拍结果，不在本地识别

    @Override
    public int initSdk() {

        startCaptureThread();
        // Each initSdk call starts a new session folder for debug images.
        sessionId = String.valueOf(System.currentTimeMillis());

        LoggerUtil.d("============================================================================");
        captureSdk = new CardCapture();

        captureSdk.setListener(this);
        int ret = captureSdk.createHandle(context, config.getLicence(), config.getPackageLicence());
        // Callback mode is chosen when the config asks for online recognition or the capture SDK
        // returns a nonzero create result; the version is then logged and that capture result is
        // returned.
        captureCallbackMode = config.isOnlineRecog() || ret != 0;
        if (captureCallbackMode){
            LoggerUtil.d("CwOcrPresenter.initSdk：抓拍 SDK版本号："+ captureSdk.getVersion());
        }else if (0 == config.getCardType() || 1 == config.getCardType()) {
            ret = createIdCardSdk();
            LoggerUtil.d("CwOcrPresenter.initSdk：身份证OCR SDK版本号："+ idCardSdk.getVersion());
        } else {
            ret = createBankCardSdk();
            LoggerUtil.d("CwOcrPresenter.initSdk：银行卡OCR SDK版本号："+ bankCardSdk.getVersion());
        }

        return ret;
    }

    @Override
    public void releaseSdk() {
        // released is set first so the loop breaks on its next pass; the join in stopCaptureThread
        // then ensures no frame is still being processed when the handles below are destroyed.
        released = true;
        stopCaptureThread();
        if (captureSdk != null) {
            captureSdk.destroyHandle();
            captureSdk = null;
        }
        if (idCardSdk != null) {
            idCardSdk.destroyHandle();
            idCardSdk = null;
        }
        if (bankCardSdk != null) {
            bankCardSdk.destroy();
            bankCardSdk = null;
        }
        context = null;
        config = null;
        view = null;
    }

    @Override
    public void setRotated(boolean rotated) {
        // processFrame reads this for each frame, so a change applies from the next processed
        // frame.
        this.rotated = rotated;
    }

    @Override
    public void onFrameData(byte[] data, int format, int width, int height,
                           int topLeftX, int topLeftY, int bottomRightX, int bottomRightY) {
        if (enabled) {
            // Type 3 is stamped as 2, so both bank card flags share the bank detector and
            // recognizer, while types 0 and 1 pass through unchanged.
            int cardType = config.getCardType() == 3 ? 2 : config.getCardType();
            CardCaptureFrame frame = new CardCaptureFrame();
            frame.setImgdata(data);
            frame.setWidth(width);
            frame.setHeight(height);
            frame.setColorType(format);
            frame.setTopLeftX(topLeftX);
            frame.setTopLeftY(topLeftY);
            frame.setBottomRightX(bottomRightX);
            frame.setBottomRightY(bottomRightY);
            frame.setCardType(cardType);
            // Overwrites any frame the capture thread has not yet taken.
            pendingFrame = frame;
        }
    }
}
