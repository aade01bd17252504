/*
 * Hosts one fragment, chosen by an integer page id in the launching intent's extras, so many pages
 * share a single container screen. initView reads the id under Constants.DATA_KEY and maps it to a
 * fragment class through an if-else chain. It then hands that class, together with the whole
 * extras bundle, to setFragment from BaseFragmentActivity. loadFragment lets other code swap in a
 * different class and bundle later through the same setFragment call. Adding a page means adding a
 * constant and a matching branch.
 */
package com.ixmevex.kiker.page.common;

import android.os.Bundle;

import com.ixmevex.kiker.baseui.BaseFragmentActivity;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.page.contacts.MatchesFragment;
import com.ixmevex.kiker.page.contacts.WhoLikeMeFragment;
import com.ixmevex.kiker.page.contacts.WhoViewMeFragment;
import com.ixmevex.kiker.page.home.DiscoverFragment;
import com.ixmevex.kiker.page.mine.VerifyEmailFragment;
import com.ixmevex.kiker.page.mine.VerifyPhotoFragment;
import com.ixmevex.kiker.page.mine.VerifySettingFragment;
import com.ixmevex.kiker.page.moment.FragmentMoment;
import com.ixmevex.kiker.page.pay.PayRecordFragment;
import com.ixmevex.kiker.page.pay.PopularizeFragment;
import com.ixmevex.kiker.page.pay.TopUpFragment;
import com.ixmevex.kiker.page.rank.RankIntroDetailFragment;
import com.ixmevex.kiker.page.setting.AccountActiveStatusFragment;
import com.ixmevex.kiker.page.setting.AccountPauseStatusFragment;
import com.ixmevex.kiker.page.setting.AccountStatusInfoFragment;
import com.ixmevex.kiker.page.setting.ContactUsAddFragment;
import com.ixmevex.kiker.page.setting.ContactUsFragment;
import com.ixmevex.kiker.page.setting.PendingInfoFragment;

public class CommonActivity extends BaseFragmentActivity {
    /**
     * Page ids sent in the extras under Constants.DATA_KEY. They are plain distinct integers
     * compared with ==, not bit flags. The shifts only spell out 1 to 4, 6 to 10, 12 to 15 and 17
     * to 26. A new id must not reuse any of these values. It must also not be 0, since getInt
     * returns 0 for a missing key.
     */
    public static final int PAGE_VERIFY_PHOTO = 0x01;
    public static final int PAGE_VERIFY_SETTINGS = 0x01 << 1;
    /**
     * Shift binds tighter than |, so this is (1 << 1) | 1 = 2 | 1 = 3, not 1 << (1 | 1) = 4.
     */
    public static final int PAGE_VERIFY_EMAIL = 0x01 << 1 | 0x01;
    public static final int PAGE_CONTACT_US = 0x01 << 2;
    public static final int PAGE_CONTACT_US_BUGS = 0x01 << 2 | 0x01 << 1;
    /**
     * Worked: 4 | 2 | 1 = 7. The four contact-form ids 6, 7, 8 and 9 all open the same fragment
     * class in initView.
     */
    public static final int PAGE_CONTACT_US_IDEAS = 0x01 << 2 | 0x01 << 1 | 0x01;
    public static final int PAGE_CONTACT_US_QUESTION = 0x01 << 3;
    public static final int PAGE_CONTACT_US_BILLING_QUESTION = 0x01 << 3 | 0x01;
    public static final int PAGE_POPULARIZE = 0x01 << 3 | 0x01 << 1;
    public static final int PAGE_MATCH_LIKE = 0x01 << 2 | 0x01 << 3;
    public static final int PAGE_ACCOUNT_STATUS_INFO = 0x01 << 2 | 0x01 << 3 | 0x01;
    public static final int PAGE_ACCOUNT_SETTING_STATUS = 0x01 << 2 | 0x01 << 3 | 0x01 << 1;
    /**
     * 4 | 8 | 2 | 1 = 15, the last id before 16, which is not used.
     */
    public static final int PAGE_ACCOUNT_ACTIVE = 0x01 << 2 | 0x01 << 3 | 0x01 << 1 | 0x01;
    public static final int PAGE_DISCOVER = 0x01 << 4 | 0x01;
    public static final int PAGE_WHO_LIKE_ME = 0x01 << 4 | 0x01 << 1;
    public static final int PAGE_WHO_LOOK_ME = 0x01 << 4 | 0x01 << 1 | 0x01;
    public static final int PAGE_MATCHES = 0x01 << 4 | 0x01 << 2;
    public static final int PAGE_TOP_UP = 0x01 << 4 | 0x01 << 2 | 0x01;
    public static final int PAGE_RECORD = 0x01 << 4 | 0x01 << 2 | 0x01 << 1;
    public static final int PAGE_MAPS = 0x01 << 4 | 0x01 << 2 | 0x01 << 1 | 0x01;
    public static final int PAGE_PENDING_PAGE = 0x01 << 4 | 0x01 << 3;
    public static final int PAGE_RANK_DETAIL = 0x01 << 4 | 0x01 << 3 | 0x01;
    /**
     * 16 | 8 | 2 = 26, the highest id in use, so the next unused value above the set is 27.
     */
    public static final int PAGE_MOMENT = 0x01 << 4 | 0x01 << 3 | 0x01 << 1;

