// Stand-in for com.hyphenate.chat.EMGroup (Hyphenate/Easemob IM SDK, not on any public
// registry): one chat group, by id and name.
package com.hyphenate.chat;

public class EMGroup {

    private final String groupId;
    private final String groupName;

    public EMGroup(String groupId, String groupName) {
        this.groupId = groupId;
        this.groupName = groupName;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }
}
