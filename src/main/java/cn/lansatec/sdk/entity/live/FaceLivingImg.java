/*
 * Wraps the image holder of one liveness sample; CwLivePresenter reads its pixels and face
 * rectangle.
 */
package cn.lansatec.sdk.entity.live;

import cn.lansatec.LivingImageHolder;

/**
 * A liveness sample image.
 */
public class FaceLivingImg {
    public final LivingImageHolder image;

    public FaceLivingImg(LivingImageHolder image) {
        this.image = image;
    }
}
