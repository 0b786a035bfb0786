package cn.lansatec;

/**
 * Answers whether the frames passed the screen-attack check.
 */
public interface ScreenCheckCallback {
    void onResult(boolean passed);
}
