package cn.lansatec;

/**
 * Receives each frame's card score and the count of cached frames.
 */
public interface ScoreListener {
    void onScore(float score);

    void onFrameCount(int frameCount, float score);
}
