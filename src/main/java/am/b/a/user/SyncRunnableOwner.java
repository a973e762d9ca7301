package am.b.a.user;

/**
 * The owner handed to a SyncRunnable.
 */
interface SyncRunnableOwner {
}
