// Stand-in for com.hyphenate.chat.EMGroupManager (Hyphenate/Easemob IM SDK, a cloud IM service,
// not on any public registry). No service stands behind it: it holds the joined groups in memory
// (addGroup puts one there), and the "from server" call answers with the same groups.
package com.hyphenate.chat;

import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;
import java.util.List;

public class EMGroupManager {

    private final List<EMGroup> groups = new ArrayList<EMGroup>();

    EMGroupManager() {
    }

    public synchronized void addGroup(EMGroup group) {
        groups.add(group);
    }

    public synchronized List<EMGroup> getAllGroups() {
        return new ArrayList<EMGroup>(groups);
    }

    public synchronized List<EMGroup> getJoinedGroupsFromServer() throws HyphenateException {
        return new ArrayList<EMGroup>(groups);
    }
}
