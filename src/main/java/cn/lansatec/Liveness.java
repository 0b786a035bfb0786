/*
 * Holds public float scores and a timestamp, each zero until filled.
 */
package cn.lansatec;

/**
 * Attack scores of a face.
 */
public class Liveness {
    public long timeStamp;
    public float video;
    public float paper;
    public float border;
    public float mask;
    public float card;
    public float mask3d;
    public float livenessConfidence;
}
