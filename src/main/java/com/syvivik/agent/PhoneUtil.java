/*
 * Turns typed phone text into digits: normalizeNational strips non-digits and leading zeros,
 * isValidNational accepts 9 to 11 such digits, and buildFull adds DIAL_CODE unless it is already
 * there.
 */
package com.syvivik.agent;

public final class PhoneUtil {

    public static final String DIAL_CODE = "964";

    private PhoneUtil() {}

    public static String normalizeNational(String input) {
        if (input == null) {
            return "";
        }
        return input.replaceAll("\\D+", "").replaceFirst("^0+", "");
    }

    public static boolean isValidNational(String national) {
        int n = normalizeNational(national).length();
        return n >= 9 && n <= 11;
    }

    public static String buildFull(String national) {
        String n = normalizeNational(national);
        if (n.isEmpty()) {
            return "";
        }
        // E.g. 7701234567 becomes 9647701234567.
        if (n.startsWith(DIAL_CODE) && n.length() > DIAL_CODE.length() + 6) {
            return n;
        }
        return DIAL_CODE + n;
    }
}
