/*
 * Shows the shake tab: a plate image and a status line. The host drives it through startShakeAnim
 * and stopShakeAnim. Both methods touch widgets bound in initMembers, so they may only run after
 * onCreateView has built the view at least once.
 */
package com.mirivio.dinner.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirivio.dinner.R;

public class ShakeFragment extends Fragment {

    private ImageView moIvShakePlate;
    private TextView moTvInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once; on later calls it is detached from its old parent and
        // returned again.
        if (moMainView == null) {
            initMembers(inflater);
        } else {
            ((ViewGroup) moMainView.getParent()).removeView(moMainView);
        }

        return moMainView;
    }

    @SuppressLint("InflateParams")
    private void initMembers(LayoutInflater inflater) {
        moMainView = inflater.inflate(R.layout.fragment_shake, null);

        moIvShakePlate = (ImageView) moMainView.findViewById(R.id.shake_iv_plate);
        moTvInfo = (TextView) moMainView.findViewById(R.id.shake_tv_info);
    }

    /**
     * Spins the plate using the rotate_circle animation resource and replaces the status text with
     * a waiting message.
     */
    public void startShakeAnim() {
        Animation loAnimRotate = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_circle);
        moIvShakePlate.startAnimation(loAnimRotate);

        moTvInfo.setText("正在摇奖中，请等待结果...");
    }

    public void stopShakeAnim() {
        // Clearing the animation snaps the plate back to its untransformed state before the
        // default text is restored.
        moIvShakePlate.clearAnimation();
        // Restores the shake_for_coin string resource as the idle prompt.
        moTvInfo.setText(getActivity().getResources().getString(R.string.shake_for_coin));
    }

    private View moMainView;
}
