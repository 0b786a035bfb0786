/*
 * A FrameLayout that picks a camera implementation from the cwImpl XML attribute, adds it as a
 * full-size child and passes every camera operation (start, stop, focus, facing, size, capture) on
 * to it. The view's CallbackBridge hands camera events to the registered Callback objects. An
 * anonymous DisplayOrientationDetector, enabled between attach and detach, pushes display rotation
 * into the implementation. Circular preview uses an outline clip on Android 5.0 and up. Below
 * that, the view loads a border bitmap first, then onSizeChanged computes the clip circle and
 * scales the bitmap, and drawChild then clips each child to that circle.
 */
package cn.lansatec.libproject.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.IntDef;
import android.support.annotation.RequiresApi;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import cn.lansatec.libproject.R;
import cn.lansatec.util.DisplayOrientationDetector;
import cn.lansatec.util.UiUtil;

import com.bonree.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.bonree.agent.android.instrumentation.Instrumented;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

/**
 * 对 Camera2 或 Camera 的接口进行封装，具体实现由 {@link ICameraView} 的实现类完成
 */
@Instrumented
@SuppressWarnings("deprecation")
public class CwCameraView extends FrameLayout {

    /** 关闭/开启/自动 闪光灯标记 */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({FLASH_OFF,FLASH_ON, FLASH_TORCH, FLASH_AUTO, FLASH_RED_EYE})
    public @interface Flash {
    }

    /** 后/前置摄像头标记 */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Facing {
    }

    public static final int FLASH_OFF = 0;//关闭闪光灯

    public static final int FLASH_ON = 1;//开启闪光灯

    public static final int FLASH_TORCH = 2;//常开闪光灯

    public static final int FLASH_AUTO = 3;//自动闪光灯

    public static final int FLASH_RED_EYE = 4;//防红眼闪光灯

    /** 相机对外接口 */
    protected ICameraView impl;

    /** 状态回调对象 */
    private final CallbackBridge callbackBridge;

    /**
     * Created in the constructor unless in edit mode; it reports rotation changes only while
     * enabled in onAttachedToWindow.
     */
    private DisplayOrientationDetector orientationDetector;

    /** 低版本圆角预览的边框位图 */
    private Bitmap previewBitmap;

    /**
     * drawChild clips only when previewBitmap, previewRect and previewPaint are all non-null; this
     * paint is set in roundPreviewLowAndroidVersion.
     */
    private Paint previewPaint;

    /**
     * Set only by onSizeChanged, after a border bitmap exists, so it stays null until the
     * low-version round preview has been requested and a size is known.
     */
    private Rect previewRect;

    /**
     * Stored by roundPreview; onSizeChanged calls it for the low-version path, while the outline
     * path calls the callback it was given directly.
     */
    private RoundPreviewCallback roundPreviewCallback;

    /**
     * Assigned in the same onSizeChanged pass as previewRect, so it is non-null whenever drawChild
     * takes its clipping branch.
     */
    private Path clipPath;

    public CwCameraView(Context context) {
        this(context, null);
    }

    public CwCameraView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressWarnings("WrongConstant")
    public CwCameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // In the layout editor no camera is created; the final fields still have to be assigned
        // before returning.
        if (isInEditMode()) {
            callbackBridge = null;
            orientationDetector = null;
            return;
        }

        /** 返回状态回调的代理类 */
        callbackBridge = new CallbackBridge();

        // All attributes are read from this array before it is recycled further down; reading it
        // after recycle is not allowed.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CwCameraView);

        /** 获取xml中配置实现类名称 */
        String impl = typedArray.getString(R.styleable.CwCameraView_cwImpl);

        //选择相机实现类
        if (!TextUtils.isEmpty(impl) && impl.contains("video")) {
            // Any cwImpl value containing "video" (for example "videoRecord") selects the
            // recording view; an absent or other value selects CwGLSurfaceCamera.
            this.impl = new CwVideoRecordView(getContext());
        } else {
            this.impl = new CwGLSurfaceCamera(getContext());
        }

