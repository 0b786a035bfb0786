/*
 * Collects every setting for one liveness-detection run in a chainable builder: each setter stores
 * its value, some with clamping, and returns this. Plain fields travel through Java serialization,
 * while the callbacks, classes, encoder and UI config are transient, so they come back null after
 * deserialization and clone copies them by reference. getRandomActionList builds the per-run
 * action sequence from actionList, actionCount and randomAction; as a side effect it reorders
 * actionList and can lower actionCount. startActivty hands this object to Builder to launch
 * detection.
 */
package cn.lansatec.libproject.config;

import android.content.Context;
import android.content.pm.ActivityInfo;

import cn.lansatec.libproject.Builder;
import cn.lansatec.libproject.callback.FaceStageCallback;
import cn.lansatec.libproject.callback.FrontDetectCallback;
import cn.lansatec.libproject.callback.FrontLiveCallback;
import cn.lansatec.libproject.callback.ResultCallBack;
import cn.lansatec.libproject.callback.ResultPageCallback;
import cn.lansatec.libproject.code.CwLiveCode;
import cn.lansatec.libproject.enc.IEnc;
import cn.lansatec.libproject.enc.DefaultEnc;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 活体检测的配置信息
 */

public class CwLiveConfig implements Serializable {
    /**
     * Kept fixed at 1 so serialized configs stay readable across builds; changing it makes older
     * serialized streams fail to load.
     */
    private static final long serialVersionUID = 1L;
    /**
     * The setter stores whatever it receives, null included, in place of this empty default.
     */
    private String licence = "";
    private String packageLicence = "";
    /**
     * The setter stores any int unchecked, and getRequestedOrientation returns it unchanged.
     */
    private int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    // 允许容错的次数
    private int faceHackCount = 3;
    // 是否通过闪屏活体
    private boolean liveByFlashColors = false;

    // 动作设定
    @ActionCount
    private int actionGroupCount = 1;
    /**
     * The default of 3 is only an upper bound: getRandomActionList lowers it to actionList's size,
     * so with two actions in the list it becomes 2.
     */
    @ActionCount
    private int actionCount = 3;

    /**
     * Shared by all instances and filled once by the static block below with 16, 8, 2 and 4.
     * getRandomActionList treats 2/4 and 16/8 as two pairs that it tries to mix.
     */
    private static final List<Integer> DEFAULT_ACTION_LIST = new ArrayList<>();

    static {
        DEFAULT_ACTION_LIST.add(16);
        DEFAULT_ACTION_LIST.add(8);
        DEFAULT_ACTION_LIST.add(2);
        DEFAULT_ACTION_LIST.add(4);
    }

    /**
     * Starts as this config's own copy of the default list, so shuffling it leaves the defaults
     * alone.
     */
    private List<Integer> actionList = new ArrayList<>(DEFAULT_ACTION_LIST);
    /**
     * When true, getRandomActionList shuffles actionList; when false, it takes the list's leading
     * entries in their stored order.
     */
    private boolean randomAction = true;
    private boolean returnActionPic = false;
    // 人脸在框中的时间, 匹配成功进入活体检测的超时时间
    private int prepareStageTimeout = 0;
    // 活体检测超时时间
    private int actionStageTimeout = 8;
    // 播放声音
    private boolean playSound = true;
    // 检测模式 防hack设定
    @HackMode
    private int hackMode = 2;
    private boolean showReadyPage = true;
    private boolean showSuccessResultPage = true;
    private boolean showFailResultPage = true;
    private boolean showFailRestartButton = true;

    /**
     * These two flags are only set together, through checkRuntimeEnvironment(boolean, boolean).
     */
    private boolean checkRuntimeEnvironment = true;
    private boolean interceptUnsafeRuntimeEnvironment = true;
    /**
     * Transient, so it is not written by serialization and is null after a config is deserialized;
     * clone copies the reference.
     */
    private transient Class fragmentClass;
    private int facing = 1;

    private String saveLogoPath = "";
    /**
     * The setter does no range check on this value.
     */
    private int imageCompressionRatio = 100;

    /**
     * Unlike licence and saveLogoPath, these start null rather than empty until they are set.
     */
    private String hiddenWatermask;
    private String bottomTipsString;

