package cn.lansatec.libproject.callback;

/**
 * Told of the face's stage during a liveness run.
 */
public interface FaceStageCallback {
}
