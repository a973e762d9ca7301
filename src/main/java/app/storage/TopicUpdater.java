package app.storage;

/**
 * Delivers a post made off the main thread to the topic's observers once it runs on the main
 * thread.
 */
final class TopicUpdater implements Runnable {

	private final NotificationCenter.Topic topic;

	private final Object value;

	/**
	 * The center argument is not stored.
	 */
	TopicUpdater(NotificationCenter center, NotificationCenter.Topic topicArg, Object valueArg) {
		topic = topicArg;
		value = valueArg;
	}

	@Override
	public final void run() {
		// The value is passed through as given, including null.
		topic.fireUpdate(value);
	}
}
