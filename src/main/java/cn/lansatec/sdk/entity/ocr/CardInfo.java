package cn.lansatec.sdk.entity.ocr;

import cn.lansatec.CardResult;

/**
 * A captured card: the card image (BGR), the face image if any, the score and the JPEG made of it.
 */
public class CardInfo extends CardResult {
    private final int errorCode;
    private byte[] jpgData;

    public CardInfo(int cardType, int errorCode, float score, byte[] cardData, int cardWidth, int cardHeight,
                    byte[] faceData, int faceWidth, int faceHeight) {
        super(cardType, score, cardData, cardWidth, cardHeight, faceData, faceWidth, faceHeight);
        this.errorCode = errorCode;
    }

    public byte[] getJpgData() {
        return jpgData;
    }

    public void setJpgData(byte[] jpgData) {
        this.jpgData = jpgData;
    }
}
