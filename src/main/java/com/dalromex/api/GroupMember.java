/*
 * Serializable record of one group member, holding the group id, name, member id and peer info
 * behind plain accessors.
 */
package com.dalromex.api;

import java.io.Serializable;

public class GroupMember implements Serializable {

    /**
     * Fixed serialization version, so stored forms stay readable while the field set remains
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private String  groupID;            // 属于的组别ID
    private String  memberName;         // 用户名
    private String  memberId;              // 用户标示，作为用户标识
    private Message.PeerInfo peerInfo;

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public String getGroupId() {
        return groupID;
    }

    public void setGroupId(String groupId) {
        this.groupID = groupId;
    }

    public Message.PeerInfo getPeerInfo() {
        return peerInfo;
    }

    public void setPeerInfo(Message.PeerInfo peerInfo) {
        this.peerInfo = peerInfo;
    }

    public String getMemberId() {
        return memberId;
    }

    /**
     * Setting the id also overwrites the name with the same value, so call setMemberName
     * afterwards to keep a different name.
     */
    public void setMemberId(String memberId) {
        this.memberId = memberId;
        this.setMemberName(memberId);
    }

    @Override
    public String toString() {
        // peerInfo is printed through its own toString, and the final two braces close both the
        // peer info and the member.
        return "GroupMember{" +
                "groupID='" + groupID + '\'' +
                ", memberName='" + memberName + '\'' +
                ", memberId='" + memberId + '\'' +
                ", peerInfo={" + peerInfo + "}}";
    }

}
