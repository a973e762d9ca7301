package app.download;

/**
 * Receive callback for session login (reconnect and auto login): keeps the reply for onDone and ends the last step.
 */
final class ReconnectRecvHandler extends PasswordLoginRecvHandler {
    /**
     * Adds nothing to PasswordLoginRecvHandler. Same staleness check and reply handling.
     */
    ReconnectRecvHandler(LoginAction login) {
        super(login);
    }
}
