/*
 * Defines the integer result codes that a liveness check reports, and turns any code into a
 * Chinese message for display or logging. SUCCESS stands alone at 618, and every other code sits
 * in the unbroken run from 700 to 730. In that run, 700 to 719 are outcomes and errors, 720 to 722
 * record what the user chose on a result page, and 723 to 730 describe where the face sits in the
 * frame. getMessageByCode is the single lookup and keeps no state.
 */
package cn.lansatec.libproject.code;

/**
 * 活体检测的反馈码
 */
public class CwLiveCode {
    /**
     * 活体检测成功
     */
    public static final int SUCCESS = 618;
    /**
     * 没有人脸
     */
    public static final int NO_FACE = 700;
    /**
     * 人脸太多
     */
    public static final int MULTIPLE_FACE = 701;
    /**
     * 变人了
     */
    public static final int CHANGE_FACE = 702;
    /**
     * 检测超时
     */
    public static final int TIME_OUT = 703;
    /**
     * 非标准动作
     */
    public static final int ACTION_NOT_STANDARD = 704;
    /**
     * 重新进行检测,ps:检测过程中锁屏或退出后台
     */
    public static final int RESTART_LIVE = 705;
    /**
     * 活体验证失败
     */
    public static final int FAIL = 706;
    /**
     * 相机不安全
     */
    public static final int HIJACK = 707;
    /**
     * 其他攻击
     */
    public static final int OTHER_ATTACK = 708;
    /**
     * 不安全的运行环境
     */
    public static final int UNSAFE_ENVIRONMENT = 709;
    /**
     * 没有相机权限
     */
    public static final int NOT_CAMERA_PERMISSION = 710;
    /**
     * 启动检测被用户主动取消
     */
    public static final int LIVE_START_CANCEL = 711;
    /**
     * 用户主动取消检测
     */
    public static final int LIVE_CANCEL = 712;
    /**
     * 网络错误
     */
    public static final int NETWORK_ERR = 713;
    /**
     * sdk 初始化失败
     */
    public static final int INIT_FAIL = 714;
    /**
     * sdk initModel fail
     */
    public static final int LIVE_INIT_MODEL_FAIL = 715;
    /**
     * sdk live init other fail
     */
    public static final int LIVE_INIT_OTHER_FAIL = 716;
    /**
     * UI NOT support 不支持UI部分
     */
    public static final int UI_NOT_SUPPORT = 717;
    /**
     * packageName auth error 使用SDK的应用包名没有被授权
     */
    public static final int PACKAGE_NAME_NOT_SUPPORT = 718;
    /**
     * 攻击
     */
    public static final int FACE_ATTACK = 719;
    /**
     * 失败页面重试
     */
    public static final int FAIL_RESULT_PAGE_RESTART = 720;
    /**
     * 失败页面退出
     */
    public static final int FAIL_RESULT_PAGE_EXIT = 721;
    /**
     * 成功页面退出
     */
    public static final int SUCCESS_RESULT_PAGE_EXIT = 722;
    /**
     * 人脸偏小
     */
    public static final int FACE_STAGE_SMALL = 723;
    /**
     * 人脸偏大
     */
    public static final int FACE_STAGE_BIG = 724;
    /**
     * 人脸偏左
     */
    public static final int FACE_STAGE_LEFT = 725;
    /**
     * 人脸偏上
     */
    public static final int FACE_STAGE_TOP = 726;
    /**
     * 人脸偏右
     */
    public static final int FACE_STAGE_RIGHT = 727;
    /**
     * 人脸偏下
     */
    public static final int FACE_STAGE_BOTTOM = 728;
    /**
     * 人脸晃动
     */
    public static final int FACE_STAGE_SHAKE = 729;
    /**
     * 人脸居中
     */
    public static final int FACE_STAGE_CENTER = 730;


