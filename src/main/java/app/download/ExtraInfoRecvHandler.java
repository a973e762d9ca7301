package app.download;

/**
 * Receive callback for the extra info request; the command has stored the info. Moves the action to its next step.
 */
final class ExtraInfoRecvHandler extends UidRecvHandler {
    /**
     * Adds nothing to UidRecvHandler. A reply after the end is ignored.
     */
    ExtraInfoRecvHandler(BaseAction action) {
        super(action);
    }
}
