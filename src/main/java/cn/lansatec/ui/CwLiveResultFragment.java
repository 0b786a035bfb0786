/*
 * Shows the outcome screen of a liveness check, chosen by the "result_code" argument. On success
 * it shows the captured face image, a bouncing scale-in animation and a success sound. On failure
 * it shows an optional restart button and a sound picked per failure code. onCreateView stores the
 * code in resultCode and isSuccess, inflates the matching layout and passes it to initView, which
 * wires the buttons and creates mediaPlayer and animatorSet. Each exit through a button or the
 * back key reports an action plus resultCode to the configured result page callback. onDestroyView
 * stops and releases the player and ends a running animation.
 */
package cn.lansatec.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;

import cn.lansatec.libproject.Builder;
import cn.lansatec.libproject.LiveStartActivity;
import cn.lansatec.libproject.R;
import cn.lansatec.libproject.base.CwBaseFragment;
import cn.lansatec.libproject.callback.NoDoubleClickListener;
import cn.lansatec.libproject.callback.ResultPageCallback;
import cn.lansatec.libproject.code.CwLiveCode;
import cn.lansatec.libproject.view.RoundImageView;

import com.bonree.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.bonree.agent.android.instrumentation.Instrumented;

@Instrumented
public class CwLiveResultFragment extends CwBaseFragment {
    /**
     * Raw code from the arguments, sent unchanged to the result page callback alongside every exit
     * action.
     */
    private int resultCode;
    /**
     * Set once in onCreateView; it picks the layout and decides which exit action onBackPressed
     * reports.
     */
    private boolean isSuccess;
    /**
     * Created in initView on both the success and failure branches, and stopped and released in
     * onDestroyView.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Assigned only on the success branch, so it stays null after a failure, which is why
     * onDestroyView checks it.
     */
    private AnimatorSet animatorSet;

    /**
     * isSuccess must match the layout rootView was inflated from, because each branch looks up its
     * own set of view ids.
     */
    private void initView(boolean isSuccess, View rootView) {
        if (isSuccess) {
            rootView.findViewById(R.id.cw_live_result_pass).setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        // The exit is reported before the activity finishes, and the code sent
                        // with it is the resultCode stored in onCreateView.
                        onResultPageFinish(CwLiveCode.SUCCESS_RESULT_PAGE_EXIT);
                        activity.finish();
                    }
                }
            });
            RoundImageView imageView = rootView.findViewById(R.id.cw_live_success_imageview);
            ViewGroup.LayoutParams maskLayoutParams = rootView.findViewById(R.id.cw_live_success_mask).getLayoutParams();
            ViewGroup.LayoutParams imageLayoutParams = imageView.getLayoutParams();
            // Makes the face image 50 px smaller than the mask in each direction; for example, a
            // 300 x 300 mask gives a 250 x 250 image.
            imageLayoutParams.width = maskLayoutParams.width - 50;
            imageLayoutParams.height = maskLayoutParams.height - 50;
            imageView.setLayoutParams(imageLayoutParams);
            // bestFace is preferred, and clipedBestFace is used only when bestFace is null.
            byte[] bytes = Builder.bestFace;
            if (bytes == null)
                bytes = Builder.clipedBestFace;
            Bitmap bitmap;
            // A null array and bytes that fail to decode both lead to the white placeholder, so
            // the view is never left without an image.
            if (bytes != null && (bitmap = BitmapFactoryInstrumentation.decodeByteArray(bytes, 0, bytes.length)) != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                imageView.setImageDrawable(getResources().getDrawable(R.color.cw_white));
            }
            final View successView = rootView.findViewById(R.id.cw_live_success_view);
            animatorSet = new AnimatorSet();
            // Both axes grow from 0 to full size over 1500 ms in parallel, and the bounce
            // interpolator set on the AnimatorSet applies to both.
            ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(successView, "scaleX", 0f, 1f).setDuration(1500);
            ObjectAnimator sacleYAnimator = ObjectAnimator.ofFloat(successView, "scaleY", 0f, 1f).setDuration(1500);
            animatorSet.setInterpolator(new BounceInterpolator());
            animatorSet.play(scaleXAnimator).with(sacleYAnimator);

            animatorSet.start();
            // The success sound is only prepared here; whether it plays is decided after the
            // branch by the sound setting.
            mediaPlayer = MediaPlayer.create(getContext(), R.raw.lansatec_success);
        } else {
            rootView.findViewById(R.id.cw_live_restart).setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        onResultPageFinish(CwLiveCode.FAIL_RESULT_PAGE_RESTART);
                        // Restart opens LiveStartActivity and then finishes this activity, so the
                        // flow begins again from the start screen.
                        Builder.startActivity(activity, LiveStartActivity.class);
                        activity.finish();
                    }
                }
            });
            // GONE removes the button from the layout entirely when the config turns off restart
            // on failure.
            rootView.findViewById(R.id.cw_live_restart).setVisibility(
                    Builder.getCwLiveConfig().isShowFailRestartButton() ? View.VISIBLE : View.GONE);
            Bundle arguments = getArguments();
            // Reads the same argument as onCreateView, so getArguments must be non-null in both
            // places.
            int code = arguments.getInt("result_code");
            // Each listed failure code has its own sound; any other code that is not SUCCESS falls
            // to the generic failure sound.
            switch (code) {
                case CwLiveCode.NETWORK_ERR:
                    mediaPlayer = MediaPlayer.create(getContext(), R.raw.lansatec_net_fail);
                    break;
                case CwLiveCode.TIME_OUT:
                    mediaPlayer = MediaPlayer.create(getContext(), R.raw.lansatec_failed_timeout);
                    break;
                case CwLiveCode.FAIL:
                    mediaPlayer = MediaPlayer.create(getContext(), R.raw.lansatec_verfy_fail);
                    break;
                default:
                    mediaPlayer = MediaPlayer.create(getContext(), R.raw.lansatec_failed);
                    break;
            }
        }
        // The player is created whether or not sound is enabled; this flag decides only whether it
        // starts.
        if (Builder.getCwLiveConfig().isPlaySound())
            mediaPlayer.start();

    }

    /**
     * Sends the action together with the stored resultCode, and does nothing when no callback is
     * configured.
     */
    private void onResultPageFinish(int action) {

        ResultPageCallback callback = Builder.getCwLiveConfig().getResultPageCallback();
        if (callback != null)
            callback.onResultPageFinish(action, resultCode);
    }

    /**
     * The base handling runs first; the exit action then reports success or failure depending on
     * isSuccess.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (isSuccess)
            onResultPageFinish(CwLiveCode.SUCCESS_RESULT_PAGE_EXIT);
        else
            onResultPageFinish(CwLiveCode.FAIL_RESULT_PAGE_EXIT);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle arguments = getArguments();
        resultCode = arguments.getInt("result_code");
        // Only the exact SUCCESS code counts as success; every other value, including unknown
        // ones, takes the failure path.
        isSuccess = resultCode == CwLiveCode.SUCCESS;
        View inflate;
        if (isSuccess)
            inflate = inflater.inflate(R.layout.cw_fragment_live_result_success, container, false);
        else
            inflate = inflater.inflate(R.layout.cw_fragment_live_result_fail, container, false);
        initView(isSuccess, inflate);
        return inflate;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mediaPlayer != null) {
            // The player is stopped before release so playback ends before its resources are
            // freed.
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        if (animatorSet != null)
            if (animatorSet.isRunning())
                animatorSet.end();
    }
}
