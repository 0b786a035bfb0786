package lansatec.live.define;

/**
 * Image rotation, passed to the engine as given.
 */
public class CwImageAngle {
    private final int value;

    public CwImageAngle(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
