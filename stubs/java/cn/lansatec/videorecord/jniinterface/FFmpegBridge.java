package cn.lansatec.videorecord.jniinterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the FFmpeg encoder library. It encodes nothing: the frames and audio samples it is
 * given are written as they come to <dir>/<baseName>.mp4, and when a recording ends its listeners
 * are told.
 */
public class FFmpegBridge {
    public interface FFmpegStateListener {
        void allRecordEnd();
    }

    private static final List<FFmpegStateListener> LISTENERS = new CopyOnWriteArrayList<>();
    private static OutputStream output;

    public static void initJXFFmpeg(boolean debug, String logPath) {
    }

    public static void registFFmpegStateListener(FFmpegStateListener listener) {
        LISTENERS.add(listener);
    }

    public static void unRegistFFmpegStateListener(FFmpegStateListener listener) {
        LISTENERS.remove(listener);
    }

    public static synchronized void prepareJXFFmpegEncoder(String dir, String baseName, int angle, int inWidth,
                                                           int inHeight, int outWidth, int outHeight, int frameRate,
                                                           int bitrate, boolean withAudio) {
        close();
        try {
            output = new FileOutputStream(new File(dir, baseName + ".mp4"));
        } catch (IOException e) {
            output = null;
        }
    }

    private static synchronized void write(byte[] data) {
        if (output != null) {
            try {
                output.write(data);
            } catch (IOException e) {
                close();
            }
        }
    }

    public static void encodeFrame2H264(byte[] data) {
        write(data);
    }

    public static void encodeFrame2AAC(byte[] data) {
        write(data);
    }

    private static synchronized void close() {
        if (output != null) {
            try {
                output.close();
            } catch (IOException ignored) {
            }
            output = null;
        }
    }

    public static void recordEnd() {
        close();
        for (FFmpegStateListener listener : LISTENERS) {
            listener.allRecordEnd();
        }
    }

    public static void nativeRelease() {
        close();
    }
}
