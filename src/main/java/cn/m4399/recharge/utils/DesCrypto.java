/*
 * Encrypts and decrypts strings with DES in CBC mode with PKCS5 padding, using a key and IV built
 * from fixed literals, and carries the ciphertext as uppercase hex. encrypt turns text into cipher
 * bytes and then into hex through toHex, and decrypt reverses this through fromHex. Both return
 * their input unchanged when it is null or when any step throws, so the return value alone does
 * not show whether a call failed.
 */
package cn.m4399.recharge.utils;

import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * 这是一个DES加密算法的实现类
 */
public class DesCrypto {

    /**
     * 加密
     */
    public static String encrypt(String content) {
        if (content != null) {
            // Text and key become bytes in the platform default charset; DESKeySpec uses the first
            // 8 key bytes and needs at least 8.
            byte[] keyStr = "YOUR_DES_KEY_HERE".getBytes();
            try {
                DESKeySpec desKeySpec = new DESKeySpec(keyStr);
                SecretKeyFactory keyFactory = SecretKeyFactory
                        .getInstance("DES");
                SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
                Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                // The IV must be 8 bytes, the DES block size, and decrypt must use the same IV.
                IvParameterSpec iv = new IvParameterSpec("12345678".getBytes());
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
                byte[] cOut = cipher.doFinal(content.getBytes());
                // The hex output is twice the cipher length, and PKCS5 padding makes that length a
                // multiple of 8 bytes: a 5-byte input pads to 8 bytes and gives 16 hex characters.
                return toHex(cOut);
            } catch (Exception e) {
                // A failure is only printed, and control falls to the return below, which hands
                // back the plaintext.
                e.printStackTrace();
            }
        }
        return content;
    }

    /**
     * 解密
     */
    public static String decrypt(String content) {
        if (content != null) {
            byte[] keyStr = "YOUR_DES_KEY_HERE".getBytes();

            try {
                DESKeySpec desKeySpec = new DESKeySpec(keyStr);
                SecretKeyFactory keyFactory = SecretKeyFactory
                        .getInstance("DES");
                SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
                Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                IvParameterSpec iv = new IvParameterSpec("12345678".getBytes());
                cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
                // Odd-length or non-hex input makes fromHex throw, and the catch turns that into
                // returning the input; a mismatched key or IV may fail on padding in doFinal the
                // same way.
                byte[] cOut = cipher.doFinal(fromHex(content.getBytes()));
                // Bytes are decoded with the platform default charset, so the result matches the
                // original text only if both sides share that default.
                return new String(cOut);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return content;
    }

    private static String toHex(byte[] buf) {
        StringBuilder sb = new StringBuilder();
        if (buf != null) {
            int i, len = buf.length;
            for (i = 0; i < len; i++) {
                // Masking with 0xFF turns a signed byte into 0 to 255, so -1 becomes 255 and "ff";
                // values below 16 get a leading zero, so 10 gives "0a".
                String intStr = Integer.toHexString(buf[i] & 0xFF);
                if (intStr.length() == 1) {
                    sb.append('0');
                }
                sb.append(intStr);
            }
        }
        // Locale.US keeps the uppercasing independent of the device locale.
        return (sb.toString()).toUpperCase(Locale.US);
    }

    private static byte[] fromHex(byte[] buf) {
        if (buf.length % 2 != 0) {
            throw new IllegalArgumentException();
        }
        byte[] out = new byte[buf.length / 2];
        for (int i = 0; i < buf.length; i += 2) {
            // Each two characters form one byte, and parseInt accepts either case; values over 127
            // wrap on the cast, so "FF" becomes -1.
            String hex = new String(buf, i, 2);
            out[i / 2] = (byte) Integer.parseInt(hex, 16);
        }
        return out;
    }

}
