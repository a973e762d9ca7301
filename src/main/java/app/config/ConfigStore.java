package app.config;

/**
 * Settings that point the library at its servers: the system properties {@code imsdk.server}
 * (host:port of the chat socket) and {@code imsdk.files} (http://host:port of the file service).
 * When a property is not set, the addresses written in the code are used.
 */
public final class ConfigStore {
    private static String server;
    private static String fileServer;

    static {
        init();
    }

    private ConfigStore() {
    }

    /**
     * Reads both properties again. Call it after changing them, because the static block reads
     * them only once.
     */
    public static void init() {
        server = System.getProperty("imsdk.server");
        fileServer = System.getProperty("imsdk.files");
    }

    public static String getServer() {
        return server;
    }

    public static String getFileServer() {
        return fileServer;
    }

    /** The given URL with its scheme, host and port replaced by the file service setting. */
    public static String fileUrl(String url) {
        // Without the imsdk.files property, the URL is returned unchanged.
        if (fileServer == null) {
            return url;
        }
        int pathStart = url.indexOf('/', url.indexOf("//") + 2);
        return fileServer + (pathStart < 0 ? "" : url.substring(pathStart));
    }
}
