/*
 * Checks MyAddress's two street-number patterns and the Field result of testStreetNumber as the
 * street and number change. It also checks how typed input splits into a number and an upper-case
 * letter, and that a typed number only fills a geocoded address that has none.
 */
package dk.pelvovia.common;

import android.app.Application;

import dk.pelvovia.utility.Field;

import java.util.regex.Matcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MyAddressTest {

	@Test
	public void streetNumberIsFoundSplitAndTested() {
		// matches() must take the whole line, yet group 1 holds the digits alone, without the
		// letter B.
		Matcher m = MyAddress.StreetNumberInAddress.matcher("Vestergade 12B, 8000 Aarhus");
		assertTrue(m.matches());
		assertEquals("12", m.group(1));
		// find() must skip the leading "2." and return the house number 5.
		m = MyAddress.StreetNumberInAddress.matcher("2. Tværvej 5");
		assertTrue(m.find());
		assertEquals("5", m.group(1));
		assertFalse(MyAddress.StreetNumberInAddress.matcher("Vestergade").find());

		// Every prefix of a typed number with a letter passes the input check, other text does not.
		for (String typed : new String[] {"", "1", "12", "12 ", "12b"}) {
			assertTrue(typed, MyAddress.StreetNumberAndLetter.matcher(typed).matches());
		}
		assertFalse(MyAddress.StreetNumberAndLetter.matcher("b").matches());
		assertFalse(MyAddress.StreetNumberAndLetter.matcher("12bc").matches());

		MyAddress address = new MyAddress();
		assertEquals(Field.Unused, address.testStreetNumber());
		address.street = "Vestergade";
		assertEquals(Field.Missing, address.testStreetNumber());
		address.setStreetNumberAndLetter("12 b");
		assertEquals("12", address.streetNumber);
		assertEquals("B", address.streetLetter);
		assertEquals(Field.Exists, address.testStreetNumber());
		assertEquals("12B", address.getStreetNumberAndLetter());
		// The text "null" counts as no number, just as an absent one does.
		address.streetNumber = "null";
		assertEquals(Field.Missing, address.testStreetNumber());
		// An unknown street makes the number Unused again even though one is stored.
		address.street = MyAddress.UNKNOWN_STREET;
		assertEquals(Field.Unused, address.testStreetNumber());
		assertNull(new MyAddress().getLatLng());

		// A typed number fills in a geocoder result that has none, and only then.
		MyAddress found = new MyAddress("Vestergade", "", "", "8000", "Aarhus", null);
		// The empty number given to the constructor counts as none, so 12B is taken; the second
		// call leaves it because a number now exists.
		found.setStreetNumberAndLetterIfNeeded("12B");
		assertEquals("12B", found.getStreetNumberAndLetter());
		found.setStreetNumberAndLetterIfNeeded("14");
		assertEquals("12B", found.getStreetNumberAndLetter());
	}
}
