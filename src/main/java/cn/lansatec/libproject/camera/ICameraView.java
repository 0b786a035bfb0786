/*
 * Declares what a camera preview must offer for CwCameraView to drive it: opening and closing,
 * facing, orientation, focus and size choices, taking pictures, and a CallbackBridge for reporting
 * back.
 */
package cn.lansatec.libproject.camera;

/**
 * A camera preview that CwCameraView hosts and drives.
 */
public interface ICameraView {
    void foucs();

    boolean getAutoFocus();

    int getDisplayOrientation();

    int getFacing();

    Size getResolutionSize();

    boolean isCameraOpened();

    boolean setAspectRatio(AspectRatio aspectRatio);

    void setAutoFocus(boolean autoFocus);

    void setCallbackBridge(CwCameraView.CallbackBridge callbackBridge);

    void setDisplayOrientation(int displayOrientation);

    void setFacing(int facing);

    boolean setResolutionSize(Size resolutionSize);

    boolean start();

    void stop();

    void takePicture();
}
