package lansatec.live.define;

/**
 * An engine error code; 0 is success, 20000 a missing image, 20001 an image of the wrong length
 * and 20009 a missing handle.
 */
public class CwFaceErrcode {
    private int value;

    public CwFaceErrcode() {
    }

    public CwFaceErrcode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
