/*
 * Holds one captured card frame: its card type, its quality score, the cropped card image bytes
 * with their size and the face image bytes with their size. The constructor stores the arrays as
 * passed, without copying them. ScoreComparator orders results by ascending score and treats
 * scores within 0.001 of each other as equal.
 */
package cn.lansatec;

import java.io.Serializable;
import java.util.Comparator;

/**
 * 卡证数据
 */
public class CardResult implements Serializable {
  protected int cardType;
  protected float score;

  protected byte[] cardData;
  protected int cardWidth;
  protected int cardHeight;

  protected byte[] faceData;
  protected int faceWidth;
  protected int faceHeight;

  public CardResult(int cardType, float cardScore, byte[] cardData, int cardWidth
      , int cardHeight, byte[] faceData, int faceWidth, int faceHeight) {
    this.cardType = cardType;
    this.score = cardScore;
    this.cardData = cardData;
    this.cardWidth = cardWidth;
    this.cardHeight = cardHeight;
    this.faceData = faceData;
    this.faceWidth = faceWidth;
    this.faceHeight = faceHeight;
  }

  public int getCardType() {
    return cardType;
  }

  public int getCardHeight() {
    return cardHeight;
  }

  public byte[] getCardData() {
    return cardData;
  }

  public int getCardWidth() {
    return cardWidth;
  }

  public int getFaceHeight() {
    return faceHeight;
  }

  public byte[] getFaceData() {
    return faceData;
  }

  public int getFaceWidth() {
    return faceWidth;
  }

  public float getScore() {
    return score;
  }

  public static class ScoreComparator implements Comparator<CardResult> {

    @Override
    public int compare(CardResult cardResult1, CardResult cardResult2) {

      float a = cardResult1.score;
      float b = cardResult2.score;
      float c = a - b;
      double d = 0.001;

      // For example, 0.8500 against 0.8508 differs by 0.0008 and compares as 0, while 0.85 against
      // 0.80 returns 1.
      if (Math.abs(c) <= d) {
        return 0;
      } else if (c < 0) {
        return -1;
      } else {
        return 1;
      }
    }
  }
}
