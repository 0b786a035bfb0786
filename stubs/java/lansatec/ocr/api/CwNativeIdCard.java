package lansatec.ocr.api;

import java.util.HashMap;

/**
 * Stand-in for the closed ID-card reader in liblansatec_sdk. It reads as the bank-card reader
 * stand-in does: no handle is ever created, and given a handle anyway nothing is recognised.
 */
public class CwNativeIdCard {

    public static long init(String appId, String packageName, String key, String modelPath) {
        return CwNativeBankCard.init(appId, packageName, key, modelPath);
    }

    public static int unInit(long handle) {
        return CwNativeBankCard.unInit(handle);
    }

    public static HashMap<String, Object> recogIdCard(long handle, byte[] data, int width, int height,
                                                      int cardCode, int side, boolean debug) {
        return CwNativeBankCard.recogBankCard(handle, data, width, height, cardCode, debug);
    }

    public static String getVersion() {
        return CwNativeBankCard.getVersion();
    }

    public static int getLastErrorCode() {
        return CwNativeBankCard.getLastErrorCode();
    }
}
