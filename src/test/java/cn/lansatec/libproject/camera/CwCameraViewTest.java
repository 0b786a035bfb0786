package cn.lansatec.libproject.camera;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.lansatec.libproject.LiveTestSupport;
import cn.lansatec.libproject.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CwCameraViewTest {

    @Test
    public void theVideoPreviewOpensTheLoneFrontCameraAndDeliversOneCapturePerRequest() throws Exception {
        LiveTestSupport.allowCamera();
        CwCameraView view = new CwCameraView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.cwImpl, "video").build());
        List<String> seen = new ArrayList<>();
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
        assertEquals(Arrays.asList("frame -1", capture, "frame -1", capture, "frame -1"), seen);
    }
}
