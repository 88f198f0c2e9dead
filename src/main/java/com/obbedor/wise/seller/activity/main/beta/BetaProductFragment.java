/*
 * Inflates main_manage_custom_fragment and adds no listeners or data handling of its own; any
 * other behaviour is inherited from BetaMainBaseFragment.
 */
package com.obbedor.wise.seller.activity.main.beta;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obbedor.wise.seller.R;

public class BetaProductFragment extends BetaMainBaseFragment {

    private View fragmentView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.main_manage_custom_fragment,container,false);
        return fragmentView;
    }
}
