/*
 * Shows the contact options screen inside a host activity. The top bar's left button closes that
 * activity. Each of the four rows opens CommonActivity with an int page code under
 * Constants.DATA_KEY, and that code is the only thing that tells the opened screen which contact
 * topic was chosen.
 */
package com.ixmevex.kiker.page.setting;

import android.os.Bundle;
import android.view.View;

import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.BaseFragment;
import com.ixmevex.kiker.baseui.widget.TopBar;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.page.common.CommonActivity;

public class ContactUsFragment extends BaseFragment {

	TopBar topBar;

	@Override
	public void initView(Bundle savedInstanceState) {
		topBar = bind(R.id.topBar);
		topBar.setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {

			@Override
			public void onRightBtnClick(View v) {

			}

			@Override
			public void onLeftBtnClick(View v) {
				// Back navigation leaves this screen by finishing the host activity rather than
				// popping the fragment.
				getActivity().finish();
			}
		});

		// Each row builds a fresh Bundle carrying nothing but a page constant; the four handlers
		// differ only in which constant they pass.
		bind(R.id.bugs).setOnClickListener(v -> {
			Bundle bundle = new Bundle();
			bundle.putInt(Constants.DATA_KEY, CommonActivity.PAGE_CONTACT_US_BUGS);
			lunchActivity(CommonActivity.class, bundle);
		});

		bind(R.id.questions).setOnClickListener(v -> {
			Bundle bundle = new Bundle();
			bundle.putInt(Constants.DATA_KEY, CommonActivity.PAGE_CONTACT_US_QUESTION);
			lunchActivity(CommonActivity.class, bundle);
		});

		bind(R.id.bill_question).setOnClickListener(v -> {
			Bundle bundle = new Bundle();
			bundle.putInt(Constants.DATA_KEY, CommonActivity.PAGE_CONTACT_US_BILLING_QUESTION);
			lunchActivity(CommonActivity.class, bundle);
		});

		bind(R.id.ideas).setOnClickListener(v -> {
			Bundle bundle = new Bundle();
			bundle.putInt(Constants.DATA_KEY, CommonActivity.PAGE_CONTACT_US_IDEAS);
			lunchActivity(CommonActivity.class, bundle);
		});
	}

	@Override
	public int getRootLayoutId() {
		return R.layout.contact_us;
	}

}
