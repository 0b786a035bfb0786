package cn.lansatec.libproject.callback;

/**
 * The faces a liveness run ended with.
 */
public interface FrontLiveCallback {
    void onFrontLivessFinished(byte[] bestFace, String bestFaceInfo, byte[] actionFace, String actionFaceInfo,
                               byte[] clipBestFace, boolean frontHack);
}
