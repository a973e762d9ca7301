/*
 * Reports fixed SDK version values, forwards the app key to IMMyself and the last error to
 * RecordSendHandler, and declares two callback interfaces shared by SDK users.
 */
package imsdk.data;

import app.im.bridge.RecordSendHandler;

public final class IMSDK {

    /**
     * 获取SDK版本号
     */
    public static String getVersionNumber(){
        // The number, id and name are hard-coded separately here, so a version change must update
        // all three.
        return "1.2.3";
    }

    /**
     * 获取SDK版本ID
     */
    public static int getVersionID() {
        return 10;
    }

    /**
     * 获取SDK自定义版本名
     */
    public static String getVersionName() {
        return "自动登录";
    }

    /**
     * 获取APPKEY
     */
    public static String getAppKey(){
        return IMMyself.getAppKey();
    }

    /**
     * 获得上一次调用IMSDK时,发生的错误信息
     */
    public static String getLastError(){
        return RecordSendHandler.getError();
    }

    public interface OnActionProgressListener
    {
        /**
         * 成功回调函数
         */
        void onSuccess();
        /**
         * 失败回调函数
         */
        void onFailure(String key);

        /**
         * 进度回调函数
         */
        void onProgress(double progress);
    }

    /**
     * Has a single no-argument callback, so listeners must fetch the changed data themselves.
     */
    public interface OnDataChangedListener
    {
        void onDataChanged();
    }

}
