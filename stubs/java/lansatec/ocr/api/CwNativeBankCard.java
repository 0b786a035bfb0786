package lansatec.ocr.api;

import java.util.HashMap;

/**
 * Stand-in for the closed bank-card reader (and, through CwNativeIdCard, the ID-card reader) in
 * liblansatec_sdk. Its licence check stays in force: no handle is ever created. Given a handle
 * anyway, it reads no text, as the engine does without a licence, and answers that nothing was
 * recognised.
 */
public class CwNativeBankCard {
    private static int lastError;

    public static long init(String appId, String packageName, String key, String modelPath) {
        lastError = CwNativeCardFront.LICENCE_REFUSED;
        return 0;
    }

    public static int unInit(long handle) {
        return handle == 0 ? CwNativeCardFront.NO_HANDLE : 0;
    }

    public static HashMap<String, Object> recogBankCard(long handle, byte[] data, int width, int height,
                                                        int cardCode, boolean debug) {
        if (handle == 0) {
            lastError = CwNativeCardFront.NO_HANDLE;
            return null;
        }
        HashMap<String, Object> result = new HashMap<>();
        result.put("card_recog_ret", CwNativeCardFront.NO_CARD);
        return result;
    }

    public static String getVersion() {
        lastError = 0;
        return "stand-in";
    }

    public static int getLastErrorCode() {
        return lastError;
    }
}
