/*
 * Reads back, in the same order, the big-endian values that Serializer writes. Typed reads
 * delegate to a DataInputStream, composite values such as the UUID, point and strings are read
 * field by field, and object loaders check a hash ID and a version first. Callers check isInitOk
 * before reading, since every read uses the stream.
 */
package com.calterix.android.locator.base;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import com.calterix.android.locator.math.Pos2D;

/**
 * Reads the binary format that Serializer writes. A file that can't be opened reports isInitOk() == false.
 */
public class Deserializer {

	private DataInputStream in;

	/**
	 * A stream without mark support is wrapped in a BufferedInputStream, so that peekInt can mark
	 * and reset.
	 */
	public Deserializer(InputStream stream) {
		in = new DataInputStream(stream.markSupported() ? stream : new BufferedInputStream(stream));
	}

	public Deserializer(File file) {
		try {
			in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		} catch (Exception e) {
			in = null;
		}
	}

	public boolean isInitOk() {
		return in != null;
	}

	/**
	 * The int is consumed whether or not it matches.
	 */
	public boolean readAndTestObjectHashID(int expected) throws IOException {
		return readInt() == expected;
	}

	public short readVersion() throws IOException { return readShort(); }

	public boolean readAndTestVersion(short expected) throws IOException {
		return readVersion() == expected;
	}

	public int readCount() throws IOException { return readInt(); }
	public long readDateAsLong() throws IOException { return readLong(); }

	public short readShort() throws IOException { return in.readShort(); }
	public int readInt() throws IOException { return in.readInt(); }
	public long readLong() throws IOException { return in.readLong(); }
	public float readFloat() throws IOException { return in.readFloat(); }
	public double readDouble() throws IOException { return in.readDouble(); }
	public boolean readBoolean() throws IOException { return in.readBoolean(); }
	public void readBytes(byte[] buf) throws IOException { in.readFully(buf); }

	/**
	 * The next int, left in the stream.
	 */
	public int peekInt() throws IOException {
		// The mark allows 4 bytes, exactly one int, before reset goes back to it.
		in.mark(4);
		int val = in.readInt();
		in.reset();
		return val;
	}

	public UUID readUUID() throws IOException {
		// The most significant half comes first, as Serializer.writeUUID writes it.
		long msb = readLong();
		return new UUID(msb, readLong());
	}

	public String readString() throws IOException {
		return in.readUTF();
	}

	public String readUnicodeString() throws IOException {
		// An int char count is followed by two bytes per char. A negative count reads nothing and
		// gives "", and Math.max keeps the builder's capacity legal.
		int len = readInt();
		StringBuilder builder = new StringBuilder(Math.max(0, len));
		for (int i = 0; i < len; i++) {
			builder.append(in.readChar());
		}
		return builder.toString();
	}

	public Pos2D readPoint() throws IOException {
		// x is read before y, matching writePoint.
		float x = readFloat();
		return new Pos2D(x, readFloat());
	}

	public void close() throws IOException {
		if (in != null) in.close();
	}
}
