/*
 * update is called once per frame, in a window that starts at construction. Once at least the
 * period has passed, it logs count × 1000 / elapsed ms and restarts the window.
 */
package cn.lansatec.util;

import java.util.Locale;

/**
 * Counts frames and logs the rate every given number of seconds.
 */
public class FpsUtil {
    private final String name;
    private final long periodMillis;
    private long start = System.currentTimeMillis();
    private int count;

    public FpsUtil(String name, int seconds) {
        this.name = name;
        this.periodMillis = seconds * 1000L;
    }

    public void update() {
        count++;
        long elapsed = System.currentTimeMillis() - start;
        if (elapsed >= periodMillis) {
            // Example: 45 frames over 3010 ms gives 45000 / 3010 ≈ 15.0 fps.
            LoggerUtil.i(name, String.format(Locale.CHINA, "%.1f fps", count * 1000f / elapsed));
            start = System.currentTimeMillis();
            count = 0;
        }
    }
}
