/*
 * Static entry point of the messaging bridge: it sets up the app context and connection, holds the
 * session credentials, starts login, register, reconnect and auto-login actions, and sends text,
 * photo and recorded audio messages. Incoming events arrive as NotificationCenter topics that the
 * static initializer wires to observers in this package, and those observers and the send
 * callbacks read the listener fields here at the moment they fire. Send, login and register calls
 * return their start time in seconds, and later outcomes are reported under that same time. init
 * must run first, since it stores the user id and app key the other calls check.
 */
package app.im.bridge;

import app.config.ConfigStore;
import app.core.AppContext;
import app.download.LoginAction;
import app.emoji.panel.EmoticonText;
import app.filecache.FileMessageSender;
import app.image.ImageCache;
import app.image.ImageFile;
import app.message.user.UserMessage;
import app.message.user.UserMessageManager;
import app.im.client.ConnectionManager;
import app.net.socket.TcpConnection;
import app.storage.NotificationCenter;
import app.storage.StorageInitializer;
import app.user.UserInfoManager;
import am.b.d.usermsg.MessageHistoryManager;
import am.b.d.usermsg.RecentContactManager;
import am.b.d.usermsg.UserChatMessageHistory;

import android.content.Context;
import android.graphics.Bitmap;

import imsdk.data.IMMyself;

import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 桥接类
 */
public class ImClient {

    /**
     * Only mirrors the last setAutoLogin value for getAutoLogin; tryAutoLogin reads the persisted
     * sync flag on the session instead, so this starts false after each process start.
     */
    private static boolean sAutoLogin;
    /**
     * Empty until init stores a user id that passed checkUserId.
     */
    private static String sCustomUserID = "";

    /**
     * Wall-clock millis of the last accepted text or photo send, shared by both for the one-second
     * rate limit; 0 means nothing has been sent yet, and rejected attempts leave it unchanged.
     */
    private static long sLastSendTimeMillis = 0;

    /**
     * Catch-all listener that the observers and callbacks here notify alongside the more specific
     * listeners; null means nobody is told.
     */
    static IMMyself.IMMyselfListener sListener;

    static IMMyself.OnReceiveTextListener sOnReceiveTextListener;
    static IMMyself.OnReceiveBitmapListener sOnReceiveBitmapListener;

    static IMMyself.OnConnectionChangedListener sOnConnectionChangedListener;

    private static Observer sSocketUpdatedObserver = new SocketUpdateObserver();

    static {
        // Runs once when the class is initialized, so every topic below is already observed by the
        // time init or any other static method runs.
        NotificationCenter.getInstance().addObserver("SOCKET_UPDATED", sSocketUpdatedObserver);
        NotificationCenter.getInstance().addObserver("IMLoginStatusUpdated", new ConnectionChangedObserver());

        NotificationCenter.getInstance().addObserver("IMReceiveText", new TextMessageObserver());
        NotificationCenter.getInstance().addObserver("IMReceiveSystemText", new SystemMessageObserver());
        NotificationCenter.getInstance().addObserver("LoginConflict", new ConnectionObserver());

        NotificationCenter.getInstance().addObserver("StopRecordingThenSendAudio", new AudioSendSuccessObserver());
        NotificationCenter.getInstance().addObserver("StopRecordingThenSendAudioFailed", new AudioSendFailureObserver());

        NotificationCenter.getInstance().addObserver("IMReceiveBitmapMessage", new BitmapMessageObserver());
        NotificationCenter.getInstance().addObserver("IMReceiveBitmapProgress", new BitmapProgressObserver());
        NotificationCenter.getInstance().addObserver("IMReceiveBitmap", new BitmapReceiveObserver());
    }

    /**
     * login and register share these two topics, so the previous attempt's observers are dropped
     * before new ones are added.
     */
    private static void removeLoginObservers() {
        NotificationCenter.getInstance().removeTopic("IMActionUserLogin_done");
        NotificationCenter.getInstance().removeTopic("IMActionUserLogin_failed");
    }

    // 成功失败回调的统一调用方法，切勿修改
    protected static void commonActionFailure(final IMMyself.OnActionListener listener, final String operation, final long time) {
        // Uses the error text left by the RecordSendHandler checks.
        commonActionFailure(listener, operation, time, RecordSendHandler.getError());
    }

