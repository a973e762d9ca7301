/*
 * Exposes the name and coordinates of the user whose id sits in UserInfo.locationUserId when the
 * object is built. Each getter looks that id up again in UserInfoManager. When no user is found,
 * it logs an error and returns an empty string or 0.
 */
package imsdk.data;

import app.emoji.panel.EmoticonText;
import app.user.UserInfo;
import app.user.UserInfoManager;

public final class IMUserLocation {
    private long mUID;

    public IMUserLocation() {
        // With a zero id, mUID keeps its default of 0 and every later lookup uses that id.
        if (UserInfo.locationUserId == 0) {
            EmoticonText.logError();
        } else {
            mUID = UserInfo.locationUserId;
        }
    }

    /**
     * 获取定位用户的ID
     */
    public final String getCustomUserID() {
        String customUserID = "";
        // Looked up on every call, so results follow whatever the user cache holds at that moment.
        UserInfo userInfo = UserInfoManager.getInstance().getUserInfo(mUID);
        if (userInfo == null) {
            EmoticonText.logError();
        } else {
            customUserID = userInfo.getCachedName();
        }

        return customUserID;
    }

    /**
     * 获取定位用户的参数经度信息
     */
    public final double getLongitude() {
        // Stays 0 when the user is missing, which cannot be told apart from a real longitude of 0.
        double longitude = 0;
        UserInfo userInfo = UserInfoManager.getInstance().getUserInfo(mUID);
        if (userInfo == null) {
            EmoticonText.logError();
        } else {
            longitude = userInfo.longitude;
        }

        return longitude;
    }

    /**
     * 获取定位用户的参数纬度信息
     */
    public final double getLatitude() {
        double latitude = 0;
        UserInfo userInfo  = UserInfoManager.getInstance().getUserInfo(mUID);
        if (userInfo == null) {
            EmoticonText.logError();
        } else {
            latitude = userInfo.latitude;
        }

        return latitude;
    }
}
