/*
 * Tests check how LiveDetector turns the native engine's flat result maps into holder objects.
 * answer() replaces the singleton's nativeLive with an anonymous CwNativeLive whose tracking and
 * sampling methods both return a prepared map. @After puts the saved engine back. Because the
 * detector is shared, a leftover fake would otherwise leak into later tests. Per-face keys carry
 * the prefix "cw_face_<n>_", while sample keys carry none.
 */
package lansatec.live.api;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import cn.lansatec.CameraFrame;
import cn.lansatec.CountHolder;
import cn.lansatec.FaceRect;
import cn.lansatec.LivingImageHolder;
import lansatec.live.define.CwImageAngle;
import lansatec.live.define.CwImageFormat;
import lansatec.live.define.CwImageMirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The engine's result maps as the native engine gives them, turned into the holders. */
@RunWith(RobolectricTestRunner.class)
public class LiveDetectorTest {
    private final LiveDetector detector = LiveDetector.getInstance();
    /**
     * The real engine is captured once per test instance, before any test swaps it out.
     */
    private final CwNativeLive engine = detector.nativeLive;

    @After
    public void restoreEngine() {
        detector.nativeLive = engine;
    }

    private void answer(Map<String, Object> result) {
        detector.nativeLive = new CwNativeLive() {
            @Override
            public Object cwFaceDetectTrack(long h, byte[] d, int w, int ht, int f, int a, int m, int c, int s, long t,
                                            int r, int g, int b, float al, int max, int o) {
                // Every argument is ignored, so the map alone decides what trackFaces sees.
                return result;
            }

            @Override
            public Object cwGetLivingImageSample(long handle, int num, int sample) {
                return result;
            }
        };
    }

    @Test
    public void trackFacesReadsEveryFaceField() {
        Map<String, Object> result = new HashMap<>();
        result.put("errcode", 0);
        result.put("nFace", 2);
        result.put("to_next_stage", 1);
        result.put("cw_face_1_faceRect.width", 40);
        // Points are separated by ';' and coordinates by ','. The third point has only an x, so
        // its y reads as 0.
        result.put("cw_face_1_keypt.points", "1.5,2;3,4.5;7");
        result.put("cw_face_1_headPose.yaw", 12.5f);
        result.put("cw_face_1_faceAligned.data", new byte[]{1, 2});
        result.put("cw_face_1_quality.occlusion_lefteye", 0.25f);
        result.put("cw_face_1_quality.blackframeglassProb", 0.5f);
        // A value above the int range still comes through whole as a long.
        result.put("cw_face_1_liveness.timeStamp", 123456789012L);
        result.put("cw_face_1_liveness.liveness_confidence", 0.75f);
        answer(result);
        // The caller supplies the array. trackFaces fills slots up to nFace, so faces[0] is built
        // even though no key names face 0.
        FaceRect[] faces = new FaceRect[2];
        CountHolder count = new CountHolder(0);
        CountHolder nextStage = new CountHolder(0);
        CameraFrame frame = new CameraFrame();
        frame.format = new CwImageFormat(0);
        frame.angle = new CwImageAngle(0);
        frame.mirror = new CwImageMirror(0);

        // The returned status mirrors errcode 0.
        assertEquals(0, detector.trackFaces(1, frame, faces, 2, count, nextStage, 0).getValue());

        assertEquals(2, count.getCount());
        assertEquals(1, nextStage.getCount());
        FaceRect face = faces[1];
        assertEquals(40, face.faceRect.width);
        assertEquals(4.5f, face.keyPoints.points[1].y, 0);
        assertEquals(7f, face.keyPoints.points[2].x, 0);
        assertEquals(0f, face.keyPoints.points[2].y, 0);
        assertEquals(12.5f, face.headPose.yaw, 0);
        assertEquals(2, face.faceAligned.data.length);
        assertEquals(0.25f, face.quality.occlusionLeftEye, 0);
        assertEquals(0.5f, face.quality.blackFrameGlassProb, 0);
        assertEquals(123456789012L, face.liveness.timeStamp);
        assertEquals(0.75f, face.liveness.livenessConfidence, 0);
        // A face with no keypoint key keeps null points rather than an empty array.
        assertNull(faces[0].keyPoints.points);
    }

    @Test
    public void livingImageSamplesReadTheUnprefixedKeys() {
        Map<String, Object> result = new HashMap<>();
        result.put("data", new byte[]{9});
        result.put("rect_height", 30);
        result.put("keypoints", "1,2");
        // The leading underscore is part of the key the sample reader looks up.
        result.put("_quality.mouthOpening", 0.5f);
        result.put("stage", "bad");
        answer(result);
        LivingImageHolder image = new LivingImageHolder();

        detector.getLivingImageSample(1, 0, image, 0);

        assertEquals(9, image.data[0]);
        assertEquals(30, image.rectHeight);
        // A "keypoints" entry leaves keyPoints null in a sample.
        assertNull(image.keyPoints);
        assertEquals(0.5f, image.quality.mouthOpening, 0);
        // A stage that is not a number reads as 0.
        assertEquals(0, image.stage);
    }
}
