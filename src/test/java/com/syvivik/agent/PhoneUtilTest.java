/*
 * Checks PhoneUtil's normalizing, length check and full-number building on fixed inputs.
 */
package com.syvivik.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PhoneUtilTest {

    @Test
    public void normalizesValidatesAndBuildsTheFullPhone() {
        assertEquals("7701234567", PhoneUtil.normalizeNational("0770 123-4567"));
        assertEquals("", PhoneUtil.normalizeNational(null));

        // "0 1234 5678" keeps eight digits once the leading 0 goes, which is too few; nine and
        // eleven digits pass, and twelve fail.
        assertFalse(PhoneUtil.isValidNational("0 1234 5678"));
        assertTrue(PhoneUtil.isValidNational("123456789"));
        assertTrue(PhoneUtil.isValidNational("12345678901"));
        assertFalse(PhoneUtil.isValidNational("123456789012"));

        assertEquals("9647701234567", PhoneUtil.buildFull("0770 123 4567"));
        assertEquals("9647701234567", PhoneUtil.buildFull("+964 770 123 4567"));
        // Without a plus, a leading 964 stays part of the national number and gets prefixed again.
        assertEquals("964964123456", PhoneUtil.buildFull("964123456"));
        assertEquals("", PhoneUtil.buildFull("--"));
    }
}
