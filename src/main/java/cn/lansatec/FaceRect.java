package cn.lansatec;

/**
 * One tracked face as the engine reports it.
 */
public class FaceRect {
    public int detected;
    public int faceId;
    public Rect faceRect;
    public KeyPoints keyPoints;
    public HeadPose headPose;
    public FaceAligned faceAligned;
    public FaceQuality quality;
    public Liveness liveness;
}
