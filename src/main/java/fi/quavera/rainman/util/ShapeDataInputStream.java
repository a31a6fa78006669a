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
		// A value split by buffering is read whole. The end of the stream returns -1 rather than
		// throwing, so -1 cannot be told apart from a stored -1.
		try {
			readFully(bytes, 0, 4);
		} catch (EOFException e) {
			return -1;
		}
		return bb.getInt(0);
	}
	public float readShapeFloat() throws EOFException, IOException {
		try {
			readFully(bytes, 0, 4);
		} catch (EOFException e) {
			return -1;
		}
		return bb.getFloat(0);
	}
}
