/*
 * Keeps a per-user ordered list of group id strings as a lazily created singleton. It is stored
 * under the same base directory names as team message histories, followed by the owner id in hex
 * and decimal. The constructor sets the path and calls readFromFile only when the session user id
 * is positive; otherwise ownerId stays 0 and generateLocalFullPath returns false. Public methods
 * check ids with RecordSendHandler.checkGroupId and report whether the list changed, and reset
 * builds a new instance for the current user.
 */
package im.team.recent;

import app.storage.JsonFileModel;
import app.im.bridge.ImSessionManager;
import app.im.bridge.RecordSendHandler;
import app.emoji.panel.EmoticonText;

import java.util.ArrayList;

public final class RecentGroups extends JsonFileModel {
    private static volatile RecentGroups instance;
    private ArrayList<String> groups = new ArrayList<>();
    private long ownerId;

    public RecentGroups() {
        mLevel = 2;
        if (ImSessionManager.getInstance().getUserId() > 0) {
            ownerId = ImSessionManager.getInstance().getUserId();
            addDirectory("ITM");
            addDecryptedDirectory("IMTeamMsg");
            addDirectory(Long.toHexString(ownerId));
            addDecryptedDirectory(String.valueOf(ownerId));
            mLocalFileName = "irg";
            mDecryptedLocalFileName = "IMRecentGroups";
            readFromFile();
        }
    }

    @Override
    public final boolean generateLocalFullPath() {
        boolean success = false;
        if (ownerId > 0) {
            success = true;
        }
        return success;
    }

    public static RecentGroups getInstance() {
        if (instance == null) {
            synchronized (RecentGroups.class) {
                if (instance == null) {
                    instance = new RecentGroups();
                }
            }
        }
        return instance;
    }

    public static void reset() {
        synchronized (RecentGroups.class){
            instance = new RecentGroups();
        }
    }

    // Replaces the list only when it differs; a duplicate id aborts the replacement.
    private boolean replaceGroups(ArrayList<String> newGroups) {
        boolean success = false;
        // If both lists are empty, the method returns false. With equal sizes, ids are checked
        // with checkGroupId only up to the first difference, and an invalid id or no difference at
        // all returns false before anything changes. Lists of different sizes skip that check.
        if (newGroups.size() != 0 || groups.size() != 0) {
            if (groups.size() == newGroups.size()) {
                boolean changed = false;
                for (int i = 0; i < newGroups.size(); ++i) {
                    if (!RecordSendHandler.checkGroupId(newGroups.get(i))) {
                        EmoticonText.logError();
                        return success;
                    }
                    if (!newGroups.get(i).equals(groups.get(i))) {
                        changed = true;
                        break;
                    }
                }
                if (!changed) {
                    return success;
                }
            }
            // From here the old list is gone: new ["a", "a"] against old ["x"] clears the list,
            // adds "a", meets the duplicate and returns false, leaving groups as ["a"].
            groups.clear();
            for (String groupId : newGroups) {
                if (groups.contains(groupId)) {
                    EmoticonText.logError();
                    return success;
                }
                groups.add(groupId);
            }
            success = true;
        }
        return success;
    }

    private boolean clearGroups() {
        boolean changed;
        if (groups.size() == 0) {
            changed = false;
        } else {
            groups.clear();
            changed = true;
        }
        return changed;
    }

    private String getGroup(int index) {
        // An index out of range logs an error and yields an empty string rather than an exception.
        String groupId = "";
        if (index < 0) {
            EmoticonText.logError();
        } else if (index >= groups.size()) {
            EmoticonText.logError();
        } else {
            groupId = groups.get(index);
        }
        return groupId;
    }

    /**
     * Returns the live list itself, so callers that modify it change this model's state directly.
     */
    public final ArrayList<String> getGroups() {
        return groups;
    }

    private boolean addGroup(String groupId) {
        boolean success = false;
        // checkGroupId runs before the empty-length test, so an empty id reaches that test only if
        // checkGroupId accepts it.
        if (!RecordSendHandler.checkGroupId(groupId)) {
            EmoticonText.logError();
        } else if (groupId.length() == 0) {
            EmoticonText.logError();
        } else {
            if (!groups.contains(groupId)) {
                groups.add(groupId);
                success = true;
            }
        }
        return success;
    }

    public final boolean addGroupToFront(String groupId) {
        boolean success = false;
        if (!RecordSendHandler.checkGroupId(groupId)) {
            EmoticonText.logError();
        } else {
            if (!groups.contains(groupId)) {
                // An id that is already present is not moved to the front; the call just returns
                // false.
                groups.add(0, groupId);
                success = true;
            }
        }
        return success;
    }

    public final boolean removeGroup(String groupId) {
        boolean success = false;
        if (!RecordSendHandler.checkGroupId(groupId)) {
            EmoticonText.logError();
        } else {
            if (groups.contains(groupId)) {
                // ArrayList.remove(Object) drops only the first equal entry.
                groups.remove(groupId);
                success = true;
            }
        }
        return success;
    }

    private long getOwnerId() {
        return ownerId;
    }

    private void setOwnerId(long ownerId) {
        // Changing the owner empties the list, so ids belonging to the previous owner are not
        // kept.
        if (this.ownerId != ownerId) {
            this.ownerId = ownerId;
            groups.clear();
        }
    }

    public final boolean containsGroup(String groupId) {
        boolean exist = false;
        if (!RecordSendHandler.checkGroupId(groupId)) {
            EmoticonText.logError();
        } else {
            exist = groups.contains(groupId);
        }
        return exist;
    }

    private boolean addNewGroups(ArrayList<String> newGroups) {
        boolean inserted = false;
        // Appends ids missing from the list in their given order, without checkGroupId. An id
        // repeated within newGroups is added once, because each add is seen by the next contains
        // check.
        if (newGroups.size() != 0) {
            for (String groupId : newGroups) {
                if (!groups.contains(groupId)) {
                    groups.add(groupId);
                    inserted = true;
                }
            }
        }
        return inserted;
    }
}
