package cn.lansatec.libproject.callback;

import cn.lansatec.libproject.entity.LiveInfo;

/**
 * The outcome of a liveness run.
 */
public interface FrontDetectCallback {
    void onLivenessSuccess(LiveInfo liveInfo);

    void onLivenessFail(int resultCode);

    void onLivenessCancel(int resultCode);
}
