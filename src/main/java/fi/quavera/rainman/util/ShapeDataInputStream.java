package fi.quavera.rainman.util;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads little-endian ints and floats on top of a big-endian DataInputStream; one 4-byte buffer is
 * reused, so an instance is not for concurrent use.
 */
public class ShapeDataInputStream extends DataInputStream {
	byte[] bytes = new byte[4];
	ByteBuffer bb = ByteBuffer.wrap(bytes);
	public ShapeDataInputStream(InputStream is) {
		super(new BufferedInputStream(is));
		bb.order(ByteOrder.LITTLE_ENDIAN);
	}
	public int readShapeInt() throws EOFException, IOException {
		// A short read, including one split by buffering, returns -1 rather than throwing, so -1
		// cannot be told apart from a stored -1.
		int n = read(bytes, 0, 4);
		if (n < 4) {
			return -1;
		} else {
			return bb.getInt(0);
		}
	}
	public float readShapeFloat() throws EOFException, IOException {
		int n = read(bytes, 0, 4);
		if (n < 4) {
			return -1;
		} else {
			return bb.getFloat(0);
		}
	}
}
