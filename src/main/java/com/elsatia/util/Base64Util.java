package com.elsatia.util;

import java.util.Base64;

/**
 * Base64 helpers.
 */
public final class Base64Util {

    private Base64Util() {
    }

    /** @return the base64 text of the bytes, without line breaks */
    public static String encodeToUnformattedString(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /** @return the decoded bytes; line breaks in the text are ignored */
    public static byte[] decodeToBytes(String base64) {
        return Base64.getMimeDecoder().decode(base64);
    }
}
