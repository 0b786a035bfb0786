/*
 * Exercises the two card scan screens directly: licence refusal at engine start, preview frames
 * without a card, the close control, the result path for id and bank cards, and the gray-copy
 * check. Before each test UtilCache gets a key, and the AsyncTask executor is replaced with one
 * that drops every task, so the engine start never completes unless a test swaps in Runnable::run.
 * After each test a real executor is put back. Intents come from the utils' getIntent, so the
 * screens read the same extras the plugin sends.
 */
package com.zalnemex.orc.sdk.views;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.intsig.ccrengine.CCREngine;
import com.zalnemex.orc.sdk.utils.CardBankInfo;
import com.zalnemex.orc.sdk.utils.CardBankUtil;
import com.zalnemex.orc.sdk.utils.CardUserInfo;
import com.zalnemex.orc.sdk.utils.CardUserUtil;
import com.zalnemex.orc.sdk.utils.UtilCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CardScanActivityTest {
    /**
     * One 640 by 480 frame at 1.5 bytes per pixel: 640 * 480 * 3 / 2 = 460800 zero bytes.
     */
    private static final byte[] FRAME = new byte[640 * 480 * 3 / 2];
    /**
     * The folder where the screens and tests keep their card images.
     */
    private final File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "i2trust");

    @Before
    public void engineInitNeverAnswers() {
        // Dropping every task keeps the engine from starting, so no licence answer ever ends a
        // screen on its own.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        UtilCache.getCache().initial("key");
    }

    @After
    public void restoreExecutor() {
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
    }

    private Intent idCardIntent(String side) {
        // getUtil returns a new util each time, so these settings apply only to this intent.
        CardUserUtil util = (CardUserUtil) UtilCache.getCache().getUtil("id_card");
        util.setCardImage(side);
        util.setTimeout(15000);
        // Both sides use the id_front.jpg path.
        util.setImagePath(new File(folder, "id_front.jpg").getPath());
        return util.getIntent(RuntimeEnvironment.getApplication());
    }

    private static File writeImage(File file, int color) throws Exception {
        file.getParentFile().mkdirs();
        // An 8 by 8 image of one colour, saved as JPEG.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    @Test
    public void theRefusedLicenceEndsTheScanWithTheEnginesCode() {
        // Tasks now run inline, so the licence refusal arrives during setup.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        for (Activity screen : new Activity[]{
                Robolectric.buildActivity(UserCardScanActivity.class, idCardIntent("idcard.front")).setup().get(),
                Robolectric.buildActivity(BankCardScanActivity.class,
                        UtilCache.getCache().getUtil("bank_card").getIntent(RuntimeEnvironment.getApplication())).setup().get()}) {
            // Running the posted work lets each refused screen finish.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(screen.isFinishing());
            // The refusal code is both the result code and the error code extra.
            assertEquals(CCREngine.LICENCE_REFUSED, shadowOf(screen).getResultCode());
            assertEquals(CCREngine.LICENCE_REFUSED, shadowOf(screen).getResultIntent().getIntExtra("EXTRA_KEY_RESULT_ERROR_CODE", 0));
        }
    }

    @Test
    public void framesWithoutACardKeepTheScanGoingUntilTheTimeout() {
        UserCardScanActivity screen = Robolectric.buildActivity(UserCardScanActivity.class, idCardIntent("idcard.back")).setup().get();

        // A 10-byte frame and a full frame with no card both leave the screen open.
        screen.onPreviewFrame(new byte[10], null);
        screen.onPreviewFrame(FRAME, null);
        assertFalse(screen.isFinishing());
        // By this point the screen has created the i2trust folder.
        assertTrue(new File(folder.getPath()).isDirectory());

        // Advancing the clock by the 15000 ms timeout set in idCardIntent ends the scan as
        // cancelled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15000));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void theCloseControlEndsTheScan() {
        BankCardScanActivity screen = Robolectric.buildActivity(BankCardScanActivity.class,
                UtilCache.getCache().getUtil("bank_card").getIntent(RuntimeEnvironment.getApplication())).setup().get();
        View close = null;
        // Looks among the root layout's direct children for the TextView with the close label; if
        // several match, the last one wins.
        for (int i = 0; i < screen.rootLayout.getChildCount(); i++) {
            View child = screen.rootLayout.getChildAt(i);
            if (child instanceof android.widget.TextView && "关闭".contentEquals(((android.widget.TextView) child).getText())) {
                close = child;
            }
        }

        assertNotNull(close);
        close.performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void anIdCardResultFinishesTheScreenForCardUserUtil() throws Exception {
        UserCardScanActivity screen = Robolectric.buildActivity(UserCardScanActivity.class, idCardIntent("idcard.front")).setup().get();
        // A mid-gray trim image makes the result a gray copy, and the red avatar gives a file
        // whose path is returned.
        File trim = writeImage(new File(folder, "id_front.jpg"), Color.rgb(128, 128, 128));
        File avatar = writeImage(new File(folder, "avatar.jpg"), Color.RED);

        // Calling showResult directly skips the engine, which never starts in these tests.
        screen.showResult(ScanResults.idCard(true, trim.getPath(), avatar.getPath()));

        ShadowActivity shadow = shadowOf(screen);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent data = shadow.getResultIntent();
        assertTrue(data.getBooleanExtra("EXTRA_KEY_RESULT_IS_COMPLETE", false));
        assertEquals(avatar.getPath(), data.getStringExtra("EXTRA_KEY_RESULT_AVATAR"));
        CardUserInfo info = (CardUserInfo) UtilCache.getCache().getUtil("id_card").getCardInfo(data);
        // A front-side result is valid, and the gray trim image marks it as a gray copy.
        assertTrue(info.isValid() && info.isFront() && info.isGrayCopy());
        assertEquals("110101199001020011", info.getCardCode());
        // The avatar path is still returned, but the file itself has been deleted.
        assertFalse(avatar.exists());
    }

    @Test
    public void withoutAnImagePathTheIdScanGetsTheDefaultFileAndAResultWithoutATrimImageFinishes() {
        CardUserUtil util = (CardUserUtil) UtilCache.getCache().getUtil("id_card");
        Intent intent = util.getIntent(RuntimeEnvironment.getApplication());
        // Without setImagePath the util falls back to this default path.
        assertEquals("/sdcard/i2trust/user_trim.jpg", intent.getStringExtra("EXTRA_KEY_IMAGE_FILE"));

        // Without the extra the screen has no trim image, yet the result still finishes the screen
        // as OK and is not a gray copy.
        intent.removeExtra("EXTRA_KEY_IMAGE_FILE");
        UserCardScanActivity screen = Robolectric.buildActivity(UserCardScanActivity.class, intent).setup().get();
        screen.showResult(ScanResults.idCard(false, null, null));

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        CardUserInfo info = (CardUserInfo) util.getCardInfo(shadowOf(screen).getResultIntent());
        assertTrue(info.isValid() && !info.isFront() && !info.isGrayCopy());
    }

    @Test
    public void colouredCardsAreNotGrayCopies() {
        UserCardScanActivity screen = Robolectric.buildActivity(UserCardScanActivity.class, idCardIntent("idcard.front")).setup().get();
        Bitmap card = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        // Near-gray pixels (200, 200, 195) count as gray.
        card.eraseColor(Color.rgb(200, 200, 195));

        assertTrue(screen.gray(card));
        // Turning one row blue, ten of the hundred pixels, is enough to fail the check, and a null
        // bitmap fails as well.
        for (int x = 0; x < 10; x++) {
            card.setPixel(x, 0, Color.BLUE);
        }
        assertFalse(screen.gray(card));
        assertFalse(screen.gray(null));
    }

    @Test
    public void aBankCardResultSavesTheTrimmedCardForCardBankUtil() {
        // The file sits in a bank subfolder of i2trust, so saving it has to create the folder when
        // it is absent.
        File trim = new File(folder, "bank/bank_trim.jpg");
        CardBankUtil util = (CardBankUtil) UtilCache.getCache().getUtil("bank_card");
        util.setImagePath(trim.getPath());
        BankCardScanActivity screen = Robolectric.buildActivity(BankCardScanActivity.class,
                util.getIntent(RuntimeEnvironment.getApplication())).setup().get();
        // The engine is replaced after setup with one that always recognises a bank card, and
        // onPreviewFrame uses it.
        screen.mCCREngine = new CCREngine() {
            @Override
            public ResultData recognize(byte[] data, int width, int height) {
                return ScanResults.bankCard(1);
            }
        };

        // A single frame is enough to finish with a result.
        screen.onPreviewFrame(FRAME, null);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Bitmap saved = BitmapFactory.decodeFile(trim.getPath());
        // The saved trim image is 512 pixels wide.
        assertEquals(512, saved.getWidth());
        CardBankInfo info = (CardBankInfo) util.getCardInfo(shadowOf(screen).getResultIntent());
        assertTrue(info.isValid());
        assertEquals("工商银行", info.getBankName());
        assertEquals("借记卡", info.getCardType());
    }
}
