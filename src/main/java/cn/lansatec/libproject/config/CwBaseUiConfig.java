/*
 * Loads a UI config class by name through reflection and returns a new instance of it, or null
 * when that class is absent or cannot be instantiated, so callers must allow null.
 */
package cn.lansatec.libproject.config;

import android.annotation.SuppressLint;

/**
 * 活体检测的UI配置信息
 */

public class CwBaseUiConfig {
    public static CwBaseUiConfig getDefaultUiConfig() {
        CwBaseUiConfig uiConfig = null;
        try {
            @SuppressLint("PrivateApi")
            Class clazz = Class.forName("cn.lansatec.ui.CwLiveUiConfig");
            uiConfig = (CwBaseUiConfig) clazz.newInstance();
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            // 默认UI配置不可用时返回 null
        }
        return uiConfig;
    }
}
