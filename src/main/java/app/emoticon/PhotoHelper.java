package app.emoticon;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import app.core.AppContext;

import java.io.File;

/**
 * Photo picking and taking for the chat views, and the folder of the installed emoticons. The
 * activity given to init is used until release.
 */
public final class PhotoHelper {

    private static Activity activity;

    public static void init(Activity host) {
        // Held statically until release. createImageUri needs it set.
        activity = host;
    }

    public static void release() {
        activity = null;
    }

    public static String getEmoticonDir() {
        // Follows AppContext.getPath, so it changes with the context and the app name.
        return new File(AppContext.getPath(), "face").toString();
    }

    public static void choosePhoto(Activity host, int requestCode) {
        // The chosen image comes back to the host's onActivityResult with this requestCode.
        host.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), requestCode);
    }

    /** A new entry in the media store for the camera to write into. */
    public static Uri createImageUri() {
        // Call only between init and release. Before init or after release, activity is null.
        return activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
    }

    public static void takePhoto(Activity host, Uri output, int requestCode) {
        // With EXTRA_OUTPUT, the camera writes the picture to output, and the result data need not
        // carry it.
        host.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output), requestCode);
    }

    /** The file path of a file or media store Uri, or null when the media store has none. */
    public static String getPath(Context context, Uri uri) {
        // A file Uri is already a path, so the media store is not asked.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // An empty result gives null.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            // Closed in finally, even when reading the column throws.
            cursor.close();
        }
    }
}
