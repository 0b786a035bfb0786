/*
 * Starts a front-camera liveness check from a Cordova call and reports its outcome to JavaScript
 * as a single JSON object. execute handles only the sinoStartLivess action: it stores the
 * callback, then either requests runtime permissions or goes straight to startFrontLiveness, which
 * configures the SDK and opens LiveStartActivity. The SDK answers through frontDetectCallback, and
 * a permission answer arrives in onRequestPermissionResult, which either resumes detection or
 * reports the denial. Every outcome ends in returnValue, which sends the result to the most
 * recently stored callback.
 */
package cordova.plugin.sinolivess;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.lansatec.libproject.Builder;
import cn.lansatec.libproject.LiveStartActivity;
import cn.lansatec.libproject.callback.FrontDetectCallback;
import cn.lansatec.libproject.code.CwLiveCode;
import cn.lansatec.libproject.config.CwLiveConfig;
import cn.lansatec.libproject.entity.LiveInfo;
import cn.lansatec.util.Base64Util;

import com.bonree.agent.android.instrumentation.Instrumented;
import com.bonree.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class SinoLivess extends CordovaPlugin {

    public static int liveCount = 1;
    public static int liveTime = 10;
    /**
     * Set on every execute call and read by returnValue; a later call replaces it, so results go
     * to the latest caller.
     */
    private CallbackContext mCallback;
    /**
     * Checked as a group: if any one of these is missing, the whole array is requested.
     */
    public static final String[] PERMISSION = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.INTERNET
    };

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Stays false for any other action, which tells Cordova the action is not handled.
        boolean flag = false;
        mCallback = callbackContext;
        if ("sinoStartLivess".equals(action)) {
            // Below Android M, permissions are granted at install time, so detection starts at
            // once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (needRequestPermission(PERMISSION)) {
                    // Detection does not start here; it resumes in onRequestPermissionResult once
                    // the user answers, and 16 is the request code passed back there.
                    cordova.requestPermissions(this, 16, PERMISSION);
                } else {
                    startFrontLiveness();
                }
            } else {
                startFrontLiveness();
            }
            // True is returned whether detection started or permissions are still pending; the
            // actual result arrives later through mCallback.
            flag = true;
        }
        return flag;
    }

    /**
     * 前端检测sdk
     */
    private void startFrontLiveness() {
        int[] livenessArr = new int[]{
                8, 16, 2, 4
        };

        ArrayList<Integer> liveList = new ArrayList<>();

        Random rand = new Random();
        // The first action comes from index 0 or 1 (8 or 16) and the second from index 2 or 3 (2
        // or 4), so the two picks never repeat a value; for example, draws of 1 and then 0 give
        // the list [16, 2].
        int randNum = rand.nextInt(2);
        int action = livenessArr[randNum];

        liveList.add(action);

        randNum = rand.nextInt(2) + 2;
        action = livenessArr[randNum];
        liveList.add(action);

        CwLiveConfig cwLiveConfig = new CwLiveConfig();
        // The list holds exactly two actions, which matches actionCount(2); the chain ends in
        // startActivty, which opens the detection screen from the Cordova context.
        cwLiveConfig
                // 库授权码
                .licence("YOUR_LICENCE_KEY")
                // 初始化摄像头
                .facing(1)
                .hackMode(1)
                // 自定义活检动作
                .actionList(liveList)
                // 需要完成的动作个数
                .actionCount(2)
                // 是否随机活检动作
                .randomAction(true)
                // 设置预热时间
                .prepareStageTimeout(5)
                // 设置验证时间
                .actionStageTimeout(10)
                // 是否播放提示音
                .playSound(true)
                //是否展示成功结果页
                .showSuccessResultPage(false)
                //是否展示失败结果页
                .showFailResultPage(false)
                //是否展示准备页
                .showReadyPage(false)
                //是否回传图片
                .returnActionPic(false)
                // 设置logo保存路径
                .saveLogoPath(null)
                //图片压缩比例
                .imageCompressionRatio(100)
                //增加异步回调
                .frontDetectCallback(frontDetectCallback)
                //修改提示文字
                .bottomTipsString("您正在使用人脸识别")
                .startActivty(cordova.getContext(), LiveStartActivity.class);

    }

    /**
     * Each SDK outcome calls returnValue once, so each callback sends exactly one JSON result to
     * mCallback.
     */
    private final FrontDetectCallback frontDetectCallback = new FrontDetectCallback() {
        @Override
        public void onLivenessSuccess(LiveInfo liveInfo) {
            Log.e("---onLivenessSuccess", "startLiveFront--onLivenessSuccess");
            // Success is reported only when hackParams is present; the best face image is then
            // Base64-encoded into verificationData and the SDK is given result 1. Otherwise code
            // 1701 is sent and the SDK is given result 2.
            if (liveInfo != null && !TextUtils.isEmpty(liveInfo.getHackParams())) {
                String imgBestBase64 = Base64Util.encode(liveInfo.getBestFace());
                successReturn(imgBestBase64);
                Builder.setFaceResult(cordova.getContext(),1);
            }
            // 活体检测成功，但没有读取到活体检测信息
            else {
                returnValue("0", "", "1701", "识别失败，识别后信息为空");
                Builder.setFaceResult(cordova.getContext(),2);

            }
        }

        @Override
        public void onLivenessFail(int resultCode) {
            //未获取到活体检测结果
            HashMap<Integer, String> resultMap = new HashMap<Integer, String>() {
                {
                    put(0, "等待下一帧");
                    put(2, "人脸距离摄像头太远");
                    put(3, "人脸距离摄像头太近");
                    put(4, "人脸没有正对屏幕");
                    put(5, "人脸晃动");
                    put(6, "光线太暗");
                    put(7, "光线太强");
                    put(8, "人脸不居中");
                    put(9, "检测不到人脸");
                    put(10, "人脸被遮挡");
                    put(15, "检测到戴墨镜");
                    put(16, "检测到口罩");
                }
            };
            // The message text comes from CwLiveCode, and the code is sent as a string; for
            // example, resultCode 9 becomes "9".
            String msg = CwLiveCode.getMessageByCode(resultCode);
            returnValue("0", "", resultCode + "", msg);

        }

        @Override
        public void onLivenessCancel(int resultCode) {
            // A cancel is reported in the same shape as a failure, with isSuccess "0" and the
            // SDK's code and message.
            String msg = CwLiveCode.getMessageByCode(resultCode);
            returnValue("0", "", resultCode + "", msg);
        }
    };

    /**
     * An empty array means the request was interrupted, so nothing counts as granted.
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
    private boolean needRequestPermission(String[] permissions) {
        // Stops at the first permission Cordova reports as missing; an empty array needs no
        // request.
        boolean flag = false;
        for (String permission : permissions) {
            if (!cordova.hasPermission(permission)) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
        // The request code is not checked, so any permission result with nothing denied starts
        // detection. A denial is answered with code 710.
        if (hasAllPermissionGranted(grantResults)) {
            startFrontLiveness();
        } else {
            Toast.makeText(cordova.getActivity(), "您禁止了权限请求！请选择允许", Toast.LENGTH_SHORT).show();
            returnValue("0", "", CwLiveCode.NOT_CAMERA_PERMISSION + "", "您禁止了权限请求！请选择允许");
        }
    }

    /**
     * 成功回调
     */
    private void successReturn(@NonNull String base64) {
        // Because isSuccess is "1", returnValue leaves code and errorInfo out of the result.
        returnValue("1", base64, CwLiveCode.SUCCESS + "", CwLiveCode.getMessageByCode(CwLiveCode.SUCCESS));
    }

    /**
     * 返回数据
     */
    private void returnValue(String isSuccess, @NonNull String base64, String code, String errorInfo) {
        // isSuccess and verificationData are set first; code and errorInfo are added only when
        // isSuccess is anything other than "1".
        JSONObject returnObj = new JSONObject();
        try {
            returnObj.put("isSuccess", isSuccess);
            returnObj.put("verificationData", base64);
            if (!"1".equals(isSuccess)) {
                returnObj.put("code", code);
                returnObj.put("errorInfo", errorInfo);
            }
            // Logged without verificationData, so the face image stays out of the log.
            Log.d("------return", "returnValue: ======" + JSONObjectInstrumentation.toString(
                    new JSONObject(returnObj, new String[]{"isSuccess", "code", "errorInfo"})));
        } catch (JSONException e) {
            // A failed put only prints the stack trace; the fields that were already set are still
            // sent below.
            e.printStackTrace();
        }
        // Failures are also delivered through success, so the JavaScript side has to read
        // isSuccess and code to tell the outcomes apart.
        mCallback.success(returnObj);
    }

}
