// Stand-in for FcmManager of the publisher's push-notification module (not served): keeps the
// username the push registration belongs to; there is no push service here.
package it.gear.wki.fcmmanager;

public final class FcmManager {

	private static final FcmManager INSTANCE = new FcmManager();

	private String username;

	private FcmManager() {
	}

	public static FcmManager getInstance() {
		return INSTANCE;
	}

	public void updateUsername(String username) {
		this.username = username;
	}
}