    // 是否显示错误对话框
    private boolean errorDialog = false;
    /**
     * Declared before DEFAULT_INTERCEPT_ERROR_CODES in the source, but class static initialization
     * finishes before any instance exists, so this sees the filled list. It holds that shared
     * static list itself, not a copy, until errorDialog(boolean, List) replaces it or clone copies
     * it.
     */
    private List<Integer> interceptErrorCode = DEFAULT_INTERCEPT_ERROR_CODES;

    private boolean checkScreen = true;//检测息屏

    // beauty
    private boolean beauty = false;
    private int beautyLevel = 2;
    private int beautyType = 6;

    // recorder
    private boolean recordVideo = true;
    private boolean recordAudio = false;

    // 取消 hack 逻辑人脸消失延迟阈值
    private int faceMissingMillisecond = 100;


    private transient Class faceTrackClass;

    public Class getFaceTrackClass() {
        return faceTrackClass;
    }

    public CwLiveConfig faceTrackClass(Class faceTrackClass) {
        this.faceTrackClass = faceTrackClass;
        return this;
    }

    /**
     * Each new config gets its own DefaultEnc; because the field is transient, it is null after
     * deserialization rather than re-created.
     */
    private transient IEnc faceParamsEnc = new DefaultEnc();

    public IEnc getFaceParamsEnc() {
        return faceParamsEnc;
    }

    /**
     * Deprecated, but it still replaces the encoder (null included), which getFaceParamsEnc then
     * returns.
     */
    @Deprecated
    public CwLiveConfig faceParamsEnc(IEnc faceParamsEnc) {
        this.faceParamsEnc = faceParamsEnc;
        return this;
    }

    /**
     * The callbacks are transient, so they do not survive serialization; clone hands the same
     * callback objects to the copy.
     */
    private transient FrontLiveCallback frontLiveCallback;
    private transient ResultCallBack resultCallBack;
    private transient FrontDetectCallback frontDetectCallback;
    private transient ResultPageCallback resultPageCallback;
    private transient FaceStageCallback faceStageCallback;

    public FaceStageCallback getFaceStageCallback() {
        return faceStageCallback;
    }

    public CwLiveConfig faceStageCallback(FaceStageCallback faceStageCallback) {
        this.faceStageCallback = faceStageCallback;
        return this;
    }

    public ResultPageCallback getResultPageCallback() {
        return resultPageCallback;
    }

    public CwLiveConfig resultPageCallback(ResultPageCallback resultPageCallback) {
        this.resultPageCallback = resultPageCallback;
        return this;
    }

    public ResultCallBack getResultCallBack() {
        return resultCallBack;
    }

    public CwLiveConfig resultCallBack(ResultCallBack resultCallBack) {
        this.resultCallBack = resultCallBack;
        return this;
    }

    public FrontDetectCallback getFrontDetectCallback() {
        return frontDetectCallback;
    }

    public CwLiveConfig frontDetectCallback(FrontDetectCallback frontDetectCallback) {
        this.frontDetectCallback = frontDetectCallback;
        return this;
    }

    public FrontLiveCallback getFrontLiveCallback() {
        return frontLiveCallback;
    }

    public CwLiveConfig frontLiveCallback(FrontLiveCallback frontLiveCallback) {
        this.frontLiveCallback = frontLiveCallback;
        return this;
    }

    /**
     * Filled per instance by the reflective lookup in CwBaseUiConfig, so it is null when that UI
     * class is unavailable; it is transient like the callbacks.
     */
    private transient CwBaseUiConfig cwBaseUiConfig = CwBaseUiConfig.getDefaultUiConfig();

    public CwBaseUiConfig getCwBaseUiConfig() {
        return cwBaseUiConfig;
    }

    public CwLiveConfig liveUiConfig(CwBaseUiConfig uiConfig) {
        this.cwBaseUiConfig = uiConfig;
        return this;
    }

    public CwLiveConfig licence(String licence) {
        this.licence = licence;
        return this;
    }

    public CwLiveConfig packageLicence(String packageLicence) {
        this.packageLicence = packageLicence;
        return this;
    }

    public CwLiveConfig requestedOrientation(int requestedOrientation) {
        this.requestedOrientation = requestedOrientation;
        return this;
    }


    /**
     * Stored without clamping. getRandomActionList later caps it at the list size, and a negative
     * value makes subList throw IndexOutOfBoundsException there.
     */
    public CwLiveConfig actionCount(@ActionCount int actionCount) {
        this.actionCount = actionCount;
        return this;
    }

