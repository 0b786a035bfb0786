/*
 * Rotates a planar 4:2:0 camera frame, made of a full-size luma plane followed by two quarter-size
 * chroma planes of half width and half height. yv12 chooses a private rotate helper by orientation
 * code. Each helper allocates a new array of the same length, rewrites the luma plane first and
 * then both chroma planes together in one loop.
 */
package cn.lansatec.util;

public class Conver {
    public static final int ROTATE_0 = 0;
    public static final int ROTATE_90 = 1;
    public static final int ROTATE_180 = 2;
    public static final int ROTATE_270 = 3;

    public static final int MIRROR_NONE = 0;
    public static final int MIRROR_HOR = 1;
    public static final int MIRROR_VER = 2;
    public static final int MIRROR_HORVER = 3;

    /**
     * Copying the luma bytes in reverse order reverses both rows and columns, which is a half
     * turn; for a 4 x 2 frame, output index 0 takes source index 7.
     */
    private static byte[] rotate180(byte[] yuv, int width, int height) {
        byte[] ret = new byte[yuv.length];

        int frame_size = width * height;

        int start = 0;
        int position1 = frame_size - 1;

        for (int i = height - 1; i >= 0; i--) {
            for (int j = width - 1; j >= 0; j--) {
                ret[start] = yuv[position1];
                start++;
                position1--;
            }
        }

        // 旋转uv
        int position4 = frame_size;
        // position2 and position3 start at the last byte of the first and second chroma planes,
        // while position4 and position5 start at the first byte of each.
        int position5 = frame_size * 5 / 4;
        int position2 = position5 - 1;
        int position3 = frame_size * 3 / 2 - 1;
        // Stepping both loops by 2 runs (height/2) * (width/2) = wh/4 passes, exactly one chroma
        // plane's size.
        for (int i = height - 1; i >= 0; i -= 2) {
            for (int j = width - 1; j >= 0; j -= 2) {
                ret[position4] = yuv[position2];
                ret[position5] = yuv[position3];

                position3--;
                position5++;
                position2--;
                position4++;
            }
        }

        return ret;
    }

    /**
     * Three-quarter turn: output row i is source column width-1-i read top to bottom, so for width
     * 4 the first output row comes from column 3.
     */
    private static byte[] rotate270(byte[] yuv, int width, int height) {
        byte[] ret = new byte[yuv.length];

        int halfWidth = width / 2;

        int k = 0;

        int column = width - 1;
        for (int i = 0; i < width; i++) {
            int nPos = 0;
            for (int j = 0; j < height; j++) {
                ret[k] = yuv[column + nPos];
                k++;
                nPos += width;
            }
            column--;
        }

        // 旋转uv
        int wh = width * height;
        int uPos = wh;
        int vPos = wh * 5 / 4;
        // Both source pointers start one past the last column of the first chroma row and are
        // decremented before each output row, so the first column read is halfWidth - 1.
        int vPos1 = vPos + halfWidth;
        int uPos1 = uPos + halfWidth;
        for (int i = 0; i < width; i = i + 2) {
            uPos1--;
            vPos1--;
            int nPos = 0;

            for (int j = 0; j < height; j += 2) {
                ret[uPos] = yuv[uPos1 + nPos];
                ret[vPos] = yuv[vPos1 + nPos];

                nPos += halfWidth;
                vPos++;
                uPos++;
            }
        }
        return ret;
    }

    /**
     * Quarter turn: output row i is source column i read from the bottom row upward, so the result
     * is height wide and width tall.
     */
    private static byte[] rotate90(byte[] yuv, int width, int height) {
        byte[] ret = new byte[yuv.length];

        int k = 0;
        int halfWidth = width / 2;

        // 旋转y
        int k2 = 0;// 旋转前的位置索引
        for (int i = 0; i < width; i++) {
            k2 = (height - 1) * width + i;// 最后一行
            for (int j = 0; j < height; j++) {
                ret[k] = yuv[k2];
                k2 -= width;
                k++;

            }
        }
        // 旋转uv
        int wh = width * height;
        int uPos = wh;
        int vPos = wh * 5 / 4;
        // Last row of each half-width chroma plane; for 640 x 480, halfWidth is 320, so uLastRow is
        // 383680 and vLastRow is 460480.
        int uLastRow = vPos - halfWidth;
        int vLastRow = wh * 3 / 2 - halfWidth;
        // Each output chroma row walks one source chroma column upward, stepping back halfWidth
        // per row; for example, col 0 starts at uLastRow.
        for (int i = 0; i < width; i = i + 2) {
            int col = i / 2;
            int uSrc = uLastRow + col;
            int vSrc = vLastRow + col;
            k2 = 0;
            for (int j = 0; j < height; j += 2) {
                ret[uPos] = yuv[uSrc - k2];
                ret[vPos] = yuv[vSrc - k2];
                k2 += halfWidth;
                vPos++;
                uPos++;

            }
        }

        return ret;
    }

    /**
     * Returns a rotated copy for ROTATE_90, ROTATE_180 and ROTATE_270; any other orien value,
     * including ROTATE_0, returns the input array itself rather than a copy.
     */
    public static byte[] yv12(byte[] yv12Data, int width, int height,
                              int orien, int nMirror) {
        if (orien == ROTATE_270) {
            return rotate270(yv12Data, width, height);
        } else if (orien == ROTATE_90) {
            return rotate90(yv12Data, width, height);
        } else if (orien == ROTATE_180) {
            return rotate180(yv12Data, width, height);
        }

        return yv12Data;

    }
}
