package cn.lansatec.libproject.callback;

import cn.lansatec.sdk.entity.ocr.CardInfo;

/**
 * The outcome of the card OCR screen's capture: the card with the path it was saved under ("" if
 * not saved), a failed start, or a cancel.
 */
public interface CardCaptureCallback {
    void onCardCaptureCallback(CardInfo cardInfo, String imagePath);

    void onCaptureFail(int code);

    void onCaptureCancel();
}
