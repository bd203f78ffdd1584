/*
 * Encrypts and decrypts strings with AES/CBC/PKCS5Padding, using Base64 as the text form. The key
 * is built once at class load from a literal prefix, four characters of a string resource and the
 * cycle number, so the resource must be readable then. Both methods share that key and one fixed
 * IV, print the stack trace and return null on any failure.
 */
package app.net;

import android.util.Base64;

import app.live.util.AppUtils;
import app.text.StringUtils;

import com.hailuolive.R;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

    private static final int cycle;

    private static final String secretKey;

    private static final String keyPart;

    private static final String infoText;

    static {
        // first value divisible by both 3 and 7, at most 21
        int index = 1;
        // Steps through 1..21 and breaks at 21, so cycle always ends up 21 and the clamp below is
        // never reached.
        while (index <= 21) {
            if (index % 3 == 0 && index % 7 == 0) {
                break;
            }

            index++;
        }

        if (index > 21) {
            index = 21;
        }

        cycle = index;

        infoText = AppUtils.getString(R.string.info_enc);
        // Takes the characters at indexes 1, 5, 2 and 10 in that order. The resource text must be
        // at least 11 characters long, or class loading fails.
        keyPart = new StringBuilder()
                .append(infoText.substring(1, 2))
                .append(infoText.substring(5, 6))
                .append(infoText.substring(2, 3))
                .append(infoText.substring(10, 11))
                .toString();

        // Gives 8 + 4 + 2 + 2 = 16 characters, which is a 16-byte AES-128 key when each character
        // encodes to one byte. Any other byte length makes init throw, and both methods then
        // return null.
        secretKey = StringUtils.newBuilder("KEY_PART")
                .append(keyPart)
                .append(String.valueOf(cycle))
                .append("!@")
                .toString();
    }

    public static String decrypt(String cipherText) {

        try {
            // DEFAULT mode tolerates line breaks in the input. Malformed Base64 throws
            // IllegalArgumentException, which the catch turns into null.
            byte[] asBytes = Base64.decode(cipherText, Base64.DEFAULT);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            // Key and IV bytes use the platform default charset on both sides. The IV is the same
            // for every message, so equal plaintexts give equal ciphertexts.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secretKey.getBytes(), "AES"),
                    new IvParameterSpec("itislive1Qa@WS!@".getBytes()));
            // A wrong key or corrupted data normally fails the padding check here, which yields
            // null.
            byte[] plainText = cipher.doFinal(asBytes);

            return new String(plainText);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String encrypt(String plainText) {

        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secretKey.getBytes(), "AES"),
                    new IvParameterSpec("itislive1Qa@WS!@".getBytes()));
            // A null plainText throws here and is caught, giving null.
            byte[] asBytes = cipher.doFinal(plainText.getBytes());

            // NO_WRAP yields one unbroken line, which decrypt's DEFAULT decoding also reads.
            return Base64.encodeToString(asBytes, Base64.NO_WRAP);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

}
