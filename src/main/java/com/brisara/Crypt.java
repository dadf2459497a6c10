/*
 * Encrypts strings with DES under the key in secretKey and writes the ciphertext as uppercase hex;
 * decipher parses that hex back into bytes and decrypts them with the same key. Both directions
 * convert strings to bytes with the platform default charset, so text round-trips only where the
 * encoding side and the decoding side share that charset.
 */
package com.brisara;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Crypt {

        private static final String ALGORITHM = "DES";
        /**
         * Key bytes for both directions; cipher and decipher must see the same value, or
         * decryption fails.
         */
        static String secretKey = "CHANGEME";
        private static final String HEX = "0123456789ABCDEF";

        public static String cipher(String value) throws Exception {
            final SecretKeySpec key = new SecretKeySpec(secretKey.getBytes(), ALGORITHM);
            final Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] encryptedByteValue = cipher.doFinal(value.getBytes());
            return toHex(encryptedByteValue);
        }

        public static String decipher(String HexOfEncrypted) throws Exception {
            final SecretKeySpec key = new SecretKeySpec(secretKey.getBytes(), ALGORITHM);
            final Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] decryptedValue = toByte(HexOfEncrypted);
            byte[] decryptedByteValue = cipher.doFinal(decryptedValue);
            return new String(decryptedByteValue);
        }

        /**
         * Reads two hex digits per byte and drops an odd trailing digit. For "0AFF", "0A" gives 10
         * and "FF" gives 255, which byteValue narrows to -1.
         */
        private static byte[] toByte(String hexString) {
            int length = hexString.length()/2;
            byte[] result = new byte[length];
            for (int i=0 ; i<length ; i++)
                result[i] = Integer.valueOf(hexString.substring(2*i,2*i+2),16).byteValue();
            return result;
        }

        public static String toHex(byte[] buf) {
            StringBuffer result = new StringBuffer(2*buf.length);
            for (int i = 0; i < buf.length; i++) {
                // The mask is needed because a negative byte shifts with sign extension: -1 >> 4
                // is still -1, and & 0x0f turns it into 15, which is 'F'. The byte 0xA5 becomes
                // "A5".
                result.append(HEX.charAt((buf[i]>>4)&0x0f));
                result.append(HEX.charAt(buf[i]&0x0f));
            }
            return result.toString();
        }

        /**
         * Round trip of a sample string that prints the hex ciphertext and the recovered text.
         */
        public static void main(String[] args) {
            try {
                String encryptedData = cipher("test");
                System.out.println("encryptedData: " + encryptedData);

                String decryptedData = decipher(encryptedData);
                System.out.println("decryptedData: " + decryptedData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
}
