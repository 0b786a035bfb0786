/*
 * Checks the image, file and log helpers against small known inputs. It uses the 4x2 FRAME for YUV
 * rotation and conversion, a two-pixel BGR array for bitmaps and JPEGs, files under the cache
 * directory, and LoggerUtil's log file.
 */
package cn.lansatec.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    private final File dir = RuntimeEnvironment.getApplication().getCacheDir();

    /** A 4x2 planar 4:2:0 frame: luma 0..7, then two chroma planes of 2 bytes each. */
    private static final byte[] FRAME = {0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 20, 21};

    @Test
    public void converRotatesEachWay() {
        // At 90 degrees the luma becomes 4,0,5,1,..., and the chroma bytes keep their places. At
        // 180 and 270 the two bytes within each chroma plane swap.
        assertArrayEquals(new byte[]{4, 0, 5, 1, 6, 2, 7, 3, 10, 11, 20, 21}, Conver.yv12(FRAME, 4, 2, Conver.ROTATE_90, 0));
        assertArrayEquals(new byte[]{7, 6, 5, 4, 3, 2, 1, 0, 11, 10, 21, 20}, Conver.yv12(FRAME, 4, 2, Conver.ROTATE_180, 0));
        assertArrayEquals(new byte[]{3, 7, 2, 6, 1, 5, 0, 4, 11, 10, 21, 20}, Conver.yv12(FRAME, 4, 2, Conver.ROTATE_270, 0));
    }

    @Test
    public void yuvFramesConvertAndRotate() {
        // Luma is kept as is, and the two chroma planes are interleaved: 10,11 and 20,21 become
        // 10,20,11,21.
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 10, 20, 11, 21}, ImgUtil.YV12toNV21(FRAME, 4, 2));
        assertArrayEquals(new byte[]{4, 0, 5, 1, 6, 2, 7, 3, 10, 11, 20, 21}, ImgUtil.rotateNV21Degree90(
                new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 20, 21}, 4, 2));

        // With the last argument at 90 the width stays 16, and the bitmap comes back mutable.
        Bitmap image = ImgUtil.yuv2Img(new byte[16 * 8 * 3 / 2], ImageFormat.NV21, 16, 8, 90);
        assertEquals(16, image.getWidth());
        assertTrue(image.isMutable());
    }

    @Test
    public void bgrBecomesABitmapAndAJpegFile() throws Exception {
        // Two pixels, each three bytes: (10,20,30) and (200,0,0).
        byte[] bgr = {10, 20, 30, (byte) 200, 0, 0};

        Bitmap bitmap = ImgUtil.bgrToBitmap(bgr, 2, 1);
        // 0xFF1E140A is red 30, green 20, blue 10, so the bytes are read as blue, green, red. The
        // second pixel accordingly comes out as blue 200.
        assertEquals(0xFF1E140A, bitmap.getPixel(0, 0));
        assertEquals(0xFF0000C8, ImgUtil.byteArrayBGRToBitmap(bgr, 2, 1).getPixel(1, 0));
        byte[] jpeg = ImgUtil.bgrToBinary(bgr, 2, 1, Bitmap.CompressFormat.JPEG, 90);
        assertEquals(2, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());

        File saved = new File(dir, "ocr/card.jpg");
        assertTrue(ImgUtil.saveJPGE_After(bitmap, saved.getPath(), 90));
        assertEquals(1, BitmapFactory.decodeFile(saved.getPath()).getHeight());
        // A path below an existing file cannot be created, so saving returns false.
        assertFalse(ImgUtil.saveJPGE_After(bitmap, new File(saved, "under-a-file.jpg").getPath(), 90));
    }

    @Test
    public void filesAreWrittenReadAndDeleted() {
        File folder = new File(dir, "tree/sub");
        folder.mkdirs();
        String path = new File(folder, "data.bin").getPath();

        FileUtil.writeByteArrayToFile(new byte[]{1, 2, 3}, path);
        assertArrayEquals(new byte[]{1, 2, 3}, FileUtil.readByteArrayToFile(path));
        // deleteFiles removes the whole tree, including the non-empty sub folder.
        assertTrue(FileUtil.deleteFiles(new File(dir, "tree")));
        assertFalse(new File(dir, "tree").exists());
    }

    @Test
    public void loggerWritesEnabledLevelsToTheDailyFile() throws Exception {
        LoggerUtil.init(RuntimeEnvironment.getApplication());
        LoggerUtil.setLogW(false, true);
        // The error line goes first: lines are written in order, so once the warn line is in the
        // file, an error line that was wrongly kept would be there too.
        LoggerUtil.e("tag", "not written");
        LoggerUtil.w("tag", "written");
        LoggerUtil.setLogW(false, false);

        // Polls up to 100 times at 20 ms intervals, because the line may reach the file after the
        // call returns.
        File logDir = new File(Util.getPackageFileBaseDir(RuntimeEnvironment.getApplication()), "Lansatec/SdkLog");
        String text = "";
        for (int i = 0; i < 100 && !text.contains("written"); i++) {
            Thread.sleep(20);
            File[] files = logDir.listFiles();
            text = files == null || files.length == 0 ? "" : new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        }
        // The expected line uses the tag and message as formatted, with full-width punctuation and
        // a "warn-" prefix on the message.
        assertTrue(text, text.contains("Tag：tag，Message：warn-written"));
        assertFalse(text.contains("not written"));
    }
}
