/*
 * A lazily built singleton holds one derived AES key for the whole process. The first getInstance
 * call with a context reads or creates the stored material and derives the key once, and later
 * calls return the same object. encrypt and decrypt only read the key field, which only resetKey
 * replaces after construction. Every instance method is synchronized on that one object, so a
 * reset never swaps the key in the middle of an encrypt or decrypt.
 */
package com.ixnoria.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Process-wide AES cipher for strings kept on the device (the uid in preferences and the raw
 * rows). The key is derived (PBKDF2) from a random secret and salt kept in the default shared
 * preferences. Ciphertexts are Base64 of IV followed by the AES/CBC output.
 */
public class SharedPrefCipher {

    /**
     * If either of these two preference entries is removed, the next loadKey creates both again,
     * and text encrypted earlier can no longer be decrypted.
     */
    private static final String PREF_SECRET = "cipher_secret";
    private static final String PREF_SALT = "cipher_salt";

    private static SharedPrefCipher instance = null;

    private final SharedPreferences prefs;
    private SecretKeySpec key;
    private final SecureRandom random = new SecureRandom();

    private SharedPrefCipher(Context context) throws GeneralSecurityException {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        loadKey();
    }

    /**
     * The first call needs a context; later calls may pass null.
     */
    public static synchronized SharedPrefCipher getInstance(Context context) throws GeneralSecurityException {
        // If the constructor throws, instance stays null, so the next call that passes a context
        // tries again.
        if (instance == null) {
            // This is an unchecked IllegalStateException, not the declared
            // GeneralSecurityException, so a caller that catches only the latter lets it through.
            if (context == null) {
                throw new IllegalStateException("cipher not created yet");
            }
            instance = new SharedPrefCipher(context);
        }
        return instance;
    }

    private synchronized void loadKey() throws GeneralSecurityException {
        String secret = prefs.getString(PREF_SECRET, null);
        String salt = prefs.getString(PREF_SALT, null);
        // Both values are made again when either is missing, so an old secret is never paired with
        // a new salt. 32 random bytes give 44 Base64 characters, and 16 give 24.
        if (secret == null || salt == null) {
            secret = randomBase64(32);
            salt = randomBase64(16);
            prefs.edit().putString(PREF_SECRET, secret).putString(PREF_SALT, salt).commit();
        }
        // The secret's characters serve as the password, while the salt is decoded back to its raw
        // bytes. 1000 iterations and a 128-bit output give a 16-byte AES key. Changing any of
        // these parameters derives a different key.
        PBEKeySpec spec = new PBEKeySpec(secret.toCharArray(), Base64.decode(salt, Base64.NO_WRAP), 1000, 128);
        byte[] raw = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        key = new SecretKeySpec(raw, "AES");
    }

    private String randomBase64(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }

    /**
     * Makes a new key; text encrypted with the old one can no longer be read.
     */
    public synchronized void resetKey() throws GeneralSecurityException {
        prefs.edit().remove(PREF_SECRET).remove(PREF_SALT).commit();
        loadKey();
    }

    public synchronized String encrypt(String text) throws Exception {
        // A fresh random IV on every call means the same text encrypts differently each time;
        // decrypt reads the IV back from the first 16 bytes.
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        // PKCS5 rounds up to the next 16-byte block: a 5-byte text gives a 16-byte body, 32 bytes
        // with the IV, and 44 Base64 characters. A 16-byte text gives a 32-byte body.
        byte[] body = cipher.doFinal(text.getBytes("UTF-8"));
        byte[] out = new byte[iv.length + body.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(body, 0, out, iv.length, body.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /**
     * An empty string decrypts to an empty string.
     */
    public synchronized String decrypt(String text) throws Exception {
        // Null also maps to "". Any other text must decode to the 16-byte IV plus at least one
        // block, or the calls below throw.
        if (text == null || text.length() == 0) {
            return "";
        }
        byte[] in = Base64.decode(text, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, 16));
        // A wrong key or altered text usually fails the padding check in doFinal, and that
        // exception goes to the caller.
        return new String(cipher.doFinal(in, 16, in.length - 16), "UTF-8");
    }
}
