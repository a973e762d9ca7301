/*
 * Provides a width-by-height JPEG thumbnail of a named image, shared with ImageFile's II
 * directory. readFromFile loads the thumbnail from disk if present; otherwise it scales the full
 * image from ImageCache, or else a larger recorded thumbnail, and saves the result. saveFile
 * writes the bytes, then adds "width_height" to a per-name ThumbInfo index, which tells
 * readFromFile which larger sizes exist to scale from. name, width and height must be set before
 * either call, since generateLocalFullPath builds both file names from them.
 */
package app.image;

import app.emoji.panel.EmoticonText;
import app.storage.CodecUtils;
import app.storage.JsonFileModel;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public final class ThumbnailFile extends JsonFileModel {

    public String name = "";
    public int width, height;
    public byte[] data;
    public Bitmap bitmap;

    public ThumbnailFile() {
        super();

        addDirectory("II");
        addDecryptedDirectory("IMImage");
    }

    @Override
    public final boolean generateLocalFullPath() {
        if (name.length() == 0)
            return false;
        // A zero width or height logs and returns false, while an empty name returns false
        // silently; either way no file name is set.
        if (width == 0) {
            EmoticonText.logError();
        } else if (height == 0) {
            EmoticonText.logError();
        } else {
            // Suffixing the size lets several thumbnails of one image coexist: name "7" at 64x48
            // gives the hash plus "_64_48" and the decrypted name "7_64_48.jpg".
            mLocalFileName = CodecUtils.md5HexOfString(name) + "_" + width + "_" + height;
            mDecryptedLocalFileName = name + "_" + width + "_" + height + ".jpg";
            return true;
        }
        return false;
    }

    @Override
    public final boolean readFromFile() {
        boolean result = false;
        // Invalid path fields return false without touching disk or the cache.
        if (!generateLocalFullPath()) {
            return result;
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
                // The buffer is sized from fis.available() and filled with one read; success
                // requires the bytes to decode to a Bitmap.
                data = new byte[fis.available()];
                fis.read(data);
                fis.close();

            } catch (IOException e) {
                EmoticonText.logError();
                return result;
            }

            if (data == null) {
                EmoticonText.logError();
            } else {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap == null) {
                    EmoticonText.logError();
                } else {
                    result = true;
                }
            }
        } else { // if this thumbnail do not exist on the disk, create it.
            // ImageCache may itself read the full image from disk here, and returns null when
            // checkFileId rejects name, which sends control to the index-based branch below.
            ImageFile imageFile = ImageCache.getInstance().getImageFile(name);

            if (imageFile != null && imageFile.getBitmap() != null) {
                // Both the decoded bitmap and the raw bytes of the source are required; missing
                // bytes log and return false.
                if (imageFile.data == null) {
                    EmoticonText.logError();
                    return result;
                }

                // With filtering off, the image is stretched to exactly width by height, so the
                // aspect ratio is not kept.
                bitmap = Bitmap.createScaledBitmap(imageFile.getBitmap(), width, height, false);
                if (bitmap == null) {
                    EmoticonText.logError();
                    return result;
                }


                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // The scaled bitmap is re-encoded at JPEG quality 50 so that data holds the bytes
                // saveFile writes; if compression fails, the stream is closed and result stays
                // false.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos)) {
                    EmoticonText.logError();
                    try {
                        bos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        EmoticonText.logError();
                        return result;
                    }
                } else {
                    data = bos.toByteArray();

                    try {
                        bos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        EmoticonText.logError();
                        return result;
                    }

                    // saveFile writes the JPEG bytes; what it returns is ignored and result is true
                    // regardless.
                    saveFile();
                    result = true;
                }
            } else {
                ThumbInfo ti = new ThumbInfo();
                ti.name = name;
                // A missing or unreadable index means no larger size is known, so the call returns
                // false.
                if (!ti.readFromFile()) {
                    return result;
                }

                // Picks the first key, in HashMap iteration order, whose width and height are both
                // at least the requested ones; this is not necessarily the smallest such key. With
                // entries "100_100" and "200_150" and a request of 120x120, "100_100" fails and is
                // reset to 0, then "200_150" matches. Integer.parseInt throws on a non-numeric
                // part, and this code does not catch it.
                if (ti.entries.keySet().size() != 0) {
                    int biggerThumbnailWidth = 0;
                    int biggerThumbnailHeight = 0;
                    for (String key : ti.entries.keySet()) {
                        String xy[] = key.split("_");
                        if (!(xy.length == 2)) {
                            EmoticonText.logError();
                            return result;
                        }
                        biggerThumbnailWidth = Integer.parseInt(xy[0]);
                        biggerThumbnailHeight = Integer.parseInt(xy[1]);
                        if (biggerThumbnailWidth >= width && biggerThumbnailHeight >= height)
                            break;
                        // no bigger thumbnail found yet
                        biggerThumbnailWidth = 0;
                        biggerThumbnailHeight = 0;
                    } // get biggerThumbnailWidth & biggerThumbnailHeight

                    // No larger thumbnail: nothing is produced and result stays false.
                    if (biggerThumbnailWidth == 0) {

                    } else if (biggerThumbnailWidth == width && biggerThumbnailHeight == height) {
                        // An exact match means the index lists this size even though its file was
                        // not found above, so the call logs and returns false.
                        EmoticonText.logError();
                    } else {
                        // Going through ImageCache reuses the cached larger thumbnail, or runs its
                        // own readFromFile, which may recurse into this same scaling logic for
                        // that size.
                        ThumbnailFile biggerThumbnail = ImageCache.getInstance().getThumbnail(name, biggerThumbnailWidth, biggerThumbnailHeight);

                        if (biggerThumbnail.bitmap == null) {
                            EmoticonText.logError();
                        } else {
                            // The larger thumbnail is scaled down to the requested size, then
                            // encoded and saved exactly as in the full-image branch.
                            bitmap = Bitmap.createScaledBitmap(biggerThumbnail.bitmap, width, height, false);

                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos)) {
                                EmoticonText.logError();
                                try {
                                    bos.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    EmoticonText.logError();
                                }
                                return result;
                            } else {
                                data = bos.toByteArray();

                                try {
                                    bos.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    EmoticonText.logError();
                                    return result;
                                }

                                saveFile();
                                result = true;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public final boolean saveFile() {
        boolean result = false;
        // After the bytes are written, the result comes from saving the index, not from the image
        // write.
        if (!generateLocalFullPath()) {
            EmoticonText.logError();
        } else if (data != null) {
            protectedWriteToFile(data, getLocalFullPath());
            ThumbInfo ti = new ThumbInfo();
            ti.name = name;
            // Reading the existing index before adding this size keeps the sizes already recorded,
            // so the save does not replace them with one entry.
            ti.readFromFile();
            ti.entries.put(width + "_" + height, true);
            result = ti.saveFile();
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

            // Without data, the bitmap is written directly at JPEG quality 50, and the size is
            // recorded only if flushing and closing succeed.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
            try {
                fos.flush();
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
                EmoticonText.logError();
                return result;
            }

            ThumbInfo ti = new ThumbInfo();
            ti.name = name;
            ti.readFromFile();

            String key = width + "_" + height;

            ti.entries.put(key, true);
            result = ti.saveFile();
        }
        return result;
    }

    /**
     * Index of the thumbnail sizes saved for one image name, keyed "width_height" with the value
     * true, and stored alongside the thumbnails through the inherited readFromFile and saveFile.
     */
    static final class ThumbInfo extends JsonFileModel {

        public ThumbInfo() {
            super();

            addDirectory("II");
            addDecryptedDirectory("IMImage");
        }

        private String name = "";
        private HashMap<String, Boolean> entries = new HashMap<String, Boolean>();

        @Override
        public final boolean generateLocalFullPath() {
            if (name.length() == 0)
                return false;

            // The "_ti" suffix keeps the index file apart from the image file (the bare hash) and
            // the thumbnail files (hash plus "_w_h") in the same directory.
            mLocalFileName = CodecUtils.md5HexOfString(name) + "_ti";
            mDecryptedLocalFileName = name + "thumbinfo.txt";
            return true;
        }
    }
}
