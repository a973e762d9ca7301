/*
 * Completion callback for sending a bitmap to a team. It writes the message's id into the team
 * chat history and saves the history. It then reports success to the caller's progress listener,
 * if any, and to the shared GroupManager.groupActionsListener as "SendBitmap" with the request id.
 */
package app.im.bridge;

import app.download.BaseAction;
import am.b.d.team.TeamMessage;
import im.team.history.TeamChatHistory;

import imsdk.data.IMMyself;

final class BitmapSendDoneListener implements BaseAction.ActionDoneEndListener {
    private final TeamChatHistory history;
    private final TeamMessage message;
    private final IMMyself.OnActionProgressListener listener;
    private final long requestId;

    BitmapSendDoneListener(TeamChatHistory history, TeamMessage message, IMMyself.OnActionProgressListener listener, long requestId) {
        this.history = history;
        this.message = message;
        this.listener = listener;
        this.requestId = requestId;
    }

    @Override
    public final void onActionDoneEnd() {
        // The history is updated and saved before any listener runs, so a listener that reads the
        // history sees the new message id.
        history.updateMessageId(message);
        this.history.saveFile();
        if (this.listener != null) {
            this.listener.onSuccess();
        }
        if (GroupManager.groupActionsListener != null) {
            GroupManager.groupActionsListener.onActionSuccess("SendBitmap", this.requestId);
        }
    }
}
