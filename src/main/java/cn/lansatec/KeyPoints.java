package cn.lansatec;

/**
 * Face key points with their score.
 */
public class KeyPoints {
    public float score;
    public int count;
    public Point[] points;
}
