package cn.lansatec;

/**
 * Receives engine errors; the module is 1 face, 2 card capture, 3 ID card, 4 bank card.
 */
public interface CardListener {
    void onError(int moduleType, int errorCode, String apiName, String extra);
}
