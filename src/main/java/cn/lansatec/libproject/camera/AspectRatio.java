/*
 * Reduces a ratio with Euclid's greatest common divisor. For example, 1920x1080 has a divisor of
 * 120 and becomes 16:9.
 */
package cn.lansatec.libproject.camera;

/**
 * A width : height ratio in lowest terms, so 1920x1080 and 1280x720 are the same ratio.
 */
public class AspectRatio {
    private final int x;
    private final int y;

    private AspectRatio(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public static AspectRatio of(int x, int y) {
        int a = x, b = y;
        while (b != 0) {
            int t = a % b;
            a = b;
            b = t;
        }
        // a ends at 0 only when both inputs are 0, and 0:0 is kept as given.
        return a == 0 ? new AspectRatio(x, y) : new AspectRatio(x / a, y / a);
    }

    public boolean matches(Size size) {
        return equals(of(size.getWidth(), size.getHeight()));
    }

    public float toFloat() {
        // With y at 0, float division gives Infinity or NaN rather than throwing.
        return (float) x / y;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AspectRatio && ((AspectRatio) o).x == x && ((AspectRatio) o).y == y;
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal ratios hash alike.
        return 31 * x + y;
    }
}
