/*
 * Carries a user's list data between screens as a Parcelable and builds it from other entity
 * types. The parcel constructor reads fields in exactly the order writeToParcel writes them, so
 * the two must change together. Each Conver* factory starts from the shared card helper, which
 * sets only userId, name and avatar; ConverUserInfoToCard alone fills more fields.
 * ConvertCardToConversation looks up the chat by userId and puts the card's name and avatar on it.
 */
package com.ixmevex.kiker.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dalromex.api.Conversation;
import com.dalromex.api.MessagingApi;

/**
 * A user as the lists show it. userId "-1" marks the VIP banner placeholder. createTime is epoch
 * seconds (like, view or match time); isChecked is client side.
 */
public class CardEntity implements Parcelable {
    public String userId;
    public String name;
    public String avatar;
    public String age;
    public int gender;
    public int isVip;
    public String pics;
    public int isnew;
    public String activetime;
    public String address;
    public String createTime;
    /** 2 means verified. */
    public int iscertify;
    /** 1 while the user is boosted. */
    public int isboostbuy;
    public boolean isChecked;

    public CardEntity() {
    }

    /**
     * Reads in the same order writeToParcel writes; a field added to only one side shifts every
     * later value and can misread ints as strings.
     */
    protected CardEntity(Parcel in) {
        userId = in.readString();
        name = in.readString();
        avatar = in.readString();
        age = in.readString();
        gender = in.readInt();
        isVip = in.readInt();
        pics = in.readString();
        isnew = in.readInt();
        activetime = in.readString();
        address = in.readString();
        createTime = in.readString();
        iscertify = in.readInt();
        isboostbuy = in.readInt();
        // The boolean travels as an int, 1 for true and 0 for false, matching writeToParcel.
        isChecked = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(name);
        dest.writeString(avatar);
        dest.writeString(age);
        dest.writeInt(gender);
        dest.writeInt(isVip);
        dest.writeString(pics);
        dest.writeInt(isnew);
        dest.writeString(activetime);
        dest.writeString(address);
        dest.writeString(createTime);
        dest.writeInt(iscertify);
        dest.writeInt(isboostbuy);
        dest.writeInt(isChecked ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The platform uses this to rebuild cards from a Parcel, for example when a card is passed in
     * an Intent or Bundle.
     */
    public static final Creator<CardEntity> CREATOR = new Creator<CardEntity>() {
        @Override
        public CardEntity createFromParcel(Parcel in) {
            return new CardEntity(in);
        }

        @Override
        public CardEntity[] newArray(int size) {
            return new CardEntity[size];
        }
    };

    /**
     * The chat with this user; a non-empty name or avatar of the card is put on it, so the chat
     * screen shows them even for a conversation not yet stored.
     */
    public static Conversation ConvertCardToConversation(CardEntity card) {
        // When the lookup gives null, nothing is set and null is returned to the caller.
        Conversation conversation = MessagingApi.getConversation(card.userId);
        if (conversation != null) {
            if (!TextUtils.isEmpty(card.name)) {
                conversation.setContactName(card.name);
            }
            if (!TextUtils.isEmpty(card.avatar)) {
                conversation.setIconUrl(card.avatar);
            }
        }
        return conversation;
    }

    /**
     * Shared base of the factories: only the three identity fields are set, so ints stay 0, other
     * strings null and isChecked false.
     */
    private static CardEntity card(String userId, String name, String avatar) {
        CardEntity card = new CardEntity();
        card.userId = userId;
        card.name = name;
        card.avatar = avatar;
        return card;
    }

    public static CardEntity ConverUserInfoToCard(UserInfo user) {
        CardEntity card = card(user.getId(), user.getNickname(), user.getIcon_url());
        card.age = user.getAge();
        card.gender = user.getGender();
        // isVip takes the user's ispay value unchanged; createTime, isnew and isboostbuy stay at
        // their defaults on this path.
        card.isVip = user.ispay;
        card.pics = user.pics;
        card.activetime = user.activetime;
        card.address = user.getAddress();
        card.iscertify = user.iscertify;
        return card;
    }

    public static CardEntity ConverPeopleNearByToCard(PeopleNearby nearby) {
        // The nearby user's images field becomes the card's avatar.
        return card(nearby.userid, nearby.name, nearby.images);
    }

    public static CardEntity ConverMomentToCard(Moment moment) {
        return card(moment.getUserId(), moment.getUserName(), moment.getUserAvatar());
    }

    public static CardEntity ConverMomentLikeToCard(LikeMoment like) {
        return card(like.userId, like.name, like.avatar);
    }

    public static CardEntity ConverCommentToCard(Comment comment) {
        return card(comment.userId, comment.name, comment.avatar);
    }
}
