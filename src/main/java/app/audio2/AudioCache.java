package app.audio2;

import app.emoji.panel.EmoticonText;

import java.util.HashMap;

/**
 * AudioCache is responsible for provide audio data and manage audio data.
 * AudioCache should provide AudioFile.
 */
public final class AudioCache {

    private static volatile AudioCache instance;

    private HashMap<String, AudioFile> files = new HashMap<>();

    private AudioCache() {
    }

    /**
     * get instance, if instance has not been initialized, construct a new one.
     *
     * @return
     */
    public static AudioCache getInstance() {
        // double-check locking
        if (instance == null) {
            synchronized (AudioCache.class) {
                if (instance == null) {
                    instance = new AudioCache();
                }
            }
        }
        return instance;
    }

    public final AudioFile getAudioFile(String name) {
        // A renamed entry leaves a null value under its old key, which reaches the else branch and
        // reloads from disk.
        AudioFile audio = files.get(name);
        if (audio != null) {
            if (!(audio instanceof AudioFile)) {
                EmoticonText.logError();
                audio = null;
            }
        } else {
            audio = new AudioFile();
            audio.fileName = name;
            audio.readFromFile();
            files.put(name, audio);
        }

        return audio;
    }

    /**
     * find out a new file name without duplication,
     * create AudioFile according file name
     * save to files
     *
     * @param data
     * @return
     */
    public final AudioFile createAudioFile(byte[] data) {
        final AudioFile audioFile = new AudioFile(); // AudioFile with auto-generated file name

        // Tries "0", "1", ... and stops at the first name with no file on disk and no cache entry.
        for (int i = 0; i < 100000000; i++) {
            audioFile.fileName = i + "";
            if (!audioFile.isLocalFileExist() && !files.containsKey(audioFile.fileName))
                break;
        }

        // Only a free name is cached; if all candidates exist, the last tried name is returned
        // uncached.
        if (!audioFile.isLocalFileExist()) {
            audioFile.data = data;
            files.put(audioFile.fileName, audioFile);
        }

        return audioFile;
    }

    /**
     * rename the old file name to the new file name,
     * then update the files list.
     * @param oldFileName
     * @param newFileName
     */
    public final void renameFile(String oldFileName, String newFileName) {
        AudioFile audioFile = files.get(oldFileName);
        if (audioFile != null) {
            // The old key is mapped to null instead of removed; only the in-memory map changes,
            // not the file on disk.
            files.put(oldFileName, null);
            files.put(newFileName, audioFile);
        }
    }


}
