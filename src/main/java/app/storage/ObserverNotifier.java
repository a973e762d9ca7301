/*
 * Runs on the main thread for a sync post: passes value to every observer in the topic's own list,
 * then wakes the thread waiting on lock.
 */
package app.storage;

import java.util.ArrayList;
import java.util.Observer;

final class ObserverNotifier implements Runnable {

	private NotificationCenter center;

	private final NotificationCenter.Topic topic;

	private final Object value;

	private final Object lock;

	ObserverNotifier(
			NotificationCenter centerArg,
			NotificationCenter.Topic topicArg, Object valueArg, Object lockArg) {
		topic = topicArg;
		value = valueArg;
		lock = lockArg;
	}

	@Override
	public final void run() {
		ArrayList<Observer> observers = topic.getObservers();

		for (Observer observer : observers) {
			observer.update(topic, value);
		}

		// notify requires the lock's monitor, and it runs only after every update has returned.
		synchronized (lock) {
			lock.notify();
		}
	}
}
