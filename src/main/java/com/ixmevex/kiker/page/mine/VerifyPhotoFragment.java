/*
 * Lets the user submit a photo for verification review. Tapping the preview, the retry button, or
 * submit before an image is ready opens MediaPicker for one image. The chosen image is compressed
 * and the layout switches to its preview state. Submit uploads the compressed file to
 * "upload/certify", marks the cached profile's iscertify as 1, shows a dialog whose button closes
 * the activity, and sends a local EVENT_PROFILE_INFO_CHANGED broadcast. The submit view's tag and
 * imgLocalPath are the state shared between picking and uploading.
 */
package com.ixmevex.kiker.page.mine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixmevex.kiker.App;
import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.widget.TopBar;
import com.ixmevex.kiker.baseui.widget.button.CircularProgressButton;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.common.DialogManager;
import com.ixmevex.kiker.common.MediaPicker;
import com.ixmevex.kiker.entity.UserInfo;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.http.ResponseData;
import com.ixmevex.kiker.page.common.CommonActivity;
import com.ixmevex.kiker.page.login.SignBaseFragment;
import com.ixmevex.kiker.utils.BitmapUtils;
import com.ixmevex.kiker.utils.FileUtils;
import com.ixmevex.kiker.utils.ImageUtils;
import com.ixmevex.kiker.utils.SPUtil;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VerifyPhotoFragment extends SignBaseFragment implements View.OnClickListener {


    @Override
    public int getRootLayoutId() {
        return R.layout.fragment_verify_photo;
    }

    /**
     * Set in onAttach by casting the context, so the host must be a CommonActivity; it serves as
     * the context for the picker and the upload and is finished on back.
     */
    private CommonActivity activity;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        activity = (CommonActivity) context;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        TopBar topBar = bind(R.id.topBar);
        topBar.setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {
            @Override
            public void onLeftBtnClick(View view) {
                onBackPressed();
            }

            @Override
            public void onRightBtnClick(View view) {

            }
        });

        bind(R.id.upload_photo_img).setOnClickListener((View view) -> pickImage());
        bind(R.id.btRetry).setOnClickListener((View view) -> pickImage());
        bind(R.id.btRequest).setOnClickListener((View view) -> {
            // A non-empty tag means pickImage finished compression at least once; until then
            // submit only reopens the picker.
            boolean isReady = !TextUtils.isEmpty((String) view.getTag());
            if (!isReady) {
                pickImage();
                return;
            }

            // The submit view must be a CircularProgressButton; 50 in indeterminate mode shows
            // waiting and -1 shows failure.
            final CircularProgressButton circularButton = (CircularProgressButton) view;
            circularButton.setProgress(0);
            circularButton.setIndeterminateProgressMode(true);
            circularButton.setProgress(50);


            // Upload progress is ignored; only the final callback changes the screen.
            ApiManager.getInstance().uploadImage(activity, "upload/certify", new File(imgLocalPath), null, new ApiManager.RequestUploadCallbackListenser() {
                @Override
                public void callback(ResponseData data) {
                    // On success the button is left in its waiting state and the dialog's button
                    // is what leaves the page.
                    if (data.success) {

                        UserInfo userInfo = SPUtil.getUserInfo();
                        userInfo.iscertify = 1;
                        SPUtil.saveUserInfo(userInfo);

                        DialogManager.showOkDialog(getActivity(), "Sent", "We have received your request ! Normally it will take 24 hours to know the verification result.", (View v) -> {
                            onBackPressed();
                        });

                        // Any receiver registered with LocalBroadcastManager for this action is
                        // notified that profile data changed.
                        Intent intent = new Intent(Constants.EVENT_PROFILE_INFO_CHANGED);
                        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
                    } else {
                        circularButton.setProgress(-1);
                    }
                }

                @Override
                public void onProgress(String filePath, long current, long total, boolean done) {

                }
            });
        });
    }

    private void pickImage() {
        // Limited to a single image with no preselected items.
        MediaPicker.pickMedia(activity, MediaPicker.PickEnum.CHOOSE_IMAGE, 1, new ArrayList<>(), new OnResultCallbackListener<LocalMedia>() {
            @Override
            public void onResult(List<LocalMedia> list) {
                // Assumes the picker reports at least one item when it calls onResult.
                LocalMedia media = list.get(0);

                // The preview is loaded from the picked media before compression is tried.
                ImageUtils.loadImageWithLocalMedia(media, bind(R.id.upload_photo_img));
                imgLocalPath = ImageUtils.getMediaPathByLocalMedia(media);
                // If compression throws, imgLocalPath keeps the uncompressed path and the preview
                // is still loaded. No tag is set, though, so submit keeps reopening the picker, and
                // a toast says the image could not be used.
                try {
                    // The compressed copy is written under a new file name from FileUtils and its
                    // path replaces the picked one.
                    imgLocalPath = BitmapUtils.compressImage(imgLocalPath, FileUtils.getPhotoFileName());
                    // Switches from the empty prompt to the preview state: the image and retry
                    // button are shown, and the placeholder and hint are hidden.
                    bind(R.id.upload_photo_img).setVisibility(View.VISIBLE);
                    bind(R.id.no_face_tips).setVisibility(View.GONE);

                    bind(R.id.upload_photo_img_bg).setVisibility(View.GONE);
                    bind(R.id.btRetry).setVisibility(View.VISIBLE);
                    bind(R.id.match_tips).setVisibility(View.VISIBLE);
                    bind(R.id.verify_tips).setVisibility(View.GONE);
                    // Set last, so the tag only appears once compression and the view switch have
                    // both completed.
                    bind(R.id.btRequest).setTag("done");
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast("The images was compressed with some error.");
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Holds the path last produced by pickImage. After an earlier successful pick the tag stays
     * "done", so if a later compression fails this keeps the uncompressed path and submit uploads
     * that file.
     */
    private String imgLocalPath ;

    @Override
    public void onClick(View v) {

    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        activity.finish();
    }
}