    public CwLiveConfig actionGroupCount(@ActionCount int actionGroupCount) {
        // Clamped to at least 1, so 0 or -3 become 1.
        this.actionGroupCount = Math.max(1, actionGroupCount);
        return this;
    }

    /**
     * Keeps the caller's list itself, so the in-place shuffles in getRandomActionList reorder that
     * list too; a null list is turned into an empty one on first use.
     */
    public CwLiveConfig actionList(List<Integer> actionList) {
        this.actionList = actionList;
        return this;
    }

    public CwLiveConfig hackMode(@HackMode int hackMode) {
        this.hackMode = hackMode;
        return this;
    }

    public CwLiveConfig prepareStageTimeout(int prepareStageTimeout) {
        // Negative timeouts become 0 (for example, -5 gives 0), and positive values pass through.
        this.prepareStageTimeout = Math.max(prepareStageTimeout, 0);
        return this;
    }

    public CwLiveConfig actionStageTimeout(int actionStageTimeout) {
        // No clamping here, unlike prepareStageTimeout.
        this.actionStageTimeout = actionStageTimeout;
        return this;
    }

    public CwLiveConfig faceHackCount(int faceHackCount) {
        // Clamped to at least 1, so 0 or -2 become 1.
        this.faceHackCount = Math.max(faceHackCount, 1);
        return this;
    }

    public CwLiveConfig randomAction(boolean randomAction) {
        this.randomAction = randomAction;
        return this;
    }

    public CwLiveConfig returnActionPic(boolean returnActionPic) {
        this.returnActionPic = returnActionPic;
        return this;
    }

    public CwLiveConfig liveByFlashColors(boolean liveByFlashColors) {
        this.liveByFlashColors = liveByFlashColors;
        return this;
    }

    public CwLiveConfig playSound(boolean playSound) {
        this.playSound = playSound;
        return this;
    }

    public CwLiveConfig showReadyPage(boolean showReadyPage) {
        this.showReadyPage = showReadyPage;
        return this;
    }

    public CwLiveConfig showSuccessResultPage(boolean showSuccessResultPage) {
        this.showSuccessResultPage = showSuccessResultPage;
        return this;
    }

    public CwLiveConfig showFailResultPage(boolean showFailResultPage) {
        this.showFailResultPage = showFailResultPage;
        return this;
    }

    public CwLiveConfig showFailRestartButton(boolean showFailRestartButton) {
        this.showFailRestartButton = showFailRestartButton;
        return this;
    }

    /**
     * Stores the class only; nothing here checks its type, and the field is transient.
     */
    public CwLiveConfig ui(Class fragmentClass) {
        this.fragmentClass = fragmentClass;
        return this;
    }

    public CwLiveConfig checkScreen(boolean checkScreen) {
        this.checkScreen = checkScreen;
        return this;
    }

    /**
     * 设置摄像头正反面
     */
    public CwLiveConfig facing(int facing) {
        // Stored as given; nothing limits it to particular values.
        this.facing = facing;
        return this;
    }

    /**
     * 设置运行时安全检测
     *
     * @param checkRuntimeEnvironment           false 将跳过运行时硬件安全检测
     * @param interceptUnsafeRuntimeEnvironment 是否拦截不安全的运行环境
     * @return chain
     */
    public CwLiveConfig checkRuntimeEnvironment(boolean checkRuntimeEnvironment, boolean interceptUnsafeRuntimeEnvironment) {
        this.checkRuntimeEnvironment = checkRuntimeEnvironment;
        this.interceptUnsafeRuntimeEnvironment = interceptUnsafeRuntimeEnvironment;
        return this;
    }

    /**
     * 设置日志保存路径
     *
     * @param saveLogoPath 日志保存路径
     */
    public CwLiveConfig saveLogoPath(String saveLogoPath) {
        this.saveLogoPath = saveLogoPath;
        return this;
    }

    /**
     * default 100
     */
    public CwLiveConfig imageCompressionRatio(int imageCompressionRatio) {
        this.imageCompressionRatio = imageCompressionRatio;
        return this;
    }

    public CwLiveConfig hiddenWatermask(String hiddenWatermask) {
        this.hiddenWatermask = hiddenWatermask;
        return this;
    }

    public CwLiveConfig bottomTipsString(String bottomTipsString) {
        this.bottomTipsString = bottomTipsString;
        return this;
    }

    public CwLiveConfig errorDialog(boolean displayErrorDialog) {
        // Passes the shared default list itself, so afterwards interceptErrorCode and
        // DEFAULT_INTERCEPT_ERROR_CODES are the same object.
        return errorDialog(displayErrorDialog, DEFAULT_INTERCEPT_ERROR_CODES);
    }

