/*
 * Cordova plugin that drives a card-recognition SDK to scan a bank card or either side of an ID
 * card, then hands the fields back to JavaScript as JSON. execute saves the callback and
 * arguments, then either asks for permissions or goes straight to scan. scan configures an SDK
 * util, points it at an image file and starts its capture activity. onActivityResult reads the
 * result, caches it in AppCache, builds the body through uploadIdResult or uploadBankResult,
 * attaches the image as Base64 and answers the saved callback. Only one request is tracked at a
 * time, because every piece of request state is a single overwritten field.
 */
package com.sylarix;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Base64;
import android.widget.Toast;

import com.bonree.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.bonree.agent.android.instrumentation.Instrumented;
import com.zalnemex.orc.sdk.utils.CardBankInfo;
import com.zalnemex.orc.sdk.utils.CardBaseUtil;
import com.zalnemex.orc.sdk.utils.CardUserInfo;
import com.zalnemex.orc.sdk.utils.CardUserUtil;
import com.zalnemex.orc.sdk.utils.UtilCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class OCRPlugin extends CordovaPlugin {

    /**
     * These are requested as one batch. A prompt is needed if any one is missing, and the result
     * handler proceeds only if every entry was granted.
     */
    public static final String[] PERMISSION = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.VIBRATE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.INTERNET
    };

    /**
     * Each execute call overwrites this, so a later request takes over the reply of one still in
     * progress.
     */
    private CallbackContext callbackContext;
    /**
     * The permission prompt is asynchronous and onRequestPermissionResult receives no scan
     * arguments, so they must be kept here until it runs.
     */
    private CordovaArgs params = null;
    /**
     * Path the SDK was told to write the capture to. scan sets it, and onActivityResult encodes
     * the file and then deletes it.
     */
    String currentImg = "";

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
    }

    /**
     * An empty result array means the request was interrupted, so nothing counts as granted.
     */
    private boolean hasAllPermissionGranted(int[] grantResults) {
        if (grantResults.length == 0) {
            return false;
        }
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
        if (hasAllPermissionGranted(grantResults)) {
            // Replays the args saved by execute. On denial a toast appears and the JS callback
            // gets the error.
            scan(params);
        } else {

            // The toast tells the user and the error string tells the page, with the same message
            // in both.
            Toast.makeText(cordova.getActivity(), "您禁止了权限请求！请选择允许", Toast.LENGTH_SHORT).show();
            this.callbackContext.error("{\"flag\":\"0\",\"error\":\"您禁止了权限请求！请选择允许\"}");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any non-OK result, such as a cancelled capture, ends in the generic failure JSON with
        // flag 0 in the final else.
        if (resultCode == Activity.RESULT_OK) {

            // Both ID sides use 256, so which side was captured comes from info.isFront() rather
            // than from the request code.
            if (requestCode == 256) {//身份证
                CardBaseUtil util = UtilCache.getCache().getUtil("id_card");
                CardUserInfo info = (CardUserInfo) util.getCardInfo(intent);
                JSONObject responsebody = null;

                String grayInfo = "是否灰度图:" + info.isGrayCopy();

                String imagePath = currentImg;//图片路径
                String base64Img = "";
                // A missing or undecodable image leaves base64Img empty instead of failing the
                // scan, so a successful reply can carry an empty image field.
                try {
                    base64Img = tranImageToBase64(imagePath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The read is cached before it is validated, so even an invalid front replaces the
                // earlier front value.
                if (info.isFront()) {
                    AppCache.getCache().setInfoFront(info);
                    if (AppCache.getCache().getInfoFront() != null && AppCache.getCache().getInfoFront().isValid()) {//正面
                        // uploadIdResult reads the side back from AppCache rather than taking
                        // info, which is why the store above must come first.
                        responsebody = uploadIdResult(info.isFront());
                        try {
                            // A null body means uploadIdResult has already sent the error, so
                            // nothing more is sent here.
                            if (responsebody != null) {
                                responsebody.put("base64Img", base64Img);//图片转换成的base64
                                this.callbackContext.success(responsebody);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        this.callbackContext.error("{\"flag\":\"0\",\"error\":\"识别失败:处理识别数据异常\"}");

                    }
                } else {
                    AppCache.getCache().setInfoBack(info);
                    if (AppCache.getCache().getInfoBack() != null && AppCache.getCache().getInfoBack().isValid()) {//反面
                        responsebody = uploadIdResult(info.isFront());
                        try {
                            if (responsebody != null) {
                                responsebody.put("base64Img", base64Img);//图片转换成的base64
                                this.callbackContext.success(responsebody);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        this.callbackContext.error("{\"flag\":\"0\",\"error\":\"识别失败:处理识别数据异常\"}");
                    }
                }
            } else if (requestCode == 512) {//银行卡
                CardBaseUtil util = UtilCache.getCache().getUtil("bank_card");
                CardBankInfo info = (CardBankInfo) util.getCardInfo(intent);
                JSONObject responsebody = null;


                AppCache.getCache().setInfoBank(info);

                String imagePath = currentImg;//图片路径
                String base64Img = "";
                try {
                    base64Img = tranImageToBase64(imagePath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                //银行卡识别
                if (AppCache.getCache().getInfoBank() != null && AppCache.getCache().getInfoBank().isValid()) {
                    // Unlike the ID path, the bank builder is given info directly instead of
                    // reading it back from the cache.
                    responsebody = uploadBankResult(info);
                    try {
                        if (responsebody != null) {
                            responsebody.put("base64Img", base64Img);//图片转换成的base64
                            this.callbackContext.success(responsebody);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    this.callbackContext.error("{\"flag\":\"0\",\"error\":\"识别失败:处理识别数据异常\"}");
                }
            }
        } else {
            this.callbackContext.error("{\"flag\":\"0\",\"error\":\"识别失败:处理识别数据异常\"}");
        }
    }

    /**
     * Maps the bank card fields to the keys the page reads, with flag 1 marking success. On a
     * JSONException it sends the failure itself and returns null, which callers treat as already
     * answered.
     */
    private JSONObject uploadBankResult(CardBankInfo info) {
        JSONObject responsebody = new JSONObject();
        try {
            responsebody.put("flag","1");
            responsebody.put("bankCardNum", info.getCardCode());
            responsebody.put("bankCardName", info.getBankName());
            responsebody.put("bankName", info.getBankName());
            responsebody.put("bankNum", info.getBankCode());
            responsebody.put("bankCardDate", info.getValidThru());
            responsebody.put("bankCardType", info.getCardType());
        } catch (JSONException e) {
            e.printStackTrace();

            this.callbackContext.error("{\"flag\":\"0\",\"error\":\"识别失败:处理识别数据异常\"}");
            return null;
        }
        return responsebody;
    }

    /**
     * Builds the success JSON for one ID side from the copy cached in AppCache. Any exception,
     * including a null cached side or a malformed date, sends the failure JSON and returns null,
     * so the caller must not reply again.
     */
    private JSONObject uploadIdResult(boolean front) {
        JSONObject responsebody = new JSONObject();
        try {
            if (front) {//身份证正面
                CardUserInfo info = AppCache.getCache().getInfoFront();//原信息
                responsebody.put("name", info.getUserName());
                responsebody.put("sex", info.getGender());
                responsebody.put("nation", info.getNation());

                String birthday = info.getBirthday();
                if (birthday != null) {
                    // A date such as 1990年1月2日 becomes 1990-1-2- and then 1990-1-2. An empty
                    // string makes the substring call throw, and the generic catch turns that into
                    // the failure reply.
                    birthday = birthday.replaceAll("(年|月|日)", "-");
                    //去掉末尾多余的 "-"
                    birthday = birthday.substring(0, birthday.length() - 1);
                }
                responsebody.put("birthday", birthday);
                responsebody.put("cardNum", info.getCardCode());
                responsebody.put("address", info.getAddress());
            } else {
                CardUserInfo back = AppCache.getCache().getInfoBack();//原信息
                responsebody.put("officeName", back.getIssuer());//签发部门
                responsebody.put("validDate", back.getDuration());//有效日期
                // Each part keeps its dots until the replace calls below, so 2015.03.01 becomes
                // 2015-03-01. A period that does not split cleanly gives empty start and end
                // dates.
                String[] split = changeDate(back.getDuration());
                responsebody.put("startDate", split[0].replace(".", "-"));//有效日期开始
                responsebody.put("endDate", split[1].replace(".", "-"));//有效日期结束
            }
            responsebody.put("flag", "1");
        } catch (JSONException e) {
            e.printStackTrace();
            this.callbackContext.error("{\"flag\":\"0\",\"error\":\"识别失败:处理识别数据异常\"}");
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            this.callbackContext.error("{\"flag\":\"0\",\"error\":\"识别失败:处理识别数据异常\"}");
            return null;
        }
        return responsebody;
    }

    /**
     * Splits the validity period on its dash into start and end. A null input, or one that does
     * not give exactly two parts, yields two empty strings, so the callers' index access cannot
     * fail. For example, 2015.03.01-2035.03.01 gives two parts, while a lone date with no dash
     * gives one part and falls back.
     */
    private String[] changeDate(String validDate) {
        String[] date = new String[]{"", ""};
        if (validDate != null) {
            date = validDate.split("-");
            if (date.length != 2) {
                date = new String[]{"", ""};
            }
        }
        return date;
    }

    /**
     * Returns true at the first missing permission. An empty array needs no request.
     */
    private boolean needRequestPermission(String[] permissions) {
        boolean needRequest = false;
        for (String permission : permissions) {
            if (!this.cordova.hasPermission(permission)) {
                needRequest = true;
                break;
            }
        }
        return needRequest;
    }

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        // These are stored before the action check, so even an unknown action replaces the saved
        // callback and arguments. Every action returns true, but only scan does anything.
        this.callbackContext = callbackContext;
        this.params = args;
        if ("scan".equals(action)) {
            // Below API 23 permissions are granted at install, so scan runs directly. Request code
            // 1 is not checked when the result comes back.
            if (Build.VERSION.SDK_INT >= 23 && needRequestPermission(PERMISSION)) {
                this.cordova.requestPermissions(this, 1, PERMISSION);
            } else {
                scan(args);
            }
        }
        return true;
    }

    private void scan(CordovaArgs args) throws JSONException {
        final Activity cordovaActivity = this.cordova.getActivity();
        // A missing first argument, or a cardType that is not an int, throws JSONException back to
        // the caller. Any value other than 17, 2 or 3 starts no capture, so the callback gets no
        // reply.
        JSONObject json = args.getJSONObject(0);
        int cardType = json.getInt("cardType");//17银行卡
        // This must be registered before startActivityForResult so that the capture result reaches
        // this plugin's onActivityResult.
        this.cordova.setActivityResultCallback(this); // 设置回调的入口
        //cardType 2正面 3背面
        /**************初始化与业务认证********************/
        UtilCache.getCache().initial("YOUR_OCR_LICENSE_KEY");

        if (cardType == 17) {//银行卡
            CardBaseUtil util = UtilCache.getCache().getUtil("bank_card");
            util.setTipInfoBt("为了保护客户隐私，拍摄资料仅限本次投保使用且不在本地保留");
            util.setTipInfoMd("将银行卡正面置于此区域内，并对齐扫描框边缘");

            util.setTimeout(15000);

            // The folder sits in app-private storage. mkdirs just returns false if it already
            // exists, so repeated scans reuse it.
            File root = new File(cordovaActivity.getFilesDir(), "i2trust");
            root.mkdirs();
            // Every bank scan uses the same file name, so a new capture overwrites any file left
            // by an earlier one.
            currentImg = root + File.separator + "bank_trim.jpg";
            util.setImagePath(currentImg);
            Intent intent = util.getIntent(cordovaActivity);//识别专用
            cordovaActivity.startActivityForResult(intent, 512);//开起银行卡识别
        } else if (cardType == 2) {//身份证正面
            final CardUserUtil util = (CardUserUtil) UtilCache.getCache().getUtil("id_card");

            /*灰度拍摄 start*/
            util.setGraySatur(10);
            util.setGrayRatio(97);
            /*灰度拍摄 end*/

            util.setTipInfoBt("为了保护客户隐私，拍摄资料仅限本次投保使用且不在本地保留");
            util.setTipInfoMd("将身份证正面置于此区域内，并对齐扫描框边缘");
            util.setCardImage("idcard.front");
            util.setTimeout(15000);//等待时间

            File root = new File(cordovaActivity.getFilesDir(), "i2trust");
            root.mkdirs();
            currentImg = root + File.separator + "id_front.jpg";
            util.setImagePath(currentImg);//保存正面图片路径
            Intent intent = util.getIntent(cordovaActivity);//识别专用
            cordovaActivity.startActivityForResult(intent, 256);//开启身份证照相
        } else if (cardType == 3) {//身份证反面
            CardUserUtil util = (CardUserUtil) UtilCache.getCache().getUtil("id_card");

            /*灰度拍摄 start*/
            util.setGraySatur(10);
            util.setGrayRatio(97);
            /*灰度拍摄 end*/


            util.setTipInfoBt("为了保护客户隐私，拍摄资料仅限本次投保使用且不在本地保留");
            util.setTipInfoMd("将身份证背面置于此区域内，并对齐扫描框边缘");
            util.setCardImage("idcard.back");
            util.setTimeout(15000);

            File root = new File(cordovaActivity.getFilesDir(), "i2trust");
            root.mkdirs();
            currentImg = root + File.separator + "id_back.jpg";
            util.setImagePath(currentImg);
            Intent intent = util.getIntent(cordovaActivity);
            cordovaActivity.startActivityForResult(intent, 256);
        }
    }

    /**
     * Decodes the saved capture, re-encodes it as JPEG at quality 100 and returns Base64 text. The
     * DEFAULT flag wraps that text with line breaks.
     */
    private String tranImageToBase64(String path) throws IOException {

        Bitmap m = BitmapFactoryInstrumentation.decodeFile(path);
        // A null bitmap means the file is missing or cannot be decoded. Throwing here skips the
        // delete below and lets the caller fall back to an empty image string.
        if (m == null) {
            throw new IOException("cannot decode " + path);
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        m.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        byte[] b = baos.toByteArray();
        byte[] result = Base64.encode(b, Base64.DEFAULT);
        String imgStr = new String(result);
        baos.close();

        File file = new File(path);
        // The capture is removed once encoded, so after a successful scan the image remains only
        // as the Base64 string sent back.
        file.delete();

        return imgStr;
    }
}
