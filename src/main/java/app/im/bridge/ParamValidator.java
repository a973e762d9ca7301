/*
 * Validates arguments for IM calls. Each validate method checks one kind of value and returns true
 * when it passes. On failure it writes a message into the shared RecordSendHandler.errorMessage,
 * which getLastError returns and setLastError overwrites. Checks run in a fixed order and stop at
 * the first failure, so only that failure's message is recorded. A passing check leaves any
 * earlier message in place, so the error is meaningful only after a false return.
 */
package app.im.bridge;

import app.storage.CodecUtils;
import app.emoji.panel.EmoticonText;

public final class ParamValidator {
    private static String lastError;

    public static String getLastError() {
        return RecordSendHandler.errorMessage;
    }

    public static void setLastError(String error) {
        RecordSendHandler.errorMessage = error;
    }

    /**
     * 检查群ID是否为零
     *
     * @param groupId 群ID
     * @return boolean 若不为0, 则返回true, 否则返回false
     */
    public static boolean validateTeamId(long groupId) {
        boolean valid = true;
        // Only 0 is rejected; negative ids pass.
        if (groupId == 0L) {
            RecordSendHandler.errorMessage = "teamID不能为零";
            valid = false;
        }

        return valid;
    }

    /**
     * 检查用户名是否合法。用户名的规则是：
     * 1. 必须不为空
     * 2. 必须是String类型
     * 3. 不能包含空格
     * 4. 只能由字母、数字、下划线、点或@符组成，#CustomerService除外
     * 5. 用户名长度不得超过32
     *
     * @param name 用户名
     * @return 若合法返回true，否则返回false
     */
    public static boolean validateCustomUserId(String name) {
        boolean valid = false;
        // Checks run in this order: null, type, empty, space, the "#CustomerService" exception,
        // pattern, length. The exception therefore bypasses the pattern and length checks.
        if (name == null) {
            RecordSendHandler.errorMessage = "customUserID不能为null";
        } else if (!(name instanceof String)) {
            RecordSendHandler.errorMessage = "customUserID不是String类型";
        } else if (name.length() == 0) {
            RecordSendHandler.errorMessage = "customUserID不能为空字符串";
        } else if (name.contains(" ")) {
            RecordSendHandler.errorMessage = "customUserID不得包含空格";
        } else if (name.equals("#CustomerService")) {
            valid = true;
        } else if (!name.matches("^[a-zA-Z0-9_@.]+$")) {
            RecordSendHandler.errorMessage = "customUserID只能由字母、数字、下划线或@符组成";
        } else if (name.length() > 32) {
            RecordSendHandler.errorMessage = "customUserID长度不得超过32";
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * 验证用户Info是否合法。Info的规则是：
     * 1.必须是String类型
     * 2.长度不能超过40
     *
     * @param userInfo 用户Info
     * @return 若合法返回true，否则返回false
     */
    public static boolean validateCustomUserInfo(String userInfo) {
        boolean valid = false;
        // A null argument fails the instanceof test and gets the not-a-String message. An empty
        // string passes, since only lengths over 40 are rejected.
        if (!(userInfo instanceof String)) {
            RecordSendHandler.errorMessage = "customUserInfo不是String类型";
        } else if (userInfo.length() > 40) {
            RecordSendHandler.errorMessage = "customUserInfo长度不得超过40";
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * 用户密码验证，密码格式错误时记录错误信息
     *
     * @param password 用户密码
     * @return 若正确返回true，否则返回false
     */
    public static boolean validatePassword(String password) {
        boolean valid = false;
        if (password == null) {
            RecordSendHandler.errorMessage = "password不能为null";
        } else if (!(password instanceof String)) {
            RecordSendHandler.errorMessage = "password不是String类型";
        } else if (password.length() > 32) {
            RecordSendHandler.errorMessage = "password长度不得超过32";
        } else if (password.length() == 0) {
            RecordSendHandler.errorMessage = "password不能为空字符串";
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * 消息文本验证
     *
     * @param text 消息内容
     * @return 若合法返回true，否则返回false
     */
    public static boolean validateText(String text) {
        boolean valid = false;
        if (text == null) {
            RecordSendHandler.errorMessage = "text不能为null";
        } else if (!(text instanceof String)) {
            RecordSendHandler.errorMessage = "text不是String类型";
        } else if (text.length() == 0) {
            RecordSendHandler.errorMessage = "text不能为空字符串";
        } else if (text.length() > 50000) {
            RecordSendHandler.errorMessage = "text内容太长";
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * 短消息内容验证。
     *
     * @param text 短消息内容
     * @return 若合法返回true，否则返回false
     */
    public static boolean validateShortText(String text) {
        boolean valid = false;
        if (text == null) {
            RecordSendHandler.errorMessage = "text不能为null";
        } else if (!(text instanceof String)) {
            RecordSendHandler.errorMessage = "text不是String类型";
        } else if (text.length() > 32) {
            RecordSendHandler.errorMessage = "text内容长度不能超过32";
        } else {
            valid = true;
        }
        return valid;
    }


    /**
     * 原因文本验证
     *
     * @param reason 原因
     * @return 若合法返回true，否则返回false
     */
    public static boolean validateReason(String reason) {
        boolean valid = false;
        if (reason == null) {
            // Only the null case also calls EmoticonText.logError.
            EmoticonText.logError();
            RecordSendHandler.errorMessage = "reason不能为null";
        } else if (!(reason instanceof String)) {
            RecordSendHandler.errorMessage = "reason不是String类型";
        } else if (reason.length() > 32) {
            RecordSendHandler.errorMessage = "reason内容长度不能超过32";
        } else {
            valid = true;
        }
        return valid;
    }

    public static boolean validateAppKey(String key) {
        boolean valid = false;
        if (key == null) {
            RecordSendHandler.errorMessage = "appKey不能为null";
        } else if (!(key instanceof String)) {
            RecordSendHandler.errorMessage = "appKey不是String类型";
        } else if (key.length() == 0) {
            RecordSendHandler.errorMessage = "appKey不能为空字符串";
        } else {
            // A valid key is exactly 24 ASCII letters or digits. A wrong length and wrong
            // characters produce the same message.
            if (key.length() != 24) {
                RecordSendHandler.errorMessage = "非法appKey";
            } else if (!key.matches("^[a-zA-Z0-9]+$")) {
                RecordSendHandler.errorMessage = "非法appKey";
            } else {
                valid = true;
            }
        }
        return valid;
    }

    public static boolean validateFileId(String fileID) {
        boolean correct = false;
        if (fileID == null) {
            RecordSendHandler.errorMessage = "fileID不能为null";
        } else if (!(fileID instanceof String)) {
            RecordSendHandler.errorMessage = "fileID不是String类型";
        } else if (fileID.length() > 60) {
            RecordSendHandler.errorMessage = "fileID长度不得超过60";
        } else if (fileID.length() == 0) {
            RecordSendHandler.errorMessage = "fileID不能为空字符串";
        } else {
            correct = true;
        }
        return correct;
    }

    /**
     * 群ID验证
     *
     * @param groupID 群ID
     * @return 是否合法
     */
    public static boolean validateGroupId(String groupID) {
        boolean result = false;
        if (groupID == null) {
            RecordSendHandler.errorMessage = "groupID不能为null";
        } else if (!(groupID instanceof String)) {
            RecordSendHandler.errorMessage = "groupID不是String类型";
        } else if (groupID.length() == 0) {
            RecordSendHandler.errorMessage = "groupID不能为空字符串";
        } else {
            // Length over 64 is rejected before parsing. The id must then come out of
            // CodecUtils.parseHexLong as a positive value; zero or less fails.
            if (groupID.length() > 64) {
                RecordSendHandler.errorMessage = "非法groupID";
                return result;
            }
            if (CodecUtils.parseHexLong(groupID) <= 0L) {
                RecordSendHandler.errorMessage = "非法groupID";
                return result;
            }
            result = true;
        }
        return result;
    }

    /**
     * 群名称验证
     *
     * @param groupName 群名称
     * @return 是否合法
     */
    public static boolean validateGroupName(String groupName) {
        boolean valid = false;
        if (groupName == null) {
            RecordSendHandler.errorMessage = "groupName不能为null";
        } else if (!(groupName instanceof String)) {
            RecordSendHandler.errorMessage = "groupName不是String类型";
        } else if (groupName.length() == 0) {
            RecordSendHandler.errorMessage = "groupName不能为空字符串";
        } else if (groupName.length() > 32) {
            RecordSendHandler.errorMessage = "groupName长度不能超过32";
        } else {
            valid = true;
        }
        return valid;
    }
}