    @Override
    public void initView(Bundle savedInstanceState) {
        // getExtras returns null when the intent carries no extras; the whole method is then
        // skipped and no fragment is set.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // getInt gives 0 when the key is missing or holds a value that is not an int, and 0
            // matches no branch.
            int requestPage = bundle.getInt(Constants.DATA_KEY);
            // Stays null for any id without a branch, and that null is still passed to setFragment
            // below.
            Class<?> fragment = null;
            if (requestPage == PAGE_VERIFY_PHOTO) {
                fragment = VerifyPhotoFragment.class;
            } else if (requestPage == PAGE_VERIFY_SETTINGS) {
                fragment = VerifySettingFragment.class;
            } else if (requestPage == PAGE_VERIFY_EMAIL) {
                fragment = VerifyEmailFragment.class;
            } else if (requestPage == PAGE_CONTACT_US) {
                fragment = ContactUsFragment.class;
            } else if (requestPage == PAGE_CONTACT_US_BUGS
                    || requestPage == PAGE_CONTACT_US_IDEAS
                    || requestPage == PAGE_CONTACT_US_BILLING_QUESTION
                    || requestPage == PAGE_CONTACT_US_QUESTION) {
                // Four ids share this one class. The bundle passed on keeps the original DATA_KEY
                // value, so the fragment's bundle still says which of the four was requested.
                fragment = ContactUsAddFragment.class;
            } else if (requestPage == PAGE_POPULARIZE) {
                fragment = PopularizeFragment.class;
            } else if (requestPage == PAGE_MATCH_LIKE) {
                fragment = MatchlikeFragment.class;
            } else if (requestPage == PAGE_ACCOUNT_STATUS_INFO) {
                fragment = AccountStatusInfoFragment.class;
            } else if (requestPage == PAGE_ACCOUNT_SETTING_STATUS) {
                fragment = AccountPauseStatusFragment.class;
            } else if (requestPage == PAGE_ACCOUNT_ACTIVE) {
                fragment = AccountActiveStatusFragment.class;
            } else if (requestPage == PAGE_DISCOVER) {
                fragment = DiscoverFragment.class;
            } else if (requestPage == PAGE_WHO_LIKE_ME) {
                fragment = WhoLikeMeFragment.class;
            } else if (requestPage == PAGE_WHO_LOOK_ME) {
                fragment = WhoViewMeFragment.class;
            } else if (requestPage == PAGE_MATCHES) {
                fragment = MatchesFragment.class;
            } else if (requestPage == PAGE_TOP_UP) {
                fragment = TopUpFragment.class;
            } else if (requestPage == PAGE_RECORD) {
                fragment = PayRecordFragment.class;
            } else if (requestPage == PAGE_MAPS) {
                fragment = MapsFragment.class;
            } else if (requestPage == PAGE_PENDING_PAGE) {
                fragment = PendingInfoFragment.class;
            } else if (requestPage == PAGE_RANK_DETAIL) {
                fragment = RankIntroDetailFragment.class;
            } else if (requestPage == PAGE_MOMENT) {
                fragment = FragmentMoment.class;
            }
            // The full extras bundle is forwarded, so any values the caller put beside the page id
            // reach setFragment along with it.
            setFragment(fragment, bundle);
        }
    }

    /**
     * Public route into the same setFragment call, for replacing the hosted page with another
     * class and bundle after start-up. Unlike initView it does no id lookup and checks nothing.
     */
    public void loadFragment(Class<?> fragmentClass, Bundle bundle) {
        setFragment(fragmentClass, bundle);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
