package cn.lansatec;

/**
 * A card's read fields.
 */
public interface RecognizeResult {
}
