/*
 * Encrypts or decrypts a whole file with AES, keyed directly by the bytes of a string. encrypt and
 * decrypt only pick the cipher mode and pass it to doCrypto. doCrypto reads the entire source file
 * into memory, runs one doFinal over it and writes the result to the target file. Every checked
 * crypto or I/O failure is wrapped in CryptoException, so callers handle a single exception type.
 */
package project.vivid.custom.themes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {
    private static final String ALGORITHM = "AES";
    /**
     * A bare "AES" transformation leaves mode and padding to the provider's defaults, so
     * encryption and decryption must both run on providers with the same defaults.
     */
    private static final String TRANSFORMATION = "AES";

    public static class CryptoException extends Exception {
        public CryptoException() {
        }

        public CryptoException(String message,
                               Throwable throwable) {
            super(message, throwable);
        }
    }

    /**
     * Encrypts the specified file using the specified key.
     */
    public static void encrypt(String key, File inputFile,
                               File outputFile)
            throws CryptoException {
        doCrypto(Cipher.ENCRYPT_MODE, key, inputFile, outputFile);
    }

    /**
     * Decrypts the specified file using the specified key.
     */
    public static void decrypt(String key, File inputFile,
                               File outputFile)
            throws CryptoException {
        doCrypto(Cipher.DECRYPT_MODE, key, inputFile, outputFile);
    }

    /**
     * Performs encryption and decryption using the specified key,
     * and source file and target file, depending on cipher mode.
     */
    private static void doCrypto(int cipherMode, String key,
                                 File sourceFile, File targetFile) throws CryptoException {
        try {
            // The string's bytes in the default charset become the raw key, and AES accepts only
            // 16, 24 or 32 bytes. For example, a 16-character ASCII string gives AES-128, while
            // any other length makes init throw InvalidKeyException, which is wrapped below.
            Key secretKey = new SecretKeySpec(key.getBytes(), ALGORITHM);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(cipherMode, secretKey);

            // The buffer is sized from the file length cast to int, so the whole file is held in
            // memory at once.
            byte[] inputBytes = new byte[(int) sourceFile.length()];
            try (FileInputStream in = new FileInputStream(sourceFile)) {
                in.read(inputBytes);
            }

            byte[] outputBytes = cipher.doFinal(inputBytes);

            // The target is opened only after doFinal succeeds, so a crypto failure leaves any
            // existing target file untouched.
            try (FileOutputStream out = new FileOutputStream(targetFile)) {
                out.write(outputBytes);
            }

        } catch (NoSuchPaddingException | NoSuchAlgorithmException
                | InvalidKeyException | BadPaddingException
                | IllegalBlockSizeException | IOException ex) {
            throw new CryptoException("Error encrypting/decrypting file",
                    ex);
        }
    }
}
