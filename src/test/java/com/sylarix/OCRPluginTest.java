/*
 * Drives OCRPlugin's scan action through AppHarness: the permission request and its refusal, the
 * intent each card type starts, and the JSON answer built from the scan screen's result and the
 * capture file under files/i2trust. Card type 17 starts BankCardScanActivity, while types 2 and 3
 * start UserCardScanActivity for the front and back of an id card. The helpers grant permissions
 * before any call, run one scan and return a scan screen's result as Android would, and write a
 * small capture image. Some tests replace the AsyncTask executor, so the @After step puts back a
 * fresh single-thread executor for the next test.
 */
package com.sylarix;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;

import com.norderex.uwopensale.AppHarness;
import com.zalnemex.orc.sdk.views.BankCardScanActivity;
import com.zalnemex.orc.sdk.views.ScanResults;
import com.zalnemex.orc.sdk.views.UserCardScanActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OCRPluginTest {
    /**
     * The answer expected for every failed, cancelled or empty scan; flag "0" marks failure.
     */
    private static final String ERROR = "{\"flag\":\"0\",\"error\":\"识别失败:处理识别数据异常\"}";

    @After
    public void restoreExecutor() {
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
    }

    private static AppHarness startGranted() {
        AppHarness app = new AppHarness(new Intent());
        // Permissions are granted after start but before any call, so the plugin's check passes
        // and scan opens the scan screen straight away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(OCRPlugin.PERMISSION);
        return app;
    }

    /** Scans, then hands the scan screen's result back to the app as Android would. */
    private static AppHarness.Results scan(AppHarness app, int cardType, int resultCode, Intent data) throws Exception {
        AppHarness.Results results = app.call("OCRPlugin", "scan", "[{\"cardType\":" + cardType + "}]");
        // Only valid once permissions are granted, since a permission request would otherwise be
        // the next started intent.
        ShadowActivity.IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
        // receiveResult matches the intent to its recorded request code and delivers the result to
        // the activity.
        shadowOf(app.activity).receiveResult(started.intent, resultCode, data);
        return results;
    }

    private static void writeCapture(AppHarness app, String name) throws Exception {
        // The contents do not matter and the bytes are PNG despite the .jpg names; the base64
        // check at 454 expects a JPEG prefix, so the plugin re-encodes the capture rather than
        // copying its bytes.
        Bitmap capture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        File file = new File(app.activity.getFilesDir(), "i2trust/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            capture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void scanAsksForMissingPermissionsAndScansOnceGranted() throws Exception {
        // Nothing is granted here, so the first scan has to ask.
        AppHarness app = new AppHarness(new Intent());

        AppHarness.Results results = app.call("OCRPlugin", "scan", "[{\"cardType\":17}]");
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        // PERMISSION_GRANTED is 0, so the array grants every requested permission except the
        // third.
        int[] denied = new int[request.requestedPermissions.length];
        denied[2] = PackageManager.PERMISSION_DENIED;
        // Delivers the answer through the activity result path, as Android does for a permission
        // request.
        app.answerPermissions(denied);
        assertEquals("您禁止了权限请求！请选择允许", ShadowToast.getTextOfLatestToast());
        // The only started-for-result intent is the permission request itself, so a single refusal
        // stops the scan and the error answer uses the same text as the toast.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app.activity).getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(app.activity).getNextStartedActivityForResult());
        assertEquals("{\"flag\":\"0\",\"error\":\"您禁止了权限请求！请选择允许\"}", results.text(0));

        // The earlier answer granted nothing to the shadow application, so this second scan asks
        // again.
        app.call("OCRPlugin", "scan", "[{\"cardType\":17}]");
        request = shadowOf(app.activity).getLastRequestedPermission();
        // An all-zero array grants every permission; this calls the activity's callback directly
        // instead of going through the result path.
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        ShadowActivity.IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
        // Permission request intents carry no component, so the loop skips them until it reaches
        // the scan screen's intent.
        while (started.intent.getComponent() == null) {
            started = shadowOf(app.activity).getNextStartedActivityForResult();
        }
        assertEquals(BankCardScanActivity.class.getName(), started.intent.getComponent().getClassName());
        // A bank scan uses request code 512, a timeout of 15000 and a trim image path inside the
        // app's files folder.
        assertEquals(512, started.requestCode);
        assertEquals(15000, started.intent.getIntExtra("EXTRA_KEY_TIMEOUT", 0));
        assertEquals(new File(app.activity.getFilesDir(), "i2trust/bank_trim.jpg").getPath(),
                started.intent.getStringExtra("EXTRA_KEY_GET_TRIMED_IMG"));
        assertTrue(results.handled);
    }

    @Test
    public void theRefusedLicenceAnswersTheErrorForEveryCard() throws Exception {
        // Runs each AsyncTask inline, so the engine start finishes, and refuses the licence, while
        // the screen is being set up.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppHarness app = startGranted();

        for (int cardType : new int[]{17, 2, 3}) {
            AppHarness.Results results = app.call("OCRPlugin", "scan", "[{\"cardType\":" + cardType + "}]");
            ShadowActivity.IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
            Class<? extends Activity> screenClass = cardType == 17 ? BankCardScanActivity.class : UserCardScanActivity.class;
            assertEquals(screenClass.getName(), started.intent.getComponent().getClassName());
            // The screen is built from the very intent the plugin started, so it reads the same
            // extras.
            Activity screen = Robolectric.buildActivity(screenClass, started.intent).setup().get();
            // Running the posted work lets the refusal finish the screen.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(screen.isFinishing());

            // Passing the screen's own result code and data back models Android returning it to
            // the plugin.
            shadowOf(app.activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            assertEquals(ERROR, results.text(0));
            assertFalse(results.ok(0));
        }
    }

    @Test
    public void idCardScansAskForTheirSideAndAGrayCheck() throws Exception {
        AppHarness app = startGranted();

        app.call("OCRPlugin", "scan", "[{\"cardType\":3}]");
        // Card type 3 asks for the back side together with the gray-copy saturation and ratio
        // thresholds.
        Intent back = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals("idcard.back", back.getStringExtra("EXTRA_KEY_CARD_IMAGE"));
        assertEquals(0.1, back.getDoubleExtra("EXTRA_KEY_GRAY_SATUR", 0), 1e-9);
        assertEquals(0.97, back.getDoubleExtra("EXTRA_KEY_GRAY_RATIO", 0), 1e-9);
        assertTrue(back.getStringExtra("EXTRA_KEY_IMAGE_FILE").endsWith("i2trust/id_back.jpg"));

        // A cancelled front scan with no data still answers the common error.
        assertEquals(ERROR, scan(app, 2, Activity.RESULT_CANCELED, null).text(0));
    }

    @Test
    public void aBankCardResultAnswersItsFieldsAndTheCapture() throws Exception {
        AppHarness app = startGranted();
        // The capture must exist before the result arrives, because the plugin reads it while
        // answering.
        writeCapture(app, "bank_trim.jpg");

        AppHarness.Results results = scan(app, 17, Activity.RESULT_OK,
                new Intent().putExtra("EXTRA_KEY_RESULT", ScanResults.bankCard(1)));

        JSONObject body = new JSONObject(results.text(0));
        assertEquals("1", body.getString("flag"));
        assertEquals("6222020200112233445", body.getString("bankCardNum"));
        assertEquals("工商银行", body.getString("bankCardName"));
        assertEquals("01020000", body.getString("bankNum"));
        assertEquals("12/30", body.getString("bankCardDate"));
        assertEquals("借记卡", body.getString("bankCardType"));
        assertTrue(body.getString("base64Img").startsWith("/9j/"));
        // The plugin deletes the capture after encoding it.
        assertFalse(new File(app.activity.getFilesDir(), "i2trust/bank_trim.jpg").exists());
        // A successful bank scan also stores the card number in AppCache.
        assertEquals(AppCache.getCache().getInfoBank().getCardCode(), "6222020200112233445");

        // The first result consumed the capture, so it is written again.
        writeCapture(app, "bank_trim.jpg");
        assertEquals(ERROR, scan(app, 17, Activity.RESULT_OK,
                new Intent().putExtra("EXTRA_KEY_RESULT", ScanResults.bankCard(0))).text(0));
        // Without a capture file the fields still come back, with an empty image.
        new File(app.activity.getFilesDir(), "i2trust/bank_trim.jpg").delete();
        // The file is now missing, so base64Img is empty while the fields remain.
        body = new JSONObject(scan(app, 17, Activity.RESULT_OK,
                new Intent().putExtra("EXTRA_KEY_RESULT", ScanResults.bankCard(1))).text(0));
        assertEquals("", body.getString("base64Img"));
        assertEquals("6222020200112233445", body.getString("bankCardNum"));
    }

    @Test
    public void idCardResultsAnswerTheFrontAndBackFields() throws Exception {
        AppHarness app = startGranted();
        writeCapture(app, "id_front.jpg");

        // Id card results travel under EXTRA_KEY_RESULT_DATA, not the EXTRA_KEY_RESULT that bank
        // cards use.
        JSONObject front = new JSONObject(scan(app, 2, Activity.RESULT_OK,
                new Intent().putExtra("EXTRA_KEY_RESULT_DATA", ScanResults.idCard(true, null, null))).text(0));
        // The back side reads its own capture, id_back.jpg.
        writeCapture(app, "id_back.jpg");
        JSONObject back = new JSONObject(scan(app, 3, Activity.RESULT_OK,
                new Intent().putExtra("EXTRA_KEY_RESULT_DATA", ScanResults.idCard(false, null, null))).text(0));

        assertEquals("张三", front.getString("name"));
        assertEquals("1990-1-2", front.getString("birthday"));
        assertEquals("110101199001020011", front.getString("cardNum"));
        assertTrue(front.getString("base64Img").length() > 0);
        assertEquals("北京市公安局", back.getString("officeName"));
        assertEquals("2010-01-01", back.getString("startDate"));
        assertEquals("2030-01-01", back.getString("endDate"));
        assertEquals("1", back.getString("flag"));

        writeCapture(app, "id_front.jpg");
        // An intent with no result data answers the error even when a capture is present.
        assertEquals(ERROR, scan(app, 2, Activity.RESULT_OK, new Intent()).text(0));
    }
}
