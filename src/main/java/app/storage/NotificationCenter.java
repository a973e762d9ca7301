/*
 * Process-wide registry of named topics, where each topic is an Observable that also keeps its own
 * observer list. addObserver creates a topic on first use, and the remove methods drop a topic
 * once it has no observers left. postNotification delivers through Observable on the main thread
 * and posts to the main handler from any other thread. The sync posts call each observer's update
 * directly from the topic's own list; off the main thread they wait on a lock that
 * ObserverNotifier releases.
 */
package app.storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import app.core.AppContext;
import app.emoji.panel.EmoticonText;

public final class NotificationCenter {

	final class Topic extends Observable {
		private NotificationCenter center;

		private ArrayList<Observer> observers = new ArrayList<Observer>();

		public final ArrayList<Observer> getObservers() {
			return observers;
		}

		public final void fireUpdate(Object event) {
			// Observable.notifyObservers does nothing unless setChanged was called first, so the
			// flag is set before every fire.
			setChanged();
			notifyObservers(event);
		}

		/**
		 * Observers are also kept in a separate list for the sync posts; like Observable's own
		 * list it holds each observer once, and deleteObserver takes it out of both.
		 */
		@Override
		public final void addObserver(Observer observer) {
			if (!observers.contains(observer)) {
				observers.add(observer);
			}
			super.addObserver(observer);
		}

		@Override
		public final void deleteObserver(Observer observer) {
			observers.remove(observer);
			super.deleteObserver(observer);
		}
	}

	/**
	 * Keyed by topic name; addObserver creates entries, and they are removed by removeTopic or
	 * when a topic's observer count reaches zero.
	 */
	private HashMap<String, Topic> topics = new HashMap<String, Topic>();

	private static volatile NotificationCenter instance;

	private NotificationCenter() {

	}

	/**
	 * Double-checked locking: the volatile field makes a fully built instance visible to threads
	 * that skip the lock.
	 */
	public static NotificationCenter getInstance() {
		if (instance == null) {
			synchronized (NotificationCenter.class) {
				if (instance == null) {
					instance = new NotificationCenter();
				}
			}
		}
		return instance;
	}

	public final void removeTopic(String topicName) {
		if (topics.get(topicName) != null) {
			topics.remove(topicName);
		}
	}

	public final void postNotification(String topicName, Object obj) {
		System.out.println("post Notification:" + topicName);

		Topic topic = topics.get(topicName);

		// Posting to a name with no subscribers does nothing.
		if (topic == null) {

		} else {
			if (AppContext.isMainThread()) {
				topic.fireUpdate(obj);
			} else {
				// Off the main thread the update is queued, and this method returns without
				// waiting.
				AppContext.getMainHandler().post(new TopicUpdater(this, topic, obj));
			}
		}
	}

	public final void addObserver(String topicName, Observer observer) {
		if (observer == null) {
			EmoticonText.logError();
			return;
		}

		Topic topic = topics.get(topicName);
		if (topic == null) {
			topic = new Topic();
			topics.put(topicName, topic);
		}
		topic.addObserver(observer);
	}

	public final void removeObserver(Observer observer) {
		// Removing through the iterator lets empty topics be dropped during the walk without a
		// ConcurrentModificationException.
		for (Iterator<Map.Entry<String, Topic>> it = topics.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Topic> entry = it.next();

			Topic topic = entry.getValue();
			topic.deleteObserver(observer);

			if (topic.countObservers() == 0) {
				it.remove();
			}
		}
	}

	public final void postNotificationName(String topicName) {
		postNotification(topicName, null);
	}

	/**
	 * The object argument is not delivered, and observers always receive null. Called off the main
	 * thread, it blocks until the main thread has run the observers; the post is made while the
	 * lock is held, so the notify cannot come before the wait.
	 */
	public final void postSyncNotification(String topicName, Object object) {
		System.out.println("post Sync Notification:" + topicName);

		Topic topic = topics.get(topicName);

		if (topic == null) {

		} else {
			if (AppContext.isMainThread()) {
				ArrayList<Observer> list = topic.getObservers();
				// Observers must not add or remove observers on this topic from update, because
				// this loop walks the live list.
				for (Observer observer : list) {
					observer.update(topic, null);
				}
			} else {
				Object lock = new Object();
				// An interrupt ends the wait early and is swallowed, so the call may return before
				// the observers have run.
				try {
					synchronized (lock) {
						AppContext.getMainHandler().post(new ObserverNotifier(
								this, topic, null, lock));
						lock.wait();
					}
				}
				catch (InterruptedException t) {
				}
			}
		}
	}

	public final void removeObserverFromTopic(String topicName, Observer observer) {

		Topic topic = topics.get(topicName);
		if (topic == null) {
		} else {
			topic.deleteObserver(observer);

			if (topic.countObservers() == 0) {
				topics.remove(topicName);
			}
		}
	}

	/**
	 * Behaves like postSyncNotification, which also delivers null, so leaving out the object
	 * argument changes nothing.
	 */
	public final void postSyncNotificationName(String topicName) {
		System.out.println("post Sync Notification:" + topicName);

		Topic topic = topics.get(topicName);

		if (topic == null) {

		} else {
			if (AppContext.isMainThread()) {
				ArrayList<Observer> list = topic.getObservers();
				for (Observer observer : list) {
					observer.update(topic, null);
				}
			} else {
				Object lock = new Object();
				try {
					synchronized (lock) {
						AppContext.getMainHandler().post(new ObserverNotifier(
								this, topic, null, lock));
						lock.wait();
					}
				}
				catch (InterruptedException t) {
				}
			}
		}
	}
}
