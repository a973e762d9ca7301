package app.image;

import app.emoji.panel.EmoticonText;
import app.im.bridge.RecordSendHandler;
import app.storage.JsonFileModel;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

/**
 * ImageCache is responsible for provide bitmap(like avator, image and thumbnail) and save changes to local.
 * Each time the ImageCache create a new file, it will be added to HashMap immediately.
 */
public final class ImageCache {

    private static volatile ImageCache instance = null;

    /**
     * Holds both ImageFile and ThumbnailFile; thumbnails use "name_w_h" keys so they don't collide
     * with image names.
     */
    private HashMap<String, JsonFileModel> cache = new HashMap<String, JsonFileModel>();

    private ImageCache() {
    }

    /**
     * get instance, if instance has not been initialized, construct a new one.
     *
     * @return
     */
    public static ImageCache getInstance() {
        // double-check locking, instead of just use synchronized directly
        if (instance == null) {
            synchronized (ImageCache.class) {
                if (instance == null) {
                    instance = new ImageCache();
                }
            }
        }
        return instance;
    }

    public final ImageFile saveBitmap(Bitmap bitmap) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
        byte[] data = bos.toByteArray();

        final ImageFile imageFile = new ImageFile(); // ImageFile with auto-generated file name

        // Takes the first of "0".."99999" with no file on disk and no cache entry; if all are
        // taken, the last tried name is reused.
        for (int i = 0; i < 100000; i++) {
            imageFile.name = i + "";
            if (!imageFile.isLocalFileExist() && !cache.containsKey(imageFile.name))
                break;
        }

        imageFile.setBitmap(bitmap);
        imageFile.data = data;
        // Cached in memory only; the caller must call saveFile to write it.
        cache.put(imageFile.name, imageFile);

        return imageFile;
    }

    public final ImageFile getImageFile(String fileName) {
        ImageFile imageFile;
        // The name must pass checkFileId, otherwise null is returned.
        if (!RecordSendHandler.checkFileId(fileName)) {
            EmoticonText.logError();
            imageFile = null;
        } else {
            // The cast runs before the instanceof check, so a thumbnail under this key throws
            // ClassCastException first.
            imageFile = (ImageFile) cache.get(fileName);

            // Null also covers a key renamed away, which is then reloaded from disk.
            if (imageFile != null) {
                if (!(imageFile instanceof ImageFile)) {
                    EmoticonText.logError();
                    imageFile = null;
                }
            } else {
                imageFile = new ImageFile();
                imageFile.name = fileName;
                // Cached even when reading fails, so a missing file is not retried.
                imageFile.readFromFile();
                cache.put(fileName, imageFile);
            }
        }

        return imageFile;
    }

    public final ThumbnailFile getThumbnail(String fileName, int width, int height) {
        ThumbnailFile thumbnail;
        if (fileName.length() == 0) {
            EmoticonText.logError();
            thumbnail = null;
        } else if (width == 0) {
            EmoticonText.logError();
            thumbnail = null;
        } else if (height == 0) {
            EmoticonText.logError();
            thumbnail = null;
        } else {
            String key = fileName + "_" + width + "_" + height;

            // The cast runs before the instanceof check, so a wrong type throws first.
            thumbnail = (ThumbnailFile) cache.get(key);

            if (thumbnail != null) {
                if (!(thumbnail instanceof ThumbnailFile)) {
                    EmoticonText.logError();
                    thumbnail = null;
                }
            } else {
                thumbnail = new ThumbnailFile();
                thumbnail.name = fileName;
                thumbnail.width = width;
                thumbnail.height = height;
                // Reading may build and save the thumbnail from the full image or a larger one.
                thumbnail.readFromFile();
                cache.put(key, thumbnail);
            }
        }

        return thumbnail;
    }

    /**
     * rename the old file name to the new file name,
     * then update the cache list.
     */
    public final void renameImage(String oldFileName, String newFileName) {
        if (!RecordSendHandler.checkFileId(newFileName)) {
            EmoticonText.logError();
        } else {
            if (oldFileName == null || oldFileName.length() == 0) {
                EmoticonText.logError();
            } else {
                ImageFile imgFile = this.getImageFile(oldFileName);
                if (imgFile == null) {
                    EmoticonText.logError();
                } else {
                    // Only an image already on disk is renamed.
                    if (!imgFile.isLocalFileExist()) {
                        EmoticonText.logError();
                    } else {
                        // Only the cache key and name change; the file on disk keeps its old name.
                        cache.put(oldFileName, null);
                        imgFile.name = newFileName;
                        cache.put(newFileName, imgFile);
                    }
                }
            }
        }

    }
}
