/*
 * Draws a dimmed overlay with a card-shaped hole. The hole is sized from the view's size and the
 * land flag: updateBox recomputes it on size changes and on setFlag and sends the listener a copy.
 * onDraw paints four mask strips and the border. It then animates the scan line and arc from the
 * wall clock, posting a redraw every 16 ms while either runs.
 */
package cn.lansatec.libproject.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * The card frame over the preview: the view dimmed around a card-shaped box in its centre, wide
 * for a card held across the screen and tall when land is set. It reports the box to its listener
 * whenever the box changes. A scan line runs while scanning, and a spinner turns while a card is
 * being read.
 */
public class OcrMaskView extends View {
    /** Width : height of an ID-1 card. */
    private static final float CARD_ASPECT = 85.6f / 54f;

    public interface OnChangeRecogRectListener {
        void onChange(Rect rect);
    }

    private final Rect box = new Rect();
    private final Paint maskPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Dashes of 24 px with gaps of 12 px, kept so the dashed border can be put back after a solid
     * one.
     */
    private final DashPathEffect dashes = new DashPathEffect(new float[]{24, 12}, 0);
    private OnChangeRecogRectListener listener;
    private int flag;
    private boolean land;
    private boolean scanning;
    private boolean reading;

    public OcrMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maskPaint.setColor(0x99000000);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(6);
        borderPaint.setPathEffect(dashes);
    }

    public void setFlag(int flag, boolean land) {
        this.flag = flag;
        this.land = land;
        // The box is recomputed at once. Before layout the size is 0 and updateBox returns early;
        // onSizeChanged fills the box in later.
        updateBox();
    }

    public int getFlag() {
        return flag;
    }

    public boolean isLand() {
        return land;
    }

    /**
     * A listener set after the box is computed is not called until the next size or flag change.
     */
    public void setChangeRecogRectListener(OnChangeRecogRectListener listener) {
        this.listener = listener;
    }

    public void startProgress() {
        scanning = true;
        invalidate();
    }

    public void stopProgress() {
        scanning = false;
        invalidate();
    }

    public void startCircleProgress() {
        reading = true;
        invalidate();
    }

    public void stopCircleProgress() {
        reading = false;
        invalidate();
    }

    /** A solid border while a card is being read, else dashed. */
    public void setRecogRectBorderContinue(boolean solid) {
        // A null path effect gives a solid line. The scan line and the arc share this paint, so
        // they change with the border.
        borderPaint.setPathEffect(solid ? null : dashes);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBox();
    }

    private void updateBox() {
        int width = getWidth();
        int height = getHeight();
        // Before layout there is nothing to size, so the box keeps its last value, at first empty.
        if (width == 0 || height == 0) {
            return;
        }
        int boxWidth;
        int boxHeight;
        if (land) {
            // Tall box, e.g. in 1080x1920: height min(1440, (int) (1080 * 0.85 * 1.585) = 1455) =
            // 1440, width (int) (1440 / 1.585) = 908.
            boxHeight = Math.min(height * 3 / 4, (int) (width * 0.85f * CARD_ASPECT));
            boxWidth = (int) (boxHeight / CARD_ASPECT);
        } else {
            // Wide box, e.g. in 1080x1920: width min(918, (int) (1920 * 0.75 * 1.585) = 2282) =
            // 918, height (int) (918 / 1.585) = 579.
            boxWidth = Math.min(width * 85 / 100, (int) (height * 0.75f * CARD_ASPECT));
            boxHeight = (int) (boxWidth / CARD_ASPECT);
        }
        // Integer halving can leave the box a pixel off centre when the spare width or height is
        // odd.
        box.set((width - boxWidth) / 2, (height - boxHeight) / 2, (width + boxWidth) / 2, (height + boxHeight) / 2);
        invalidate();
        if (listener != null) {
            // A copy is sent, so the listener cannot change the box this view draws.
            listener.onChange(new Rect(box));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // Full-width strips above and below, then left and right strips between top and bottom, so
        // the box stays clear and no area is dimmed twice.
        canvas.drawRect(0, 0, width, box.top, maskPaint);
        canvas.drawRect(0, box.bottom, width, height, maskPaint);
        canvas.drawRect(0, box.top, box.left, box.bottom, maskPaint);
        canvas.drawRect(box.right, box.top, width, box.bottom, maskPaint);
        canvas.drawRect(box, borderPaint);
        long now = System.currentTimeMillis();
        if (scanning && box.height() > 0) {
            // The line moves one pixel every 4 ms and wraps at the box height; e.g. a box 579 tall
            // restarts every 2316 ms.
            float y = box.top + (now / 4) % box.height();
            canvas.drawLine(box.left, y, box.right, y, borderPaint);
        }
        if (reading) {
            float radius = Math.min(box.width(), box.height()) / 6f;
            // A 270 degree arc whose radius is a sixth of the box's shorter side, turning one
            // degree every 3 ms.
            canvas.drawArc(box.centerX() - radius, box.centerY() - radius, box.centerX() + radius,
                    box.centerY() + radius, (now / 3) % 360, 270, false, borderPaint);
        }
        if (scanning || reading) {
            // Redraws keep coming while an animation runs. Once both are stopped, the next draw
            // posts none and the loop ends.
            postInvalidateDelayed(16);
        }
    }
}
