package app.user;

import app.emoji.panel.EmoticonText;
import app.im.bridge.ImSessionManager;
import app.storage.JsonFileModel;

import imsdk.data.IMUserLocation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UserInfo is a data model stored in a local file. It holds the user id and detailed informations which are kept as jsonData.
 */
public class UserInfo extends JsonFileModel {

    protected long userId;

    private String cachedName = ""; // name from UserInfoManager cache

    protected String jsonData = "";

    private IMUserLocation userLocation;

    private String nickname;

    private String avatarUrl;

    private long lastUpdateTime;

    public double latitude;

    public double longitude;

    public String extraInfo = "";

    public static long locationUserId;

    protected JSONObject json = new JSONObject(); // a data model which parses from jsonData

    protected String page = "";

    /**
     * The current user id must be set before construction, since the constructor copies it into
     * userId; getUserInfo sets it around the constructor call.
     */
    public UserInfo() {
        super();

        addIgnoreField("userLocation");
        addIgnoreField("cachedName");
        addDirectory("IPUI");
        addDecryptedDirectory("IMPrivateUserInfo");

        // A zero current id is logged as an error for every subclass except ImSessionManager,
        // which is built before any user is chosen.
        if (UserInfoManager.getCurrentUserId() == 0L && !(this instanceof ImSessionManager)) {
            // Only ImSessionManager may be constructed without a current user id.
            EmoticonText.logError();
        }
        userId = UserInfoManager.getCurrentUserId();

    }

    /**
     * set jsonData, and also update page with the data.
     *
     * @param jsonData
     */
    public final void setJsonData(String jsonData) {
        if (jsonData == null) jsonData = "";
        System.out.println(jsonData);
        // Unchanged input is skipped, so json and page are only reparsed when the text differs.
        if (!this.jsonData.equals(jsonData)) {
            this.jsonData = jsonData;
            // json and page are cleared first so that a parse failure, or a missing "p" key,
            // leaves them empty instead of stale.
            json = new JSONObject();
            page = "";
            try {
                json = new JSONObject(this.jsonData);
                page = json.getString("p");
            } catch (JSONException e) {
                e.printStackTrace();
                EmoticonText.logError();
            }
        }
    }

    @Override
    public boolean generateLocalFullPath() {
        // Without a user id there is no file name, so loading and saving cannot proceed.
        if (userId == 0L) return false;
        mLocalFileName = Long.toHexString(userId);
        mDecryptedLocalFileName = userId + "";

        return true;
    }

    public final String getCachedName() {
        if (userId == 0L) return "";
        // An empty cached name is looked up again on every call, so a name bound later is still
        // picked up.
        if (cachedName.length() == 0) {
            cachedName = UserInfoManager.getInstance().getNameById(userId);
        }
        return cachedName;
    }

    public final String getExtraInfo() {
        return extraInfo;
    }

    public final String getJsonData() {
        return jsonData;
    }

    public final String getMainPhotoFileId() {
        return page;
    }

    public final IMUserLocation getUserLocation() {
        if (userLocation == null) {
            // locationUserId holds this user's id only while IMUserLocation is being constructed
            // and is reset to 0 right after.
            locationUserId = userId; // set the locationUserId to indicate which UserInfo is used to create this location
            userLocation = new IMUserLocation();
            locationUserId = 0;
        }
        return userLocation;
    }

    public final long getUserId() {
        return userId;
    }
}
