package cn.lansatec;

/**
 * Carries an engine handle to and from the API classes.
 */
public class HandleHolder {
    private long handle;

    public long getHandle() {
        return handle;
    }

    public void setHandle(long handle) {
        this.handle = handle;
    }
}
