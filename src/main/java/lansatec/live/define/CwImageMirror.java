package lansatec.live.define;

/**
 * Image mirroring, passed to the engine as given.
 */
public class CwImageMirror {
    private final int value;

    public CwImageMirror(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
