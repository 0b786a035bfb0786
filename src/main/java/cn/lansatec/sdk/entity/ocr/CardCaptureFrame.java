/*
 * Holds one preview frame's bytes, its size, a colour type, the two corners of the card box and a
 * card type. Each value is set through its own setter and read back unchanged, with no logic
 * between them. Nothing checks that the box lies inside width by height, or that the top-left
 * corner is above and left of the bottom-right one.
 */
package cn.lansatec.sdk.entity.ocr;

/**
 * A preview frame handed to card capture, with the card box in frame pixels.
 */
public class CardCaptureFrame {
    /**
     * The setter keeps the caller's array itself, so later writes to that array by the caller show
     * here.
     */
    private byte[] imgdata;
    private int width;
    private int height;
    private int colorType;
    private int topLeftX;
    private int topLeftY;
    private int bottomRightX;
    private int bottomRightY;
    private int cardType;

    public byte[] getImgdata() {
        return imgdata;
    }

    public void setImgdata(byte[] imgdata) {
        this.imgdata = imgdata;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setColorType(int colorType) {
        this.colorType = colorType;
    }

    public int getTopLeftX() {
        return topLeftX;
    }

    public void setTopLeftX(int topLeftX) {
        this.topLeftX = topLeftX;
    }

    public int getTopLeftY() {
        return topLeftY;
    }

    public void setTopLeftY(int topLeftY) {
        this.topLeftY = topLeftY;
    }

    public int getBottomRightX() {
        return bottomRightX;
    }

    public void setBottomRightX(int bottomRightX) {
        this.bottomRightX = bottomRightX;
    }

    public int getBottomRightY() {
        return bottomRightY;
    }

    public void setBottomRightY(int bottomRightY) {
        this.bottomRightY = bottomRightY;
    }

    public int getCardType() {
        return cardType;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }
}
