/*
 * Lets the user write a moment from text, up to six picked images and selectable tags, and posts
 * it to the server. Each image starts uploading as soon as it is picked, and gets an ImagePhoto in
 * uploadImages whose id is filled in when that upload succeeds. Tapping the top bar's right button
 * runs postMoment, which sends any images still without an id. Once every image has an id, it
 * calls shareMoments, broadcasts EVENT_MOMENT_COMMENT_INFO_CHANGED and finishes. postCallback is
 * the shared state that links uploads started at pick time to a later tap of Post.
 */
package com.ixmevex.kiker.page.moment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixmevex.kiker.App;
import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.BaseActivity;
import com.ixmevex.kiker.baseui.baseadapter.BaseRecyclerAdapter;
import com.ixmevex.kiker.baseui.baseadapter.GridImageAdapter;
import com.ixmevex.kiker.baseui.widget.TagContainerLayout;
import com.ixmevex.kiker.baseui.widget.TagView;
import com.ixmevex.kiker.baseui.widget.TopBar;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.common.MediaPicker;
import com.ixmevex.kiker.entity.ImagePhoto;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.http.ResponseData;
import com.ixmevex.kiker.utils.BitmapUtils;
import com.ixmevex.kiker.utils.FileUtils;
import com.ixmevex.kiker.utils.ImageUtils;
import com.ixmevex.kiker.utils.Logger;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PostAddActivity extends BaseActivity {

    TopBar topBar;

    TagContainerLayout tagContainerLayout;

    RecyclerView recyclerView;
    GridImageAdapter gridImageAdapter;
    /**
     * Cap on images, given both to the picker and to the grid adapter so the two agree.
     */
    private int maxImgNum = 6;
    /**
     * One ImagePhoto per distinct picked path, in pick order. id stays empty until its upload
     * succeeds, and uploading stops a second upload of the same image. deleteImage removes
     * entries, so later completion checks ignore them.
     */
    List<ImagePhoto> uploadImages = new ArrayList<>();
    /** Post's callback, once tapped: every upload's answer checks it, also one started at pick time. */
    ApiManager.RequestCallbackListenser postCallback;
    EditText momentContent;

    /**
     * Counts words as spaces plus sentence-ending marks plus one, after trimming. For "Hi there.
     * Ok" there are 2 spaces and one '.', giving 3, so the result is 4. Newlines are not counted
     * as separators. An empty string still yields 1.
     */
    private int getWordsCount(String content) {
        content = content.trim();
        int sentenceCount = 0;
        // 空格数量，空格+1 = 单词数量
        int spaceCount = 0;
        // 换行符数量
        int lineCount = 0;
        for (int i = 0; i < content.length(); i++) {
            char temp = content.charAt(i);
            // 空格数量
            if (temp == ' ') {
                spaceCount++;
            }
            // 回车数量加判断
            if (temp == '\n' || temp == '\r') {
                lineCount++;
            }
            // In a run such as "?!" or "...", only the first mark counts. A mark at index 0 is
            // never counted because of the i > 0 test.
            if (temp == '.' || temp == '!' || temp == '?') {
                if (i > 0) {
                    // 如果前一个字符也是句末标点，忽略
                    if (content.charAt(i - 1) == '.' || content.charAt(i - 1) == '?' || content.charAt(i - 1) == '!') {
                        continue;
                    }
                    sentenceCount++;
                    // 一个句号也是一个单词
                    spaceCount++;
                }
            }
        }
        // 字符数应该是包括标点、数字的。
        int charCount = content.length();
        // 换行数应该是换行符数量+1
        lineCount++;
        // 单词数量为空格数量+1，一段文字的单词数量至少是1
        int wordCount = spaceCount + 1;
        // The character, sentence and line counts are only logged; callers get the word count
        // alone.
        Logger.i(TAG, "字符:" + charCount + "\n单词:" + wordCount + "\n句子:" + sentenceCount + "\n行数:" + lineCount);
        return wordCount;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.activity_post_moment;
    }

    @Override
    public void initView(Bundle savedInstanceState) {

        topBar = bind(R.id.topBar);
        // Stays disabled until text is typed, because afterTextChanged is the only place that
        // enables it and it looks at text only.
        topBar.setRightBtnEnabled(false);

        recyclerView = bind(R.id.recycler_image);
        momentContent = bind(R.id.et_content);

        tagContainerLayout = bind(R.id.tags);
        tagContainerLayout.setDefaultImageResId(R.mipmap.moment_flag_label_selected, R.mipmap.moment_flag_label);
        // Each click flips the tag between selected and unselected, swapping its icon and colours.
        // postMoment later reads the selection through getSelectedTagViewText.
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
        TextView tv_num = bind(R.id.tv_num);
        topBar.setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {
            @Override
            public void onRightBtnClick(View v) {
                postMoment();
            }

            @Override
            public void onLeftBtnClick(View v) {
                finish();
            }
        });
        momentContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            /**
             * 编辑框内容修改之后调用，在这个回调里面统计单词数量
             */
            @Override
            public void afterTextChanged(Editable s) {
                // Empty text resets the counter to 0 and disables Post, even if images are picked.
                if (TextUtils.isEmpty(s)) {
                    tv_num.setText("0");
                    topBar.setRightBtnEnabled(false);
                } else {
                    topBar.setRightBtnEnabled(true);
                    String content = s.toString();
                    int length = getWordsCount(content);
                    if (length <= 1000) {

                        tv_num.setText("" + length);
                    } else {
                        // 超过1000个单词时，逐个去掉末尾字符直到不超过1000个单词
                        while (length > 1000) {
                            content = content.substring(0, content.length() - 1);

                            length = getWordsCount(content);
                        }
                        // setText fires this watcher again with the trimmed text, which then takes
                        // the branch above and updates tv_num.
                        momentContent.setText(content);
                    }
                }

            }
        });

        GridLayoutManager manager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(manager);
        gridImageAdapter = new GridImageAdapter(getActivity(), new GridImageAdapter.onAddPicClickListener() {
            @Override
            public void onAddPicClick() {

                // The picker receives the adapter's current images and the cap. Its result
                // replaces the adapter data wholesale, while uploadPickImages adds only paths not
                // already in uploadImages.
                MediaPicker.pickMedia(PostAddActivity.this, MediaPicker.PickEnum.CHOOSE_IMAGE, maxImgNum, gridImageAdapter.getImageDatas(), new OnResultCallbackListener() {
                    @Override
                    public void onResult(List result) {
                        gridImageAdapter.setImageDatas(result);
                        gridImageAdapter.notifyDataSetChanged();
                        uploadPickImages(result);

                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        });
        recyclerView.setAdapter(gridImageAdapter);
        gridImageAdapter.setDeletedItemListener(new BaseRecyclerAdapter.OnItemDeleteListener() {
            @Override
            public void onItemDeleted(View v, int position) {
                // Maps the grid item back to its original path. deleteImage matches on
                // ImagePhoto.place, which holds that same path.
                String path = ImageUtils.getMediaPathByLocalMedia(gridImageAdapter.getDatas().get(position));
               deleteImage(path);
            }
        });
        gridImageAdapter.setSelectMax(maxImgNum);
        gridImageAdapter.notifyDataSetChanged();

        loadMomentsTags();
    }

    /**
     * Marks the image uploading before the request, so uploadImages will not start it twice. The
     * compressed copy is sent when compression produced a path, and the original file otherwise.
     */
    private void uploadImage(ImagePhoto image, ApiManager.RequestUploadCallbackListenser callbackListenser) {
        image.uploading = true;
        File file = new File(image.place);
        if (!TextUtils.isEmpty(image.compressedPath)) {
            file = new File(image.compressedPath);
        }
        ApiManager.getInstance().uploadImage(this, "upload/publish", file, null, callbackListenser);
    }

    /**
     * Starts an upload for every image with no id that is not already uploading. callbackListenser
     * receives success only once every image has an id, or the failure of an upload. An empty list
     * succeeds at once.
     */
    private void uploadImages(List<ImagePhoto> uploadImages, ApiManager.RequestCallbackListenser callbackListenser) {
        if (callbackListenser != null) {
            postCallback = callbackListenser;
        }
        if (uploadImages.isEmpty()) {
            ResponseData responseData = new ResponseData();
            responseData.success = true;
            responseData.data = new Object();
            if (null != callbackListenser) {
                callbackListenser.callback(responseData);
            }
            return;
        }
        for (int i = 0; i < uploadImages.size(); i++) {
            if (TextUtils.isEmpty(uploadImages.get(i).id)) {
                if (!uploadImages.get(i).uploading) {
                    uploadImage(uploadImages.get(i), new ApiManager.RequestUploadCallbackListenser() {
                        // Set by onProgress. callback uses it to find the ImagePhoto this upload
                        // belongs to, matching either its compressed or its original path.
                        String filePath;
                        @Override
                        public void onProgress(String filePath, long current, long total, boolean done) {
                            this.filePath = filePath;
                        }

                        @Override
                        public void callback(ResponseData responseData) {
                            ImagePhoto photo = null;
                            for (int i = 0; i < uploadImages.size(); i++) {
                                if (filePath.equals(uploadImages.get(i).compressedPath) || filePath.equals(uploadImages.get(i).place)) {
                                    photo = uploadImages.get(i);
                                    break;
                                }
                            }
                            // The image was deleted while uploading, so its result is dropped.
                            if (null == photo) {
                                return;
                            }
                            photo.uploading = false;
                            // Stores the server's id and location, then re-runs the completion
                            // check against postCallback, which is non-null only while a Post tap
                            // is waiting.
                            if (responseData.success) {
                                JSONObject response = (JSONObject) responseData.data;
                                photo.id = (response.optString("id"));
                                photo.location = (response.optString("location"));
                                checkAllIsUpload(uploadImages, postCallback);
                            } else if (null != postCallback) {
                                // A failed upload ends the Post it belongs to; a new tap starts it again.
                                postCallback.callback(responseData);
                            }
                        }
                    });
                }
            }
        }
        // Uses the caller's listener, not postCallback. When Post is tapped and every image
        // already has an id, Post proceeds at once; at pick time the listener is null and nothing
        // is reported.
        checkAllIsUpload(uploadImages, callbackListenser);
    }

    /**
     * Reports success only when every image has a non-empty id. Otherwise it stays silent, and the
     * next successful upload callback calls it again. An empty list counts as complete.
     */
    private void checkAllIsUpload(List<ImagePhoto> uploadImages, ApiManager.RequestCallbackListenser callbackListenser) {
        boolean isAllUpload = true;
        for (int i = 0; i < uploadImages.size(); i++) {
            if (TextUtils.isEmpty(uploadImages.get(i).id)) {
                isAllUpload = false;
                break;
            }
        }
        if (isAllUpload) {
            ResponseData responseData = new ResponseData();
            responseData.success = true;
            responseData.data = new Object();
            if (null != callbackListenser) {
                callbackListenser.callback(responseData);
            }
        }
    }

    /**
     * Finds the image by its original path and removes it from uploadImages. It also deletes the
     * local compressed copy and, if the upload already returned an id, asks the server to delete
     * it. An unknown path does nothing.
     */
    private void deleteImage(String filePath) {
        ImagePhoto photo = null;
        for (int i = 0; i < uploadImages.size(); i++) {
            if (uploadImages.get(i).place.equals(filePath)) {
                photo = uploadImages.get(i);
                break;
            }
        }
        if (null != photo) {
            uploadImages.remove(photo);
            if (!TextUtils.isEmpty(photo.compressedPath)) {
                File file = new File(photo.compressedPath);
                if (file.exists()) {
                    file.delete();
                }
            }
            if (!TextUtils.isEmpty(photo.id)) {
                ApiManager.getInstance().deleteImage(getActivity(), photo, new ApiManager.RequestCallbackListenser() {
                    @Override
                    public void callback(ResponseData responseData) {
                        if (responseData.success) {

                        }
                    }
                });
            }
        }

    }

    /**
     * The response data is a JSON array of strings parsed with Gson into the tag list. A failure
     * shows the server's message.
     */
    private void loadMomentsTags() {
        ApiManager.getInstance().getTags(getActivity(), responseData -> {
            closeIosDialog();
            if (responseData.success) {
                Gson gson = new Gson();
                List<String> tags = gson.fromJson(responseData.data.toString(),new TypeToken<List<String>>(){}.getType());
                tagContainerLayout.setTags(tags);
            } else {
                showToast(responseData.msg);
            }
        });
    }

    /**
     * Duplicate guard keyed on the original path, so re-picking an image already listed does not
     * upload it again.
     */
    private boolean hasLocalImages(String path) {
        for (int i = 0; i < uploadImages.size(); i++) {
            if (path.equals(uploadImages.get(i).place)) {
                return true;
            }
        }
        return false;
    }

    /**
     * For each newly picked path, a compressed copy is written under a fresh photo file name. If
     * compression throws, compressedPath stays empty and uploadImage falls back to the original
     * file.
     */
    private void uploadPickImages(List<LocalMedia> images) {

        for (int i = 0; i < images.size(); i++) {
            String path = ImageUtils.getMediaPathByLocalMedia(images.get(i));
            if (TextUtils.isEmpty(path) || hasLocalImages(path)) {
                continue;
            }
            ImagePhoto image = new ImagePhoto();
            image.place = path;
            try {
                image.compressedPath = BitmapUtils.compressImage(image.place, FileUtils.getPhotoFileName());
            } catch (Exception e) {
                e.printStackTrace();
                Logger.i(TAG, "compress image with error:" + Log.getStackTraceString(e));
            }

            uploadImages.add(image);
            // Runs once per added image. Images already uploading or holding an id are skipped, so
            // only the new one starts. The null callback reports completion only once Post is tapped.
            uploadImages(uploadImages, null);
        }
    }

    /**
     * Shows the progress dialog, then hands the Post callback to uploadImages, which stores it as
     * postCallback. Every outcome below closes the dialog.
     */
    private void postMoment() {
        showIosDialog();
        uploadImages(uploadImages, new ApiManager.RequestCallbackListenser() {
            @Override
            public void callback(ResponseData responseData) {
                // Answered once: an upload that ends later waits for the next tap of Post.
                postCallback = null;
                if (responseData.success) {
                    List<String> tags = tagContainerLayout.getSelectedTagViewText();
                    // Sends the typed text, the uploaded images and the selected tag texts.
                    ApiManager.getInstance().shareMoments(getActivity(), momentContent.getText().toString(), null, null, null, uploadImages, tags, new ApiManager.RequestCallbackListenser() {
                        @Override
                        public void callback(ResponseData responseData) {
                            closeIosDialog();
                            if (responseData.success) {
                                // The broadcast carries an empty bundle and only signals that
                                // moments changed; the screen then closes.
                                Intent intent = new Intent(Constants.EVENT_MOMENT_COMMENT_INFO_CHANGED);
                                Bundle bundle = new Bundle();
                                intent.putExtras(bundle);
                                LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
                                finish();
                            } else {
                                showToast("Post moment occurs error, Please try again later.");
                            }
                        }
                    });

                } else {
                    closeIosDialog();
                    showToast("Upload photos occurs error, Please try again later.");
                }
            }
        });
    }
}
