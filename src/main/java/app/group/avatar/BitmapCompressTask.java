/*
 * Compresses the avatar bitmap to JPEG off the main thread and hands the bytes back to the owning
 * AvatarUploadTask, which is failed on an empty result or resumed through retryNext otherwise.
 */
package app.group.avatar;

import app.emoji.panel.EmoticonText;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class BitmapCompressTask extends AsyncTask<Bitmap, Integer, byte[]> {

    private AvatarUploadTask owner;

    BitmapCompressTask(AvatarUploadTask task) {
        super();
        this.owner = task;
    }

    @Override
    protected byte[] doInBackground(Bitmap... bitmaps) {
        return BitmapCompressTask.compressJpeg(bitmaps);
    }

    @Override
    protected void onPostExecute(byte[] data) {
        super.onPostExecute(data);

        // Runs on the main thread after doInBackground, as AsyncTask defines.
        this.owner.data = data;
        if ((this.owner.data == null) || (this.owner.data.length == 0)) {
            this.owner.failWithSdkError();
        } else {
            this.owner.retryNext();
        }
    }

    private static byte[] compressJpeg(Bitmap... args) {
        // Only the first bitmap is used, at JPEG quality 50; extra arguments are ignored.
        Bitmap bitmap = args[0];
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, os);
        byte[] data = os.toByteArray();
        try {
            os.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            EmoticonText.logError();
        }
        return data;
    }

}
