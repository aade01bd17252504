/*
 * Edits the moment feed filter: a gender choice, a photo-only switch and a set of selected tags,
 * saved as a JSON string through SPUtil. On open, the saved filter is restored into the controls
 * and the tag list is fetched from the server. Saved tags can only be selected once that list is
 * in the container. The right top-bar button writes the controls back as JSON with keys sex,
 * photoOnly and tags. It then broadcasts EVENT_MOMENT_COMMENT_INFO_CHANGED and closes.
 */
package com.ixmevex.kiker.page.moment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixmevex.kiker.App;
import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.BaseActivity;
import com.ixmevex.kiker.baseui.widget.SegmentedGroup;
import com.ixmevex.kiker.baseui.widget.SwitchView;
import com.ixmevex.kiker.baseui.widget.TagContainerLayout;
import com.ixmevex.kiker.baseui.widget.TagView;
import com.ixmevex.kiker.baseui.widget.TopBar;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.common.GenderType;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.utils.CommonUtils;
import com.ixmevex.kiker.utils.SPUtil;

import java.util.List;

import org.json.JSONObject;

public class PostFliterSettingActivity extends BaseActivity {

    TopBar topBar;

    TagContainerLayout tagContainerLayout;

    SegmentedGroup segmentedGroup;
    SwitchView photoOnlySwitch;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.activity_post_fliter_setting;
    }

    @Override
    public void initView(Bundle savedInstanceState) {

        topBar = bind(R.id.topBar);

        segmentedGroup = bind(R.id.moment_tab);
        photoOnlySwitch = bind(R.id.photo_only_switch);

        tagContainerLayout = bind(R.id.tags);
        tagContainerLayout.setIsTagViewSelectable(true);
        tagContainerLayout.setDefaultImageResId(R.mipmap.moment_flag_label_selected, R.mipmap.moment_flag_label);
        // Each click flips the tag between selected and unselected and swaps its styling.
        // postSetting reads the result through getSelectedTagViewText.
        tagContainerLayout.setOnTagClickListener(new TagView.OnTagClickListener() {
            @Override
            public void onTagClick(int position, String text) {
                TagView tagView = tagContainerLayout.getTagView(position);
                tagView.setIsViewSelectable(true);
                if (tagView.getIsViewSelected()) {
                    tagView.setImage(false);
                    tagView.setTagTextColor(Color.parseColor("#FF8B94A7"));
                    tagView.setTagBorderColor(Color.parseColor("#FFEDEDED"));
                    tagView.setTagBackgroundColor(Color.parseColor("#FFEDEDED"));
                    tagView.setSelected(false);
                    tagView.deselectView();
                } else {
                    tagView.setImage(true);
                    tagView.setTagTextColor(getResources().getColor(R.color.color_primary));//设置标签文本颜色
                    tagView.setTagBorderColor(getResources().getColor(R.color.color_primary));//设置标签边框颜色
                    tagView.setTagSelectedBackgroundColor(Color.parseColor("#FFFFF5FA"));//设置标签背景颜色
                    tagView.setSelected(true);
                    tagView.selectView();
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
        topBar.setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {
            @Override
            public void onRightBtnClick(View v) {
                // A JSON error while building the filter is only printed, and the screen stays
                // open without saving.
                try {
                    postSetting();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onLeftBtnClick(View v) {
                finish();
            }
        });
        // getTags responds asynchronously, so initMomentConfig runs again once the tags are in,
        // to select the saved ones.
        loadMomentsTags();
        try {
            initMomentConfig();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * With no saved filter, "all" is checked. A missing or unknown sex value also falls back to
     * "all", and a missing photoOnly reads as false. Throws if the saved string is not valid JSON;
     * both callers catch and print it.
     */
    private void initMomentConfig() throws Exception {
        String data = SPUtil.getMomentFilter();
        if (TextUtils.isEmpty(data)) {
            ((RadioButton)bind(R.id.all)).setChecked(true);
        } else {
            JSONObject jsonObject = new JSONObject(data);
            String sex = jsonObject.optString("sex");
            if (GenderType.FEMALE.name().equals(sex)) {
                ((RadioButton)bind(R.id.female)).setChecked(true);
            } else if (GenderType.MALE.name().equals(sex)) {
                ((RadioButton)bind(R.id.male)).setChecked(true);
            } else {
                ((RadioButton)bind(R.id.all)).setChecked(true);
            }
            boolean photoOnly = jsonObject.optBoolean("photoOnly");
            photoOnlySwitch.setOpened(photoOnly);
            String tags = jsonObject.optString("tags");
            List<String> tagList = CommonUtils.parseTags(tags);
            // Saved tags are matched by exact text against the tags currently in the container.
            // Each saved tag selects its first match, and saved tags not in the list are skipped.
            List<String> containerTags = tagContainerLayout.getTags();
            for (int i = 0; i < tagList.size(); i++) {
                for (int j = 0; j < containerTags.size(); j++) {
                    if (containerTags.get(j).equals(tagList.get(i))) {
                        TagView tagView = tagContainerLayout.getTagView(j);
                        tagContainerLayout.selectTagView(j);
                        selectedTag(tagView);
                        break;
                    }
                }

            }

        }
        // Runs on every path, after whichever radio button has been checked.
        segmentedGroup.updateBackground();
    }

    /**
     * Applies the same styling as the selected branch of the click handler. The caller marks the
     * tag selected in the container first through selectTagView.
     */
    private void selectedTag(TagView tagView) {
        tagView.setImage(true);
        tagView.setTagTextColor(getResources().getColor(R.color.color_primary));//设置标签文本颜色
        tagView.setTagBorderColor(getResources().getColor(R.color.color_primary));//设置标签边框颜色
        tagView.setTagSelectedBackgroundColor(Color.parseColor("#FFFFF5FA"));//设置标签背景颜色
        tagView.setSelected(true);
        tagView.selectView();
    }
    /**
     * Parses the response data as a JSON string array into the tag list. The saved filter is then
     * re-applied so its tags can be matched, and a failure shows the server's message.
     */
    private void loadMomentsTags() {
        ApiManager.getInstance().getTags(getActivity(), responseData -> {
            closeIosDialog();
            if (responseData.success) {
                Gson gson = new Gson();
                List<String> tags = gson.fromJson(responseData.data.toString(),new TypeToken<List<String>>(){}.getType());
                tagContainerLayout.setTags(tags);
                try {
                    initMomentConfig();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                showToast(responseData.msg);
            }
        });
    }


    /**
     * Gender defaults to ALL when neither female nor male is checked. The tags are joined with
     * CommonUtils.convertTagsToStr, the form initMomentConfig reads back with parseTags, and the
     * new filter replaces the saved one.
     */
    private void postSetting() throws Exception{
        List<String> tags = tagContainerLayout.getSelectedTagViewText();
        GenderType genderType = GenderType.ALL;
        RadioButton female = bind(R.id.female);
        RadioButton male = bind(R.id.male);
        if(female.isChecked()){
            genderType = GenderType.FEMALE;
        } else if (male.isChecked()) {
            genderType = GenderType.MALE;
        }
        JSONObject filter = new JSONObject();
        filter.put("sex", genderType.name());
        filter.put("photoOnly", photoOnlySwitch.isOpened());
        filter.put("tags", CommonUtils.convertTagsToStr(tags));
        SPUtil.saveMomentFilter(filter.toString());
        Intent intent = new Intent(Constants.EVENT_MOMENT_COMMENT_INFO_CHANGED);
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
        finish();
    }

}
