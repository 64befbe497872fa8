/*
 * Shows the pay tab: it inflates its layout once and reuses it, and its single scan entry opens
 * the ZXing CaptureActivity scanner without waiting for a result.
 */
package com.mirivio.dinner.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.zxing.client.android.CaptureActivity;
import com.mirivio.dinner.R;
import com.mirivio.dinner.common.Utils;

public class PayFragment extends Fragment {

    private LinearLayout moLlScanToPay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reusing the cached view needs it removed from its previous parent first, because a view
        // can have only one parent.
        if (moMainView == null) {
            initMembers(inflater);
            setEventListeners();
        } else {
            ((ViewGroup) moMainView.getParent()).removeView(moMainView);
        }

        return moMainView;
    }

    private void initMembers(LayoutInflater inflater) {
        moMainView = inflater.inflate(R.layout.fragment_pay, null);
        moLlScanToPay = (LinearLayout) moMainView.findViewById(R.id.pay_ll_scan_to_pay);
    }

    private void setEventListeners() {
        moLlScanToPay.setOnClickListener(new OnScanToPay());
    }
    
    private class OnScanToPay implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {
            // The scanner is opened with no request code, so its result does not come back here.
            Utils.gotoActivity(getActivity(), CaptureActivity.class, false, null, null);
        }
    }

    private View moMainView;
}
