/*
 * Holds the signed-in user's id, credentials and profile fields. getId() lazily fills all of them
 * from SPUtil.getAccount() whenever id is empty. delete() blanks them and removes the matching
 * keys from the Constants.USER_PREF_NAME preferences.
 */
package com.dalromex.api;

import android.content.Context;
import android.text.TextUtils;

import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.utils.Logger;
import com.ixmevex.kiker.utils.SPUtil;

public final class Account {
    private static final String TAG ="Account";
	public String userName;
	/** 登陆账号token*/
	public String imToken;
	/** 密码*/
	public String password;
	/** 昵称*/
	public String nickName;
	/** 用户手机号码*/
	public String mobile;
	private String id;
	
	/**
	 * Whenever id is null or empty, every field is overwritten from SPUtil.getAccount(),
	 * discarding any in-memory edits. An empty stored id means each call reloads again.
	 */
	public String getId() {
		if (TextUtils.isEmpty(id)) {
			Account account = SPUtil.getAccount();
			id = account.id;
			userName = account.userName;
			imToken = account.imToken;
			password = account.password;
			nickName = account.nickName;
			mobile = account.mobile;
		}
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public Account() {
		
	}

	/**
	 * Package-private copy constructor that copies all six fields.
	 */
	Account(Account obj) {
		this.id = obj.id;
		this.userName=obj.userName;
		this.imToken=obj.imToken;
		this.password=obj.password;
		this.nickName=obj.nickName;
		this.mobile=obj.mobile;
	}

	@Override
	public String toString() {
		return "Account{" +
				"id='" + id + '\'' +
				", userName='" + userName + '\'' +
				", imToken='" + imToken + '\'' +
				", password='" + password + '\'' +
				", nickName='" + nickName + '\'' +
				", mobile='" + mobile + '\'' +
				'}';
	}

	/**
	 * Fields become "" rather than null, so a later getId() sees an empty id and reloads.
	 * MessagingApi.mContext must already be set, and commit() writes the removals synchronously.
	 */
	public void delete() {
		Logger.i(TAG, "delete current account:" + id);
		id = "";
		userName = "";
		nickName = "";
		mobile = "";
		imToken = "";
		password = "";
		MessagingApi.mContext.getApplicationContext().getSharedPreferences(Constants.USER_PREF_NAME, Context.MODE_PRIVATE)
				.edit()
				.remove("id")
				.remove("password")
				.remove("mobile")
				.remove("nickname")
				.remove("username")
				.remove("imtoken")
				.commit();
	}
}
