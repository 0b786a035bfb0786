package cn.lansatec.libproject;

import android.Manifest;
import android.hardware.Camera;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import cn.lansatec.libproject.camera.CwGLSurfaceCamera;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A device with a front camera and the liveness permissions granted, and a clock to wait on. */
public final class LiveTestSupport {
    public static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET};

    private LiveTestSupport() {
    }

    public static void allowCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
    }

    /** The camera that the preview opened, to send it preview frames. */
    public static Camera camera(CwGLSurfaceCamera preview) throws ReflectiveOperationException {
        Field camera = CwGLSurfaceCamera.class.getDeclaredField("camera");
        camera.setAccessible(true);
        return (Camera) camera.get(preview);
    }

    /** Runs the main looper, 100 ms at a time, until done holds or ten seconds have passed. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Runs stop on a thread of its own: it must still be waiting while the work in progress is
     * held, and must end once finish lets that work go.
     */
    public static void assertWaitsForTheWorkInProgress(Runnable stop, CountDownLatch finish)
            throws InterruptedException {
        Thread stopping = new Thread(stop);
        stopping.start();
        stopping.join(300);
        assertTrue(stopping.isAlive());
        finish.countDown();
        stopping.join(5000);
        assertFalse(stopping.isAlive());
    }
}
