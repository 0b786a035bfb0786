package lansatec.live.define;

/**
 * Image format: 0 gray, 1 BGR, 2 BGRA, 3 to 5 YUV 4:2:0 (5 is NV21).
 */
public class CwImageFormat {
    private final int value;

    public CwImageFormat(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
