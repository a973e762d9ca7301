package am.core.base.service.socket;

import org.json.JSONObject;

/**
 * Receives the pushes of one command id, with the push's data, on the main thread.
 */
public abstract class PushHandler {
    /**
     * The command id whose pushes this handler is given.
     */
    public int commandId;

    public abstract void onMessage(JSONObject data);
}
