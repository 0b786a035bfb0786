/*
 * Runs identity-card recognition on one captured frame through IdCardApi and returns the filled
 * IdCardData, or null. Null comes back for a null frame, a zero handle, a native error or a failed
 * field check. The listener's onStart, if set, fires just before the native call.
 */
package cn.lansatec;

import android.text.TextUtils;

import cn.lansatec.util.Logs;
import lansatec.ocr.api.IdCardApi;

/**
 * <pre>
 *     description : 身份证识别worker
 * </pre>
 */
public class IdCardWorker implements CardWorker {

  final String TAG = IdCardWorker.class.getSimpleName();
  WorkStartListener listener = null;

  @Override
  public RecognizeResult recognize(long h, CardResult cardResult, int timeout) {

    IdCardData recogCard = null;
    if (null == cardResult) {
      Logs.W("doWork", "失败：检测未通过");
    } else {
      HandleHolder idHolder = new HandleHolder();
      idHolder.setHandle(h);
      if (0 == idHolder.getHandle()) {
        Logs.E(TAG, "failed：没有句柄");
      } else {

        if (null != listener) {
          listener.onStart();
        }

        recogCard = new IdCardData();

        // The frame's card type is passed straight through as the side argument, with no mapping.
        int errCode = IdCardApi.getInstance().recogIdCard(idHolder, cardResult.getCardData(),
            cardResult.getCardWidth(), cardResult.getCardHeight(), timeout, cardResult.getCardType(), recogCard);

        if (0 != errCode) {
          Logs.W("doWork", "失败：身份证信息识别");
          recogCard = null;
        } else {

          boolean checkPassed;

          // Type 0 is accepted with no field check. Type 1 needs the issuing authority and both
          // validity dates. Any other type is rejected even after a successful native call.
          if (0 == cardResult.getCardType()) {
            checkPassed = true;
          } else if (1 == cardResult.getCardType()) {
            checkPassed = !TextUtils.isEmpty(recogCard.issuingAuthority) &&
                !TextUtils.isEmpty(recogCard.validFrom) &&
                !TextUtils.isEmpty(recogCard.validTo);
          } else {
            checkPassed = false;
          }

          if (!checkPassed) {
            Logs.W("doWork", "失败：字段信息不完整");
            recogCard = null;
          }
        }
      }
    }

    return recogCard;
  }

  @Override
  public void setListener(WorkStartListener listener) {
    this.listener = listener;
  }
}
