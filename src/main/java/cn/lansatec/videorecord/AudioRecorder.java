/*
 * Runs as a daemon thread. run opens the microphone at 44.1 kHz and loops, reading into one buffer
 * and passing each chunk to the IMediaRecorder, until the thread is interrupted. An uninitialised
 * recorder, a negative read or a runtime exception goes to onAudioError and ends the thread. The
 * AudioRecord is released on every exit.
 */
package cn.lansatec.videorecord;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Reads 16-bit mono PCM from the microphone and hands it to the recorder until interrupted.
 */
public class AudioRecorder extends Thread {
    private static final int SAMPLE_RATE = 44100;
    private final IMediaRecorder recorder;

    public AudioRecorder(IMediaRecorder recorder) {
        this.recorder = recorder;
        setDaemon(true);
    }

    @Override
    public void run() {
        int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord record = null;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 2048));
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                recorder.onAudioError(record.getState(), "microphone not available");
                return;
            }
            record.startRecording();
            byte[] buffer = new byte[Math.max(size, 2048)];
            while (!isInterrupted()) {
                int read = record.read(buffer, 0, buffer.length);
                if (read < 0) {
                    recorder.onAudioError(read, "microphone read failed");
                    return;
                }
                // The buffer is reused on each pass, so the recorder must use or copy the bytes
                // before returning.
                recorder.receiveAudioData(buffer, read);
            }
        } catch (RuntimeException e) {
            recorder.onAudioError(-1, e.getMessage());
        } finally {
            if (record != null) {
                record.release();
            }
        }
    }
}