        //自定义view
        this.addView((View) this.impl, new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        //(回掉)一系列打开关闭相机动作回调
        this.impl.setCallbackBridge(callbackBridge);

        //显示前置或后置摄像头
        setFacing(typedArray.getInt(R.styleable.CwCameraView_cwFacing, 1));

        /** 获取xml中设置的预览尺寸大小配置 */
        String preview = typedArray.getString(R.styleable.CwCameraView_cwPreviewSize);
        // With no cwPreviewSize attribute, the implementation keeps its own default size and
        // ratio.
        if (!TextUtils.isEmpty(preview)) {

            // "auto" derives the ratio from the screen size, ordered by orientation: in portrait x
            // and y are swapped, so a 1080 by 1920 screen gives AspectRatio.of(1920, 1080).
            if ("auto".equals(preview)) {
                boolean isLandscape = getContext().getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE;
                Point screenSize = UiUtil.getScreenSize(context);

                if (isLandscape) {
                    setAspectRatio(AspectRatio.of(screenSize.x, screenSize.y));
                } else {
                    setAspectRatio(AspectRatio.of(screenSize.y, screenSize.x));
                }
            } else {
                // Any other non-empty string is handed to Size.parse and applied as the
                // resolution.
                setResolutionSize(Size.parse(preview));
            }
        }

        //是否自动聚焦
        setAutoFocus(typedArray.getBoolean(R.styleable.CwCameraView_cwAutoFocus, true));

        typedArray.recycle();

        // Made last, after the implementation exists, because its callback writes straight into
        // impl.
        orientationDetector = new DisplayOrientationDetector(context) {
            @Override
            public void onDisplayOrientationChanged(int displayOrientation) {
                // Inside the constructor the local String named impl shadows the field, so the
                // field must be qualified with CwCameraView.this.
                CwCameraView.this.impl.setDisplayOrientation(displayOrientation);
            }
        };
    }

    /**
     * 注册状态回调
     *
     * @param callback 状态回调对象
     */
    public void addCallback(Callback callback) {
        // The list allows duplicates, so adding the same callback twice makes it receive every
        // event twice.
        callbackBridge.add(callback);
    }

    /**
     * 预览帧回调，子类可重写
     */
    protected void onPreviewFrame2(byte[] data, int w, int h, int format, int rotation, int facing){

    }

    /**
     * 低版本圆角预览时，按圆形剪裁子视图并绘制边框位图
     */
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean value ;

