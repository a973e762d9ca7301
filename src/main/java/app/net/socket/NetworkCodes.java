package app.net.socket;

import org.json.JSONException;
import org.json.JSONObject;

import app.emoji.panel.EmoticonText;
import app.im.bridge.ImSessionManager;
import app.im.client.ConnectionManager;

/**
 * Base of every command sent on the chat socket. send() builds params, sends the request, and
 * hands the reply or the failure to the hooks and then to the callbacks, on the main thread.
 */
public abstract class NetworkCodes {

    public enum ErrorType {
        /** The server answered with an error code. */
        RecvError,
        /** The request could not be sent. */
        SendError,
        /** No reply came in time. */
        Timeout
    }

    public interface JsonRecvCallback {
        void onRecvEnd(JSONObject json) throws JSONException;
    }

    public interface ResultCallback {
        void onCommonFailed(ErrorType type, long errorCode, JSONObject errorData);
    }

    public interface AnimationListener {
    }

    public int commandCode;
    public JSONObject params = new JSONObject();
    public JsonRecvCallback jsonRecvCallback;
    public ResultCallback resultCallback;

    /**
     * Read once when the command is made; a later change of the signed-in user does not alter it.
     */
    private final long userId = ImSessionManager.getInstance().getUserId();
    /**
     * Used when setTimeoutSeconds gets zero or less, or is never called.
     */
    private long timeoutSeconds = 10;

    public abstract void buildParams() throws JSONException;

    public void onResponse(JSONObject data) throws JSONException {
    }

    public void onError() {
    }

    public void onPrepare() {
    }

    public void onSuccess() {
    }

    public void onFinish() {
    }

    /** The signed-in user's id when the command was made. */
    public final long getUserId() {
        return userId;
    }

    /** Zero or less keeps the default. */
    public final void setTimeoutSeconds(long seconds) {
        if (seconds > 0) {
            timeoutSeconds = seconds;
        }
    }

    public final long getTimeoutSeconds() {
        return timeoutSeconds;
    }

    /**
     * Runs onPrepare, then buildParams, then hands the command to the socket.
     */
    public final void send() {
        onPrepare();
        try {
            buildParams();
        } catch (JSONException e) {
            EmoticonText.logError();
            // A build error is reported here, on the caller's thread, and nothing is sent.
            onFailed(ErrorType.SendError, 0, null);
            return;
        }
        ConnectionManager.getInstance().sendCommand(this);
    }

    /** The server's reply; called on the main thread. */
    public final void onReply(long errorCode, JSONObject data) {
        // Any nonzero errcode is a failure, and the reply data becomes the error data.
        if (errorCode != 0) {
            onFailed(ErrorType.RecvError, errorCode, data);
            return;
        }
        if (data == null) {
            data = new JSONObject();
        }
        // onResponse, then onSuccess, then the callback. A JSONException from any of them becomes
        // RecvError with code 0.
        try {
            onResponse(data);
            onSuccess();
            if (jsonRecvCallback != null) {
                jsonRecvCallback.onRecvEnd(data);
            }
        } catch (JSONException e) {
            EmoticonText.logError();
            onFailed(ErrorType.RecvError, 0, data);
            return;
        }
        // onFinish runs once per reply, either from onFailed or here.
        onFinish();
    }

    /** A failure of the request; called on the main thread. */
    public final void onFailed(ErrorType type, long errorCode, JSONObject data) {
        // The order is fixed: onError, then the callback, then onFinish.
        onError();
        if (resultCallback != null) {
            resultCallback.onCommonFailed(type, errorCode, data);
        }
        onFinish();
    }
}
