package cn.lansatec.videorecord.model;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * A recording: where its parts go, under which name and at which bitrate.
 */
public class MediaObject {
    private final String baseName;
    private final String outputDirectory;
    private final int videoBitrate;
    private final LinkedList<MediaPart> mediaParts = new LinkedList<>();

    public MediaObject(String baseName, String outputDirectory, int videoBitrate) {
        this.baseName = baseName;
        this.outputDirectory = outputDirectory;
        this.videoBitrate = videoBitrate;
    }

    public List<MediaPart> getMedaParts() {
        return mediaParts;
    }

    public void removePart(MediaPart part, boolean deleteFile) {
        mediaParts.remove(part);
        if (deleteFile) {
            new File(part.mediaPath).delete();
        }
    }

    public String getOutputDirectory() {
        return outputDirectory;
    }

    public String getBaseName() {
        return baseName;
    }

    public int getVideoBitrate() {
        return videoBitrate;
    }

    /** A new part file in the output folder, named by the time and the suffix. */
    public MediaPart buildMediaPart(int facing, String suffix) {
        MediaPart part = new MediaPart();
        part.mediaPath = outputDirectory + File.separator + System.currentTimeMillis() + suffix;
        mediaParts.add(part);
        return part;
    }

    public static class MediaPart {
        public String mediaPath;
    }
}