    // 成功失败回调的统一调用方法，切勿修改
    protected static void commonActionFailure(final IMMyself.OnActionListener listener, final String operation, final long time, String error) {
        // Listeners are only called on the main thread; from any other thread the outcome is
        // logged and neither listener hears of it.
        if (!AppContext.isMainThread()) {
            EmoticonText.logError();
        } else {
            if (listener != null) {
                listener.onFailure(error);
            }
            if (sListener != null) {
                sListener.onActionFailure(operation, error, time);
            }
        }
    }

    // 成功失败回调的统一调用方法，切勿修改
    protected static void commonActionSuccess(final IMMyself.OnActionListener listener, final String operation, final long time) {
        // Same main-thread rule as for failures: off the main thread nothing is delivered.
        if (!AppContext.isMainThread()) {
            EmoticonText.logError();
        } else {
            if (listener != null) {
                listener.onSuccess();
            }
            if (sListener != null) {
                sListener.onActionSuccess(operation, time);
            }
        }
    }

    /**
     * 获取注册的APP key
     */
    public static String getAppKey() {
        // The app key is stored as the settings prefix, overwritten by each init.
        return RelationsSettings.getInstance().prefix;
    }

    /**
     * 获取自动登录开关状态
     *
     * @return 自动登录开关
     */
    public static boolean getAutoLogin() {
        return sAutoLogin;
    }

    /**
     * 获取用户ID
     */
    public static String getCustomUserID() {
        return sCustomUserID;
    }

    /**
     * 获取自定义数据
     */
    public static String getCustomUserInfo() {
        return ImSessionManager.getInstance().getExtraInfo().isEmpty() ? "" : ImSessionManager.getInstance().getExtraInfo();
    }

    /**
     * 获取登录状态
     *
     * @return 登录状态
     */
    public static IMMyself.LoginStatus getLoginStatus() {
        return ImSessionManager.getInstance().getLoginStatus();
    }

    /**
     * 获取用户的password
     */
    public static String getPassword() {
        // The password is kept in the session as its user info; setPassword writes the same slot.
        return ImSessionManager.getInstance().getUserInfo();
    }

    /**
     * 初始化接口
     * <p>
     *
     * @param context   上下文对象
     * @param userId    用户名，必填
     * @param appKey    应用的appKey
     * @return 是否初始化成功
     */
    public static boolean init(Context context, String userId, String appKey) {


        // Each failed check ends at the final return false, with none of the setup below done.
        if (context == null) {
            RecordSendHandler.setError("context couldn't be null");

        } else if (!RecordSendHandler.checkUserId(userId)) {

        } else if (!RecordSendHandler.checkAppKey(appKey)) {

        } else {

            // Context setup and connection start run only when the context differs from the stored
            // one, so repeating init with the same context does not restart the connection
            // manager.
            if (AppContext.getContext() != context) {
                AppContext.setContext(context);
                AppContext.setAppName("IMSDK.im");
                EmoticonText.ensureDirectory(AppContext.getPath());


                ConfigStore.init();
                // 域名连接与IP直连
                ConnectionManager.getInstance().setDomain("s.chat.example");

                ConnectionManager.getInstance().setIp("203.0.113.10:18000");
                ConnectionManager.getInstance().setHost("im.chat.example");
                ConnectionManager.getInstance().setBackupIp("203.0.113.20:9100");


                // Started only after the domain, address and host settings above are in place.
                ConnectionManager.getInstance().start();
            }

            // Settings are reloaded from file and then the given app key replaces the stored
            // prefix.
            RelationsSettings.getInstance().readFromFile();
            RelationsSettings.getInstance().prefix = appKey;


            // A state of 0 or less marks storage as not yet set up; after the first run it is
            // saved as 1, so the storage init and user-info reset happen once per saved settings
            // file.
            if (RelationsSettings.getInstance().state <= 0) {
                StorageInitializer.init(AppContext.getPath());
                UserInfoManager.resetInstance();
                RelationsSettings.getInstance().state = 1;
                RelationsSettings.getInstance().saveFile();
            }

            // The user id is stored before the session is reloaded, and the session is reloaded
            // before tryAutoLogin reads its sync flag, uid and cached name.
            sCustomUserID = userId;
            ImSessionManager.getInstance().reinit();
            ImSessionManager.getInstance().readFromFile();
            // With auto login on and a saved uid, the saved session is resumed.
            tryAutoLogin();

            return true;
        }

        return false;
    }

