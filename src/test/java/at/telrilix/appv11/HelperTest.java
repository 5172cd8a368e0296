/*
 * Checks that parameter names come back decoded and in query order, that a name without '=' is
 * kept whole, and that a null or empty query gives an empty set.
 */
package at.telrilix.appv11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {

	@Test
	public void queryParameterNamesAreDecodedInOrder() {
		// The set is copied into a list so that the comparison checks order too.
		assertEquals(Arrays.asList("marke", "kategorie neu", "leer"), new ArrayList<String>(Helper.getQueryParameterNames("marke=x&kategorie%20neu=a%26b&leer")));
		assertTrue(Helper.getQueryParameterNames(null).isEmpty());
		assertTrue(Helper.getQueryParameterNames("").isEmpty());
	}
}
