/*
 * Writes values in the big-endian layout that Deserializer reads back. Each typed write goes
 * through the private write helper, which turns any exception into false, and composite values are
 * built from the primitive writes in a fixed order. A file's bytes are buffered, so close must be
 * called for them to reach the file.
 */
package com.calterix.android.locator.base;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.UUID;

import com.calterix.android.locator.math.Pos2D;

/**
 * Writes the binary format that Deserializer reads: big-endian java.io.DataOutput values.
 * Each write returns false on failure instead of throwing.
 */
public class Serializer {

	private DataOutputStream out;

	public Serializer(OutputStream stream) {
		out = new DataOutputStream(stream);
	}

	public Serializer(File file) {
		try {
			out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
		} catch (Exception e) {
			out = null;
		}
	}

	public boolean isInitOk() {
		return out != null;
	}

	private interface Writer {
		void write() throws Exception;
	}

	/**
	 * Catching every Exception also covers out being null after a failed file open, so such writes
	 * return false.
	 */
	private boolean write(Writer writer) {
		try {
			writer.write();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean writeObjectHashID(int hash) { return writeInt(hash); }
	public boolean writeVersion(short version) { return writeShort(version); }
	public boolean writeCount(int count) { return writeInt(count); }
	public boolean writeDateAsLong(long date) { return writeLong(date); }

	public boolean writeShort(short val) { return write(() -> out.writeShort(val)); }
	public boolean writeInt(int val) { return write(() -> out.writeInt(val)); }
	public boolean writeLong(long val) { return write(() -> out.writeLong(val)); }
	public boolean writeFloat(float val) { return write(() -> out.writeFloat(val)); }
	public boolean writeDouble(double val) { return write(() -> out.writeDouble(val)); }
	public boolean writeBoolean(boolean val) { return write(() -> out.writeBoolean(val)); }
	public boolean writeBytes(byte[] buf) { return write(() -> out.write(buf)); }

	public boolean writeUUID(UUID uid) {
		// Using & rather than && means the second half is still attempted when the first fails.
		// Both must succeed for the result to be true.
		return writeLong(uid.getMostSignificantBits()) & writeLong(uid.getLeastSignificantBits());
	}

	/**
	 * Modified UTF-8 with a short length (DataOutput.writeUTF); null is written as "".
	 */
	public boolean writeString(String val) {
		// writeUTF throws for strings longer than 65535 encoded bytes, and that comes back as
		// false.
		return write(() -> out.writeUTF(val == null ? "" : val));
	}

	/**
	 * An int char count followed by the UTF-16 chars; null is written as "".
	 */
	public boolean writeUnicodeString(String val) {
		String s = val == null ? "" : val;
		// The count is s.length() in UTF-16 units, and writeChars writes two bytes each, so "ab"
		// takes 4 + 4 = 8 bytes.
		return writeInt(s.length()) & write(() -> out.writeChars(s));
	}

	public boolean writePoint(Pos2D pos) {
		return writeFloat(pos.getX()) & writeFloat(pos.getY());
	}

	public void close() {
		// Closing also flushes the buffer, and a failure here is swallowed.
		write(() -> out.close());
	}
}
