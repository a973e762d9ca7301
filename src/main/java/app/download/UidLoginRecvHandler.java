package app.download;

/**
 * Receive callback for login by uid: keeps the reply for onDone and ends the last step.
 */
final class UidLoginRecvHandler extends PasswordLoginRecvHandler {
    /**
     * Adds nothing to PasswordLoginRecvHandler. Same staleness check and reply handling.
     */
    UidLoginRecvHandler(LoginAction login) {
        super(login);
    }
}
