package cn.lansatec;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.lansatec.sdk.entity.ocr.CardInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CardEngineTest {
    private final List<String> errors = new ArrayList<>();

    /** A 16x8 NV21 frame whose luma alternates 128 +- contrast, so the engine scores it contrast / 64. */
    static byte[] card(int contrast) {
        byte[] nv21 = new byte[16 * 8 * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int i = 0; i < 128; i++) {
            nv21[i] = (byte) (128 + (i % 2 == 0 ? contrast : -contrast));
        }
        return nv21;
    }

    private Object frontOf(CardFrontWorker worker, int contrast, int cardType) {
        return worker.recognize(1, card(contrast), 16, 8, 4, 0, 0, 16, 8, cardType);
    }

    @Test
    public void createReportsTheRefusedLicenceWithEachModule() {
        Context context = RuntimeEnvironment.getApplication();
        CardCapture capture = new CardCapture();
        capture.setListener((module, code, api, extra) -> errors.add(module + " " + code + " " + api));
        IdCardRecognizer idCards = new IdCardRecognizer();
        idCards.setListener((module, code, api, extra) -> errors.add(module + " " + code + " " + api));
        BankCardSdk bankCards = new BankCardSdk();
        bankCards.setListener((module, code, api, extra) -> errors.add(module + " " + code + " " + api));

        int code = capture.createHandle(context, "licence", "name");
        assertNotEquals(0, code);
        assertEquals(code, idCards.createHandle(context, "licence", "name"));
        assertEquals(code, bankCards.create(context, "app", "key"));
        assertTrue(new File(context.getFilesDir(), "card_capture_models/placeholder").isFile());
        assertTrue(new File(context.getFilesDir(), "bank_card_models/placeholder").isFile());

        assertNull(idCards.recognizeIdCard(new CardInfo(0, 0, 1, new byte[3], 1, 1, null, 0, 0)));
        assertNull(bankCards.recognize(new CardInfo(2, 0, 1, new byte[3], 1, 1, null, 0, 0)));
        assertFalse(capture.destroyHandle());
        assertFalse(idCards.destroyHandle());
        assertFalse(bankCards.destroy());
        assertEquals(Arrays.asList("2 " + code + " cwCreateHandle", "3 " + code + " cwCreateHandle",
                "4 " + code + " cwCreateHandle", "3 -1 cwRecogBacnkCard", "4 -1 cwRecogBacnkCard",
                "2 -1 cwDestroyHandle", "3 -1 cwDestroyHandle", "4 -1 cwCreateHandle"), errors);
        assertEquals("stand-in", capture.getVersion());
        assertEquals("stand-in", bankCards.getVersion());
    }

    @Test
    public void captureCardCropsTheCardFromTheBox() {
        CardCapture capture = new CardCapture();
        capture.setListener((module, code, api, extra) -> errors.add(module + " " + code + " " + api));

        CardInfo info = capture.captureCard(1, card(32), 16, 8, 4, 4, 2, 12, 6, 0);

        assertEquals(8, info.getCardWidth());
        assertEquals(4, info.getCardHeight());
        assertEquals(8 * 4 * 3, info.getCardData().length);
        assertEquals(0.5f, info.getScore(), 0.01f);
        assertNull(capture.captureCard(1, card(2), 16, 8, 4, 0, 0, 16, 8, 0));
        assertNull(capture.captureCard(0, card(32), 16, 8, 4, 0, 0, 16, 8, 0));
        assertEquals(Arrays.asList("2 -1 cwCaptureCard"), errors);
    }

    @Test
    public void cardFrontWorkerReturnsErrorsAndDropsLowScores() {
        CardFrontWorker worker = new CardFrontWorker();

        assertNull(worker.recognize(0, card(32), 16, 8, 4, 0, 0, 16, 8, 0));
        assertEquals(2, frontOf(worker, 2, 0));
        assertNull(frontOf(worker, 10, 0));
        CardResult good = (CardResult) frontOf(worker, 60, 0);
        assertEquals(0.94f, good.getScore(), 0.01f);
    }

    @Test
    public void idCardCacheHandsOnTheBestOfItsFrames() {
        CardFrontWorker worker = new CardFrontWorker();
        List<Integer> counts = new ArrayList<>();
        worker.setListener(new ScoreListener() {
            @Override
            public void onScore(float score) {
            }

            @Override
            public void onFrameCount(int frameCount, float score) {
                counts.add(frameCount);
            }
        });

        assertNull(frontOf(worker, 32, 1));
        assertNull(frontOf(worker, 10, 1));
        assertNull(frontOf(worker, 32, 1));
        assertNull(frontOf(worker, 45, 1));
        CardResult chosen = (CardResult) frontOf(worker, 38, 1);

        assertEquals(45 / 64f, chosen.getScore(), 0.01f);
        assertEquals(Arrays.asList(1, 1, 2, 3), counts);
    }

    @Test
    public void bankCardCachesPreferTheMidLayerAndALowFrameClearsIt() {
        CardFrontWorker worker = new CardFrontWorker();

        assertNull(frontOf(worker, 45, 2));
        assertNull(frontOf(worker, 40, 2));
        assertNull(frontOf(worker, 25, 2));
        assertNull(frontOf(worker, 45, 2));
        assertNull(frontOf(worker, 48, 2));
        CardResult mid = (CardResult) frontOf(worker, 41, 2);
        assertEquals(48 / 64f, mid.getScore(), 0.01f);

        for (int contrast : new int[]{20, 30, 22, 26}) {
            assertNull(frontOf(worker, contrast, 2));
        }
        CardResult low = (CardResult) frontOf(worker, 21, 2);
        assertEquals(30 / 64f, low.getScore(), 0.01f);
    }

    @Test
    public void cardWorkersStartThenFindNoTextWithoutTheEngine() {
        CardResult card = new CardResult(1, 0.9f, new byte[8 * 4 * 3], 8, 4, null, 0, 0);
        for (CardWorker worker : new CardWorker[]{new IdCardWorker(), new BankCardWorker()}) {
            List<String> started = new ArrayList<>();
            worker.setListener(() -> started.add("start"));

            assertNull(worker.recognize(0, card, 1));
            assertNull(worker.recognize(1, null, 1));
            assertTrue(started.isEmpty());
            assertNull(worker.recognize(1, card, 1));
            assertEquals(Arrays.asList("start"), started);
        }
    }
}
