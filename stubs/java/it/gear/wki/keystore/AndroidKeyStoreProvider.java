// Stand-in for the device's "AndroidKeyStore" security provider (Robolectric has none): AES keys
// made from a KeyGenParameterSpec and held in memory by alias. The keys are plain SecretKeySpecs,
// so Cipher comes from the normal providers. The app never registers it: install() does, called
// by the start and the tests.
package it.gear.wki.keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {

	private static final String NAME = "AndroidKeyStore";
	/**
	 * Keys live in this static map only while the process runs and are lost when it ends, unlike
	 * the device key store, which keeps them across restarts.
	 */
	private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

	public AndroidKeyStoreProvider() {
		super(NAME, "1.0", "In-memory stand-in for the Android key store");
		put("KeyStore." + NAME, Store.class.getName());
		put("KeyGenerator.AES", AesGenerator.class.getName());
	}

	/** Registers this provider, replacing one left by another class loader (a Robolectric sandbox). */
	public static void install() {
		if (!(Security.getProvider(NAME) instanceof AndroidKeyStoreProvider)) {
			Security.removeProvider(NAME);
			Security.addProvider(new AndroidKeyStoreProvider());
		}
	}

	public static final class Store extends KeyStoreSpi {

		@Override
		public void engineLoad(InputStream stream, char[] password) {
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return KEYS.containsKey(alias);
		}

		@Override
		public Key engineGetKey(String alias, char[] password) {
			return KEYS.get(alias);
		}

		@Override
		public Enumeration<String> engineAliases() {
			return Collections.enumeration(KEYS.keySet());
		}

		@Override
		public int engineSize() {
			return KEYS.size();
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return KEYS.containsKey(alias);
		}

		@Override
		public void engineDeleteEntry(String alias) {
			KEYS.remove(alias);
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			KEYS.put(alias, key);
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			return null;
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			return null;
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			return null;
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return false;
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			return null;
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException();
		}
	}

	/** Makes an AES key (the spec's size, else 256 bit) and stores it under the spec's alias. */
	public static final class AesGenerator extends KeyGeneratorSpi {

		private KeyGenParameterSpec spec;
		private SecureRandom random;

		@Override
		protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
			if (!(params instanceof KeyGenParameterSpec)) {
				throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is needed");
			}
			this.spec = (KeyGenParameterSpec) params;
			this.random = random != null ? random : new SecureRandom();
		}

		@Override
		protected void engineInit(SecureRandom random) {
			throw new IllegalStateException("a KeyGenParameterSpec is needed");
		}

		@Override
		protected void engineInit(int keysize, SecureRandom random) {
			throw new IllegalStateException("a KeyGenParameterSpec is needed");
		}

		@Override
		protected SecretKey engineGenerateKey() {
			byte[] key = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
			random.nextBytes(key);
			// The key is a plain SecretKeySpec: getEncoded returns its bytes, and the spec's
			// purposes and block modes do not limit its use. A device key store key gives null
			// from getEncoded and enforces those limits.
			SecretKey secret = new SecretKeySpec(key, "AES");
			KEYS.put(spec.getKeystoreAlias(), secret);
			return secret;
		}
	}
}
