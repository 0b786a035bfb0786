/*
 * Owns one native card-detection handle from CardFrontApi. createHandle copies the model assets
 * into the app files directory and opens the handle, captureCard runs detection on one frame and
 * packs the cropped card and face images into a CardInfo, and destroyHandle releases the handle.
 * Errors go to the optional CardListener tagged with source 2. destroyHandle also clears the
 * listener, so it must be set again after a handle is re-created.
 */
package cn.lansatec;

import android.content.Context;

import cn.lansatec.sdk.entity.ocr.CardInfo;
import cn.lansatec.util.assets.AssetsUtil;
import lansatec.ocr.api.CardFrontApi;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class CardCapture {

  public static final String MODEL_DIR = "card_capture_models";
  private static final int INVALID_HANDLE = -1;

  /**
   * Zero means no open handle; volatile so a value written by createHandle or destroyHandle is
   * seen by threads calling getHandle.
   */
  private volatile long handle = 0;
  private CardListener listener;

  public CardCapture() {
  }

  /**
   * 错误码回调
   */
  private void reportError(int code, String func, String reason) {
    if (listener != null) {
      listener.onError(2, code, func, reason);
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
    // Models are copied first because the native create call receives path + MODEL_DIR as its
    // model directory.
    AssetsUtil.copyAsset(cxt, MODEL_DIR, path);

    // Releasing the old handle also nulls the listener, so a failure in the create call below is
    // not reported unless setListener is called again afterwards.
    if (0 != handle) {
      destroyHandle();
    }
    int errCode;

    HandleHolder idHolder = new HandleHolder();

    errCode = CardFrontApi.getInstance().createHandle(idHolder, lic, cxt.getPackageName(), name, path
        + MODEL_DIR);

    if (0 != errCode) {
      reportError(errCode, "cwCreateHandle", "cwCreateHandle");
    } else {
      handle = idHolder.getHandle();
      // A create call that reports success but yields a zero handle is turned into INVALID_HANDLE
      // (-1), so a return of 0 always means a non-zero handle is stored.
      errCode = (0 == this.handle) ? INVALID_HANDLE : 0;
    }

    return errCode;
  }

  /**
   * 检测卡证并获取照片帧
   *
   * @param handle                   句柄
   * @param imageData                原始图片数据
   * @param imageWidth               原始图片宽度
   * @param imageHeight              原始图片高度
   * @param top                      截取区域上边界
   * @param left                     截取区域左边界
   * @param right                    截取区域右边界
   * @param bottom                   截取区域下边界
   * @param step                     检测步长
   * @param cardType                 卡证类型
   * @return CardInfo                卡证信息
   */
  public CardInfo captureCard(long handle, byte[] imageData, int imageWidth, int imageHeight,
                              int top, int left, int right, int bottom,
                              int step, int cardType) {
    CardInfo cardInfo = null;
    int errCode = 0;
    // Checks the handle argument, not the field, so callers normally pass getHandle(); a zero
    // handle gives a null result plus an error report.
    if (0 == handle) {
      reportError(INVALID_HANDLE, "cwCaptureCard", "NULL");
    } else {
      HandleHolder idHolder = new HandleHolder();
      idHolder.setHandle(handle);

      CaptureCallback back = new CaptureCallback(cardType);
      CardFrontApi.getInstance().setCardType(idHolder, back);

      QualityCallback callback = new QualityCallback();

      // These buffers and IntHolders are filled by detectCard with the cropped card image, the
      // face image and their sizes.
      ByteArrayOutputStream card = new ByteArrayOutputStream();
      IntHolder width = new IntHolder();
      IntHolder height = new IntHolder();

      ByteArrayOutputStream face = new ByteArrayOutputStream();
      IntHolder fwidth = new IntHolder();
      IntHolder fheight = new IntHolder();

      try {
        errCode = CardFrontApi.getInstance().detectCard(idHolder, imageData, imageWidth, imageHeight,
            top, left, right, bottom, step, card, width, height, callback,
            face, fwidth, fheight);
      } catch (Exception e) {
        // Exceptions are mapped to -1 so they take the same null-result path as a native error
        // code; detection failures are not sent to the listener.
        errCode = -1;
        e.printStackTrace();
      }

      if (0 == errCode) {
        cardInfo = new CardInfo(cardType, errCode, callback.getScore(), card.toByteArray(), width.getValue(),
            height.getValue(), face.toByteArray(), fwidth.getValue(), fheight.getValue());
      }
    }
    return cardInfo;
  }

  /**
   * 读取版本信息
   */
  public String getVersion() {
    StringBuilder builder = new StringBuilder();
    // The return code of readVersion is ignored, so a failed read returns whatever the builder
    // holds, possibly an empty string.
    CardFrontApi.getInstance().readVersion(builder);
    return builder.toString();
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

      // The handle is zeroed even when release returns non-zero, so a false result still leaves
      // this object without a handle.
      if (0 == CardFrontApi.getInstance().release(idHolder)) {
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
