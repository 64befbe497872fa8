/*
 * Pins three Utils helpers by example: 11 digits starting with 1 pass as a phone number, while 10
 * digits, a leading 2, a letter or null fail; blanks count as empty only with the flag true; md5
 * gives lowercase hex.
 */
package com.mirivio.dinner.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilsTest {
	@Test
	public void phoneNumbers() {
		assertTrue(Utils.isPhoneNumberValid("13812345678"));
		assertFalse(Utils.isPhoneNumberValid("1381234567"));
		assertFalse(Utils.isPhoneNumberValid("23812345678"));
		assertFalse(Utils.isPhoneNumberValid("1381234567a"));
		assertFalse(Utils.isPhoneNumberValid(null));
	}

	@Test
	public void emptyStrings() {
		assertTrue(Utils.isStrEmpty(null, false));
		assertTrue(Utils.isStrEmpty("", false));
		assertFalse(Utils.isStrEmpty("  ", false));
		assertTrue(Utils.isStrEmpty("  ", true));
		assertFalse(Utils.isStrEmpty(" a ", true));
	}

	@Test
	public void md5IsLowercaseHex() {
		assertEquals("e10adc3949ba59abbe56e057f20f883e", Utils.md5("123456"));
	}
}
