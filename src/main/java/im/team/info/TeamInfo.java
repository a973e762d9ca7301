/*
 * Team record filled from a server JSON object and named on disk by its team id. loadFromJson
 * fills the fields only after teamId is set and matches the payload's "teamid". TeamType maps the
 * numeric "teamtype" to an enum through a SparseArray built once when the class loads.
 */
package im.team.info;

import app.storage.CodecUtils;
import app.im.bridge.PhotoList;
import app.emoji.panel.EmoticonText;

import android.util.SparseArray;

import org.json.JSONException;
import org.json.JSONObject;

public final class TeamInfo extends PhotoList {

    public long userId;
    public long teamId;
    public long ownerId;
    public TeamType type;
    public String name;
    public String coreInfo;
    public String extInfo;
    public long maxMemberCount;

    public TeamInfo() {
        type = TeamType.Default;
        name = "";
        coreInfo = "";
        extInfo = "";
        addDirectory("IPTI");
        addDecryptedDirectory("IMPrivateTeamInfo");
        mLevel = 2;
    }

    @Override
    public final boolean generateLocalFullPath() {
        boolean success;
        if (teamId == 0) {
            success = false;
        } else {
            // Team 4096 gives the decrypted name "4096" and the file name "1000"; team 0 returns
            // false.
            mDecryptedLocalFileName = String.valueOf(teamId);
            mLocalFileName = Long.toHexString(teamId);
            success = true;
        }
        return success;
    }

    public final void loadFromJson(JSONObject json) throws JSONException {
        if (teamId == 0) {
            EmoticonText.logError();
            return;
        }
        long id = json.getLong("teamid");
        if (id == 0) {
            EmoticonText.logError();
            return;
        }
        if (id != teamId) {
            EmoticonText.logError();
            return;
        }
        // Fields are written in order, so a "uid" of 0 returns after type and name are already
        // replaced and leaves the rest at their old values. A missing key makes the getter throw
        // JSONException.
        type = TeamType.fromCode(json.getInt("teamtype"));
        name = json.getString("teamname");
        userId = json.getLong("uid");
        if (userId == 0) {
            EmoticonText.logError();
            return;
        }
        ownerId = userId;
        coreInfo = json.getString("coreinfo");
        // Empty strings are kept as they are; only non-empty values go through base64Decode.
        if (coreInfo.length() > 0) {
            coreInfo = CodecUtils.base64Decode(coreInfo);
        }
        extInfo = json.getString("exinfo");
        if (extInfo.length() > 0) {
            extInfo = CodecUtils.base64Decode(extInfo);
        }
        maxMemberCount = json.getLong("maxcount");
        // A maximum of zero is logged but still stored.
        if (maxMemberCount == 0) {
            EmoticonText.logError();
        }
    }

    public enum TeamType {
        Default(0),
        Group(1),
        ;

        private static final SparseArray<TeamType> codeMap;

        static {
            codeMap = new SparseArray<>();
            TeamType[] teamTypes = TeamType.values();
            for (TeamType teamType : teamTypes) {
                codeMap.put(teamType.code, teamType);
            }
        }

        private final int code;

        TeamType(int code) {
            this.code = code;
        }

        public final int getCode() {
            return code;
        }

        /**
         * An unknown code such as 5 logs an error and returns null, and loadFromJson then stores
         * that null in type.
         */
        public static TeamType fromCode(int code) {
            TeamType type = codeMap.get(code);
            if (type == null) {
                EmoticonText.logError();
            }
            return type;
        }
    }
}
