/*
 * Starts asynchronous avatar bitmap downloads for a user id. It relays their progress, failure and
 * result to the caller's OnBitmapRequestProgressListener through relay objects attached to a task
 * before begin() is called. An instance also serves as the failure listener of a RecordTask and
 * ends that task at most once.
 */
package app.im.bridge;

import app.im.bridge.AudioRecordManager.RecordTask;
import app.user.UserInfo;
import app.user.UserInfoManager;
import app.emoji.panel.EmoticonText;
import app.download.BaseAction.ActionFailedListener;
import app.group.avatar.GroupAvatarTask;
import app.group.avatar.GroupPhotoTask;
import app.image.ImageCache;

import android.graphics.Bitmap;

import imsdk.data.mainphoto.IMSDKMainPhoto;

public class PhotoLoader implements ActionFailedListener
{
	PhotoLoader(RecordTask taskin)
	{
		this.task = taskin;
	}

	private RecordTask task;


	public PhotoLoader()
	{
	}


	public static long startDownload(String userId, int widthin, int heightin, IMSDKMainPhoto.OnBitmapRequestProgressListener listener) {
		// The start time in whole seconds is returned whether or not the id is valid. An invalid
		// id fails the listener at once, and no task is started.
		long ret = System.currentTimeMillis()/1000;
		if(! RecordSendHandler.checkUserId(userId)) {
			if(listener!=null)
				listener.onFailure(RecordSendHandler.getError());
		} else {
			GroupAvatarTask task = new GroupAvatarTask();

			task.customUserId = userId;
			task.width = widthin;
			task.height = heightin;

			task.failedListener = new ThumbnailFailureRelay(listener);
			task.progressListener = new BitmapPercentProgressRelay(listener);
			task.doneEndListener = new BitmapResultRelay(listener, task);

			task.begin();
		}
		return ret;
	}

	/**
	 * Unlike startDownload, no width or height is set here, and the timeout is set after the
	 * relays but before begin().
	 */
	public static long startDownloadById(String userId, long timeoutSeconds, IMSDKMainPhoto.OnBitmapRequestProgressListener listener) {
		long ret = System.currentTimeMillis()/1000;
		if(! RecordSendHandler.checkUserId(userId)) {
			if(listener!=null)
				listener.onFailure(RecordSendHandler.getError());
		} else {
			GroupPhotoTask task = new GroupPhotoTask();

			task.customUserId = userId;

			task.failedListener = new BitmapFailureRelay(listener);
			task.progressListener = new BitmapProgressRelay(listener);
			task.doneEndListener = new BitmapSuccessRelay(listener, task);

			task.timeoutSeconds = timeoutSeconds;

			task.begin();
		}
		return ret;
	}

	
	/**
	 * Each step returns null on a miss: an invalid id, id 0 from the name lookup, or a user with
	 * no main photo file id. Otherwise the full bitmap comes from ImageCache.
	 */
	private static Bitmap loadBitmap(String userId) {
		if(! RecordSendHandler.checkUserId(userId)) {
			return null;
		}

		long id = UserInfoManager.getInstance().getIdByName(userId);
		if(id==0) {
			return null;
		}
		UserInfo uinfo = UserInfoManager.getInstance().getUserInfo(id);

		if(uinfo.getMainPhotoFileId().length() == 0) {
			return null;
		}
		return (ImageCache.getInstance().getImageFile(uinfo.getMainPhotoFileId()).getBitmap());
	}

	
	/**
	 * Follows the same chain as loadBitmap, but asks ImageCache for a thumbnail of the given width
	 * and height.
	 */
	private static Bitmap loadScaledBitmap(String userId, int width, int height) {
		if(! RecordSendHandler.checkUserId(userId)) {
			return null;
		}

		long id = UserInfoManager.getInstance().getIdByName(userId);
		if(id==0) {
			return null;
		}
		UserInfo uinfo = UserInfoManager.getInstance().getUserInfo(id);

		if(uinfo.getMainPhotoFileId().length() == 0) {
			return null;
		}
		return ImageCache.getInstance().getThumbnail(uinfo.getMainPhotoFileId(), width, height).bitmap;
	}

	/**
	 * Acts only while the task is sending and not yet finished. It then marks the task finished,
	 * so a later success or failure callback is logged instead of reaching the listener twice.
	 */
	@Override
	public final void onActionFailed(String error)
	{
		if(task.finished)
		{
			EmoticonText.logError();
			return;
		}
		else if(! task.sending)
		{
			EmoticonText.logError();
			return;
		}
		else
		{
			task.sending = false;
			task.finished = true;
			if(task.listener != null)
				task.listener.onSendFailure(error);
		}
	}
}
