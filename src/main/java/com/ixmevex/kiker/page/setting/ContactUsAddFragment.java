/*
 * Feedback form: a page-id argument picks the category title, a text box is capped at 1000 counted
 * words, and at most one image can be attached. Submit is enabled only while the text is
 * non-empty. report() compresses the picked image if there is one and sends the title, text and
 * file as one feedback request. It then copies the current log file to a report-named copy and
 * uploads that copy, deleting it when the upload returns. The two requests are not chained; only a
 * successful feedback response closes the screen.
 */
package com.ixmevex.kiker.page.setting;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixmevex.kiker.App;
import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.BaseFragment;
import com.ixmevex.kiker.baseui.baseadapter.BaseRecyclerAdapter;
import com.ixmevex.kiker.baseui.baseadapter.GridImageAdapter;
import com.ixmevex.kiker.baseui.widget.TopBar;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.common.MediaPicker;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.http.ResponseData;
import com.ixmevex.kiker.page.common.CommonActivity;
import com.ixmevex.kiker.utils.BitmapUtils;
import com.ixmevex.kiker.utils.CommonUtils;
import com.ixmevex.kiker.utils.FileUtils;
import com.ixmevex.kiker.utils.ImageUtils;
import com.ixmevex.kiker.utils.Logger;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;

import java.io.File;
import java.util.Date;
import java.util.List;

public class ContactUsAddFragment extends BaseFragment {

    TopBar topBar ;
    EditText contentEdit ;
    File file;
    RecyclerView recyclerView;
    /**
     * Passed both to the picker and to the adapter as the selection limit; report() only ever
     * sends the first image.
     */
    private int maxImgNum = 1;
    GridImageAdapter gridImageAdapter;
    String title;

