/*
 * Gives the IM SDK user-facing entry point as static methods that forward every call to ImClient,
 * together with the callback types those calls take. Setup goes through init, then login, after
 * which text and bitmap sends and recording report back through OnActionListener or
 * OnActionProgressListener. Incoming messages and connection changes reach either the combined
 * IMMyselfListener or the narrower text, bitmap and connection listeners. Return values, including
 * the long results of the send and login calls, pass through unchanged.
 */
package imsdk.data;

import app.im.bridge.ImClient;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Holds no state of its own; all state lives behind ImClient.
 */
public class IMMyself {
    /**
     * Combined listener covering relogin, disconnects, incoming text, send results and bitmap
     * transfer, registered through setListener.
     */
    public interface IMMyselfListener
    {
        /**
         * 自动登录成功回调
         */
        void onAutoReloginSuccess();

        /**
         * 连接断开回调
         */
        void onDisconnected(boolean isNetworkConnect);

        /**
         * 收到普通文本回调
         */
        void onReceiveText(String text, String fromUserID, long localSendTime);

        /**
         * 收到系统文本回调
         */
        void onReceiveSystemText(String text, long localSendTime);

        /**
         * 发送成功
         */
        void onActionSuccess(String id, long localSendTime);

        /**
         * 发送失败回调
         */
        void onActionFailure(String id, String msg, long localSendTime);

        /**
         * 收到大图片的进度回调
         */
        void onReceiveBitmapProgress(double process, String contactUserID, String path, long localSendTime);

        /**
         * 收到大图片的回调
         */
        void onReceiveBitmap(Bitmap bitmap, String contactUserID, String path, long localSendTime);

        /**
         * 收到大图片信息的回调
         */
        void onReceiveBitmapMessage(String contactUserID, String path, long localSendTime);
    }

    /**
     * Each constant carries a fixed code, not its ordinal: None 0, Logining 1, Reconnecting 2,
     * AutoLogining 4, Logined 11. Use getValue when exchanging codes.
     */
    public enum LoginStatus
    {
        /**
         * 初始状态，即未登录状态
         */
        None(0),
        /**
         * 登录中
         */
        Logining(1),
        /**
         * 重连中
         */
        Reconnecting(2),
        /**
         * 自动登录中
         */
        AutoLogining(4),
        /**
         * 登录成功
         */
        Logined(11)
        ;

        private final  int value;

        LoginStatus(final int value)
        {
            this.value = value;
        }

        public final int getValue()
        {
            return value;
        }
    }

    /**
     * Result callback taken by register, the three-argument login, stopRecording and the
     * four-argument sendText.
     */
    public interface OnActionListener
    {
        /**
         * 成功回调函数
         */
        void onSuccess();
        /**
         * 失败回调函数
         */
        void onFailure(String errorCode);
    }

    /**
     * Progress-reporting variant taken by sendBitmap.
     */
    public interface OnActionProgressListener
    {
        /**
         * 成功回调函数
         */
        void onSuccess();
        /**
         * 失败回调函数
         */
        void onFailure(String errorCode);

        void onProgress(double progress);
    }

    /**
     * Success variant that carries a result object.
     */
    public interface OnActionResultListener
    {
        /**
         * 成功回调函数
         */
        void onSuccess(Object obj);
        /**
         * 失败回调函数
         */
        void onFailure(String errorCode);
    }

    /**
     * Registered through setOnConnectionChangedListener.
     */
    public interface OnConnectionChangedListener
    {
        /**
         * 断线回调
         */
        void onDisconnected(boolean isNetworkConnect);

        /**
         * 重连成功回调
         */
        void onReconnected();

        /**
         * 自动登录成功回调
         */
        void onAutoLoginSuccess();
    }

    /**
     * Registered through setOnReceiveBitmapListener and reports the same bitmap events as
     * IMMyselfListener.
     */
    public interface OnReceiveBitmapListener
    {
        /**
         * 收到大图片信息的回调
         */
        void onReceiveBitmapMessage(String contactUserID, String path, long localSendTime);

        /**
         * 收到大图片的进度回调
         */
        void onReceiveBitmapProgress(double process, String contactUserID, String path, long localSendTime);

        /**
         * 收到大图片的回调
         */
        void onReceiveBitmap(Bitmap bitmap, String contactUserID, String path, long localSendTime);
    }

    /**
     * Registered through setOnReceiveListener; one listener handles both user text and system
     * text.
     */
    public interface OnReceiveTextListener
    {
        void onReceiveText(String msg, String contactUserID, long localSendTime);
        void onReceiveSystemText(String msg, long localSendTime);
    }

