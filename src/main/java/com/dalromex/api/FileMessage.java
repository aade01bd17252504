package com.dalromex.api;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * A message with a file. Its data holds "url" (remote copy), "name" (file name), "path" (the local
 * file when the message was made) and optionally "fileSize". A file the user sent lives in
 * MessagingApi.UPLOAD_DIRECTORY, a downloaded one in DOWNLOAD_DIRECTORY, both under the name.
 */
public class FileMessage extends CustomMessage {
    private String url;
    private String name;
    private String path;
    private int fileSize;
    private int fileCurSize;

    @Override
    public void parseData(JSONObject json) throws JSONException {
        super.parseData(json);
        JSONObject data = getJsonData();
        if (data != null) {
            url = data.optString("url", null);
            name = data.optString("name", null);
            path = data.optString("path", null);
            fileSize = data.optInt("fileSize");
        }
    }

    /** The remote address of the file, or null before it was uploaded. */
    public String getFileUrl() {
        return url;
    }

    /** The name the file has in the upload or download directory. */
    public String getDownloadFileName(Context context) {
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        String source = !TextUtils.isEmpty(path) ? path : url;
        return TextUtils.isEmpty(source) ? null : source.substring(source.lastIndexOf('/') + 1);
    }

    /** The best local copy: the one in the upload/download directory if present, else "path". */
    public String getFilePath(Context context) {
        String fileName = getDownloadFileName(context);
        String dir = isSender() ? MessagingApi.UPLOAD_DIRECTORY : MessagingApi.DOWNLOAD_DIRECTORY;
        if (fileName != null && dir != null) {
            File file = new File(dir, fileName);
            if (file.exists()) {
                return file.getPath();
            }
        }
        return path;
    }

    public int getTotalFileSize() {
        if (fileSize > 0) {
            return fileSize;
        }
        String local = getFilePath(MessagingApi.mContext);
        return local == null ? 0 : (int) new File(local).length();
    }

    public int getFileCurSize() {
        return fileCurSize;
    }

    public void setFileCurSize(int fileCurSize) {
        this.fileCurSize = fileCurSize;
    }
}
