/*
 * Encrypts and decrypts strings with AES in GCM mode, keeping the key out of app storage by way of
 * the Android key store. getInstance builds one shared instance, and its constructor makes sure a
 * key exists under the alias and a random 12-byte IV is saved in preferences. On API 23 and up the
 * key store holds the AES key itself; on API 18–22 it holds an RSA pair, and a random AES key
 * wrapped by that pair is saved in preferences. encrypt and decrypt both get their cipher from
 * initCipher, which picks one of these two key sources. Below API 18 both methods return their
 * input unchanged.
 */
package it.gear.mobilereplica.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * SINGLETON
 * generation and saving Secret Key
 */
public class KeyManager {

    /**
     * One alias serves both the AES key (API 23+) and the RSA pair (API 18–22), and
     * generateEncryptKey creates a key only when the alias is free. So the first kind created
     * stays: a device upgraded from API 22 to 23 keeps its RSA pair and never gets an AES key
     * here.
     */
    private static final String KEY_ALIAS = "KEY";

    private static final String AndroidKeyStore = "AndroidKeyStore";
    /**
     * The same transformation is used with both key sources. The key store AES key is generated
     * for GCM with no padding to match it.
     */
    private static final String AES_MODE_M = "AES/GCM/NoPadding";
    private static final String RSA_MODE = "RSA/ECB/PKCS1Padding";
    /**
     * Preference file that holds ENCRYPTED_KEY (the Base64 of the RSA-wrapped AES key, used only
     * below API 23) and PUBLIC_IV (the Base64 of the shared IV).
     */
    private static final String SHARED_PREFENCE_NAME = "KEYS_PREF";
    private static final String ENCRYPTED_KEY = "ENCRYPTED_KEY";
    private static final String PUBLIC_IV = "PUBLIC_IV";
    /**
     * Length of the stored IV, and of the IV prefix that decrypt tries to split off first.
     */
    private static final int GCM_IV_LENGTH = 12;
    /**
     * 16 bytes is the 128-bit tag given to GCMParameterSpec. Together with the IV it sets the
     * 28-byte minimum before decrypt tries the prefixed layout.
     */
    private static final int GCM_TAG_LENGTH = 16;

    /**
     * Loaded AndroidKeyStore, set by generateEncryptKey and reloaded by getAESKeyFromKS.
     * rsaEncrypt and rsaDecrypt read it, so it must be loaded first, as the constructor does on
     * API 18 and up.
     */
    private KeyStore keyStore;
    /**
     * Created on the first getInstance call and then returned to every caller.
     */
    private static KeyManager keyManager = null;

    /**
     * Any checked exception from construction is wrapped in IllegalStateException, so callers need
     * not handle key store exceptions. If construction throws, the field stays null and the next
     * call tries again.
     */
    public static KeyManager getInstance(Context context) {
        if (keyManager == null) {
            try {
                keyManager = new KeyManager(context);
            } catch (Exception e) {
                throw new IllegalStateException("device key unavailable", e);
            }
        }
        return keyManager;
    }

