/*
 * Picks the supported preview size closest to the wanted one and applies it with the frame format
 * in one setParameters call. It then sets the display orientation from the camera's mounting angle
 * and the screen rotation, and returns that angle.
 */
package cn.lansatec.libproject.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Sets a camera up for preview callbacks: the supported size nearest the wanted one, the frame
 * format, and the display orientation for the screen's current rotation.
 */
public class CameraConfigurationManager {
    private final Context context;

    public CameraConfigurationManager(Context context) {
        this.context = context;
    }

    /** Returns the display orientation set, in degrees clockwise. */
    public int setCameraParametersForPreviewCallBack(Camera camera, int cameraId, int width, int height,
                                                     int previewFormat) {
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size best = null;
        // Closeness is the sum of the width and height differences, and on a tie the earlier size
        // wins. For a 1280x720 request, 1280x960 scores 240 and 1920x1080 scores 1000, so 1280x960
        // is chosen.
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (best == null || distance(size, width, height) < distance(best, width, height)) {
                best = size;
            }
        }
        // With no supported sizes listed, the current preview size stays.
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
        }
        parameters.setPreviewFormat(previewFormat);
        camera.setParameters(parameters);

        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180
                : rotation == Surface.ROTATION_270 ? 270 : 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // A front camera's preview is mirrored, so its angle is taken the other way round. For a
        // front camera at 270 with no screen rotation, this gives (360 - 270) % 360 = 90. For a
        // back camera at 90 with the screen at 90, it gives 0.
        int result = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - (info.orientation + degrees) % 360) % 360
                : (info.orientation - degrees + 360) % 360;
        // CwGLSurfaceCamera keeps the returned angle to turn captured frames upright.
        camera.setDisplayOrientation(result);
        return result;
    }

    private static int distance(Camera.Size size, int width, int height) {
        return Math.abs(size.width - width) + Math.abs(size.height - height);
    }
}