    /**
     * Maps a code to its fixed message with one case per constant, so a new constant needs a
     * matching case here or it falls into the default text. It returns a non-null string for every
     * int: for example, getMessageByCode(702) yields the changed-person text, and
     * getMessageByCode(999) yields the unknown-error prefix followed by 999.
     */
    public static String getMessageByCode(int code) {
        String msg;
        // Each case label is a compile-time constant from this class, which a Java switch
        // requires. The trailing numbers only echo each constant's value and must be updated if a
        // value changes.
        switch (code) {
            case SUCCESS://618
                msg = "活体检测成功";
                break;
            case NO_FACE://700
                msg = "没有检测到人脸";
                break;
            case MULTIPLE_FACE://701
                msg = "检测到多个人";
                break;
            case CHANGE_FACE://702
                msg = "检测到换人";
                break;
            case TIME_OUT://703
                msg = "检测超时";
                break;
            case ACTION_NOT_STANDARD://704
                msg = "检测到做了要求以外的其他动作";
                break;
            // The text for RESTART_LIVE names its cause, a screen lock or a move to the
            // background, rather than the restart itself.
            case RESTART_LIVE://705
                msg = "检测过程中锁屏或退出后台";
                break;
            case FAIL://706
                msg = "活体验证失败";
                break;
            case HIJACK://707
                msg = "设备相机不安全";
                break;
            case OTHER_ATTACK://708
                msg = "其他攻击";
                break;
            case UNSAFE_ENVIRONMENT://709
                msg = "设备存在安全隐患";
                break;
            case NOT_CAMERA_PERMISSION://710
                msg = "没有相机权限";
                break;
            // 711 and 712 both mean the user cancelled; the messages tell a cancel on the guide
            // page apart from one on the live detection page.
            case LIVE_START_CANCEL://711
                msg = "引导页面用户主动取消检测";
                break;
            case LIVE_CANCEL://712
                msg = "活体页面用户主动取消检测";
                break;
            case NETWORK_ERR://713
                msg = "网络请求错误";
                break;
            case INIT_FAIL://714
                msg = "SDK初始化失败";
                break;
            case LIVE_INIT_MODEL_FAIL://715
                msg = "SDK模型文件加载失败";
                break;
            case LIVE_INIT_OTHER_FAIL://716
                msg = "SDK初始化其他失败";
                break;
            case UI_NOT_SUPPORT://717
                msg = "UI不被支持";
                break;
            case PACKAGE_NAME_NOT_SUPPORT://718
                msg = "包名未授权";
                break;
            case FACE_ATTACK://719
                msg = "检测到攻击";
                break;
            // 720 to 722 are page actions rather than errors, yet they resolve through this same
            // lookup.
            case FAIL_RESULT_PAGE_RESTART://720
                msg = "失败页面重试";
                break;
            case FAIL_RESULT_PAGE_EXIT://721
                msg = "失败页面退出";
                break;
            case SUCCESS_RESULT_PAGE_EXIT://722
                msg = "成功页面退出";
                break;
            // 723 to 730 are face position prompts, and 730 reports a centered face rather than a
            // fault.
            case FACE_STAGE_SMALL://723
                msg = "人脸偏小";
                break;
            case FACE_STAGE_BIG://724
                msg = "人脸偏大";
                break;
            case FACE_STAGE_LEFT://725
                msg = "人脸偏左";
                break;
            case FACE_STAGE_TOP://726
                msg = "人脸偏上";
                break;
            case FACE_STAGE_RIGHT://727
                msg = "人脸偏右";
                break;
            case FACE_STAGE_BOTTOM://728
                msg = "人脸偏下";
                break;
            case FACE_STAGE_SHAKE://729
                msg = "人脸晃动";
                break;
            case FACE_STAGE_CENTER://730
                msg = "人脸已经居中";
                break;
            // Any value without a case, including 0 and negatives, lands here, and the number is
            // kept in the text so the raw code is not lost.
            default:
                msg = "未知错误:"+code;
                break;
        }
        return msg;
    }
}
