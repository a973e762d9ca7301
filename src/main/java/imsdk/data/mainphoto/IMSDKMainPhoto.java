package imsdk.data.mainphoto;

import app.im.bridge.MainPhotoLoader;
import app.im.bridge.RecordSendHandler;
import app.user.UserInfo;
import app.user.UserInfoManager;
import app.image.ImageCache;

import android.graphics.Bitmap;

/**
 * @ingroup main_photo
 * 对主头像进行操作的API类。
 */
public final class IMSDKMainPhoto
{
    /**
     * 查询用户主头像进度回调接口。
     */
    public interface OnBitmapRequestProgressListener {
        /**
         * 查询用户主头像进度回调函数。
         * @param [in] progress 查询用户主头像的进度。
         */
        void onProgress(double progress);
        /**
         * 查询用户主头像成功的回调。
         * @param [in] sourceBitmap 以Bitmap的形式获取的主头像。
         * @param [in] bytes 以byte数组的形式获取的主头像。
         */
        void onSuccess(Bitmap sourceBitmap, byte[] bytes);
        /**
         * 查询用户主头像失败的回调。
         * @param [in] error 获取主头像失败的错误信息。
         */
        void onFailure(String error);
    }

    /**
     * 查询用户主头像的API。
     *
     * 根据customUserID查询用户的主头像，并且以回调的形式返回。
     * @param [in] customUserID 需要查看的用户的customUserID。
     * @param [in] maxWidth 主头像的最大宽度值。
     * @param [in] maxHeight 主头像的最大高度值。
     * @param [in] onBitmapRequestProgressListener 查询主头像进度相关回调。
     * @return 请求标识。
     */
    public static long request(String customUserID, int maxWidth, int maxHeight, OnBitmapRequestProgressListener onBitmapRequestProgressListener)
    {
        // Returns the request identifier from MainPhotoRequester; the bitmap itself arrives only
        // through the listener callbacks.
        return MainPhotoLoader.requestThumbnail(customUserID, maxWidth, maxHeight, onBitmapRequestProgressListener);
    }

    /**
     * 以customUserID和请求时间查询用户主头像的API。
     *
     * 根据customUserID和请求时间查询用户的主头像，并且以回调的形式返回。
     * @param [in] customUserID 需要查看的用户的customUserID。
     * @param [in] requestTime 请求时间。
     * @param [in] onBitmapRequestProgressListener 查询主头像进度相关回调。
     * @return 请求标识。
     */
    public static long request(String customUserID, long requestTime, OnBitmapRequestProgressListener onBitmapRequestProgressListener)
    {
        // The same as the size-limited overload, but for the full-size photo; requestTime is used
        // as the timeout in seconds.
        return MainPhotoLoader.requestMainPhoto(customUserID, requestTime, onBitmapRequestProgressListener);
    }

    /**
     * 从本地缓存中查询用户主头像的API。
     *
     * 根据customUserID，查询本地缓存中用户的主头像，并且返回查询到的主头像，如果查询不到，返回null。
     *
     * @param [in] customUserID 需要查看的用户的customUserID。
     * @return 查询到的对应用户的主头像。
     */
    public static Bitmap getLocalData(String customUserID){

        // Stays null whenever any check below fails, so callers get null both for an unknown user
        // and for a user without a cached photo.
        Bitmap result = null;

        // An invalid customUserID returns null at once, without touching UserInfoManager or the
        // cache.
        if (RecordSendHandler.checkUserId(customUserID)) {
            long userId = UserInfoManager.getInstance().getIdByName(customUserID);
            // A uid of 0 means no local user is mapped to this customUserID, so there is nothing
            // to look up.
            if (userId != 0) {
                UserInfo userInfo = UserInfoManager.getInstance().getUserInfo(userId);
                // An empty file id means the user has no main photo on record; the cache is never
                // asked to load an empty key.
                if (userInfo.getMainPhotoFileId().length() != 0) {
                    // Reads the bitmap through getBitmap(), while the size-limited overload reads
                    // the bitmap field directly.
                    result = ImageCache.getInstance().getImageFile(userInfo.getMainPhotoFileId()).getBitmap();
                }
            }
        }

        return result;
    }

    /**
     * 从本地缓存中查询用户主头像的API。
     *
     * 根据customUserID，查询本地缓存中用户的主头像，并且返回查询到的主头像，如果查询不到，返回null。
     *
     * @param [in] customUserID 需要查看的用户的customUserID。
     * @param [in] maxWidth 主头像最大的宽度值。
     * @param [in] maxHeight 主头像最大的高度值。
     * @return 查询到的对应用户的主头像。
     */
    public static Bitmap getLocalData(String customUserID, int maxWidth, int maxHeight){

        Bitmap result = null;

        if (RecordSendHandler.checkUserId(customUserID)) {
            long userId = UserInfoManager.getInstance().getIdByName(customUserID);
            if (userId != 0) {
                UserInfo userInfo = UserInfoManager.getInstance().getUserInfo(userId);
                if (userInfo.getMainPhotoFileId().length() != 0) {
                    // The cache load gets maxWidth and maxHeight, so the result may differ from
                    // the full-size bitmap returned by the overload above.
                    result = ImageCache.getInstance().getThumbnail(userInfo.getMainPhotoFileId(), maxWidth, maxHeight).bitmap;
                }
            }
        }

        return result;
    }
}
