/*
 * Steps run through runStep share the uid field. Step 2 keeps a uid found on an earlier run and
 * only asks UserInfoManager when it is still zero, and step 3 re-checks it before reading the main
 * photo file id. Images come from ImageCache as full-size ImageFile entries. On a miss, an
 * ImageDownloader with only fileId set is started and its listeners report back to this task;
 * results stay in the public bitmap and bytes fields.
 */
package app.group.avatar;

import app.download.BaseAction;
import app.download2.ImageDownloader;
import app.im.bridge.RecordSendHandler;
import app.image.ImageCache;
import app.image.ImageFile;
import app.user.UserInfoManager;

import android.graphics.Bitmap;

/**
 * Loads the full-size group photo: resolves the user id to a uid, fetches base info, then takes the
 * image from cache or downloads it.
 */
public class GroupPhotoTask extends BaseAction {

    public String customUserId = "";
    private long uid = 0;
    public Bitmap bitmap = null;
    public byte[] bytes = null;

    public GroupPhotoTask() {
        this.maxRetryCount = 3;
    }

    private void resolveUser() {
        this.resolveName(this.customUserId);
    }

    private void requestPhotoId() {
        // Reusing a non-zero uid avoids another name lookup when this step runs again.
        if(this.uid == 0){
            this.uid = UserInfoManager.getInstance().getIdByName(this.customUserId);
        }
        if (this.uid == 0) {
            this.failWithSdkError();
            return;
        }
        this.requestBaseInfo(this.uid);
    }

    private void loadPhoto() {
        {
            if (this.uid == 0) {
                this.failWithSdkError();
                return;
            }
        }

        {
            String mainPhotoFileID = UserInfoManager.getInstance().getUserInfo(this.uid).getMainPhotoFileId();
            System.out.println("mainPhotoFileID:" + mainPhotoFileID);
            // An empty photo id is a success with no image, leaving bitmap and bytes null.
            if (mainPhotoFileID.length() == 0) {
                this.finishOk();
                return;
            }
            ImageFile img = ImageCache.getInstance().getImageFile(mainPhotoFileID);
            // A cache hit copies the bitmap and stored bytes and finishes without downloading.
            if (img.getBitmap() != null) {
                this.bitmap = img.getBitmap();
                this.bytes = img.data;
                this.finishOk();
                return;
            }
            
            ImageDownloader task = new ImageDownloader();
            task.doneEndListener = new PhotoDownloadSuccessListener(this, task);
            task.progressListener = new PhotoDownloadProgressListener(this);
            task.failedListener = new PhotoDownloadFailureListener(this, task);
            task.fileId = mainPhotoFileID;
            task.begin();
        }
    }

    @Override
    public void onPrepare() {

    }

    @Override
    public void runStep(int step) {
        switch (step) {
        case 1:
            resolveUser();
            break;
        case 2:
            requestPhotoId();
            break;
        case 3:
            loadPhoto();
            break;
        }
    }

    @Override
    public void onFailed(String message) {

    }

    @Override
    public void start() {
        if (!RecordSendHandler.checkUserId(this.customUserId)) {
            this.failWithSdkError();
        }
    }

    @Override
    public void onDone() {

    }

}
