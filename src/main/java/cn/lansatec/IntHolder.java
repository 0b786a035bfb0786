/*
 * Mutable int box, so a called method can hand a value back.
 */
package cn.lansatec;

/**
 * Out-parameter for an int.
 */
public class IntHolder {
    public int value;

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
