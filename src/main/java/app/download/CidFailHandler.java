package app.download;

/**
 * Failure callback for the cid request; ends the action through onNetworkError.
 */
final class CidFailHandler extends UidFailHandler {
    /**
     * Adds nothing to UidFailHandler. Every failure ends the action.
     */
    CidFailHandler(BaseAction action) {
        super(action);
    }
}
