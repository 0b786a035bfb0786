package cn.lansatec;

/**
 * Out-parameter for a count the engine reports.
 */
public class CountHolder {
    public int value;

    public CountHolder(int value) {
        this.value = value;
    }

    public int getCount() {
        return value;
    }
}
