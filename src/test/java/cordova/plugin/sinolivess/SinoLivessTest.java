/*
 * Robolectric tests of the SinoLivess plugin's liveness flow. startLiveness calls sinoStartLivess,
 * follows the started intent to LiveStartActivity, and then follows that activity's intent to
 * LiveActivity. Each test then drives the live fragment through the LiveTestSupport and
 * LiveFlowTest helpers and reads the single JSON answer. That answer always holds isSuccess as the
 * string "1" or "0", plus verificationData, code and errorInfo. Because answers arrive after the
 * call returns, each test passes a one-slot array that startLiveness fills with the call's Results
 * handle.
 */
package cordova.plugin.sinolivess;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import com.norderex.uwopensale.AppHarness;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import cn.lansatec.FaceDetector;
import cn.lansatec.libproject.Builder;
import cn.lansatec.libproject.LiveActivity;
import cn.lansatec.libproject.LiveStartActivity;
import cn.lansatec.libproject.LiveTestSupport;
import cn.lansatec.libproject.code.CwLiveCode;
import cn.lansatec.libproject.entity.LiveInfo;
import cn.lansatec.libproject.live.CwBaseLiveFragment;
import cn.lansatec.libproject.live.LiveFlowTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SinoLivessTest {

    /** Starts the liveness flow from the plugin and opens its live screen. */
    private static ActivityController<LiveActivity> startLiveness(AppHarness app, AppHarness.Results[] results) throws Exception {
        // The camera is allowed before the call, so the flow goes straight to the start screen
        // instead of asking for permissions, which the permission test does.
        LiveTestSupport.allowCamera();
        results[0] = app.call("SinoLivess", "sinoStartLivess", "[]");
        Intent start = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(LiveStartActivity.class.getName(), start.getComponent().getClassName());
        LiveStartActivity ready = Robolectric.buildActivity(LiveStartActivity.class, start).setup().get();
        // The start screen finishes itself once it has launched the live screen.
        assertTrue(ready.isFinishing());
        Intent live = shadowOf(ready).getNextStartedActivity();
        assertEquals(LiveActivity.class.getName(), live.getComponent().getClassName());
        // setup() runs create, start and resume, so the fragment exists when fragment() looks it
        // up.
        return Robolectric.buildActivity(LiveActivity.class, live).setup();
    }

    private static CwBaseLiveFragment fragment(LiveActivity activity) {
        // The live screen places its fragment in android.R.id.content; a different container would
        // make this lookup return null.
        return (CwBaseLiveFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void theRefusedLicenceAnswersInitFailAndClosesTheLiveScreen() throws Exception {
        AppHarness app = new AppHarness(new Intent());
        AppHarness.Results[] results = new AppHarness.Results[1];
        LiveActivity live = startLiveness(app, results).get();

        // Nothing drives the fragment here, and the wait ends once the answer has arrived and the
        // live screen is finishing. The answer is code 714.
        LiveTestSupport.idleUntil(() -> results[0].size() > 0 && live.isFinishing());

        assertEquals("{\"isSuccess\":\"0\",\"verificationData\":\"\",\"code\":\"714\",\"errorInfo\":\"SDK初始化失败\"}",
                results[0].text(0));
        assertTrue(live.isFinishing());
        // The front-hack option is on in the library config after a normal start.
        assertTrue(Builder.getCwLiveConfig().isFrontHack());
    }

    @Test
    public void missingPermissionsAreAskedForAndADenialShowsTheToastAndAnswers710() throws Exception {
        AppHarness app = new AppHarness(new Intent());

        AppHarness.Results results = app.call("SinoLivess", "sinoStartLivess", "[]");
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        int[] answers = new int[request.requestedPermissions.length];
        // Only the first permission is denied, and the rest stay 0, which is PERMISSION_GRANTED.
        // One denial is enough for code 710, and the toast shows the same text as errorInfo.
        answers[0] = PackageManager.PERMISSION_DENIED;
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, answers);

        assertTrue(results.handled);
        // The plugin asks for exactly as many permissions as LiveTestSupport.PERMISSIONS lists.
        assertEquals(LiveTestSupport.PERMISSIONS.length, request.requestedPermissions.length);
        assertEquals("您禁止了权限请求！请选择允许", ShadowToast.getTextOfLatestToast());
        assertEquals("{\"isSuccess\":\"0\",\"verificationData\":\"\",\"code\":\"710\",\"errorInfo\":\"您禁止了权限请求！请选择允许\"}",
                results.text(0));
        assertFalse(app.call("SinoLivess", "otherAction", "[]").handled);
    }

    @Test
    public void facesMovingThroughEveryStepAnswerTheBestFaceAndTwoFacesAnswer701() throws Exception {
        AppHarness app = new AppHarness(new Intent());
        AppHarness.Results[] results = new AppHarness.Results[1];
        LiveActivity live = startLiveness(app, results).get();
        CwBaseLiveFragment screen = fragment(live);
        // The returned detector must be destroyed after the run.
        FaceDetector detector = LiveFlowTest.beginBehindTheLicence(screen);

        // false means one face per frame. The wait ends once an answer exists and the screen is
        // finishing.
        LiveFlowTest.showFaces(screen, false, () -> results[0].size() > 0 && live.isFinishing());
        detector.destroy();

        JSONObject answer = new JSONObject(results[0].text(0));
        assertEquals("1", answer.getString("isSuccess"));
        // verificationData is base64 without line wraps. The pixel checks confirm it is the
        // captured frame: red at a quarter or half of the width, dark at the right edge.
        byte[] best = Base64.decode(answer.getString("verificationData"), Base64.NO_WRAP);
        Bitmap frame = BitmapFactory.decodeByteArray(best, 0, best.length);
        int middle = frame.getHeight() / 2;
        assertTrue(Math.max(Color.red(frame.getPixel(frame.getWidth() / 4, middle)), Color.red(frame.getPixel(frame.getWidth() / 2, middle))) > 200);
        assertTrue(Color.red(frame.getPixel(frame.getWidth() - 1, middle)) < 50);
        // The clipped best face is a quarter as wide as the full frame.
        assertEquals(frame.getWidth() / 4, BitmapFactory.decodeByteArray(Builder.clipedBestFace, 0, Builder.clipedBestFace.length).getWidth());
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The log never contains the verificationData key.
            assertFalse(item.msg.contains("verificationData"));
        }
        assertTrue(live.isFinishing());

        AppHarness.Results[] twoFaces = new AppHarness.Results[1];
        // A second run in the same app still works, and true shows two faces at once. That answers
        // 701 with the library's own message for 701.
        CwBaseLiveFragment second = fragment(startLiveness(app, twoFaces).get());
        detector = LiveFlowTest.beginBehindTheLicence(second);
        LiveFlowTest.showFaces(second, true, () -> twoFaces[0].size() > 0);
        detector.destroy();
        assertEquals("{\"isSuccess\":\"0\",\"verificationData\":\"\",\"code\":\"701\",\"errorInfo\":\""
                + CwLiveCode.getMessageByCode(701) + "\"}", twoFaces[0].text(0));
    }

    @Test
    public void emptyHackParametersAnswer1701() throws Exception {
        AppHarness app = new AppHarness(new Intent());
        AppHarness.Results[] results = new AppHarness.Results[1];
        CwBaseLiveFragment screen = fragment(startLiveness(app, results).get());

        LiveFlowTest.finishEveryAction(screen);
        // With every action finished, an empty LiveInfo and true give code 1701 with isSuccess
        // "0".
        screen.onFrontVerifyEnd(new LiveInfo(), true);

        JSONObject answer = new JSONObject(results[0].text(0));
        assertEquals("1701", answer.getString("code"));
        assertEquals("0", answer.getString("isSuccess"));
    }

    @Test
    public void failuresAnswerTheirCodeAndMessage() throws Exception {
        AppHarness app = new AppHarness(new Intent());
        AppHarness.Results[] results = new AppHarness.Results[1];
        CwBaseLiveFragment screen = fragment(startLiveness(app, results).get());
        LiveFlowTest.finishEveryAction(screen);

        // The same setup with false gives code 706.
        screen.onFrontVerifyEnd(new LiveInfo(), false);

        assertEquals("{\"isSuccess\":\"0\",\"verificationData\":\"\",\"code\":\"706\",\"errorInfo\":\"活体验证失败\"}",
                results[0].text(0));
    }
}
