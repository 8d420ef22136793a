/*
 * Round-trips each Serializer value type through a byte buffer and reads them back with
 * Deserializer in the same order. It also checks that a missing file is reported through isInitOk,
 * and covers how MacAddress parses, prints, orders and serializes.
 */
package com.calterix.android.locator.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calterix.android.locator.math.Pos2D;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.TreeSet;
import java.util.UUID;

public class SerializerTest {

	@Test
	public void everyValueReadsBackAsWritten() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Serializer ser = new Serializer(bytes);
		UUID uid = UUID.randomUUID();
		// Using & instead of && makes every write run even after one returns false, and the
		// assertion still needs all of them to be true.
		assertTrue(ser.writeObjectHashID(-42) & ser.writeVersion((short) 2) & ser.writeUUID(uid)
				& ser.writeDateAsLong(1234567890123L) & ser.writeCount(3) & ser.writeShort((short) -7)
				& ser.writeInt(Integer.MIN_VALUE) & ser.writeLong(Long.MAX_VALUE) & ser.writeBoolean(true)
				& ser.writeDouble(48.137154) & ser.writeString("Gang/Ä.dat") & ser.writeUnicodeString("Büro 1")
				& ser.writePoint(new Pos2D(5001.5f, 4998.25f)) & ser.writeBytes(new byte[] { 1, 2, 3 })
				& ser.writeVersion((short) 9) & ser.writeInt(77));
		ser.close();

		Deserializer des = new Deserializer(new ByteArrayInputStream(bytes.toByteArray()));
		assertTrue(des.readAndTestObjectHashID(-42));
		assertEquals(2, des.readVersion());
		assertEquals(uid, des.readUUID());
		assertEquals(1234567890123L, des.readDateAsLong());
		assertEquals(3, des.readCount());
		assertEquals(-7, des.readShort());
		assertEquals(Integer.MIN_VALUE, des.readInt());
		assertEquals(Long.MAX_VALUE, des.readLong());
		assertTrue(des.readBoolean());
		assertEquals(48.137154, des.readDouble(), 0);
		assertEquals("Gang/Ä.dat", des.readString());
		assertEquals("Büro 1", des.readUnicodeString());
		Pos2D point = des.readPoint();
		assertEquals(5001.5f, point.getX(), 0);
		assertEquals(4998.25f, point.getY(), 0);
		byte[] buf = new byte[3];
		des.readBytes(buf);
		assertEquals(3, buf[2]);
		// a version and a short are the same bytes; peeking leaves the value in the stream
		assertEquals(9, des.readShort());
		// peekInt leaves 77 unread, so the hash check that follows reads 77, compares it with 78
		// and returns false.
		assertEquals(77, des.peekInt());
		assertFalse(des.readAndTestObjectHashID(78));
	}

	@Test
	public void missingFileIsReportedNotThrown() {
		assertFalse(new Deserializer(new File("/no/such/dir/WifiMap.dat")).isInitOk());
	}

	@Test
	public void macAddressParsesPrintsAndOrders() throws Exception {
		MacAddress mac = new MacAddress("AA:BB:CC:DD:EE:0F");
		// The six bytes pack into the low 48 bits of the long, most significant first, and
		// toString prints them in lower case.
		assertEquals(0xAABBCCDDEE0FL, mac.getLongVal());
		assertEquals("aa:bb:cc:dd:ee:0f", mac.toString());
		assertEquals(mac, new MacAddress(mac.toString()));
		// An empty or unparsable string yields 0 rather than an exception.
		assertEquals(0, new MacAddress("").getLongVal());
		assertEquals(0, new MacAddress("not a mac").getLongVal());

		TreeSet<MacAddress> set = new TreeSet<MacAddress>();
		set.add(new MacAddress("aa:00:00:00:00:00"));
		set.add(new MacAddress("00:00:00:00:00:ff"));
		// This address equals the first one by value, so the set keeps two members, ordered by
		// value with 0xFF first.
		set.add(new MacAddress(0xAA0000000000L));
		assertEquals(2, set.size());
		assertEquals(0xFF, set.first().getLongVal());
		assertTrue(set.contains(new MacAddress("AA:00:00:00:00:00")));

		// each empty address is its own object, as callers deserialize into it
		MacAddress empty = MacAddress.getEmpty();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		mac.serialize(new Serializer(bytes));
		// The instance from getEmpty() is filled in place and then equals mac, while a new
		// getEmpty() call still gives 0.
		empty.deserialize(new Deserializer(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(mac, empty);
		assertEquals(0, MacAddress.getEmpty().getLongVal());
	}
}
