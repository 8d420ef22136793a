/*
 * Checks that DatabaseHelper adds MACs to a location over several fills, and that findLocation
 * returns the location holding most of a query's MACs, or -1 when none match.
 */
package com.calterix.android.locator.base;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

	private static MacAddress mac(int i) {
		return new MacAddress(i);
	}

	@Test
	public void findsTheLocationMostMacsBelongTo() {
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		// the wifi and the beacon map of location 7 fill it one after the other
		db.fillLocation(7, new HashSet<MacAddress>(Arrays.asList(mac(1), mac(2))));
		db.fillLocation(7, new HashSet<MacAddress>(Arrays.asList(mac(3))));
		db.fillLocation(9, new HashSet<MacAddress>(Arrays.asList(mac(3), mac(4), mac(5))));

		// MAC 3 counts for both locations, but 7 holds all three of these MACs while 9 holds only
		// one.
		assertEquals(7, db.findLocation(new MacAddress[] { mac(1), mac(2), mac(3) }));
		assertEquals(9, db.findLocation(new MacAddress[] { mac(3), mac(4), mac(5), mac(1) }));
		assertEquals(7, db.findLocation(new MacAddress[] { mac(1) }));
		assertEquals(-1, db.findLocation(new MacAddress[] { mac(6) }));
		// An empty query matches nothing and gives -1.
		assertEquals(-1, db.findLocation(new MacAddress[0]));
	}
}
