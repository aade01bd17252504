/*
 * A Conversation that also carries a group topic and group id;
 * IMessageConvertFactory.getConversationByGroupId returns this type.
 */
package com.dalromex.api;

public class GroupConversation extends Conversation {
    private String groupTopic;
    private String groupID;

    public String getGroupTopic() {
        return groupTopic;
    }

    public void setGroupTopic(String groupTopic) {
        this.groupTopic = groupTopic;
    }

    public String getGroupID() {
        return groupID;
    }

    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }
}
