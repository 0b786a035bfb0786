package cn.lansatec;

/**
 * Reads the fields of a found card.
 */
public interface CardWorker {
    RecognizeResult recognize(long handle, CardResult cardResult, int timeout);

    void setListener(WorkStartListener listener);
}
