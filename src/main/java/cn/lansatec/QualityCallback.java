package cn.lansatec;

/**
 * Receives the quality score of a detected card.
 */
public class QualityCallback {
    public float score;

    public void onQuality(float score) {
        this.score = score;
    }

    public float getScore() {
        return score;
    }
}
