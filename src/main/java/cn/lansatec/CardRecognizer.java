package cn.lansatec;

/**
 * Finds the card in a frame and decides which frame is handed on.
 */
public interface CardRecognizer {
    Object recognize(long handle, byte[] imageData, int imageWidth, int imageHeight,
                     int top, int left, int right, int bottom, int step, int cardType);

    void setListener(ScoreListener listener);
}
