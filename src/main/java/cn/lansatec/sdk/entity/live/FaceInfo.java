/*
 * Wraps the rectangle of one detected face in a final field.
 */
package cn.lansatec.sdk.entity.live;

import cn.lansatec.FaceRect;

/**
 * A detected face.
 */
public class FaceInfo {
    public final FaceRect faceRect;

    public FaceInfo(FaceRect faceRect) {
        this.faceRect = faceRect;
    }
}
