/*
 * Starts asynchronous fetches of a user's main photo, either full size or as a thumbnail of a
 * given width and height. Relay objects pass failure, progress and the finished bitmap to the
 * caller's listener. Both request methods check the custom user id first; on a bad id they report
 * RecordSendHandler.getError() and start no task. The two private helpers read a photo already
 * held in ImageCache for a known user, and return null when the id is invalid, unknown or has no
 * photo file id.
 */
package app.im.bridge;

import app.group.avatar.GroupAvatarTask;
import app.group.avatar.GroupPhotoTask;
import app.user.UserInfo;
import app.user.UserInfoManager;
import app.image.ImageCache;

import android.graphics.Bitmap;

import imsdk.data.mainphoto.IMSDKMainPhoto;

public final class MainPhotoLoader {
    public static long requestThumbnail(final String customUserId, final int width, final int height, final IMSDKMainPhoto.OnBitmapRequestProgressListener listener) {
        // The call time in whole seconds is returned whether or not a task started; for example,
        // 12,345 ms gives 12.
        final long requestTime = System.currentTimeMillis() / 1000L;
        if (!RecordSendHandler.checkUserId(customUserId)) {
            if (listener != null) {
                listener.onFailure(RecordSendHandler.getError());
            }
        } else {
            final GroupAvatarTask groupAvatarTask = new GroupAvatarTask();
            groupAvatarTask.customUserId = customUserId;
            groupAvatarTask.width = width;
            groupAvatarTask.height = height;
            groupAvatarTask.failedListener = new ThumbnailFailureRelay(listener);
            groupAvatarTask.progressListener = new BitmapPercentProgressRelay(listener);
            // The done relay receives both the listener and the task itself.
            groupAvatarTask.doneEndListener = new BitmapResultRelay(listener, groupAvatarTask);
            groupAvatarTask.begin();
        }
        return requestTime;
    }

    public static long requestMainPhoto(final String customUserId, final long timeoutSeconds, final IMSDKMainPhoto.OnBitmapRequestProgressListener listener) {
        final long requestTime = System.currentTimeMillis() / 1000L;
        if (!RecordSendHandler.checkUserId(customUserId)) {
            if (listener != null) {
                listener.onFailure(RecordSendHandler.getError());
            }
        } else {
            final GroupPhotoTask groupPhotoTask = new GroupPhotoTask();
            groupPhotoTask.customUserId = customUserId;
            groupPhotoTask.failedListener = new BitmapFailureRelay(listener);
            groupPhotoTask.progressListener = new BitmapProgressRelay(listener);
            groupPhotoTask.doneEndListener = new BitmapSuccessRelay(listener, groupPhotoTask);
            // Only the full photo request carries a timeout; the thumbnail request sets none.
            groupPhotoTask.timeoutSeconds = timeoutSeconds;
            groupPhotoTask.begin();
        }
        return requestTime;
    }

    private static Bitmap loadCachedBitmap(final String customUserId) {
        Bitmap bitmap = null;
        if (RecordSendHandler.checkUserId(customUserId)) {
            final long idByName = UserInfoManager.getInstance().getIdByName(customUserId);
            // An id of 0 is treated as no known user, so no further lookup follows.
            if (idByName != 0L) {
                final UserInfo userInfo = UserInfoManager.getInstance().getUserInfo(idByName);
                // An empty main photo file id skips the cache, and null is returned.
                if (userInfo.getMainPhotoFileId().length() != 0) {
                    bitmap = ImageCache.getInstance().getImageFile(userInfo.getMainPhotoFileId()).getBitmap();
                }
            }
        }
        return bitmap;
    }

    private static Bitmap loadCachedThumbnail(final String customUserId, final int width, final int height) {
        Bitmap bitmap = null;
        if (RecordSendHandler.checkUserId(customUserId)) {
            final long idByName = UserInfoManager.getInstance().getIdByName(customUserId);
            if (idByName != 0L) {
                final UserInfo userInfo = UserInfoManager.getInstance().getUserInfo(idByName);
                if (userInfo.getMainPhotoFileId().length() != 0) {
                    bitmap = ImageCache.getInstance().getThumbnail(userInfo.getMainPhotoFileId(), width, height).bitmap;
                }
            }
        }
        return bitmap;
    }
}