    /**
     * Counts words as separators plus one. Each space counts, and each '.', '!' or '?' not
     * directly after another such mark counts as both a word and a sentence. For example, "Hi
     * there" gives 1 space + 1 = 2, and "Hi there!" gives 1 + 1 + 1 = 3. Repeated spaces each
     * count, and text that is empty after trimming gives 1.
     */
    private int getWordsCount(String text) {
        // Trimming keeps leading and trailing spaces and line breaks from adding words or lines.
        text = text.trim();
        int lineCount = 0, wordCount = 0, charCount = 0, sentenceCount = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == ' ') {
                wordCount++;
            }
            if (ch == '\n' || ch == '\r') {
                lineCount++;
            }
            if (ch == '.' || ch == '!' || ch == '?') {
                // A mark at index 0 is not counted, and in a run such as "..." only the first mark
                // counts.
                if (i > 0) {
                    if (text.charAt(i - 1) != '.' && text.charAt(i - 1) != '?' && text.charAt(i - 1) != '!') {
                        sentenceCount++;
                        wordCount++;
                    }
                }
            }
            charCount++;
        }
        // Lines and words are counted by their separators, so one is added to turn the separator
        // count into an item count.
        lineCount += 1;
        wordCount += 1;
        Logger.i(TAG, "字符:"+charCount+"\n单词:"+wordCount+"\n句子:"+sentenceCount+"\n行数:"+lineCount);

        return wordCount;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        topBar = bind(R.id.topBar);
        topBar.setRightBtnEnabled(false);
        contentEdit = bind(R.id.et_content);
        TextView tv_num = bind(R.id.tv_num);
        // The page id from the arguments only chooses the title sent with the feedback; any id not
        // listed falls back to "Report".
        int type = getArguments().getInt(Constants.DATA_KEY);
        if (type == CommonActivity.PAGE_CONTACT_US_BUGS) {
            //bug
            title = "Error/Bugs";
        } else if (type == CommonActivity.PAGE_CONTACT_US_IDEAS) {
            title = "Ideas";
        } else if (type == CommonActivity.PAGE_CONTACT_US_QUESTION) {
            title = "Questions";
        } else if (type == CommonActivity.PAGE_CONTACT_US_BILLING_QUESTION) {
            title = "Billing questions";
        } else {
            title = "Report";
        }

        bind(R.id.btRequest).setOnClickListener(view -> {
            report();
        });

        topBar.setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {
            @Override
            public void onLeftBtnClick(View v) {
                getActivity().finish();
            }

            @Override
            public void onRightBtnClick(View v) {

            }
        });


        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Empty text resets the counter to 0 and disables submit.
                if (TextUtils.isEmpty(editable)) {
                    tv_num.setText("0");
                    bind(R.id.btRequest).setEnabled(false);
                } else {
                    bind(R.id.btRequest).setEnabled(true);
                    String msg = editable.toString();
                    int count = getWordsCount(msg);
                    // Over the limit, one character at a time is removed from the end and the
                    // count recomputed until it is 1000 or fewer. setText then fires this watcher
                    // again, and that second pass updates tv_num with the trimmed count.
                    if (count > 1000 ) {
                        while (count >1000) {
                            msg = msg.substring(0, msg.length()-1);
                            count = getWordsCount(msg);
                        }
                        contentEdit.setText(msg);
                    } else {
                        tv_num.setText(count+"");
                    }
                }
            }
        });

        recyclerView = bind(R.id.recycler_image);
        // Submit starts disabled and is only enabled by the text watcher once something is typed.
        bind(R.id.btRequest).setEnabled(false);

        GridLayoutManager manager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(manager);
        gridImageAdapter = new GridImageAdapter(getActivity(), new GridImageAdapter.onAddPicClickListener() {
            @Override
            public void onAddPicClick() {
                // The picker receives the current selection and the limit of one, and its result
                // replaces the adapter's image list.
                MediaPicker.pickMedia(getActivity(), MediaPicker.PickEnum.CHOOSE_IMAGE, maxImgNum, gridImageAdapter.getImageDatas(), new OnResultCallbackListener() {
                    @Override
                    public void onResult(List result) {
                        gridImageAdapter.setImageDatas(result);
                        gridImageAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        });
        recyclerView.setAdapter(gridImageAdapter);
        gridImageAdapter.setDeletedItemListener(new BaseRecyclerAdapter.OnItemDeleteListener<LocalMedia>() {
            @Override
            public void onItemDeleted(View view, int position) {

            }
        });

        gridImageAdapter.setSelectMax(maxImgNum);
        gridImageAdapter.notifyDataSetChanged();
    }


    private void report() {

        showIosDialog();
        // Only the first picked image is used.
        List<LocalMedia> list = gridImageAdapter.getImageDatas();
        // Without a picked image, path stays empty and the file field is cleared, so a file from
        // an earlier send does not go along.
        String path = "";
        file = null;
        if (!list.isEmpty()) {
            path = ImageUtils.getMediaPathByLocalMedia(list.get(0));
            try {
                // If compression throws, path keeps the original media path, so the uncompressed
                // image is sent.
                path = BitmapUtils.compressImage(path, FileUtils.getPhotoFileName());
            } catch (Exception e) {
                e.printStackTrace();
                Logger.i(TAG, "compress image with error:"+Log.getStackTraceString(e));
            }
            file = new File(path);
        }

        // The progress dialog is closed in this callback whether or not the request succeeded; on
        // failure the form stays open with its text.
        ApiManager.getInstance().feedback(getActivity(), title, contentEdit.getText().toString(), file, new ApiManager.RequestUploadCallbackListenser() {
            @Override
            public void callback(ResponseData back) {
                closeIosDialog();
                if (back.success) {
                    showToast("feedback successfully");
                    getActivity().finish();
                } else {
                    showToast(back.msg);
                }
            }

            @Override
            public void onProgress(String filePath, long bytesWrite, long contentLength, boolean done) {

            }
        });

        // The log upload starts right after the feedback request, without waiting for its result.
        File finalLogFile = null;
        try {
            File logFile = Logger.getLogFile();
            // Copying to a date-stamped "report-" file in the log's own folder means the upload
            // and the later delete act on the copy and leave the live log in place.
            finalLogFile = new File(Logger.getLogFile().getParent()+ File.separator+("report-"+ CommonUtils.formateDate(new Date()) +".log"));
            FileUtils.copy(logFile, finalLogFile);
            // An effectively final copy of the reference, needed for use inside the anonymous
            // callback.
            File finalLogFile1 = finalLogFile;
            ApiManager.getInstance().uploadLog(App.getInstance(), finalLogFile, new ApiManager.RequestUploadCallbackListenser() {
                @Override
                public void callback(ResponseData back) {
                    // The copy is deleted once the upload returns, whether or not it succeeded;
                    // errors while copying or starting the upload are only printed.
                    if (finalLogFile1 != null) {
                        finalLogFile1.delete();
                    }
                }

                @Override
                public void onProgress(String filePath, long bytesWrite, long contentLength, boolean done) {

                }
            });

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.contact_us_report;
    }
}
