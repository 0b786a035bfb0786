package cn.lansatec.libproject.live;

import android.graphics.Rect;

import java.util.List;

import cn.lansatec.CameraFrame;
import cn.lansatec.libproject.config.CwLiveConfig;
import cn.lansatec.libproject.entity.LiveInfo;
import cn.lansatec.sdk.entity.live.FaceDetectFrame;
import cn.lansatec.sdk.entity.live.FaceInfo;

/**
 * The live screen and the presenter that runs face detection for it.
 */
public interface LiveContract {

    interface LiveView {
        Rect getRecogRect();

        void onFaceInfo(FaceInfo[] faceInfos, int faceCount);

        void onActionFinish(int action, FaceDetectFrame frame);

        void onSwitchTips(int info, int action);

        void onFrontVerifyStart();

        void onFrontVerifyEnd(LiveInfo liveInfo, boolean frontHack);

        void onAttack(int type);

        void setLiveConfig(CwLiveConfig config);

        void setPresenter(LivePresenter presenter);
    }

    interface LivePresenter {
        /** 0 when the engine started, else its error code. */
        int initSdk();

        /** A preview frame with its format, angle and mirror. */
        void pushFrame(byte[] data, int width, int height, int format, int angle, int mirror);

        void startActionDetect(int action);

        void stopActionDetect();

        void resetActionDetect();

        /** False when the action captures look like a screen. */
        boolean checkScreenImages(List<CameraFrame> frames);

        void releaseSdk();
    }
}
