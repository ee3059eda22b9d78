/*
 * Checks KeyManager's encryption of stored text under a key held by the AndroidKeyStore provider.
 * Its output hides the plaintext, is the same each time for the same input, and decrypts back, and
 * decrypt also accepts text the test builds by hand from the same key. A second test removes the
 * provider and expects getInstance to fail with an IllegalStateException whose cause is a
 * KeyStoreException.
 */
package it.gear.mobilereplica.controller;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import it.gear.mobilereplica.AppRun;
import it.gear.wki.keystore.AndroidKeyStoreProvider;

/** The device key that protects stored passwords and purchases (J37). */
@RunWith(RobolectricTestRunner.class)
public class KeyManagerTest {

	@Test
	public void decryptsWhatItStoresAndTheOlderRandomIvForm() throws Exception {
		AppRun.host();
		Context context = RuntimeEnvironment.getApplication();
		KeyManager keys = KeyManager.getInstance(context);
		String receipt = "{\"orderId\":\"GPA.3312-0001\",\"productId\":\"weekly_news_1m\"}";
		String stored = keys.encrypt(context, receipt);
		assertFalse(stored.contains("GPA"));
		// stored purchases are looked up by their encrypted value
		assertEquals(stored, keys.encrypt(context, receipt));
		assertEquals(receipt, keys.decrypt(context, stored));

		// the older versions wrote Base64(random IV + ciphertext) with the same device key
		byte[] iv = new byte[12];
		new SecureRandom().nextBytes(iv);
		KeyStore store = KeyStore.getInstance("AndroidKeyStore");
		store.load(null);
		Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
		// Encrypts with the key stored under the alias KEY and a 128-bit tag, so decrypt has to
		// take the first 12 bytes as the IV and the rest as ciphertext with tag.
		gcm.init(Cipher.ENCRYPT_MODE, store.getKey("KEY", null), new GCMParameterSpec(128, iv));
		byte[] sealed = gcm.doFinal("Reader2024".getBytes(UTF_8));
		byte[] old = new byte[iv.length + sealed.length];
		System.arraycopy(iv, 0, old, 0, iv.length);
		System.arraycopy(sealed, 0, old, iv.length, sealed.length);
		// Base64.DEFAULT ends the text with a newline, which decrypt accepts as well.
		assertEquals("Reader2024", keys.decrypt(context, Base64.encodeToString(old, Base64.DEFAULT)));
	}

	@Test
	public void withoutAKeyStoreTheCallerIsToldWhy() throws Exception {
		AppRun.host();
		// Removing the provider affects the whole process, so the finally block reinstalls it and
		// later tests still find a key store.
		Security.removeProvider("AndroidKeyStore");
		try {
			KeyManager.getInstance(RuntimeEnvironment.getApplication());
			fail("no key manager without a key store");
		} catch (IllegalStateException e) {
			assertTrue(e.getCause() instanceof KeyStoreException);
		} finally {
			AndroidKeyStoreProvider.install();
		}
	}
}
