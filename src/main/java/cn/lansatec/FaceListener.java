package cn.lansatec;

import cn.lansatec.sdk.entity.live.FaceDetectFrame;
import cn.lansatec.sdk.entity.live.FaceInfo;

/**
 * Receives each detection; faces is null when none was found.
 */
public interface FaceListener {
    void onFaces(int toNextStage, int errCode, int faceCount, FaceInfo[] faces, FaceDetectFrame frame);
}
