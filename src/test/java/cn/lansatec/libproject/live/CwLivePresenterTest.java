/*
 * Checks that once initSdk has failed in the test runtime, CwLivePresenter's later calls send
 * nothing to its view. The only view calls are setLiveConfig and setPresenter. The view records
 * each callback worth watching as a string in calls, and the test compares that list once every
 * presenter call has run.
 */
package cn.lansatec.libproject.live;

import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cn.lansatec.libproject.config.CwLiveConfig;
import cn.lansatec.libproject.entity.LiveInfo;
import cn.lansatec.sdk.entity.live.FaceDetectFrame;
import cn.lansatec.sdk.entity.live.FaceInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CwLivePresenterTest {
    /**
     * Filled in call order by the view's callbacks. The final assertion depends on that order.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Two actions, 2 and 8, with two to perform.
     */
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

    @Test
    public void theRefusedLicenceLeavesEveryCallHarmless() {
        CwLivePresenter presenter = new CwLivePresenter(RuntimeEnvironment.getApplication(), config, view);

        // The rest of the test runs behind this nonzero result.
        assertNotEquals(0, presenter.initSdk());
        presenter.startActionDetect(1);
        // 96 bytes is 8 x 8 x 3 / 2, one 4:2:0 frame of the size passed.
        presenter.pushFrame(new byte[96], 8, 8, 5, 0, 0);
        presenter.resetActionDetect();
        // Even with an empty list of frames, the check answers true.
        assertTrue(presenter.checkScreenImages(Collections.emptyList()));
        presenter.stopActionDetect();
        presenter.releaseSdk();
        // Only setLiveConfig and setPresenter reached the view, in that order. No finish, verify
        // or attack callback fired.
        assertEquals(Arrays.asList("config", "presenter"), calls);
    }
}
