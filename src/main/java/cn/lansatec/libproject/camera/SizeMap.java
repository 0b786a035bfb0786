/*
 * Groups camera sizes by aspect ratio, each group a TreeSet ordered by area so last() is the
 * largest. add files a size under the first existing ratio that matches it, or creates a new ratio
 * key from its dimensions.
 */
package cn.lansatec.libproject.camera;

import android.support.v4.util.ArrayMap;

import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

class SizeMap {

    private final ArrayMap<AspectRatio, SortedSet<Size>> ratioSizes = new ArrayMap<>();

    /**
     * @param ratio 图片宽高比
     * @return sizes 按面积升序排列的尺寸集合
     */
    SortedSet<Size> getSizesForRatio(AspectRatio ratio) {
        return ratioSizes.get(ratio);
    }

    void clear() {
        ratioSizes.clear();
    }

    // 按宽高比归类添加尺寸
    public boolean add(Size size) {
        // Scans ratios in order; the first whose matches accepts the size takes it.
        for (AspectRatio ratio : ratioSizes.keySet()) {
            if (ratio.matches(size)) {
                final SortedSet<Size> sizes = ratioSizes.get(ratio);
                //如果已经有对应分辨率则直接返回
                if (sizes.contains(size)) {
                    return false;
                } else {
                    sizes.add(size);
                    return true;
                }
            }
        }
        // 如果没有匹配的宽高比,则新建
        final SortedSet<Size> sizes = new TreeSet<>();
        sizes.add(size);
        ratioSizes.put(AspectRatio.of(size.getWidth(), size.getHeight()), sizes);
        return true;
    }

    boolean isEmpty() {
        return ratioSizes.isEmpty();
    }

    Set<AspectRatio> getRatios() {
        // chooseResolutionSize copies this set into a list to search for the nearest ratio.
        return ratioSizes.keySet();
    }

    public void remove(AspectRatio ratio) {
        ratioSizes.remove(ratio);
    }
}
