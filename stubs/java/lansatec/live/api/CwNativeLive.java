package lansatec.live.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the closed liveness engine in liblansatec_sdk (the library itself is an empty
 * stand-in built from stubs/native/empty.c). The engine's licence check stays in force: no
 * detector is ever created, and the last error is then the licence code. Given a handle anyway,
 * the calls do plain work from their input. The bright pixels (above mid-grey) split into faces at
 * the columns that hold none; each group covering 5 % of the frame is a face with its box, and the
 * quality is the frame's brightness and contrast. Action 1, the prepare step, is passed by a frame
 * with exactly one face; any other action once the first face's box has moved from the box first
 * seen at that stageFlag by more than a quarter of that box's width or height. That box is
 * forgotten when stageFlag changes, on resetLivenessTarget and on release. The samples are the
 * last frame a face was found in.
 */
public class CwNativeLive {
    /** The engine's answer to a licence it refuses. */
    public static final int LICENCE_REFUSED = 20011;
    private static final int NO_HANDLE = 20009;
    private static final int NO_PARAM = 20002;

    private int lastError;
    private final Map<String, Float> params = new HashMap<>();
    private Map<String, Object> lastFace;
    /** The box (x, y, width, height) first seen at boxStage, or null. */
    private int[] firstBox;
    private int boxStage;

    public int getLastErrorCode() {
        return lastError;
    }

    public long cwCreateDetector(int liveType, String appId, String packageName, String key, String faceDetectModel,
                                 String keyptDetectModel, String keyptTrackModel, String faceAnalyzeModel,
                                 String livenessModel) {
        lastError = LICENCE_REFUSED;
        return 0;
    }

    private boolean checkHandle(long handle) {
        lastError = handle == 0 ? NO_HANDLE : 0;
        return handle != 0;
    }

    /** Brightness (0-255) of each pixel of an image of the given format. */
    static int[] luma(byte[] data, int width, int height, int format) {
        int[] luma = new int[width * height];
        int step = format == 1 ? 3 : format == 2 ? 4 : 1;
        for (int i = 0; i < luma.length; i++) {
            if (step == 1) {
                luma[i] = data[i] & 0xFF;
            } else {
                int p = i * step;
                luma[i] = (114 * (data[p] & 0xFF) + 587 * (data[p + 1] & 0xFF) + 299 * (data[p + 2] & 0xFF)) / 1000;
            }
        }
        return luma;
    }

    /** The faces in the image: bright pixels split at the columns holding none, each group covering 5 % of it. */
    private static List<Map<String, Object>> findFaces(int[] luma, int width, int height) {
        long sum = 0, squares = 0;
        int[] columnBright = new int[width + 1], columnBottom = new int[width], columnTop = new int[width];
        for (int i = 0; i < luma.length; i++) {
            sum += luma[i];
            squares += (long) luma[i] * luma[i];
            if (luma[i] > 128) {
                if (columnBright[i % width]++ == 0) {
                    columnTop[i % width] = i / width;
                }
                columnBottom[i % width] = i / width;
            }
        }
        float mean = (float) sum / luma.length;
        float deviation = (float) Math.sqrt(Math.max(0, (float) squares / luma.length - mean * mean));
        List<Map<String, Object>> faces = new ArrayList<>();
        for (int start = 0, x = 0; x <= width; x++) {
            if (columnBright[x] > 0) {
                continue;
            }
            int minY = height, maxY = -1, bright = 0;
            for (int column = start; column < x; column++) {
                bright += columnBright[column];
                minY = Math.min(minY, columnTop[column]);
                maxY = Math.max(maxY, columnBottom[column]);
            }
            if (bright * 20 >= luma.length) {
                Map<String, Object> face = new HashMap<>();
                face.put("x", start);
                face.put("y", minY);
                face.put("width", x - start);
                face.put("height", maxY - minY + 1);
                face.put("points", start + "," + minY + ";" + (x - 1) + "," + maxY);
                face.put("confidence", (float) bright / luma.length);
                face.put("brightness", mean / 255f);
                face.put("clarity", Math.min(1f, deviation / 128f));
                faces.add(face);
            }
            start = x + 1;
        }
        return faces;
    }

    /** Whether the face's box has moved by more than a quarter of the first box's width or height. */
    private static boolean moved(Map<String, Object> face, int[] first) {
        int x = (Integer) face.get("x"), y = (Integer) face.get("y");
        int right = x + (Integer) face.get("width"), bottom = y + (Integer) face.get("height");
        return 4 * Math.max(Math.abs(x - first[0]), Math.abs(right - first[0] - first[2])) > first[2]
                || 4 * Math.max(Math.abs(y - first[1]), Math.abs(bottom - first[1] - first[3])) > first[3];
    }

