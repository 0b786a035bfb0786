package cn.lansatec.libproject.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What a liveness run found: the faces (best first, then the action face) as JPEG with their
 * info and clipped copies, the hack parameters for the backend, and the recordings.
 */
public class LiveInfo {
    private final List<byte[]> faceDataList = new ArrayList<>();
    private final List<String> faceInfoList = new ArrayList<>();
    private final List<byte[]> faceClipDataList = new ArrayList<>();
    private String hackParams;
    private byte[] videoData;
    private byte[] screenCaptureData;
    private Map<Integer, byte[]> liveDataMap;

    public void addFace(byte[] faceData, String faceInfo, byte[] faceClipData) {
        faceDataList.add(faceData);
        faceInfoList.add(faceInfo);
        faceClipDataList.add(faceClipData);
    }

    /** The best face, the first of the faces. */
    public byte[] getBestFace() {
        return faceDataList.isEmpty() ? null : faceDataList.get(0);
    }

    public List<byte[]> getFaceDataList() {
        return faceDataList;
    }

    public List<String> getFaceInfoList() {
        return faceInfoList;
    }

    public List<byte[]> getFaceClipDataList() {
        return faceClipDataList;
    }

    public String getHackParams() {
        return hackParams;
    }

    public void setHackParams(String hackParams) {
        this.hackParams = hackParams;
    }

    public void setVideoData(byte[] videoData) {
        this.videoData = videoData;
    }

    public void setScreenCaptureData(byte[] screenCaptureData) {
        this.screenCaptureData = screenCaptureData;
    }

    public Map<Integer, byte[]> getLiveDataMap() {
        return liveDataMap;
    }

    public void setLiveDataMap(Map<Integer, byte[]> liveDataMap) {
        this.liveDataMap = liveDataMap;
    }
}
