/*
 * Cached text-file record: stored in IFT under the MD5 hex of fileId, with a decrypted copy named
 * fileId in IMFileText, and an empty id gets no path.
 */
package app.filecache;

import app.storage.CodecUtils;
import app.storage.JsonFileModel;

public final class LocalFileCacheEntry extends JsonFileModel {
    String fileId;
    String sourcePath;

    public LocalFileCacheEntry() {
        setDirectory("IFT", 0);
        setDecryptedDirectory("IMFileText", 0);
    }

    @Override
    public final boolean generateLocalFullPath() {
        if (fileId.length() == 0) {
            return false;
        }
        mLocalFileName = CodecUtils.md5HexOfString(fileId);
        mDecryptedLocalFileName = fileId;
        return true;
    }
}