    /**
     * Filled by the static block below with seven codes from CwLiveCode.
     */
    private static final List<Integer> DEFAULT_INTERCEPT_ERROR_CODES = new ArrayList<>();

    static {
        DEFAULT_INTERCEPT_ERROR_CODES.add(CwLiveCode.NO_FACE);
        DEFAULT_INTERCEPT_ERROR_CODES.add(CwLiveCode.CHANGE_FACE);
        DEFAULT_INTERCEPT_ERROR_CODES.add(CwLiveCode.ACTION_NOT_STANDARD);
        DEFAULT_INTERCEPT_ERROR_CODES.add(CwLiveCode.OTHER_ATTACK);
        DEFAULT_INTERCEPT_ERROR_CODES.add(CwLiveCode.INIT_FAIL);
        DEFAULT_INTERCEPT_ERROR_CODES.add(CwLiveCode.HIJACK);
        DEFAULT_INTERCEPT_ERROR_CODES.add(CwLiveCode.RESTART_LIVE);
    }

    public CwLiveConfig errorDialog(boolean errorDialog, List<Integer> interceptErrorCode) {
        this.errorDialog = errorDialog;
        // Stores the given list reference without copying; clone is where it gets copied.
        this.interceptErrorCode = interceptErrorCode;
        return this;
    }


    public CwLiveConfig beauty(boolean beauty) {
        this.beauty = beauty;
        return this;
    }

    public CwLiveConfig beautyType(int beautyType) {
        this.beautyType = beautyType;
        return this;
    }

    public CwLiveConfig beautyLevel(int beautyLevel) {
        this.beautyLevel = beautyLevel;
        return this;
    }

    public CwLiveConfig recordVideo(boolean isRecordVideo) {
        this.recordVideo = isRecordVideo;
        return this;
    }

    public CwLiveConfig faceMissingMillisecond(int faceMissingMillisecond) {
        this.faceMissingMillisecond = faceMissingMillisecond;
        return this;
    }

    public int getRequestedOrientation() {
        return requestedOrientation;
    }

    /**
     * Builds a new config field by field rather than through Object.clone, so it needs no
     * Cloneable. Any field added to the class must also be copied here, or the copy gets that
     * field's default.
     */
    @Override
    public CwLiveConfig clone() {
        // The constructor runs all field initializers, including the reflective UI lookup and a
        // new DefaultEnc, before the lines below overwrite them.
        CwLiveConfig config = new CwLiveConfig();
        config.licence = this.licence;
        config.packageLicence = this.packageLicence;
        config.requestedOrientation = this.requestedOrientation;

        config.checkRuntimeEnvironment = this.checkRuntimeEnvironment;
        config.interceptUnsafeRuntimeEnvironment = this.interceptUnsafeRuntimeEnvironment;

        config.faceHackCount = this.faceHackCount;
        config.liveByFlashColors = this.liveByFlashColors;
        config.actionGroupCount = this.actionGroupCount;
        config.actionCount = this.actionCount;
        // A fresh list, so a shuffle in either config's getRandomActionList leaves the other's
        // order alone.
        config.actionList = new ArrayList<>(this.actionList);
        config.randomAction = this.randomAction;
        config.returnActionPic = this.returnActionPic;
        config.prepareStageTimeout = this.prepareStageTimeout;
        config.actionStageTimeout = this.actionStageTimeout;
        config.playSound = this.playSound;
        config.hackMode = this.hackMode;
        config.showReadyPage = this.showReadyPage;
        config.showSuccessResultPage = this.showSuccessResultPage;
        config.showFailResultPage = this.showFailResultPage;
        config.showFailRestartButton = this.showFailRestartButton;
        config.facing = this.facing;
        config.saveLogoPath = this.saveLogoPath;
        config.imageCompressionRatio = this.imageCompressionRatio;
        config.hiddenWatermask = this.hiddenWatermask;
        config.bottomTipsString = this.bottomTipsString;
        config.errorDialog = this.errorDialog;
        // Copying detaches the clone from the shared default list when the source still points at
        // it.
        config.interceptErrorCode = new ArrayList<>(this.interceptErrorCode);
        config.checkScreen = this.checkScreen;

        // Unqualified names read this instance's fields, the same as this.beauty.
        config.beauty = beauty;
        config.beautyType = beautyType;
        config.beautyLevel = beautyLevel;

        config.recordVideo = recordVideo;
        config.recordAudio = recordAudio;
        config.faceMissingMillisecond = faceMissingMillisecond;
        // 以下字段不参与序列化，直接复制引用
        config.fragmentClass = this.fragmentClass;
        config.faceTrackClass = this.faceTrackClass;
        config.faceParamsEnc = this.faceParamsEnc;
        config.frontLiveCallback = this.frontLiveCallback;
        config.resultCallBack = this.resultCallBack;
        config.frontDetectCallback = this.frontDetectCallback;
        config.resultPageCallback = this.resultPageCallback;
        config.faceStageCallback = this.faceStageCallback;
        config.cwBaseUiConfig = this.cwBaseUiConfig;
        return config;
    }

