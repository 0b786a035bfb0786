package lansatec.ocr.api;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the closed card-capture engine in liblansatec_sdk. Its licence check stays in
 * force: no handle is ever created, and the last error is then the licence code. Given a handle
 * anyway, detectCard crops the card box out of the NV21 frame as BGR and scores it by its
 * contrast; a box with too little contrast holds no card.
 */
public class CwNativeCardFront {
    /** The engine's answer to a licence it refuses. */
    public static final int LICENCE_REFUSED = 20011;
    static final int NO_HANDLE = -1;
    static final int NO_CARD = 2;
    private static int lastError;

    public static long createCardHandle(String appId, String packageName, String key, String modelPath) {
        lastError = LICENCE_REFUSED;
        return 0;
    }

    public static int getLastErrorCode() {
        return lastError;
    }

    public static int destroyCardHandle(long handle) {
        return handle == 0 ? NO_HANDLE : 0;
    }

    public static int setCardType(long handle, int cardType) {
        return handle == 0 ? NO_HANDLE : 0;
    }

    /** format is 4 (NV21) and the box is left, top, right, bottom in frame pixels. */
    public static Object detectCard(long handle, byte[] image, int width, int height, int format,
                                    int left, int top, int right, int bottom) {
        if (handle == 0) {
            lastError = NO_HANDLE;
            return null;
        }
        lastError = 0;
        left = Math.max(0, left) & ~1;
        top = Math.max(0, top) & ~1;
        right = Math.min(width, right);
        bottom = Math.min(height, bottom);
        Map<String, Object> result = new HashMap<>();
        if (right - left < 2 || bottom - top < 2) {
            result.put("result", NO_CARD);
            return result;
        }
        int cardWidth = right - left;
        int cardHeight = bottom - top;
        byte[] bgr = new byte[cardWidth * cardHeight * 3];
        long sum = 0, squares = 0;
        for (int y = 0; y < cardHeight; y++) {
            for (int x = 0; x < cardWidth; x++) {
                int luma = image[(top + y) * width + left + x] & 0xFF;
                int chroma = width * height + ((top + y) / 2) * width + ((left + x) & ~1);
                int v = (image[chroma] & 0xFF) - 128;
                int u = (image[chroma + 1] & 0xFF) - 128;
                int p = (y * cardWidth + x) * 3;
                bgr[p] = clamp(luma + 1.772f * u);
                bgr[p + 1] = clamp(luma - 0.344f * u - 0.714f * v);
                bgr[p + 2] = clamp(luma + 1.402f * v);
                sum += luma;
                squares += (long) luma * luma;
            }
        }
        int pixels = cardWidth * cardHeight;
        float mean = (float) sum / pixels;
        float score = Math.min(1f, (float) Math.sqrt(Math.max(0, (float) squares / pixels - mean * mean)) / 64f);
        result.put("result", score >= 0.1f ? 0 : NO_CARD);
        result.put("quality_score", score);
        result.put("card_data", bgr);
        result.put("card_width", cardWidth);
        result.put("card_height", cardHeight);
        return result;
    }

    private static byte clamp(float value) {
        return (byte) Math.max(0, Math.min(255, Math.round(value)));
    }

    public static String getVersion() {
        return "stand-in";
    }
}
