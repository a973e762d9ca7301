/*
 * Uploads a user avatar in three steps dispatched by runStep. Step 1 makes sure JPEG bytes exist,
 * compressing the bitmap on a background task when data is empty. Step 2 pushes the bytes through
 * a FileUploader whose listeners are built with this task. Step 3 writes fileKey under key "p"
 * into the session's JSON and sends it as user info. The bitmap, data and fileKey fields are
 * shared with those helpers and listeners; start only validates input, and onDone stores the final
 * bitmap and bytes in the image cache under fileKey.
 */
package app.group.avatar;

import app.download.BaseAction;
import app.download2.FileUploader;
import app.emoji.panel.EmoticonText;
import app.image.ImageCache;
import app.image.ImageFile;
import app.im.bridge.ImSessionManager;
import am.b.a.user.UserSetInfo;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

public class AvatarUploadTask extends BaseAction {

    public Bitmap bitmap;
    public byte[] data;
    public String fileKey;

    /**
     * Allows up to three retries and a 30-second timeout through fields inherited from BaseAction.
     */
    public AvatarUploadTask() {
        this.maxRetryCount = 3;
        this.timeoutSeconds = 30;
    }

    private void prepareData() {
        // Bytes already supplied by the caller skip compression; otherwise BitmapCompressTask
        // compresses the bitmap asynchronously and resumes or fails this task from its result.
        if ((this.data == null) || (this.data.length == 0)) {
            new BitmapCompressTask(this).execute(this.bitmap);
        } else {
            this.retryNext();
        }
    }

    private void uploadData() {
        FileUploader task = new FileUploader();
        task.buffer = this.data;
        task.doneEndListener = new UploadSuccessListener(this, task);
        task.progressListener = new UploadProgressListener(this, task);
        task.failedListener = new UploadFailureListener(this, task);
        task.begin();
    }

    private void commitPhotoKey() {
        // When the logged-in user differs from the task's session user, the task finishes
        // successfully without changing any profile.
        if (ImSessionManager.getInstance().getUserId() != this.getSessionUid()) {
            this.finishOk();
            return;
        }
        if (this.fileKey == null) {
            this.failWithSdkError();
            return;
        }
        if (this.fileKey.length() == 0) {
            this.failWithSdkError();
            return;
        }

        UserSetInfo info = new UserSetInfo();
        String baseJson = ImSessionManager.getInstance().getJsonData();
        JSONObject json = null;
        // Session JSON that cannot be parsed is replaced by an empty object, so the sent info then
        // carries only the photo key.
        try {
            json = new JSONObject(baseJson);
        } catch (JSONException ex) {
            json = new JSONObject();
        }
        try {
            json.put("p", this.fileKey);
        } catch (JSONException ex) {
            ex.printStackTrace();
            this.failWithSdkError();
            return;
        }
        System.out.println("upload mFileID: " + this.fileKey);
        info.baseInfo = json.toString();
        info.jsonRecvCallback = new AvatarSetSuccessCallback(this);
        info.resultCallback = new AvatarSetErrorCallback(this);
        info.send();
    }

    @Override
    public void runStep(int step) {
        switch(step) {
            case 1:
                this.prepareData();
                break;
            case 2:
                this.uploadData();
                break;
            case 3:
                this.commitPhotoKey();
                break;
        }
    }

    @Override
    public void start() {
        // Either a bitmap or non-empty ready bytes must be supplied.
        if ((this.bitmap == null) && ((this.data == null) || (this.data.length == 0))) {
            this.failWithSdkError();
            return;
        }
    }

    @Override
    public void onDone() {
        // Each missing piece only logs and skips caching; the task result is not changed here.
        if (this.bitmap == null) {
            EmoticonText.logError();
            return;
        }
        if (this.data == null) {
            EmoticonText.logError();
            return;
        }
        if (this.data.length == 0) {
            EmoticonText.logError();
            return;
        }
        ImageFile file = ImageCache.getInstance().getImageFile(this.fileKey);
        file.setBitmap(this.bitmap);
        file.data = this.data;
        file.saveFile();
    }

}
