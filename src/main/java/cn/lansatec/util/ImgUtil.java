package cn.lansatec.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Image conversions. BGR is 3 bytes a pixel in B, G, R order; YUV frames are tightly packed.
 */
public class ImgUtil {

    /** YV12 (Y, then V and U planes) to NV21 (Y, then interleaved V and U). */
    public static byte[] YV12toNV21(byte[] yv12, int width, int height) {
        int ySize = width * height;
        int chromaSize = ySize / 4;
        byte[] nv21 = new byte[ySize * 3 / 2];
        System.arraycopy(yv12, 0, nv21, 0, ySize);
        for (int i = 0; i < chromaSize; i++) {
            nv21[ySize + 2 * i] = yv12[ySize + i];
            nv21[ySize + 2 * i + 1] = yv12[ySize + chromaSize + i];
        }
        return nv21;
    }

    public static Bitmap bgrToBitmap(byte[] bgr, int width, int height) {
        int[] colors = new int[width * height];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = 0xFF000000 | (bgr[3 * i + 2] & 0xFF) << 16 | (bgr[3 * i + 1] & 0xFF) << 8 | (bgr[3 * i] & 0xFF);
        }
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }

    public static Bitmap byteArrayBGRToBitmap(byte[] bgr, int width, int height) {
        return bgrToBitmap(bgr, width, height);
    }

    public static byte[] bgrToBinary(byte[] bgr, int width, int height, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bgrToBitmap(bgr, width, height).compress(format, quality, out);
        return out.toByteArray();
    }

    /** Turns an NV21 frame of the given size 90 degrees clockwise; the result is height wide. */
    public static byte[] rotateNV21Degree90(byte[] nv21, int width, int height) {
        byte[] out = new byte[nv21.length];
        int ySize = width * height;
        int i = 0;
        for (int x = 0; x < width; x++) {
            for (int y = height - 1; y >= 0; y--) {
                out[i++] = nv21[y * width + x];
            }
        }
        for (int x = 0; x < width; x += 2) {
            for (int y = height / 2 - 1; y >= 0; y--) {
                out[i++] = nv21[ySize + y * width + x];
                out[i++] = nv21[ySize + y * width + x + 1];
            }
        }
        return out;
    }

    /** An NV21 frame as BGR. */
    public static byte[] nv21ToBgr(byte[] nv21, int width, int height) {
        byte[] bgr = new byte[width * height * 3];
        for (int i = 0; i < width * height; i++) {
            int x = i % width;
            int y = i / width;
            int luma = nv21[i] & 0xFF;
            int chroma = width * height + (y / 2) * width + (x & ~1);
            int v = (nv21[chroma] & 0xFF) - 128;
            int u = (nv21[chroma + 1] & 0xFF) - 128;
            bgr[3 * i] = clamp(luma + 1.772f * u);
            bgr[3 * i + 1] = clamp(luma - 0.344f * u - 0.714f * v);
            bgr[3 * i + 2] = clamp(luma + 1.402f * v);
        }
        return bgr;
    }

    private static byte clamp(float value) {
        return (byte) Math.max(0, Math.min(255, Math.round(value)));
    }

    /** An NV21 frame as a mutable bitmap, through a JPEG of the given quality. */
    public static Bitmap yuv2Img(byte[] data, int imageFormat, int width, int height, int quality) {
        byte[] jpeg = bgrToBinary(nv21ToBgr(data, width, height), width, height, Bitmap.CompressFormat.JPEG, quality);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
    }

    /** Writes the bitmap as a JPEG, making its folder; false when it can't be written. */
    public static boolean saveJPGE_After(Bitmap bitmap, String path, int quality) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            LoggerUtil.e("ImgUtil", path + ": " + e.getMessage());
            return false;
        }
    }
}
