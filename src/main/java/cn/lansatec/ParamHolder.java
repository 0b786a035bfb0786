/*
 * A float box for passing a parameter in and out. The no-argument constructor leaves the value at
 * 0.
 */
package cn.lansatec;

/**
 * Carries an engine parameter's value.
 */
public class ParamHolder {
    private float value;

    public ParamHolder() {
    }

    public ParamHolder(float value) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }
}
