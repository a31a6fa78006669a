/*
 * Opens a file read-only, as a RandomAccessFile in "r" mode, and adds nothing else.
 */
package fi.quavera.rainman.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

public class ShapeRandomAccessFile extends RandomAccessFile {

	public ShapeRandomAccessFile(File file) throws FileNotFoundException {
		super(file, "r");
	}

}
