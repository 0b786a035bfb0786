/*
 * Drives the liveness screens end to end under Robolectric and checks which outcome each path ends
 * in. configure builds a config with sound and every page off, plus callbacks that append to
 * outcomes. Each test switches back on what it needs, starts a screen through Builder, then pokes
 * its fragment, handler or presenter. The public static helpers feed camera frames, put a working
 * detector behind the refused licence, or build a JPEG, so other test classes can call them too.
 */
package cn.lansatec.libproject.live;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.lansatec.FaceDetector;
import cn.lansatec.FaceDetectorTest;
import cn.lansatec.libproject.Builder;
import cn.lansatec.libproject.LiveActivity;
import cn.lansatec.libproject.LiveStartActivity;
import cn.lansatec.libproject.LiveTestSupport;
import cn.lansatec.libproject.R;
import cn.lansatec.libproject.callback.FrontDetectCallback;
import cn.lansatec.libproject.camera.CwGLSurfaceCamera;
import cn.lansatec.libproject.camera.Size;
import cn.lansatec.libproject.config.CwLiveConfig;
import cn.lansatec.libproject.entity.LiveInfo;
import cn.lansatec.ui.CwLiveResultFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LiveFlowTest {
    /**
     * Each callback appends one string such as "fail 705" or "page 720 706". Tests assert on the
     * order.
     */
    private final List<String> outcomes = new ArrayList<>();
    private CwLiveConfig config;

    @Before
    public void configure() {
        LiveTestSupport.allowCamera();
        // Actions 8 then 2, two to perform. With the three result pages off, most outcomes arrive
        // straight through frontDetectCallback rather than resultPageCallback.
        config = new CwLiveConfig().actionList(new ArrayList<>(Arrays.asList(8, 2))).actionCount(2)
                .playSound(false).showReadyPage(false).showSuccessResultPage(false).showFailResultPage(false)
                .frontDetectCallback(new FrontDetectCallback() {
                    @Override
                    public void onLivenessSuccess(LiveInfo liveInfo) {
                        outcomes.add("success");
                    }

                    @Override
                    public void onLivenessFail(int resultCode) {
                        outcomes.add("fail " + resultCode);
                    }

                    @Override
                    public void onLivenessCancel(int resultCode) {
                        outcomes.add("cancel " + resultCode);
                    }
                })
                .resultPageCallback((action, resultCode) -> outcomes.add("page " + action + " " + resultCode));
    }

    private ActivityController<LiveActivity> openLive() {
        // The config goes through Builder, as a caller's would. setup then creates, starts and
        // resumes a new LiveActivity.
        Builder.startLiveActivty(RuntimeEnvironment.getApplication(), config, LiveActivity.class);
        return Robolectric.buildActivity(LiveActivity.class).setup();
    }

    private static CwBaseLiveFragment fragment(LiveActivity activity) {
        // The live fragment is placed directly in the activity's content view.
        return (CwBaseLiveFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Each step's action finished, as the presenter reports them, with the camera's capture for each. */
    public static void finishEveryAction(CwBaseLiveFragment screen) throws Exception {
        CwGLSurfaceCamera preview = (CwGLSurfaceCamera) screen.cwCameraView.getImpl();
        Camera camera = LiveTestSupport.camera(preview);
        Size size = preview.getResolutionSize();
        // Runs one pass more than the configured count, so with count 2 it runs three times. Each
        // pass reports the current action finished, then feeds a zeroed frame of width x height x
        // 3 / 2 bytes.
        for (int step = 0; step < screen.mConfig.getActionCount() + 1; step++) {
            screen.onActionFinish(screen.getCurrentAction(), null);
            shadowOf(camera).invokePreviewCallback(new byte[size.getWidth() * size.getHeight() * 3 / 2]);
        }
    }

    /**
     * Lets the screen's run go on behind the refused licence, as a granted one would: drops the
     * init failure that its start posts and gives its presenter a detector with a handle and a worker.
     */
    public static FaceDetector beginBehindTheLicence(CwBaseLiveFragment screen) throws Exception {
        // Polls every 5 ms, up to 1000 times (about five seconds), for message 2008. It then
        // removes the message so it is never handled.
        for (int i = 0; i < 1000 && !screen.handler.hasMessages(2008); i++) {
            Thread.sleep(5);
        }
        screen.handler.removeMessages(2008);
        // Readies a detector the way FaceDetectorTest does and makes the presenter its face
        // listener. Reflection puts it in the presenter's private detector field.
        FaceDetector detector = new FaceDetector();
        FaceDetectorTest.beginBehindTheLicence(detector);
        detector.setFaceListener((CwLivePresenter) screen.mPresenter);
        Field field = CwLivePresenter.class.getDeclaredField("detector");
        field.setAccessible(true);
        field.set(screen.mPresenter, detector);
        return detector;
    }

    /**
     * Shows the screen's camera a bright face (and a second one beside it when twoFaces) on a dark
     * frame, moved right by its width on every other frame, until done holds.
     */
    public static void showFaces(CwBaseLiveFragment screen, boolean twoFaces, BooleanSupplier done) throws Exception {
        CwGLSurfaceCamera preview = (CwGLSurfaceCamera) screen.cwCameraView.getImpl();
        Camera camera = LiveTestSupport.camera(preview);
        int width = preview.getResolutionSize().getWidth(), height = preview.getResolutionSize().getHeight();
        // A one-element array, so the lambda can count the frames it has sent.
        int[] frames = {0};
        LiveTestSupport.idleUntil(() -> {
            byte[] frame = new byte[width * height * 3 / 2];
            // Every byte starts at 16, a dark background.
            Arrays.fill(frame, (byte) 16);
            for (int face = 0; face < (twoFaces ? 2 : 1); face++) {
                // For a width of 640, face 0 starts at 80 on even frames and at 240 on odd ones.
                // Face 1 sits 320 further right, and each face is 160 wide.
                int left = width / 8 + frames[0] % 2 * width / 4 + face * width / 2;
                // The bright band covers the middle third of rows. Those rows all lie inside the
                // luma plane.
                for (int y = height / 3; y < height * 2 / 3; y++) {
                    Arrays.fill(frame, y * width + left, y * width + left + width / 4, (byte) 235);
                }
            }
            frames[0]++;
            // Each frame goes through the camera's preview callback. idleUntil repeats this until
            // done returns true.
            shadowOf(camera).invokePreviewCallback(frame);
            return done.getAsBoolean();
        });
    }

    @Test
    public void theReadyPageStartsTheLivePageOrCancelsWith711() {
        // Only this test turns the ready page on.
        config.showReadyPage(true);
        Builder.startLiveActivty(RuntimeEnvironment.getApplication(), config, LiveStartActivity.class);
        LiveStartActivity ready = Robolectric.buildActivity(LiveStartActivity.class).setup().get();

        ready.findViewById(R.id.cw_start_live_button).performClick();
        assertEquals(LiveActivity.class.getName(), shadowOf(ready).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ready.isFinishing());

        // A second ready page is closed by back and reports cancel 711. The first page's button
        // click added nothing to outcomes.
        LiveStartActivity again = Robolectric.buildActivity(LiveStartActivity.class).setup().get();
        again.onBackPressed();
        assertTrue(again.isFinishing());
        assertEquals(Arrays.asList("cancel 711"), outcomes);
    }

    @Test
    public void backOnTheLivePageCancelsWith712() throws Exception {
        LiveActivity live = openLive().get();

        live.onBackPressed();
        LiveTestSupport.idleUntil(live::isFinishing);

        assertEquals("cancel 712", outcomes.get(0));
    }

    @Test
    public void leavingTheAppFailsWith705AndTheCountdownWith703() throws Exception {
        // Pausing and stopping mid-run, then coming back, ends the run with fail 705 through the
        // callback.
        openLive().pause().stop().restart().start().resume();
        LiveTestSupport.idleUntil(() -> !outcomes.isEmpty());
        assertEquals("fail 705", outcomes.get(0));

        LiveActivity live = openLive().get();
        CwBaseLiveFragment screen = fragment(live);
        // Message 2003 with argument 0, once the main looper idles, ends a second screen's run
        // with fail 703.
        screen.handler.obtainMessage(2003, 0, 0).sendToTarget();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("fail 703", outcomes.get(1));
    }

    @Test
    public void aScreenCheckFailureAnswers719() throws Exception {
        // Hack mode 2 is set before the screen is built.
        config.hackMode(2);
        LiveActivity live = openLive().get();
        CwBaseLiveFragment screen = fragment(live);
        finishEveryAction(screen);
        // This checkScreenImages fails only when handed exactly three frames. The 719 outcome
        // therefore shows three frames reached it after finishEveryAction's three passes.
        screen.mPresenter = new CwLivePresenter(live, config, screen) {
            @Override
            public boolean checkScreenImages(List<cn.lansatec.CameraFrame> frames) {
                return frames.size() != 3;
            }
        };

        screen.onFrontVerifyEnd(new LiveInfo(), true);

        assertEquals(Arrays.asList("fail 719"), outcomes);
    }

    /** A 5x5 JPEG. */
    public static byte[] jpeg() {
        // A blank 5x5 bitmap compressed at quality 90. It gives the success page an image to
        // decode.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test
    public void aPassingVerdictShowsTheSuccessPageWithTheBestFace() throws Exception {
        config.showSuccessResultPage(true);
        LiveActivity live = openLive().get();
        // The test needs only the pending message removed and a detector in place, so the detector
        // is destroyed at once.
        beginBehindTheLicence(fragment(live)).destroy();
        Builder.bestFace = jpeg();

        // Result 1 leads to the success page, whose image view shows the 5-pixel-wide best face.
        Builder.setFaceResult(live, 1);
        LiveTestSupport.idleUntil(() -> live.findViewById(R.id.cw_live_result_pass) != null);

        ImageView face = live.findViewById(R.id.cw_live_success_imageview);
        assertEquals(5, ((android.graphics.drawable.BitmapDrawable) face.getDrawable()).getBitmap().getWidth());
        live.findViewById(R.id.cw_live_result_pass).performClick();
        assertTrue(live.isFinishing());
        // The pass button reports action 722 with code 618 and finishes the activity.
        assertEquals(Arrays.asList("page 722 618"), outcomes);
    }

    @Test
    public void aFailingVerdictShowsTheFailPageWhoseRestartRunsAgain() throws Exception {
        config.showFailResultPage(true);
        LiveActivity live = openLive().get();

        // Result 2 shows the fail page with its restart button visible. Restart opens
        // LiveStartActivity, finishes this screen and reports page 720 706.
        Builder.setFaceResult(live, 2);
        LiveTestSupport.idleUntil(() -> live.findViewById(R.id.cw_live_restart) != null);
        View restart = live.findViewById(R.id.cw_live_restart);
        assertEquals(View.VISIBLE, restart.getVisibility());
        restart.performClick();

        assertEquals(LiveStartActivity.class.getName(), shadowOf(live).getNextStartedActivity().getComponent().getClassName());
        assertTrue(live.isFinishing());

        // With the restart button turned off, result 3 shows it as GONE. Back on that page then
        // reports page 721 3.
        config.showFailRestartButton(false);
        LiveActivity second = openLive().get();
        Builder.setFaceResult(second, 3);
        LiveTestSupport.idleUntil(() -> second.findViewById(R.id.cw_live_restart) != null);
        assertEquals(View.GONE, second.findViewById(R.id.cw_live_restart).getVisibility());
        second.onBackPressed();
        assertEquals(Arrays.asList("page 720 706", "page 721 3"), outcomes);
    }
}
