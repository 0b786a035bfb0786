package cn.lansatec.libproject.callback;

import java.util.Map;

/**
 * The result of a liveness run with its images, the action captures keyed by action.
 */
public interface ResultCallBack {
    void result(boolean detectFinished, boolean verifyFinished, String message, int errorCode, int resultCode,
                byte[] bestFace, byte[] clipBestFace, Map<Integer, byte[]> liveDataMap);
}
