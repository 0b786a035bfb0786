package cn.lansatec.libproject.ocr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import cn.lansatec.CardRecognizer;
import cn.lansatec.ScoreListener;
import cn.lansatec.libproject.config.CwOcrConfig;
import cn.lansatec.sdk.entity.ocr.BankCardInfo;
import cn.lansatec.sdk.entity.ocr.CardInfo;
import cn.lansatec.sdk.entity.ocr.IdCardInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CwOcrPresenterTest {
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
        public boolean onBankCardRecog(CardInfo cardInfo, BankCardInfo bankCardInfo) {
            return false;
        }
    };

    private synchronized int seenCount() {
        return seen.size();
    }

    private void waitFor(int count) throws InterruptedException {
        for (int i = 0; i < 500 && seenCount() < count; i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void framesWhileCapturingReachTheCardWorkerWithTheirBox() throws Exception {
        CwOcrConfig config = new CwOcrConfig().cardType(3);
        CwOcrPresenter presenter = new CwOcrPresenter(RuntimeEnvironment.getApplication(), config, view);
        assertNotEquals(0, presenter.initSdk());
        List<String> boxes = new ArrayList<>();
        presenter.detector = new CardRecognizer() {
            @Override
            public Object recognize(long handle, byte[] data, int width, int height, int top, int left, int right,
                                    int bottom, int step, int cardType) {
                boxes.add(width + "x" + height + " " + top + " " + left + "," + right + "-" + bottom + "," + step + " type " + cardType);
                return 2;
            }

            @Override
            public void setListener(ScoreListener listener) {
            }
        };

        presenter.onFrameData(new byte[16 * 8 * 3 / 2], 17, 16, 8, 1, 2, 13, 6);
        Thread.sleep(50);
        assertEquals(0, seenCount());
        presenter.startCapture();
        presenter.setRotated(true);
        presenter.onFrameData(new byte[16 * 8 * 3 / 2], 17, 16, 8, 1, 2, 7, 14);
        waitFor(1);

        assertEquals("8x16 4 1,2-7,14 type 2", boxes.get(0));
        assertEquals("status 2", seen.get(0));
        presenter.releaseSdk();
        assertNull(presenter.captureThread);
        assertFalse(presenter.threadRunning);
    }

    @Test
    public void withoutAHandleNoCardIsCapturedAndSetCardTypeResetsRecognition() throws Exception {
        CwOcrConfig config = new CwOcrConfig().cardType(0);
        CwOcrPresenter presenter = new CwOcrPresenter(RuntimeEnvironment.getApplication(), config, view);
        presenter.initSdk();
        presenter.startCapture();

        presenter.onFrameData(new byte[16 * 8 * 3 / 2], 17, 16, 8, 0, 0, 16, 8);
        waitFor(1);
        assertEquals("capture null", seen.get(0));

        presenter.recognizing = true;
        presenter.recognized = true;
        presenter.setCardType(1);
        assertEquals(1, config.getCardType());
        assertFalse(presenter.recognizing || presenter.recognized);
        assertTrue(presenter.threadRunning);
        presenter.releaseSdk();
    }
}
