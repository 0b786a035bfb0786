/*
 * copyAsset treats an asset path that lists children as a folder, makes it and recurses into each
 * child. Any other path is opened as a file and streamed out in 8 KB chunks. Failures are logged
 * and turned into false rather than thrown.
 */
package cn.lansatec.util.assets;

import android.content.Context;
import android.content.res.AssetManager;

import cn.lansatec.util.LoggerUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a file or folder out of the app's assets.
 */
public class AssetsUtil {
    /**
     * Copies assets/assetPath to destDir + assetPath, replacing what is there; a missing asset
     * copies nothing.
     */
    public static boolean copyAsset(Context context, String assetPath, String destDir) {
        AssetManager assets = context.getAssets();
        try {
            String[] children = assets.list(assetPath);
            // A path with no children, such as a file or a missing asset, takes the file branch; a
            // missing one fails in open and returns false.
            if (children != null && children.length > 0) {
                new File(destDir + assetPath).mkdirs();
                boolean copied = true;
                for (String child : children) {
                    // &= keeps looping after a failed child, so every child is tried and the
                    // result is false if any one failed.
                    copied &= copyAsset(context, assetPath + File.separator + child, destDir);
                }
                return copied;
            }
            // destDir is joined to assetPath with no separator, so it must end in one: destDir
            // "/sdcard/x/" and "models/a.bin" give "/sdcard/x/models/a.bin".
            File target = new File(destDir + assetPath);
            target.getParentFile().mkdirs();
            try (InputStream in = assets.open(assetPath); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            return true;
        } catch (IOException e) {
            LoggerUtil.w("AssetsUtil", assetPath + ": " + e.getMessage());
            return false;
        }
    }
}
