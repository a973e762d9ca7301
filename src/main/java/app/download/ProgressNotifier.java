/*
 * Delivers a queued progress value later on AppContext's handler, skipping it if the action has
 * finished or has no listener by then.
 */
package app.download;

final class ProgressNotifier implements Runnable {
    private final double progress;  //0~100
    private BaseAction action;

    ProgressNotifier(BaseAction action, double progress) {
        this.action = action;
        this.progress = progress;
    }

    @Override
    public final void run() {
        if (!action.finished && action.progressListener != null) {
            action.progressListener.onActionPartiallyDone(progress);
        }
    }
}
