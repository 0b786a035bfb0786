package cn.lansatec.videorecord;

import cn.lansatec.videorecord.model.MediaObject;

/**
 * A video recorder fed by the camera preview and the microphone.
 */
public interface IMediaRecorder {
    void detectVideoCache();

    void init(boolean withAudio);

    boolean isInit();

    void onAudioError(int what, String message);

    void receiveAudioData(byte[] sampleBuffer, int len);

    void release();

    void setVideoRecordStatus(boolean status);

    MediaObject.MediaPart startRecord();

    void stopRecord();
}
