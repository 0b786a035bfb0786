/*
 * Holds the card OCR settings as a fluent builder. Each setter stores one value and returns this
 * same instance, so calls chain, and each getter reads the value back unchanged. Nothing is
 * checked or copied, so a null or out-of-range value is kept as given.
 */
package cn.lansatec.libproject.config;

import cn.lansatec.libproject.callback.BankOcrResultCallback;
import cn.lansatec.libproject.callback.CardCaptureCallback;
import cn.lansatec.libproject.callback.IdCardOcrResultCallback;

/**
 * 卡证识别的配置信息: card type (0 ID front, 1 ID back, 2 and 3 bank card), whether the card is
 * only captured for reading online, whether the mask follows the device's rotation, the licences,
 * the folder the images are saved in ("" saves none) and the result callbacks.
 */
public class CwOcrConfig {
    /**
     * Defaults to 0. No range check is made, so any int set here is stored and returned as is.
     */
    private int cardType = 0;
    private boolean onlineRecog = false;
    private boolean autoRotate = false;
    /**
     * Both licence strings start empty, not null, so their getters return an empty string until
     * set.
     */
    private String licence = "";
    private String packageLicence = "";
    private String saveRecogImage = "";
    /**
     * The three callbacks have no default, so each getter returns null until its setter is called.
     */
    private CardCaptureCallback cardCaptureCallback;
    private IdCardOcrResultCallback idCardOcrResultCallback;
    private BankOcrResultCallback bankOcrResultCallback;

    /**
     * Every setter returns this, so a whole config can be built in one chain, e.g. new
     * CwOcrConfig().cardType(1).onlineRecog(true).licence(key).
     */
    public CwOcrConfig cardType(int cardType) {
        this.cardType = cardType;
        return this;
    }

    public CwOcrConfig onlineRecog(boolean onlineRecog) {
        this.onlineRecog = onlineRecog;
        return this;
    }

    public CwOcrConfig autoRotate(boolean autoRotate) {
        this.autoRotate = autoRotate;
        return this;
    }

    public CwOcrConfig licence(String licence) {
        this.licence = licence;
        return this;
    }

    public CwOcrConfig packageLicence(String packageLicence) {
        this.packageLicence = packageLicence;
        return this;
    }

    public CwOcrConfig saveRecogImage(String saveRecogImage) {
        this.saveRecogImage = saveRecogImage;
        return this;
    }

    public CwOcrConfig cardCaptureCallback(CardCaptureCallback cardCaptureCallback) {
        this.cardCaptureCallback = cardCaptureCallback;
        return this;
    }

    public CwOcrConfig idCardOcrResultCallback(IdCardOcrResultCallback idCardOcrResultCallback) {
        this.idCardOcrResultCallback = idCardOcrResultCallback;
        return this;
    }

    public CwOcrConfig bankOcrResultCallback(BankOcrResultCallback bankOcrResultCallback) {
        this.bankOcrResultCallback = bankOcrResultCallback;
        return this;
    }

    /**
     * The getters hand back the stored values and references directly; a callback read here is the
     * very object passed in.
     */
    public int getCardType() {
        return cardType;
    }

    public boolean isOnlineRecog() {
        return onlineRecog;
    }

    public boolean isAutoRotate() {
        return autoRotate;
    }

    public String getLicence() {
        return licence;
    }

    public String getPackageLicence() {
        return packageLicence;
    }

    public String getSaveRecogImage() {
        return saveRecogImage;
    }

    public CardCaptureCallback getCardCaptureCallback() {
        return cardCaptureCallback;
    }

    public IdCardOcrResultCallback getIdCardOcrResultCallback() {
        return idCardOcrResultCallback;
    }

    public BankOcrResultCallback getBankOcrResultCallback() {
        return bankOcrResultCallback;
    }
}
