package com.intsig.ccrengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.Serializable;

/**
 * Stand-in for the closed bank-card recognition engine. Its licence check stays in force: init
 * refuses every key. Its other calls do plain work from what they are given: the border is the
 * given box inside the frame, ProcessImage cuts the bordered part out of the frame, and recognition
 * finds no card, as the engine does without a licence.
 */
public class CCREngine {
    /** init's answer to a key it refuses. */
    public static final int LICENCE_REFUSED = 101;

    public int init(Context context, String appKey) {
        return LICENCE_REFUSED;
    }

    public void release() {
    }

    /** The box's corners, clockwise from the top left, clamped to the frame; null for no box. */
    public int[] detectBorder(byte[] data, int width, int height, int left, int top, int right, int bottom) {
        left = Math.max(0, left);
        top = Math.max(0, top);
        right = Math.min(width, right);
        bottom = Math.min(height, bottom);
        if (data == null || data.length < width * height * 3 / 2 || right <= left || bottom <= top) {
            return null;
        }
        return new int[]{left, top, right, top, right, bottom, left, bottom};
    }

    public ResultData recognize(byte[] data, int width, int height) {
        return new ResultData();
    }

    /** The part of the NV21 frame inside the border's bounds, in gray, turned by rotateAngle. */
    public Bitmap ProcessImage(byte[] data, int width, int height, int[] border, int rotateAngle) {
        if (border == null || border.length < 8) {
            return null;
        }
        int left = Math.max(0, Math.min(Math.min(border[0], border[2]), Math.min(border[4], border[6])));
        int top = Math.max(0, Math.min(Math.min(border[1], border[3]), Math.min(border[5], border[7])));
        int right = Math.min(width, Math.max(Math.max(border[0], border[2]), Math.max(border[4], border[6])));
        int bottom = Math.min(height, Math.max(Math.max(border[1], border[3]), Math.max(border[5], border[7])));
        if (right <= left || bottom <= top) {
            return null;
        }
        int[] colors = new int[(right - left) * (bottom - top)];
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int luma = data[y * width + x] & 0xFF;
                colors[(y - top) * (right - left) + x - left] = 0xFF000000 | luma << 16 | luma << 8 | luma;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(colors, right - left, bottom - top, Bitmap.Config.ARGB_8888);
        Matrix turn = new Matrix();
        turn.postRotate(rotateAngle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), turn, true);
    }

    /** What recognition found; a code of 0 or below means nothing. */
    public static class ResultData implements Serializable {
        public int getCode() {
            return 0;
        }

        public String getCardNumber() {
            return null;
        }

        public String getCardHolderName() {
            return null;
        }

        public String getCardValidThru() {
            return null;
        }

        public String getCardInsName() {
            return null;
        }

        public String getCardInsId() {
            return null;
        }

        public String getBankCardType() {
            return null;
        }

        public int getRotateAngle() {
            return 0;
        }

        public int[] getCardNumPos() {
            return null;
        }
    }
}
