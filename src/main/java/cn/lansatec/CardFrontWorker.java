/*
 * Decides, frame by frame, whether a detected card image is good enough to hand on for
 * recognition. Each call runs CardFrontApi detection, reports the quality score to the listener
 * and compares it with per-type limits in CardThresholds: the bank limits for type 2, idFront for
 * 0 and idBack for 1. Frames below the reset score empty both caches. Frames below the cache score
 * are held in a mid or low cache that keeps the best frame until a count is reached, and higher
 * frames are returned at once. Caches and counters persist across calls, so one instance follows a
 * single stream of frames.
 */
package cn.lansatec;

import cn.lansatec.util.LoggerUtil;
import lansatec.ocr.api.CardFrontApi;

import java.io.ByteArrayOutputStream;

/**
 * <pre>
 *     description : 正面截帧
 * </pre>
 */
public class CardFrontWorker implements CardRecognizer {
  final String TAG = "WorkCardFront";

  /**
   * Each cache holds the best frame since its last clear, and its count is the number of frames
   * added to it; both survive between recognize calls.
   */
  CardResult midCache = null;
  CardResult lowCache = null;
  int midCount = 0;
  int lowCount = 0;
  ScoreListener listener = null;

  @Override
  public Object recognize(long hd, byte[] imageData, int imageWidth, int imageHeight,
                          int top, int left, int right, int bottom, int step, int cardType) {

    HandleHolder idHolder = new HandleHolder();
    idHolder.setHandle(hd);
    if (0 == idHolder.getHandle()) {
      LoggerUtil.e(TAG, "failed：没有句柄");
      return null;
    }

    CaptureCallback back = new CaptureCallback(cardType);
    CardFrontApi.getInstance().setCardType(idHolder, back);

    QualityCallback callback = new QualityCallback();

    ByteArrayOutputStream card = new ByteArrayOutputStream();
    IntHolder width = new IntHolder();
    IntHolder height = new IntHolder();

    ByteArrayOutputStream face = new ByteArrayOutputStream();
    IntHolder fwidth = new IntHolder();
    IntHolder fheight = new IntHolder();

    int errCode;
    try {
      errCode = CardFrontApi.getInstance().detectCard(idHolder, imageData, imageWidth, imageHeight,
          top, left, right, bottom, step, card, width, height
          , callback, face, fwidth, fheight);
    } catch (Exception e) {
      errCode = -1;
      LoggerUtil.e(TAG, "" + e.getMessage());
      e.printStackTrace();
    }

    // A detection failure returns the error code boxed as an Integer, so callers must tell it
    // apart from a CardResult and from null; the caches are left as they were.
    if (0 != errCode) {
      LoggerUtil.i(TAG, String.format("errCode = %d", errCode));
      return errCode;
    }

    float frameScore = callback.score;
    LoggerUtil.i(TAG, String.format("score = %.2f", frameScore));
    if (null != listener) {
      listener.onScore(frameScore);
    }

    // 分数过低时清空缓存并放弃本帧
    if (2 == cardType) {

      if (frameScore < CardThresholds.bankResetScore) {
        clearMidCache();
        clearLowCache();

        LoggerUtil.e(TAG, String.format("重置发现分数 = %.2f", frameScore));
        return null;
      }
    } else if (0 == cardType) {

      if (frameScore < CardThresholds.idFrontResetScore) {
        clearMidCache();
        clearLowCache();

        LoggerUtil.e(TAG, String.format("重置发现分数 = %.2f", frameScore));
        return null;
      }
    } else if (1 == cardType) {

      if (frameScore < CardThresholds.idBackResetScore) {
        clearMidCache();
        clearLowCache();

        LoggerUtil.e(TAG, String.format("重置发现分数 = %.2f", frameScore));
        return null;
      }
    }

    // A card type other than 0, 1 or 2 skips both the reset check and caching, and its frame is
    // returned directly when the image is non-empty.
    if (card.size() <= 0) {
      LoggerUtil.e(TAG, "failed：身份图像数据异常");
      return null;
    }
    CardResult cardResult = new CardResult(cardType, callback.score, card.toByteArray(), width.value, height.value
        , face.toByteArray(), fwidth.value, fheight.value);

    if (2 == cardType) {
      // Bank caching only runs when a required count exceeds 1; otherwise any frame that passed
      // the reset check is returned immediately.
      if (CardThresholds.bankLowCacheCount > 1 || CardThresholds.bankMidCacheCount > 1) {
        // Frames at or above bankCacheScore bypass the caches and are returned straight away, with
        // both caches cleared at the end.
        if (frameScore < CardThresholds.bankCacheScore) {
          // For example, with bankMidCacheScore 0.7 and bankCacheScore 0.9, a 0.8 frame goes to
          // the mid cache and a 0.6 frame to the low cache.
          if (CardThresholds.bankMidCacheScore <= frameScore && frameScore < CardThresholds.bankCacheScore) {
            addToMidCache(cardResult);
            LoggerUtil.i(TAG, "已缓存中层");
          } else {
            // A low frame resets the mid tier, so the mid count only reaches its target over an
            // unbroken run of mid frames; mid frames leave the low cache alone.
            clearMidCache();
            addToLowCache(cardResult);
            LoggerUtil.i(TAG, "已缓存低层");
          }

          LoggerUtil.i(TAG, String.format("当前低层缓存数=%d 中层缓存数=%d", lowCount
              , midCount));

          if (null != listener) {
            // Progress is reported as the larger of the two counts.
            int frameCount = Math.max(lowCount, midCount);
            listener.onFrameCount(frameCount, frameScore);
          }

          cardResult = null;
          // The mid tier is checked first so it wins when both are full; the frame returned is the
          // best cached one, not necessarily the current frame.
          if (midCount >= CardThresholds.bankMidCacheCount) {
            cardResult = midCache;
            LoggerUtil.i(TAG, "使用中层缓存");
          } else if (lowCount >= CardThresholds.bankLowCacheCount) {
            cardResult = lowCache;
            LoggerUtil.i(TAG, "使用低层缓存");
          }

          if (cardResult == null) {
            LoggerUtil.i(TAG, "未匹配缓存");
            return null;
          } else {
            LoggerUtil.i(TAG, String.format("选择分数 = %.2f", cardResult.getScore()));
          }
        }
      }

    } else if (0 == cardType || 1 == cardType) {
      // Identity types use only the low cache, with a single count and score limit.
      if (CardThresholds.idCacheCount > 1) {
        if (frameScore < CardThresholds.idCacheScore) {
          addToLowCache(cardResult);
          LoggerUtil.i(TAG, String.format("当前缓存数=%d", lowCount));

          if (null != listener) {
            listener.onFrameCount(lowCount, frameScore);
          }

          // For example, with idCacheCount 3, the first two cached frames return null and the
          // third returns the best of the three.
          if (lowCount >= CardThresholds.idCacheCount) {
            cardResult = lowCache;
            LoggerUtil.i(TAG, String.format("选择分数 = %.2f", cardResult.getScore()));
          } else {
            LoggerUtil.i(TAG, "已缓存");
            return null;
          }
        }
      }
    }

    // Every returned frame clears both tiers, so the next card starts counting from zero.
    clearMidCache();
    clearLowCache();
    LoggerUtil.i(TAG, "end " + cardResult.getScore());
    return cardResult;
  }

  protected void clearMidCache() {
    midCache = null;
    midCount = 0;
  }

  /**
   * Every added frame raises the count, but only one result is held: the best-scoring one.
   */
  protected void addToMidCache(CardResult result) {
    midCount++;
    if (null == midCache) {
      midCache = result;
    } else {

      // Only a strictly higher score replaces the held frame, so on a tie the earlier frame stays.
      if (midCache.getScore() < result.getScore()) {
        midCache = result;
      }
    }
  }

  protected void clearLowCache() {
    lowCache = null;
    lowCount = 0;
  }

  /**
   * Same policy as addToMidCache, applied to the low tier.
   */
  protected void addToLowCache(CardResult result) {
    lowCount++;
    if (null == lowCache) {
      lowCache = result;
    } else {

      if (lowCache.getScore() < result.getScore()) {
        lowCache = result;
      }
    }
  }

  @Override
  public void setListener(ScoreListener listener) {
    this.listener = listener;
  }
}
