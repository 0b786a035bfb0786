package cn.lansatec.libproject.ocr;

import cn.lansatec.libproject.config.CwOcrConfig;
import cn.lansatec.sdk.entity.ocr.BankCardInfo;
import cn.lansatec.sdk.entity.ocr.CardInfo;
import cn.lansatec.sdk.entity.ocr.IdCardInfo;

/**
 * The card OCR screen and the presenter that captures and reads cards for it.
 */
public interface OcrContract {

    interface LiveView {
        void setOcrConfig(CwOcrConfig config);

        void setPresenter(LivePresenter presenter);

        void onRecogBegin();

        void onCaptureStatus(int status);

        /** True when the capture is taken; false keeps capturing. */
        boolean onCardCapture(CardInfo cardInfo);

        boolean onIdCardRecog(CardInfo cardInfo, IdCardInfo idCardInfo);

        boolean onBankCardRecog(CardInfo cardInfo, BankCardInfo bankCardInfo);
    }

    interface LivePresenter {
        /** 0 when the engines started, else an error code. */
        int initSdk();

        void releaseSdk();

        void startCapture();

        void stopCapture();

        void setCardType(int cardType);

        /** Whether frames are turned 90 degrees before the card is looked for. */
        void setRotated(boolean rotated);

        /** A preview frame and the card box in frame pixels. */
        void onFrameData(byte[] data, int format, int width, int height,
                         int topLeftX, int topLeftY, int bottomRightX, int bottomRightY);
    }
}