        // Without a loaded border bitmap and a computed rect, children are drawn normally with no
        // clip.
        if(previewBitmap == null || previewRect == null || previewPaint == null) {
            value = super.drawChild(canvas, child, drawingTime);
        }else{

            // The clip is not restored, so the border bitmap drawn after the child is clipped to
            // the same circle; the bitmap was already scaled to previewRect's size, so it is drawn
            // at its top-left without scaling.
            canvas.clipPath(clipPath);
            value = super.drawChild(canvas, child, drawingTime);
            canvas.drawBitmap(previewBitmap, previewRect.left, previewRect.top, previewPaint);
        }
        return value;
    }

    /**
     * 对焦
     */
    public void focus() {
        impl.foucs();
    }

    /**
     * 获取是否自动聚焦
     *
     * @return If ture auto focus, or don't auto focus
     */
    public boolean getAutoFocus() {
        return impl.getAutoFocus();
    }

    /**
     * 获取回调代理类对象
     */
    protected CallbackBridge getCallbacks() {
        return callbackBridge;
    }

    /**
     * 获取当前显示方向角度
     *
     * @return degree
     */
    public int getDisplayOrientation() {
        return orientationDetector.getLastKnownDisplayOrientation();
    }

    /**
     * 获取当前是前置还是后置摄像头
     *
     * @return facing
     */
    @Facing
    public int getFacing() {
        return impl.getFacing();
    }

    /**
     * 获取相机实现对象
     *
     * @return ICameraView
     */
    public ICameraView getImpl() {
        return impl;
    }

    /**
     * 获取相机分辨率参数
     *
     * @return The current {@link Size}.
     */
    public Size getResolutionSize() {
        return impl.getResolutionSize();
    }

    /**
     * 获取相机开启的状态(是否已打开)
     *
     * @return boolean(相机已打开 ：true，相机没打开：false)
     */
    public boolean isCameraOpened() {
        return impl.isCameraOpened();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            // Uses the display this view is attached to, so rotation is tracked for the screen
            // that actually shows it.
            orientationDetector.enable(ViewCompat.getDisplay(this));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The detector is kept, so attaching again enables it again.
        if (!isInEditMode()) {
            orientationDetector.disable();
        }

        super.onDetachedFromWindow();
    }

    /**
     * view的尺寸大小改变时调用方法
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Example: w=1080, h=1440 takes the first branch, giving realH=180, radius=540, h=1260;
        // after the 40-pixel inset the rect is (40, 220, 1040, 1220) and the radius is 500, a
        // circle inscribed in a 1000-pixel square.
        super.onSizeChanged(w, h, oldw, oldh);

        int realW = 0 , realH = 0;
        int radius;

        // Runs only once the border bitmap is loaded; loading it on a view already laid out calls
        // this again, so drawChild clips from then on.
        if(previewBitmap == null || previewPaint == null) {
            return;
        }

        /** 设置为矩形 */
        if(h >= w) {
            realW = 0;
            realH = (h - w) / 2;

            radius = w / 2;
            h = h - realH;
        }else{
            realW = (w - h) / 2;
            realH = 0;

            radius = h / 2;
            w = w - realW;
        }

        // A fixed 40-pixel inset on every side; the radius is cut by the same amount below so the
        // circle stays inscribed in the rect.
        int paddingWH = 40;

        realW += paddingWH;
        realH += paddingWH;
        w -= paddingWH;
        h -= paddingWH;

        previewRect = new Rect(realW,realH,w,h);


        int cX = previewRect.centerX();
        int cY = previewRect.centerY();
        radius -= paddingWH;
        clipPath = new Path();

        //逆时针画圆
        clipPath.addCircle(cX,cY, radius, Path.Direction.CCW);

        // Each size change rescales the current bitmap, which by then is the one scaled last time,
        // and replaces it.
        previewBitmap = scaleBitmap();

        if(roundPreviewCallback != null) {
            // The callback gets the clip rect and the radius after the inset, in this view's
            // coordinates.
            roundPreviewCallback.onRoundPreview(previewRect,radius);
        }
    }

    /**
     * 将边框位图缩放到预览区域大小，并回收原位图
     */
    private Bitmap scaleBitmap() {

        Matrix matrix = new Matrix();
        // Separate x and y factors stretch the bitmap to exactly the rect; a 500 by 500 border
        // going into a 1000 by 1000 rect gives 2.0 on both axes.
        matrix.postScale((1.0f * previewRect.width()) / previewBitmap.getWidth(), (1.0f * previewRect.height()) / previewBitmap.getHeight());
        Bitmap scaled = Bitmap.createBitmap(previewBitmap, 0, 0, previewBitmap.getWidth(), previewBitmap.getHeight(), matrix, true);
        // The unscaled bitmap is recycled here, so the caller must store the returned bitmap in
        // previewBitmap.
        previewBitmap.recycle();
        previewBitmap = null;
        return scaled;
    }

    /**
     * 移除对应相机状态回调
     *
     * @param callback 相机状态回调
     */
    public void removeCallback(Callback callback) {
        callbackBridge.remove(callback);
    }

    /**
     * 请求采集图像（仅 CwGLSurfaceCamera 支持）
     */
    public void requestCapture() {
        // Other implementations have no capture request, so on them this call does nothing.
        if(impl instanceof CwGLSurfaceCamera) {
            ((CwGLSurfaceCamera) impl).requestCapture();
        }
    }

    /**
     * Android 5.0 以上圆角预览
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void applyRoundOutline(RoundPreviewCallback callback) {
        // The geometry matches onSizeChanged but uses the measured size, and a corner radius equal
        // to half the rect's side makes the rounded rect a circle.
        this.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                int w = view.getMeasuredWidth();
                int h = view.getMeasuredHeight();
                int realW = 0;
                int realH = 0;
                int radius = 0;

                //判断是否正方形
                if(h >= w) {
                    realW = 0;
                    realH = (h - w) / 2;

                    radius = w / 2;

                    w =  w - realW;
                    h = h - realH;
                }else{
                    realW = (w -h) / 2;
                    realH = 0;

                    radius = h / 2;

                    w =  w - realW;
                    h = h - realH;
                }
                //留出间距
                int paddingWH = 40;
                realW += paddingWH;
                realH += paddingWH;
                w -= paddingWH;
                h -= paddingWH;
                radius -= paddingWH;

                Rect rect = new Rect(realW,realH,w,h);

                //参数为：矩形、圆角半径
                outline.setRoundRect(rect, radius);

                // Runs every time the framework asks for the outline, so the callback can fire
                // more than once.
                if(callback != null) {
                    callback.onRoundPreview(rect,radius);
                }
            }
        });
        //开启outline剪裁
        setClipToOutline(true);
    }

    /**
     * 圆角预览，Android 5.0 以上使用 outline 剪裁，以下使用边框图片
     *
     * @param borderDrawable 边框图片资源
     * @param borderColor 边框颜色
     * @param callback 圆角预览回调
     */
    public void roundPreview(@DrawableRes int borderDrawable, @ColorRes int borderColor, RoundPreviewCallback callback) {

        // Stored even on the outline path, though only onSizeChanged reads it.
        roundPreviewCallback = callback;

        // Outline clipping needs API 21; older devices fall back to a path clip plus a border
        // image.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            applyRoundOutline(callback);
        }else {
            roundPreviewLowAndroidVersion(borderDrawable,borderColor, callback);
        }
    }

    /**
     * Android 5.0 以下圆角预览
     *
     * @param borderDrawable 边框图片资源
     * @param borderColor 边框颜色
     * @param callback 圆角预览回调
     */
    public void roundPreviewLowAndroidVersion(@DrawableRes int borderDrawable, @ColorRes int borderColor, RoundPreviewCallback callback) {
        // The decoded bitmap is rescaled and its original recycled on the next onSizeChanged, so
        // the rect and clip exist only after a size is known.
        previewBitmap = BitmapFactoryInstrumentation.decodeResource(getResources(),borderDrawable);

        previewPaint = new Paint();
        previewPaint.setColor(getResources().getColor(borderColor));

        // The clip rect is computed in onSizeChanged, so a view already laid out computes it now.
        if (getWidth() > 0 && getHeight() > 0) {
            onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        }
        // Forces a redraw so drawChild applies the newly computed clip and border.
        invalidate();
    }

    /**
     * 设置纵横比
     *
     * @param video_ratio The {@link AspectRatio} to be set.
     */
    public void setAspectRatio(AspectRatio video_ratio) {
        impl.setAspectRatio(video_ratio);
    }

    /**
     * 设置是否自动聚焦
     *
     * @param autoFocus If ture auto focus, or don't auto focus
     */
    public void setAutoFocus(boolean autoFocus) {
        impl.setAutoFocus(autoFocus);
    }

    /**
     * 设置后置/前置摄像头
     *
     * @param facing The camera  State
     */
    public void setFacing(@Facing int facing) {
        impl.setFacing(facing);
    }

    /**
     * 设置预览尺寸大小
     *
     * @param size The {@link Size} to be set.
     */
    public void setResolutionSize(Size size) {
        impl.setResolutionSize(size);
    }

    /**
     * 开启相机
     */
    public void start() {

        // On a failed start, the view's saved state is restored from a fresh save, then start is
        // tried once more; the result of the second try is not checked.
        if (!impl.start()) {
            onRestoreInstanceState(onSaveInstanceState());
            impl.start();
        }
    }

    /**
     * 关闭相机
     */
    public void stop() {
        impl.stop();
    }

    /**
     * 拍照
     */
    public void takePicture() {
        impl.takePicture();
    }

    /**
     * 相机状态回调代理类
     *
     */
    protected class CallbackBridge {

        /**
         * Callbacks run in the order they were added; adding or removing one from inside a
         * callback during dispatch makes the for-each loop throw ConcurrentModificationException.
         */
        private final ArrayList<Callback> callbacks = new ArrayList<>();

        /**
         * A one-shot request set by reserveRequestLayoutOnOpen and consumed by the next
         * onCameraOpened.
         */
        private boolean requestLayoutOnOpen;

        CallbackBridge() {
        }

        public void add(Callback callback) {
            callbacks.add(callback);
        }

        /**
         * 图像采集回调
         *
         * @param picture 采集的图像数据
         */
        public void onCameraCapture(byte[] picture, int[] grayData, int w, int h) {
            for (Callback callback : callbacks) {
                callback.onCameraCapture(picture, grayData, w, h);
            }
        }

        /**
         * 相机关闭回调
         */
        public void onCameraClosed() {
            for (Callback callback : callbacks) {
                callback.onCameraClosed(CwCameraView.this);
            }
        }

        /**
         * 相机打开回调
         */
        public void onCameraOpened() {
            // The flag is cleared before the layout request, so each reservation produces exactly
            // one relayout, and that relayout is requested before listeners hear about the open.
            if (requestLayoutOnOpen) {
                requestLayoutOnOpen = false;
                requestLayout();
            }
            for (Callback callback : callbacks) {
                callback.onCameraOpened(CwCameraView.this);
            }
        }

        /**
         * 图片拍照成功回调
         *
         * @param data The data of taken picture.
         */
        public void onPictureTaken(byte[] data) {
            for (Callback callback : callbacks) {
                callback.onPictureTaken(CwCameraView.this, data);
            }
        }

        /**
         * 相机取帧预览
         */
        public void onPreviewFrame(byte[] data, int w, int h, int format, int rotation, int facing) {
            // The subclass hook sees each frame before any registered callback, with the same
            // arguments.
            onPreviewFrame2(data,w,h,format,rotation,facing);
            for (Callback callback : callbacks) {
                callback.onPreviewFrame(CwCameraView.this,data,w,h,format,rotation,facing);
            }
        }

        public void remove(Callback callback) {
            callbacks.remove(callback);
        }

        /**
         * Several calls before the camera opens still lead to a single requestLayout.
         */
        public void reserveRequestLayoutOnOpen() {
            requestLayoutOnOpen = true;
        }
    }

    /**
     * 相机状态回调抽象类，可通过设置对应回调方法执行相应业务操作
     */
    public static abstract class Callback {

        /**
         * 完成拍摄回调
         *
         * @param picture The picture.
         */
        public void onCameraCapture(byte[] picture, int[] grayData, int w, int h) {
        }

        /**
         * 关闭相机后回调
         *
         * @param cameraView {@link CwCameraView}.
         */
        public void onCameraClosed(CwCameraView cameraView) {
        }

        /**
         * 打开相机后回调
         *
         * @param cameraView {@link CwCameraView}.
         */
        public void onCameraOpened(CwCameraView cameraView) {
        }

        /**
         * 拍摄回调
         *
         * @param cameraView {@link CwCameraView}.
         * @param data The jpeg image.
         */
        public void onPictureTaken(CwCameraView cameraView, byte[] data) {
        }

        /**
         * 相机取帧预览
         */
        public void onPreviewFrame(CwCameraView cameraView, byte[] data, int w, int h, int format, int rotation, int facing) {
        }
    }

    /**
     * 圆角预览回调
     */
    public interface RoundPreviewCallback {
        /**
         * Receives the circle's bounding rect and radius after the 40-pixel inset, in this view's
         * coordinates.
         */
        public void onRoundPreview(Rect clipRect,int radius);
    }
}
