package app.download;

/**
 * Failure callback for the extra info request; ends the action through onNetworkError.
 */
final class ExtraInfoFailHandler extends UidFailHandler {
    /**
     * Adds nothing to UidFailHandler. Every failure ends the action.
     */
    ExtraInfoFailHandler(BaseAction action) {
        super(action);
    }
}
