/*
 * Completes a group text send by recording the sent message in the chat history and saving it,
 * then notifying the optional listener.
 */
package app.im.bridge;

import app.download.BaseAction;
import im.team.history.TeamChatHistory;
import am.b.d.team.TeamMessage;

import imsdk.data.IMMyself;

final class SendGroupTextDoneCallback implements BaseAction.ActionDoneEndListener {
    private final IMMyself.OnActionListener listener;
    private final TeamMessage message;
    private final TeamChatHistory action;

    SendGroupTextDoneCallback(TeamChatHistory chatHistory, TeamMessage teamMessage, IMMyself.OnActionListener onActionListener) {
        this.action = chatHistory;
        this.message = teamMessage;
        this.listener = onActionListener;
    }

    public final void onActionDoneEnd() {
        // The history is updated and saved first, and this happens even when no listener is set.
        // onSuccess runs only after the save call returns.
        this.action.updateMessageId(this.message);
        this.action.saveFile();
        if (this.listener != null) {
            this.listener.onSuccess();
        }
    }
}
