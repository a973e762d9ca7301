/*
 * Fetches a user's avatar thumbnail at a requested size in three steps dispatched by runStep:
 * resolve the custom user id by name, request the user's base info, then read the main photo file
 * id from UserInfoManager. A cached thumbnail for that id and size is used directly. Otherwise an
 * ImageDownloader is started with width and height as kind and subKind, and its listeners report
 * back to this task. The resulting bitmap and bytes are left in public fields for the caller.
 */
package app.group.avatar;

import app.download.BaseAction;
import app.download2.ImageDownloader;
import app.im.bridge.RecordSendHandler;
import app.image.ImageCache;
import app.image.ThumbnailFile;
import app.user.UserInfoManager;
import am.b.a.user.GetUserInfo;

import android.graphics.Bitmap;
import android.util.Log;

public class GroupAvatarTask extends BaseAction {

    public String customUserId = "";
    private long uid;
    public int width;
    public int height;
    public Bitmap bitmap;
    public byte[] bytes;

    public GroupAvatarTask() {
        this.maxRetryCount = 3;
    }

    private void resolveUser() {
        this.resolveName(this.customUserId);
    }

    private void requestPhotoId() {
        // A zero uid from the name lookup fails the task before any request is sent.
        this.uid = UserInfoManager.getInstance().getIdByName(this.customUserId);
        if (this.uid == 0) {
            this.failWithSdkError();
            return;
        }
        GetUserInfo action = new GetUserInfo();
        action.addUid(this.uid);
        action.addProperty("baseinfo");
        action.jsonRecvCallback = new AvatarInfoSuccessCallback(this);
        action.resultCallback = new AvatarInfoErrorCallback(this);
        action.send();
    }

    private void loadThumbnail() {
        {
            String mainPhotoFileID = UserInfoManager.getInstance().getUserInfo(this.uid).getMainPhotoFileId();
            Log.e("IMSDK", mainPhotoFileID);
            System.out.println("mainPhotoFileID:" + mainPhotoFileID);
            // A user with no main photo finishes successfully with bitmap and bytes left null.
            if (mainPhotoFileID.length() == 0) {
                this.finishOk();
                return;
            }
            System.out.println("mainPhotoFileID:" + mainPhotoFileID);
            ThumbnailFile img = ImageCache.getInstance().getThumbnail(mainPhotoFileID, this.width, this.height);
            if (img.bitmap != null) {
                this.bitmap = img.bitmap;
                this.bytes = img.data;
                this.finishOk();
                System.out.println("mainPhotoFileID3:" + mainPhotoFileID);
                return;
            }
            ImageDownloader task = new ImageDownloader();
            task.fileId = mainPhotoFileID;
            task.kind = this.width;
            task.subKind = this.height;
            task.doneEndListener = new AvatarDownloadSuccessListener(this, task);
            task.progressListener = new AvatarDownloadProgressListener(this);
            task.failedListener = new AvatarDownloadFailureListener(this);
            task.begin();
        }
    }

    @Override
    public void runStep(int step) {
        switch(step) {
            case 1:
                this.resolveUser();
                break;
            case 2:
                this.requestPhotoId();
                break;
            case 3:
                this.loadThumbnail();
                break;
        }
    }

    @Override
    public void start() {
        if (!RecordSendHandler.checkUserId(this.customUserId)) {
            this.failWithSdkError();
            return;
        }
        // Both dimensions must be positive, since they size the thumbnail lookup and the download.
        if (this.width <= 0) {
            this.failWithSdkError();
            return;
        }
        if (this.height <= 0) {
            this.failWithSdkError();
        }
    }

}
