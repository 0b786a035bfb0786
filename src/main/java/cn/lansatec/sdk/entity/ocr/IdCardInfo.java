/*
 * Pairs the read ID card data and an error code, both fixed at construction, with a JPEG that is
 * set later. The JPEG stays null until then.
 */
package cn.lansatec.sdk.entity.ocr;

import cn.lansatec.IdCardData;

/**
 * A read ID card with the JPEG of its image.
 */
public class IdCardInfo {
    private final IdCardData data;
    private final int errorCode;
    private byte[] jpgData;

    public IdCardInfo(IdCardData data, int errorCode) {
        this.data = data;
        this.errorCode = errorCode;
    }

    public IdCardData getData() {
        return data;
    }

    public byte[] getJpgData() {
        return jpgData;
    }

    public void setJpgData(byte[] jpgData) {
        this.jpgData = jpgData;
    }
}
