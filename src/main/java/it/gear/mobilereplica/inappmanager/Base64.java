package it.gear.mobilereplica.inappmanager;

/**
 * Standard Base64 with padding and no line breaks.
 */
public final class Base64 {

	private Base64() {
	}

	public static String encode(byte[] source) {
		// NO_WRAP keeps the output on one line with no line breaks; the padding stays.
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
}
