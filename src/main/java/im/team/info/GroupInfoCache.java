/*
 * Lazy singleton that holds two maps, TeamInfo by team id and IMGroupInfo by group id, with no
 * eviction. Each getter returns the cached object, or creates one and stores it. Only the TeamInfo
 * path runs readFromFile.
 */
package im.team.info;

import app.emoji.panel.EmoticonText;
import imsdk.data.group.IMGroupInfo;

import java.util.HashMap;

public final class GroupInfoCache {
    private static volatile GroupInfoCache instance;


    private GroupInfoCache() {}

    public static GroupInfoCache getInstance() {
        if (instance == null) {
            synchronized (GroupInfoCache.class) {
                if (instance == null) {
                    instance = new GroupInfoCache();
                }
            }
        }
        return instance;
    }

    private HashMap<Long, TeamInfo> teamInfos = new HashMap<>();
    private HashMap<Long, IMGroupInfo> groupInfos = new HashMap<>();
    // Non-zero only while a new IMGroupInfo is being constructed.
    private long pendingGroupId;

    /**
     * Nothing checks teamId, so a team id of 0 also gets a cached TeamInfo, and that TeamInfo's
     * generateLocalFullPath then returns false.
     */
    public final TeamInfo getTeamInfo(long teamId) {
        TeamInfo teamInfo = teamInfos.get(teamId);
        if (teamInfo == null) {
            teamInfo = new TeamInfo();
            teamInfo.teamId = teamId;
            teamInfo.readFromFile();
            teamInfos.put(teamId, teamInfo);
        }
        return teamInfo;
    }

    public final IMGroupInfo getGroupInfo(long groupId) {
        IMGroupInfo info = null;
        if (groupId == 0) {
            EmoticonText.logError();
        } else {
            info = groupInfos.get(groupId);
            if (info == null) {
                // The id is set only around the constructor call and is reset to 0 before the new
                // object is cached.
                pendingGroupId = groupId;
                info = new IMGroupInfo();
                pendingGroupId = 0;
                groupInfos.put(groupId, info);
            }
        }
        return info;
    }

    public final long getPendingGroupId() {
        return pendingGroupId;
    }
}
