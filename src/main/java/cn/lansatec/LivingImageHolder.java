/*
 * An out-parameter for one liveness sample. Each field starts at zero or null until the receiver
 * fills it, and nothing ties width, height and channels to the length of data.
 */
package cn.lansatec;

/**
 * Out-parameter for one liveness sample image.
 */
public class LivingImageHolder {
    public int channels;
    public int width;
    public int height;
    public byte[] data;
    public long timestamp;
    public float pitch;
    public float roll;
    public float yaw;
    public int faceId;
    public int rectX;
    public int rectY;
    public int rectWidth;
    public int rectHeight;
    public int stage;
    public int r;
    public int g;
    public int b;
    public float alpha;
    public float keyptScore;
    public int keyptCount;
    public Point[] keyPoints;
    public FaceQuality quality;
}
