/*
 * Shows the pending-verification layout as a fragment whose only behaviour comes from the top bar:
 * the left button finishes the host activity and the right button does nothing.
 */
package com.ixmevex.kiker.page.setting;

import android.os.Bundle;
import android.view.View;

import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.BaseFragment;
import com.ixmevex.kiker.baseui.widget.TopBar;

public class PendingInfoFragment extends BaseFragment {

	TopBar topBar;

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void initView(Bundle savedInstanceState) {

		topBar = bind(R.id.topBar);
		topBar.setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {

			@Override
			public void onRightBtnClick(View v) {
			}

			@Override
			public void onLeftBtnClick(View v) {
				getActivity().finish();
			}
		});
	}

	@Override
	public int getRootLayoutId() {
		return R.layout.fragment_verify_pending;
	}

}
