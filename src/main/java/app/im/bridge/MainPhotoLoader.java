package app.im.bridge;

import app.group.avatar.GroupAvatarTask;
import app.group.avatar.GroupPhotoTask;
import app.user.UserInfo;
import app.user.UserInfoManager;
import app.image.ImageCache;

import android.graphics.Bitmap;

import imsdk.data.mainphoto.IMSDKMainPhoto;

public final class MainPhotoLoader {
    /**
     * Returns the request time in seconds even when validation fails; on failure only the listener
     * hears of it.
     */
    public static long requestThumbnail(final String s, final int width, final int height, final IMSDKMainPhoto.OnBitmapRequestProgressListener l) {
        final long n = System.currentTimeMillis() / 1000L;
        if (!RecordSendHandler.checkUserId(s)) {
            if (l != null) {
                l.onFailure(RecordSendHandler.getError());
            }
        } else {
            final GroupAvatarTask groupAvatarTask = new GroupAvatarTask();
            groupAvatarTask.customUserId = s;
            groupAvatarTask.width = width;
            groupAvatarTask.height = height;
            groupAvatarTask.failedListener = new BitmapFailureRelayB(l);
            groupAvatarTask.progressListener = new BitmapPercentProgressRelay(l);
            groupAvatarTask.doneEndListener = new BitmapResultRelay(l, groupAvatarTask);
            groupAvatarTask.begin();
        }
        return n;
    }

    /**
     * Same as the thumbnail request, with a timeout set for the full photo task.
     */
    public static long requestMainPhoto(final String s, final long n, final IMSDKMainPhoto.OnBitmapRequestProgressListener l) {
        final long n2 = System.currentTimeMillis() / 1000L;
        if (!RecordSendHandler.checkUserId(s)) {
            if (l != null) {
                l.onFailure(RecordSendHandler.getError());
            }
        } else {
            final GroupPhotoTask groupPhotoTask = new GroupPhotoTask();
            groupPhotoTask.customUserId = s;
            groupPhotoTask.failedListener = new BitmapFailureRelay(l);
            groupPhotoTask.progressListener = new BitmapProgressRelay(l);
            groupPhotoTask.doneEndListener = new BitmapSuccessRelay(l, groupPhotoTask);
            groupPhotoTask.timeoutSeconds = n;
            groupPhotoTask.begin();
        }
        return n2;
    }

    /**
     * Gives null if the name is invalid, unknown or has no stored page; it makes no request.
     */
    private static Bitmap loadCachedBitmap(final String s) {
        Bitmap bitmap = null;
        if (RecordSendHandler.checkUserId(s)) {
            final long idByName = UserInfoManager.getInstance().getIdByName(s);
            if (idByName != 0L) {
                final UserInfo userInfo = UserInfoManager.getInstance().getUserInfo(idByName);
                // An empty page string means no photo is stored, so the image cache is not read.
                if (userInfo.getMainPhotoFileId().length() != 0) {
                    bitmap = ImageCache.getInstance().getImageFile(userInfo.getMainPhotoFileId()).getBitmap();
                }
            }
        }
        return bitmap;
    }

    /**
     * Like the full bitmap lookup, but asks the cache for the given width and height.
     */
    private static Bitmap loadCachedThumbnail(final String s, final int n, final int n2) {
        Bitmap bitmap = null;
        if (RecordSendHandler.checkUserId(s)) {
            final long idByName = UserInfoManager.getInstance().getIdByName(s);
            if (idByName != 0L) {
                final UserInfo userInfo = UserInfoManager.getInstance().getUserInfo(idByName);
                if (userInfo.getMainPhotoFileId().length() != 0) {
                    bitmap = ImageCache.getInstance().getThumbnail(userInfo.getMainPhotoFileId(), n, n2).bitmap;
                }
            }
        }
        return bitmap;
    }
}
