package cn.lansatec;

/**
 * Told when the fields of a card start being read.
 */
public interface WorkStartListener {
    void onStart();
}
