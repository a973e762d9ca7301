/*
 * Loads one team's details and member list from the server and writes them into the cached
 * TeamInfo from GroupInfoCache. Step 1 sends the info and member requests together; the info reply
 * stores its JSON in teamInfo and sets infoLoaded. Step 2 looks up names for members that have
 * none and sets membersLoaded when done. Whichever flag is set last is followed by finishOk.
 * onDone copies the reply fields into the cache entry, replaces its member ids, saves it and posts
 * a TeamUpdated notification for the team.
 */
package app.team.action;

import app.storage.CodecUtils;
import app.storage.NotificationCenter;
import app.download.BaseAction;
import am.b.a.team.TeamGetInfo;
import am.b.a.team.TeamGetMembers;
import am.b.a.user.GetUserInfo;
import im.team.info.GroupInfoCache;
import im.team.info.TeamInfo;
import app.user.UserInfoManager;
import app.emoji.panel.EmoticonText;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class TeamInfoAction extends BaseAction {
    /**
     * Raw team entry from the teaminfolist reply, set by TeamInfoRecvListener and read in onDone.
     */
    JSONObject teamInfo;
    public long teamId;
    // The action finishes once both the team info and the member list are loaded.
    boolean infoLoaded = false;
    boolean membersLoaded = false;
    /**
     * Member ids of the team; an empty list skips the lookup in step 2 and is logged as an error
     * in onDone without saving.
     */
    ArrayList<Long> memberIds = new ArrayList();

    public TeamInfoAction() {
        super();
        maxRetryCount = 2;
    }

    @Override
    public void start() {
        // Team ids must be positive; 0 or a negative id fails the action before any request is
        // sent.
        if (this.teamId <= 0) {
            failWithSdkError();
        }
    }

    @Override
    public void onDone() {
        // The cached entry is updated in place; if its teamId is 0, the error is logged and its
        // fields are left unchanged, but the member ids below are still replaced.
        TeamInfo teamInfo = GroupInfoCache.getInstance().getTeamInfo(this.teamId);
        JSONObject json = this.teamInfo;
        try {
            if (teamInfo.teamId == 0) {
                EmoticonText.logError();
            } else {
                long id = json.getLong("teamid");
                if (id == 0) {
                    EmoticonText.logError();
                } else if (id != teamInfo.teamId) {
                    EmoticonText.logError();
                } else {
                    teamInfo.type = TeamInfo.TeamType.fromCode(json.getInt("teamtype"));
                    teamInfo.name = json.getString("teamname");
                    teamInfo.userId = json.getLong("uid");
                    if (teamInfo.userId == 0) {
                        EmoticonText.logError();
                    } else {
                        // The uid from the reply is stored as both userId and ownerId.
                        teamInfo.ownerId = teamInfo.userId;
                        teamInfo.coreInfo = json.getString("coreinfo");
                        // coreinfo and exinfo arrive base64 encoded; empty strings are kept as
                        // they are rather than decoded.
                        if (teamInfo.coreInfo.length() > 0) {
                            teamInfo.coreInfo = CodecUtils.base64Decode(teamInfo.coreInfo);
                        }
                        teamInfo.extInfo = json.getString("exinfo");
                        if (teamInfo.extInfo.length() > 0) {
                            teamInfo.extInfo = CodecUtils.base64Decode(teamInfo.extInfo);
                        }
                        teamInfo.maxMemberCount = json.getLong("maxcount");
                        // A maxcount of 0 is logged but still stored.
                        if (teamInfo.maxMemberCount == 0) {
                            EmoticonText.logError();
                        }
                    }
                }
            }
        } catch (JSONException ex) {
            // A missing or mistyped field stops onDone here, so members are not replaced and
            // nothing is saved, while fields assigned before the failing one stay changed on the
            // cached entry.
            ex.printStackTrace();
            EmoticonText.logError();
            return;
        }
        // Member ids are written only when the list is non-empty; the notification name carries
        // the team id, for example TeamUpdated:42.
        if (this.memberIds.size() == 0) {
            EmoticonText.logError();
        } else {
            teamInfo.replaceIds(this.memberIds);
            teamInfo.saveFile();
            NotificationCenter.getInstance().postNotificationName("TeamUpdated:" + this.teamId);
        }
    }

    @Override
    public void runStep(int step) {
        // Set when any member still lacks a cached name.
        boolean hasUnknownMember = false;
        switch (step) {
            case 1:
                TeamGetInfo getTeamInfo = new TeamGetInfo();
                getTeamInfo.resultCallback = new TeamGetInfoFailedListener(this);
                getTeamInfo.jsonRecvCallback = new TeamInfoRecvListener(this);
                getTeamInfo.addTeamId(this.teamId);
                getTeamInfo.send();
                TeamGetMembers getMembers = new TeamGetMembers();
                // The info request, the member request and the user info lookup all report failure
                // through the same listener type.
                getMembers.resultCallback = new TeamGetInfoFailedListener(this);
                getMembers.jsonRecvCallback = new TeamGetMembersRecvListener(this);
                getMembers.teamId = this.teamId;
                getMembers.send();
                return;
            case 2:
                // With no members there is nothing to look up, so the member side counts as loaded
                // at once.
                if (this.memberIds.size() == 0) {
                    this.membersLoaded = true;
                    if (this.infoLoaded) {
                        finishOk();
                        return;
                    }
                    return;
                }
                GetUserInfo getUserInfo = new GetUserInfo();
                Iterator<Long> iterator = this.memberIds.iterator();
                while (iterator.hasNext()) {
                    long memberId = iterator.next().longValue();
                    // A zero member id is logged and skipped rather than failing the action.
                    if (memberId == 0) {
                        EmoticonText.logError();
                    } else if (UserInfoManager.getInstance().getNameById(memberId).length() == 0) {
                        getUserInfo.addUid(memberId);
                        hasUnknownMember = true;
                    }
                }
                // All names are already cached, so the action finishes now if the info reply has
                // also arrived.
                if (!hasUnknownMember) {
                    this.membersLoaded = true;
                    if (this.infoLoaded) {
                        finishOk();
                        return;
                    }
                    return;
                }
                // Asks for the cid property of each unnamed member.
                getUserInfo.addProperty("cid");
                getUserInfo.resultCallback = new TeamGetInfoFailedListener(this);
                getUserInfo.jsonRecvCallback = new TeamInfoDoneListener(this);
                getUserInfo.send();
                return;
            default:
                return;
        }
    }
}