    /**
     * 返回登录状态
     * <p>
     *
     * @return 是否已登录
     */
    public static boolean isLogined() {
        // Only Logined counts; AutoLogining or Reconnecting return false.
        return ImSessionManager.getInstance().getLoginStatus().equals(IMMyself.LoginStatus.Logined);
    }

    /**
     * 登录。调用该接口前需要先设置好密码（调用setPassword方法）。
     * <p>
     *
     * @return 发起操作的时间（秒），与IMMyselfListener回调中的时间参数对应
     */
    public static long login() {
        // Defaults to auto-register login with start time 0 and no listener.
        return login(false, 0, null);
    }

    /**
     * Checks the stored user id, password and app key, and on success registers fresh done/failed
     * observers and starts a LoginAction of type PureLogin when singleLogin is true, else
     * OneKeyLogin. The operation name given to listeners is "login" or "loginWithAutoRegister"
     * accordingly. The returned time is the second this call started, returned even when a check
     * fails, so it matches the time passed to the listeners.
     */
    public static long login(boolean singleLogin, long startTime, IMMyself.OnActionListener listener) {
        final long time = System.currentTimeMillis() / 1000;
        final String operation = singleLogin ? "login" : "loginWithAutoRegister";


        if (!RecordSendHandler.checkUserId(getCustomUserID())) {
            commonActionFailure(listener, "register", time);

        } else if (!RecordSendHandler.checkPassword(getPassword())) {
            commonActionFailure(listener, "register", time);

        } else if (getAppKey().length() == 0) {
            commonActionFailure(listener, "register", time, "appKey不能为空");

        } else {
            removeLoginObservers();

            NotificationCenter.getInstance().addObserver("IMActionUserLogin_done", new LoginSuccessObserver(listener, operation, time));
            NotificationCenter.getInstance().addObserver("IMActionUserLogin_failed", new LoginFailureObserver(listener, operation, time));


            // Reset first, then every field this call uses is set before begin.
            LoginAction.resetInstance();
            LoginAction.getInstance().loginType = singleLogin ? LoginAction.LoginType.PureLogin : LoginAction.LoginType.OneKeyLogin;
            LoginAction.getInstance().startTime = startTime;


            LoginAction.getInstance().userId = ImSessionManager.getInstance().getUserId();
            LoginAction.getInstance().username = IMMyself.getCustomUserID();
            // The token sent is the app key, and the password comes from the session slot written
            // by setPassword.
            LoginAction.getInstance().token = RelationsSettings.getInstance().prefix;
            LoginAction.getInstance().password = ImSessionManager.getInstance().getUserInfo();
            LoginAction.getInstance().begin();
        }

        return time;
    }


    /**
     * 注销
     * <p>
     */
    public static void logout() {
        // The status goes to None before the connection stops: a SOCKET_UPDATED handled while the
        // status is None matches no case in SocketUpdateObserver, so no reconnect is started, and
        // setPassword is allowed again.
        ImSessionManager.getInstance().setLoginStatus(IMMyself.LoginStatus.None);
        ConnectionManager.getInstance().stop();
    }

    /**
     * 注册
     * <p>
     *
     * @return 发起操作的时间（秒），与IMMyselfListener回调中的时间参数对应
     */
    public static long register(long startTime, IMMyself.OnActionListener listener) {
        // Same checks and return time as login, but the action type is PureRegister and every
        // outcome is reported under the operation name "register".
        final long time = System.currentTimeMillis() / 1000;

        if (!RecordSendHandler.checkUserId(getCustomUserID())) {
            commonActionFailure(listener, "register", time);

        } else if (!RecordSendHandler.checkPassword(getPassword())) {
            commonActionFailure(listener, "register", time);

        } else if (getAppKey().length() == 0) {
            commonActionFailure(listener, "register", time, "appKey不能为空");

        } else {
            removeLoginObservers();

            NotificationCenter.getInstance().addObserver("IMActionUserLogin_done", new RegisterSuccessObserver(listener, time));
            NotificationCenter.getInstance().addObserver("IMActionUserLogin_failed", new RegisterFailureObserver(listener, time));


            LoginAction.resetInstance();
            LoginAction.getInstance().loginType = LoginAction.LoginType.PureRegister;
            LoginAction.getInstance().startTime = startTime;


            LoginAction.getInstance().userId = ImSessionManager.getInstance().getUserId();
            LoginAction.getInstance().username = IMMyself.getCustomUserID();
            LoginAction.getInstance().token = RelationsSettings.getInstance().prefix;
            LoginAction.getInstance().password = ImSessionManager.getInstance().getUserInfo();
            LoginAction.getInstance().begin();
        }
        return time;
    }

