/*
 * Checks that CryptoUtils.encrypt and decrypt round-trip a multi-line file through temporary
 * files. It also checks that a key of the wrong length, or a key that differs from the one used to
 * encrypt, raises CryptoUtils.CryptoException.
 */
package project.vivid.custom.themes;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

public class CryptoUtilsTest {
    /**
     * A 16-character key shared by both directions; the failure test relies on a 9-character key
     * being rejected.
     */
    private static final String KEY = "0123456789abcdef";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void encryptedFileDecryptsBack() throws Exception {
        byte[] plain = "first line\nsecond line\nthird line\n".getBytes("UTF-8");
        File in = folder.newFile(), enc = folder.newFile(), dec = folder.newFile();
        Files.write(in.toPath(), plain);
        CryptoUtils.encrypt(KEY, in, enc);
        // The encrypted file must differ from the input, so encrypt cannot simply copy its input.
        assertFalse(java.util.Arrays.equals(plain, Files.readAllBytes(enc.toPath())));
        CryptoUtils.decrypt(KEY, enc, dec);
        assertArrayEquals(plain, Files.readAllBytes(dec.toPath()));
    }

    @Test
    public void badKeysThrow() throws Exception {
        File in = folder.newFile(), enc = folder.newFile(), out = folder.newFile();
        Files.write(in.toPath(), "secret".getBytes("UTF-8"));
        assertThrows(CryptoUtils.CryptoException.class, () -> CryptoUtils.encrypt("short key", in, out));
        CryptoUtils.encrypt(KEY, in, enc);
        // A same-length but different key must throw rather than quietly write wrong bytes to the
        // output file.
        assertThrows(CryptoUtils.CryptoException.class, () -> CryptoUtils.decrypt("fedcba9876543210", enc, out));
    }
}
