/*
 * Shows the entry screen of the liveness flow. Its start button opens LiveActivity and finishes
 * the hosting activity, and a back press reports a start-screen cancel to the front detect
 * callback when one is configured.
 */
package cn.lansatec.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.lansatec.libproject.Builder;
import cn.lansatec.libproject.LiveActivity;
import cn.lansatec.libproject.R;
import cn.lansatec.libproject.base.CwBaseFragment;
import cn.lansatec.libproject.callback.NoDoubleClickListener;
import cn.lansatec.libproject.code.CwLiveCode;

public class CwLiveStartFragment extends CwBaseFragment {
    private void initView(View inflate) {
        // onNoDoubleClick receives the click through NoDoubleClickListener; the null check skips
        // the action when the fragment no longer has an activity.
        inflate.findViewById(R.id.cw_start_live_button).setOnClickListener(new NoDoubleClickListener() {

            @Override
            public void onNoDoubleClick(View v) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    Intent intent = new Intent(activity, LiveActivity.class);
                    startActivity(intent);
                    // Finishing the host after starting LiveActivity takes the start screen off
                    // the back stack.
                    activity.finish();
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Nothing is reported when the config has no front detect callback; the cancel code
        // identifies the start screen as the place of exit.
        if (Builder.getCwLiveConfig().getFrontDetectCallback() != null)
            Builder.getCwLiveConfig().getFrontDetectCallback().onLivenessCancel(CwLiveCode.LIVE_START_CANCEL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.cw_fragment_live_start, container, false);
        initView(inflate);
        return inflate;
    }
}
