/*
 * A FrameLayout that inflates a profile-detail layout once, when it is built, and fills it later
 * from data passed in. refreshUserInfo maps a UserInfo onto the name, sex and age label, badges,
 * coin count and gift images, online status, text sections, tag rows and a photo pager.
 * refreshSimilars rebuilds a list of other profiles from CardEntity items, each with click
 * handlers that open a chat or a detail page. Both methods find child views by id, so they rely on
 * initView having run, which every constructor does.
 */
package com.ixmevex.kiker.baseui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ixmevex.kiker.R;
import com.ixmevex.kiker.entity.CardEntity;
import com.ixmevex.kiker.entity.ImagePhoto;
import com.ixmevex.kiker.entity.UserInfo;
import com.ixmevex.kiker.page.chat.SingleChatImActivity;
import com.ixmevex.kiker.page.contacts.DetailPersonActivity;
import com.ixmevex.kiker.page.contacts.ProfileImageAdapter;
import com.ixmevex.kiker.utils.CommonUtils;
import com.ixmevex.kiker.utils.ImageUtils;
import com.ixmevex.kiker.utils.Logger;
import com.dalromex.api.Conversation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * profile 详情
 */

public class ProfileCommonLayout extends FrameLayout {
  public ProfileCommonLayout(Context context) {
    super(context);
    initView(context);
  }

