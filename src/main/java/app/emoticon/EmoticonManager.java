package app.emoticon;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Xml;

import app.emoji.panel.EmoticonText;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The emoticon set: face.xml and one image per face, shipped in the assets folder "face" and
 * installed into PhotoHelper.getEmoticonDir(). A face key is "{name}"; keys starting with "[DEL]"
 * are the delete buttons, one at the end of each page of 21.
 */
public final class EmoticonManager {

    /** First frames of the face files, keyed by file name. */
    public static final Map<String, Bitmap> bitmapCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

    /** Height and width of the first decoded face; every face span gets this size. */
    public static int faceHeight;
    public static int faceWidth;

    private static final LinkedHashMap<String, String> faceMap = new LinkedHashMap<String, String>();
    private static final LinkedHashMap<Integer, String> faceIndexMap = new LinkedHashMap<Integer, String>();

    /** Face key to file name, in panel order. */
    public static LinkedHashMap<String, String> getFaceMap() {
        return faceMap;
    }

    /** Panel slot to face key. */
    public static LinkedHashMap<Integer, String> getFaceIndexMap() {
        return faceIndexMap;
    }

    public static boolean isFaceMapLoaded() {
        return faceMap.size() > 0;
    }

    /** Reads {@code <face key="{name}" file="name.png"/>} entries; the stream is closed. */
    public static boolean parseFaceXml(InputStream in) {
        // Cleared first, so after a failed parse only entries read before the error remain.
        faceMap.clear();
        faceIndexMap.clear();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "face".equals(parser.getName())) {
                    String key = parser.getAttributeValue(null, "key");
                    // The slot is the 0-based count of distinct keys so far. A repeated key does
                    // not grow faceMap, so the next face takes over that slot.
                    faceIndexMap.put(faceMap.size(), key);
                    faceMap.put(key, parser.getAttributeValue(null, "file"));
                }
            }
        } catch (Exception e) {
            // On any parse error, the entries read so far stay loaded.
            EmoticonText.logError();
        } finally {
            try {
                // The stream is always closed here, even on failure, so the caller must not reuse
                // it.
                in.close();
            } catch (IOException e) {
            }
        }
        // True when at least one face was read.
        return isFaceMapLoaded();
    }

    /**
     * Copies the face files out of the assets unless the "gifLoaded" flag says they are installed,
     * then loads face.xml.
     */
    public static void initFaces(Context context) {
        File dir = new File(PhotoHelper.getEmoticonDir());
        SharedPreferences preferences = context.getSharedPreferences("gifLoaded", Context.MODE_PRIVATE);
        try {
            // Once set, the flag stops any later copy, so changed assets are not reinstalled until
            // it is cleared.
            if (!preferences.getBoolean("gifLoaded", false)) {
                dir.mkdirs();
                AssetManager assets = context.getAssets();
                byte[] buffer = new byte[4096];
                for (String name : assets.list("face")) {
                    InputStream in = assets.open("face/" + name);
                    OutputStream out = new FileOutputStream(new File(dir, name));
                    for (int n; (n = in.read(buffer)) > 0;) {
                        out.write(buffer, 0, n);
                    }
                    out.close();
                    in.close();
                }
                // Set only after every file is copied. A copy that throws leaves it false, so the
                // next call copies again.
                preferences.edit().putBoolean("gifLoaded", true).commit();
            }
            // A missing face.xml throws before parseFaceXml, leaving the maps as they were.
            parseFaceXml(new FileInputStream(new File(dir, "face.xml")));
        } catch (IOException e) {
            EmoticonText.logError();
        }
    }

    /** Decodes a face file that is not a GIF; null when it cannot be decoded. */
    public static Bitmap loadBitmap(String fileName) {
        // Resolved inside the installed face folder.
        return BitmapFactory.decodeFile(new File(PhotoHelper.getEmoticonDir(), fileName).getPath());
    }
}
