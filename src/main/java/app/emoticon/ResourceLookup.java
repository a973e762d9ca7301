package app.emoticon;

import android.content.Context;

import app.emoji.panel.EmoticonText;

/**
 * Finds resources by name in the host application's R class, so the chat views work in any
 * package. Styleable arrays and indexes exist only as R fields, hence the reflection.
 */
public final class ResourceLookup {

    private static Object getField(Context context, String type, String name) throws Exception {
        // Looks up {package}.R$type. This works only when the package name matches the R class's
        // package. The fields are static, hence get(null).
        return Class.forName(context.getPackageName() + ".R$" + type).getField(name).get(null);
    }

    /** Returns 0 when the resource is missing. */
    public static int getResourceId(Context context, String type, String name) {
        try {
            // A missing or non-int field is logged and gives 0.
            return (Integer) getField(context, type, name);
        } catch (Exception e) {
            EmoticonText.logError();
            return 0;
        }
    }

    public static int[] getIntArrayResource(Context context, String type, String name) {
        try {
            // A missing or wrongly typed field is logged and gives null.
            return (int[]) getField(context, type, name);
        } catch (Exception e) {
            EmoticonText.logError();
            return null;
        }
    }
}
