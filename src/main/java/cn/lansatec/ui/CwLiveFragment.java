package cn.lansatec.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.lansatec.libproject.R;
import cn.lansatec.libproject.camera.CwVideoRecordView;
import cn.lansatec.libproject.code.CwLiveCode;
import cn.lansatec.libproject.live.CwBaseLiveFragment;

/**
 * The default live screen: the camera preview, and the result page when the config shows it.
 */
public class CwLiveFragment extends CwBaseLiveFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cw_fragment_live, container, false);
        cwCameraView = view.findViewById(R.id.cw_live_preview);
        cwCameraView.setFacing(mConfig.getFacing());
        if (mConfig.isRecordVideo() && cwCameraView.getImpl() instanceof CwVideoRecordView) {
            cwVideoRecordView = (CwVideoRecordView) cwCameraView.getImpl();
        }
        // The views are set before the base starts the engine, whose answer reads them.
        super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    /** Shows CwLiveResultFragment for the code when the config shows that page, else closes. */
    @Override
    protected void start2ResultPage(final int resultCode) {
        if (isStartActivity) {
            return;
        }
        super.start2ResultPage(resultCode);
        handler.post(new Runnable() {
            @Override
            public void run() {
                boolean show = resultCode == CwLiveCode.SUCCESS ? mConfig.isShowSuccessResultPage() : mConfig.isShowFailResultPage();
                FragmentActivity activity = getActivity();
                if (!show || activity == null) {
                    finishActivity();
                    return;
                }
                CwLiveResultFragment resultPage = new CwLiveResultFragment();
                Bundle arguments = new Bundle();
                arguments.putInt("result_code", resultCode);
                resultPage.setArguments(arguments);
                activity.getSupportFragmentManager().beginTransaction()
                        .replace(android.R.id.content, resultPage).commitAllowingStateLoss();
            }
        });
    }
}
