package cn.lansatec.sdk.entity.ocr;

import cn.lansatec.BankCardData;

/**
 * A read bank card with its card image and the JPEG made of it.
 */
public class BankCardInfo {
    private final BankCardData info;
    private final int errorCode;
    private final byte[] cardData;
    private byte[] jpgData;

    public BankCardInfo(BankCardData info, int errorCode, byte[] cardData) {
        this.info = info;
        this.errorCode = errorCode;
        this.cardData = cardData;
    }

    public String getCardNumber() {
        return info.cardNumber;
    }

    public BankCardData getInfo() {
        return info;
    }

    public byte[] getJpgData() {
        return jpgData;
    }

    public void setJpgData(byte[] jpgData) {
        this.jpgData = jpgData;
    }
}
