/*
 * Shows the rank detail layout. The top bar's left button closes the hosting activity, and its
 * right button does nothing.
 */
package com.ixmevex.kiker.page.rank;

import android.os.Bundle;
import android.view.View;

import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.BaseFragment;
import com.ixmevex.kiker.baseui.widget.TopBar;

public class RankIntroDetailFragment extends BaseFragment {

    @Override
    public int getRootLayoutId() {
        return R.layout.fragment_rank_detail;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    TopBar topBar;

    @Override
    public void initView(Bundle savedInstanceState) {
        topBar = bind(R.id.topBar);
        topBar.setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {
            @Override
            public void onLeftBtnClick(View view) {
                // Finishing the activity closes the whole CommonActivity screen that hosts this
                // page.
                getActivity().finish();
            }

            @Override
            public void onRightBtnClick(View view) {
            }
        });
    }
}
