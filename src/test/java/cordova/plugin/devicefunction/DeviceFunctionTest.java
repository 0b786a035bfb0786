/*
 * Robolectric tests drive the DeviceFunction plugin through AppHarness.call, passing each action a
 * JSON argument array. They check the JSON answers, the settings intents the activity starts, and
 * the files written under the app's external Pictures/xinhua folder. Storage-dependent tests must
 * grant STORAGE and register MediaProvider before calling saveToAlbum. startWithStorage does this
 * up front, while the permission test does it just before delivering the permission result.
 * MediaProvider.data is static, so a path set by one test persists in the JVM until it is
 * overwritten. errCode turns a failure answer into "code message" text for one-line comparisons.
 */
package cordova.plugin.devicefunction;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;

import com.norderex.uwopensale.AppHarness;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceFunctionTest {
    /**
     * Granting all three together lets saveToAlbum run without a permission prompt.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    /** The media store: every image query answers one row whose data column is the queried path. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Used only when a query arrives without selection args. Because it is static, it keeps
         * its last value across tests in the same JVM.
         */
        static String data;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "_data"});
            // Id 7 matches the id that ends the content URI used below. When selection args are
            // present, their first entry becomes the returned path instead of data.
            cursor.addRow(new Object[]{7, args != null ? args[0] : data});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static String errCode(AppHarness.Results results) throws Exception {
        JSONObject error = new JSONObject(results.text(0));
        // Fails the test unless the harness saw a failure and the JSON also has isSuccess false.
        // For example, an answer {"isSuccess":false,"errCode":1001,"errMsg":"…"} yields "1001 …".
        assertFalse(results.ok(0) || error.getBoolean("isSuccess"));
        return error.getInt("errCode") + " " + error.getString("errMsg");
    }

    private static AppHarness startWithStorage() {
        AppHarness app = new AppHarness(new Intent());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        return app;
    }

    private static File[] savedPictures(Context context) {
        File[] files = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "xinhua").listFiles();
        // listFiles gives null when the folder is missing, and that is mapped to an empty array so
        // length checks read 0.
        return files == null ? new File[0] : files;
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 4x3 bitmap compressed to PNG supplies real image bytes for both the base64 source and
        // the file source.
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void settingCheckReportsGpsAndNotifications() throws Exception {
        AppHarness app = new AppHarness(new Intent());
        Application context = RuntimeEnvironment.getApplication();
        // GPS is on and notifications are off, so type 100 must answer status true and type 101
        // status false. This proves each type reads its own setting.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);

        AppHarness.Results gps = app.call("DeviceFunction", "settingCheck", "[{\"type\":100}]");
        AppHarness.Results notes = app.call("DeviceFunction", "settingCheck", "[{\"type\":101}]");

        assertEquals("{\"isSuccess\":true,\"status\":true}", gps.text(0));
        assertEquals("{\"isSuccess\":true,\"status\":false}", notes.text(0));
        // settingCheck rejects type 102 even though settingOpen accepts 102 below.
        assertEquals("1001 不支持该设置项", errCode(app.call("DeviceFunction", "settingCheck", "[{\"type\":102}]")));
        // handled false shows the plugin declines actions it does not know.
        assertFalse(app.call("DeviceFunction", "other", "[\"\"]").handled);
    }

    @Test
    public void settingOpenAndTimeSettingStartTheSettingsScreens() throws Exception {
        AppHarness app = new AppHarness(new Intent());
        ShadowActivity screen = shadowOf(app.activity);

        app.call("DeviceFunction", "settingOpen", "[{\"type\":101}]");
        Intent notes = screen.getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notes.getAction());
        // The notification screen is opened for this app's package, passed in the APP_PACKAGE
        // extra.
        assertEquals("com.norderex.uwopensale", notes.getStringExtra("android.provider.extra.APP_PACKAGE"));
        app.call("DeviceFunction", "settingOpen", "[{\"type\":102}]");
        assertEquals(Settings.ACTION_DATE_SETTINGS, screen.getNextStartedActivity().getAction());
        app.call("DeviceFunction", "timeSetting", "[\"\"]");
        assertEquals(Settings.ACTION_DATE_SETTINGS, screen.getNextStartedActivity().getAction());
        // Location settings open with startActivityForResult and FLAG_ACTIVITY_NEW_TASK. No answer
        // has been sent by the time the screen is started.
        AppHarness.Results gps = app.call("DeviceFunction", "settingOpen", "[{\"type\":100}]");
        Intent location = screen.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, location.getAction());
        assertTrue((location.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(0, gps.size());
        assertEquals("1001 不支持该设置项", errCode(app.call("DeviceFunction", "settingOpen", "[{\"type\":103}]")));
    }

    @Test
    public void saveToAlbumAsksForStorageAndSavesTheBase64ImageOnceGranted() throws Exception {
        AppHarness app = new AppHarness(new Intent());
        String args = "[{\"sourceType\":1,\"sourceValue\":\"" + Base64.encodeToString(png(), Base64.NO_WRAP) + "\"}]";

        AppHarness.Results denied = app.call("DeviceFunction", "saveToAlbum", args);
        // One denial among three answers is enough for the -1 failure. The assertion comes after
        // answerPermissions because the answer only arrives through that callback.
        app.answerPermissions(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        assertEquals("-1 获取权限失败", errCode(denied));

        AppHarness.Results granted = app.call("DeviceFunction", "saveToAlbum", args);
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        // The grant and the provider must be in place before the permission result is delivered,
        // because the save is shown to complete during that callback. The all-zero answers are
        // PERMISSION_GRANTED.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0, 0});

        assertTrue(granted.ok(0));
        File[] saved = savedPictures(app.activity);
        assertEquals(1, saved.length);
        // The saved name is "xh_" plus digits with a .jpg extension, even though the source is a
        // PNG.
        assertTrue(saved[0].getName().matches("xh_\\d+\\.jpg"));
    }

    @Test
    public void saveToAlbumRejectsMissingEmptyAndUndecodableImages() throws Exception {
        AppHarness app = startWithStorage();

        // The error codes come in stages. A non-object argument gives 1001. An empty value gives
        // 1002 for both source types. Valid base64 that is not an image gives 1003. A bare path
        // with no URI scheme also gives 1003 under sourceType 2.
        assertEquals("1001 参数错误", errCode(app.call("DeviceFunction", "saveToAlbum", "[\"\"]")));
        assertEquals("1002 图片为空", errCode(app.call("DeviceFunction", "saveToAlbum", "[{\"sourceType\":1,\"sourceValue\":\"\"}]")));
        assertEquals("1003 base64图片转换失败", errCode(app.call("DeviceFunction", "saveToAlbum", "[{\"sourceType\":1,\"sourceValue\":\"AAAA\"}]")));
        assertEquals("1002 图片路径为空", errCode(app.call("DeviceFunction", "saveToAlbum", "[{\"sourceType\":2,\"sourceValue\":\"\"}]")));
        assertEquals("1003 图片路径转换失败", errCode(app.call("DeviceFunction", "saveToAlbum", "[{\"sourceType\":2,\"sourceValue\":\"/sdcard/a.jpg\"}]")));
        // A file where the album folder should be: the picture cannot be written.
        File album = new File(app.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "xinhua");
        // A plain file named xinhua takes the album folder's place, so writing the picture fails
        // with 1005. The parent directory must exist for createNewFile to succeed.
        assertTrue(album.getParentFile().isDirectory() && album.createNewFile());
        assertEquals("1005 图片保存失败", errCode(app.call("DeviceFunction", "saveToAlbum",
                "[{\"sourceType\":1,\"sourceValue\":\"" + Base64.encodeToString(png(), Base64.NO_WRAP) + "\"}]")));
    }

    @Test
    public void saveToAlbumSavesTheImageAtAFileOrContentUri() throws Exception {
        AppHarness app = startWithStorage();
        File image = new File(app.activity.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(png());
        }
        File text = new File(app.activity.getCacheDir(), "note.txt");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not an image".getBytes());
        }

        AppHarness.Results file = app.call("DeviceFunction", "saveToAlbum",
                "[{\"sourceType\":2,\"sourceValue\":\"" + Uri.fromFile(image) + "\"}]");
        // When the plugin queries without selection args, the provider answers with the text
        // file's path. Text that is not an image then fails with 1004.
        MediaProvider.data = text.getPath();
        AppHarness.Results content = app.call("DeviceFunction", "saveToAlbum",
                "[{\"sourceType\":2,\"sourceValue\":\"content://media/external/images/media/7\"}]");

        assertTrue(file.ok(0));
        // Only the file-URI save produced a picture; the failed content save left no file behind.
        assertEquals(1, savedPictures(app.activity).length);
        assertEquals("1004 路径转换为图片保存失败", errCode(content));
    }
}
