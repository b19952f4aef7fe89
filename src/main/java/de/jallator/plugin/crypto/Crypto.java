package de.jallator.plugin.crypto;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Simple password-based encryption: AES-GCM with a key derived from the password and a salt by PBKDF2.
 * Encrypting gives the cipher text and a new random IV, both Base64; decrypting takes both back, and fails
 * for a wrong password, salt or IV or a damaged cipher text, as GCM checks its tag.
 */
public class Crypto {

    /**
     * Decrypting needs the same values as encrypting; changing any of them leaves earlier cipher
     * texts unreadable.
     */
    private static final int ITERATIONS = 10000;
    private static final int KEY_BITS = 256;
    private static final int TAG_BITS = 128;
    /**
     * 12 bytes is the IV length GCM uses directly, without hashing it first.
     */
    private static final int IV_BYTES = 12;

    public static JSONObject simpleEncrypt(String plainText, String password, String salt)
            throws GeneralSecurityException, JSONException {
        byte[] iv = new byte[IV_BYTES];
        // A fresh random IV on every call, as GCM must not reuse one under the same key; the
        // caller keeps it with the cipher text.
        new SecureRandom().nextBytes(iv);
        // doFinal appends the 16-byte tag: 5 bytes of plain text give 21 bytes, or 28 Base64
        // characters.
        byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, password, salt, iv)
                .doFinal(plainText.getBytes(StandardCharsets.UTF_8));

        JSONObject result = new JSONObject();
        result.put("cipherText", Base64.encodeToString(cipherText, Base64.NO_WRAP));
        result.put("iv", Base64.encodeToString(iv, Base64.NO_WRAP));
        return result;
    }

    public static JSONObject simpleDecrypt(String cipherText, String password, String salt, String iv)
            throws GeneralSecurityException, JSONException {
        // Bad Base64 throws IllegalArgumentException; a wrong key, IV or altered text throws
        // AEADBadTagException.
        byte[] plainText = cipher(Cipher.DECRYPT_MODE, password, salt, Base64.decode(iv, Base64.NO_WRAP))
                .doFinal(Base64.decode(cipherText, Base64.NO_WRAP));

        JSONObject result = new JSONObject();
        result.put("plainText", new String(plainText, StandardCharsets.UTF_8));
        return result;
    }

    private static Cipher cipher(int mode, String password, String salt, byte[] iv) throws GeneralSecurityException {
        PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), ITERATIONS, KEY_BITS);
        // The key is derived anew on every call, costing ITERATIONS rounds each time; the salt is
        // used as its UTF-8 bytes.
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(keySpec).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        return cipher;
    }
}
