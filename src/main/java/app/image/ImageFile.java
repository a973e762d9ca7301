/*
 * Holds one full-size image as JPEG bytes plus a Bitmap decoded from them, stored under the II
 * directory. generateLocalFullPath sets the on-disk names from name, and readFromFile and saveFile
 * both call it first. readFromFile fills data and bitmap together. saveFile writes data when
 * present and otherwise re-encodes the bitmap. ImageCache creates and caches these objects, and
 * ThumbnailFile scales from getBitmap.
 */
package app.image;

import app.emoji.panel.EmoticonText;
import app.storage.CodecUtils;
import app.storage.JsonFileModel;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ImageFile extends JsonFileModel {

    public String name = "";
    public byte[] data;

    private Bitmap bitmap;

    public ImageFile() {
        super();

        addDirectory("II");
        addDecryptedDirectory("IMImage");

        mIsStreamData = true;
    }

    /**
     * Decodes data on the first call and keeps the result, so later calls return the same Bitmap;
     * returns null while data is null or empty, or when decoding fails.
     */
    public final Bitmap getBitmap() {
        if (bitmap == null && data != null && data.length != 0) {
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        return bitmap;
    }

    public final void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public final boolean generateLocalFullPath() {
        if (name.length() == 0)
            return false;
        mLocalFileName = CodecUtils.md5HexOfString(name);
        mDecryptedLocalFileName = name + ".jpg";
        return true;
    }

    /**
     * Returns true only when the file exists and its bytes decode to a Bitmap; a file that does
     * not exist returns false without logging.
     */
    @Override
    public final boolean readFromFile() {
        boolean result = false;
        if (!generateLocalFullPath()) {
            EmoticonText.logError();
        } else if (isLocalFileExist()) {
            File file = new File(getLocalFullPath());
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                EmoticonText.logError();
                return result;
            }

            try {
                // The buffer is sized from fis.available() and filled by a single read call.
                this.data = new byte[fis.available()];
                fis.read(this.data);
                fis.close();
            } catch (IOException e) {
                return result;
            }

            if (this.data != null) {
                bitmap = BitmapFactory.decodeByteArray(this.data, 0, this.data.length);
                if (bitmap != null) {
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public final boolean saveFile() {
        boolean result = false;
        if (!generateLocalFullPath()) {
            EmoticonText.logError();
        } else if (data != null) {
            protectedWriteToFile(data, getLocalFullPath());
            result = true;
        } else if (bitmap == null) {
            EmoticonText.logError();
        } else {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(getLocalFullPath());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                EmoticonText.logError();
                return result;
            }

            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
            try {
                fos.flush();
                fos.close();
                result = true;
            } catch (IOException e) {
                e.printStackTrace();
                EmoticonText.logError();
            }
        }
        return result;
    }
}
