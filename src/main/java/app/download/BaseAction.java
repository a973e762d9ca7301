/*
 * Base for multi-step network actions driven by a step counter. begin registers the action, lets
 * the subclass validate in start, posts onPrepare, schedules step 1 and arms a timeout. Each step
 * runs in runStep and calls retryNext to move on, and stepping past maxRetryCount finishes the
 * action successfully. finishOk and finishWithError exclude each other through the finished flag:
 * whichever runs first calls the listeners, cancels the timeout and unregisters from
 * ActionManager. The uid captured in begin lets a pending step notice that the user changed and
 * drop the action.
 */
package app.download;

import app.core.AppContext;
import am.b.a.user.GetUid;
import am.b.a.user.GetUserInfo;
import app.emoji.panel.EmoticonText;
import app.im.bridge.ImSessionManager;
import app.user.UserInfoManager;
import app.im.bridge.RecordSendHandler;
import app.net.socket.NetworkCodes;

public abstract class BaseAction {
    public ActionDoneListener doneListener;
    public ActionDoneEndListener doneEndListener;

    public long startTime;

    public ActionFailedListener failedListener;
    public ActionErrorListener errorListener;
    public ActionProgressListener progressListener;

    private long sessionUid;
    /**
     * Despite the name, this holds the number of the step being run, starting at 1; retryNext
     * increments it.
     */
    private int retryCount = 1;
    /**
     * The last step number. With the default 2, calling retryNext from step 2 asks for step 3, and
     * the action finishes successfully.
     */
    protected int maxRetryCount = 2;
    /**
     * Seconds until the timeout fails the action with Network Error; begin replaces values of 0 or
     * less with 60.
     */
    public long timeoutSeconds = 10;
    private Runnable timeoutRunnable;

    /**
     * Package-visible so ProgressNotifier can read it. Once it is true, later finish, retry, step
     * and progress calls are ignored.
     */
    boolean finished = false;

    private void retry(int tryCount) {
        if (finished) {
            EmoticonText.logError();
            return;
        }
        if (tryCount <= maxRetryCount) {
            // The signed-in user changed since begin, so the action is dropped from the registry
            // without calling any listener.
            if (sessionUid != ImSessionManager.getInstance().getUserId()) {
                AppContext.removeCallbacks(timeoutRunnable);
                ActionManager.getInstance().unregister(this);
                return;
            }
            retryCount = tryCount;
            runStep(tryCount);
        } else {
            EmoticonText.logError();
        }
    }

    public final void finishWithError(String message) {
        // The timeout is cancelled before the ready check, so even a rejected call stops a pending
        // timeout.
        AppContext.removeCallbacks(timeoutRunnable);
        if (!AppContext.isReady()) {
            EmoticonText.logError();
            return;
        }
        if (finished) {
            return;
        }

        finished = true;

        System.out.println("done " + message);
        System.out.println("done " + this.getClass().getSimpleName());
        EmoticonText.writeLogFile("done " + message);

        // A failedListener replaces the subclass's onFailed hook instead of running beside it,
        // while errorListener is called in addition to either.
        if (failedListener != null) {
            failedListener.onActionFailed(message);
        } else {
            onFailed(message);
        }
        if (errorListener != null) {
            errorListener.onError(message);
        }

        // Leaving the registry means a later logout no longer reaches this action.
        ActionManager.getInstance().unregister(this);
    }

    public final void failWithSdkError() {
        EmoticonText.logError();
        finishWithError("IMSDK Error");
    }

    public final void failWithServerError() {
        EmoticonText.logError();
        finishWithError("IMSDK Server Error");
    }


    public final void failNetwork() {
        finishWithError("Network Error");
    }

    public final void onNetworkError(NetworkCodes.ErrorType error) {
        if (finished) {
            return;
        }
        if (error == NetworkCodes.ErrorType.RecvError) {
            failWithSdkError();
        } else {
            failNetwork();
        }
    }

    public abstract void runStep(int tryCount);

    public void onPrepare() {

    }

    public void onDone() {

    }

    public void onFailed(String failedText) {

    }

    public final void updateProgress(double progress) {
        // Only values above 100 are rejected, so negative values still reach the listener.
        if (progress > 100.0) {
            EmoticonText.logError();
            return;
        }
        if (AppContext.isReady()) {
            if (!finished && progressListener != null) {
                progressListener.onActionPartiallyDone(progress);
            }
        } else {
            // The report is queued on AppContext's handler. ProgressNotifier checks finished again
            // when it runs, so progress queued before a finish is dropped.
            AppContext.getHandler().post(new ProgressNotifier(this, progress));
        }
    }

