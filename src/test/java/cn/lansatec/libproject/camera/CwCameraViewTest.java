package cn.lansatec.libproject.camera;

import android.app.Activity;
import android.hardware.Camera;
import android.os.SystemClock;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import cn.lansatec.libproject.LiveTestSupport;
import cn.lansatec.libproject.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CwCameraViewTest.FailingCamera.class)
public class CwCameraViewTest {

    /** The camera of ShadowCamera, whose calls named in failOnce throw once; a picture is taken at once. */
    @Implements(Camera.class)
    public static class FailingCamera extends ShadowCamera {
        static final Set<String> failOnce = new HashSet<>();
        @RealObject
        private Camera real;

        private static void check(String call) {
            if (failOnce.remove(call)) {
                throw new RuntimeException(call + " failed");
            }
        }

        @Implementation
        protected void startPreview() {
            check("startPreview");
            super.startPreview();
        }

        @Implementation
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            check("autoFocus");
            super.autoFocus(callback);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
            check("takePicture");
            jpeg.onPictureTaken(new byte[]{1}, real);
        }
    }

    @After
    public void restoreTheDevice() {
        FailingCamera.failOnce.clear();
        ShadowAudioRecord.clearSource();
    }

    private static CwCameraView cameraView(String impl, List<String> seen) {
        LiveTestSupport.allowCamera();
        CwCameraView view = new CwCameraView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.cwImpl, impl).build());
        view.addCallback(new CwCameraView.Callback() {
            @Override
            public void onCameraOpened(CwCameraView cameraView) {
                seen.add("opened");
            }

            @Override
            public void onPictureTaken(CwCameraView cameraView, byte[] data) {
                seen.add("picture");
            }
        });
        return view;
    }

    @Test
    public void aFailedStartReleasesTheCameraSoThatTheRetryOpensIt() {
        List<String> seen = new ArrayList<>();
        CwCameraView view = cameraView("", seen);
        FailingCamera.failOnce.add("startPreview");

        view.start();

        assertTrue(view.isCameraOpened());
        assertEquals(Arrays.asList("opened"), seen);
    }

    @Test
    public void focusAndPicturesGoOnAfterAFailedOrCancelledRequest() throws Exception {
        List<String> seen = new ArrayList<>();
        CwCameraView view = cameraView("", seen);
        view.start();
        ShadowCamera camera = shadowOf(LiveTestSupport.camera((CwGLSurfaceCamera) view.getImpl()));

        FailingCamera.failOnce.add("autoFocus");
        view.focus();
        view.focus();
        assertTrue(camera.hasRequestedAutoFocus());
        view.takePicture();
        camera.invokeAutoFocusCallback(true, null);
        assertEquals(Arrays.asList("opened", "picture"), seen);
        view.focus();
        assertTrue(camera.hasRequestedAutoFocus());

        view.setAutoFocus(false);
        assertFalse(view.getAutoFocus());
        FailingCamera.failOnce.add("takePicture");
        view.takePicture();
        view.takePicture();
        assertFalse(camera.hasRequestedAutoFocus());
        assertEquals(Arrays.asList("opened", "picture", "picture"), seen);
    }

    @Test
    public void theViewCanBeAttachedAgainAfterADetach() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        CwCameraView view = cameraView("", new ArrayList<>());

        parent.addView(view);
        parent.removeView(view);
        parent.addView(view);

        assertEquals(0, view.getDisplayOrientation());
    }

    @Test
    public void aRecordingWithAudioReadsTheMicrophoneUntilItStops() throws Exception {
        AtomicInteger reads = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                reads.incrementAndGet();
                SystemClock.sleep(2);
                return size;
            }
        });
        CwCameraView view = cameraView("video", new ArrayList<>());
        view.start();
        CwVideoRecordView recorder = (CwVideoRecordView) view.getImpl();
        File logs = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ffmpeg");
        assertTrue(recorder.cwSetLogPath(logs.getPath()));
        assertFalse(new File(logs.listFiles()[0], "video_record.txt").isDirectory());

        recorder.init(true);
        recorder.startRecord();
        Field field = CwVideoRecordView.class.getDeclaredField("audioRecorder");
        field.setAccessible(true);
        Thread microphone = (Thread) field.get(recorder);
        for (int i = 0; i < 500 && reads.get() < 3; i++) {
            Thread.sleep(10);
        }
        assertTrue(reads.get() >= 3);
        recorder.stopRecord();
        microphone.join(5000);
        assertFalse(microphone.isAlive());
        assertTrue(recorder.getBytesVideo().length > 0);
    }

    @Test
    public void theVideoPreviewOpensTheLoneFrontCameraAndDeliversOneCapturePerRequest() throws Exception {
        List<String> seen = new ArrayList<>();
        CwCameraView view = cameraView("video", seen);
        view.addCallback(new CwCameraView.Callback() {
            @Override
            public void onPreviewFrame(CwCameraView cameraView, byte[] data, int w, int h, int format, int angle, int mirror) {
                seen.add("frame " + format);
            }

            @Override
            public void onCameraCapture(byte[] picture, int[] dimens, int w, int h) {
                seen.add("capture " + w + "x" + h + " " + picture.length);
            }
        });

        view.start();
        assertTrue(view.isCameraOpened());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        Camera camera = LiveTestSupport.camera((CwGLSurfaceCamera) view.getImpl());
        Size size = view.getResolutionSize();
        byte[] frame = new byte[size.getWidth() * size.getHeight() * 3 / 2];

        view.requestCapture();
        view.requestCapture();
        for (int i = 0; i < 3; i++) {
            shadowOf(camera).invokePreviewCallback(frame);
        }

        String capture = "capture " + size.getHeight() + "x" + size.getWidth() + " " + size.getWidth() * size.getHeight() * 3;
        assertEquals(Arrays.asList("opened", "frame -1", capture, "frame -1", capture, "frame -1"), seen);
    }
}
