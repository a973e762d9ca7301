package app.download;

/**
 * Receive callback for one-key registration: keeps the reply for onDone and ends the last step.
 */
final class RegisterRecvHandler extends PasswordLoginRecvHandler {
    /**
     * Adds nothing to PasswordLoginRecvHandler. Same staleness check and reply handling.
     */
    RegisterRecvHandler(LoginAction login) {
        super(login);
    }
}