    /**
     * The order matters: generateEncryptKey loads keyStore and creates the RSA pair that
     * generateAESKey then wraps with. A failure in generateAESKey is only printed, so construction
     * still succeeds without a wrapped key being saved.
     */
    private KeyManager(Context context) throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, KeyStoreException, CertificateException, IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) { // API 18
            generateEncryptKey(context);
            generateRandomIV(context);

            // Only below API 23 is a separate AES key needed; from API 23 the key store makes the
            // AES key itself.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { // API 23
                // old devices
                try {
                    generateAESKey(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Generate an AES Key ( marshmallow ) or RSA Public and Private keys (lollipop and jelly bean)
     * @param context
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     * @throws InvalidAlgorithmParameterException
     * @throws KeyStoreException
     * @throws CertificateException
     * @throws IOException
     */
    private void generateEncryptKey(Context context) throws NoSuchProviderException,
            NoSuchAlgorithmException, InvalidAlgorithmParameterException, KeyStoreException, CertificateException, IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            keyStore = KeyStore.getInstance(AndroidKeyStore);
            // The AndroidKeyStore has no file or password, but it must still be loaded with null
            // before containsAlias or any other lookup.
            keyStore.load(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Because of this check the key is created only once and reused afterwards, so
                // values encrypted earlier stay decryptable.
                if (!keyStore.containsAlias(KEY_ALIAS)) {
                    KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, AndroidKeyStore);
                    // Randomized encryption is turned off so the key store accepts an IV supplied
                    // by the caller, which encrypt needs in order to pass the stored IV.
                    keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .setRandomizedEncryptionRequired(false)
                            .build());

                    // generate key
                    keyGenerator.generateKey();
                }
            } else {
                //API 18-22
                if (!keyStore.containsAlias(KEY_ALIAS)) {
                    Calendar start = Calendar.getInstance();
                    Calendar end = Calendar.getInstance();
                    // The self-signed certificate that KeyPairGeneratorSpec needs is valid from
                    // now until 30 years ahead.
                    end.add(Calendar.YEAR, 30);
                    KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                            .setAlias(KEY_ALIAS)
                            .setSubject(new X500Principal("CN=" + KEY_ALIAS))
                            .setSerialNumber(BigInteger.TEN)
                            .setStartDate(start.getTime())
                            .setEndDate(end.getTime())
                            .build();
                    // generateKeyPair saves the pair under the alias in the key store itself, so
                    // its return value is not kept.
                    KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance("RSA",
                            "AndroidKeyStore");
                    kpGenerator.initialize(spec);
                    kpGenerator.generateKeyPair();
                }
            }
        }
    }

    /**
     * Encrypt data with RSA Private/Public keys
     *
     * @param input - data to encrypt
     * @return - encrypted data
     * @throws Exception
     */
    private byte[] rsaEncrypt(byte[] input) throws Exception {
        // The cast assumes the alias holds an RSA key pair entry, which is the case only on
        // devices set up below API 23. Encryption uses the public key taken from the entry's
        // certificate.
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(KEY_ALIAS, null);
        Cipher inputCipher = Cipher.getInstance(RSA_MODE, "AndroidOpenSSL");
        inputCipher.init(Cipher.ENCRYPT_MODE, privateKeyEntry.getCertificate().getPublicKey());
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, inputCipher);
        cipherOutputStream.write(input);
        // close() runs the cipher's final step. With RSA the whole ciphertext is produced only
        // then, so reading the buffer before close would give nothing.
        cipherOutputStream.close();
        return outputStream.toByteArray();
    }

    /**
     * Decrypt data with RSA Private/Public keys
     *
     * @param cipherText - data to decrypt
     * @return - decrypted data
     * @throws Exception
     */
    private byte[] rsaDecrypt(byte[] cipherText) throws Exception {
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(KEY_ALIAS, null);
        // from API 23 the key store's own provider takes its private key, AndroidOpenSSL no longer does
        Cipher output = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Cipher.getInstance(RSA_MODE) : Cipher.getInstance(RSA_MODE, "AndroidOpenSSL");
        output.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());
        // The stream decrypts with the private key and yields the plaintext only once it reaches
        // the end of input. It is read one byte at a time until -1.
        CipherInputStream cipherInputStream = new CipherInputStream(
                new ByteArrayInputStream(cipherText), output);
        ArrayList<Byte> values = new ArrayList<>();
        int nextByte;
        while ((nextByte = cipherInputStream.read()) != -1) {
            values.add((byte) nextByte);
        }

        // Copies the boxed bytes into a plain array. A wrapped 16-byte AES key comes back as a
        // 16-entry list and then a 16-byte array.
        byte[] bytes = new byte[values.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = values.get(i).byteValue();
        }
        return bytes;
    }

    /**
     * Generate an AES Key for old devices ( jelly-bean and lollipop )
     * AES Key generated randomly, encrypted with RSA and serialized in shared preferences
     * @param context
     * @throws Exception
     */
    private void generateAESKey(Context context) throws Exception {
        SharedPreferences preferences =
                context.getSharedPreferences(SHARED_PREFENCE_NAME, Context.MODE_PRIVATE);
        // A key is made only when none is saved yet, so a later construction keeps the first key
        // and the values it encrypted.
        String base64Encrypted = preferences.getString(ENCRYPTED_KEY, null);
        if (base64Encrypted == null) {
            // 16 random bytes make an AES-128 key.
            byte[] key = new byte[16];
            SecureRandom secureRandom = new SecureRandom();
            secureRandom.nextBytes(key);
            // Below API 23 the Android key store cannot hold AES keys, so the raw key is wrapped
            // with the RSA public key and only the wrapped form is saved.
            byte[] encryptedKeyB = rsaEncrypt(key);
            String encryptedKey = Base64.encodeToString(encryptedKeyB, Base64.DEFAULT);
            SharedPreferences.Editor edit = preferences.edit();
            edit.putString(ENCRYPTED_KEY, encryptedKey);
            // apply writes to disk in the background, but the in-memory preferences change at
            // once, so getSecretKey can read the key right away.
            edit.apply();
        }
    }

    /**
     * Get AES Key for marshmallow devices
     * @return
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     * @throws CertificateException
     * @throws IOException
     * @throws UnrecoverableKeyException
     */
    private Key getAESKeyFromKS()
            throws NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException, UnrecoverableKeyException {
        // Reloads the key store on each call and reassigns the field. getKey returns null when the
        // alias is missing.
        keyStore = KeyStore.getInstance(AndroidKeyStore);
        keyStore.load(null);
        return keyStore.getKey(KEY_ALIAS, null);
    }

    /**
     * Get AES Key for devices set up below API 23
     * Private and Public RSA keys are loaded from Android Provider for old devices and
     * used to load AES Key
     * @param context
     * @return
     * @throws Exception
     */
    private Key getSecretKey(Context context) throws Exception {
        SharedPreferences preferences =
                context.getSharedPreferences(SHARED_PREFENCE_NAME, Context.MODE_PRIVATE);
        // Expects a wrapped key saved by generateAESKey. The Base64 text is decoded and unwrapped
        // with the RSA private key.
        String base64Encrypted = preferences.getString(ENCRYPTED_KEY, null);
        byte[] encrypted = Base64.decode(base64Encrypted, Base64.DEFAULT);
        byte[] decryptedKey = rsaDecrypt(encrypted);
        // The 16 unwrapped bytes become an AES-128 key for the cipher.
        return new SecretKeySpec(decryptedKey, "AES");
    }

    private Cipher initCipher(Context context, int mode, byte[] iv) throws NoSuchAlgorithmException, NoSuchPaddingException {
        Cipher output = Cipher.getInstance(AES_MODE_M);
        // a device set up below API 23 keeps its RSA pair under the alias and the AES key in preferences
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M // API 23
                && !context.getSharedPreferences(SHARED_PREFENCE_NAME, Context.MODE_PRIVATE).contains(ENCRYPTED_KEY)) {
            try {
                // Key store path: GCM with a 128-bit tag (the 16 bytes of GCM_TAG_LENGTH) and the
                // IV passed in.
                output.init(mode, getAESKeyFromKS(), new GCMParameterSpec(128, iv));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                // Preference path: the AES key is unwrapped with RSA on every call, and the IV is
                // passed as an IvParameterSpec over the whole array.
                output.init(mode, getSecretKey(context), new IvParameterSpec(iv, 0, iv.length));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return output;
    }

    public String encrypt(Context context, String input) throws NoSuchAlgorithmException, NoSuchPaddingException, BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException {
        // Below API 18 there is no key store, so plain text is returned as it is; decrypt returns
        // it unchanged in the same way.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return input;// API 18
        // the IV kept in preferences, so the same input gives the same value (stored ids are looked up by it)
        SharedPreferences preferences =
                context.getSharedPreferences(SHARED_PREFENCE_NAME, Context.MODE_PRIVATE);
        // PUBLIC_IV is always set by the time this runs, because generateRandomIV runs in the
        // constructor on API 18 and up.
        Cipher output = initCipher(context, Cipher.ENCRYPT_MODE, Base64.decode(preferences.getString(PUBLIC_IV, null), Base64.DEFAULT));
        // The output is the ciphertext plus the 16-byte tag, with no IV in front. For example,
        // "hello" (5 bytes) gives 21 bytes, which Base64.DEFAULT turns into 28 characters plus a
        // line break.
        byte[] encrypted = output.doFinal(input.getBytes(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? StandardCharsets.UTF_8.name() : "UTF-8"));
        return Base64.encodeToString(encrypted, Base64.DEFAULT);
    }

    public String decrypt(Context context, String encrypted) throws NoSuchAlgorithmException, NoSuchPaddingException, BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return encrypted; // API 18
        // Base64.decode ignores the line break that encrypt's Base64.DEFAULT output ends with.
        byte[] enc = Base64.decode(encrypted.getBytes(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? StandardCharsets.UTF_8.name() : "UTF-8"), Base64.DEFAULT);
        // First tries the layout where the first 12 bytes are the IV and the rest is the
        // ciphertext and tag. A 5-byte input encrypted above gives 21 bytes, which is under 28, so
        // it goes straight to the fallback. A 20-byte input gives 36 bytes, so it is first tried
        // with its own first 12 bytes as the IV; the tag check then fails with
        // AEADBadTagException, a kind of BadPaddingException, and the fallback runs.
        if (enc.length >= GCM_IV_LENGTH + GCM_TAG_LENGTH) {
            try {
                Cipher output = initCipher(context, Cipher.DECRYPT_MODE, Arrays.copyOfRange(enc, 0, GCM_IV_LENGTH));
                // Decrypts from offset 12 to the end, covering the ciphertext and the trailing
                // tag.
                byte[] decrypted = output.doFinal(enc, GCM_IV_LENGTH, enc.length - GCM_IV_LENGTH);
                return new String(decrypted);
            } catch (BadPaddingException | IllegalBlockSizeException e) {
                // value written with the IV stored in preferences
            }
        }
        SharedPreferences preferences =
                context.getSharedPreferences(SHARED_PREFENCE_NAME, Context.MODE_PRIVATE);
        String base64Encrypted = preferences.getString(PUBLIC_IV, null);
        // Fallback: the whole array is decrypted with the stored IV, which matches what encrypt
        // writes. Any failure here reaches the caller.
        Cipher output = initCipher(context, Cipher.DECRYPT_MODE, Base64.decode(base64Encrypted, Base64.DEFAULT));
        byte[] decrypted = output.doFinal(enc);
        return new String(decrypted);
    }

    // generate random iv once
    private void generateRandomIV(Context context) {
        SharedPreferences preferences =
                context.getSharedPreferences(SHARED_PREFENCE_NAME, Context.MODE_PRIVATE);
        // The IV is made only once, and every later call keeps it, because encrypt and the
        // fallback in decrypt must use the same IV to match.
        String base64Encrypted = preferences.getString(PUBLIC_IV, null);
        if (base64Encrypted == null) {
            SecureRandom random = new SecureRandom();
            // generateSeed gives 12 random bytes, the IV length GCM works with directly.
            byte[] iv = random.generateSeed(GCM_IV_LENGTH);

            String ivString = Base64.encodeToString(iv, Base64.DEFAULT);
            SharedPreferences.Editor edit = preferences.edit();
            edit.putString(PUBLIC_IV, ivString);
            edit.apply();
        }
    }

}
