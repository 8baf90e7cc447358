/*
 * String checks for the parser. Empty means null or zero length, and blank also counts whitespace
 * only.
 */
package com.tellalin.vast;

/**
 * Null-safe string checks for the parser.
 */
final class Strings {

    private Strings() {
    }

    static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    static boolean isNotBlank(String value) {
        return !isBlank(value);
    }

    /**
     * Replaces, in one pass over text, each occurrence of searches[i] with replacements[i]. Where
     * several searches match at one position, the first in the array wins.
     */
    static String replaceEach(String text, String[] searches, String[] replacements) {
        // Null or empty text comes back as it is.
        if (isEmpty(text)) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.length());
        int i = 0;
        outer:
        while (i < text.length()) {
            for (int s = 0; s < searches.length; s++) {
                // Empty searches are skipped so the scan always moves on. replacements must be at
                // least as long as searches, or a match past its end throws.
                if (isNotEmpty(searches[s]) && text.startsWith(searches[s], i)) {
                    sb.append(replacements[s]);
                    i += searches[s].length();
                    // Jumps past the match, so replaced text is never searched again. Example:
                    // "x<y" with {"<"} to {"&lt;"} gives "x&lt;y".
                    continue outer;
                }
            }
            sb.append(text.charAt(i++));
        }
        return sb.toString();
    }
}
