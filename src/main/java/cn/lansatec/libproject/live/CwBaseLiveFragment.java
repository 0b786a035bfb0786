/*
 * Runs a multi-step liveness check inside a fragment. Camera preview frames go to the presenter,
 * which reports passed actions, tip changes, attacks and the front verification result back
 * through the LiveView methods. The fragment walks a random action list one step at a time and
 * schedules the step view, voice, countdown and the next detection start as delayed messages on
 * one main-thread handler, so removing messages cancels pending steps. setLiveConfig and
 * setPresenter must be called before the view is created, because later code uses both without
 * null checks. doCallback sends one result per fragment to the configured callbacks or the result
 * page.
 */
package cn.lansatec.libproject.live;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import lansatec.live.define.CwImageAngle;
import lansatec.live.define.CwImageFormat;
import lansatec.live.define.CwImageMirror;

import cn.lansatec.CameraFrame;
import cn.lansatec.libproject.Builder;
import cn.lansatec.libproject.MainHandler;
import cn.lansatec.libproject.R;
import cn.lansatec.libproject.base.CwBaseFragment;
import cn.lansatec.libproject.camera.CwCameraView;
import cn.lansatec.libproject.camera.CwGLSurfaceCamera;
import cn.lansatec.libproject.camera.CwVideoRecordView;
import cn.lansatec.libproject.camera.Size;
import cn.lansatec.libproject.code.CwLiveCode;
import cn.lansatec.libproject.config.CwLiveConfig;
import cn.lansatec.libproject.entity.LiveInfo;
import cn.lansatec.sdk.entity.live.FaceDetectFrame;
import cn.lansatec.sdk.entity.live.FaceInfo;
import cn.lansatec.util.DeviceUtil;
import cn.lansatec.util.ImgUtil;
import cn.lansatec.util.LoggerUtil;
import cn.lansatec.util.PermissionUtil;
import cn.lansatec.util.RootUtil;
import cn.lansatec.util.ThreadManager;
import cn.lansatec.util.UiUtil;
import cn.lansatec.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public class CwBaseLiveFragment extends CwBaseFragment implements LiveContract.LiveView {

    /**
     * Passed to startTipsVoice from onActionFinish after every passed action except action 1.
     */
    public static final int VOICE_TYPE_PASS = 6;//播放语音的id，检测通过的语音id

    /**
     * Delay in ms before the next action's detection starts when sound is on;
     * startNextActionDetect adds 200 for action 1.
     */
    private static final int DEFAULT_DEALY_ACTION_DETECT = 1300;
    /**
     * Also the countdown tick interval: each MESSAGE_COUNT_DOWN posts the next one this many ms
     * later, so one tick is one second of the timeout.
     */
    private static final int DEFAULT_DEALY_UPDATE_UI = 1000;
    /**
     * Message ids handled by the handler below; any other id goes to dispatchHandleMessage, so
     * subclass ids must avoid this range.
     */
    private final int MESSAGE_UPDATE_TIPS = 2000;
    private final int MESSAGE_ACTION_FINISH = 2001;
    private final int MESSAGE_SHOW_HACK_DIALOG = 2002;
    private final int MESSAGE_COUNT_DOWN = 2003;
    private final int MESSAGE_STEP_VIEW = 2004;
    private final int MESSAGE_PLAY_VOICE = 2005;
    private final int MESSAGE_SET_MAX_PROGRESS = 2006;
    private final int MESSAGE_DISMISS_PROGRESS = 2007;
    private final int MESSAGE_INIT_FAIL = 2008;
    private final int MESSAGE_ROOT_FAIL = 2009;
    private final int MESSAGE_DELAYED_EXIT = 2010;
    private CwLiveCallback mCwLiveCallback = null;
    /**
     * One frame per requestCapture call. Its current size is the index into execActionList that
     * tags the next frame's action, and onFrontVerifyEnd waits until it equals the list size.
     */
    private final List<CameraFrame> mListScreenImage = new ArrayList<>(8);//动作截图帧

    /**
     * Action id to JPEG bytes of the captured frame, in the order the actions passed. Its size
     * picks the next key from execActionList, and it is attached to LiveInfo only on success.
     */
    private final HashMap<Integer, byte[]> liveDataMap = new LinkedHashMap<>(8);

    protected LiveContract.LivePresenter mPresenter;
    protected CwLiveConfig mConfig;
    protected CwCameraView cwCameraView;
    protected CwVideoRecordView cwVideoRecordView;
    protected CwCameraView.Callback cameraCallback;

    /**
     * Action sequence for the current run, drawn again on each restartActionDetect; while null,
     * getCurrentAction reports action 1.
     */
    private List<Integer> execActionList;
    private long lastTipsTime;
    /**
     * Last tip id forwarded by onSwitchTips; a repeat of the same id posts no message, so the tip
     * view updates only on change.
     */
    private int lastTipsId;
    /**
     * Set in startVideoRecord; onBackPressed and onActivityRestart compare against it to defer
     * exit during the first second of recording.
     */
    private long startTime;
    /**
     * Output of getPrepareScreenData for the frame captured on action 1; handed to LiveInfo only
     * on success with a detect callback set.
     */
    private byte[] screenCaptureData;

    private LocalBroadcastManager localBroadcastManager;
    private LiveBroadcastReceiver liveBroadcastReceiver;

    /**
     * Set in onActivityRestart; from then on preview frames are no longer pushed to the presenter.
     */
    protected volatile boolean isInterruptedLive;//是否中断了活体检测
    /**
     * doCallback checks and sets it first, so later calls return without doing anything.
     */
    protected volatile boolean isSetResult;//是否对外结果返回,避免重复返回结果
    protected volatile boolean isStartActivity;//是否跳转至结果页面,避免重复跳转

    /**
     * Every timed step of a run goes through here, so removeMessages and
     * removeCallbacksAndMessages cancel those steps. Values ride in arg1 and arg2.
     */
    protected final MainHandler handler = new MainHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_UPDATE_TIPS:
                    updateTipsView(msg.arg1, msg.arg2);//更新屏幕提示信息
                    break;
                case MESSAGE_ACTION_FINISH:
                    LoggerUtil.d("CwBaseLiveFragment.startNextActionDetect：开始检测下一个动作：" + msg.arg1);
                    mPresenter.startActionDetect(msg.arg1);
                    break;
                case MESSAGE_SHOW_HACK_DIALOG:
                    showHackDialog();
                    break;
                case MESSAGE_COUNT_DOWN:
                    // arg1 is seconds left. Example: a timeout of 3 shows 3, 2, 1 and then 0, and
                    // fails with TIME_OUT about 3 s after the first tick.
                    int time = msg.arg1;
                    if (time > 0) {
                        updateProgressBar(time);
                        msg.arg1 -= 1;
                        msg = handler.obtainMessage(MESSAGE_COUNT_DOWN, msg.arg1, 0);
                        handler.sendMessageDelayed(msg, DEFAULT_DEALY_UPDATE_UI);
                    } else {
                        updateProgressBar(time);
                        // Not forced, so the subclass's dispatchFail decides whether the failure
                        // is reported.
                        detectFail(false, CwLiveCode.TIME_OUT);
                    }
                    break;
                case MESSAGE_STEP_VIEW:
                    updateStepView(msg.arg1);
                    break;
                case MESSAGE_PLAY_VOICE:
                    startTipsVoice(msg.arg1);
                    break;
                case MESSAGE_SET_MAX_PROGRESS:
                    setMaxProgress(msg.arg1);
                    break;
                case MESSAGE_DISMISS_PROGRESS:
                    dismissProgress(msg.arg1);
                    break;
                case MESSAGE_INIT_FAIL:
                    onInitFail(msg.arg1);
                    break;
                case MESSAGE_ROOT_FAIL:
                    // Forced failure, so dispatchFail cannot suppress it.
                    Toast.makeText(getContext(), getString(R.string.cw_live_unsafe_environment), Toast.LENGTH_SHORT).show();
                    detectFail(true, CwLiveCode.UNSAFE_ENVIRONMENT);
                    break;
                case MESSAGE_DELAYED_EXIT:
                    // LIVE_CANCEL comes from onBackPressed and closes the activity before
                    // reporting the cancel; any other code, such as RESTART_LIVE, is reported as a
                    // failure.
                    if (msg.arg1 == CwLiveCode.LIVE_CANCEL) {
                        finishActivity();
                        if (Builder.getCwLiveConfig().getFrontDetectCallback() != null) {
                            Builder.getCwLiveConfig().getFrontDetectCallback().onLivenessCancel(CwLiveCode.LIVE_CANCEL);
                        }
                    } else {
                        detectFail(false, msg.arg1);
                    }
                    break;
                default:
                    dispatchHandleMessage(msg);
                    break;
            }
            return false;
        }
    });

    /**
     * Zero-size rectangle, returned on every call.
     */
    private final Rect emptyRect = new Rect();

    @Override
    public Rect getRecogRect() {
        return emptyRect;
    }

    /**
     * Index of the next action to schedule. It is incremented at scheduling time, so while an
     * action runs it points one past that action.
     */
    private int currentStep = 0;
    /**
     * Last preview resolution seen; the layout is adjusted only when a newly opened camera reports
     * a different one.
     */
    private Size size = new Size(0, 0);

    public CwBaseLiveFragment() {
        // Registered by openCamera and removed by closeCamera; the callbacks below link the camera
        // to recording, the presenter and action capture.
        this.cameraCallback = new CwCameraView.Callback() {

            @Override
            public void onCameraCapture(byte[] data, int[] grayData, int w, int h) {
                super.onCameraCapture(data, grayData, w, h);
                // Key is the action at index equal to the map's size. Example: list [1, 3, 5] with
                // one stored entry stores this frame under 3.
                if (mConfig.isReturnActionPic()) {
                    liveDataMap.put(execActionList.get(liveDataMap.size()), ImgUtil.bgrToBinary(data, w, h, Bitmap.CompressFormat.JPEG, mConfig.getImageCompressionRatio()));
                }

                CameraFrame cameraFrame = new CameraFrame();
                cameraFrame.format = new CwImageFormat(1);

                // Camera facing 1 gives mirror value 0 and any other facing gives 1. On devices
                // with a single camera, the two listed models get 0 whatever the facing.
                if (Camera.getNumberOfCameras() == 1) {
                    if ("ATH-AL00".equals(DeviceUtil.getSystemModel()) || "ATH-TL00H".equals(DeviceUtil.getSystemModel())) {
                        cameraFrame.mirror = new CwImageMirror(0);
                    } else {
                        int facing = cwCameraView.getFacing() == 1 ? 0 : 1;
                        cameraFrame.mirror = new CwImageMirror(facing);
                    }
                } else {
                    int facing = cwCameraView.getFacing() == 1 ? 0 : 1;
                    cameraFrame.mirror = new CwImageMirror(facing);
                }

                cameraFrame.angle = new CwImageAngle(0);

                cameraFrame.width = w;
                cameraFrame.height = h;
                cameraFrame.data = data;
                cameraFrame.dataLength = data.length;
                cameraFrame.flag = 0;
                // Tagged by how many frames are already stored, so the first capture gets
                // execActionList[0], the second [1], and so on.
                cameraFrame.action = execActionList.get(mListScreenImage.size());
                // Keeps only the last six digits of the ms clock, e.g. 1234567890123 becomes
                // 890123.
                cameraFrame.timestamp = System.currentTimeMillis() % 1000000;
                LoggerUtil.i(String.format(Locale.CHINA, "CwBaseLiveFragment.onActionFinish onCameraCapture,mirror = %d,angle = %d,action=%d", cameraFrame.mirror.getValue(), cameraFrame.angle.getValue(), cameraFrame.action));
                // Only the action-1 frame is turned into a bitmap for getPrepareScreenData, which
                // returns null in this class.
                if (cameraFrame.action == 1) {
                    screenCaptureData = getPrepareScreenData(ImgUtil.bgrToBitmap(data, w, h));
                }
                mListScreenImage.add(cameraFrame);
            }

            @Override
            public void onCameraClosed(CwCameraView cameraView) {
                super.onCameraClosed(cameraView);
                // Recording follows the camera: it stops on close and starts on open, and starting
                // it also resets startTime.
                stopVideoRecord();
            }

            @Override
            public void onCameraOpened(CwCameraView cameraView) {
                super.onCameraOpened(cameraView);
                startVideoRecord();
                if (!size.equals(cameraView.getResolutionSize())) {
                    size = cameraView.getResolutionSize();
                    adjustPreviewView(size, UiUtil.getScreenSize(getContext()), getResources().getConfiguration().orientation);
                }
                // Every camera open starts the whole sequence again from step 0, including a
                // reopen after onPause.
                restartActionDetect();
            }

            @Override
            public void onPreviewFrame(CwCameraView cameraView, byte[] data, int width, int height, int format, int rotation, int facing) {
                super.onPreviewFrame(cameraView, data, width, height, format, rotation, facing);
                if (!isInterruptedLive) {
                    mPresenter.pushFrame(data, width, height, format, rotation, facing);
                }
            }
        };
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Listens for local broadcasts with action "action.broadcast.live" from attach until
        // detach.
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.broadcast.live");
        liveBroadcastReceiver = new LiveBroadcastReceiver();
        localBroadcastManager.registerReceiver(liveBroadcastReceiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // SDK init runs on a worker thread. A failure is posted to the handler, delayed 1500 ms
        // when a recorder exists, because onInitFail updates the UI. On success,
        // initAlgorithmSuccess and checkRoot run on this worker thread.
        ThreadManager.execute(new Runnable() {
            @Override
            public void run() {
                int initSdkResult = mPresenter.initSdk();//子线程初始化SDK
                if (initSdkResult != 0) {
                    Message msg = handler.obtainMessage(MESSAGE_INIT_FAIL, initSdkResult, 0);
                    handler.sendMessageDelayed(msg, cwVideoRecordView == null ? 0 : 1500);
                } else {
                    initAlgorithmSuccess();
                    checkRoot();
                }
            }
        });
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Hook run on the worker thread right after SDK init succeeds; empty here.
     */
    protected void initAlgorithmSuccess() {
    }

    /**
     * Acts only when environment checking is on and the device reports root. With interception on,
     * the run is failed through the handler. Otherwise the detect callback only gets
     * UNSAFE_ENVIRONMENT on this worker thread, and detection goes on.
     */
    private void checkRoot() {
        if (mConfig.isCheckRuntimeEnvironment() && RootUtil.isDeviceRooted()) {
            if (mConfig.isInterceptUnsafeRuntimeEnvironment()) {
                LoggerUtil.w("当前设备环境不安全！暂时无法使用该功能！");
                handler.sendEmptyMessageDelayed(MESSAGE_ROOT_FAIL, cwVideoRecordView == null ? 0 : 1500);
            } else if (mConfig.getFrontDetectCallback() != null) {
                LoggerUtil.w("当前设备环境不安全!");
                mConfig.getFrontDetectCallback().onLivenessFail(CwLiveCode.UNSAFE_ENVIRONMENT);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dismissHackDialog();
        // The SDK release runs on a worker thread and is not awaited before the recorder is
        // released.
        ThreadManager.execute(new Runnable() {
            @Override
            public void run() {
                mPresenter.releaseSdk();
            }
        });
        if (cwVideoRecordView != null) {
            cwVideoRecordView.release();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (localBroadcastManager != null) {
            if (liveBroadcastReceiver != null) {
                localBroadcastManager.unregisterReceiver(liveBroadcastReceiver);
            }
        }
    }

    /**
     * Always stops detection. Reports through doCallback with the result page requested, no
     * LiveInfo and detectFinished false, when forced or when dispatchFail agrees.
     */
    private void detectFail(boolean forceFail, int resultCode) {
        mPresenter.stopActionDetect();
        if (forceFail || dispatchFail(resultCode, getCurrentAction())) {
            doCallback(true, false, false, resultCode, null);
        }
    }

    /**
     * Subclass hook: returning false suppresses the unforced failure for this code and action;
     * here every failure is reported.
     */
    protected boolean dispatchFail(int resultCode, int action) {
        return true;
    }

    @Override
    public void onFaceInfo(FaceInfo[] faceInfos, int faceCount) {
    }

    //动作检测通过
    @Override
    public final void onActionFinish(int action, FaceDetectFrame faceDetectFrame) {
        // The capture is only requested here; its frame arrives later in onCameraCapture.
        if (mConfig.isCheckScreen()) {
            cwCameraView.requestCapture();
        }
        if (mCwLiveCallback != null) {
            mCwLiveCallback.onActionFinished(action);
        }
        LoggerUtil.d("CwBaseLiveFragment.onActionFinish：动作检测通过，当前动作：" + action);
        mPresenter.stopActionDetect();
        stopCountDown();
        // currentStep already points past the passed action, so this reads the action that just
        // finished.
        if (getCurrentAction() != 1) {
            startTipsVoice(VOICE_TYPE_PASS);//播放检测通过音频
        }
        // True while actions remain. Delays: with sound, UI after 1000 ms and detection after 1300
        // ms; without sound, 200 ms and 500 ms. After the last action nothing is scheduled here.
        if (currentStep < execActionList.size()) {
            int delayed = mConfig.isPlaySound() ? DEFAULT_DEALY_UPDATE_UI : 200;
            startNextActionDetect(delayed, mConfig.isPlaySound() ? DEFAULT_DEALY_ACTION_DETECT : 500);
        }
    }

    @Override
    public final void onSwitchTips(int info, int action) {
        // Skips repeats of the current tip, so the tip view gets one message per change.
        if (lastTipsId != info) {
            LoggerUtil.d(String.format(Locale.CHINA, "CwBaseLiveFragment.onSwitchTips：更新提示信息（info = %d,antion = %d）", info, action));
            lastTipsId = info;
            lastTipsTime = System.currentTimeMillis();
            // arg1 carries the tip id and arg2 the action, matching updateTipsView's parameters.
            handler.obtainMessage(MESSAGE_UPDATE_TIPS, info, action).sendToTarget();
        }
    }

    //开始前端防Hack
    @Override
    public final void onFrontVerifyStart() {
        LoggerUtil.d("CwBaseLiveFragment.onFrontVerifyStart：所有动作全部检测通过，开启前端验证");
        mPresenter.stopActionDetect();
        // The countdown is stopped so no TIME_OUT fires while verification runs; the loading
        // dialog is shown 200 ms later.
        stopCountDown();
        // 显示Hack loading框
        handler.sendEmptyMessageDelayed(MESSAGE_SHOW_HACK_DIALOG, 200);
    }

    //前端防Hack验证
    @Override
    public final void onFrontVerifyEnd(LiveInfo liveInfo, boolean frontHack) {
        LoggerUtil.d("CwBaseLiveFragment.onFrontVerifyEnd：前端防Hack验证结果：" + frontHack);
        boolean screen = true;
        // Waits in 10 ms steps until one capture per action has arrived, then checks the frames.
        // If the thread is interrupted it returns and gives no result.
        if (mConfig.isCheckScreen() && cwCameraView.getImpl() instanceof CwGLSurfaceCamera) {
            while (mListScreenImage.size() != execActionList.size()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
            screen = mPresenter.checkScreenImages(mListScreenImage);
            LoggerUtil.d("CwBaseLiveFragment.onFrontVerifyEnd：imageCheck：" + screen);
        }
        int resultCode = CwLiveCode.SUCCESS;
        // With front hack required: a screen failure gives FACE_ATTACK and a front failure alone
        // gives FAIL. Without it, only a screen failure counts, as FACE_ATTACK.
        if (mConfig.isFrontHack() && (!frontHack || !screen)) {
            resultCode = screen ? CwLiveCode.FAIL : CwLiveCode.FACE_ATTACK;
        } else if (!screen) {
            resultCode = CwLiveCode.FACE_ATTACK;
        }
        if (resultCode == CwLiveCode.SUCCESS) {
            // Action pictures go out only with a successful result.
            liveInfo.setLiveDataMap(liveDataMap);
        }
        // The result page is requested only on failure; detectFinished is true because all actions
        // passed.
        doCallback(resultCode != CwLiveCode.SUCCESS, true, frontHack && screen, resultCode, liveInfo);
    }

    @Override
    public final void onAttack(int type) {
        LoggerUtil.d("CwBaseLiveFragment.onAttack：检测到攻击，攻击类型：" + type);
        // The attack type itself becomes the result code.
        stopCountDown();
        detectFail(false, type);
    }

    @Override
    public void onBackPressed() {
        // With a recorder running for under 1000 ms, the exit is deferred by 1200 ms through
        // MESSAGE_DELAYED_EXIT. Otherwise it exits now and reports the cancel.
        if (cwVideoRecordView != null && (System.currentTimeMillis() - startTime < 1000)) {
            Message msg = handler.obtainMessage(MESSAGE_DELAYED_EXIT, CwLiveCode.LIVE_CANCEL, 0);
            handler.sendMessageDelayed(msg, 1200);
        } else {
            super.onBackPressed();
            if (Builder.getCwLiveConfig().getFrontDetectCallback() != null) {
                Builder.getCwLiveConfig().getFrontDetectCallback().onLivenessCancel(CwLiveCode.LIVE_CANCEL);
            }
        }
    }

    private void onInitFail(int initSdkResult) {
        // Only PACKAGE_NAME_NOT_SUPPORT passes through; every other non-zero init result becomes
        // INIT_FAIL. The failure is forced when no fail result page is configured.
        int resultCode = initSdkResult == CwLiveCode.PACKAGE_NAME_NOT_SUPPORT
                ? CwLiveCode.PACKAGE_NAME_NOT_SUPPORT : CwLiveCode.INIT_FAIL;
        LoggerUtil.e("CwBaseLiveFragment.onCreateView：" + "SDK初始化失败");
        detectFail(!mConfig.isShowFailResultPage(), resultCode);//是否短暂显示检测结果页
    }

    /**
     * All messages share the same delay, so show, max and first tick run together with the step
     * view. A time of 0 or less only hides the widget, so that step has no timeout.
     */
    private void startCountDown(int delayed, int time) {
        stopCountDown();
        LoggerUtil.d("CwBaseLiveFragment.startCountDown：开始倒计时，倒计时时间：" + time);
        if (time <= 0) {
            LoggerUtil.d("CwBaseLiveFragment.startCountDown：倒计时时间<=0，隐藏倒计时控件：");
            Message msg = handler.obtainMessage(MESSAGE_DISMISS_PROGRESS, View.INVISIBLE, 0);
            handler.sendMessageDelayed(msg, delayed);
        } else {
            Message msg = handler.obtainMessage(MESSAGE_DISMISS_PROGRESS, View.VISIBLE, 0);
            handler.sendMessageDelayed(msg, delayed);
            msg = handler.obtainMessage(MESSAGE_SET_MAX_PROGRESS, time, 0);
            handler.sendMessageDelayed(msg, delayed);
            msg = handler.obtainMessage(MESSAGE_COUNT_DOWN, time, 0);
            handler.sendMessageDelayed(msg, delayed);
        }
    }

    private void stopCountDown() {
        LoggerUtil.d("CwBaseLiveFragment.stopCountDown：停止倒计时");
        // Cancels only pending ticks; show and max messages already posted still run.
        handler.removeMessages(MESSAGE_COUNT_DOWN);
    }

    /**
     * Sends the run's only result, because isSetResult is never cleared here. On success, liveInfo
     * must be non-null because its video, screen capture and map are set without checks.
     */
    protected final void doCallback(boolean resultPage, boolean detectFinished, boolean frontHack, int resultCode, LiveInfo liveInfo) {
        if (!isSetResult) {
            isSetResult = true;
            if (cwVideoRecordView != null) {
                byte[] videoData = cwVideoRecordView.getBytesVideo();
                if (resultCode == CwLiveCode.SUCCESS) {
                    liveInfo.setVideoData(videoData);
                }
                cwVideoRecordView.detectVideoCache();
            }
            byte[] imageBytes = null;
            String faceInfo = null;
            byte[] clipFaceInfo = null;
            // Index 0 of the face lists is the best face; it is also stored in Builder's static
            // fields for other code to read.
            if (liveInfo != null && liveInfo.getFaceDataList() != null && !liveInfo.getFaceDataList().isEmpty() && liveInfo.getFaceInfoList() != null && !liveInfo.getFaceInfoList().isEmpty()) {
                imageBytes = liveInfo.getFaceDataList().get(0);
                faceInfo = liveInfo.getFaceInfoList().get(0);
                clipFaceInfo = liveInfo.getFaceClipDataList().get(0);
            }
            Builder.bestFace = imageBytes;
            Builder.clipedBestFace = clipFaceInfo;
            boolean hasCallback = false;
            if (mConfig.getFrontLiveCallback() != null) {
                hasCallback = true;
                byte[] actionFace = null;
                String actionFaceInfo = null;
                // A second face entry, when both lists have one, goes to the front live callback
                // as the action face.
                if (liveInfo != null && liveInfo.getFaceDataList() != null && liveInfo.getFaceDataList().size() > 1 && liveInfo.getFaceInfoList() != null && liveInfo.getFaceInfoList().size() > 1) {
                    actionFace = liveInfo.getFaceDataList().get(1);
                    actionFaceInfo = liveInfo.getFaceInfoList().get(1);
                }
                mConfig.getFrontLiveCallback().onFrontLivessFinished(imageBytes, faceInfo, actionFace, actionFaceInfo, clipFaceInfo, frontHack);
            }
            if (mConfig.getFrontDetectCallback() != null) {
                hasCallback = true;
                // The screen capture is added only on success, just before onLivenessSuccess; an
                // exception there is logged and success is still reported.
                if (resultCode == CwLiveCode.SUCCESS) {
                    try {
                        liveInfo.setScreenCaptureData(screenCaptureData);
                    } catch (Exception e) {
                        LoggerUtil.e("CwBaseLiveFragment 生成准备阶段截图出错：" + e.getMessage());
                    }
                    mConfig.getFrontDetectCallback().onLivenessSuccess(liveInfo);
                } else {
                    mConfig.getFrontDetectCallback().onLivenessFail(resultCode);
                }
            }
            if (mConfig.getResultCallBack() != null) {
                hasCallback = true;
                // detectFinished fills both of the first two arguments; the string and number
                // arguments are fixed as empty and 0.
                mConfig.getResultCallBack().result(detectFinished, detectFinished, "", 0, resultCode, imageBytes, clipFaceInfo, liveInfo == null ? null : liveInfo.getLiveDataMap());
            }
            // The result page is shown when no callback is configured or when the caller asked for
            // it.
            if (!hasCallback || resultPage) {
                start2ResultPage(resultCode);
            }
        }
    }

    /**
     * Guarded by isStartActivity so navigation happens at most once; this class only marks and
     * logs it, and subclasses do the navigation.
     */
    protected void start2ResultPage(int resultCode) {
        if (!isStartActivity) {
            isStartActivity = true;
            LoggerUtil.d("CwBaseLiveFragment.start2ResultPage " + "跳转至结果页面" + "  " + resultCode);
        }
    }

    /**
     * Does nothing once all steps are scheduled. Step view, countdown and voice fire after
     * delayed; detection starts after actionDelayed. Action 1 uses the prepare timeout and
     * overrides actionDelayed: 1500 ms with sound, 1000 ms without.
     */
    protected final void startNextActionDetect(int delayed, int actionDelayed) {
        if (execActionList.size() != currentStep) {
            int action = execActionList.get(currentStep++);
            Message msg = handler.obtainMessage(MESSAGE_STEP_VIEW, action, 0);
            handler.sendMessageDelayed(msg, delayed);

            int actionTimeOut;
            // Example: restarting with sound on and action 1 first shows the step at 0 ms and
            // starts detection at 1500 ms.
            if (action == 1) {
                actionTimeOut = mConfig.getPrepareStageTimeout();
                actionDelayed = mConfig.isPlaySound() ? DEFAULT_DEALY_ACTION_DETECT + 200 : DEFAULT_DEALY_UPDATE_UI;
            } else {
                actionTimeOut = mConfig.getActionStageTimeout();
            }
            startCountDown(delayed, actionTimeOut);
            msg = handler.obtainMessage(MESSAGE_PLAY_VOICE, action, 0);
            handler.sendMessageDelayed(msg, delayed);

            msg = handler.obtainMessage(MESSAGE_ACTION_FINISH, action, 0);
            handler.sendMessageDelayed(msg, actionDelayed);
        }
    }

    /**
     * Clears all per-run state, including Builder's static best faces, and draws a new action
     * list. Captures index into execActionList, so this must run before any capture.
     */
    protected final void restartActionDetect() {
        LoggerUtil.d("CwBaseLiveFragment.restartActionDetect：重置活体检测：");
        liveDataMap.clear();
        mListScreenImage.clear();
        screenCaptureData = null;
        mPresenter.stopActionDetect();
        mPresenter.resetActionDetect();
        execActionList = mConfig.getRandomActionList();
        currentStep = 0;
        Builder.bestFace = null;
        Builder.clipedBestFace = null;
        startNextActionDetect(0, mConfig.isPlaySound() ? DEFAULT_DEALY_ACTION_DETECT : 200);
    }

    protected final int getCurrentAction() {
        // Before any step is scheduled it returns the first listed action; after that, the last
        // scheduled one.
        return execActionList == null ? 1 : (currentStep == 0) ? execActionList.get(currentStep) : execActionList.get(currentStep - 1);
    }

    //准备阶段的截图操作,子类可以重写该方法自定义
    protected byte[] getPrepareScreenData(Bitmap bitmap) {
        return null;
    }

    @Override
    public final void setLiveConfig(CwLiveConfig liveConfig) {
        // Must be called before onCreateView, since the init thread and camera callbacks use
        // mConfig.
        this.mConfig = Util.checkNotNull(liveConfig);
    }

    @Override
    public final void setPresenter(LiveContract.LivePresenter livePresenter) {
        this.mPresenter = Util.checkNotNull(livePresenter);
    }

    protected void setCwLiveCallback(CwLiveCallback cwLiveCallback) {
        this.mCwLiveCallback = cwLiveCallback;
    }

    /**
     * Without CAMERA permission nothing opens, and no run starts, because restarts come from
     * onCameraOpened.
     */
    protected final void openCamera() {
        if (PermissionUtil.checkPremissions(getContext(), "android.permission.CAMERA")) {
            LoggerUtil.d("CwBaseLiveFragment.openCamera：打开相机");
            cwCameraView.addCallback(cameraCallback);
            cwCameraView.start();
        }
    }

    protected final void closeCamera() {
        if (PermissionUtil.checkPremissions(getContext(), "android.permission.CAMERA")) {
            LoggerUtil.d("CwBaseLiveFragment.closeCamera：关闭相机" + "");
            cwCameraView.stop();
            cwCameraView.removeCallback(cameraCallback);
        }
    }

    /**
     * Receives handler messages whose ids are not handled above; empty here.
     */
    protected void dispatchHandleMessage(Message msg) {
    }

    /**
     * @param size             视频的分辨率
     * @param axis             手机屏幕宽和高
     * @param screenOrientatio 手机屏幕横竖
     */
    protected void adjustPreviewView(Size size, Point axis, int screenOrientatio) {
        LoggerUtil.d("CwBaseLiveFragment.adjustPreviewView 更新预览控件大小");
    }

    @Override
    public void onActivityRestart() {
        super.onActivityRestart();
        // Stops frames reaching the presenter before the run is failed or the deferred exit is
        // posted.
        isInterruptedLive = true;
        if (cwVideoRecordView != null && (System.currentTimeMillis() - startTime < 1000)) {
            Message msg = handler.obtainMessage(MESSAGE_DELAYED_EXIT, CwLiveCode.RESTART_LIVE, 0);
            handler.sendMessageDelayed(msg, 1200);
        } else {
            detectFail(false, CwLiveCode.RESTART_LIVE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops detection, countdown and voice, then drops every pending handler message,
        // including scheduled step starts.
        mPresenter.stopActionDetect();
        stopCountDown();
        stopTipsVoice();
        // Steps back to the action that was running; the restart on the next camera open sets
        // currentStep to 0 in any case.
        if (currentStep > 0) {
            currentStep--;
        }
        stopPreviewAnim();
        closeCamera();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opening the camera leads to onCameraOpened, which restarts the run.
        openCamera();
        startPreviewAnim();
    }

    protected void stopPreviewAnim() {
        LoggerUtil.d("CwBaseLiveFragment.stopPreviewAnim 停止预览动画");
    }

    protected void startPreviewAnim() {
        LoggerUtil.d("CwBaseLiveFragment.startPreviewAnim 开始预览动画");
    }

    protected void stopTipsVoice() {
        LoggerUtil.d("CwBaseLiveFragment.stopTipsVoice 停止提示音：");
    }

    protected void startTipsVoice(int info) {
        LoggerUtil.d("CwBaseLiveFragment.startTipsVoice 播放提示音：" + info);
    }

    protected void showHackDialog() {
        LoggerUtil.d("CwBaseLiveFragment.showHackDialog 显示后端Hack loading框 ");
    }

    protected void dismissHackDialog() {
        LoggerUtil.d("CwBaseLiveFragment.dismissHackDialog 隐藏后端Hack loading框 ");
    }

    protected void updateTipsView(int info, int action) {
        LoggerUtil.d(String.format(Locale.CHINA, "CwBaseLiveFragment.updateTipsView：更新提示信息（info = %d,antion = %d）", info, action));
    }

    /**
     * Receives the seconds left, counting down to 0.
     */
    protected void updateProgressBar(int progress) {
        LoggerUtil.d("CwBaseLiveFragment.updateProgressBar 更新倒计时：" + progress);
    }

    /**
     * Receives View.VISIBLE or View.INVISIBLE from startCountDown.
     */
    protected void dismissProgress(int visible) {
        LoggerUtil.d("CwBaseLiveFragment.dismissProgress 隐藏或显示倒计时控件：" + visible);
    }

    /**
     * Receives the step's timeout in seconds, posted together with the first tick.
     */
    protected void setMaxProgress(int progressMax) {
        LoggerUtil.d("CwBaseLiveFragment.setMaxProgress 设置最大倒计时：");
    }

    protected void updateStepView(int action) {
        LoggerUtil.d("CwBaseLiveFragment.updateStepView 更新动作提示信息：" + action);
    }

    /**
     * Initializes the recorder on first use with the config's audio flag. startTime is set even
     * when there is no recorder.
     */
    protected void startVideoRecord() {
        if (cwVideoRecordView != null) {
            if (!cwVideoRecordView.isInit()) {
                cwVideoRecordView.init(mConfig.isRecordAudio());
            }
            cwVideoRecordView.startRecord();
        }
        startTime = System.currentTimeMillis();
    }

    protected void stopVideoRecord() {
        if (cwVideoRecordView != null) {
            cwVideoRecordView.stopRecord();
        }
    }

    /**
     * Passes the flag to the recorder when one exists.
     */
    protected void setVideoRecordStatus(boolean enable) {
        if (cwVideoRecordView != null) {
            cwVideoRecordView.setVideoRecordStatus(enable);
        }
    }

    /**
     * Inner class, so it reads the fragment's isStartActivity. A missing resultCode extra defaults
     * to 2 and maps to FAIL, 1 maps to SUCCESS, and other values pass through. Nothing happens
     * once the result page has been started.
     */
    public class LiveBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int resultCode = intent.getIntExtra("resultCode", 2);
            LoggerUtil.d("CwBaseLiveFragment.onReceive " + "接收到广播结果：" + "  " + resultCode);
            if (!isStartActivity) {
                if (resultCode == 1) {
                    start2ResultPage(CwLiveCode.SUCCESS);
                } else if (resultCode == 2) {//备注:代表广播显示校验失败
                    start2ResultPage(CwLiveCode.FAIL);
                } else {
                    start2ResultPage(resultCode);
                }
            }
        }
    }

}
