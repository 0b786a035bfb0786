package cn.lansatec;

/**
 * The aligned face image.
 */
public class FaceAligned {
    public int channels;
    public int width;
    public int height;
    public byte[] data;
}
