package app.download;

/**
 * Receive callback for the base info request; the command has stored the info. Moves the action to its next step.
 */
final class BaseInfoRecvHandler extends UidRecvHandler {
    /**
     * Adds nothing to UidRecvHandler. A reply after the end is ignored.
     */
    BaseInfoRecvHandler(BaseAction action) {
        super(action);
    }
}
