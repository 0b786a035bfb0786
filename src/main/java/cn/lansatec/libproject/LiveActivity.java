/*
 * Reads the liveness config that Builder keeps and builds the configured fragment by reflection.
 * It attaches a CwLivePresenter to that fragment and places the fragment in the content view. Back
 * presses and restarts then go to whatever SDK fragment fills that view.
 */
package cn.lansatec.libproject;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import cn.lansatec.libproject.base.CwBaseFragment;
import cn.lansatec.libproject.config.CwLiveConfig;
import cn.lansatec.libproject.live.CwBaseLiveFragment;
import cn.lansatec.libproject.live.CwLivePresenter;
import cn.lansatec.ui.CwLiveFragment;

/**
 * The live detection screen: hosts the config's fragment (or the default one) with its presenter,
 * and hands it the back key and restarts.
 */
public class LiveActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builder.startLiveActivty must run first in this process. Otherwise the static config is
        // still null and the next line throws.
        CwLiveConfig config = Builder.getCwLiveConfig();
        setRequestedOrientation(config.getRequestedOrientation());
        Class fragmentClass = config.getFragmentClass() != null ? config.getFragmentClass() : CwLiveFragment.class;
        CwBaseLiveFragment fragment;
        try {
            // This needs a public no-argument constructor. A class that is not a
            // CwBaseLiveFragment fails the cast with ClassCastException, which the catch below
            // does not handle.
            fragment = (CwBaseLiveFragment) fragmentClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException("Cannot create " + fragmentClass, e);
        }
        new CwLivePresenter(this, config, fragment);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    private CwBaseFragment current() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Returns null when the content view holds no CwBaseFragment, and callers then use the
        // activity's default behaviour.
        return fragment instanceof CwBaseFragment ? (CwBaseFragment) fragment : null;
    }

    @Override
    public void onBackPressed() {
        CwBaseFragment fragment = current();
        if (fragment != null) {
            // The fragment decides what back does. CwBaseFragment's default is to finish this
            // activity.
            fragment.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        CwBaseFragment fragment = current();
        if (fragment != null) {
            fragment.onActivityRestart();
        }
    }
}
