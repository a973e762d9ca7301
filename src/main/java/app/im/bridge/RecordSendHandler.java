/*
 * Holds the input checks used across the bridge and completes a user audio send. Each check
 * returns true for valid input and otherwise stores a readable message in the static errorMessage,
 * which getError returns and which stays until the next failure overwrites it. An instance built
 * with a task, history and message is the done listener for a user send: it records the sent
 * message in the history and then marks the task finished.
 */
package app.im.bridge;

import app.storage.CodecUtils;
import app.message.user.UserMessage;
import am.b.d.usermsg.UserChatMessageHistory;
import app.download.BaseAction;
import app.emoji.panel.EmoticonText;
import app.core.AppContext;
import android.widget.Toast;

public class RecordSendHandler implements
        BaseAction.ActionDoneEndListener
{
    /**
     * Shared by all checks; a passing check does not clear it, so read it right after a false
     * result.
     */
    static String errorMessage;
    private AudioRecordManager.RecordTask task;
    private UserChatMessageHistory conversation;
    private UserMessage message;

    /**
     * Leaves task, conversation and message null; only the three-argument constructor sets them.
     */
    public RecordSendHandler()
    {
    }

    RecordSendHandler(AudioRecordManager.RecordTask task, UserChatMessageHistory conversation,
            UserMessage message)
    {
        this.task = task;
        this.conversation = conversation;
        this.message = message;
    }

    public static String getError()
    {
        return errorMessage;
    }

    public static void setError(String error)
    {
        errorMessage = error;
    }

    /** Shows a failed action's error to the user; call it on the main thread. */
    public static void AppShowError(String error)
    {
        Toast.makeText(AppContext.getContext(), error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Only zero is rejected; negative IDs pass.
     */
    public static boolean checkTeamId(long teamId)
    {
        if (teamId == 0)
        {
            setError("teamID不能为零");
            return false;
        }
        return true;
    }

    public static boolean checkUserId(String userId)
    {
        // Rules apply in order and the first failure wins. The literal "#CustomerService" is
        // accepted before the character rule, which would reject "#". Other IDs must be 1 to 32 of
        // letters, digits, _, @ or .; e.g. "alice_01" passes, "a b" fails on the space test, and a
        // 33-character name fails only the length test.
        if (userId == null)
        {
            setError("customUserID不能为null");
        }
        else if (userId instanceof String == false)
        {
            setError("customUserID不是String类型");
        }
        else if (userId.length() == 0)
        {
            setError("customUserID不能为空字符串");
        }
        else if (userId.contains(" "))
        {
            setError("customUserID不得包含空格");
        }
        else if (userId.equals("#CustomerService"))
        {
            return true;
        }
        else if (!userId.matches("^[a-zA-Z0-9_@.]+$"))
        {
            setError("customUserID只能由字母、数字、下划线或@符组成");
        }
        else if (userId.length() > 32)
        {
            setError("customUserID长度不得超过32");
        }
        else
        {
            return true;
        }
        return false;
    }

    public static boolean checkUserInfo(String info)
    {
        // A null info fails the instanceof test and is reported with the type message; an empty
        // string passes, so the allowed length is 0 to 40.
        if (info instanceof String == false)
        {
            setError("customUserInfo不是String类型");
        }
        else if (info.length() > 40)
        {
            setError("customUserInfo长度不得超过40");
        }
        else
        {
            return true;
        }
        return false;
    }

    /**
     * Length must be 1 to 32; the length test comes before the empty test, which only changes
     * which message is stored.
     */
    public static boolean checkPassword(String password)
    {
        if (password == null)
        {
            setError("password不能为null");
        }
        else if (password instanceof String == false)
        {
            setError("password不是String类型");
        }
        else if (password.length() > 32)
        {
            setError("password长度不得超过32");
        }
        else if (password.length() == 0)
        {
            setError("password不能为空字符串");
        }
        else
        {
            return true;
        }
        return false;
    }

    /**
     * Accepts 1 to 50000 characters.
     */
    public static boolean checkText(String text)
    {
        if (text == null)
        {
            setError("text不能为null");
        }
        else if (text instanceof String == false)
        {
            setError("text不是String类型");
        }
        else if (text.length() == 0)
        {
            setError("text不能为空字符串");
        }
        else if (text.length() > 50000)
        {
            setError("text内容太长");
        }
        else
        {
            return true;
        }
        return false;
    }
    
    /**
     * Unlike checkText, an empty string passes; the allowed length is 0 to 32.
     */
    public static boolean checkShortText(String text)
    {
        if (text == null)
        {
            setError("text不能为null");
        }
        else if (text instanceof String == false)
        {
            setError("text不是String类型");
        }
        else if (text.length() > 32)
        {
            setError("text内容长度不能超过32");
        }
        else
        {
            return true;
        }
        return false;
    }

    public static boolean checkReason(String reason)
    {
        if (reason == null)
        {
            // A null reason is logged but sets no message, so getError still returns whatever the
            // previous failure stored.
            EmoticonText.logError();
        }
        else if (reason instanceof String == false)
        {
            setError("reason不是String类型");
        }
        else if (reason.length() > 32)
        {
            setError("reason内容长度不能超过32");
        }
        else
        {
            return true;
        }
        return false;
    }

    public static boolean checkAppKey(String key)
    {
        if (key == null)
        {
            setError("appKey不能为null");
        }
        else if (key instanceof String == false)
        {
            setError("appKey不是String类型");
        }
        else if (key.length() == 0)
        {
            setError("appKey不能为空字符串");
        }
        else if (key.length() != 24)
        {
            // A valid key is exactly 24 ASCII letters or digits; a wrong length and a wrong
            // character give the same message.
            setError("非法appKey");
        }
        else if (!key.matches("^[a-zA-Z0-9]+$"))
        {
            setError("非法appKey");
        }
        else
        {
            return true;
        }
        return false;
    }

    public static boolean checkFileId(String fileId)
    {
        if (fileId == null)
        {
            setError("fileID不能为null");
        }
        else if (fileId instanceof String == false)
        {
            setError("fileID不是String类型");
        }
        else if (fileId.length() > 60)
        {
            setError("fileID长度不得超过60");
        }
        else if (fileId.length() == 0)
        {
            setError("fileID不能为空字符串");
        }
        else
        {
            return true;
        }
        return false;
    }

    public static boolean checkGroupId(String groupId)
    {
        if (groupId == null)
        {
            setError("groupID不能为null");
        }
        else if (groupId instanceof String == false)
        {
            setError("groupID不是String类型");
        }
        else if (groupId.length() == 0)
        {
            setError("groupID不能为空字符串");
        }
        else if (groupId.length() > 64)
        {
            setError("非法groupID");
        }
        else if (!groupId.matches("[1-7]?[0-9a-fA-F]{1,15}") || CodecUtils.parseHexLong(groupId) <= 0)
        {
            // Text that is no hex long would make parseHexLong throw.
            setError("非法groupID");
        }
        else
        {
            // Reaching here means 1 to 16 hex digits, a 16-digit ID starting with 1 to 7, so the
            // value fits a positive signed long: "7fffffffffffffff" passes and "8000000000000000"
            // fails the pattern. The || parses only text that matched, and a value of 0 such as
            // "000" is rejected.
            return true;
        }
        return false;
    }

    /**
     * Accepts 1 to 32 characters.
     */
    public static boolean checkGroupName(String groupName)
    {
        if (groupName == null)
        {
            setError("groupName不能为null");
        }
        else if (groupName instanceof String == false)
        {
            setError("groupName不是String类型");
        }
        else if (groupName.length() == 0)
        {
            setError("groupName不能为空字符串");
        }
        else if (groupName.length() > 32)
        {
            setError("groupName长度不能超过32");
        }
        else
        {
            return true;
        }
        return false;
    }

    @Override
    public final void onActionDoneEnd()
    {
        // The history is updated and saved first, even when the checks below find the task
        // finished or not sending.
        conversation.onMessageSent(message);
        conversation.saveFile();

        if (task.finished)
        {
            EmoticonText.logError();
            return;
        }

        // A completion that arrives while sending is false is logged and ignored.
        if (!task.sending)
        {
            EmoticonText.logError();
            return;
        }

        // 完成 保存 行为
        task.sending = false;
        task.finished = true;

        if (task.listener != null)
        {
            task.listener.onSendSuccess();
        }
    }
}
