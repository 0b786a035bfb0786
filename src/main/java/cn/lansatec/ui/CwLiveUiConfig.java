package cn.lansatec.ui;

import cn.lansatec.libproject.config.CwBaseUiConfig;

/**
 * The UI config of the default live screen; it changes nothing.
 */
public class CwLiveUiConfig extends CwBaseUiConfig {
}
