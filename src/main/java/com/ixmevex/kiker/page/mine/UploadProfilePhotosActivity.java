/*
 * Lets the user replace the avatar and up to five extra photos in a three-column grid of six slots
 * built from the UserInfo cached in SPUtil. A tap on a slot opens MediaPicker for one image, which
 * replaces that slot and is compressed and uploaded. Slot 0 goes through uploadAvatar and then
 * saveAvatars, which stores the new icon URL in the cache. Other slots are uploaded with a
 * one-based position, and the photo they showed before is deleted by id. The grid is drawn from
 * the cache at start, then redrawn once the server profile has been fetched and cached.
 */
package com.ixmevex.kiker.page.mine;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.BaseActivity;
import com.ixmevex.kiker.baseui.baseadapter.BaseRecyclerAdapter;
import com.ixmevex.kiker.baseui.widget.TopBar;
import com.ixmevex.kiker.common.MediaPicker;
import com.ixmevex.kiker.entity.ImagePhoto;
import com.ixmevex.kiker.entity.UserInfo;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.http.ResponseData;
import com.ixmevex.kiker.utils.BitmapUtils;
import com.ixmevex.kiker.utils.FileUtils;
import com.ixmevex.kiker.utils.ImageUtils;
import com.ixmevex.kiker.utils.Logger;
import com.ixmevex.kiker.utils.SPUtil;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UploadProfilePhotosActivity extends BaseActivity {

    /**
     * Picker limit; onResult reads only the first result, which matches a limit of one.
     */
    private int maxImgNum = 1;

    TopBar topBar;
    RecyclerView recyclerView;
    ProfileImageAdapter gridImageAdapter;

    @Override
    public int getRootLayoutId() {
        return R.layout.activity_upload_profile_photos;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        topBar = bind(R.id.topBar);
        recyclerView = bind(R.id.recycler_image);

        topBar.hiddenRightBtn();
        topBar.setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {
            @Override
            public void onLeftBtnClick(View v) {
                UploadProfilePhotosActivity.this.finish();
            }

            @Override
            public void onRightBtnClick(View v) {

            }
        });

        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(gridImageAdapter = new ProfileImageAdapter(getActivity(), new ProfileImageAdapter.onAddPicClickListener() {
            @Override
            public void onAddPicClick(int position) {
                ArrayList<LocalMedia> galleryImages = new ArrayList<>();
                MediaPicker.pickMedia(UploadProfilePhotosActivity.this, true, MediaPicker.PickEnum.CHOOSE_IMAGE, maxImgNum, galleryImages, new OnResultCallbackListener() {
                    @Override
                    public void onResult(List result) {
                        // The old path must be read before set() overwrites the slot, since
                        // getUpdateImagePhotoId finds the id of the photo being replaced by that
                        // path.
                        String path = gridImageAdapter.getDatas().get(position).getPath();
                        gridImageAdapter.set(position, (LocalMedia)result.get(0));
                        uploadPickImage((LocalMedia) result.get(0), position, getUpdateImagePhotoId(path));
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        }));
        gridImageAdapter.setDeletedItemListener(new BaseRecyclerAdapter.OnItemDeleteListener() {
            @Override
            public void onItemDeleted(View view, int position) {
                
            }
        });
        // Draws from the cache at once, then again when the server profile arrives.
        refreshUserPhotos();
        getUserProfile("" + SPUtil.getUserInfo().getId());
    }

    /**
     * Returns the id of the cached photo whose location equals the given path, or null when the
     * list is empty or has no match, as for an empty slot.
     */
    private String getUpdateImagePhotoId(String localPath){
        UserInfo userInfo = SPUtil.getUserInfo();
        if(userInfo.list != null && userInfo.list.size() > 0){
            for (int i = 0; i < userInfo.list.size(); i++) {
                if(userInfo.list.get(i).location.equals(localPath)){
                    return userInfo.list.get(i).id;
                }
            }
        }
        return null;
    }

    /**
     * Rebuilds all six slots: the avatar first, then five photos taken from the end of
     * userInfo.list backwards. Example: list [a, b, c] gives slots c, b, a, then two empty ones.
     * An empty path gets id -1, so the adapter hides the image.
     */
    private void refreshUserPhotos(){
        gridImageAdapter.getDatas().clear();
        UserInfo userInfo = SPUtil.getUserInfo();
        LocalMedia localMedia = new LocalMedia();
        if(TextUtils.isEmpty(userInfo.getIcon_url())){
            localMedia.setId(-1);
        }
        localMedia.setPath(userInfo.getIcon_url());
        gridImageAdapter.getDatas().add(localMedia);
        for (int i = 0; i < 5; i++) {
            LocalMedia media = new LocalMedia();
            if(userInfo.list != null && userInfo.list.size() > i){
                media.setPath(userInfo.list.get(userInfo.list.size() - 1 - i).location);
            }
            if(TextUtils.isEmpty(media.getPath())){
                media.setId(-1);
            }
            gridImageAdapter.getDatas().add(media);
        }
        gridImageAdapter.notifyDataSetChanged();
    }

    /**
     * Caches the server profile and redraws the grid; on failure the grid keeps the cached data.
     */
    public void getUserProfile(String userId) {
        ApiManager.getInstance().viewUserProfile(getActivity(), userId, data -> {
            if (data.success) {
                SPUtil.saveUserInfo(new Gson().fromJson(data.data.toString(), UserInfo.class));
                refreshUserPhotos();
            }
        });
    }
    
    /**
     * Marks the photo as uploading and sends the compressed file when compressImage produced one,
     * otherwise the original at imagePhoto.place; position is passed through as a string.
     */
    private void uploadImage(String position, ImagePhoto imagePhoto, String url, ApiManager.RequestUploadCallbackListenser listenser) {
        imagePhoto.uploading = true;
        
        File file = new File(imagePhoto.place);
        
        // 优先使用压缩后的文件
        File compressFile = file;
        if(!TextUtils.isEmpty(imagePhoto.compressedPath)){
            compressFile = new File(imagePhoto.compressedPath);
        }
        
        ApiManager.getInstance().uploadImage(this, url, compressFile, position, listenser);
    }

    /**
     * Uploads to "upload/aff" and forwards only the final response to requestCallbackListenser,
     * when it is non-null.
     */
    private void uploadImages(String position, ImagePhoto image, ApiManager.RequestCallbackListenser requestCallbackListenser) {
        uploadImage(position, image, "upload/aff", new ApiManager.RequestUploadCallbackListenser() {

            String filePath;
            
            @Override
            public void onProgress(String path, long current, long total, boolean done) {
                this.filePath = path;
            }

            @Override
            public void callback(ResponseData responseData) {
                if (requestCallbackListenser != null) {
                    requestCallbackListenser.callback(responseData);
                }
            }
        });
    }
    
    /**
     * Checks the source path, compresses, then branches on the slot: a position above 0 is an
     * extra photo and 0 is the avatar. A failure before the upload shows a toast and returns
     * without sending a request.
     */
    private void uploadPickImage(LocalMedia localMedia, int position, String photoId) {
        String originPath = ImageUtils.getMediaPathByLocalMedia(localMedia);
        if(TextUtils.isEmpty(originPath)){
            showToast("The images is not available.");
            return;
        }
        ImagePhoto imagePhoto = new ImagePhoto();
        imagePhoto.place = originPath;
        imagePhoto.position = position;

        try{
            imagePhoto.compressedPath = BitmapUtils.compressImage(originPath, FileUtils.getPhotoFileName());
        }catch (Exception e){
            e.printStackTrace();
            showToast("The images was compressed with some error.");
            Logger.i(TAG, "compress image with error:" + Log.getStackTraceString(e));
            return;
        }
        
        if(position > 0){
            showIosDialog();
            // Extra photos use a one-based server position: slot 1 is sent as "2" and slot 5 as
            // "6", while the avatar uses "0".
            uploadImages("" + (position + 1), imagePhoto, responseData -> {
                closeDialog();
                if (responseData.success) {
                    JSONObject jsonObject = (JSONObject) responseData.data;
                    imagePhoto.id = jsonObject.optString("id");
                    imagePhoto.location = jsonObject.optString("location");
                    // The server replaces by position only, so the photo this slot showed goes by its id.
                    if (photoId != null) {
                        ImagePhoto replaced = new ImagePhoto();
                        replaced.id = photoId;
                        ApiManager.getInstance().deleteImage(getActivity(), replaced, null);
                    }
                } else {
                    showToast("Upload photos occurs error, please try again later.");
                }
            });
        }else{
            uploadAvatar(imagePhoto);
        }
    }
    
    /**
     * Location of the last uploaded avatar, handed from uploadAvatar's callback to saveAvatars; it
     * must be set before saveAvatars runs.
     */
    String editAvatarUrl;
    
    /**
     * The dialog opened here stays up across both requests; it closes on upload failure or in the
     * callback of saveAvatars.
     */
    private void uploadAvatar(ImagePhoto imagePhoto){
        showIosDialog();
        uploadImage("0", imagePhoto, "upload/aff", new ApiManager.RequestUploadCallbackListenser() {
            String filePath;
            
            @Override
            public void onProgress(String path, long current, long total, boolean done) {
                this.filePath = path;
            }

            @Override
            public void callback(ResponseData responseData) {
                imagePhoto.uploading = false;
                if (responseData.success) {
                    JSONObject jsonObject = (JSONObject) responseData.data;
                    imagePhoto.id = jsonObject.optString("id");
                    imagePhoto.location = jsonObject.optString("location");
                    editAvatarUrl = imagePhoto.location;
                    saveAvatars();
                }else{
                    showToast("Upload avatar occurs error, please try again later.");
                    closeIosDialog();
                }
            }
        });
    }
    
    /**
     * Sends editAvatarUrl to the profile. The cached icon URL is updated only on success, so a
     * failure leaves the old avatar in the cache.
     */
    private void saveAvatars(){
        ApiManager.getInstance().editUserMorePhotos(getActivity(), editAvatarUrl, new ApiManager.RequestCallbackListenser() {
            @Override
            public void callback(ResponseData data) {
                closeIosDialog();
                if(data.success){
                    UserInfo userInfo = SPUtil.getUserInfo();
                    userInfo.setIcon_url(editAvatarUrl);
                    SPUtil.saveUserInfo(userInfo);
                }
            }
        });
    }
}
