package cn.lansatec;

/**
 * A box in image pixels.
 */
public class Rect {
    public int x;
    public int y;
    public int width;
    public int height;
}
