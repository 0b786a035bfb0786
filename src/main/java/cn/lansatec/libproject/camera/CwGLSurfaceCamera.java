/*
 * Runs a legacy-Camera preview on this view's surface and hands frames, on-demand BGR captures and
 * still pictures to a callback bridge. start opens the camera matching facing and fills sizeMap
 * with the supported preview sizes. It then either starts the preview or, when previewing is
 * already set, requests a layout pass. startCameraPreview picks a size, applies configuration and
 * focus, then lets frames flow to onPreviewFrame. Changing facing, aspect ratio or resolution
 * while open goes through stop then start, and surface changes restart only the preview; start,
 * stop and both preview methods are synchronized on the view.
 */
package cn.lansatec.libproject.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.opengl.GLSurfaceView;

import cn.lansatec.util.DeviceUtil;
import cn.lansatec.util.ImgUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Preview on the legacy Camera API, drawn into this view's surface; its own surface callbacks
 * replace GLSurfaceView's, so no renderer runs. Preview frames, captures, pictures and open/close
 * events all go to callbackBridge, which must be set before start().
 */
public class CwGLSurfaceCamera extends GLSurfaceView implements Camera.PreviewCallback,
        SurfaceHolder.Callback, ICameraView {

    /**
     * Supported preview sizes grouped by aspect ratio; start adds to it each time a camera opens,
     * and chooseResolutionSize reads it.
     */
    private final SizeMap sizeMap = new SizeMap();
    private boolean autoFocus;
    /**
     * Null means closed; isCameraOpened and every restart check depend on this.
     */
    private Camera camera;
    private final AtomicBoolean focusing = new AtomicBoolean(false);
    private int displayOrientation;
    private AspectRatio aspectRatio;
    /**
     * Parameters loaded by startCameraPreview after configuration; applyFocusMode edits this copy
     * and callers push it back with setParameters.
     */
    private Camera.Parameters parameters;
    /**
     * Holds the requested size until the preview starts, then the preview size the camera reports;
     * onPreviewFrame uses it as the frame dimensions.
     */
    protected Size resolutionSize;
    private final AtomicBoolean pictureTaking = new AtomicBoolean(false);
    private CameraConfigurationManager configManager;
    /**
     * Set at the start of startCameraPreview and cleared by stopCameraPreview; start reads it to
     * choose between requestLayout and starting the preview itself.
     */
    private boolean previewing;

    /**
     * Holds CameraInfo facing values, so the default 1 is CAMERA_FACING_FRONT.
     */
    private int facing = 1;
    private int cameraId;
    /**
     * Degrees returned by the configuration manager; drives previewRotation, the turning of
     * captured frames and the swap of capture dimensions.
     */
    private int cameraRotation;
    /**
     * Pending capture requests; each preview frame consumes at most one.
     */
    private final AtomicInteger captureRequests = new AtomicInteger();
    /**
     * Result of updateRotation, passed with every frame to the bridge.
     */
    private int previewRotation;
    /**
     * Result of updateFacingType, passed with every frame to the bridge.
     */
    private int facingType;

    public CwGLSurfaceCamera(Context context) {
        super(context);
    }

    public CwGLSurfaceCamera(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Its methods are called without null checks, so it must be set before start or any frame
     * arrives.
     */
    private CwCameraView.CallbackBridge callbackBridge;

    /**
     * Maps degrees to (360 - degrees) / 90 modulo 4: 90 gives 3, 180 gives 2, 270 gives 1, and 0
     * or any unlisted value gives 0.
     */
    private void updateRotation(int cameraRotation) {
        switch (cameraRotation) {
            case 90:
                previewRotation = 3;
                break;
            case 180:
                previewRotation = 2;
                break;
            case 270:
                previewRotation = 1;
                break;
            default:
                previewRotation = 0;
                break;
        }
    }

    /**
     * Focus mode preference is continuous-picture, then fixed, then infinity, and otherwise the
     * first supported mode. This only edits the cached parameters, so the caller must pass them to
     * setParameters. autoFocus keeps the request either way; it returns false when no camera or
     * parameters are loaded yet, and start applies the request then.
     */
    private boolean applyFocusMode(boolean isAutoFocus) {
        boolean successfully = false;
        if (isCameraOpened() && parameters != null) {
            List<String> modes = parameters.getSupportedFocusModes();
            if (isAutoFocus && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                successfully = true;
            } else if (isAutoFocus && modes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
                successfully = true;
            } else if (isAutoFocus && modes.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                successfully = true;
            } else {
                // Reached when autofocus is off or none of the three preferred modes exists, so
                // with loaded parameters the method returns true in every branch.
                parameters.setFocusMode(modes.get(0));
                successfully = true;
            }
            autoFocus = isAutoFocus;
        } else {
            autoFocus = isAutoFocus;
        }
        return successfully;
    }

    /**
     * With no aspect ratio the requested size or 640x480 is used; otherwise the largest size of
     * that ratio, or of the nearest listed ratio when that ratio has no sizes.
     */
    private Size chooseResolutionSize() {
        Size definiteSize;
        // 未指定宽高比时，使用指定的分辨率
        if (aspectRatio == null) {
            if (resolutionSize != null) {
                definiteSize = resolutionSize;
            } else {
                // 默认640 480
                definiteSize = new Size(640, 480);
            }
        } else {
            SortedSet<Size> sizes = sizeMap.getSizesForRatio(aspectRatio);
            if (sizes != null) {
                // 如果有找到  选择一个最大的作为配置
                definiteSize = sizes.last();
            } else {
                // 否则选择最接近的宽高比中最大的尺寸
                Set<AspectRatio> ratios = sizeMap.getRatios();
                List<AspectRatio> ratiosList = new ArrayList<>(ratios);
                int index = 0;
                // Keeps the index with the smallest distance to the target; Float.compare returns
                // 1 only when the current best is strictly farther, so ties keep the earlier
                // ratio. Example: target 16:9 (1.778) against 4:3 (1.333) and 5:3 (1.667) picks
                // 5:3.
                for (int i = 1; i < ratiosList.size(); i++) {
                    if (Float.compare(Math.abs(ratiosList.get(index).toFloat() - aspectRatio.toFloat()),
                            Math.abs(ratiosList.get(i).toFloat() - aspectRatio.toFloat())) == 1) {
                        index = i;
                    }
                }
                // last() is the largest-area size, since each group is a TreeSet ordered by
                // Size.compareTo.
                definiteSize = sizeMap.getSizesForRatio(ratiosList.get(index)).last();
            }
        }
        return definiteSize;
    }

    /**
     * Gives 0 on the two listed device models when only one camera exists, 1 for the front camera,
     * and for the back camera 2 when orientation is 0, else 1.
     */
    private void updateFacingType(int orientation) {
        // 第一种情况
        // 特定机型且只有一个摄像头
        if (Camera.getNumberOfCameras() == 1 && ("ATH-AL00".equals(DeviceUtil.getSystemModel())
                || "ATH-TL00H".equals(DeviceUtil.getSystemModel()))) {
            facingType = 0;
        } else {
            // 第二种情况
            if (getFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                facingType = 1;
            } else {
                // orientation is the displayOrientation handed in by startCameraPreview.
                if (orientation == 0) {
                    facingType = 2;
                } else {
                    facingType = 1;
                }
            }
        }
    }

    // 返回与所需朝向一致的摄像头的编号，找不到时使用第一个摄像头，没有摄像头时返回-1
    private int findCameraId(int type) {
        if (Camera.getNumberOfCameras() == 0) {
            return -1;
        }
        int index = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        int count = Camera.getNumberOfCameras();
        for (int i = 0; i < count; ++i) {
            Camera.getCameraInfo(i, info);
            // type is compared directly with CameraInfo.facing, so callers pass a CAMERA_FACING_*
            // value such as the facing field.
            if (info.facing == type) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            index = 0;
        }
        return index;
    }


    /**
     * pictureTaking allows one capture at a time and is cleared in the callback, or at once when
     * takePicture fails. The camera stops its preview after takePicture, so the callback
     * re-registers the frame callback and restarts the preview.
     */
    void capture() {
        if (!pictureTaking.getAndSet(true)) {
            try {
                // Only the JPEG callback is supplied; shutter, raw and postview callbacks are
                // null.
                camera.takePicture(null, null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] bytes, Camera camera) {
                        pictureTaking.set(false);
                        callbackBridge.onPictureTaken(bytes);
                        camera.cancelAutoFocus();
                        CwGLSurfaceCamera.this.camera.setPreviewCallback(CwGLSurfaceCamera.this);
                        camera.startPreview();
                    }
                });
            } catch (RuntimeException e) {
                // No picture is coming, so the next capture may try again.
                pictureTaking.set(false);
            }
        }
    }

    /**
     * focusing prevents overlapping autoFocus requests. It is cleared when the focus callback
     * arrives or the request fails.
     */
    @Override
    public void foucs() {
        // Does nothing while closed, with autofocus off, or while an earlier request is still
        // pending.
        if (isCameraOpened() && getAutoFocus() && !focusing.getAndSet(true)) {
            try {
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean b, Camera camera) {
                        focusing.set(false);
                        // Ends this focus run before the cleared flag lets the next request
                        // through.
                        CwGLSurfaceCamera.this.camera.cancelAutoFocus();
                    }
                });
            } catch (Exception e) {
                focusing.set(false);
            }
        }
    }

    @Override
    public boolean getAutoFocus() {
        return autoFocus;
    }

    @Override
    public int getDisplayOrientation() {
        return displayOrientation;
    }

    @Override
    public int getFacing() {
        return facing;
    }

    /**
     * Format handed to the configuration manager and reported to the bridge; subclasses override
     * it, and YV12 frames are converted to NV21 before BGR is built.
     */
    protected int getPireviewFormat() {
        return ImageFormat.NV21;
    }

    @Override
    public Size getResolutionSize() {
        return resolutionSize;
    }

    @Override
    public boolean isCameraOpened() {
        return camera != null;
    }

    /**
     * The next preview frame goes to callbackBridge.onCameraCapture as BGR, turned upright as it
     * is displayed; each call yields one capture.
     */
    public void requestCapture() {
        captureRequests.incrementAndGet();
    }

    /** Format -1 marks a YV12 frame; 5 is NV21. */
    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
        // By now resolutionSize holds the size read back in startCameraPreview, which matches the
        // frame layout.
        int width = resolutionSize.getWidth();
        int height = resolutionSize.getHeight();
        boolean yv12 = getPireviewFormat() == ImageFormat.YV12;
        callbackBridge.onPreviewFrame(bytes, width, height, yv12 ? -1 : 5, previewRotation, facingType);
        // Only a frame that finds a pending request is converted, so no BGR work happens while
        // none are queued.
        if (captureRequests.get() > 0) {
            captureRequests.decrementAndGet();
            // At 90 or 270 degrees the image turns sideways, so width and height swap: a 640x480
            // frame is delivered as 480x640.
            boolean turned = cameraRotation == 90 || cameraRotation == 270;
            callbackBridge.onCameraCapture(toUprightBgr(bytes, width, height, yv12), null,
                    turned ? height : width, turned ? width : height);
        }
    }

    /** The frame as BGR, turned as the preview is displayed. */
    private byte[] toUprightBgr(byte[] yuv, int width, int height, boolean yv12) {
        // nv21ToBgr produces 3 bytes per pixel, which the copy below relies on.
        byte[] bgr = ImgUtil.nv21ToBgr(yv12 ? ImgUtil.YV12toNV21(yuv, width, height) : yuv, width, height);
        if (cameraRotation == 0) {
            return bgr;
        }
        byte[] turned = new byte[bgr.length];
        // Copies each 3-byte pixel to its turned place. At 90 the pixel (x, y) goes to row x,
        // column height-1-y of an image height wide, a clockwise quarter turn; 180 mirrors both
        // axes; any other non-zero value takes the 270 branch, row width-1-x, column y. Example at
        // 90 with a 4x2 frame: pixel (0,0) lands at index 1.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int out;
                if (cameraRotation == 90) {
                    out = x * height + height - 1 - y;
                } else if (cameraRotation == 180) {
                    out = (height - 1 - y) * width + width - 1 - x;
                } else {
                    out = (width - 1 - x) * height + y;
                }
                System.arraycopy(bgr, (y * width + x) * 3, turned, out * 3, 3);
            }
        }
        return turned;
    }

    @Override
    public boolean setAspectRatio(AspectRatio aspectRatio) {
        // Returns false only for null; an unchanged ratio returns true without a restart.
        boolean successfully = true;
        if (aspectRatio == null) {
            successfully = false;
        } else if (this.aspectRatio == null || !this.aspectRatio.equals(aspectRatio)) {
            this.aspectRatio = aspectRatio;
            if (isCameraOpened()) {
                stop();
                // A restart is needed because the size is chosen only when the preview starts.
                start();
            }
        }
        return successfully;
    }

    @Override
    public void setAutoFocus(boolean autoFocus) {
        // While closed, applyFocusMode only stores the flag and returns false, so setParameters is
        // not reached; startCameraPreview applies the stored flag later.
        if (this.autoFocus != autoFocus) {
            if (applyFocusMode(autoFocus)) {
                camera.setParameters(parameters);
            }
        }
    }

    @Override
    public void setCallbackBridge(CwCameraView.CallbackBridge callbackBridge) {
        this.callbackBridge = callbackBridge;
    }

    @Override
    public void setDisplayOrientation(int displayOrientation) {
        if (this.displayOrientation != displayOrientation) {
            // Read by updateFacingType at the next preview start; no restart is made here.
            this.displayOrientation = displayOrientation;
        }
    }

    @Override
    public void setFacing(int facing) {
        // findCameraId reads facing only in start, so an open camera is closed and reopened to
        // switch.
        if (this.facing == facing) {
            return;
        }
        this.facing = facing;
        if (camera != null) {
            stop();
            start();
        }
    }

    @Override
    public boolean setResolutionSize(Size resolutionSize) {
        // The first size never restarts and the method always returns true. compareTo compares
        // areas only, so 480x640 after 640x480 counts as unchanged. The value only steers the
        // choice when no aspect ratio is set.
        if (this.resolutionSize == null) {
            this.resolutionSize = resolutionSize;
        } else if (this.resolutionSize.compareTo(resolutionSize) != 0) {
            this.resolutionSize = resolutionSize;
            if (isCameraOpened()) {
                stop();
                start();
            }
        }
        return true;
    }

    @Override
    public synchronized boolean start() {
        // Already open: nothing is reopened and false is returned.
        if (camera != null) {
            return false;
        }
        try {
            cameraId = findCameraId(facing);
            camera = Camera.open(cameraId);
            configManager = new CameraConfigurationManager(getContext());
            // Routes surfaceChanged and surfaceDestroyed of this view's holder to this class.
            getHolder().addCallback(this);
            // This local copy only lists preview sizes; the field is loaded later by
            // startCameraPreview.
            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
            for (Camera.Size size : supportedPreviewSizes) {
                Size item = new Size(size.width, size.height);
                sizeMap.add(item);
            }
            // When previewing is already set, a layout pass is requested instead of starting the
            // preview here.
            if (previewing) {
                requestLayout();
            } else {
                startCameraPreview();
            }
            // A null bridge throws here, and the catch below releases the camera so start returns
            // false.
            callbackBridge.onCameraOpened();
            return true;
        } catch (Exception e) {
            // A camera opened before the failure is released, so a later start can open it again.
            if (camera != null) {
                camera.release();
                camera = null;
            }
        }
        return false;
    }

    public synchronized void startCameraPreview() {
        if (camera == null) {
            return;
        }
        try {
            // Set before the steps that can fail, so it stays true if setPreviewDisplay throws.
            previewing = true;
            camera.setPreviewDisplay(getHolder());
            resolutionSize = chooseResolutionSize();
            // The manager applies size and format to the camera and returns the rotation in
            // degrees used for frame turning.
            cameraRotation = configManager.setCameraParametersForPreviewCallBack(camera,
                    cameraId, resolutionSize.getWidth(), resolutionSize.getHeight(), getPireviewFormat());
            updateRotation(cameraRotation);
            updateFacingType(displayOrientation);
            // Reloaded after configuration so the focus mode is set on top of the manager's
            // settings.
            parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();
            if (applyFocusMode(autoFocus)) {
                camera.setParameters(parameters);
            }
            // Frames are laid out by the size the camera reports, which may differ from the chosen
            // one, so it replaces resolutionSize.
            resolutionSize = new Size(size.width, size.height);
            camera.startPreview();
            // Frames reach onPreviewFrame only from this point.
            camera.setPreviewCallback(this);
        } catch (IOException e) {
            // Only IOException is caught here; runtime failures reach the caller.
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void stop() {
        if (camera != null) {
            // The preview is stopped and the frame callback removed before release; the bridge
            // hears onCameraClosed once the field is null.
            stopCameraPreview();
            camera.release();
            camera = null;
            callbackBridge.onCameraClosed();
        }
    }

    public synchronized void stopCameraPreview() {
        if (camera != null) {
            previewing = false;
            camera.cancelAutoFocus();
            // Detaching the frame callback stops frames reaching onPreviewFrame and the bridge.
            camera.setPreviewCallback(null);
            camera.stopPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Without a surface the preview is left as it is.
        if (holder.getSurface() == null) {
            return;
        }
        // Stop then start binds the preview to the changed surface and recomputes size and
        // rotation; startCameraPreview does nothing while the camera is closed.
        stopCameraPreview();
        startCameraPreview();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the preview stops; the camera stays open until stop.
        stopCameraPreview();
    }

    @Override
    public void takePicture() {
        if (isCameraOpened()) {
            try {
                // The focus result is ignored: capture runs once the focus callback arrives,
                // whether focus succeeded or not, and any exception is dropped with no picture
                // following.
                if (getAutoFocus()) {
                    // Cancelling drops a pending focus callback, so that focus is over too.
                    camera.cancelAutoFocus();
                    focusing.set(false);
                    camera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean b, Camera camera) {
                            CwGLSurfaceCamera.this.capture();
                        }
                    });
                } else {
                    capture();
                }
            } catch (Exception e) {
            }
        }
    }
}
