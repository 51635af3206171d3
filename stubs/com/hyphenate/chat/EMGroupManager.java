// Stand-in for com.hyphenate.chat.EMGroupManager (Hyphenate/Easemob IM SDK, a cloud IM service,
// not on any public registry). No service stands behind it: the "from server" call reads the
// groups of the seed data (standin.Store's seed, its imGroups) that have the logged-in user (the
// IM id the app saved at login) as a member and keeps them in memory, as getAllGroups answers.
package com.hyphenate.chat;

import com.hyphenate.exceptions.HyphenateException;
import com.quaralia.mobileim.storage.IMUserHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import standin.Store;

public class EMGroupManager {

    private final List<EMGroup> groups = new ArrayList<EMGroup>();

    EMGroupManager() {
    }

    public synchronized List<EMGroup> getAllGroups() {
        return new ArrayList<EMGroup>(groups);
    }

    public synchronized List<EMGroup> getJoinedGroupsFromServer() throws HyphenateException {
        String me = IMUserHelper.getCurrentUserId();
        groups.clear();
        try {
            for (Store.ImGroup g : Store.load().imGroups) {
                for (Store.ImMember m : g.members) {
                    if (m.memberid.equals(me)) {
                        groups.add(new EMGroup(g.groupid, g.groupname));
                    }
                }
            }
        } catch (IOException e) {
            throw new HyphenateException();
        }
        return new ArrayList<EMGroup>(groups);
    }
}
