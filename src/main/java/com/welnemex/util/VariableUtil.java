/*
 * Keeps a 64-byte value taken from an RSA key in the Android key store or, when that fails, from
 * random bytes saved in shared preferences. The static initializer runs on first use of the class
 * and creates the key pair under its alias when none exists, ignoring any failure. getRealmConfig
 * returns null until setupKeys has filled the static field; after that, setupKeys returns at once.
 * Two further helpers reverse character or colon-separated sequences.
 */
package com.welnemex.util;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.welnemex.error.VariableException;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

@Keep
public class VariableUtil {

    /**
     * Null until setupKeys assigns it; every caller shares it through the static accessor.
     */
    private static byte[] realmConfig;

    /**
     * Returns the field itself, not a copy, so a change one caller makes to the array is seen by
     * every other caller.
     */
    public static byte[] getRealmConfig() {
        return realmConfig;
    }

    static {
        try {
            // The AndroidKeyStore must be loaded with null before use, since it takes no stream or
            // password.
            final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // Generates a key only when the alias is absent, so the same key is kept across runs
            // and setupKeys reads the same public key each time.
            if (!keyStore.containsAlias("buildversioncheck")) {
                final KeyPairGenerator keyGen;
                if (Build.VERSION.SDK_INT >= 23) {
                    keyGen = KeyPairGenerator.getInstance(
                            KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");

                    // On API 23 and above, the key is created inside the Android key store under
                    // the alias, as a 512-bit RSA pair for encryption and decryption.
                    keyGen.initialize(
                            new KeyGenParameterSpec.Builder("buildversioncheck",
                                    KeyProperties.PURPOSE_ENCRYPT
                                            | KeyProperties.PURPOSE_DECRYPT)
                                    .setKeySize(512)
                                    .build());
                } else {
                    //noinspection deprecation
                    keyGen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA);
                    // Below API 23, the generator comes from the default provider rather than from
                    // AndroidKeyStore.
                    keyGen.initialize(512);
                }

                //noinspection deprecation
                keyGen.generateKeyPair();
            }
        } catch (ProviderException | KeyStoreException | CertificateException |
                IOException | NoSuchAlgorithmException | NoSuchProviderException
                | InvalidAlgorithmParameterException ignored) {
        }
    }

    /**
     * Reverses the characters and puts a colon between neighbours, so "abc" becomes "c:b:a"; an
     * empty string gives an empty result.
     */
    static String parseSerial(@NonNull String number) {

        final char[] chars = number.toCharArray();
        final StringBuilder builder = new StringBuilder();
        for (int i = chars.length - 1; i >= 0; i--) {
            builder.append(chars[i]);
            if (i > 0) {
                builder.append(':');
            }
        }

        return builder.toString();
    }


    /**
     * Splits the device address at colons and joins the groups in reverse order with no separator,
     * so "a:b:c" becomes "cba".
     */
    public static String parseString(@NonNull BluetoothDevice device) {

        final String[] parts = device.getAddress().split(":");
        final StringBuilder builder = new StringBuilder();
        for (int i = parts.length - 1; i >= 0; i--) {
            builder.append(parts[i]);
        }

        return builder.toString();
    }

    public static void setupKeys(@NonNull Context context) {
        // Once a value is set, this returns at once, so the key store or preferences are read only
        // until one call succeeds.
        if (realmConfig != null) {
            return;
        }

        try {
            final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            // A null certificate means no key exists under the alias; throwing sends this case to
            // the fallback below.
            final Certificate cert = keyStore.getCertificate("buildversioncheck");
            if (cert == null) {
                throw new VariableException(9000, "missing certificate");
            }

            final PublicKey key = cert.getPublicKey();
            // Keeps only the first 64 bytes of the encoded public key, so arraycopy needs an
            // encoding at least that long.
            realmConfig = new byte[64];
            System.arraycopy(key.getEncoded(), 0, realmConfig, 0, 64);

        } catch (KeyStoreException | NoSuchAlgorithmException | IOException | CertificateException | VariableException error) {

            /*
             * The Android key store could not be used, so fall back to a random key
             * kept in the shared preferences.
             */
            if (PreferenceManager.getDefaultSharedPreferences(context).contains("fallbackconfig")) {
                // A saved value is decoded and reused, so the fallback stays the same across runs.
                realmConfig = Base64.decode(
                        PreferenceManager.getDefaultSharedPreferences(context).getString("fallbackconfig",
                                null), Base64.DEFAULT);
            } else {
                // On first use of the fallback, 64 random bytes come from SecureRandom and are
                // stored Base64-encoded, so later runs read back the same value.
                final byte[] bytes = new byte[64];
                new SecureRandom().nextBytes(bytes);
                // apply writes the preference in the background, and realmConfig is set right
                // after without waiting for that write.
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("fallbackconfig",
                        Base64.encodeToString(bytes, Base64.DEFAULT)).apply();

                realmConfig = bytes;
            }
        }
    }
}