    public final void updateRetry(final int tryCount) {
        if (!AppContext.isReady()) {
            EmoticonText.logError();
            return;
        }
        if (finished) {
            return;
        }

        if (retryCount != tryCount) {
            retryCount = tryCount;
        }
        // A tryCount past maxRetryCount means every step is done, e.g. 3 with the default 2, so
        // the action succeeds instead of running another step.
        if (tryCount > maxRetryCount) {
            finishOk();
        } else {
            // The step runs later from AppContext's handler rather than inside this call, so
            // runStep starts only after the calling step has returned.
            AppContext.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    retry(tryCount);
                }
            });
        }
    }

    public final void retryNext() {
        // Pre-increments the stored step, so from step 1 this requests step 2.
        updateRetry(++retryCount);
    }

    public final int getRetryCount() {
        return retryCount;
    }

    /**
     * 此方法必须在主线程中调用
     */
    public final void finishOk() {
        System.out.println("done " + this.getClass().getSimpleName());
        AppContext.removeCallbacks(timeoutRunnable);

        if (!AppContext.isReady()) {
            EmoticonText.logError();
            return;
        }
        if (finished) {
            System.out.println("already isOver " + this.getClass().getSimpleName());
            return;
        }

        // Listeners see 100 before the done callbacks run.
        if (progressListener != null) {
            progressListener.onActionPartiallyDone(100.0);
        }

        finished = true;

        // A doneListener replaces onDone; doneEndListener then runs after whichever of the two
        // ran.
        if (doneListener != null) {
            System.out.println("Listener onActionDone " + this.getClass().getSimpleName());
            doneListener.onDone();
        } else {
            System.out.println("onActionDone " + this.getClass().getSimpleName());
            onDone();
        }

        if (doneEndListener != null) {
            doneEndListener.onActionDoneEnd();
        }

        ActionManager.getInstance().unregister(this);
    }

    public abstract void start();

    private void requestUid(String cid) {
        if (!RecordSendHandler.checkUserId(cid)) {
            failWithSdkError();
            return;
        }
        GetUid getUid = new GetUid();
        getUid.addCid(cid);
        getUid.resultCallback = new UidFailHandler(this);
        getUid.jsonRecvCallback = new UidRecvHandler(this);
        getUid.send();
    }

    protected final void resolveName(String cid) {
        if (!RecordSendHandler.checkUserId(cid)) {
            failWithSdkError();
            return;
        }

        // A name already bound to a uid skips the lookup and moves straight to the next step.
        // Otherwise a GetUid request is sent, with both handlers holding this action.
        if (UserInfoManager.getInstance().getIdByName(cid) != 0) {
            retryNext();
            return;
        }
        if (!RecordSendHandler.checkUserId(cid)) {
            failWithSdkError();
            return;
        }
        GetUid getUid = new GetUid();
        getUid.addCid(cid);
        getUid.resultCallback = new UidFailHandler(this);
        getUid.jsonRecvCallback = new UidRecvHandler(this);
        getUid.send();
    }

    private void requestCid(long uid) {
        if (uid == 0) {
            failWithSdkError();
            return;
        }
        GetUserInfo getUserInfo = new GetUserInfo();
        getUserInfo.addUid(uid);
        getUserInfo.addProperty("cid");
        getUserInfo.resultCallback = new CidFailHandler(this);
        getUserInfo.jsonRecvCallback = new CidRecvHandler(this);
        getUserInfo.send();
    }

    protected final void resolveUid(long uid) {
        // A uid that already has a cached name skips the request. Otherwise a GetUserInfo request
        // for the cid property is sent.
        if (UserInfoManager.getInstance().getNameById(uid).length() != 0) {
            retryNext();
            return;
        }
        if (uid == 0) {
            failWithSdkError();
            return;
        }
        GetUserInfo getUserInfo = new GetUserInfo();
        getUserInfo.addUid(uid);
        getUserInfo.addProperty("cid");
        getUserInfo.resultCallback = new CidFailHandler(this);
        getUserInfo.jsonRecvCallback = new CidRecvHandler(this);
        getUserInfo.send();
    }

    /**
     * Asks for the baseinfo property of the given uid, with both BaseInfo handlers holding this
     * action.
     */
    protected final void requestBaseInfo(long uid) {
        GetUserInfo getUserInfo = new GetUserInfo();
        getUserInfo.addUid(uid);
        getUserInfo.addProperty("baseinfo");
        getUserInfo.resultCallback = new BaseInfoFailHandler(this);
        getUserInfo.jsonRecvCallback = new BaseInfoRecvHandler(this);
        getUserInfo.send();
    }

    public final long getSessionUid() {
        return sessionUid;
    }

    public final boolean isOver() {
        return finished;
    }

    public BaseAction()
    {}

    public void begin() {

        System.out.println("begin " + this.getClass().getSimpleName());

        if (!AppContext.isReady()) {
            EmoticonText.logError();
            return;
        }

        // Reset so that an action object can be begun again after it has finished.
        finished = false;

        // Captured before start so that retry can tell whether the user changed while steps were
        // pending.
        sessionUid = ImSessionManager.getInstance().getUserId();
        ActionManager.getInstance().register(this);

        // start() does the subclass's checks and set-up; a failed check has already finished it.
        start();
        if (finished) {
            return;
        }

        // A start time set by the caller, in seconds, is kept; otherwise the current epoch second
        // is used.
        if (startTime == 0)
        {
            startTime = System.currentTimeMillis() / 1000;
        }

        AppContext.getHandler().post(new Runnable() {
            @Override
            public void run() {
                onPrepare();
            }
        });

        // Schedules step 1 through the same path that retryNext uses.
        updateRetry(1);

        if (timeoutSeconds <= 0) {
            timeoutSeconds = 60;
        }
        // One runnable is created and reused, so removeCallbacks can find and cancel the pending
        // one. Removing it before posting keeps at most one timeout queued.
        if (timeoutRunnable == null) {
            timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    failNetwork();
                }
            };
        }

        AppContext.removeCallbacks(timeoutRunnable);
        AppContext.postDelayed(timeoutSeconds, timeoutRunnable);
    }

    public interface ActionDoneListener {
        void onDone();
    }

    public interface ActionDoneEndListener {
        void onActionDoneEnd();
    }

    public interface ActionFailedListener {
        void onActionFailed(String info);
    }

    public interface ActionErrorListener {
        void onError(String info);
    }

    public interface ActionProgressListener {
        void onActionPartiallyDone(double progress);
    }
}
