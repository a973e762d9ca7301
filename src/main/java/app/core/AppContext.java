package app.core;

import java.io.File;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The application context the library was started with, its folders, and the main thread's
 * handler. Delays are given in seconds.
 */
public final class AppContext {
    private static Context context;
    private static String appName = "";
    private static Handler mainHandler;

    private AppContext() {
    }

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context value) {
        context = value;
    }

    public static void setAppName(String name) {
        appName = name;
    }

    /**
     * The library's folder inside the app's files folder; before a context is set, the temporary
     * folder.
     */
    public static String getPath() {
        // The library's folder is a child of the app's files folder, or of java.io.tmpdir until
        // setContext is called.
        File base = context == null ? new File(System.getProperty("java.io.tmpdir")) : context.getFilesDir();
        return new File(base, appName).toString();
    }

    public static String getRootPath() {
        return getPath();
    }

    public static String getLogDir() {
        return getPath();
    }

    public static boolean isDebugMode() {
        return false;
    }

    public static boolean isDecryptedMode() {
        return false;
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Callbacks and actions run only on the main thread. */
    public static boolean isReady() {
        return isMainThread();
    }

    /**
     * Synchronized so that two threads asking first share one handler.
     */
    public static synchronized Handler getMainHandler() {
        // A cached handler on any looper other than the current main looper is replaced.
        if (mainHandler == null || mainHandler.getLooper() != Looper.getMainLooper()) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    public static Handler getHandler() {
        return getMainHandler();
    }

    public static void post(Runnable runnable) {
        getMainHandler().post(runnable);
    }

    public static void postDelayed(long seconds, Runnable runnable) {
        // The delay is in seconds: 3 becomes 3000 ms.
        getMainHandler().postDelayed(runnable, seconds * 1000L);
    }

    public static void removeCallbacks(Runnable runnable) {
        // A null runnable is ignored rather than passed to the handler.
        if (runnable != null) {
            getMainHandler().removeCallbacks(runnable);
        }
    }
}
