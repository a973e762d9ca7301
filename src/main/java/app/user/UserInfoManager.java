package app.user;

import app.emoji.panel.EmoticonText;
import app.im.bridge.ImSessionManager;
import app.im.bridge.RelationsSettings;
import app.storage.JsonFileModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class UserInfoManager extends JsonFileModel {

    private static volatile UserInfoManager instance = null;

    /**
     * Nonzero only while getUserInfo constructs a UserInfo; zero at every other time.
     */
    private static long currentUserId = 0; // Used for UserInfo constructor.

    private HashMap<String, String> nameById = new HashMap<String, String>();

    private HashMap<String, Long> idByName = new HashMap<String, Long>();

    private ArrayList<UserInfo> userInfos = new ArrayList<UserInfo>();

    private long lastId;


    private UserInfoManager() {
        addDirectory("IPUI");
        addDecryptedDirectory("IMPrivateUserInfo");
        mLocalFileName = "IUM";
        addIgnoreField("userInfos");

        readFromFile();
        System.out.println(idByName);
    }

    public static long getCurrentUserId() {
        return currentUserId;
    }

    /**
     * get instance, if instance has not been initialized, construct a new one and load historical data from local.
     *
     * @return
     */
    public static UserInfoManager getInstance() {
        // Double-checked locking: the volatile field makes the unlocked read see a fully built
        // instance.
        if (instance == null) {
            synchronized (UserInfoManager.class) {
                if (instance == null) {
                    instance = new UserInfoManager();
                }
            }
        }
        return instance;
    }

    /**
     * reset instance, then current instance become a new one loaded from local.
     */
    public static void resetInstance() {
        synchronized (UserInfoManager.class) {
            // Replaces the instance unconditionally with one reread from the local file; callers
            // holding the old one keep stale data.
            instance = new UserInfoManager();
        }
    }

    /**
     * Firstly check if this user object is cached, if cached then return the cached one.
     * If the user has not been cached, a new user UserInfo will be constructed and load data from local disk.
     *
     * @return
     */
    public final UserInfo getUserInfo(long userId) {
        if (userId == 0L) {
            EmoticonText.logError();
            return null;
        } else if (ImSessionManager.getInstance().getUserId() == userId) {
            return ImSessionManager.getInstance(); // the current session user is returned itself.
        } else {
            // Return UserInfo from the cache or the local data file.
            for (UserInfo user : userInfos) {
                if (user.getUserId() == userId) { // has been cached
                    return user;
                }
            }

            // has not been cached, add to cache list.
            currentUserId = userId;
            UserInfo user = new UserInfo();
            currentUserId = 0;
            user.readFromFile();
            userInfos.add(user);
            return user;
        }
    }

    public final UserInfo getUserInfoByName(String name) {
        long id = this.getIdByName(name);
        // An unknown name maps to id 0 and yields null.
        if (id == 0) {
            EmoticonText.logError();

            return null;
        }

        return this.getUserInfo(id);
    }

    public final void bindNameToId(String name, long id) {
        if (name == null) {
            EmoticonText.logError();
        } else if (name.length() == 0) {
            EmoticonText.logError();
        } else if (id == 0) {
            EmoticonText.logError();
        } else {
            String boundName = nameById.get(String.valueOf(id));

            // A name that differs from the one already bound to this id is logged and ignored, so
            // the first binding wins.
            if (boundName != null && !boundName.equals(name)) {
                EmoticonText.logError();
            } else {
                nameById.put(String.valueOf(id), name);
                idByName.put(name, id);
            }
        }
    }

    public final long getIdByName(String name) {
        // "#CustomerService" is mapped to RelationsSettings.startTime instead of the table, and
        // getNameById maps it back.
        if (name.equals("#CustomerService")) {
            return RelationsSettings.getInstance().startTime;
        }
        Long id = this.idByName.get(name);
        if (id == null) return 0;
        return id;
    }

    public final String getNameById(long id) {
        if (id == 0) {
            EmoticonText.logError();

            return "";
        }
        if (id == RelationsSettings.getInstance().startTime)
            return "#CustomerService";
        String name = nameById.get(String.valueOf(id));
        if (name == null) return "";
        return name;
    }
}
