/*
 * An Android fragment for editing the user's profile. It loads a UserInfo from SPUtil in initView
 * and fills the text fields, setting rows and two tag groups from it. Every later change is
 * written straight into that same UserInfo object. Changes arrive from text watchers, from wheel,
 * date and seeking dialogs (through selectContent), and from activity results for tag editing and
 * location. Each change sets edit and calls refreshInfo, which hands the object to the registered
 * OnUserInfoChangedListener; getEditUserInfo returns the object only once such a change has
 * happened.
 */
package com.ixmevex.kiker.page.mine;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.BaseFragment;
import com.ixmevex.kiker.baseui.widget.SeekingSexChooseView;
import com.ixmevex.kiker.baseui.widget.SettingItemView;
import com.ixmevex.kiker.baseui.widget.SexSeekingDialog;
import com.ixmevex.kiker.baseui.widget.TagContainerLayout;
import com.ixmevex.kiker.baseui.widget.TagView;
import com.ixmevex.kiker.baseui.widget.wheel.base.WheelItem;
import com.ixmevex.kiker.baseui.widget.wheel.dialog.ColumnWheelDialog;
import com.ixmevex.kiker.baseui.widget.wheel.dialog.DateTimeWheelDialog;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.entity.UserInfo;
import com.ixmevex.kiker.page.common.CountryCodeChooseActivity;
import com.ixmevex.kiker.utils.CommonUtils;
import com.ixmevex.kiker.utils.Logger;
import com.ixmevex.kiker.utils.SPUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EditProfileFragment extends BaseFragment {

    TagContainerLayout    tagInterestContainerLayout;
    TagContainerLayout    tagPersonalityContainerLayout;
    ColumnWheelDialog     dialog         = null;
    DateTimeWheelDialog   dateDialog     = null;
    /**
     * Choice lists for the single-column wheel built in showDialog. The row keeps the chosen text
     * itself, so checkSelectedIndex can find the same entry again by exact string match when the
     * dialog is reopened.
     */
    private String[] occupationChooseItems     = new String[] {"Student", "Sales/marketing", "Administration", "Executive/management",
            "Labor/construction", "Architecture/design", "Technology/science/engineering", "Art/music/writing",
            "Entertainment/media", "Banking/finance/accounting", "Nonprofit organization/philanthropy", "Education",
            "Hospitality", "Medical/dental/health"};
    private String[] ethnicityChooseItems     = new String[]{"Caucasian/white", "Black/African descent", "Asian", "Hispanic/Latino", "Indian", "Mixed", "Arabic/middle eastern",
            "Native American", "Pacific Islander", "Other"};
    private String[] relatinshipChooseItems   = new String[]{"Single", "Never Married", "Married", "Separated", "In a relationship", "Widowed", "Divorced"};
    private String[] sexyChooseItems          = new String[]{"Straight", "Gay", "Lesbian", "Bisexual", "Pansexual", "Asexual", "Queer"};
    /**
     * Frequency choices shared by the smoking, drinking and drinks wheels in showDialog.
     */
    private String[] commonChooseItems        = new String[]{"Never", "Socially", "Moderately", "Often"};
    private String[] bodyTypeChooseItems      = new String[]{"Slim", "Average", "Athletic", "Curvy", "Skinny-fat", "Thick wowam", "Chubby", "Built-fat", "Supersized", "Other"};
    private UserInfo userInfo;
    private OnUserInfoChangedListener onUserInfoChangedListener;
    EditText              nickName;
    EditText              aboutme;
    EditText              aboutMatch;
    /**
     * Becomes true on any text change, tag result, location result or dialog Done, and never goes
     * back to false. getEditUserInfo returns null while it is false.
     */
    boolean               edit           = false;

    /**
     * Puts the given UserInfo into the arguments under Constants.DATA_KEY. initView fills the form
     * from SPUtil.getUserInfo(), not from these arguments.
     */
    public static EditProfileFragment newInstance(UserInfo userInfo) {

        Bundle args = new Bundle();
        args.putSerializable(Constants.DATA_KEY, userInfo);
        EditProfileFragment fragment = new EditProfileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns null when nothing was changed, so a caller can skip saving. Otherwise it returns the
     * same mutable instance the fragment keeps editing.
     */
    public UserInfo getEditUserInfo() {
        if(!edit) {
            return null;
        }

        return userInfo;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled. Tag results carry the group key ("interest" or "personality")
        // and the new list. Location results carry the chosen country name.
        if(resultCode == Activity.RESULT_OK) {
            if(requestCode == Constants.CHOOSE_TAG) {
                refreshTags(data.getExtras().getString(Constants.DATA_KEY), data.getExtras().getStringArrayList(Constants.GROUPKD_KEY));
            } else if(requestCode == CountryCodeChooseActivity.REQUEST_COUNTRY_CODE) {
                // The location row uses the grey colour from initDefaultSelected, while
                // setItemInfo paints other rows white.
                String location = data.getStringExtra(CountryCodeChooseActivity.COUNTRY_NAME_KEY);
                ((SettingItemView) bind(R.id.setting_item_location)).setContentWithColor(location, Color.parseColor("#FF8D96A6"));
                userInfo.setAddress(location);
                edit = true;
                refreshInfo(userInfo);
            }
        }
    }

    private void refreshTags(String key, List<String> result) {
        // Any key other than "interest" is treated as personality. No tags left is "", not
        // convertTagsToStr's null, which a save leaves out and so keeps the old tags.
        if("interest".equals(key)) {
            userInfo.interest = result.isEmpty() ? "" : CommonUtils.convertTagsToStr(result);
            setTagsView(tagInterestContainerLayout, CommonUtils.parseTags(userInfo.interest), "Add Your Interest");
        } else {
            userInfo.personality = result.isEmpty() ? "" : CommonUtils.convertTagsToStr(result);
            setTagsView(tagPersonalityContainerLayout, CommonUtils.parseTags(userInfo.personality), "Add Your Personality");
        }

        refreshInfo(userInfo);
        edit = true;
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.edit_profile_info;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // Every edit from here on mutates this object in place. It is also the object handed to
        // the listener and returned by getEditUserInfo.
        userInfo = SPUtil.getUserInfo();
        nickName = bind(R.id.nickname);
        aboutme = bind(R.id.aboutme);
        aboutMatch = bind(R.id.about_match);
        tagPersonalityContainerLayout = bind(R.id.detail_person_tags);
        tagInterestContainerLayout = bind(R.id.detail_interest_tags);

        tagPersonalityContainerLayout.setOnTagClickListener(new TagView.OnTagClickListener() {
            @Override
            public void onTagClick(int position, String text) {
                // Only the last chip opens the tag editor. That chip is the add chip appended by
                // setTagsView, so taps on real tags do nothing.
                if(position == tagPersonalityContainerLayout.getTags().size() - 1) {
                    Bundle bundle = new Bundle();
                    bundle.putString(Constants.DATA_KEY, "personality");
                    // The cast assumes getTags returns an ArrayList. If it returns another List
                    // type, this line throws ClassCastException.
                    bundle.putStringArrayList(Constants.GROUPKD_KEY, (ArrayList<String>) tagPersonalityContainerLayout.getTags());
                    lunchActivityForResult(EditPersonalityAndInterestTagsActivity.class, Constants.CHOOSE_TAG, bundle);
                }
            }

            @Override
            public void onTagLongClick(int position, String text) {

            }

            @Override
            public void onSelectedTagDrag(int position, String text) {

            }

            @Override
            public void onTagCrossClick(int position) {

            }
        });

        tagInterestContainerLayout.setOnTagClickListener(new TagView.OnTagClickListener() {
            @Override
            public void onTagClick(int position, String text) {
                // Same rule as the personality group: only the trailing add chip launches the
                // editor. The key "interest" is what refreshTags checks to choose the interest
                // field.
                if(position == tagInterestContainerLayout.getTags().size() - 1) {
                    Bundle bundle = new Bundle();
                    bundle.putString(Constants.DATA_KEY, "interest");
                    bundle.putStringArrayList(Constants.GROUPKD_KEY, (ArrayList<String>) tagInterestContainerLayout.getTags());
                    lunchActivityForResult(EditPersonalityAndInterestTagsActivity.class, Constants.CHOOSE_TAG, bundle);
                }
            }

            @Override
            public void onTagLongClick(int position, String text) {

            }

            @Override
            public void onSelectedTagDrag(int position, String text) {

            }

            @Override
            public void onTagCrossClick(int position) {

            }
        });

        // One click handler serves all eleven rows listed below. It maps the clicked view to its
        // WheelType and passes the row's current text, so the dialog opens on the value already
        // shown.
        initListener(view -> {
            SettingItemView settingItemView = (SettingItemView) view;
            EditProfileFragment.WheelType wheelType = EditProfileFragment.this.getWheelTypeFromView(view);
            if(wheelType == EditProfileFragment.WheelType.birthday) {
                EditProfileFragment.this.showDateDialog(settingItemView.getContent());
            } else if(wheelType == EditProfileFragment.WheelType.seeking) {
                EditProfileFragment.this.showSeekingDialog(settingItemView.getContent());
            } else {
                EditProfileFragment.this.showDialog(wheelType, settingItemView.getContent()).show();
            }
        }, R.id.setting_item_smoking, R.id.birthday, R.id.setting_item_height, R.id.setting_item_sexy, R.id.setting_item_occupation,
                R.id.setting_item_relationship, R.id.setting_item_ethnicity, R.id.setting_item_body_type, R.id.setting_item_weight, R.id.setting_item_looking_for, R.id.setting_item_drinking);

        // Opens the country picker, and onActivityResult writes the picked name into the address.
        // The boolean extra under DATA_KEY is read by CountryCodeChooseActivity.
        bind(R.id.setting_item_location).setOnClickListener( (view) -> {
            Intent intent = new Intent(getActivity(), CountryCodeChooseActivity.class);
            intent.putExtra(Constants.DATA_KEY, true);
            startActivityForResult(intent, CountryCodeChooseActivity.REQUEST_COUNTRY_CODE);
        });

        // This must run before the text watchers below are added. Otherwise the setText calls
        // inside it would fire afterTextChanged, set edit to true and notify the listener without
        // any user change.
        initDefaultSelected();

        nickName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every keystroke. The nickname is stored, the listener is notified and
                // edit is set each time.
                EditProfileFragment.this.userInfo.setNickname(s.toString());
                refreshInfo(EditProfileFragment.this.userInfo);
                edit = true;
            }
        });

        aboutme.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same per-keystroke write as the nickname field, here into the introduce text.
                EditProfileFragment.this.userInfo.setIntroduce(s.toString());
                refreshInfo(EditProfileFragment.this.userInfo);
                edit = true;
            }
        });

        aboutMatch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same per-keystroke write, here into likeintroduce directly, not through a
                // setter.
                EditProfileFragment.this.userInfo.likeintroduce = s.toString();
                refreshInfo(EditProfileFragment.this.userInfo);
                edit = true;
            }
        });
    }


    private void setTagsView(TagContainerLayout tagContainerLayout, List<String> tags, String addText) {
        // This mutates the list passed in by appending the add chip, so the list must be mutable.
        // With tags the chip is a bare plus; with none it carries addText as a prompt, for example
        // " +   Add Your Interest".
        if(tags.size() > 0) {
            tags.add(" +  ");
        } else {
            tags.add(" +   " + addText);
        }

        tagContainerLayout.setTags(tags);
        // The add chip is always the last view, at index tags.size() - 1.
        TagView tagView = tagContainerLayout.getTagView(tags.size() - 1);
        tagView.setNoImage(true);
        seletedTag(tagView);
        // These two calls must come after seletedTag, which sets a grey border and a null
        // background. They replace both with a transparent border and the bg_common_border
        // drawable.
        tagView.setTagBorderColor(getResources().getColor(R.color.transparent));
        tagView.setBackgroundResource(R.drawable.bg_common_border);
    }

    private void seletedTag(TagView tagView) {
        // Forces the chip into its selected look: white text on the app theme colour.
        // forceSelectView is called both before and after the colour changes.
        tagView.forceSelectView();
        tagView.setNoImage(true);
        tagView.setTagTextColor(getResources().getColor(R.color.white));
        tagView.setTagBorderColor(Color.parseColor("#FF8b94a7"));
        tagView.setTagSelectedBackgroundColor(getResources().getColor(R.color.app_theme_color));
        tagView.setBackground(null);
        tagView.setSelected(true);
        tagView.forceSelectView();
    }

    private void initDefaultSelected() {
        // The text watchers are not attached yet, so these setText calls leave edit false.
        nickName.setText(userInfo.getNickname());
        aboutme.setText(userInfo.getIntroduce());
        aboutMatch.setText(userInfo.likeintroduce);
        ((SettingItemView) bind(R.id.setting_item_location)).setContentWithColor(userInfo.getAddress(), Color.parseColor("#FF8D96A6"));
        setItemInfo(WheelType.smoking, userInfo.smoking);
        setItemInfo(WheelType.weight, userInfo.weight);
        setItemInfo(WheelType.drinking, userInfo.drinking);
        setItemInfo(WheelType.birthday, userInfo.birthday);
        setItemInfo(WheelType.bodytype, userInfo.bodytype);
        setItemInfo(WheelType.height, userInfo.height);
        setItemInfo(WheelType.rekigion, userInfo.rekigion);
        // Seeking is stored in one form and shown in another. parseSeekLable turns the stored
        // value into the row's label, like the second value a SexSeekingDialog Done shows.
        setItemInfo(WheelType.seeking, SeekingSexChooseView.parseSeekLable(userInfo.getSeeking()));
        setItemInfo(WheelType.ethnicity, userInfo.ethnicity);
        setItemInfo(WheelType.occupation, userInfo.occupation);
        setItemInfo(WheelType.sexy, userInfo.sexual);
        setItemInfo(WheelType.relationship, userInfo.relationship);
        setItemInfo(WheelType.drinks, userInfo.drinks);
        setTagsView(tagPersonalityContainerLayout, CommonUtils.parseTags(userInfo.personality), "Add Your Personality");
        setTagsView(tagInterestContainerLayout, CommonUtils.parseTags(userInfo.interest), "Add Your Interest");
        // Pushes the freshly loaded object to the listener once, if one is already set.
        refreshInfo(userInfo);
    }

    private EditProfileFragment.WheelType getWheelTypeFromView(View view) {
        // Returns null for any id not listed. setItemInfo relies on this, because such children
        // then never match a real WheelType.
        int id = view.getId();
        if(id == R.id.setting_item_smoking) {
            return WheelType.smoking;
        } else if(id == R.id.birthday) {
            return WheelType.birthday;
        } else if(id == R.id.setting_item_height) {
            return WheelType.height;
        } else if(id == R.id.setting_item_body_type) {
            return WheelType.bodytype;
        } else if(id == R.id.setting_item_relationship) {
            return WheelType.relationship;
        } else if(id == R.id.setting_item_occupation) {
            return WheelType.occupation;
        } else if(id == R.id.setting_item_sexy) {
            return WheelType.sexy;
        } else if(id == R.id.setting_item_ethnicity) {
            return WheelType.ethnicity;
        } else if(id == R.id.setting_item_weight) {
            return WheelType.weight;
        } else if(id == R.id.setting_item_looking_for) {
            return WheelType.seeking;
        } else if(id == R.id.setting_item_drinking) {
            return WheelType.drinking;
        }

        return null;
    }

    /**
     * currentContent is the row's current text. On Done the first value is stored as seeking,
     * and the second is shown on the row when it is non-empty.
     */
    private SexSeekingDialog showSeekingDialog(String currentContent) {
        SexSeekingDialog dialog = new SexSeekingDialog(getActivity());
        dialog.show();
        dialog.setCancelButton("Cancel", null);
        dialog.setOKButton("Done", (v, sex, rang) -> {
            // sex is stored as seeking and rang is only shown on the row, through the
            // three-argument selectContent.
            EditProfileFragment.this.selectContent(EditProfileFragment.WheelType.seeking, sex, rang);
            return false;
        });
        dialog.setCurrentSex(currentContent);
        return dialog;
    }

    private DateTimeWheelDialog showDateDialog(String selectTime) {
        Calendar startCalendar = Calendar.getInstance();
        // The earliest selectable date is 1 January 1920 at 00:00.
        startCalendar.set(Calendar.YEAR, 1920);
        startCalendar.set(Calendar.MONTH, Calendar.JANUARY);
        startCalendar.set(Calendar.DAY_OF_MONTH, 1);
        startCalendar.set(Calendar.HOUR_OF_DAY, 0);
        startCalendar.set(Calendar.MINUTE, 0);
        Date start = startCalendar.getTime();
        Calendar endCalendar = Calendar.getInstance();
        // The latest date is the current moment with only its year changed to 2002. Today's month,
        // day and time are kept, so the upper bound moves through 2002 depending on when the
        // dialog opens.
        endCalendar.set(Calendar.YEAR, 2002);
        Date end = endCalendar.getTime();
        DateTimeWheelDialog dateDialog = new DateTimeWheelDialog(getActivity());
        dateDialog.show();
        dateDialog.setTitle("");
        dateDialog.configShowUI(2);
        dateDialog.setCancelButton("Cancel", null);
        // The chosen date is stored and shown as yyyy-MM-dd text, for example "1995-07-04". The
        // row is updated through selectContent.
        dateDialog.setOKButton("Done", (v, date) -> {
            Logger.i(EditProfileFragment.this.TAG, "choose date is:" + SimpleDateFormat.getInstance().format(date));
            EditProfileFragment.this.selectContent(EditProfileFragment.WheelType.birthday, CommonUtils.formateDate(date, "yyyy-MM-dd"));
            return false;
        });
        dateDialog.setDateArea(start, end, true);

        // Preselects the row's current date, or 2002-01-01 when the row has no text. If the row
        // text does not parse as yyyy-MM-dd, the exception is logged and the dialog keeps its own
        // default selection.
        try {
            if(selectTime != null) {
                dateDialog.updateSelectedDate(CommonUtils.parseDate(selectTime, "yyyy-MM-dd"));
            } else {
                dateDialog.updateSelectedDate(CommonUtils.parseDate("2002-01-01", "yyyy-MM-dd"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.i(TAG, "set default date with error:" + Log.getStackTraceString(e));
        }
        return dateDialog;
    }

    private List<String> getHeightList() {
        List<String> items = new ArrayList<>();
        // This gives 81 entries, for 130 cm through 210 cm.
        for(int i = 130; i < 211; i++) {
            // centimetres converted to whole inches, shown as feet and inches: 180 cm is 5'11"
            int inches = Math.round(i / 2.54f);
            // Each entry reads like 5'11"-180cm. At 130 cm: 130 / 2.54 = 51.18, which rounds to
            // 51, giving 4'3"-130cm.
            items.add(inches / 12 + "'" + inches % 12 + "\"-" + i + "cm");
        }

        return items;
    }

    private List<String> getWeightList() {
        List<String> items = new ArrayList<>();
        // This gives 171 entries, for 40 kg through 210 kg. Pounds are rounded from kg × 2.2, so
        // 40 kg gives 88lbs-40kg and 70 kg gives 154lbs-70kg.
        for(int i = 40; i < 211; i++) {
            items.add(Math.round(i * 2.2f) + "lbs-" + i + "kg");
        }

        return items;
    }

    private ColumnWheelDialog showDialog(EditProfileFragment.WheelType wheelType, String currentContent) {
        ColumnWheelDialog wheelDialog = new ColumnWheelDialog<>(getActivity());
        wheelDialog.show();
        wheelDialog.setTitle("");
        wheelDialog.setCancelButton("Cancel", null);
        // Only the first column is used, because setItems below fills just one column. Its shown
        // text, such as "Socially" or "154lbs-70kg", becomes the stored value.
        wheelDialog.setOKButton("Done", (ColumnWheelDialog.OnClickCallBack<WheelItem, WheelItem, WheelItem, WheelItem, WheelItem>) (view, item1, item2, item3, item4, item5) -> {
            Logger.i(TAG, "select result:" + item1.getShowText());
            EditProfileFragment.this.selectContent(wheelType, item1.getShowText());
            return false;
        });
        List<String> items = new ArrayList<>();
        // Types without a case keep the empty list, so the wheel would show no items for them.
        // Smoking, drinking and drinks share one list.
        switch (wheelType) {
            case smoking:
                items = Arrays.asList(commonChooseItems);
                break;
            case occupation:
                items = Arrays.asList(occupationChooseItems);
                break;
            case ethnicity:
                items = Arrays.asList(ethnicityChooseItems);
                break;
            case relationship:
                items = Arrays.asList(relatinshipChooseItems);
                break;
            case sexy:
                items = Arrays.asList(sexyChooseItems);
                break;
            case bodytype:
                items = Arrays.asList(bodyTypeChooseItems);
                break;
            case weight:
                items = getWeightList();
                break;
            case height:
                items = getHeightList();
                break;
            case drinking:
                items = Arrays.asList(commonChooseItems);
                break;
            case drinks:
                items = Arrays.asList(commonChooseItems);
                break;
        }
        wheelDialog.setItems(initItems(items), null, null, null, null);
        // Selects the entry whose text equals the row's current content. If none matches, the
        // first entry is selected.
        wheelDialog.setSelected(checkSelectedIndex(currentContent, items), 0, 0, 0, 0);

        return wheelDialog;
    }

    private void selectContent(EditProfileFragment.WheelType wheelType, String content) {
        selectContent(wheelType, content, null);
    }

    /**
     * content is what gets stored; shownContent, when non-empty, only replaces the text shown on the
     * row. edit is set first, so even choosing the same value counts as an edit.
     */
    private void selectContent(EditProfileFragment.WheelType wheelType, String content, String shownContent) {
        edit = true;
        if(wheelType == EditProfileFragment.WheelType.smoking) {
            userInfo.smoking = content;
        } else if(wheelType == EditProfileFragment.WheelType.weight) {
            userInfo.weight = content;
        } else if(wheelType == EditProfileFragment.WheelType.drinking) {
            userInfo.drinking = content;
        } else if(wheelType == EditProfileFragment.WheelType.birthday) {
            userInfo.birthday = content;
        } else if(wheelType == EditProfileFragment.WheelType.bodytype) {
            userInfo.bodytype = content;
        } else if(wheelType == EditProfileFragment.WheelType.height) {
            userInfo.height = content;
        } else if(wheelType == EditProfileFragment.WheelType.rekigion) {
            userInfo.rekigion = content;
        } else if(wheelType == EditProfileFragment.WheelType.ethnicity) {
            userInfo.ethnicity = content;
        } else if(wheelType == EditProfileFragment.WheelType.drinks) {
            userInfo.drinks = content;
        } else if(wheelType == EditProfileFragment.WheelType.sexy) {
            userInfo.sexual = content;
        } else if(wheelType == EditProfileFragment.WheelType.occupation) {
            userInfo.occupation = content;
        } else if(wheelType == EditProfileFragment.WheelType.relationship) {
            userInfo.relationship = content;
        } else if(wheelType == EditProfileFragment.WheelType.seeking) {
            userInfo.setSeeking(content);
        }
        if(!TextUtils.isEmpty(shownContent)) {
            setItemInfo(wheelType, shownContent);
        } else {
            setItemInfo(wheelType, content);
        }
        refreshInfo(userInfo);
    }

    private void setItemInfo(EditProfileFragment.WheelType wheelType, String content) {
        // The birthday row is updated through its own id, then the loop below also runs. The loop
        // updates the first child of edit_item_group whose id maps to the same type.
        if(wheelType == EditProfileFragment.WheelType.birthday) {
            ((SettingItemView) bind(R.id.birthday)).setContentWithColor(content, Color.parseColor("#FFFFFF"));
        }

        ViewGroup editGroup = bind(R.id.edit_item_group);
        // Each child is mapped to a type through getWheelTypeFromView. Children whose ids it does
        // not know give null and are skipped. Children that are not SettingItemView are never
        // cast, because only mapped rows can match.
        for(int i = 0; i < editGroup.getChildCount(); i++) {
            View childView = editGroup.getChildAt(i);

            EditProfileFragment.WheelType findType = getWheelTypeFromView(childView);

            if(wheelType == findType) {
                ((SettingItemView) childView).setContentWithColor(content, Color.parseColor("#FFFFFF"));
                break;
            }
        }
    }

    private int checkSelectedIndex(String selectStr, List<String> items) {
        // Both a null selectStr and a value not found return 0. For example, "Socially" in
        // commonChooseItems returns 1, while "Daily" returns 0.
        if(selectStr == null) {
            return 0;
        }
        int selected = 0;
        for(int i = 0; i < items.size(); i++) {
            if(items.get(i).equals(selectStr)) {
                selected = i;
                break;
            }
        }

        return selected;
    }

    private WheelItem[] initItems(List<String> items) {
        // One WheelItem is built per string, in the same order, so wheel indexes line up with
        // checkSelectedIndex.
        WheelItem[] wheelItems = new WheelItem[items.size()];
        for(int i = 0; i < wheelItems.length; i++) {
            wheelItems[i] = new WheelItem(items.get(i));
        }

        return wheelItems;
    }

    /**
     * The listener gets the passed object itself, not a copy. Callers inside this class always
     * pass the shared userInfo after mutating it.
     */
    public void refreshInfo(UserInfo userInfo) {
        if(this.onUserInfoChangedListener != null) {
            this.onUserInfoChangedListener.changeUserInfo(userInfo);
        }
    }

    /**
     * Only swaps the reference. The views are not refilled and the listener is not notified, so
     * the form keeps its old text until the next edit writes into the new object.
     */
    public void updateUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * The new listener is given the current userInfo at once. Before initView or updateUserInfo
     * has run, that value is null.
     */
    public void setRefreshInfo(OnUserInfoChangedListener onUserInfoChangedListener) {
        this.onUserInfoChangedListener = onUserInfoChangedListener;

        if(this.onUserInfoChangedListener != null) {
            this.onUserInfoChangedListener.changeUserInfo(this.userInfo);
        }
    }

    /**
     * Called after each change with the fragment's single UserInfo instance, already updated in
     * place.
     */
    public interface OnUserInfoChangedListener {
        void changeUserInfo(UserInfo userInfo);
    }

    /**
     * Identifies the profile field a row or dialog edits. selectContent maps every constant to a
     * UserInfo field, but getWheelTypeFromView only returns eleven of them.
     */
    enum WheelType {
        birthday,
        height,
        weight,
        bodytype,
        rekigion,
        ethnicity,
        smoking,
        drinking,
        drinks,
        seeking,
        relationship,
        occupation,
        sexy
    }
}
