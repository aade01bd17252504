/*
 * Lets the user choose personality or interest tags from a fixed list plus custom tags kept in
 * SPUtil, and hands the choice back to the calling screen. initView reads the mode and the prior
 * selection from the intent extras. setTagsView then builds the tag container with a trailing " +
 * " entry that opens an input for adding a custom tag. Tag clicks toggle membership in
 * selectedTags, which setTagsView uses to re-mark selections whenever the list is rebuilt. Either
 * top-bar button returns the container's selected texts through setResult, and only the right
 * button also sends them to the server.
 */
package com.ixmevex.kiker.page.mine;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixmevex.kiker.App;
import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.BaseActivity;
import com.ixmevex.kiker.baseui.widget.TagContainerLayout;
import com.ixmevex.kiker.baseui.widget.TagView;
import com.ixmevex.kiker.baseui.widget.TopBar;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.entity.UserInfo;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.utils.CommonUtils;
import com.ixmevex.kiker.utils.SPUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EditPersonalityAndInterestTagsActivity extends BaseActivity {

    EditText inputTagEdit;
    TagContainerLayout tagContainerLayout;
    /**
     * Built-in options. They always come first in the container, followed by any custom tags saved
     * for the same mode.
     */
    private String[] interest = {"Cooking","Pet&Animals","Shopping","Gardening","Opera&movies","Nightclubs","Dancing","Playing Music","Painting","Writing","Volunteering","Adventure","Photography","Tattoo","Collectibles","Comedies","Movies&TV Shows","Games"};
    private String[] personality = {"Active","Adaptable","Adventurous","Positive","Creative","Honest","Caring","Calm","Responsible"};
    /**
     * Texts the user has chosen, kept in step with tag clicks so the selection survives a rebuild
     * after a tag is added. initView replaces this list with the one from the intent.
     */
    List<String> selectedTags = new ArrayList<>();
    /**
     * True in interest mode. It picks the fixed list, the SPUtil key used by the add button, and
     * which UserInfo field is sent on save.
     */
    boolean interestFlag = false;

    @Override
    public int getRootLayoutId() {
        return R.layout.edit_profile_tag;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void initView(Bundle savedInstanceState) {
        TopBar topBar = bind(R.id.topBar);
        tagContainerLayout = bind(R.id.edit_tags);
        tagContainerLayout.setIsTagViewSelectable(true);
        inputTagEdit = bind(R.id.input_edit_text);
        topBar.setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {
            @Override
            public void onRightBtnClick(View v) {
                setResultInfo(true);
            }

            @Override
            public void onLeftBtnClick(View v) {
                // The left button still returns RESULT_OK with the current selection; it only
                // skips the server request.
                setResultInfo(false);
            }
        });

        bind(R.id.add).setOnClickListener(v -> {
            Editable editable = inputTagEdit.getText();
            if (TextUtils.isEmpty(editable)) {
                showToast("Please enter a tag first.");
                return;
            }

            // Custom tags are read fresh from SPUtil and the new text is appended, so the stored
            // string grows by one entry per add. A text equal to an existing tag is still appended
            // and then shows twice.
            String tagsStr = interestFlag ? SPUtil.getInterestTags() : SPUtil.getPersonalityTags();
            List<String> addTags = CommonUtils.parseTags(tagsStr);
            addTags.add(editable.toString());
            if (interestFlag) {
                SPUtil.saveInterestTags(CommonUtils.convertTagsToStr(addTags));
            } else {
                SPUtil.savePersonalityTags(CommonUtils.convertTagsToStr(addTags));
            }


            // The whole container is rebuilt from the fixed list plus all custom tags. Example: in
            // personality mode, a stored custom tag "Shy" and a new "Kind" give 9 + 2 = 11 tags,
            // which setTagsView makes 12 with " + ". Earlier selections are reapplied from
            // selectedTags.
            List<String> tags = new ArrayList<>(Arrays.asList(interestFlag ? interest : personality));
            if (addTags.size() > 0) {
                tags.addAll(addTags);
            }
            setTagsView(tagContainerLayout, tags);
            // Hides the input again until " + " is tapped.
            setAddMoreTagVisible(false);


        });
        tagContainerLayout.setOnTagClickListener(new TagView.OnTagClickListener() {
            @Override
            public void onTagClick(int position, String text) {
                // the last tag is the " + " entry that opens the add-tag input
                if (position == tagContainerLayout.getTags().size() - 1) {
                    setAddMoreTagVisible(true);
                } else {
                    // The click toggles by the view's current state. A selected tag is removed
                    // from selectedTags and restyled to the unselected look; otherwise it is added
                    // and given the selected look.
                    TagView tagView = tagContainerLayout.getTagView(position);
                    tagView.setIsViewSelectable(true);
                    if (tagView.getIsViewSelected()) {
                        selectedTags.remove(tagView.getText());

                        tagView.setImage(false);
                        tagView.setTagTextColor(Color.parseColor("#FFFFFF"));
                        tagView.setTagBorderColor(Color.parseColor("#FF8b94a7"));
                        tagView.setTagBackgroundColor(getResources().getColor(R.color.app_theme_color));
                        tagView.setBackground(null);
                        tagView.setSelected(false);
                        tagView.deselectView();
                    } else {
                        // The contains check keeps selectedTags free of duplicates when a tag is
                        // selected again.
                        if (!selectedTags.contains(tagView.getText())) {
                            selectedTags.add(tagView.getText());
                        }
                        selectedTag(tagView);
                    }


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

        Bundle bundle = getIntent().getExtras();
        String tagKey = bundle.getString(Constants.DATA_KEY);
        // This replaces the field's initial list. The listeners above read the field at click
        // time, so they use this list.
        selectedTags = getIntent().getExtras().getStringArrayList(Constants.GROUPKD_KEY);
        // The passed list must hold at least one entry, since an empty one makes remove(-1) throw.
        selectedTags.remove(selectedTags.size() - 1);

        // Any DATA_KEY value other than "interest", including null, selects personality mode.
        if ("interest".equals(tagKey)) {
            interestFlag = true;
            topBar.setTitle("Edit Interest");

            List<String> interestTags = CommonUtils.parseTags(SPUtil.getInterestTags());
            List<String> tags = new ArrayList<>(Arrays.asList(interest));
            if (interestTags.size() > 0) {
                tags.addAll(interestTags);
            }
            setTagsView(tagContainerLayout, tags);

        } else {
            topBar.setTitle("Edit Personality");
            List<String> personalityTags = CommonUtils.parseTags(SPUtil.getPersonalityTags());
            List<String> tags = new ArrayList<>(Arrays.asList(personality));
            if (personalityTags.size() > 0) {
                tags.addAll(personalityTags);
            }
            setTagsView(tagContainerLayout, tags);
        }

    }

    /**
     * GONE also removes the input row from the layout, not just from view.
     */
    private void setAddMoreTagVisible(boolean visible) {
        View addTagView = bind(R.id.add_tag_view);
        if (visible) {
            addTagView.setVisibility(View.VISIBLE);
        } else {
            addTagView.setVisibility(View.GONE);
        }
    }

    /**
     * The result is built from the container's selected views, not from selectedTags.
     */
    private void setResultInfo(boolean save) {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        List<String> tags = tagContainerLayout.getSelectedTagViewText();
        // setTagsView always marks the trailing " + " entry as selected, and it is the last tag,
        // so the last selected text is dropped. The size check avoids remove(-1) on an empty list.
        if(tags.size() > 0){
            tags.remove(tags.size() - 1);
        }

        if (save) {
            // Only the id and the one edited field are set, so the request carries a partial
            // UserInfo. Tags are joined with CommonUtils.convertTagsToStr.
            UserInfo userInfo = new UserInfo();
            userInfo.setId(SPUtil.getUserInfo().getId());
            if(interestFlag) {
                userInfo.interest = CommonUtils.convertTagsToStr(tags);
            }else {
                userInfo.personality  = CommonUtils.convertTagsToStr(tags);
            }
            ApiManager.getInstance().editUserProfile(App.getInstance(), userInfo, data -> {
                // The EVENT_PROFILE_INFO_CHANGED broadcast goes out only on success; a failed
                // request produces no message.
                if (data.success) {
                    final Intent intentProfile = new Intent(Constants.EVENT_PROFILE_INFO_CHANGED);
                    LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intentProfile);
                }
            });
        }

        // The result is set and the activity finished without waiting for the server reply. The
        // cast needs getSelectedTagViewText to return an ArrayList.
        bundle.putStringArrayList(Constants.GROUPKD_KEY, (ArrayList<String>) tags);
        intent.putExtras(bundle);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Applies the selected look and state. The deselect branch of the click listener undoes each
     * of these settings.
     */
    private void selectedTag(TagView tagView){
        tagView.setImage(true);
        tagView.setTagTextColor(Color.parseColor("#F54B64"));
        tagView.setTagBorderColor(getResources().getColor(R.color.transparent));
        tagView.setTagSelectedBackgroundColor(getResources().getColor(R.color.white));
        tagView.setBackgroundResource(R.drawable.bg_common_border);
        tagView.setSelected(true);
        tagView.selectView();
    }

    /**
     * Appends " + " to the given list itself, so the caller's list grows by one.
     */
    private void setTagsView(TagContainerLayout tagContainerLayout, List<String> tags) {
        tags.add(" + ");
        tagContainerLayout.setTags(tags);
        for (int i = 0; i < tags.size(); i++) {
            tagContainerLayout.getTagView(i).setNoImage(true);
        }

        // For each selected text, only the first matching tag is selected, and the inner loop
        // stops before " + ". Example: selectedTags ["Calm"] in personality mode matches index 7
        // of 10.
        for (int i = 0; i < selectedTags.size(); i++) {
            for (int j = 0; j < tags.size() - 1; j++) {
                if (tags.get(j).equals(selectedTags.get(i))) {
                    TagView tagView = tagContainerLayout.getTagView(j);
                    tagContainerLayout.selectTagView(j);
                    selectedTag(tagView);
                    break;
                }
            }
        }

        // The " + " entry is styled as selected so it stands out. It therefore appears in
        // getSelectedTagViewText, which setResultInfo accounts for.
        int position = tags.size() - 1;
        TagView tagView = tagContainerLayout.getTagView(position);
        tagView.setNoImage(true);
        tagContainerLayout.selectTagView(position);
        selectedTag(tagView);
        tagView.setTagBorderColor(getResources().getColor(R.color.transparent));
        tagView.setBackgroundResource(R.drawable.bg_common_border);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
