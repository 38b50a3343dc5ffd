package com.solteria.okaycam;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Opens a license key: Base64 of a 12-byte IV followed by AES-256-GCM ciphertext, keyed with the
 * SHA-256 of the secret. Any key that does not decode or authenticate raises
 * GeneralSecurityException.
 */
public final class KeyDecryptor {
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private KeyDecryptor() { }

    public static String decrypt(String secret, String key) throws GeneralSecurityException {
        byte[] data;
        try {
            data = Base64.decode(key, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("License key is not Base64", e);
        }
        if (data.length < IV_LENGTH + TAG_BITS / 8) {
            throw new GeneralSecurityException("License key is too short");
        }
        byte[] aesKey = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
                new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
        byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }
}
