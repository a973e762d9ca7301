/*
 * Holds one shared, per-user instance of a PhotoList-based list of path strings, together with a
 * longitude, a latitude and a nearby-search state. getInstance creates it lazily, and reset
 * replaces it outright. The constructor ties the instance to the session's current user id and
 * reads stored data only when that id is nonzero. ImSessionManager.reinit calls reset after a user
 * change, so the new instance picks up the new id.
 */
package app.im.bridge;

import imsdk.data.around.IMMyselfAround;

import java.util.ArrayList;

public final class AroundUsersCache extends PhotoList {
    private static volatile AroundUsersCache instance;
    public double longitude;
    public double latitude;
    public IMMyselfAround.State state = IMMyselfAround.State.Normal;

    public AroundUsersCache() {
        this.mLevel = 2;
        addDirectory("IAUM");
        addDecryptedDirectory("IMAroundUsersMgr");
        addIgnoreField("state");
        addIgnoreField("fileId");
        // The id comes from ImSessionManager.getInstance(), so building this cache also builds the
        // session singleton if none exists yet. With id 0, nothing is read.
        this.fileId = ImSessionManager.getInstance().getUserId();
        if (this.fileId != 0L) {
            this.readFromFile();
        }
    }

    public static AroundUsersCache getInstance() {
        if (instance == null) {
            synchronized (AroundUsersCache.class) {
                if (instance == null) {
                    instance = new AroundUsersCache();
                }
            }
        }
        return instance;
    }

    /**
     * Unlike getInstance, this always builds a fresh instance under the class lock, which drops
     * the old instance's in-memory fields.
     */
    public static void reset() {
        synchronized (AroundUsersCache.class) {
            instance = new AroundUsersCache();
        }
    }

    // Returns the entries of the last page of 28
    public final ArrayList<String> getLastPage() {
        // Integer division finds the start of the last page. For example, 30 paths give 29/28 = 1,
        // so entries 28 and 29 are returned; 28 paths give 0, so all 28 are returned. With no
        // paths, -1/28 is 0 in Java and the loop yields an empty list.
        final int pageIndex = (this.paths.size() - 1) / 28;
        final ArrayList<String> list = new ArrayList<String>();
        for (int i = pageIndex * 28; i < this.paths.size(); ++i) {
            list.add(this.paths.get(i));
        }
        return list;
    }
}
