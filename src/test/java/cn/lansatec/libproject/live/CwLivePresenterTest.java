package cn.lansatec.libproject.live;

import android.graphics.BitmapFactory;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cn.lansatec.FaceDetector;
import cn.lansatec.libproject.config.CwLiveConfig;
import cn.lansatec.libproject.entity.LiveInfo;
import cn.lansatec.sdk.entity.live.FaceDetectFrame;
import cn.lansatec.sdk.entity.live.FaceInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CwLivePresenterTest {
    private final List<String> calls = new ArrayList<>();
    private LiveInfo verified;
    private final CwLiveConfig config = new CwLiveConfig().actionList(new ArrayList<>(Arrays.asList(2, 8))).actionCount(2);

    private final LiveContract.LiveView view = new LiveContract.LiveView() {
        @Override
        public Rect getRecogRect() {
            return new Rect();
        }

        @Override
        public void onFaceInfo(FaceInfo[] faceInfos, int faceCount) {
        }

        @Override
        public void onActionFinish(int action, FaceDetectFrame frame) {
            calls.add("finish " + action);
        }

        @Override
        public void onSwitchTips(int info, int action) {
        }

        @Override
        public void onFrontVerifyStart() {
            calls.add("verify");
        }

        @Override
        public void onFrontVerifyEnd(LiveInfo liveInfo, boolean frontHack) {
            verified = liveInfo;
            calls.add("verified " + frontHack);
        }

        @Override
        public void onAttack(int type) {
            calls.add("attack " + type);
        }

        @Override
        public void setLiveConfig(CwLiveConfig liveConfig) {
            calls.add("config");
        }

        @Override
        public void setPresenter(LiveContract.LivePresenter presenter) {
            calls.add("presenter");
        }
    };

    /** A 16x16 gray frame with a bright 8x8 face at (4,4). */
    private static byte[] frameWithFace() {
        byte[] gray = new byte[256];
        Arrays.fill(gray, (byte) 30);
        for (int y = 4; y < 12; y++) {
            Arrays.fill(gray, y * 16 + 4, y * 16 + 12, (byte) 220);
        }
        return gray;
    }

    @Test
    public void theRefusedLicenceLeavesEveryCallHarmless() {
        CwLivePresenter presenter = new CwLivePresenter(RuntimeEnvironment.getApplication(), config, view);

        assertNotEquals(0, presenter.initSdk());
        presenter.startActionDetect(1);
        presenter.pushFrame(new byte[96], 8, 8, 5, 0, 0);
        presenter.resetActionDetect();
        assertTrue(presenter.checkScreenImages(Collections.emptyList()));
        presenter.stopActionDetect();
        presenter.releaseSdk();
        assertEquals(Arrays.asList("config", "presenter"), calls);
    }

    @Test
    public void eachStepFinishesItsActionThenTheFacesAreVerified() throws Exception {
        CwLivePresenter presenter = new CwLivePresenter(RuntimeEnvironment.getApplication(), config, view);
        FaceDetector detector = new FaceDetector();
        Field handle = FaceDetector.class.getDeclaredField("handle");
        handle.setAccessible(true);
        handle.setLong(detector, 1L);
        Field detectorField = CwLivePresenter.class.getDeclaredField("detector");
        detectorField.setAccessible(true);
        detectorField.set(presenter, detector);
        detector.setFaceListener(presenter);
        presenter.resetActionDetect();

        int[] actions = {1, 2, 8};
        for (int action : actions) {
            presenter.startActionDetect(action);
            assertEquals(0, detector.detect(1, frameWithFace(), 0, 16, 16, 0, 0, 0, 0, action, 4));
            presenter.onFaces(1, 0, 1, null, null);
            presenter.onFaces(1, 0, 1, null, null);
        }
        presenter.startActionDetect(8);
        presenter.onFaces(0, 0, 2, null, null);

        assertEquals(Arrays.asList("config", "presenter", "finish 1", "finish 2", "finish 8", "verify",
                "verified true", "attack 701"), calls);
        assertEquals(2, verified.getFaceDataList().size());
        byte[] best = verified.getBestFace();
        assertEquals(16, BitmapFactory.decodeByteArray(best, 0, best.length).getWidth());
        byte[] clip = verified.getFaceClipDataList().get(0);
        assertEquals(8, BitmapFactory.decodeByteArray(clip, 0, clip.length).getHeight());
        assertEquals("{\"x\":4,\"y\":4,\"width\":8,\"height\":8}", verified.getFaceInfoList().get(0));
        assertEquals("errcode=0", verified.getHackParams());
    }
}
