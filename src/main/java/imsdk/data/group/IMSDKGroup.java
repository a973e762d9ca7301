/*
 * Looks up a group's info object in GroupInfoCache from its hex id string, recording why a lookup
 * failed in a static last-error field.
 */
package imsdk.data.group;

import app.storage.CodecUtils;
import app.im.bridge.RecordSendHandler;
import im.team.info.GroupInfoCache;
import app.emoji.panel.EmoticonText;

/**
 * <pre>
 * 群组查询类
 * </pre>
 */
public final class IMSDKGroup {

    /**
     * 最后一条的错误信息
     */
    private static String sLastError = "";
    

    /**
     * 获取群组信息
     * 
     * @param groupID 群组ID
     * @return 返回该群的信息，获取失败时返回null
     */
    public static IMGroupInfo getGroupInfo(String groupID) {

        IMGroupInfo groupInfo = null;
        if (!RecordSendHandler.checkGroupId(groupID)) {
            // An id that fails validation copies the validator's error, while a valid id that
            // parses to zero only logs and leaves sLastError unchanged.
            sLastError = RecordSendHandler.getError();
        } else {

            long groupIdNumeric = CodecUtils.parseHexLong(groupID);
            if (groupIdNumeric == 0) {
                EmoticonText.logError();
            } else {

                // sLastError is not cleared on success, so getLastError can still report an
                // earlier failure.
                groupInfo = GroupInfoCache.getInstance().getGroupInfo(groupIdNumeric);
                if (groupInfo == null) {
                    sLastError = "IMSDK Error";
                }
            }
        }
        return groupInfo;
    }

	/**
	 * 获取最后一条错误信息
	 * 
	 * @return 获取最后一条错误信息
	 */
	public static String getLastError() {
		return sLastError;
	}
	
}
