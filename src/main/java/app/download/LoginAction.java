/*
 * Logs the user in, registers an account, or restores a session, as a two-step action. start
 * validates the credentials, sets the session's login status and sync flags for the chosen
 * LoginType, and subscribes a SocketObserver to socket updates. Step 1 waits for a connected
 * socket, reconnecting if needed, and step 2 sends the login or register request that matches the
 * type. Only the instance held in the static field counts: the request methods, failure handlers
 * and the observer all ignore a LoginAction that has been replaced or has finished. onDone and
 * onFailed clear that field and publish IMActionUserLogin_done or IMActionUserLogin_failed.
 */
package app.download;

import app.im.client.ConnectionManager;
import am.b.a.user.GetSetupId;
import am.b.a.user.UpdateRequest;
import am.b.a.user.UserLogin;
import am.b.a.user.UserPureLogin;
import am.b.a.user.UserRegister;
import app.emoji.panel.EmoticonText;
import app.im.bridge.ImSessionManager;
import app.user.UserInfoManager;
import app.im.bridge.RecordSendHandler;
import app.im.bridge.RelationsSettings;
import app.net.socket.TcpConnection;
import app.storage.NotificationCenter;

import imsdk.data.IMMyself;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public final class LoginAction extends BaseAction {
    /**
     * Inputs set by the caller and read by start and runStep. A userId of 0 means no uid is known
     * yet: that selects registration for OneKeyLogin, and PureRegister requires it.
     */
    public long userId;
    public String username;
    public String password;
    public String token;
    public LoginType loginType;
    /**
     * Null until resetInstance creates one; getInstance does not create an instance itself.
     */
    private static volatile LoginAction instance;
    /**
     * The session manager seen in start. onDone ignores the result if ImSessionManager has been
     * replaced since then.
     */
    private ImSessionManager sessionCache;
    private Observer socketObserver;

    /**
     * onDone reads uid and sid from this reply; if it is still null, the success path calls
     * failWithSdkError.
     */
    JSONObject resultJson = null;

    private LoginAction() {
        maxRetryCount = 2;
    }

    public static LoginAction getInstance() {
        return instance;
    }

    /**
     * Detaches the previous instance's socket observer so it no longer drives the old login, then
     * installs a fresh, unconfigured LoginAction.
     */
    public static void resetInstance() {
        synchronized (LoginAction.class) {
            if (instance != null) {
                if (instance.socketObserver != null) {
                    NotificationCenter.getInstance().removeObserver(instance.socketObserver);
                }
            }
            instance = new LoginAction();
        }
    }

    /**
     * Overridden with an empty body, so the posted onPrepare does nothing for logins.
     */
    @Override
    public final void onPrepare() {

    }

    @Override
    public final void start() {
        if (loginType == null) {
            failWithSdkError();
            return;
        }

        if (loginType == LoginType.None) {
            failWithSdkError();
            return;
        }

        if (!RecordSendHandler.checkUserId(username)) {
            failWithSdkError();
            return;
        }

        if (!RecordSendHandler.checkPassword(password)) {
            failWithSdkError();
            return;
        }

        if (!RecordSendHandler.checkAppKey(token)) {
            failWithSdkError();
            return;
        }

        // Fresh logins mark the session as logging in and clear every sync flag. Reconnect and
        // AutoLogin instead mark each data set as initialized.
        if (loginType == LoginType.PureLogin
                || loginType == LoginType.PureRegister
                || loginType == LoginType.OneKeyLogin
        ) {
            ImSessionManager.getInstance().setLoginStatus(IMMyself.LoginStatus.Logining);
            ImSessionManager.getInstance().resetCustomUserInfoSynced(false);
            ImSessionManager.getInstance().resetGroupSynced(false);
            ImSessionManager.getInstance().resetRelationSynced(false);
            ImSessionManager.getInstance().resetRecentSynced(false);
        } else if (loginType == LoginType.Reconnect) {
            ImSessionManager.getInstance().setLoginStatus(IMMyself.LoginStatus.Reconnecting);
            ImSessionManager.getInstance().setCustomUserInfoInited(true);
            ImSessionManager.getInstance().setGroupInited(true);
            ImSessionManager.getInstance().setRelationsInited(true);
            ImSessionManager.getInstance().setRecentInited(true);
        } else if (loginType == LoginType.AutoLogin) {
            ImSessionManager.getInstance().setLoginStatus(IMMyself.LoginStatus.AutoLogining);
            ImSessionManager.getInstance().setCustomUserInfoInited(true);
            ImSessionManager.getInstance().setGroupInited(true);
            ImSessionManager.getInstance().setRelationsInited(true);
            ImSessionManager.getInstance().setRecentInited(true);
        } else {
            EmoticonText.logError();
        }

        // Any observer left from an earlier start is removed first, so a repeated start leaves a
        // single subscription.
        if (socketObserver != null) {
            NotificationCenter.getInstance().removeObserver(socketObserver);
        }
        socketObserver = new SocketObserver(this);
        NotificationCenter.getInstance().addObserver("SOCKET_UPDATED", socketObserver);
        sessionCache = ImSessionManager.getInstance();
    }

    @Override
    public final void onFailed(String failedText) {
        // Only the current instance cleans up, and a replaced LoginAction fails quietly. When a
        // failedListener is set, BaseAction calls it instead of this method.
        if (instance == this) {
            instance = null;
            switch (loginType) {
                case PureLogin:
                case PureRegister:
                case OneKeyLogin: {
                    ImSessionManager.getInstance().setLoginStatus(IMMyself.LoginStatus.None);

                    ConnectionManager.getInstance().disconnect();

                    RelationsSettings.getInstance();
                    RelationsSettings.getInstance().saveFile();

                    NotificationCenter.getInstance().postNotification("IMActionUserLogin_failed", failedText);
                    break;
                }
                case Reconnect:
                case AutoLogin: {
                    // For Reconnect and AutoLogin only these two messages end the session. Any
                    // other failure, such as Network Error from the timeout, triggers a reconnect
                    // instead.
                    if (failedText.equals("Wrong Password") || failedText.equals("Login Conflict")) {
                        ImSessionManager.getInstance().setLoginStatus(IMMyself.LoginStatus.None);

                        ConnectionManager.getInstance().disconnect();

                        RelationsSettings.getInstance();
                        RelationsSettings.getInstance().saveFile();

                        NotificationCenter.getInstance().postNotification("IMActionUserLogin_failed", failedText);
                    } else {
                        ConnectionManager.getInstance().reconnect();
                    }
                    break;
                }
            }
        }
    }

    private void requestRegister() {
        UserRegister userRegister = new UserRegister();
        // Nothing is sent once this login has been replaced or has finished; each request method
        // repeats this guard.
        if (instance != this || isOver()) {
            return;
        }
        userRegister.cid = username;
        userRegister.password = password;
        userRegister.appKey = token;
        userRegister.resultCallback = new OneKeyFailHandler(this);
        userRegister.jsonRecvCallback = new RegisterRecvHandler(this);
        userRegister.send();
    }

    private void requestLoginByUid() {
        UserLogin userLogin = new UserLogin();
        if (instance != this || isOver()) {
            return;
        }
        userLogin.uid = userId;
        userLogin.password = password;
        userLogin.appKey = token;
        userLogin.resultCallback = new UidLoginFailHandler(this);
        userLogin.jsonRecvCallback = new UidLoginRecvHandler(this);
        userLogin.send();
    }

    private void requestLoginBySession() {
        // A session login needs RelationsSettings.endTime, which onDone later sends as the setup
        // id. A value of 0 fails the login with IMSDK Error.
        if (RelationsSettings.getInstance().endTime == 0) {
            failWithSdkError();
            return;
        }
        UserLogin userLogin = new UserLogin();
        if (instance != this || isOver()) {
            return;
        }
        userLogin.uid = userId;
        userLogin.password = password;
        userLogin.appKey = token;
        RelationsSettings.getInstance();
        userLogin.resultCallback = new ReconnectFailHandler(this);
        userLogin.jsonRecvCallback = new ReconnectRecvHandler(this);
        userLogin.send();
    }

    private void requestLogin(boolean addsession) {
        UserPureLogin userPureLogin = new UserPureLogin();
        if (instance != this || isOver()) {
            return;
        }
        if (!RecordSendHandler.checkUserId(username)) {
            failWithSdkError();
        }
        // addsession is true for PureLogin and false for PureRegister.
        userPureLogin.login = addsession;
        userPureLogin.cid = username;
        userPureLogin.password = password;
        userPureLogin.appKey = token;
        userPureLogin.resultCallback = new PasswordLoginFailHandler(this);
        userPureLogin.jsonRecvCallback = new PasswordLoginRecvHandler(this);
        userPureLogin.send();
    }

    @Override
    public final void runStep(int retryCount) {
        // The parameter is the step number coming from BaseAction, not a count of retries.
        switch (retryCount) {
            case 1: {
                // When the socket is already connected, the login goes straight to step 2.
                // Otherwise the socket update that follows the reconnect reaches SocketObserver,
                // which advances the step.
                if (ConnectionManager.getInstance().getConnectionState() == TcpConnection.ConnectState.Connected) {
                    retryNext();
                } else {
                    ConnectionManager.getInstance().reconnect();
                }
                break;
            }
            case 2: {
                // The connection may have dropped between the two steps; if so, the login ends
                // with Network Error.
                if (ConnectionManager.getInstance().getConnectionState() != TcpConnection.ConnectState.Connected) {
                    failNetwork();
                    return;
                }
                switch (loginType) {
                    case PureLogin: {
                        requestLogin(true);
                        break;
                    }
                    case PureRegister: {
                        // Registering a custom id that already has a uid is refused.
                        if (userId != 0) {
                            finishWithError("CustomUserID Already Exist");
                            return;
                        }
                        requestLogin(false);
                        break;
                    }
                    case OneKeyLogin: {
                        // OneKeyLogin registers when no uid is known and otherwise logs in by uid.
                        if (userId == 0) {
                            requestRegister();
                        } else {
                            requestLoginByUid();
                        }
                        break;
                    }
                    case Reconnect:
                    case AutoLogin: {
                        // Session logins need the uid saved from an earlier login.
                        if (userId == 0) {
                            failWithSdkError();
                            return;
                        }
                        requestLoginBySession();
                        break;
                    }
                    default: {
                        EmoticonText.logError();
                    }
                }
                break;
            }
            default: {
                EmoticonText.logError();
            }
        }
    }

    @Override
    public final void onDone() {
        // The result is ignored when the signed-in custom id no longer matches this login's
        // username, or when this login or the session manager has been replaced.
        if (username != null && !username.equals(IMMyself.getCustomUserID())) {
            return;
        }
        if (instance != this || sessionCache != ImSessionManager.getInstance()) {
            return;
        }
        // Cleared first, so a late failure handler or socket notice for this login does nothing.
        instance = null;
        // Only fresh logins drop the stored team ids; Reconnect and AutoLogin keep them.
        if (loginType != LoginType.Reconnect && loginType != LoginType.AutoLogin) {
            ImSessionManager.getInstance().setTeamIds(new ArrayList<Long>());
            ImSessionManager.getInstance().saveFile();
        }
        // The login status must still be the one start set for this type, e.g. Reconnecting for
        // Reconnect. Otherwise the error is logged and the rest is skipped.
        switch (loginType) {
            case PureLogin:
            case PureRegister:
            case OneKeyLogin: {
                if (ImSessionManager.getInstance().getLoginStatus() != IMMyself.LoginStatus.Logining) {
                    EmoticonText.logError();
                    return;
                }
                break;
            }
            case Reconnect: {
                if (ImSessionManager.getInstance().getLoginStatus() != IMMyself.LoginStatus.Reconnecting) {
                    EmoticonText.logError();
                    return;
                }
                break;
            }
            case AutoLogin: {
                if (ImSessionManager.getInstance().getLoginStatus() != IMMyself.LoginStatus.AutoLogining) {
                    EmoticonText.logError();
                    return;
                }
                break;
            }
            default: {
                EmoticonText.logError();
                return;
            }
        }
        if (resultJson == null) {
            failWithSdkError();
            return;
        }
        try {
            final long uid = resultJson.getLong("uid");
            final long sId = resultJson.getLong("sid");
            if (uid == 0) {
                failWithServerError();
                return;
            }
            if (sId == 0) {
                failWithServerError();
                return;
            }
            ConnectionManager.getInstance().setUid(uid);
            ConnectionManager.getInstance().setSessionId(sId);
            // Storing the username-to-uid binding lets a later resolveName on this name skip its
            // lookup.
            UserInfoManager.getInstance().bindNameToId(username, uid);
            UserInfoManager.getInstance().saveFile();
        } catch (JSONException e) {
            e.printStackTrace();
            EmoticonText.logError();
            EmoticonText.writeLogFile(e.toString());
            finishWithError("IMSDK Server error");
            return;
        }
        // A userId of 0 means a new account, and a differing cached name means another user was
        // cached. Either case reinitialises the session and stores the user info, which must yield
        // a non-zero uid.
        if (userId == 0 || !IMMyself.getCustomUserID().equals(ImSessionManager.getInstance().getCachedName())) {
            ImSessionManager.getInstance().reinit();
            ImSessionManager.getInstance().setUserInfo(password);
            ImSessionManager.getInstance().saveFile();
            if (ImSessionManager.getInstance().getUserId() == 0) {
                failWithSdkError();
                return;
            }
        }
        ImSessionManager.getInstance().setLoginStatus(IMMyself.LoginStatus.Logined);
        if (loginType == LoginType.PureLogin || loginType == LoginType.OneKeyLogin) {
            ImSessionManager.getInstance().resetAll();
        } else if (loginType == LoginType.PureRegister) {
            ImSessionManager.getInstance().markAllSynced();
        } else {
            ImSessionManager.getInstance().ensureAllSynced();
        }
        // Without a stored setup id a new one is requested. Otherwise the stored endTime is sent
        // as setupId in an UpdateRequest.
        if (RelationsSettings.getInstance().endTime == 0) {
            GetSetupId gs = new GetSetupId();
            gs.send();
        } else {
            UpdateRequest us = new UpdateRequest();
            us.setupId = RelationsSettings.getInstance().endTime;
            us.send();
        }
        RelationsSettings.getInstance();
        ImSessionManager.getInstance().getCachedName();
        RelationsSettings.getInstance().saveFile();
        NotificationCenter.getInstance().postNotificationName("IMActionUserLogin_done");
    }

    /**
     * The numeric codes have a gap: fresh logins use 1 to 3, and session restores use 10 and 11.
     */
    public enum LoginType {
        None(0),
        PureLogin(1),
        PureRegister(2),
        OneKeyLogin(3),
        Reconnect(10),
        AutoLogin(11);

        private final int code;
        /**
         * Filled once in the static block. fromCode looks codes up here and, for an unknown code
         * such as 4, logs and returns null.
         */
        private static final HashMap<Integer, LoginType> codeMap = new HashMap<>();

        static {
            for (LoginType request : values()) {
                codeMap.put(request.getCode(), request);
            }
        }

        LoginType(int code) {
            this.code = code;
        }

        private int getCode() {
            return code;
        }

        private static LoginType fromCode(int code) {
            LoginType result = codeMap.get(code);
            if (result == null) {
                EmoticonText.logError();
            }
            return result;
        }
    }
}
