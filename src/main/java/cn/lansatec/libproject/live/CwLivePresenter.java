/*
 * Bridges the live screen and the FaceDetector. The constructor binds itself to the view, and
 * initSdk stores a detector only when its start returns 0. Every later call reads the volatile
 * detector into a local once, so a concurrent releaseSdk cannot null it between the check and the
 * use. Frames are pushed tagged with the current action. The detector answers through onFaces on
 * its worker thread, which counts finished steps while detecting is on. After the last step it
 * builds a LiveInfo from the kept faces and reports the verification.
 */
package cn.lansatec.libproject.live;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.List;
import java.util.Locale;

import cn.lansatec.CameraFrame;
import cn.lansatec.FaceDetector;
import cn.lansatec.FaceListener;
import cn.lansatec.LivingImageHolder;
import cn.lansatec.ScreenCheckCallback;
import cn.lansatec.libproject.code.CwLiveCode;
import cn.lansatec.libproject.config.CwLiveConfig;
import cn.lansatec.libproject.entity.LiveInfo;
import cn.lansatec.sdk.entity.live.FaceDetectFrame;
import cn.lansatec.sdk.entity.live.FaceInfo;
import cn.lansatec.sdk.entity.live.FaceLivingImg;
import cn.lansatec.util.ImgUtil;
import cn.lansatec.util.Util;
import lansatec.live.define.CwFaceErrcode;

/**
 * Runs the FaceDetector for the live screen: frames in, one step per action, and after the last
 * step the verification with the faces the detector kept. Calls from the screen may come before
 * the detector has started, or after it failed to; they then do nothing.
 */
public class CwLivePresenter implements LiveContract.LivePresenter, FaceListener {
    /**
     * Sent with every frame as its maxFaceNum.
     */
    private static final int MAX_FACE_NUM = 4;

    private final Context context;
    private final CwLiveConfig config;
    private final LiveContract.LiveView view;
    /**
     * Null until initSdk succeeds and again after releaseSdk; volatile because onFaces reads it on
     * the detector's worker thread.
     */
    private volatile FaceDetector detector;
    /**
     * Stamped on each pushed frame as its stage, and passed to the view with tips and finished
     * actions.
     */
    private volatile int currentAction = 1;
    private volatile boolean detecting;
    /**
     * Not volatile; onFaces increments it and resetActionDetect zeroes it, and nothing else writes
     * it.
     */
    private int finishedSteps;

    public CwLivePresenter(Context context, CwLiveConfig config, LiveContract.LiveView view) {
        this.context = Util.checkNotNull(context);
        this.config = Util.checkNotNull(config);
        this.view = Util.checkNotNull(view);
        // The view gets the config and this presenter in the constructor, so it holds the
        // presenter even if initSdk later fails.
        view.setLiveConfig(config);
        view.setPresenter(this);
    }

    @Override
    public int initSdk() {
        FaceDetector faceDetector = new FaceDetector();
        faceDetector.setFaceListener(this);
        int code = faceDetector.start(context, config.getLicence(), config.getPackageLicence());
        // A detector whose start fails is never stored, so all later calls on this presenter skip
        // it.
        if (code == 0) {
            detector = faceDetector;
        }
        return code;
    }

    @Override
    public void pushFrame(byte[] data, int width, int height, int format, int angle, int mirror) {
        FaceDetector faceDetector = detector;
        if (faceDetector != null) {
            // The array length is passed as the frame length and ops is 0. The stage is whichever
            // action was current when this frame was pushed.
            faceDetector.pushFrame(new FaceDetectFrame(data, data.length, width, height, mirror, format, angle, 0,
                    currentAction, MAX_FACE_NUM));
        }
    }

    @Override
    public void startActionDetect(int action) {
        currentAction = action;
        // Only this method sets detecting true. onFaces turns it off after each finished step or
        // attack, so every action needs its own call here.
        detecting = true;
        FaceDetector faceDetector = detector;
        if (faceDetector != null) {
            faceDetector.setRunning(true);
        }
    }

    @Override
    public void stopActionDetect() {
        detecting = false;
        FaceDetector faceDetector = detector;
        if (faceDetector != null) {
            faceDetector.setRunning(false);
        }
    }

    @Override
    public void resetActionDetect() {
        // Zeroes the step count so verification again needs stepCount finished steps.
        finishedSteps = 0;
        FaceDetector faceDetector = detector;
        if (faceDetector != null) {
            faceDetector.resetLivenessTarget();
        }
    }

