package Util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 of a text's UTF-8 bytes, as the FTP password is kept in DB_AUTOBACKUP.ini.
 */
public class CryptoUtil {

    /**
     * Plain Base64, undone by decrypt64 with no key. "senha secreta" becomes
     * "c2VuaGEgc2VjcmV0YQ==".
     */
    public static String encrypt64(String texto) {
        return Base64.getEncoder().encodeToString(texto.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Throws IllegalArgumentException when the text is not valid Base64.
     */
    public static String decrypt64(String texto) {
        return new String(Base64.getDecoder().decode(texto), StandardCharsets.UTF_8);
    }
}
