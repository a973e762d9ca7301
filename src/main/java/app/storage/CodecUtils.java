/*
 * Static helpers that convert longs to and from lowercase hex, turn bytes or UTF-8 text into MD5
 * hex strings, Base64-encode and decode UTF-8 text, and parse JSON. Most failures are logged
 * through EmoticonText and return a fallback value, an empty string or null, instead of throwing.
 * The hex parsers differ: Long.parseLong throws NumberFormatException for null or non-hex input,
 * and they let it through.
 */
package app.storage;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

import app.emoji.panel.EmoticonText;

public final class CodecUtils {
	public static long hexToLong(String s) {
		return parseHexLong(s);
	}
	private static String intToHex(int i) {
		return Integer.toHexString(i);
	}
	public static String longToHex(long l) {
		return Long.toHexString(l);
	}
	/**
	 * Returns an empty string, after logging, for null or zero-length input or when no MD5
	 * provider exists; otherwise returns a 32-character lowercase hex string.
	 */
	public static String md5Hex(byte[] bytes) {
		String md5Hex = "";

		if(bytes==null)
		{
			EmoticonText.logError();
			return md5Hex;
		}
		else
		if(bytes instanceof byte[])
		{

		}
		else
		{
			EmoticonText.logError();
			return md5Hex;
		}

		if(bytes.length==0)
		{
			EmoticonText.logError();
			return md5Hex;
		}

		byte[] digest = null;
		try {
			final MessageDigest md5Digest = MessageDigest.getInstance("MD5");
			digest = md5Digest.digest(bytes);
		}
		catch (NoSuchAlgorithmException nsae) {
			nsae.printStackTrace();
			EmoticonText.logError();
			EmoticonText.writeLogFile(nsae.toString());

			return md5Hex;
		}

		StringBuilder digestSb = new StringBuilder(digest.length << 1);
		for (byte digestByte : digest) {
			// Masking to 0..255 makes negative bytes print as two digits, and the leading zero
			// pads small ones, so byte 0x0a becomes "0a" and byte -1 becomes "ff".
			if ((digestByte & 0xFF) < 0x10) {
				digestSb.append("0");
			}
			digestSb.append(Integer.toHexString(digestByte & 0xff));
		}
		md5Hex = digestSb.toString();

		return md5Hex;
	}
	/**
	 * The round-trip check only logs input that Long.toHexString would not reproduce, such as
	 * "0ff" or "FF", which parse to 255 but print back as "ff"; the value is still returned. Only
	 * non-negative values parse: longToHex(-1) gives sixteen f's, which is above Long.MAX_VALUE
	 * and throws here.
	 */
	public static long parseHexLong(String hexLongString) {
		long x = Long.parseLong(hexLongString, 16);
		if (Long.toHexString(x).equals(hexLongString)) {
		}
		else {
			EmoticonText.logError();
		}
		return x;
	}
	public static String longToHexValue(long longValue) {
		return Long.toHexString(longValue);
	}

	public static Long parseHexLongObject(String hexLongString) {
		Long x = Long.parseLong(hexLongString, 16);
		if (Long.toHexString(x).equals(hexLongString)) {
		}
		else {
			EmoticonText.logError();
		}
		return x;
	}
	/**
	 * Hashes the string's UTF-8 bytes, so the result equals md5Hex of those bytes. An empty string
	 * counts as a failure and yields "" rather than the digest of no bytes.
	 */
	public static String md5HexOfString(String str) {
		String md5Hex = "";

		if(str==null)
		{
			EmoticonText.logError();
			return md5Hex;
		}
		else
		if(str instanceof String)
		{

		}
		else
		{
			EmoticonText.logError();
			return md5Hex;
		}

		if(str.length()==0)
		{
			EmoticonText.logError();
			return md5Hex;
		}

		byte[] digest = null;
		try {
			final MessageDigest md5Digest = MessageDigest.getInstance("MD5");
			digest = md5Digest.digest(str.getBytes("UTF-8"));
		}
		catch (NoSuchAlgorithmException nsae) {
			nsae.printStackTrace();
			EmoticonText.logError();
			EmoticonText.writeLogFile(nsae.toString());

			return md5Hex;
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			EmoticonText.logError();
			EmoticonText.writeLogFile(e.toString());

			return md5Hex;
		}

		StringBuilder digestSb = new StringBuilder(digest.length << 1);
		for (byte digestByte : digest) {
			if ((digestByte & 0xFF) < 0x10) {
				digestSb.append("0");
			}
			digestSb.append(Integer.toHexString(digestByte & 0xff));
		}
		md5Hex = digestSb.toString();

		return md5Hex;
	}

	public static String base64Encode(String string) {
		String result = "";

		// The do/while(false) block lets each failure break out to one return of the default empty
		// string.
		do {
			if(string==null)
			{
				EmoticonText.logError();
				break;
			}

			byte[] data;

			try {
				 data = string.getBytes("UTF8");
			}
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				EmoticonText.logError();
				break;
				}

			// NO_WRAP keeps the output on one line with no trailing newline.
			result = Base64.encodeToString(data, Base64.NO_WRAP);
		}while(false);

		return result;
	}

	public static String base64Decode(String encodedString) {
		String result = "";

		do {
			if(encodedString==null)
			{
				EmoticonText.logError();
				break;
			}

			byte[] data;
			
			try {
				// Input that is not valid Base64 is logged, written to the log file and printed in
				// full, and then gives an empty result.
				data = Base64.decode(encodedString, Base64.NO_WRAP);
			}
			catch (IllegalArgumentException e) {
				EmoticonText.logError();
				EmoticonText.writeLogFile(encodedString);
				System.out.println("string:" + encodedString);

				break;
			}

			try {
				result = new String(data, "UTF8");
			}
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				EmoticonText.logError();
				break;
				}
		}while(false);

		return result;
	}

	/**
	 * Returns null, not an exception, for malformed JSON.
	 */
	public static JSONObject parseJson(String json) {
		JSONObject result = null;

		try {
			result = new JSONObject(json);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}
}
