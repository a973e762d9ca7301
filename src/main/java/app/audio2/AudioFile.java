package app.audio2;

import app.emoji.panel.EmoticonText;
import app.storage.CodecUtils;
import app.storage.JsonFileModel;
import app.storage.StorageInitializer;

/**
 * AudioFile is a data model.
 * AudioFile contains a byte[] data, which is stored as stream data in a local file.
 */
public final class AudioFile extends JsonFileModel {

    public byte[] data;

    // The local file name is derived from this name.
    public String fileName;

    public AudioFile() {
        super();
        // Stream data: the bytes are stored raw, not as JSON fields.
        mIsStreamData = true;
        setDirectory("IA", 0);
        setDecryptedDirectory("IMAudio", 0);
    }

    @Override
    public final boolean generateLocalFullPath() {
        if (fileName.length() == 0)
            return false;
        // The stored name is the MD5 hex of fileName; the readable name is fileName itself.
        mLocalFileName = CodecUtils.md5HexOfString(fileName);
        mDecryptedLocalFileName = fileName;
        return true;
    }

    /**
     * set data from the local file of fileName
     */
    @Override
    public final boolean readFromFile() {
        boolean result = false;

        // read data from local file
        if (generateLocalFullPath()) {
            String path = getLocalFullPath();
            if (StorageInitializer.exists(path)) {
                data = StorageInitializer.readBytes(path);
                // An existing but empty file counts as a failed read.
                if (data.length == 0) {
                    EmoticonText.logError();
                } else {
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
        } else {
            String path = getLocalFullPath();

            // An existing file is never overwritten; saving returns false then.
            if (!StorageInitializer.exists(path)) {
                if (data != null && data.length > 0) {
                    StorageInitializer.writeBytes(data, path);
                }
                // Returns true even when data is empty and nothing is written.
                result = true;
            }

        }
        return result;
    }

}
