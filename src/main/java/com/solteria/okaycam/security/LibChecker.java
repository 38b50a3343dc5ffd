/*
 * Checks whether an encrypted license key decrypts, through KeyDecryptor with the given secret, to
 * three dash-separated parts whose licensee matches the caller's and whose expiry time is still in
 * the future. Every failed check gives false, and only a null or empty key throws.
 */
package com.solteria.okaycam.security;

import android.text.TextUtils;
import android.util.Log;

import com.solteria.okaycam.KeyDecryptor;

import java.security.GeneralSecurityException;
import java.util.Date;

public final class LibChecker {

    /**
     * Returns true only when all checks pass. A GeneralSecurityException from decryption is
     * handled like an empty result, so it yields false instead of propagating. TextUtils.isEmpty
     * covers both null and empty, so either one throws NullPointerException.
     */
    public static boolean isValidKey(String secret, String key, String licensee) {
        if (!TextUtils.isEmpty(key)) {
            String decryptedKey;
            try {
                decryptedKey = KeyDecryptor.decrypt(secret, key);
            } catch (GeneralSecurityException gse) {
                decryptedKey = null;
            }

            if (TextUtils.isEmpty(decryptedKey)) {
                return false;
            } else {
                // A licensee or version containing a dash changes the part count and fails the
                // three-part check; for example "lab-1.2-5000" splits into "lab", "1.2" and
                // "5000".
                String[] parts = decryptedKey.split("-");
                int numParts = parts.length;

                // The decrypted key holds licensee, version and expiry date
                if (numParts == 3) {
                    String keyLicensee = parts[0];
                    String keyVersion = parts[1];
                    String keyExpiryDate = parts[2];

                    long expiryDate;
                    try {
                        // The expiry is read as epoch milliseconds for Date. An unparsable value
                        // becomes 0, which the next check rejects just like a literal zero.
                        expiryDate = Long.parseLong(keyExpiryDate);
                    } catch (NumberFormatException nfe) {
                        expiryDate = 0L;
                    }

                    if (keyLicensee.equals(licensee) && expiryDate != 0L) {
                        Date expiryDateObj = new Date(expiryDate);
                        Date currentDate = new Date();
                        // Expiry is exclusive: a key whose expiry equals the current millisecond
                        // is rejected.
                        if (currentDate.before(expiryDateObj)) {
                            String[] keyVersionParts = keyVersion.split("\\.");
                            String[] actualVersionParts = "null".split("\\.");

                            boolean versionAllowed = true;
                            for(int i = 0; i < actualVersionParts.length; ++i) {
                                if (i != actualVersionParts.length - 1) {
                                    int keyVal = Integer.parseInt(keyVersionParts[i]);
                                    int actualVal = Integer.parseInt(actualVersionParts[i]);
                                    if (keyVal < actualVal) {
                                        versionAllowed = false;
                                        break;
                                    }
                                }
                            }

                            if (versionAllowed) {
                                return true;
                            }
                        }
                    }

                    // Reached whenever the licensee, expiry or version check fails; the key's
                    // licensee and version are logged before returning false.
                    Log.e("License Exception", "OkayCam SDK version => null. License is only valid for licensee '" + keyLicensee + "' version " + keyVersion + ".");
                    return false;
                } else {
                    return false;
                }
            }
        } else {
            throw new NullPointerException("The key can't be null");
        }
    }
}