  public ProfileCommonLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView(context);
  }

  public ProfileCommonLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initView(context);
  }

  private void initView(Context context) {
    // The layout is inflated with no parent, so its root's XML layout params are not applied. The
    // addView call sets the size instead: full width, height wrapping the content.
    final View view = LayoutInflater.from(context).inflate(R.layout.detail_profile, null, false);
    addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
  }

  /**
   * Items must not be null. An empty list still makes the section visible, with no rows.
   */
  public void refreshSimilars(List<CardEntity> items) {
    findViewById(R.id.detail_similar_profiles).setVisibility(View.VISIBLE);
    ViewGroup addViewItemInfo = findViewById(R.id.add_similar_item_info);
    // Clearing first makes each call replace the rows instead of appending to those from a
    // previous call.
    addViewItemInfo.removeAllViews();
    for (int index = 0; index < items.size(); index++) {
      CardEntity chatItem = items.get(index);
      View viewMeItem = LayoutInflater.from(getContext()).inflate(R.layout.item_who_view_me, null);

      viewMeItem.findViewById(R.id.stick_back).setBackgroundColor(getResources().getColor(R.color.transparent));
      // user name
      TextView viewName = viewMeItem.findViewById(R.id.tv_view_name);
      viewName.setText(chatItem.name);


      TextView cityLocation = viewMeItem.findViewById(R.id.city_location);
      View chatBtn = viewMeItem.findViewById(R.id.chat_view_btn);
      // The listener reads the entity back from the view's tag and converts it to a Conversation
      // before starting the chat screen.
      chatBtn.setTag(chatItem);
      chatBtn.setOnClickListener(view -> {
        CardEntity entity = (CardEntity) view.getTag();
        final Conversation conversation = CardEntity.ConvertCardToConversation(entity);
        SingleChatImActivity.launchToSingleChatIm(getContext(), conversation);
      });

      // A null or empty address is set to "" on the passed entity itself, so the caller's object
      // is changed.
      if (TextUtils.isEmpty(chatItem.address)) {
        chatItem.address = "";
      }

      cityLocation.setText(chatItem.address);

      ImageView viewPhoto = viewMeItem.findViewById(R.id.view_Photo);
      View viewItemContainer = viewMeItem.findViewById(R.id.view_item);
      viewItemContainer.setTag(chatItem);
      viewItemContainer.setOnClickListener(view -> {
        CardEntity entity = (CardEntity) view.getTag();
        DetailPersonActivity.gotoDetailPersonActivity(getContext(), entity);
      });
      ImageUtils.loadThumbnail(getContext(), viewPhoto, chatItem.avatar, -1, chatItem.name);

      SexAgeLabel sexage = viewMeItem.findViewById(R.id.view_sexage);

      sexage.setSexFlag(chatItem.gender);
      sexage.setAge(chatItem.age);

      // Each row is freshly inflated, and both branches set the label, so visibility follows isnew
      // alone: any nonzero value shows it.
      if (chatItem.isnew != 0) {
        viewMeItem.findViewById(R.id.new_label).setVisibility(View.VISIBLE);
      }
      else {
        viewMeItem.findViewById(R.id.new_label).setVisibility(View.GONE);
      }
      addViewItemInfo.addView(viewMeItem);
    }
  }

  /**
   * Sections with empty text are hidden. Some other views are only ever shown here, never hidden,
   * so on a second call they keep their earlier state.
   */
  public void refreshUserInfo(UserInfo userInfo) {
    final TextView userName = findViewById(R.id.detail_user_name);
    userName.setText(userInfo.getNickname());

    final SexAgeLabel sexAgeLabel = findViewById(R.id.detail_sexage);

    sexAgeLabel.setSexFlag(userInfo.getGender());
    sexAgeLabel.setAge(userInfo.getAge());

    final ImageView vipLabel = findViewById(R.id.vip_label);
    if (userInfo.ispay != 0) {
      vipLabel.setVisibility(View.VISIBLE);
    } else {
      vipLabel.setVisibility(View.GONE);
    }

    TextView coinTxt = findViewById(R.id.coin_num);
    // With rnum above zero, at most five gifts are loaded into the first children of imgs_list.
    // For example, 7 gifts load children 0 to 4, while 3 gifts load 0 to 2 and leave 3 and 4 as
    // they were. Each gift map needs an "image" entry, because toString is called on its value.
    if (userInfo.rnum > 0) {
      coinTxt.setText("Coin: " + userInfo.rnum);
      findViewById(R.id.gifts_imgs).setVisibility(View.VISIBLE);
      int limitCount = 0;
      if (userInfo.giftlist != null && userInfo.giftlist.size() > 0) {
        limitCount = Math.min(5, userInfo.giftlist.size());
      }
      for(int index = 0; index < limitCount; index++) {
        final ImageView giftImg = (ImageView) ((ViewGroup) findViewById(R.id.imgs_list)).getChildAt(index);
        final Map map = userInfo.giftlist.get(index);
        ImageUtils.loadImageByString(getContext(), giftImg, map.get("image").toString());
      }
    } else
      findViewById(R.id.gifts_imgs).setVisibility(View.GONE);

    final TextView tvLocation = findViewById(R.id.detail_location);
    // An empty address leaves the location text as it was, whether that is the layout default or
    // the value from an earlier call.
    if (!TextUtils.isEmpty(userInfo.getAddress())) {
      tvLocation.setText(userInfo.getAddress());
    }

    // Only the exact value 2 shows the verified badge; every other value hides it.
    if (userInfo.iscertify == 2) {
      findViewById(R.id.verified_img).setVisibility(View.VISIBLE);
    } else
      findViewById(R.id.verified_img).setVisibility(View.GONE);

    String activeTime = userInfo.activetime;
    // The status row is shown only when the formatted status is non-empty and is never hidden
    // here. Parse errors are logged and swallowed, so the rest of the profile still fills.
    if (!TextUtils.isEmpty(activeTime)) {
      try {
        String onlineStatus = CommonUtils.getOnlineStatus(activeTime);
        if (!TextUtils.isEmpty(onlineStatus)) {
          findViewById(R.id.online_status).setVisibility(View.VISIBLE);
          ((TextView) findViewById(R.id.online_time)).setText(onlineStatus);
        }
      } catch (Exception e) {
        e.printStackTrace();
        Logger.e("parse avtiveTime error", "error:" + Log.getStackTraceString(e));
      }
    }

    final TextView aboutMeTxt = findViewById(R.id.detail_about_me_txt);

    if (!TextUtils.isEmpty(userInfo.getIntroduce())) {
      aboutMeTxt.setVisibility(View.VISIBLE);
      findViewById(R.id.detail_about_me).setVisibility(View.VISIBLE);
      aboutMeTxt.setText(userInfo.getIntroduce());
    } else {
      aboutMeTxt.setVisibility(View.GONE);
      findViewById(R.id.detail_about_me).setVisibility(View.GONE);
    }

    final TextView matchMeTxt = findViewById(R.id.detail_match_me_txt);
    if (!TextUtils.isEmpty(userInfo.likeintroduce)) {
      matchMeTxt.setVisibility(View.VISIBLE);
      findViewById(R.id.detail_match_me).setVisibility(View.VISIBLE);
      matchMeTxt.setText(userInfo.likeintroduce);
    } else {
      matchMeTxt.setVisibility(View.GONE);
      findViewById(R.id.detail_match_me).setVisibility(View.GONE);
    }

    // Each non-empty field is appended as "Label : value" followed by a blank line. For example,
    // birthday 1990 and height 170 give "Birthday : 1990\n\nHeight : 170\n\n".
    String basicContent = "";
    final TextView basicMeTxt = findViewById(R.id.detail_basic_me_txt);
    if (!TextUtils.isEmpty(userInfo.birthday)) {
      basicContent += "Birthday : " + userInfo.birthday + "\n\n";
    }

    if (!TextUtils.isEmpty(userInfo.height)) {
      basicContent += "Height : " + userInfo.height + "\n\n";
    }

    if (!TextUtils.isEmpty(userInfo.bodytype)) {
      basicContent += "Body Type : " + userInfo.bodytype + "\n\n";
    }

    if (!TextUtils.isEmpty(userInfo.rekigion)) {
      basicContent += "Religion : " + userInfo.rekigion + "\n\n";
    }

    if (!TextUtils.isEmpty(userInfo.ethnicity)) {
      basicContent += "Ethnicity : " + userInfo.ethnicity + "\n\n";
    }

    if (!TextUtils.isEmpty(userInfo.smoking)) {
      basicContent += "Smoking : " + userInfo.smoking + "\n\n";
    }
    if (!TextUtils.isEmpty(userInfo.drinking)) {
      basicContent += "Drinking : " + userInfo.drinking + "\n\n";
    }

    basicMeTxt.setText(basicContent);

    // The same text is turned into a comma list for the tags, so the example becomes "Birthday :
    // 1990,Height : 170," before parseTags handles it.
    basicContent = basicContent.replaceAll("\n\n", ",");
    ((TagContainerLayout) findViewById(R.id.detail_basic_me_tags)).setTags(CommonUtils.parseTags(basicContent));
    ((TagContainerLayout) findViewById(R.id.detail_basic_me_tags)).setVisibility(View.VISIBLE);


    // The personality and interest tag rows are made visible even when their source strings are
    // empty.
    final TagContainerLayout personalityLayput = findViewById(R.id.detail_person_tags);
    personalityLayput.setTags(CommonUtils.parseTags(userInfo.personality));
    personalityLayput.setVisibility(View.VISIBLE);

    final TagContainerLayout interestLayout = findViewById(R.id.detail_interest_tags);
    interestLayout.setTags(CommonUtils.parseTags(userInfo.interest));
    interestLayout.setVisibility(View.VISIBLE);


    // The avatar URL is wrapped as a photo so it can lead the pager. Whether indexOf finds it in
    // the list depends on ImagePhoto's equals.
    final ImagePhoto photo = new ImagePhoto();
    photo.location = userInfo.getIcon_url();
    ViewPager photePager = findViewById(R.id.userprofile_img_pager);

    // A null list is replaced with an empty one and written back onto userInfo, so later reads of
    // list are not null.
    if (userInfo.list == null || userInfo.list.isEmpty()) {
      userInfo.list  = new ArrayList<>();
    }

    // The copy lets the avatar be inserted at the front without changing userInfo.list itself.
    final List<ImagePhoto> photoList = new ArrayList<>(userInfo.list);
    if (userInfo.list.indexOf(photo) == -1) {
      photoList.add(0, photo);
    }

    final TextView photoNumTxt = findViewById(R.id.iv2);
    // A non-empty pics value wins over the computed count. Otherwise, two list photos without the
    // avatar show 3.
    if (TextUtils.isEmpty(userInfo.pics)) {
      photoNumTxt.setText(photoList.size() + "");
    }
    else {
      photoNumTxt.setText(userInfo.pics + "");
    }
    photePager.setAdapter(new ProfileImageAdapter(getContext(), photoList));

    final ViewPagerIndicator indicator = findViewById(R.id.show_pagerTab);
    indicator.setViewPager(photePager);
    // With a single photo, the indicator is INVISIBLE rather than GONE, so it keeps its space in
    // the layout.
    if (photoList.size() > 1) {
      indicator.setVisibility(View.VISIBLE);
    }
    else {
      indicator.setVisibility(View.INVISIBLE);
    }
  }
}
