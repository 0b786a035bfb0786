package cn.lansatec.libproject.config;

import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cn.lansatec.libproject.code.CwLiveCode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CwLiveConfigTest {

    @Test
    public void codesHaveTheirMessages() {
        assertEquals("活体检测成功", CwLiveCode.getMessageByCode(618));
        assertEquals("检测超时", CwLiveCode.getMessageByCode(703));
        assertEquals("引导页面用户主动取消检测", CwLiveCode.getMessageByCode(711));
        assertEquals("活体页面用户主动取消检测", CwLiveCode.getMessageByCode(712));
    }

    @Test
    public void settersClampTheirValues() {
        CwLiveConfig config = new CwLiveConfig().prepareStageTimeout(-5).actionGroupCount(0);

        assertEquals(0, config.getPrepareStageTimeout());
        assertEquals(1, config.getActionGroupCount());
    }

    @Test
    public void randomActionsStartWithOneAndHoldBothGroups() {
        CwLiveConfig config = new CwLiveConfig().actionList(new ArrayList<>(Arrays.asList(2, 4, 8, 16))).actionCount(2);
        for (int i = 0; i < 20; i++) {
            List<Integer> actions = config.getRandomActionList();
            assertEquals(3, actions.size());
            assertEquals(1, (int) actions.get(0));
            assertTrue(actions.contains(2) || actions.contains(4));
            assertTrue(actions.contains(8) || actions.contains(16));
        }
        CwLiveConfig ordered = new CwLiveConfig().actionList(new ArrayList<>(Arrays.asList(16, 8, 2))).actionCount(5)
                .randomAction(false);
        assertEquals(Arrays.asList(1, 16, 8, 2), ordered.getRandomActionList());
        assertEquals(3, ordered.getActionCount());
        assertEquals(Collections.singletonList(1), new CwLiveConfig().actionCount(0).getRandomActionList());
        CwLiveConfig defaults = new CwLiveConfig();
        for (int i = 0; i < 20; i++) {
            defaults.getRandomActionList();
        }
        assertEquals(Arrays.asList(16, 8, 2, 4), new CwLiveConfig().getActionList());
    }

    @Test
    public void cloneKeepsTheSettingsWithItsOwnActionList() {
        List<Integer> actions = new ArrayList<>(Arrays.asList(2, 8));
        CwLiveConfig config = new CwLiveConfig().licence("lic").actionList(actions)
                .requestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE).showReadyPage(false);

        CwLiveConfig copy = config.clone();

        assertEquals("lic", copy.getLicence());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, copy.getRequestedOrientation());
        assertEquals(false, copy.isShowReadyPage());
        assertEquals(actions, copy.getActionList());
        assertNotSame(actions, copy.getActionList());
    }
}
