/*
 * Exercises CwOcrPresenter's capture path. Frames enter through onFrameData once capture has
 * started and are handled on a capture thread, which calls the presenter's CardRecognizer and
 * reports to the view. The view appends status, capture and bank callbacks to seen in synchronized
 * methods, since they arrive on that thread while the test thread polls seenCount. Tests replace
 * detector, or private fields by reflection, to reach the states a granted licence would leave,
 * and each ends with releaseSdk.
 */
package cn.lansatec.libproject.ocr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.common.util.concurrent.Uninterruptibles;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cn.lansatec.BankCardWorker;
import cn.lansatec.CardRecognizer;
import cn.lansatec.CardResult;
import cn.lansatec.IdCardRecognizer;
import cn.lansatec.IdCardWorker;
import cn.lansatec.ScoreListener;
import cn.lansatec.libproject.config.CwOcrConfig;
import cn.lansatec.sdk.entity.ocr.BankCardInfo;
import cn.lansatec.sdk.entity.ocr.CardInfo;
import cn.lansatec.sdk.entity.ocr.IdCardInfo;

import static cn.lansatec.libproject.LiveTestSupport.assertWaitsForTheWorkInProgress;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CwOcrPresenterTest {
    /**
     * Appended to by the view's callbacks on the capture thread and read by the test thread.
     */
    private final List<String> seen = new ArrayList<>();

    private final OcrContract.LiveView view = new OcrContract.LiveView() {
        @Override
        public void setOcrConfig(CwOcrConfig config) {
        }

        @Override
        public void setPresenter(OcrContract.LivePresenter presenter) {
        }

        @Override
        public void onRecogBegin() {
        }

        @Override
        public synchronized void onCaptureStatus(int status) {
            seen.add("status " + status);
        }

        @Override
        public synchronized boolean onCardCapture(CardInfo cardInfo) {
            seen.add("capture " + cardInfo);
            return false;
        }

        @Override
        public boolean onIdCardRecog(CardInfo cardInfo, IdCardInfo idCardInfo) {
            return false;
        }

        @Override
        public synchronized boolean onBankCardRecog(CardInfo cardInfo, BankCardInfo bankCardInfo) {
            seen.add("bank " + bankCardInfo);
            return false;
        }
    };

    private synchronized int seenCount() {
        return seen.size();
    }

    /**
     * Polls every 10 ms for up to 500 rounds, about five seconds. It returns quietly on timeout
     * and leaves the failure to the assertions that follow.
     */
    private void waitFor(int count) throws InterruptedException {
        for (int i = 0; i < 500 && seenCount() < count; i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void framesWhileCapturingReachTheCardWorkerWithTheirBox() throws Exception {
        CwOcrConfig config = new CwOcrConfig().cardType(3);
        CwOcrPresenter presenter = new CwOcrPresenter(RuntimeEnvironment.getApplication(), config, view);
        // The licence is refused here. The test carries on and sets the detector by hand.
        assertNotEquals(0, presenter.initSdk());
        List<String> boxes = new ArrayList<>();
        presenter.detector = new CardRecognizer() {
            @Override
            public Object recognize(long handle, byte[] data, int width, int height, int top, int left, int right,
                                    int bottom, int step, int cardType) {
                // Records the geometry and card type exactly as the capture thread passes them in.
                boxes.add(width + "x" + height + " " + top + " " + left + "," + right + "-" + bottom + "," + step + " type " + cardType);
                // The view receives this return value as a capture status.
                return 2;
            }

            @Override
            public void setListener(ScoreListener listener) {
            }
        };

        // Sent before startCapture, so this frame is dropped. Nothing is seen after 50 ms.
        presenter.onFrameData(new byte[16 * 8 * 3 / 2], 17, 16, 8, 1, 2, 13, 6);
        Thread.sleep(50);
        assertEquals(0, seenCount());
        presenter.startCapture();
        presenter.setRotated(true);
        // With rotation on, the 16x8 frame reaches the recognizer as 8x16. The values 1, 2, 7, 14
        // arrive as left, right, bottom and step, and config card type 3 arrives as type 2.
        presenter.onFrameData(new byte[16 * 8 * 3 / 2], 17, 16, 8, 1, 2, 7, 14);
        waitFor(1);

        assertEquals("8x16 4 1,2-7,14 type 2", boxes.get(0));
        assertEquals("status 2", seen.get(0));
        presenter.releaseSdk();
        // Release clears the thread reference and the running flag.
        assertNull(presenter.captureThread);
        assertFalse(presenter.threadRunning);
    }

    @Test
    public void withoutAHandleNoCardIsCapturedAndSetCardTypeResetsRecognition() throws Exception {
        // Card type 0 with the detector left as initSdk set it behind the refused licence.
        CwOcrConfig config = new CwOcrConfig().cardType(0);
        CwOcrPresenter presenter = new CwOcrPresenter(RuntimeEnvironment.getApplication(), config, view);
        presenter.initSdk();
        presenter.startCapture();

        presenter.onFrameData(new byte[16 * 8 * 3 / 2], 17, 16, 8, 0, 0, 16, 8);
        waitFor(1);
        // Without a handle, the view gets onCardCapture with null card info.
        assertEquals("capture null", seen.get(0));
        assertTrue(presenter.recognizer instanceof IdCardWorker);

        // Both flags are set by hand so the reset done by setCardType can be seen.
        presenter.recognizing = true;
        presenter.recognized = true;
        // setCardType writes the new type to the config and clears both flags. The capture thread
        // keeps running.
        presenter.setCardType(1);
        assertEquals(1, config.getCardType());
        assertFalse(presenter.recognizing || presenter.recognized);
        assertTrue(presenter.threadRunning);

        // Switching to type 2 replaces the worker with a BankCardWorker, checked once the next
        // frame has been handled.
        presenter.setCardType(2);
        presenter.onFrameData(new byte[16 * 8 * 3 / 2], 17, 16, 8, 0, 0, 16, 8);
        waitFor(2);
        assertTrue(presenter.recognizer instanceof BankCardWorker);
        presenter.releaseSdk();
    }

    /** Sets a private field, as initSdk leaves it behind a granted licence. */
    private static void set(CwOcrPresenter presenter, String name, Object value) throws Exception {
        Field field = CwOcrPresenter.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(presenter, value);
    }

    @Test
    public void aSwitchFromIdToBankCardsRecognizesWithTheBankCardSdk() throws Exception {
        CwOcrConfig config = new CwOcrConfig().cardType(0);
        CwOcrPresenter presenter = new CwOcrPresenter(RuntimeEnvironment.getApplication(), config, view);
        presenter.initSdk();
        set(presenter, "captureCallbackMode", false);
        set(presenter, "idCardSdk", new IdCardRecognizer());

        // The presenter starts on ID cards with the ID SDK object set, then switches to bank cards
        // before capture starts.
        presenter.setCardType(2);
        presenter.detector = new CardRecognizer() {
            @Override
            public Object recognize(long handle, byte[] data, int width, int height, int top, int left, int right,
                                    int bottom, int step, int cardType) {
                // A result object, rather than an int, leads on to recognition. The view sees
                // status 0 and then onBankCardRecog.
                return new CardResult(cardType, 0.9f, new byte[12], 2, 2, null, 0, 0);
            }

            @Override
            public void setListener(ScoreListener listener) {
            }
        };
        presenter.startCapture();
        presenter.onFrameData(new byte[16 * 8 * 3 / 2], 17, 16, 8, 0, 0, 16, 8);
        waitFor(2);

        // No capture entry appears, because captureCallbackMode is false.
        assertEquals(Arrays.asList("status 0", "bank null"), seen);
        presenter.releaseSdk();
    }

    @Test
    public void releaseWaitsForTheFrameInProgressBeforeDestroyingTheHandles() throws Exception {
        CwOcrPresenter presenter = new CwOcrPresenter(RuntimeEnvironment.getApplication(), new CwOcrConfig().cardType(2), view);
        presenter.initSdk();
        // processing opens once recognize has begun. finish holds recognize until it is counted
        // down.
        CountDownLatch processing = new CountDownLatch(1);
        CountDownLatch finish = new CountDownLatch(1);
        presenter.detector = new CardRecognizer() {
            @Override
            public Object recognize(long handle, byte[] data, int width, int height, int top, int left, int right,
                                    int bottom, int step, int cardType) {
                processing.countDown();
                // Keeps waiting even if the thread is interrupted, so the frame stays in progress
                // until finish opens.
                Uninterruptibles.awaitUninterruptibly(finish);
                return 2;
            }

            @Override
            public void setListener(ScoreListener listener) {
            }
        };
        presenter.startCapture();
        presenter.onFrameData(new byte[16 * 8 * 3 / 2], 17, 16, 8, 0, 0, 16, 8);
        // The capture thread is now inside recognize, so release starts while a frame is in
        // progress.
        assertTrue(processing.await(5, TimeUnit.SECONDS));

        assertWaitsForTheWorkInProgress(presenter::releaseSdk, finish);
    }
}