    /** The screen check's verdict; passed when the detector gives none. */
    @Override
    public boolean checkScreenImages(List<CameraFrame> frames) {
        // A one-element array lets the anonymous callback write the verdict. It starts true, so
        // with no detector, or with a callback not run before screenCheck returns, the frames
        // count as passed. Only a callback made synchronously inside screenCheck changes the
        // result.
        final boolean[] passed = {true};
        FaceDetector faceDetector = detector;
        if (faceDetector != null) {
            faceDetector.screenCheck(frames, new ScreenCheckCallback() {
                @Override
                public void onResult(boolean result) {
                    passed[0] = result;
                }
            });
        }
        return passed[0];
    }

    @Override
    public void releaseSdk() {
        FaceDetector faceDetector = detector;
        // Cleared before destroy, so calls that read the field afterwards see null and skip the
        // detector.
        detector = null;
        if (faceDetector != null) {
            faceDetector.destroy();
        }
    }

    /** The steps of a run: the preparing step, then one per action. */
    private int stepCount() {
        List<Integer> actions = config.getActionList();
        // E.g. an action count of 2 with a non-empty list gives 3 steps; a zero count, or a null
        // or empty list, gives 1.
        return config.getActionCount() == 0 || actions == null || actions.isEmpty() ? 1 : config.getActionCount() + 1;
    }

    /** On the detector's worker thread. */
    @Override
    public void onFaces(int toNextStage, int errCode, int faceCount, FaceInfo[] faces, FaceDetectFrame frame) {
        // Faces and tips reach the view on every callback, even when detecting is off.
        view.onFaceInfo(faces, faceCount);
        view.onSwitchTips(errCode, currentAction);
        if (!detecting) {
            return;
        }
        // More than one face ends detection as an attack, and the stage flag of that callback is
        // ignored.
        if (faceCount > 1) {
            detecting = false;
            view.onAttack(CwLiveCode.MULTIPLE_FACE);
        } else if (toNextStage != 0) {
            detecting = false;
            finishedSteps++;
            view.onActionFinish(currentAction, frame);
            FaceDetector faceDetector = detector;
            // Verification runs only when the count equals stepCount exactly. E.g. with 3 steps it
            // runs on the third finish, and later finishes never reach it again until
            // resetActionDetect.
            if (finishedSteps == stepCount() && faceDetector != null) {
                view.onFrontVerifyStart();
                view.onFrontVerifyEnd(liveInfo(faceDetector), faceDetector.verifyBestFace());
            }
        }
    }

    /** The best face and the action face the detector kept, with the hack parameters. */
    private LiveInfo liveInfo(FaceDetector faceDetector) {
        LiveInfo info = new LiveInfo();
        // Slots 0 and 1 give the best face and then the action face. A missing slot is skipped, so
        // the LiveInfo holds 0, 1 or 2 faces.
        for (int which = 0; which < 2; which++) {
            FaceLivingImg face = faceDetector.getLivingImage(which, 0);
            if (face != null) {
                LivingImageHolder image = face.image;
                // Each face is stored three ways: the whole image, its rectangle as JSON, and the
                // rectangle cut out. E.g. rect 10, 20, 100, 120 gives
                // {"x":10,"y":20,"width":100,"height":120}.
                info.addFace(jpeg(image, 0, 0, image.width, image.height),
                        String.format(Locale.CHINA, "{\"x\":%d,\"y\":%d,\"width\":%d,\"height\":%d}",
                                image.rectX, image.rectY, image.rectWidth, image.rectHeight),
                        jpeg(image, image.rectX, image.rectY, image.rectWidth, image.rectHeight));
            }
        }
        info.setHackParams(faceDetector.getBackendInfo(new CwFaceErrcode()));
        return info;
    }

    /** A part of the image (1 byte a pixel gray, else BGR or BGRA) as a JPEG. */
    private byte[] jpeg(LivingImageHolder image, int left, int top, int width, int height) {
        // The output is 3 bytes a pixel whatever the source channel count.
        byte[] bgr = new byte[width * height * 3];
        // A channel count of 0 or less is read as 1.
        int channels = Math.max(1, image.channels);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // E.g. for image width 640, 4 channels, left 10 and top 20, pixel x 0, y 0 reads
                // from (20 * 640 + 10) * 4 = 51240.
                int from = ((top + y) * image.width + left + x) * channels;
                int to = (y * width + x) * 3;
                for (int c = 0; c < 3; c++) {
                    // With 3 or more channels the first three bytes are copied in order and any
                    // fourth is dropped. With 1 or 2, byte 0 fills all three, so gray stays gray
                    // in BGR.
                    bgr[to + c] = image.data[from + (channels >= 3 ? c : 0)];
                }
            }
        }
        // The JPEG quality comes from the live config.
        return ImgUtil.bgrToBinary(bgr, width, height, Bitmap.CompressFormat.JPEG, config.getImageCompressionRatio());
    }
}
