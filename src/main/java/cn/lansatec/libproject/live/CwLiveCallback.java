package cn.lansatec.libproject.live;

/**
 * Told each time an action of the run is done.
 */
public interface CwLiveCallback {
    void onActionFinished(int action);
}
