package app.emoji.panel;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Splits a GIF into its frames. Each image block is cut out, together with the header, the global
 * colour table and its control extension, into a one-frame GIF that BitmapFactory decodes; frames
 * are drawn over the previous one, as GIFs that redraw only a part expect.
 */
final class GifDecoder {

	private boolean singleFrame;
	private final ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
	private final ArrayList<Integer> delays = new ArrayList<Integer>();
	private int current;

	/** Only the first frame is decoded. */
	void setSingleFrame(boolean singleFrame) {
		this.singleFrame = singleFrame;
	}

	/** 0 when at least one frame was decoded; 1 for a stream that is not a GIF, 2 for no stream. */
	int read(InputStream in) {
		if (in == null) {
			return 2;
		}
		byte[] data;
		try {
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads to end of stream (-1). The whole file is held in memory.
			for (int n; (n = in.read(buffer)) > 0;) {
				all.write(buffer, 0, n);
			}
			in.close();
			data = all.toByteArray();
		} catch (IOException e) {
			return 2;
		}
		// 13 bytes covers the 6-byte signature plus the 7-byte screen descriptor. Only "GIF" is
		// checked, not the version.
		if (data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
			return 1;
		}
		// Little-endian: bytes 0x40 0x01 give 320.
		int width = (data[6] & 0xff) | (data[7] & 0xff) << 8;
		int height = (data[8] & 0xff) | (data[9] & 0xff) << 8;
		// The first block follows the header and the global colour table.
		int pos = 13 + colourTableSize(data[10]);
		int headLength = pos;
		int control = -1;
		try {
			// 0x3B is the trailer. In single-frame mode, reading stops after the first frame.
			while (data[pos] != 0x3B && !(singleFrame && frames.size() > 0)) {
				if (data[pos] == 0x21) {
					// 0xF9 is a graphic control extension. Only the last one before an image
					// applies to it.
					if ((data[pos + 1] & 0xff) == 0xF9) {
						control = pos;
					}
					// Skips the 0x21 introducer and the label byte, then the sub-blocks.
					pos = skipBlocks(data, pos + 2);
				} else if (data[pos] == 0x2C) {
					int start = pos;
					// 10 descriptor bytes plus the LZW code-size byte make 11. Byte 9 holds the
					// local table flags.
					pos = skipBlocks(data, pos + 11 + colourTableSize(data[pos + 9]));
					ByteArrayOutputStream one = new ByteArrayOutputStream();
					one.write(data, 0, headLength);
					if (control >= 0) {
						// A graphic control extension is always 8 bytes, including its terminator.
						one.write(data, control, 8);
					}
					one.write(data, start, pos - start);
					// With the trailer appended, each cut is a complete one-frame GIF.
					one.write(0x3B);
					Bitmap image = BitmapFactory.decodeByteArray(one.toByteArray(), 0, one.size());
					if (image == null) {
						// An image that does not decode ends reading, and earlier frames are kept.
						break;
					}
					// Each frame is a new full-size ARGB_8888 bitmap, so 100x100 costs 40,000
					// bytes per frame. Earlier frames stay unchanged.
					Bitmap frame = frames.isEmpty() ? Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
							: frames.get(frames.size() - 1).copy(Bitmap.Config.ARGB_8888, true);
					// a decoder that returns only the frame's rectangle gets it placed at its offset
					boolean full = image.getWidth() == width && image.getHeight() == height;
					new Canvas(frame).drawBitmap(image, full ? 0 : ((data[start + 1] & 0xff) | (data[start + 2] & 0xff) << 8),
							full ? 0 : ((data[start + 3] & 0xff) | (data[start + 4] & 0xff) << 8), null);
					// The delay is in hundredths of a second: 5 becomes 50 ms.
					int delay = control >= 0 ? ((data[control + 4] & 0xff) | (data[control + 5] & 0xff) << 8) * 10 : 0;
					frames.add(frame);
					// A missing or zero delay becomes 100 ms.
					delays.add(delay > 0 ? delay : 100);
					// The control extension applies only to the image right after it.
					control = -1;
				} else {
					// Any other block byte ends reading with the frames read so far.
					break;
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			// a truncated file keeps the frames read so far
		}
		return frames.isEmpty() ? 1 : 0;
	}

	private static int colourTableSize(byte flags) {
		// Flag bit 7 means a table is present, of 3 × 2^(n+1) bytes: n = 7 gives 768.
		return (flags & 0x80) != 0 ? 3 << ((flags & 7) + 1) : 0;
	}

	/** Returns the position after a chain of data sub-blocks. */
	private static int skipBlocks(byte[] data, int pos) {
		while (data[pos] != 0) {
			// Each sub-block is a length byte plus that many bytes. A zero length ends the chain.
			pos += (data[pos] & 0xff) + 1;
		}
		return pos + 1;
	}

	Bitmap getBitmap() {
		return getFrame(0);
	}

	Bitmap getFrame(int index) {
		return index < frames.size() ? frames.get(index) : null;
	}

	/** Delay of a frame in milliseconds. */
	int getDelay(int index) {
		// Out of range gives the same 100 ms default.
		return index < delays.size() ? delays.get(index) : 100;
	}

	int getFrameCount() {
		return frames.size();
	}

	/** Advances to the next frame, wrapping round, and returns it. */
	Bitmap nextFrame() {
		// Only valid after a successful read: with no frames, the modulo divides by zero.
		current = (current + 1) % frames.size();
		return frames.get(current);
	}
}
