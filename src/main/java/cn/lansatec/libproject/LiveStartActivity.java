/*
 * Opens a liveness run from the config that Builder keeps. It shows CwLiveStartFragment when the
 * ready page is enabled; otherwise it opens LiveActivity and closes itself.
 */
package cn.lansatec.libproject;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import cn.lansatec.libproject.base.CwBaseFragment;
import cn.lansatec.libproject.config.CwLiveConfig;
import cn.lansatec.ui.CwLiveStartFragment;

/**
 * First screen of a liveness run: the ready page when the config shows it, else straight on to
 * LiveActivity.
 */
public class LiveStartActivity extends FragmentActivity {
    private CwBaseFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CwLiveConfig config = Builder.getCwLiveConfig();
        setRequestedOrientation(config.getRequestedOrientation());
        // The config must already be set by Builder, or the previous line throws.
        if (config.isShowReadyPage()) {
            fragment = new CwLiveStartFragment();
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        } else {
            startActivity(new Intent(this, LiveActivity.class));
            // Finishing takes this screen off the back stack, so back from LiveActivity skips it.
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The field stays null on the skip path, so back falls through to the default.
        if (fragment != null) {
            fragment.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }
}