    public String getLicence() {
        return licence;
    }

    public String getPackageLicence() {
        return packageLicence;
    }

    @ActionCount
    public int getActionCount() {
        return actionCount;
    }

    @ActionCount
    public int getActionGroupCount() {
        return actionGroupCount;
    }

    /**
     * Returns the live list, not a copy; its order changes whenever getRandomActionList shuffles
     * in random mode.
     */
    public List<Integer> getActionList() {
        return actionList;
    }

    public int getHackMode() {
        return hackMode;
    }

    public int getPrepareStageTimeout() {
        return prepareStageTimeout;
    }

    public int getActionStageTimeout() {
        return actionStageTimeout;
    }

    public int getFaceHackCount() {
        return faceHackCount;
    }

    public boolean isLiveByFlashColors() {
        return liveByFlashColors;
    }

    public boolean isPlaySound() {
        return playSound;
    }

    public boolean isRandomAction() {
        return randomAction;
    }

    public boolean isShowFailRestartButton() {
        return showFailRestartButton;
    }


    public boolean isShowFailResultPage() {
        return showFailResultPage;
    }


    public boolean isShowSuccessResultPage() {
        return showSuccessResultPage;
    }

    public boolean isShowReadyPage() {
        return showReadyPage;
    }

    public String getSaveLogoPath() {
        return saveLogoPath;
    }

    public int getImageCompressionRatio() {
        return imageCompressionRatio;
    }

    public String getHiddenWatermask() {
        return hiddenWatermask;
    }

    public String getBottomTipsString() {
        return bottomTipsString;
    }

    public boolean isErrorDialog() {
        return errorDialog;
    }

    /**
     * Also the live list, which may be the shared static default.
     */
    public List<Integer> getInterceptErrorCode() {
        return interceptErrorCode;
    }

    public boolean isCheckScreen() {
        return checkScreen;
    }

    public boolean isBeauty() {
        return beauty;
    }

    public int getBeautyType() {
        return beautyType;
    }

    public int getBeautyLevel() {
        return beautyLevel;
    }

    public boolean isRecordAudio() {
        return recordAudio;
    }

    public boolean isRecordVideo() {
        return recordVideo;
    }

    public int getFaceMissingMillisecond() {
        return faceMissingMillisecond;
    }

    public boolean isReturnActionPic() {
        return returnActionPic;
    }

