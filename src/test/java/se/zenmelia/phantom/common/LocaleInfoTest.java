package se.zenmelia.phantom.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The date order and separator that date fields take from the locale.
 */
class LocaleInfoTest {

	@Test
	void datePatternGivesPartOrderAndSeparator() {
		int format = LocaleInfo.dateFormat;
		char separator = LocaleInfo.dateSeparator;
		try {
			LocaleInfo.readDatePattern("dd.MM.yy");
			assertEquals(1, LocaleInfo.dateFormat);
			assertEquals('.', LocaleInfo.dateSeparator);
			LocaleInfo.readDatePattern("y-MM-dd");
			assertEquals(2, LocaleInfo.dateFormat);
			assertEquals('-', LocaleInfo.dateSeparator);
			LocaleInfo.readDatePattern("M/d/yy");
			assertEquals(0, LocaleInfo.dateFormat);
		} finally {
			LocaleInfo.dateFormat = format;
			LocaleInfo.dateSeparator = separator;
		}
	}
}
