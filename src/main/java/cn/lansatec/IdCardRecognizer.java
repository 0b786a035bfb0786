/*
 * Holds one native IdCardApi handle and reads identity-card fields from a captured CardInfo.
 * createHandle copies the model assets and opens the handle, recognizeIdCard uses the stored
 * handle, and destroyHandle releases it and drops the listener. Errors go to the optional
 * CardListener tagged with source 3.
 */
package cn.lansatec;

import android.content.Context;

import cn.lansatec.sdk.entity.ocr.CardInfo;
import cn.lansatec.sdk.entity.ocr.IdCardInfo;
import cn.lansatec.util.assets.AssetsUtil;
import lansatec.ocr.api.IdCardApi;

import java.io.File;

public class IdCardRecognizer {
  private final static String MODEL_DIR = "id_card_models";
  private static final int INVALID_HANDLE = -1;

  /**
   * Zero means no open handle; each public operation except getVersion checks it first.
   */
  private long handle = 0;
  private CardListener listener;

  public IdCardRecognizer() {
  }

  /**
   * 错误码回调
   */
  private void reportError(int code, String func, String reason) {
    if (listener != null) {
      listener.onError(3, code, func, reason);
    }
  }

  /**
   * 初始化句柄
   *
   * @param cxt  上下文对象
   * @param lic  授权文件
   * @param name 授权文件名称
   * @return 初始化结果
   */
  public int createHandle(Context cxt, String lic, String name) {

    String path = cxt.getFilesDir().getAbsolutePath() + File.separator;
    AssetsUtil.copyAsset(cxt, MODEL_DIR, path);

    // Releasing an existing handle also clears the listener, so a create failure below goes
    // unreported unless the listener is set again.
    if (0 != handle) {
      destroyHandle();
    }

    int errCode;
    HandleHolder idHolder = new HandleHolder();

    errCode = IdCardApi.getInstance().createHandle(idHolder, lic, cxt.getPackageName(), name, path
        + MODEL_DIR);

    if (0 != errCode) {
      reportError(errCode, "cwCreateHandle", "createIdCardRecog");
    } else {
      handle = idHolder.getHandle();
      // A successful create call that leaves a zero handle is reported to the caller as
      // INVALID_HANDLE (-1).
      errCode = (0 == handle) ? INVALID_HANDLE : 0;
    }

    return errCode;
  }

  /**
   * 识别身份证信息
   *
   * @param cardInfo  待识别卡证信息
   * @return IdCardInfo 身份证信息
   */
  public IdCardInfo recognizeIdCard(CardInfo cardInfo) {
    IdCardInfo idCardInfo = null;
    int errCode = 0;
    if (0 == handle) {
      reportError(INVALID_HANDLE, "cwRecogBacnkCard", "NULL");
    } else {

      HandleHolder idHolder = new HandleHolder();
      idHolder.setHandle(handle);

      IdCardData idCardData = new IdCardData();
      // The timeout is fixed at 1, in the same argument position IdCardWorker fills with its
      // timeout. The side is 0 only for card type 0, and any other type, including 2, is sent as
      // 1.
      errCode = IdCardApi.getInstance().recogIdCard(idHolder, cardInfo.getCardData(), cardInfo.getCardWidth()
          , cardInfo.getCardHeight(), 1, cardInfo.getCardType() == 0 ? 0 : 1, idCardData);
      if (0 == errCode) {
        idCardInfo = new IdCardInfo(idCardData, errCode);
      } else {
        reportError(errCode, "cwRecogIdCard", "recogIdCard");
      }
    }
    return idCardInfo;
  }

  /**
   * 读取版本信息
   */
  public String getVersion() {
    String version = "";
    StringBuilder builder = new StringBuilder();
    // The builder text is used only when readVersion returns 0; otherwise the version is an empty
    // string.
    if (0 == IdCardApi.getInstance().readVersion(builder)) {
      version = builder.toString();
    }

    return version;
  }

  public void setListener(CardListener observer) {
    listener = observer;
  }

  /**
   * 关闭句柄及销毁资源
   *
   * @return boolean
   */
  public boolean destroyHandle() {
    boolean result = false;

    if (0 == handle) {
      reportError(INVALID_HANDLE, "cwDestroyHandle", "NULL");
    } else {

      HandleHolder idHolder = new HandleHolder();
      idHolder.setHandle(handle);

      // The handle is zeroed whether or not release succeeds.
      if (0 == IdCardApi.getInstance().release(idHolder)) {
        result = true;
      }
      handle = 0;
      this.setListener(null);
    }

    return result;
  }

  public final long getHandle() {
    return handle;
  }
}
