/*
 * Static helpers over java.io: init creates the folder through EmoticonText.ensureDirectory,
 * exists is true only for a regular file, and the read and write calls log an IOException and
 * return instead of throwing.
 */
package app.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import app.emoji.panel.EmoticonText;

/**
 * Sets up the library's storage folder and reads and writes whole files in it.
 */
public final class StorageInitializer {

	private StorageInitializer() {
	}

	public static void init(String path) {
		EmoticonText.ensureDirectory(path);
	}

	public static boolean exists(String path) {
		return new File(path).isFile();
	}

	public static byte[] readBytes(String path) {
		File file = new File(path);
		// The buffer is sized once from the file's length; since read() may return fewer bytes,
		// the loop keeps filling until the buffer is full or the stream ends early.
		byte[] data = new byte[(int) file.length()];
		try (FileInputStream in = new FileInputStream(file)) {
			int read = 0;
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
		} catch (IOException e) {
			EmoticonText.logError();
			// A failed read, including a missing file, gives an empty array, not null.
			return new byte[0];
		}
		return data;
	}

	public static void writeBytes(byte[] data, String path) {
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(data);
		} catch (IOException e) {
			EmoticonText.logError();
		}
	}
}
