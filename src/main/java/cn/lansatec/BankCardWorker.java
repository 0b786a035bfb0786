/*
 * Runs bank card field recognition on one captured card frame through the native BankCardApi and
 * returns the filled BankCardData, or null. Null is returned for a null frame, a zero handle or a
 * non-zero native error code. It is also returned when any of the four checked fields is empty.
 * The listener's onStart, if set, fires just before the native call.
 */
package cn.lansatec;

import android.text.TextUtils;

import cn.lansatec.util.Logs;
import lansatec.ocr.api.BankCardApi;

/**
 * <pre>
 *     description : 银行卡识别worker
 * </pre>
 */
public class BankCardWorker implements CardWorker {

  final String TAG = BankCardWorker.class.getSimpleName();
  WorkStartListener listener = null;

  @Override
  public RecognizeResult recognize(long h, CardResult cardResult, int timeout) {

    BankCardData recogCard = null;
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

        recogCard = new BankCardData();

        int errCode = BankCardApi.getInstance().recogBankCard(idHolder, cardResult.getCardData(),
            cardResult.getCardWidth(), cardResult.getCardHeight(), timeout, recogCard);

        if (0 != errCode) {
          Logs.W("doWork", "失败：银行卡信息识别");
          recogCard = null;
        } else {

          // All four fields must be non-empty, so a frame whose card number was read but whose
          // bank name came back empty still yields null.
          boolean checkPassed = !TextUtils.isEmpty(recogCard.cardNumber) &&
              !TextUtils.isEmpty(recogCard.cardName) &&
              !TextUtils.isEmpty(recogCard.cardCategory) &&
              !TextUtils.isEmpty(recogCard.bankName);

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
