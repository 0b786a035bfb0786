package cn.lansatec.libproject.base;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the SDK's screens; their host activity hands it the back key and its restarts.
 */
public class CwBaseFragment extends Fragment {

    /** Back closes the screen. */
    public void onBackPressed() {
        finishActivity();
    }

    /** The host activity came back to the front after being stopped. */
    public void onActivityRestart() {
    }

    protected void finishActivity() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }
}