    /**
     * 生成本次检测的动作序列，首位固定为 1，随机模式下保证两组动作（2/4 与 16/8）在列表中都有出现
     */
    public List<Integer> getRandomActionList() {
        // A null list becomes an immutable empty list, which then takes the early return below and
        // is never shuffled.
        if (actionList == null) {
            actionList = Collections.emptyList();
        }
        List<Integer> actions = null;
        // With no count or no actions, the sequence is just [1].
        if (actionCount == 0 || actionList.isEmpty()) {
            actions = new ArrayList<>(8);
            actions.add(0, 1);
            return actions;
        }
        // Written back to the field, so getActionCount and later calls see the capped value; for
        // example, a count of 3 with a two-item list leaves 2.
        actionCount = Math.min(actionList.size(), actionCount);
        if (!isRandomAction()) {
            actions = new ArrayList<>(8);
            actions.add(0, 1);
            // Non-random mode keeps the stored order: a fresh default config with count 3 gives
            // [1, 16, 8, 2].
            actions.addAll(actionList.subList(0, actionCount));
        } else {
            boolean actionsOk = false;
            // Only counts from 2 to 4 take the mixing loops; a count of 1, or one above 4, gets a
            // single plain shuffle in the else branch.
            if (1 < actionCount && actionCount <= 4) {
                // Checked on the whole list, so each loop below is entered only when its target
                // can be met, and it ends once a shuffle hits that target.
                boolean hasEye = actionList.contains(2) || actionList.contains(4);
                boolean hasHead = actionList.contains(16) || actionList.contains(8);
                if (hasEye && hasHead) {
                    // Retries whole shuffles until the first actionCount items hold one entry from
                    // each pair. With the default list, a count of 3 always succeeds on the first
                    // try. A count of 2 fails when it draws 16 and 8 or 2 and 4, which is 2 of the
                    // 6 possible pairs, so each try succeeds with chance 2/3.
                    while (!actionsOk) {
                        // Shuffles actionList in place, so its new order persists in the field and
                        // in any caller's list passed to actionList.
                        Collections.shuffle(actionList);
                        // Copied out of the subList view, because inserting the leading 1 into a
                        // view would write through into actionList.
                        actions = new ArrayList<>(actionList.subList(0, actionCount));
                        if ((actions.contains(2) || actions.contains(4))
                                && (actions.contains(16) || actions.contains(8))) {
                            actionsOk = true;
                        }
                    }
                } else if (hasEye) {
                    while (!actionsOk) {
                        Collections.shuffle(actionList);
                        actions = new ArrayList<>(actionList.subList(0, actionCount));
                        if (actions.contains(2) || actions.contains(4)) {
                            actionsOk = true;
                        }
                    }
                } else if (hasHead) {
                    while (!actionsOk) {
                        Collections.shuffle(actionList);
                        actions = new ArrayList<>(actionList.subList(0, actionCount));
                        if (actions.contains(16) || actions.contains(8)) {
                            actionsOk = true;
                        }
                    }
                } else {
                    // Neither pair is present, so any pick is accepted.
                    Collections.shuffle(actionList);
                    actions = new ArrayList<>(actionList.subList(0, actionCount));
                }
            } else {
                Collections.shuffle(actionList);
                actions = new ArrayList<>(actionList.subList(0, actionCount));
            }
            if (actions == null) {
                actions = new ArrayList<>();
            }
            // Every random result also starts with 1, so its size is the capped actionCount plus
            // one.
            actions.add(0, 1);
        }
        return actions;
    }

    public int getFacing() {
        return facing;
    }

    public boolean isCheckRuntimeEnvironment() {
        return checkRuntimeEnvironment;
    }

    public boolean isInterceptUnsafeRuntimeEnvironment() {
        return interceptUnsafeRuntimeEnvironment;
    }

    public Class getFragmentClass() {
        return fragmentClass;
    }

    /**
     * Check if frontHack is enable.
     *
     * @return true for enable, otherwise not
     */
    public boolean isFrontHack() {
        // Only hackMode 1 counts, so the default of 2 returns false.
        return getHackMode() == 1;
    }

    public static void setFaceResult(Context context, int faceResult) {
        // A static forwarder to Builder.setFaceResult with the same arguments.
        Builder.setFaceResult(context, faceResult);
    }


    public void startActivty(Context context, Class serviceClass) {
        // Hands this config object itself, not a clone, to Builder.startLiveActivty.
        Builder.startLiveActivty(context, this, serviceClass);
    }

    /**
     * Both annotations here are source-retention markers with no members: they place no limit on
     * values and are gone after compilation.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface HackMode {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ActionCount {
    }

    @Override
    public String toString() {
        // Builds a log string from a subset of the settings; the callbacks, UI and beauty options
        // are not included.
        return "CwLiveConfig{" +
                "licence='" + licence + '\'' +
                ", faceHackCount=" + faceHackCount +
                ", isLiveByFlashColors=" + liveByFlashColors +
                ", actionCount=" + actionCount +
                ", actionList=" + actionList +
                ", randomAction=" + randomAction +
                ", returnActionPic=" + returnActionPic +
                ", prepareStageTimeout=" + prepareStageTimeout +
                ", actionStageTimeout=" + actionStageTimeout +
                ", playSound=" + playSound +
                ", hackMode=" + hackMode +
                ", showReadyPage=" + showReadyPage +
                ", showResultPage=" + showSuccessResultPage +
                ", showFailResultPage=" + showFailResultPage +
                ", facing=" + facing +
                ", saveLogoPath='" + saveLogoPath + '\'' +
                ", imageCompressionRatio=" + imageCompressionRatio +
                '}';
    }
}
