/*
 * Cordova plugin that checks GPS or notification status, opens settings screens, and saves images
 * to the gallery. execute stores the action, callback, context and first argument (as params) in
 * fields that the helpers and the permission handler read later, so each call replaces the last
 * call's state. Saving first needs storage and camera permissions. If they are missing, they are
 * requested and the save resumes in onRequestPermissionResult from the stored mAction and params.
 * Failures reach JS through callbackError as a JSON object.
 */
package cordova.plugin.devicefunction;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Base64;

import com.bonree.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.bonree.agent.android.instrumentation.Instrumented;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class DeviceFunction extends CordovaPlugin {
    /**
     * Read by onRequestPermissionResult to decide whether a granted request should resume a save.
     */
    private String mAction = "";
    private Context mContext;
    private CallbackContext mCallback;
    private JSONObject params;

    private String settingCheck = "settingCheck";
    private String settingOpen = "settingOpen";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean result = true;
        mCallback = callbackContext;
        // args.get throws JSONException on an empty array, so every action, even "timeSetting",
        // needs at least one argument.
        Object temp = args.get(0);
        mContext = cordova.getContext();
        mAction = action;
        // A string first argument gives empty params, so settingCheck and settingOpen then throw
        // from getInt because "type" is missing.
        if (temp instanceof String) {
            params = new JSONObject();
        }
        if (temp instanceof JSONObject) {
            params = args.getJSONObject(0);
        }
        if (settingCheck.equals(action)) {
            settingCheck();
        } else if (settingOpen.equals(action)) {
            settingOpen();
        } else if (action.equals("timeSetting")) {
            openTimeSetting();
        } else if (action.equals("saveToAlbum")) {
            // When permissions are missing, the request is made, execute still returns true, and
            // the callback stays pending until the permission answer arrives.
            if (checkRWPermission()) {
                savePicToAlbum();
            }
        } else {
            result = false;
        }
        return result;
    }


    // 保存图像
    private void savePicToAlbum() throws JSONException {
        // A missing sourceType gives error 1001; a value other than 1 or 2 falls through the
        // switch without sending any result.
        if (params == null || !params.has("sourceType")) {
            callbackError(1001, "参数错误");
            return;
        }
        int type = params.getInt("sourceType");
        switch (type) {
            case 1: // base64保存
                saveBase64();
                break;
            case 2: // 文件路径保存
                saveFilePath();
                break;
        }
    }

    private boolean checkRWPermission() throws JSONException {
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA};
        // If any one of the three is missing, all three are requested; code 0x1110 matches the
        // case handled in onRequestPermissionResult.
        if (!PermissionHelper.hasPermission(this, permissions[0]) || !PermissionHelper.hasPermission(this, permissions[1])
                || !PermissionHelper.hasPermission(this, permissions[2])) {
            cordova.requestPermissions(this, 0x1110, permissions);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws
            JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 0x1110:
                if (mCallback != null) {
                    // An empty answer means the request was interrupted, so nothing was granted.
                    if (grantResults.length == 0) {
                        callbackError(-1, "获取权限失败");
                        return;
                    }
                    // A single denied permission fails the whole request with code -1.
                    for (int r : grantResults) {
                        if (r == PackageManager.PERMISSION_DENIED) {
                            callbackError(-1, "获取权限失败");
                            return;
                        }
                    }
                    // Resumes with the params stored by the execute call that started the request,
                    // unless another call has replaced them since.
                    if (mAction.equals("saveToAlbum")) {
                        savePicToAlbum();
                    }
                }
                break;
            default:
                break;
        }
    }

    private void saveFilePath() throws JSONException {
        // A missing key throws JSONException, so the check below only catches an empty string.
        String filePath = params.getString("sourceValue");
        if (filePath == null || "".equals(filePath)) {
            callbackError(1002, "图片路径为空");
            return;
        }
        Uri uri = Uri.parse(filePath);
        String realPath = uriToFile(uri, mContext);
        if (realPath == null) {
            callbackError(1003, "图片路径转换失败");
            return;
        }
        Bitmap bitmap = BitmapFactoryInstrumentation.decodeFile(realPath);
        if (bitmap == null) {
            callbackError(1004, "路径转换为图片保存失败");
            return;
        }
        saveImageToGallery(bitmap);
    }


    /**
     * For file URIs it decodes the path and looks for it in the MediaStore images table. It
     * returns that decoded path whether or not a row matches, or null when the URI has no path.
     * For content URIs it reads the DATA column of the first row, giving null if the cursor is
     * null, empty, or lacks the column. Any other scheme gives null.
     */
    public static String uriToFile(Uri uri, Context context) {
        String path = null;
        if ("file".equals(uri.getScheme())) {
            path = uri.getEncodedPath();
            if (path != null) {
                path = Uri.decode(path);
                ContentResolver cr = context.getContentResolver();
                StringBuffer buff = new StringBuffer();
                // the path is passed as a selection argument, not spliced into the query
                buff.append("(")
                        .append(MediaStore.Images.ImageColumns.DATA)
                        .append("=?")
                        .append(")");
                Cursor cur = cr.query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.ImageColumns._ID,
                                MediaStore.Images.ImageColumns.DATA},
                        buff.toString(), new String[]{path}, null);
                // index first holds a column index, then the row id; it stays 0 when no row
                // matches.
                int index = 0;
                int dataIdx = 0;

                // With several matches, the last row's id and DATA value win.
                for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
                    index = cur.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                    index = cur.getInt(index);
                    dataIdx = cur.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    path = cur.getString(dataIdx);
                }
                cur.close();
                if (index != 0) {
                    Uri u = Uri
                            .parse("content://media/external/images/media/"
                                    + index);
                    System.out.println("temp uri is :" + u);
                }
            }
            if (path != null) {
                return path;
            }
        } else if ("content".equals(uri.getScheme())) {
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
            if (cursor == null) {
                return null;
            }
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                // getColumnIndex returns -1 when the provider has no DATA column, so the path
                // becomes null.
                path = columnIndex < 0 ? null : cursor.getString(columnIndex);
            }
            cursor.close();
            return path;
        }
        return null;
    }

    /**
     * 将Base64保存为图片
     *
     * @throws JSONException
     */
    private void saveBase64() throws JSONException {
        String base64Pic = params.getString("sourceValue");
        if (base64Pic == null || "".equals(base64Pic)) {
            callbackError(1002, "图片为空");
            return;
        }
        byte[] bytes = Base64.decode(base64Pic, Base64.NO_WRAP);
        // decodeByteArray returns null for bytes that are not a supported image, reported as 1003.
        Bitmap bitmap = BitmapFactoryInstrumentation.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            callbackError(1003, "base64图片转换失败");
            return;
        }
        saveImageToGallery(bitmap);
    }

    private void saveImageToGallery(Bitmap bmp) {
        // The folder is the app's own external Pictures directory plus "xinhua", created below if
        // missing.
        String storePath = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                .getAbsolutePath() + File.separator + "xinhua";

        File appDir = new File(storePath);
        if (!appDir.exists()) {
            appDir.mkdirs();
        }

        // The name uses the current time in milliseconds, so two saves in the same millisecond
        // write the same file.
        String fileName = "xh_" + System.currentTimeMillis() + ".jpg";
        File file = new File(appDir, fileName);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // At quality 100, a false result from compress becomes an IOException, so it is
            // reported as 1005 just like a write failure.
            boolean flag = bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            if (!flag) {
                throw new IOException("compress failed");
            }
        } catch (IOException e) {
            e.printStackTrace();
            callbackError(1005, "图片保存失败");
            // Return here so no success follows the error.
            return;
        }
        try {
            // insertImage adds the saved file to the system gallery with fileName as its title; if
            // it fails with FileNotFoundException, that is only logged and success is still sent.
            MediaStore.Images.Media.insertImage(mContext.getContentResolver(), file.getAbsolutePath(), fileName, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // Asks the media scanner to index the new file so gallery apps can see it.
        mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        mCallback.success();
    }

    /**
     * Codes: 100 opens GPS settings, 101 notification settings, 102 date settings. None of them
     * sends a success result; only an unsupported code gets a reply (error 1001).
     */
    private void settingOpen() throws JSONException {
        int type = params.getInt("type");
        switch (type) {
            case 100:
                openGPSSetting();
                break;
            case 101:
                openNotiSetting();
                break;
            case 102:
                openTimeSetting();
                break;
            default:
                callbackError(1001, "不支持该设置项");
                break;
        }
    }

    private void openTimeSetting() {
        Intent intent = new Intent(android.provider.Settings.ACTION_DATE_SETTINGS);
        cordova.getContext().startActivity(intent);
    }

    private void openNotiSetting() {
        try {
            Intent intent = null;
            if (Build.VERSION.SDK_INT >= 22) {
                intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            } else {
                intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
            }
            // Both branches use the same action string. The package extra makes the screen open
            // for this app, and any failure to start it is only logged.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("android.provider.extra.APP_PACKAGE", mContext.getPackageName());
            mContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开gps设置
     */
    private void openGPSSetting() {
        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Started for a result with request code 16, so Cordova routes the return to this plugin.
        cordova.startActivityForResult(this, intent, 16);
    }


    /**
     * Only codes 100 (GPS) and 101 (notifications) are checked here; 102 gets error 1001.
     */
    private void settingCheck() throws JSONException {
        int type = params.getInt("type");
        switch (type) {
            case 100:
                gpsCheck();
                break;
            case 101:
                notificationCheck();
                break;
            default:
                callbackError(1001, "不支持该设置项");
                break;
        }
    }

    /**
     * 检测gps状态
     *
     * @throws JSONException
     */
    private void gpsCheck() throws JSONException {
        JSONObject js = new JSONObject();
        js.put("isSuccess", true);
        // status is true when the GPS provider is enabled, e.g. {"isSuccess":true,"status":true}.
        js.put("status", DeviceFunction.GPSON(mContext));
        mCallback.success(js);
    }

    /**
     * 获取通知权限状态
     *
     * @return true允许通知权限，false禁止通知权限
     */
    public boolean isNotificationOn() {
        boolean result = true;

        NotificationManagerCompat manager = NotificationManagerCompat.from(mContext);
        // The initial true is always replaced by the system's answer for this app.
        result = manager.areNotificationsEnabled();
        return result;
    }

    /**
     * 检测通知权限
     *
     * @throws JSONException
     */
    private void notificationCheck() throws JSONException {
        boolean notiSt = this.isNotificationOn();
        JSONObject js = new JSONObject();
        js.put("isSuccess", true);
        js.put("status", notiSt);
        mCallback.success(js);
    }

    /**
     * callback error
     *
     * @param errCode
     * @param errMsg
     */
    private void callbackError(int errCode, String errMsg) {
        // Produces e.g. {"isSuccess":false,"errCode":1002,"errMsg":"..."} for the JS error
        // callback.
        JSONObject errObj = new JSONObject();
        try {
            errObj.put("isSuccess", false);
            errObj.put("errCode", errCode);
            errObj.put("errMsg", errMsg);
        } catch (JSONException e) {
            e.printStackTrace();
            mCallback.error(e.getMessage());
        }
        mCallback.error(errObj);
    }


    public static boolean GPSON(Context mContext) {
        LocationManager locationManager =
                (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked; other location providers do not affect the result.
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        return gps;

    }

}
