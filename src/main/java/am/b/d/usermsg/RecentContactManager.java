/*
 * Singleton recent-contact list stored per signed-in user: the constructor builds the path from
 * fixed directory names and the user id and loads the file, and generateLocalFullPath only
 * confirms a positive file id, since nothing else changes the path.
 */
package am.b.d.usermsg;

import app.im.bridge.ImSessionManager;
import app.im.bridge.PhotoList;

public final class RecentContactManager extends PhotoList{
	
	private static volatile RecentContactManager instance = null;

	public static String getChangeEventName() {
		return "recentContactsChanged";
	}
	
	public static RecentContactManager getInstance() {
		if (instance == null) {
			synchronized (RecentContactManager.class) {
				if (instance == null) {
					instance = new RecentContactManager();
				}
			}
		}
		return instance;
	}

	public static void resetInstance() {
		synchronized (RecentContactManager.class) {
			instance = new RecentContactManager();
		}
	}
	
	public RecentContactManager(){
		mLevel = 2;
		// With no signed-in user no directories or file names are set and nothing is read.
		if (ImSessionManager.getInstance().getUserId() > 0) {
			fileId = ImSessionManager.getInstance().getUserId();
			addDirectory("IUM");
			addDecryptedDirectory("IMUserMsg");
			addDirectory(Long.toHexString(fileId));
			addDecryptedDirectory("" + fileId);
			mLocalFileName = "irc";
			mDecryptedLocalFileName = "IMRecentContacts";
			readFromFile();
		}
	}
	
	@Override
	public boolean generateLocalFullPath(){
		if(fileId <= 0){
			return false;
		}
		return true;
	}
}
