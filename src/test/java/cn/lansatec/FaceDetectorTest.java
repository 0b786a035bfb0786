package cn.lansatec;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.google.common.util.concurrent.Uninterruptibles;

import cn.lansatec.sdk.entity.live.FaceDetectFrame;
import cn.lansatec.sdk.entity.live.FaceInfo;
import cn.lansatec.sdk.entity.live.FaceLivingImg;
import lansatec.live.define.CwFaceErrcode;
import lansatec.live.define.CwImageAngle;
import lansatec.live.define.CwImageFormat;
import lansatec.live.define.CwImageMirror;

import static cn.lansatec.libproject.LiveTestSupport.assertWaitsForTheWorkInProgress;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FaceDetectorTest {
    private final FaceDetector detector = new FaceDetector();
    private final List<String> errors = new ArrayList<>();
    private final BlockingQueue<Object[]> faces = new ArrayBlockingQueue<>(10);

    @Before
    public void listen() {
        detector.setStateListener((module, code, api, extra) -> errors.add(module + " " + code + " " + api));
        detector.setFaceListener((toNextStage, err, count, infos, frame) -> faces.add(new Object[]{err, count, infos, frame}));
    }

    /** A gray 8x8 frame with a bright 4x4 square at (2,2), as NV21 when yuv, else one byte a pixel. */
    static byte[] frameWithFace(boolean yuv) {
        byte[] data = new byte[yuv ? 96 : 64];
        Arrays.fill(data, (byte) 20);
        for (int y = 2; y < 6; y++) {
            Arrays.fill(data, y * 8 + 2, y * 8 + 6, (byte) 230);
        }
        return data;
    }

    /** Gives the detector a handle, as a granted licence would. */
    private static void setHandle(FaceDetector detector) throws Exception {
        Field handle = FaceDetector.class.getDeclaredField("handle");
        handle.setAccessible(true);
        handle.setLong(detector, 1L);
    }

    /** Starts the detector from the state a granted licence leaves: a handle and a worker. */
    public static void beginBehindTheLicence(FaceDetector detector) throws Exception {
        setHandle(detector);
        Class<?> workerClass = Class.forName("cn.lansatec.FaceDetector$FrameWorker");
        Constructor<?> make = workerClass.getDeclaredConstructor(FaceDetector.class);
        make.setAccessible(true);
        Thread worker = new Thread((Runnable) make.newInstance(detector), "cwFaceDetect");
        Field workerThread = FaceDetector.class.getDeclaredField("workerThread");
        workerThread.setAccessible(true);
        workerThread.set(detector, worker);
        worker.start();
    }

    @Test
    public void startCopiesTheModelsAndReportsTheRefusedLicence() {
        Context context = RuntimeEnvironment.getApplication();

        int code = detector.start(context, "app", "key");

        assertNotEquals(0, code);
        assertEquals(Arrays.asList("1 " + code + " cwCreateHandle"), errors);
        assertTrue(new File(context.getFilesDir(), "live_models_7_0_5_20210702/keypt_track_model_sdm_9pts.bin").isFile());
        detector.setRunning(true);
        detector.pushFrame(new FaceDetectFrame(frameWithFace(true), 96, 8, 8, 0, 5, 0, 0, 0, 1));
        assertTrue(faces.isEmpty());
    }

    @Test
    public void everyCallWithoutAHandleGivesItsNoHandleAnswer() {
        assertEquals(20009, detector.detect(0, new byte[64], 0, 8, 8, 0, 0, 0, 0, 0, 1));
        assertNull(detector.screenCheck(new ArrayList<>(), passed -> { }));
        assertNull(detector.getLivingImage(0, 0));
        assertFalse(detector.verifyBestFace());
        assertEquals(-1, detector.setParam("k", 1f));
        assertNull(detector.getParam("k"));
        assertNull(detector.getVersion());
        assertEquals("", detector.getBackendInfo(new CwFaceErrcode()));
        assertFalse(detector.setLogDir(null));
        assertFalse(detector.resetLivenessTarget());
        assertFalse(detector.destroy());
        assertEquals(11, errors.size());
        assertTrue(errors.stream().allMatch(e -> e.startsWith("1 20009 ")));
    }

    @Test
    public void detectChecksTheImageAgainstItsFormat() throws Exception {
        assertEquals(20000, detector.detect(1, null, 0, 8, 8, 0, 0, 0, 0, 0, 1));
        int[][] formatAndRightLength = {{0, 64}, {1, 192}, {2, 256}, {3, 96}, {4, 96}, {5, 96}};
        for (int[] format : formatAndRightLength) {
            assertEquals(20001, detector.detect(1, new byte[format[1] + 1], 0, 8, 8, format[0], 0, 0, 0, 0, 1));
            assertEquals(0, detector.detect(1, new byte[format[1]], 0, 8, 8, format[0], 0, 0, 0, 0, 1));
        }
        Object[] none = faces.poll(1, TimeUnit.SECONDS);
        assertEquals(0, none[1]);
        assertNull(none[2]);
    }

    @Test
    public void detectHandsTheEnginesFaceToTheListener() throws Exception {
        assertEquals(0, detector.detect(1, frameWithFace(false), 7, 8, 8, 0, 0, 0, 0, 2, 1));

        Object[] found = faces.poll(1, TimeUnit.SECONDS);
        assertEquals(1, found[1]);
        FaceRect face = ((FaceInfo[]) found[2])[0].faceRect;
        assertEquals(Arrays.asList(2, 2, 4, 4), Arrays.asList(face.faceRect.x, face.faceRect.y, face.faceRect.width, face.faceRect.height));
        assertEquals(2, face.keyPoints.points.length);
        assertEquals(5f, face.keyPoints.points[1].x, 0);
        assertEquals(0.25f, face.quality.confidence, 0);
        assertEquals(2, ((FaceDetectFrame) found[3]).getStage());
    }

    @Test
    public void pushedYv12FramesAreDetectedOnTheWorkerAsNv21() throws Exception {
        beginBehindTheLicence(detector);
        detector.setRunning(true);
        byte[] yv12 = frameWithFace(true);
        for (int i = 0; i < 16; i++) {
            yv12[64 + i] = (byte) (i + 1);
            yv12[80 + i] = (byte) (100 + i);
        }

        detector.pushFrame(new FaceDetectFrame(yv12.clone(), 96, 8, 8, 0, -1, 0, 0, 0, 1));

        Object[] found = faces.poll(5, TimeUnit.SECONDS);
        assertNotNull(found);
        assertEquals(1, found[1]);
        FaceDetectFrame frame = (FaceDetectFrame) found[3];
        assertEquals(5, frame.getFormat());
        assertEquals(frame.getData()[64], yv12[64]);
        assertEquals(frame.getData()[65], yv12[80]);
        assertTrue(detector.destroy());
    }

    @Test
    public void destroyWaitsForTheDetectionInProgressBeforeReleasingTheHandle() throws Exception {
        CountDownLatch detecting = new CountDownLatch(1);
        CountDownLatch finish = new CountDownLatch(1);
        detector.setFaceListener((toNextStage, err, count, infos, frame) -> {
            detecting.countDown();
            Uninterruptibles.awaitUninterruptibly(finish);
        });
        beginBehindTheLicence(detector);
        detector.setRunning(true);
        detector.pushFrame(new FaceDetectFrame(frameWithFace(true), 96, 8, 8, 0, 5, 0, 0, 0, 1));
        assertTrue(detecting.await(5, TimeUnit.SECONDS));

        assertWaitsForTheWorkInProgress(detector::destroy, finish);
    }

    @Test
    public void aDetectedFaceGivesLivingImageBestFaceAndScreenCheck() throws Exception {
        FaceDetector behind = detector;
        setHandle(detector);
        assertEquals(0, behind.detect(1, frameWithFace(false), 7, 8, 8, 0, 0, 0, 0, 0, 1));

        FaceLivingImg image = behind.getLivingImage(0, 0);
        assertArrayEquals(frameWithFace(false), image.image.data);
        assertEquals(4, image.image.rectWidth);
        assertTrue(behind.verifyBestFace());
        assertTrue(behind.resetLivenessTarget());
        assertFalse(behind.verifyBestFace());
        assertNull(behind.getLivingImage(0, 0));

        List<Boolean> passed = new ArrayList<>();
        CameraFrame frame = new CameraFrame();
        frame.data = frameWithFace(false);
        frame.width = 8;
        frame.height = 8;
        frame.format = new CwImageFormat(0);
        frame.angle = new CwImageAngle(0);
        frame.mirror = new CwImageMirror(0);
        assertEquals(0, behind.screenCheck(Arrays.asList(frame), passed::add).getValue());
        frame.height = 9;
        behind.screenCheck(Arrays.asList(frame), passed::add);
        assertEquals(Arrays.asList(true, false), passed);

        assertEquals(0, behind.setParam("threshold", 0.5f));
        assertEquals(0.5f, behind.getParam("threshold"), 0);
        assertNull(behind.getParam("unset"));
        assertNotNull(behind.getVersion());
        assertTrue(behind.setLogDir(new File(RuntimeEnvironment.getApplication().getCacheDir(), "facelog").getPath()));
        assertTrue(behind.destroy());
        assertFalse(behind.verifyBestFace());
    }
}
