package app.download;

/**
 * Failure callback for the base info request; ends the action through onNetworkError.
 */
final class BaseInfoFailHandler extends UidFailHandler {
    /**
     * Adds nothing to UidFailHandler. Every failure ends the action.
     */
    BaseInfoFailHandler(BaseAction action) {
        super(action);
    }
}
