/*
 * Callbacks for a friend search: matching people on success, or error messages on failure.
 */
package com.ixmevex.kiker.page.contacts;

import com.ixmevex.kiker.entity.PeopleEntity;

import java.util.List;

/**
 * Description: 搜索friend
 */
public interface QueryFriendListener {
    void onResultFriendList(List<PeopleEntity> friendList);
    void onQueryFailed(List<String> errorList);

}
