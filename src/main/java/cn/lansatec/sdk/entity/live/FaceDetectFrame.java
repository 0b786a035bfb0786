/*
 * Carries one preview frame and its detection settings to the detector, ordered by the wall-clock
 * time it was built, so sorting puts the oldest first. Data and format can be replaced after
 * construction, e.g. when the pixels are converted; the other fields are fixed.
 */
package cn.lansatec.sdk.entity.live;

/**
 * A frame queued for face detection, stamped when it is made; older frames come first. Format -1
 * is YV12 with tightly packed planes.
 */
public class FaceDetectFrame implements Comparable<FaceDetectFrame> {
    private byte[] data;
    private final int length;
    private final int width;
    private final int height;
    private final int mirror;
    private int format;
    private final int angle;
    private final int ops;
    private final int stage;
    private final int maxFaceNum;
    /**
     * Read from the system clock at construction, so two frames built in the same millisecond
     * compare as equal.
     */
    private final long timestamp = System.currentTimeMillis();

    public FaceDetectFrame(byte[] data, int length, int width, int height, int mirror, int format, int angle,
                           int ops, int stage, int maxFaceNum) {
        this.data = data;
        this.length = length;
        this.width = width;
        this.height = height;
        this.mirror = mirror;
        this.format = format;
        this.angle = angle;
        this.ops = ops;
        this.stage = stage;
        this.maxFaceNum = maxFaceNum;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Only the data and the format can change; both setters just replace the stored value.
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFormat() {
        return format;
    }

    public void setFormat(int format) {
        this.format = format;
    }

    public int getAngle() {
        return angle;
    }

    public int getMirror() {
        return mirror;
    }

    public int getOps() {
        return ops;
    }

    public int getStage() {
        return stage;
    }

    public int getMaxFaceNum() {
        return maxFaceNum;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public int compareTo(FaceDetectFrame other) {
        // Long.compare gives the order without subtracting the timestamps, so no overflow can flip
        // the sign.
        return Long.compare(timestamp, other.timestamp);
    }
}