    /**
     * 发送图片消息
     * <p>
     *
     * @param bitmap        图片内容
     * @param peerId        发送给用户的ID
     * @param timeout       发送超时秒数，不大于0表示用默认
     * @param progressListener 回调用的OnActionProgressListener
     * @return 发起操作的时间（秒），与IMMyselfListener回调中的时间参数对应
     */
    public static long sendBitmap(Bitmap bitmap, String peerId, long timeout, IMMyself.OnActionProgressListener progressListener) {
        // Failures here go straight to both listeners rather than through commonActionFailure, so
        // they are delivered on whatever thread calls this.
        final long time = System.currentTimeMillis() / 1000;

        if (!RecordSendHandler.checkUserId(peerId)) {
            if (progressListener != null)
                progressListener.onFailure(RecordSendHandler.getError());
            if (sListener != null) {
                sListener.onActionFailure("sendBitmap", RecordSendHandler.getError(), time);
            }
            return time;
        }

        // Example: a previous send at 5000 ms and this call at 5800 ms gives 800 < 1000, so it
        // fails with the rate-limit error; at 6000 ms it would go through.
        if (sLastSendTimeMillis != 0 && System.currentTimeMillis() - sLastSendTimeMillis < 1000) {
            if (progressListener != null)
                progressListener.onFailure("发送频率太快");
            if (sListener != null) {
                sListener.onActionFailure("sendBitmap", "发送频率太快", time);
            }
            return time;

        } else {
            // The clock is taken only once the peer and rate checks have passed, so those rejected
            // calls don't push the next allowed send further out.
            sLastSendTimeMillis = System.currentTimeMillis();

            // The bitmap is cached and written to a file first, because the message content refers
            // to it only by its file name.
            ImageFile image = ImageCache.getInstance().saveBitmap(bitmap);
            image.saveFile();

            String content = "";

            JSONObject json = new JSONObject();
            try {
                // Content is a JSON object such as {"fileID":"a1","width":640,"height":480}, taken
                // from the saved image's name and its bitmap size.
                json.put("fileID", image.name);
                json.put("width", image.getBitmap().getWidth());
                json.put("height", image.getBitmap().getHeight());
                content = json.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                EmoticonText.logError();
                if (progressListener != null)
                    progressListener.onFailure("IMSDK Error");
                if (sListener != null)
                    sListener.onActionFailure("sendBitmap", "IMSDK Error", time);
                return time;
            }

            // Before any network work the message is saved, added to the peer's history and the
            // recent contacts, and both change notifications are posted, so the UI can show it
            // while it is still being sent.
            UserMessage message = UserMessageManager.getInstance().getMessageByPeer(peerId, time);
            message.peerId = peerId;
            message.rawContent = content;
            message.type = UserMessage.MessageType.Photo;
            message.saveFile();

            UserChatMessageHistory history = MessageHistoryManager.getInstance().getChatHistory(peerId);
            history.addLocal(message.localId);
            history.saveFile();

            NotificationCenter.getInstance().postNotificationName(history.getNotificationKey());

            RecentContactManager.getInstance().addPathFirst(peerId);
            RecentContactManager.getInstance().saveFile();
            NotificationCenter.getInstance().postNotificationName("IMMyRecentContactsDataChanged");

            FileMessageSender sender = new FileMessageSender();
            sender.doneEndListener = new SendBitmapSuccessCallback(history, message, progressListener, time);
            sender.progressListener = new SendBitmapProgressCallback(progressListener);
            sender.errorListener = new SendBitmapCallback(progressListener, time);
            sender.message = message;
            // A timeout of 0 or less keeps the sender's default.
            if (timeout > 0)
                sender.timeoutSeconds = timeout;
            sender.startTime = time;
            sender.begin();
        }

        return time;
    }

    /**
     * 发送文本消息
     * <p>
     *
     * @param text    发送的文本
     * @param peerId  对方用户ID
     * @return 发起操作的时间（秒），与IMMyselfListener回调中的时间参数对应
     */
    public static long sendText(String text, String peerId) {
        // The short form sends with a 10-second timeout and no listener.
        return sendText(text, peerId, 10, null);
    }

