package cn.lansatec;

/**
 * Tells the card engine which card type to look for.
 */
public class CaptureCallback {
    private final int cardType;

    public CaptureCallback(int cardType) {
        this.cardType = cardType;
    }

    public int getCardType() {
        return cardType;
    }
}
