package app.download2;

import app.download.BaseAction;

/**
 * Base of the HTTP transfers: a BaseAction whose steps run on AsyncTasks. transferred counts the
 * bytes moved so far and overhead corrects getTotalSize() for the bytes around the file, so the
 * progress is transferred * 100 / getTotalSize().
 */
public abstract class TransferBase extends BaseAction {
	/**
	 * Progress example: 512 transferred of a 2048-byte total gives 25.
	 */
	public long transferred;
	public long overhead;

	public abstract long getTotalSize();

	/** Runs after the last step, before the transfer finishes. */
	public void decodeAndSave() {
	}

	/** Ends the current step; after the last one, decodeAndSave runs first. */
	public final void succeed() {
		// decodeAndSave runs only when the final step ends, before retryNext finishes the
		// transfer.
		if (getRetryCount() >= maxRetryCount) {
			decodeAndSave();
		}
		retryNext();
	}
}