    public Object cwFaceDetectTrack(long handle, byte[] data, int width, int height, int format, int angle, int mirror,
                                    int coordMap, int stageFlag, long timestamp, int r, int g, int b, float alpha,
                                    int facesMaxNum, int options) {
        if (!checkHandle(handle)) {
            return null;
        }
        int[] luma = luma(data, width, height, format);
        List<Map<String, Object>> faces = findFaces(luma, width, height);
        faces = faces.subList(0, Math.min(faces.size(), Math.max(0, facesMaxNum)));
        if (stageFlag != boxStage) {
            firstBox = null;
            boxStage = stageFlag;
        }
        int toNextStage = 0;
        if (stageFlag == 1) {
            toNextStage = faces.size() == 1 ? 1 : 0;
        } else if (!faces.isEmpty() && firstBox == null) {
            Map<String, Object> face = faces.get(0);
            firstBox = new int[]{(Integer) face.get("x"), (Integer) face.get("y"), (Integer) face.get("width"),
                    (Integer) face.get("height")};
        } else if (!faces.isEmpty()) {
            toNextStage = moved(faces.get(0), firstBox) ? 1 : 0;
        }
        Map<String, Object> result = new HashMap<>();
        result.put("errcode", 0);
        result.put("nFace", faces.size());
        result.put("to_next_stage", toNextStage);
        if (!faces.isEmpty()) {
            byte[] gray = new byte[luma.length];
            for (int i = 0; i < luma.length; i++) {
                gray[i] = (byte) luma[i];
            }
            lastFace = faces.get(0);
            lastFace.put("data", gray);
            lastFace.put("frameWidth", width);
            lastFace.put("frameHeight", height);
            lastFace.put("timestamp", timestamp);
        }
        for (int i = 0; i < faces.size(); i++) {
            Map<String, Object> face = faces.get(i);
            String name = "cw_face_" + i + "_";
            result.put(name + "detected", 1);
            result.put(name + "faceId", i + 1);
            for (String key : new String[]{"x", "y", "width", "height"}) {
                result.put(name + "faceRect." + key, face.get(key));
            }
            result.put(name + "keypt.nkeypt", 2);
            result.put(name + "keypt.points", face.get("points"));
            for (String key : new String[]{"confidence", "brightness", "clarity"}) {
                result.put(name + "quality." + key, face.get(key));
            }
        }
        return result;
    }

    public Object cwGetLivingImageSample(long handle, int num, int sample) {
        if (!checkHandle(handle) || lastFace == null) {
            return null;
        }
        Map<String, Object> result = new HashMap<>();
        result.put("nChannels", 1);
        result.put("width", lastFace.get("frameWidth"));
        result.put("height", lastFace.get("frameHeight"));
        result.put("data", lastFace.get("data"));
        result.put("timestamp", lastFace.get("timestamp"));
        result.put("faceId", 1);
        result.put("rect_x", lastFace.get("x"));
        result.put("rect_y", lastFace.get("y"));
        result.put("rect_width", lastFace.get("width"));
        result.put("rect_height", lastFace.get("height"));
        result.put("nkeypt", 2);
        result.put("keypoints", lastFace.get("points"));
        result.put("_quality.brightness", lastFace.get("brightness"));
        result.put("_quality.clarity", lastFace.get("clarity"));
        return result;
    }

    public Object cwVerifyBestImg(long handle) {
        if (!checkHandle(handle)) {
            return null;
        }
        Map<String, Object> result = new HashMap<>();
        result.put("code", lastFace != null ? 0 : -1);
        result.put("score", lastFace != null ? lastFace.get("confidence") : 0f);
        return result;
    }

    /** Passes when every frame holds an image of the size its format needs. */
    public Object cwScreenCheck(long handle, Map<String, Object> frames) {
        if (!checkHandle(handle)) {
            return null;
        }
        int count = (Integer) frames.get("count");
        boolean passed = count > 0;
        for (int i = 0; i < count; i++) {
            byte[] data = (byte[]) frames.get(i + "_data");
            int pixels = (Integer) frames.get(i + "_width") * (Integer) frames.get(i + "_height");
            int format = (Integer) frames.get(i + "_format");
            int size = format == 0 ? pixels : format == 1 ? pixels * 3 : format == 2 ? pixels * 4 : pixels * 3 / 2;
            passed &= data != null && data.length == size;
        }
        Map<String, Object> result = new HashMap<>();
        result.put("errcode", 0);
        result.put("check_passed", passed ? 1 : 0);
        return result;
    }

    public float cwGetParam(long handle, String name) {
        if (checkHandle(handle) && !params.containsKey(name)) {
            lastError = NO_PARAM;
        }
        return lastError == 0 ? params.get(name) : 0f;
    }

    public int cwSetParam(long handle, String name, float value) {
        if (checkHandle(handle)) {
            params.put(name, value);
        }
        return lastError;
    }

    public String cwGetVersionInfo(long handle) {
        return "stand-in";
    }

    public String cwInfoToTheBackend(long handle) {
        return "errcode=" + lastError;
    }

    public void setLogAndSaveImage(long handle, boolean log, String dir, boolean saveImage) {
    }

    public void enableLogger(boolean enable) {
    }

    public void cwReleaseDetector(long handle) {
        params.clear();
        lastFace = null;
        firstBox = null;
    }

    public void resetLivenessTarget(long handle) {
        lastFace = null;
        firstBox = null;
    }
}