    /**
     * 设置IMMyself的监听器，含所有与用户相关的回调
     */
    public static void setListener(IMMyselfListener imMyselfListener) {
        // How this combined listener interacts with the narrower listeners is decided inside
        // ImClient.
        ImClient.setListener(imMyselfListener);
    }

    /**
     * 获取APPKEY
     */
    public static String getAppKey() {
        return ImClient.getAppKey();
    }

    /**
     * 获取UserID
     */
    public static String getCustomUserID() {
        return ImClient.getCustomUserID();
    }

    /**
     * 获取自定用户的信息
     */
    public static String getCustomUserInfo() {
        return ImClient.getCustomUserInfo();
    }

    /**
     * 设置Password
     */
    public static boolean setPassword(final String password) {
        return ImClient.setPassword(password);
    }

    /**
     * 获取Password
     */
    public static String getPassword() {
        return ImClient.getPassword();
    }

    /**
     * 注册账号
     */
    public static long register(final long registerId, OnActionListener actionListener) {
        return ImClient.register(registerId, actionListener);
    }

    /**
     * 设置自动登录
     * @param auto 是否自动登录
     */
    public static void setAutoLogin(boolean auto) {
        ImClient.setAutoLogin(auto);
        return;
    }

    /**
     * 获取是否自动登录状态
     */
    public static boolean getAutoLogin() {
        return ImClient.getAutoLogin();
    }

    /**
     * 获取登录状态
     */
    public static LoginStatus getLoginStatus() {
        return ImClient.getLoginStatus();
    }

    /**
     * 是否已登录
     */
    public static boolean isLogined() {
        return ImClient.isLogined();
    }

    /**
     * 对自动登录数据初始化
     * @param context 上下文
     * @param appkey 应用的appKey
     * @param userID 用户ID
     */
    public static boolean init(Context context, String appkey, String userID) {
        // The public order is (appkey, userID) but ImClient.init takes (userID, appkey), so keep
        // this swap when editing either side.
        return ImClient.init(context, userID, appkey);
    }

    /**
     * Overload without a callback or login time; the outcome is only visible through
     * getLoginStatus or the listeners.
     */
    public static long login() {
        return ImClient.login();
    }

    /**
     * 登录
     * @param auto 是否自动登陆
     * @param clientLoginTime 客户端登录的时间
     */
    public static long login(final boolean auto, long clientLoginTime, OnActionListener actionListener) {
        return ImClient.login(auto, clientLoginTime, actionListener);
    }

    /**
     * 注销当前账号
     */
    public static void logout() {
        ImClient.logout();
        return;
    }

    /**
     * 开始录音。
     */
    public static boolean startRecording(String userID) {
        return ImClient.startRecording(userID);
    }

    /**
     * 停止录音。
     */
    public static long stopRecording(boolean bSend, long timeoutSeconds, OnActionListener actionListener) {
        return ImClient.stopRecording(bSend, timeoutSeconds, actionListener);
    }

    /**
     * 发送一条文本消息
     * @param id 目标单号
     * @param text 目标文本内容
     */
    public static long sendText(final String id, final String text) {
        // No callback, so success or failure is not reported to the caller.
        return ImClient.sendText(text, id);
    }

    /**
     * 发送一条文本消息
     * @param id 目标单号
     * @param text 目标文本内容
     */
    public static long sendText(final String id, final String text, long timeoutSeconds, OnActionListener actionListener) {
        // ImClient takes text before the target id, the reverse of this method's parameters.
        return ImClient.sendText(text, id, timeoutSeconds, actionListener);
    }

    /**
     * 发送一张图片
     * @param bitmap 目标图片
     * @param id 目标单号
     * @param timeoutSeconds 发送超时秒数，不大于0表示用默认
     * @param progressListener 进度回调函数
     */
    public static long sendBitmap(final Bitmap bitmap, final String id, long timeoutSeconds, OnActionProgressListener progressListener) {
        // Unlike sendText, the arguments go through in the same order.
        return ImClient.sendBitmap(bitmap, id, timeoutSeconds, progressListener);
    }

    /**
     * 设置文本消息接收回调函数。
     */
    public static void setOnReceiveListener(OnReceiveTextListener listener) {
        ImClient.setOnReceiveListener(listener);
        return;
    }

    /**
     * 设置连接状态变化监听的相关操作
     * @param listener 设置连接状态变化的回调路由
     */
    public static void setOnConnectionChangedListener(OnConnectionChangedListener listener) {
        ImClient.setOnConnectionChangedListener(listener);
        return;
    }

    /**
     * 设置图片消息接收回调函数。
     */
    public static void setOnReceiveBitmapListener(OnReceiveBitmapListener listener) {
        ImClient.setOnReceiveBitmapListener(listener);
        return;
    }
}
