/*
 * Callbacks for a friend request on a person and for that person's changed friend status.
 */
package com.ixmevex.kiker.page.contacts;

import com.ixmevex.kiker.entity.PeopleEntity;

public interface RequestFriendListener {
    void callFriendRequest(String str, PeopleEntity peopleEntity);
    void onFriendStatusChanged(PeopleEntity peopleEntity);
}
