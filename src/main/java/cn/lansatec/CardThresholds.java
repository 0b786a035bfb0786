package cn.lansatec;

/**
 * Scores and counts that CardFrontWorker uses to drop, cache or hand on a card frame: frames below
 * the reset score are dropped, frames at or above the cache score go on at once, the others are
 * cached until the count is reached. A count of 1 or less turns caching off.
 */
public class CardThresholds {
    public static float bankResetScore = 0.3f;
    public static float idFrontResetScore = 0.3f;
    public static float idBackResetScore = 0.3f;
    public static float bankMidCacheScore = 0.6f;
    public static float bankCacheScore = 0.8f;
    public static float idCacheScore = 0.8f;
    public static int bankMidCacheCount = 3;
    public static int bankLowCacheCount = 5;
    public static int idCacheCount = 3;
}
