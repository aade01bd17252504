/*
 * Shows a mutual-like screen for the card passed in the fragment arguments, with that person's
 * avatar and the current user's avatar. Tapping the root view opens a one-to-one chat with that
 * person, and the close button finishes the host activity.
 */
package com.ixmevex.kiker.page.common;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.BaseFragment;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.entity.CardEntity;
import com.ixmevex.kiker.page.chat.SingleChatImActivity;
import com.ixmevex.kiker.utils.ImageUtils;
import com.ixmevex.kiker.utils.SPUtil;
import com.ixmevex.kiker.utils.ScreenUtils;

public class MatchlikeFragment extends BaseFragment {

    @Override
    public int getRootLayoutId() {
        return R.layout.match_like_info;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        bind(R.id.close).setOnClickListener(c -> getActivity().finish());

        TextView tv = bind(R.id.like_tip);
        // The arguments must hold a CardEntity under GROUPKD_KEY; its name and avatar fill the tip
        // and the first image.
        CardEntity card = getArguments().getParcelable(Constants.GROUPKD_KEY);
        tv.setText("You and " + card.name + " liked each other.");
        ImageView toAvatar = bind(R.id.to);
        ImageUtils.loadRoundImage(getContext(), toAvatar, ScreenUtils.dp2px(getContext(), 4.0F), card.avatar);

        ImageView fromAvatar = bind(R.id.from);
        // The second avatar comes from the stored user info, so the current user appears beside
        // the matched person.
        ImageUtils.loadRoundImage(getContext(), fromAvatar, ScreenUtils.dp2px(getContext(), 4.0F), SPUtil.getUserInfo().getIcon_url());

        View root = bind(R.id.Login_view);
        root.setOnClickListener((v) -> {
            SingleChatImActivity.launchToSingleChatIm(mContext, CardEntity.ConvertCardToConversation(card));
        });
    }
}
