/*
 * Records the camera preview to video through the native FFmpeg bridge, optionally with microphone
 * audio. init makes a timestamped session folder and media object and registers for FFmpeg state.
 * startRecord needs init and a started preview; it prepares the encoder and audio recorder and
 * raises recording. While recording, each YV12 preview frame goes to H.264 and each audio buffer
 * to AAC. stopRecord lowers the flag and asks FFmpeg to finish, allRecordEnd marks completion, and
 * getBytesVideo waits for that mark before reading video.mp4.
 */
package cn.lansatec.libproject.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;

import cn.lansatec.util.FileUtil;
import cn.lansatec.util.LoggerUtil;
import cn.lansatec.util.TimeUtil;
import cn.lansatec.videorecord.AudioRecorder;
import cn.lansatec.videorecord.IMediaRecorder;
import cn.lansatec.videorecord.jniinterface.FFmpegBridge;
import cn.lansatec.videorecord.model.MediaObject;

import java.io.File;
import java.util.Locale;

public class CwVideoRecordView extends CwGLSurfaceCamera implements IMediaRecorder,
        FFmpegBridge.FFmpegStateListener {

    private MediaObject mediaObject;
    private AudioRecorder audioRecorder;
    private final static String SEGMENT_SUFFIX = ".ts";
    private final static String MEDIA_NAME = "video";
    private final static String LOG_FILE_SUFFIX = File.separator + "video_record.txt";
    /**
     * Volatile because preview and audio callbacks read it while stopRecord and startRecord change
     * it.
     */
    private volatile boolean recording;
    /**
     * Set by allRecordEnd and cleared by startRecord; getBytesVideo polls it.
     */
    private volatile boolean recordFinished;
    private volatile boolean withAudio = true;
    /**
     * Frames per second for the encoder; startRecord lowers it to 5 below API 21, and it stays
     * there.
     */
    private int frameRate = 25;
    /**
     * Session folder set by init; getBytesVideo and detectVideoCache need it.
     */
    private String outputDir;


    public CwVideoRecordView(Context context) {
        super(context);
    }

    public CwVideoRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void allRecordEnd() {
        recordFinished = true;
    }

    /**
     * @param logDir 日志存储路径
     * @return boolean 路径合法与否
     */
    public boolean cwSetLogPath(String logDir) {
        boolean isSuccessful = true;
        if (!TextUtils.isEmpty(logDir)) {
            // Example: a logDir of /logs becomes /logs/<now>/video_record.txt, so each call gets
            // its own folder.
            logDir = logDir + File.separator + TimeUtil.getNowString() + LOG_FILE_SUFFIX;
            File file = new File(logDir);

            // The log file's folder is made; the file itself is left to FFmpeg.
            if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
                return false;
            }
        }
        // An empty or null logDir is passed on unchanged.
        FFmpegBridge.initJXFFmpeg(true, logDir);
        return isSuccessful;
    }

    /**
     * 清除视频缓存
     */
    @Override
    public void detectVideoCache() {
        // Deletes the parent of outputDir, the record folder that holds every session folder, not
        // only the current one; init must have run.
        FileUtil.deleteFiles(new File(outputDir).getParentFile());
    }

    /**
     * 无论是否在录像,都返回数据
     *
     * @return 视频文件内容
     */
    public byte[] getBytesVideo() {
        // Recording is stopped first so the finish signal can arrive.
        if (recording) {
            stopRecord();
        }

        // Waits up to 400 x 25 ms = 10 s for allRecordEnd; after that the file is read whether
        // finished or not, and an interrupt only cuts one sleep short.
        for (int i = 0; i < 400 && !recordFinished; i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return FileUtil.readByteArrayToFile(outputDir + File.separator + "video.mp4");
    }

    /**
     * 获取预览格式
     *
     * @return int
     */
    @Override
    protected int getPireviewFormat() {
        // YV12 makes the base class report format -1 and convert captures; the same raw bytes go
        // to the encoder.
        return ImageFormat.YV12;
    }


    @Override
    public void init(boolean withAudio) {
        String videoPath = getContext().getFilesDir().getAbsolutePath()
                + File.separator + "record" + File.separator;

        if (!TextUtils.isEmpty(videoPath)) {
            videoPath += File.separator + TimeUtil.getNowString();
            File file = new File(videoPath);
            // 文件路径不存在
            if (!file.exists()) {
                // When the folder cannot be made nothing is set, so isInit stays false and
                // startRecord does nothing.
                if (!file.mkdirs()) return;
            }
        }
        this.withAudio = withAudio;
        mediaObject = new MediaObject(MEDIA_NAME, videoPath, 300000);
        outputDir = videoPath;

        // Registration lets FFmpeg call allRecordEnd on this view.
        FFmpegBridge.registFFmpegStateListener(this);
    }

    @Override
    public boolean isInit() {
        return mediaObject != null;
    }

    @Override
    public void onAudioError(int what, String message) {
        LoggerUtil.e(String.format(Locale.CHINA, "code = %d, message = %s", what, message));
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // ICameraView数据回调
        super.onPreviewFrame(data, camera);
        // The base class runs first, so bridge callbacks and captures get the frame whether
        // recording or not.
        if (recording) {

            FFmpegBridge.encodeFrame2H264(data);
        }
    }

    @Override
    public void receiveAudioData(byte[] sampleBuffer, int len) {
        if (recording) {
            // Empty reads are skipped, and audio is dropped when init turned it off.
            if (withAudio && len > 0) {

                FFmpegBridge.encodeFrame2AAC(sampleBuffer);
            }
        }
    }

    @Override
    public void release() {

        // The microphone is let go, and the listener is unregistered before the native side is
        // released.
        releaseAudioRecorder();
        FFmpegBridge.unRegistFFmpegStateListener(this);
        FFmpegBridge.nativeRelease();
    }

    @Override
    public void setVideoRecordStatus(boolean status) {
        recording = status;
    }

    @Override
    public MediaObject.MediaPart startRecord() {
        MediaObject.MediaPart part = null;
        // Without init, or before a preview start has set resolutionSize, nothing happens and null
        // is returned.
        if ((mediaObject != null) && (super.resolutionSize != null)) {
            // 开始录制之前，移除之前的录制片段
            if (mediaObject.getMedaParts() != null)
                for (MediaObject.MediaPart parts : mediaObject.getMedaParts()) {
                    if (parts != null) {
                        mediaObject.removePart(parts, true);
                    }
                }
            // angle is 0 for the back camera and 3 otherwise; the preview size is given as both
            // input and output size.
            int angle = 3;
            if (getFacing() == Camera.CameraInfo.CAMERA_FACING_BACK) {
                angle = 0;
            }
            if (Build.VERSION.SDK_INT < 21) {
                frameRate = 5;
            }
            // 准备编码器
            FFmpegBridge.prepareJXFFmpegEncoder(mediaObject.getOutputDirectory(),
                    mediaObject.getBaseName(), angle, super.resolutionSize.getWidth(),
                    super.resolutionSize.getHeight(),super.resolutionSize.getWidth(),
                    super.resolutionSize.getHeight(), frameRate, mediaObject.getVideoBitrate(),
                    withAudio);
            // 创建临时文件
            part = mediaObject.buildMediaPart(getFacing(), SEGMENT_SUFFIX);
            // The audio recorder is created only when audio is recorded and no recorder exists yet.
            if (withAudio && part != null && audioRecorder == null) {
                // The recorder gets this view as its listener, so receiveAudioData and
                // onAudioError arrive here.
                audioRecorder = new AudioRecorder(this);
                // 开始录制音频
                audioRecorder.start();
            }
            // Cleared before recording so getBytesVideo waits for this session's end, not an
            // earlier one.
            recordFinished = false;
            recording = true;
        }
        return part;
    }

    @Override
    public void stopRecord() {
        // Clearing the flag first stops frame and audio encoding before FFmpeg is told to finish.
        // allRecordEnd arrives later. The microphone is let go.
        setVideoRecordStatus(false);
        releaseAudioRecorder();
        FFmpegBridge.recordEnd();
    }

    private void releaseAudioRecorder() {
        if (audioRecorder != null) {
            // The recorder is interrupted and dropped, so the next startRecord creates a fresh
            // one.
            audioRecorder.interrupt();
            audioRecorder = null;
        }
    }
}
