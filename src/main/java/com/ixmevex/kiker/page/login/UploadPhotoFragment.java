/*
 * Final sign-up step: the user picks an image, which is previewed, compressed to a new file and
 * kept by path. The progress button hands that path to SignActivity, calls register and shows
 * success or error from its callback. The button stays disabled until an image has been picked.
 */
package com.ixmevex.kiker.page.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.widget.button.CircularProgressButton;
import com.ixmevex.kiker.common.MediaPicker;
import com.ixmevex.kiker.utils.BitmapUtils;
import com.ixmevex.kiker.utils.FileUtils;
import com.ixmevex.kiker.utils.ImageUtils;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;

import java.util.ArrayList;
import java.util.List;

public class UploadPhotoFragment extends SignBaseFragment implements View.OnClickListener {

    private SignActivity activity;
    /**
     * Holds the compressed file's path, or the uncompressed media path when compression throws.
     */
    String imgLocalPath;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (SignActivity) context;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        bind(R.id.upload_photo).setOnClickListener(v -> {
            MediaPicker.pickMedia(activity, true,
                    MediaPicker.PickEnum.CHOOSE_IMAGE, 1, new ArrayList(), new OnResultCallbackListener() {
                        @Override
                        public void onResult(List result) {
                            // Only the first item of the picker result is used.
                            LocalMedia media = (LocalMedia) result.get(0);
                            ImageUtils.loadImageWithLocalMedia(media, bind(R.id.upload_photo_img));
                            bind(R.id.btRequest).setEnabled(true);
                            imgLocalPath = ImageUtils.getMediaPathByLocalMedia(media);
                            try {
                                // If compression throws, the trace is printed and imgLocalPath
                                // keeps the original media path from the line above.
                                imgLocalPath = BitmapUtils.compressImage(imgLocalPath, FileUtils.getPhotoFileName());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
        });

        CircularProgressButton circularProgressButton = bind(R.id.btRequest);
        circularProgressButton.setOnClickListener(new CircularProgressButton.OnClickListener() {
            @Override
            public void onClick(View v){
                // The path is copied to the activity before register is called, since the
                // registration reads it from there.
                activity.imgLocalPath = imgLocalPath;
                CircularProgressButton circularProgressButton = (CircularProgressButton)v;
                // Progress is reset to 0 before entering indeterminate mode at 50, so a repeated
                // tap starts from the idle state; the callback then sets 100 on success or -1 on
                // failure.
                circularProgressButton.setProgress(0);
                circularProgressButton.setIndeterminateProgressMode(true);
                circularProgressButton.setProgress(50);

                activity.register(data -> {
                    if (data.success){
                        circularProgressButton.setProgress(100);

                    }else {
                        circularProgressButton.setProgress(-1);
                    }
                });
            }
        });
        // Disabled at first, so registration cannot start before an image is picked.
        bind(R.id.btRequest).setEnabled(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.fragment_upload_photo;
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void onClick(View v){
    }
}