    /**
     * 发送文本消息
     * <p>
     *
     * @param text      发送的文本
     * @param peerId    对方用户ID
     * @param timeout   发送超时秒数
     * @param listener  回调用的OnActionListener
     * @return 发起操作的时间（秒），与IMMyselfListener回调中的时间参数对应
     */
    public static long sendText(String text, String peerId, long timeout, IMMyself.OnActionListener listener) {
        // Same checks, rate limit and local bookkeeping as sendBitmap, but the text itself is the
        // content, the type is Normal, no progress is reported and failures go through
        // commonActionFailure.
        final long time = System.currentTimeMillis() / 1000;

        if (!RecordSendHandler.checkUserId(peerId)) {
            commonActionFailure(listener, "sendText", time);

        } else if (!RecordSendHandler.checkText(text)) {
            commonActionFailure(listener, "sendText", time);

        } else if (sLastSendTimeMillis != 0 && System.currentTimeMillis() - sLastSendTimeMillis < 1000) {
            commonActionFailure(listener, "sendText", time, "发送频率太快");

        } else {
            sLastSendTimeMillis = System.currentTimeMillis();

            UserMessage message = UserMessageManager.getInstance().getMessageByPeer(peerId, time);
            message.peerId = peerId;
            message.rawContent = text;
            message.type = UserMessage.MessageType.Normal;
            message.saveFile();

            UserChatMessageHistory history = MessageHistoryManager.getInstance().getChatHistory(peerId);
            history.addLocal(message.localId);
            history.saveFile();

            NotificationCenter.getInstance().postNotificationName(history.getNotificationKey());

            RecentContactManager.getInstance().addPathFirst(peerId);
            RecentContactManager.getInstance().saveFile();
            NotificationCenter.getInstance().postNotificationName("IMMyRecentContactsDataChanged");

            FileMessageSender sender = new FileMessageSender();
            sender.doneEndListener = new SendTextSuccessCallback(history, message, listener, time);
            sender.errorListener = new SendTextFailureCallback(listener, time);
            sender.message = message;
            // Unlike sendBitmap, the timeout is passed on as given, including values of 0 or less.
            sender.timeoutSeconds = timeout;
            sender.startTime = time;
            sender.begin();
        }

        return time;
    }

    /**
     * 设置自动登录开关。
     *
     * @param enabled 自动登录开关
     */
    public static void setAutoLogin(boolean enabled) {
        sAutoLogin = enabled;
        // The choice is persisted on the session only when its cached name matches the current
        // user id; the persisted flag is what tryAutoLogin checks.
        if (ImSessionManager.getInstance().getCachedName().equals(sCustomUserID)) {
            ImSessionManager.getInstance().setSyncEnabled(sAutoLogin);
            ImSessionManager.getInstance().saveFile();
        }
    }

    /**
     * 设置总的监听器
     * @param listener  监听器对象
     */
    public static void setListener(IMMyself.IMMyselfListener listener) {
        sListener = listener;
    }

    /**
     * 设置连接状态变化的监听器
     * @param listener  OnConnectionChangedListener
     */
    public static void setOnConnectionChangedListener(IMMyself.OnConnectionChangedListener listener) {
        sOnConnectionChangedListener = listener;
    }

    /**
     * 设置收到图片的监听器
     * @param listener  OnReceiveBitmapListener
     */
    public static void setOnReceiveBitmapListener(IMMyself.OnReceiveBitmapListener listener) {
        sOnReceiveBitmapListener = listener;
    }

    /**
     * 设置收到消息的监听器
     * @param listener  OnReceiveTextListener
     */
    public static void setOnReceiveListener(IMMyself.OnReceiveTextListener listener) {
        sOnReceiveTextListener = listener;
    }

    /**
     * 设置密码，仅在未登录状态下可设置。
     *
     * @param password 密码
     * @return 是否设置成功
     */
    public static boolean setPassword(String password) {
        // The password can change only while logged out (status None); in any other status the
        // call is logged and returns false.
        if (!ImSessionManager.getInstance().getLoginStatus().equals(IMMyself.LoginStatus.None)) {
            EmoticonText.logError();
            return false;

        } else if (RecordSendHandler.checkPassword(password)) {
            // Stored as the session's user info, which getPassword returns and login and register
            // send.
            ImSessionManager.getInstance().setUserInfo(password);
            return true;

        } else {
            return false;
        }
    }

