package cn.lansatec.libproject.callback;

import cn.lansatec.sdk.entity.ocr.IdCardInfo;

/**
 * A read ID card with the path its image was saved under ("" if not saved).
 */
public interface IdCardOcrResultCallback {
    void onIDCardOcrDetFinished(IdCardInfo idCardInfo, String imagePath);
}
