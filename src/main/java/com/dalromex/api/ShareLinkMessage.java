/*
 * Models a share-link custom message. Incoming parsing lets the superclass handle the JSON, then
 * keeps the data object as a string in dataStr. Outgoing JSON is built by the inherited formatter,
 * tagged with TYPE_SHARE_LINK. ShareLink is a Parcelable item whose fields cross a Parcel in one
 * fixed order.
 */
package com.dalromex.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixmevex.kiker.utils.Logger;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareLinkMessage extends CustomMessage {


    public static final String TAG = "ShareLinkMessage";

    public String content;
    public String imgUrl;
    public String linkUrl;
    public String title;
    public String dataStr;
    public List<ShareLink> shareLinks;

    @Override
    public void parseData(JSONObject json) throws JSONException {
        super.parseData(json);
        JSONObject data = getJsonData();
        // dataStr is set only when getJsonData returns non-null; otherwise it keeps its previous
        // value, which is null on a new object.
        if (data != null) {
            dataStr = data.toString();
        }
    }


    public static String getShareLinkJson(JSONObject data, Message.Options options) {
        String shareLinkJson = null;
        try {
            // A null options argument becomes a default Message.Options, so the formatter always
            // receives an options object.
            if (options == null) {
                options = new Message.Options();
            }
            shareLinkJson = getFormatMessageJson(TAG, data, TYPE_SHARE_LINK, options);
        } catch (Exception e) {
            Logger.i(TAG, "getSubscribeJson error e:" + e.getMessage());
        }
        return shareLinkJson;
    }



    public static class ShareLink implements Parcelable {

        public String content;
        public String imgUrl;
        public String linkUrl;
        public String title;

        /**
         * Reads title, content, imgUrl, linkUrl in the same order writeToParcel writes them;
         * changing one order without the other would put values into the wrong fields.
         */
        protected ShareLink(Parcel in) {
            title = in.readString();
            content = in.readString();
            imgUrl = in.readString();
            linkUrl = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(title);
            dest.writeString(content);
            dest.writeString(imgUrl);
            dest.writeString(linkUrl);
        }

        @Override
        public int describeContents() {
            // Zero means the parcel carries no special objects such as file descriptors.
            return 0;
        }

        /**
         * Android uses this creator to rebuild ShareLink objects and arrays from a Parcel.
         */
        public static final Creator<ShareLink> CREATOR = new Creator<ShareLink>() {
            @Override
            public ShareLink createFromParcel(Parcel in) {
                return new ShareLink(in);
            }

            @Override
            public ShareLink[] newArray(int size) {
                return new ShareLink[size];
            }
        };
    }
}
