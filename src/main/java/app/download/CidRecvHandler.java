package app.download;

/**
 * Receive callback for the cid request; the command has cached the name. Moves the action to its next step.
 */
final class CidRecvHandler extends UidRecvHandler {
    /**
     * Adds nothing to UidRecvHandler. A reply after the end is ignored.
     */
    CidRecvHandler(BaseAction action) {
        super(action);
    }
}