    /**
     * 开始录音
     * <p>
     *
     * @param userId 发送给谁
     */
    public static boolean startRecording(String userId) {

        // An invalid recipient stops here before the recorder is touched.
        if (!RecordSendHandler.checkUserId(userId)) {
            return false;
        }

        return AudioRecordManager.getInstance().startUserRecord(userId);
    }

    /**
     * 停止录音并发送语音
     * <p>
     *
     * @param shouldSend 是否发送
     * @param timeoutSeconds 发送超时秒数，不大于0表示用默认
     * @param listener 回调用的OnActionListener
     * @return 发起操作的时间（秒），与IMMyselfListener回调中的时间参数对应
     */
    public static long stopRecording(boolean shouldSend, long timeoutSeconds, IMMyself.OnActionListener listener) {
        // The SendAudioCallback reports the later record and send results; if stopRecord refuses
        // at once, only the given listener is told, directly and with a fixed error text.
        final long time = System.currentTimeMillis() / 1000;

        if (!AudioRecordManager.getInstance().stopRecord(shouldSend, timeoutSeconds, new SendAudioCallback(listener, time), time)) {
            if (listener != null)
                listener.onFailure("IMSDK Error");
        }

        return time;
    }

    // 尝试自动登录。若未设置自动登录则什么都不做，否则向服务器发起登录请求
    static void tryAutoLogin() {
        // Reads the persisted sync flag written by setAutoLogin, not sAutoLogin; this runs from
        // init and from SocketUpdateObserver when the status is AutoLogining.
        if (ImSessionManager.getInstance().getSyncEnabled()) {
            if (ImSessionManager.getInstance().getUserId() == 0) {
                EmoticonText.logError();

            } else if (ImSessionManager.getInstance().getLoginStatus() == IMMyself.LoginStatus.None
                    || ImSessionManager.getInstance().getLoginStatus() == IMMyself.LoginStatus.AutoLogining) {

                // Starts only from None or AutoLogining, so an auto login never replaces a login,
                // reconnect or established session.
                LoginAction.resetInstance();
                LoginAction.getInstance().loginType = LoginAction.LoginType.AutoLogin;
                LoginAction.getInstance().userId = ImSessionManager.getInstance().getUserId();
                // Unlike login, the username sent is the session's cached name rather than the id
                // passed to init.
                LoginAction.getInstance().username = ImSessionManager.getInstance().getCachedName();
                LoginAction.getInstance().token = RelationsSettings.getInstance().prefix;
                LoginAction.getInstance().password = ImSessionManager.getInstance().getUserInfo();
                LoginAction.getInstance().begin();

            } else {
                EmoticonText.logError();
            }
        }
    }

    // 尝试重连。若未登录则什么都不做，否则向服务器发起重连请求
    static void tryReconnect() {
        System.out.println("tryReconnect");
        // Without a session uid no reconnect is tried.
        if (ImSessionManager.getInstance().getUserId() == 0) {
            EmoticonText.logError();
            return;
        }
        // Proceeds only when logged in but the connection is not Connected, or when the status is
        // already Reconnecting; for example Logined with Connected, or None, is logged and
        // returns.
        if (!(ImSessionManager.getInstance().getLoginStatus() == IMMyself.LoginStatus.Logined
                && ConnectionManager.getInstance().getConnectionState() != TcpConnection.ConnectState.Connected) &&
                !(ImSessionManager.getInstance().getLoginStatus() == IMMyself.LoginStatus.Reconnecting)) {
            EmoticonText.logError();

            return;
        }

        // Builds a Reconnect action from the same session uid, cached name, app key and password
        // as tryAutoLogin.
        LoginAction.resetInstance();
        LoginAction.getInstance().loginType = LoginAction.LoginType.Reconnect;
        LoginAction.getInstance().userId = ImSessionManager.getInstance().getUserId();
        LoginAction.getInstance().username = ImSessionManager.getInstance().getCachedName();
        LoginAction.getInstance().token = RelationsSettings.getInstance().prefix;
        LoginAction.getInstance().password = ImSessionManager.getInstance().getUserInfo();
        LoginAction.getInstance().begin();

    }
}
