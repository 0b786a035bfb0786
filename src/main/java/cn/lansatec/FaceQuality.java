/*
 * Holds the quality scores for one face as mutable floats. None of them is checked or bounded, so
 * each stays 0 until the engine or caller sets it.
 */
package cn.lansatec;

/**
 * Quality scores of a face.
 */
public class FaceQuality {
    public float confidence;
    public float clarity;
    public float brightness;
    public float yaw;
    public float pitch;
    public float roll;
    public float mouthOpening;
    public float leftEyeOpening;
    public float rightEyeOpening;
    public float blackFrameGlassProb;
    public float sunglassProb;
    public float skinScore;
    public float procedureMask;
    public float occlusion;
    public float occlusionFace;
    public float occlusionNose;
    public float occlusionLeftEye;
    public float occlusionRightEye;
    public float occlusionMouth;
}
