package fi.quavera.rainman.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import fi.quavera.rainman.map.model.BoundingBox;
import fi.quavera.rainman.map.model.ShapeFile;
import fi.quavera.rainman.map.model.ShapePart;
import fi.quavera.rainman.map.model.ShapeTree;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Reads RainMAN-specific shapefiles.
 */
public class ShapefileReader {
	public static final String MAJOR_WATER_EUROPE_NAME = "major_water_europe";
	public static final String LAKE_NAME = "lake";
	public static final String ROADS_LARGE_SCALE_NAME = "roads_large_scale";
	public static final String KUNTA1_NAME = "kunta1";
	public static final String MAAKU_NAME = "maaku1";
	public static final String ROADS1_NAME = "roads1";
	public static final String ROADS2_NAME = "roads2";
	public static final String ROADS3_NAME = "roads3";
	public static final String TOPO100_NAME = "topo100";
	public static final String TOPO200_NAME = "topo200";
	public static final String TOPO300_NAME = "topo300";
	public static final String TOPO500_NAME = "topo500";
	public static final String TOPO700_NAME = "topo700";
	public static final String TOPO1000_NAME = "topo1000";
	public static final String TOPO1500_NAME = "topo1500";
	public static final String TOPO2000_NAME = "topo2000";
	public static final String COUNTRY_NAME = "country";
	public static final String COUNTRY_LARGE_SCALE_NAME = "country_large_scale";
	public static final String COUNTRY_BORDER_NAME = "country_borders";
	public static final String COUNTRY_BORDERS_LARGE_SCALE_NAME = "country_borders_large_scale";
	public static final String LOG_TAG = "ShapefileReader";
	/**
	 * Bytes per point in a part's point data.
	 */
	public static final int POINT_SIZE = 8;
	/**
	 * Bytes in a part header, which holds one int and four floats.
	 */
	public static final int PART_HEADER_LENGTH = 20;

	private ShapeTree roads3Tree;
	private ShapeTree roads2Tree;
	private ShapeTree roads1Tree;
	private ShapeTree topo100Tree;
	private ShapeTree topo200Tree;
	private ShapeTree topo300Tree;
	private ShapeTree topo500Tree;
	private ShapeTree topo700Tree;
	private ShapeTree topo1000Tree;
	private ShapeTree topo1500Tree;
	private ShapeTree topo2000Tree;
	private ShapeTree maakuTree;
	private ShapeTree kuntaTree;
	private ShapeTree countryTree;
	private ShapeTree countryBorderTree;
	private ShapeTree countryLargeTree;
	private ShapeTree countryBorderLargeTree;
	private ShapeTree majorWaterTree;
	private ShapeTree lakeTree;
	private ShapeTree roadsLargeTree;

	private ShapeFile roads3Data;
	private ShapeFile roads2Data;
	private ShapeFile roads1Data;
	private ShapeFile topo100Data;
	private ShapeFile topo200Data;
	private ShapeFile topo300Data;
	private ShapeFile topo500Data;
	private ShapeFile topo700Data;
	private ShapeFile topo1000Data;
	private ShapeFile topo1500Data;
	private ShapeFile topo2000Data;
	private ShapeFile maakuData;
	private ShapeFile kuntaData;
	private ShapeFile countryData;
	private ShapeFile countryBorderData;
	private ShapeFile countryLargeData;
	private ShapeFile countryBorderLargeData;
	private ShapeFile majorWaterData;
	private ShapeFile lakeData;
	private ShapeFile roadsLargeData;

	private static final String MAAKU_TREE_FILENAME = "maaku1.idx";
	private static final String ROADS1_TREE_FILENAME = "roads1.idx";
	private static final String ROADS2_TREE_FILENAME = "roads2.idx";
	private static final String ROADS3_TREE_FILENAME = "roads3.idx";
	private static final String TOPO100_TREE_FILENAME = "topo100.idx";
	private static final String TOPO200_TREE_FILENAME = "topo200.idx";
	private static final String TOPO300_TREE_FILENAME = "topo300.idx";
	private static final String TOPO500_TREE_FILENAME = "topo500.idx";
	private static final String TOPO700_TREE_FILENAME = "topo700.idx";
	private static final String TOPO1000_TREE_FILENAME = "topo1000.idx";
	private static final String TOPO1500_TREE_FILENAME = "topo1500.idx";
	private static final String TOPO2000_TREE_FILENAME = "topo2000.idx";
	private static final String KUNTA1_TREE_FILENAME = "kunta1.idx";
	private static final String COUNTRY_TREE_FILENAME = "country.idx";
	private static final String COUNTRY_BORDER_TREE_FILENAME = "country_borders.idx";
	private static final String COUNTRY_LARGE_TREE_FILENAME = "country_large_scale.idx";
	private static final String COUNTRY_BORDER_LARGE_TREE_filename = "country_borders_large_scale.idx";
	private static final String MAJOR_WATER_TREE_FILENAME = "major_water_europe.idx";
	private static final String LAKE_TREE_FILENAME = "lake.idx";
	private static final String ROADS_LARGE_TREE_FILENAME = "roads_large_scale.idx";

	private Context context;

	byte[] bytes = new byte[4];

	/**
	 * The cache of whole data files keyed by file name. Entries are never removed.
	 */
	Hashtable<String, byte[]> buffers = new Hashtable<String, byte[]>();

	public ShapefileReader(Context context) {
		this.context = context;
	}

	/**
	 * The .dat files are copied into internal storage so they can later be opened as a File by
	 * path. The .idx indexes are parsed straight from the assets.
	 */
	public void initializeData() throws IOException {
		Log.d(LOG_TAG, "Initializing data...");

		Resources resources = context.getResources();
		AssetManager assetManager = resources.getAssets();

		// copy assets to android file system
		copyAssets(COUNTRY_BORDER_NAME + ".dat");
		copyAssets(COUNTRY_BORDERS_LARGE_SCALE_NAME + ".dat");
		copyAssets(COUNTRY_NAME + ".dat");
		copyAssets(COUNTRY_LARGE_SCALE_NAME + ".dat");
		copyAssets(KUNTA1_NAME + ".dat");
		copyAssets(LAKE_NAME + ".dat");
		copyAssets(MAAKU_NAME + ".dat");
		copyAssets(MAJOR_WATER_EUROPE_NAME + ".dat");
		copyAssets(ROADS1_NAME + ".dat");
		copyAssets(ROADS2_NAME + ".dat");
		copyAssets(ROADS3_NAME + ".dat");
		copyAssets(ROADS_LARGE_SCALE_NAME + ".dat");
		copyAssets(TOPO1000_NAME + ".dat");
		copyAssets(TOPO100_NAME + ".dat");
		copyAssets(TOPO1500_NAME + ".dat");
		copyAssets(TOPO2000_NAME + ".dat");
		copyAssets(TOPO200_NAME + ".dat");
		copyAssets(TOPO300_NAME + ".dat");
		copyAssets(TOPO500_NAME + ".dat");
		copyAssets(TOPO700_NAME + ".dat");

		long time = System.currentTimeMillis();

		// A missing index asset makes open throw IOException out of this method, and the trees
		// after it stay null.
		countryTree = loadShapeTree(new ShapeDataInputStream(assetManager.open(COUNTRY_TREE_FILENAME)));
		countryBorderTree = loadShapeTree(new ShapeDataInputStream(assetManager.open(COUNTRY_BORDER_TREE_FILENAME)));
		countryLargeTree = loadShapeTree(new ShapeDataInputStream(assetManager.open(COUNTRY_LARGE_TREE_FILENAME)));
		countryBorderLargeTree = loadShapeTree(new ShapeDataInputStream(assetManager.open(COUNTRY_BORDER_LARGE_TREE_filename)));
		majorWaterTree = loadShapeTree(new ShapeDataInputStream(assetManager.open(MAJOR_WATER_TREE_FILENAME)));
		lakeTree = loadShapeTree(new ShapeDataInputStream(assetManager.open(LAKE_TREE_FILENAME)));
		roadsLargeTree = loadShapeTree(new ShapeDataInputStream(assetManager.open(ROADS_LARGE_TREE_FILENAME)));

		kuntaTree = loadShapeTree(new ShapeDataInputStream(assetManager.open(KUNTA1_TREE_FILENAME)));
		maakuTree = loadShapeTree(new ShapeDataInputStream(assetManager.open(MAAKU_TREE_FILENAME)));
		roads1Tree = loadShapeTree(new ShapeDataInputStream(assetManager.open(ROADS1_TREE_FILENAME)));
		roads2Tree = loadShapeTree(new ShapeDataInputStream(assetManager.open(ROADS2_TREE_FILENAME)));
		roads3Tree = loadShapeTree(new ShapeDataInputStream(assetManager.open(ROADS3_TREE_FILENAME)));
		topo100Tree = loadShapeTree(new ShapeDataInputStream(assetManager.open(TOPO100_TREE_FILENAME)));
		topo200Tree = loadShapeTree(new ShapeDataInputStream(assetManager.open(TOPO200_TREE_FILENAME)));
		topo300Tree = loadShapeTree(new ShapeDataInputStream(assetManager.open(TOPO300_TREE_FILENAME)));
		topo500Tree = loadShapeTree(new ShapeDataInputStream(assetManager.open(TOPO500_TREE_FILENAME)));
		topo700Tree = loadShapeTree(new ShapeDataInputStream(assetManager.open(TOPO700_TREE_FILENAME)));
		topo1000Tree = loadShapeTree(new ShapeDataInputStream(assetManager.open(TOPO1000_TREE_FILENAME)));
		topo1500Tree = loadShapeTree(new ShapeDataInputStream(assetManager.open(TOPO1500_TREE_FILENAME)));
		topo2000Tree = loadShapeTree(new ShapeDataInputStream(assetManager.open(TOPO2000_TREE_FILENAME)));
		
		Log.d(LOG_TAG, "Loaded shape indexes in " + (System.currentTimeMillis() - time) + "ms");		
	}

	/**
	 * The data file is expected at baseDir/name.dat. An unknown name gives a null tree, so the
	 * result is null.
	 */
	public ShapeFile loadShapeFileForBoundingBox(String baseDir, String shapeDataName, BoundingBox bb) {
		return loadShapeFileForBoundingBox(baseDir + "/" + shapeDataName + ".dat", getTreeForData(shapeDataName), bb);
	}

	/**
	 * Names match case-insensitively. A null or unknown name returns null.
	 */
	private ShapeTree getTreeForData(String shapeDataName) {
		ShapeTree tree = null;

		if (shapeDataName != null) {
			if (shapeDataName.equalsIgnoreCase(COUNTRY_BORDER_NAME)) {
				tree = countryBorderTree;
			} else if (shapeDataName.equalsIgnoreCase(COUNTRY_BORDERS_LARGE_SCALE_NAME)) {
				tree = countryBorderLargeTree;
			} else if (shapeDataName.equalsIgnoreCase(COUNTRY_NAME)) {
				tree = countryTree;
			} else if (shapeDataName.equalsIgnoreCase(COUNTRY_LARGE_SCALE_NAME)) {
				tree = countryLargeTree;
			} else if (shapeDataName.equalsIgnoreCase(KUNTA1_NAME)) {
				tree = kuntaTree;
			} else if (shapeDataName.equalsIgnoreCase(LAKE_NAME)) {
				tree = lakeTree;
			} else if (shapeDataName.equalsIgnoreCase(MAAKU_NAME)) {
				tree = maakuTree;
			} else if (shapeDataName.equalsIgnoreCase(MAJOR_WATER_EUROPE_NAME)) {
				tree = majorWaterTree;
			} else if (shapeDataName.equalsIgnoreCase(ROADS1_NAME)) {
				tree = roads1Tree;
			} else if (shapeDataName.equalsIgnoreCase(ROADS2_NAME)) {
				tree = roads2Tree;
			} else if (shapeDataName.equalsIgnoreCase(ROADS3_NAME)) {
				tree = roads3Tree;
			} else if (shapeDataName.equalsIgnoreCase(ROADS_LARGE_SCALE_NAME)) {
				tree = roadsLargeTree;
			} else if (shapeDataName.equalsIgnoreCase(TOPO1000_NAME)) {
				tree = topo1000Tree;
			} else if (shapeDataName.equalsIgnoreCase(TOPO100_NAME)) {
				tree = topo100Tree;
			} else if (shapeDataName.equalsIgnoreCase(TOPO1500_NAME)) {
				tree = topo1500Tree;
			} else if (shapeDataName.equalsIgnoreCase(TOPO2000_NAME)) {
				tree = topo2000Tree;
			} else if (shapeDataName.equalsIgnoreCase(TOPO200_NAME)) {
				tree = topo200Tree;
			} else if (shapeDataName.equalsIgnoreCase(TOPO300_NAME)) {
				tree = topo300Tree;
			} else if (shapeDataName.equalsIgnoreCase(TOPO500_NAME)) {
				tree = topo500Tree;
			} else if (shapeDataName.equalsIgnoreCase(TOPO700_NAME)) {
				tree = topo700Tree;
			}
		}

		return tree;
	}

	/**
	 * The asset is written under the same name into the app's private files directory with
	 * MODE_PRIVATE, replacing any existing file.
	 */
	private void copyAssets(String assetFilename) {
		Resources resources = context.getResources();
		AssetManager assetManager = resources.getAssets();
		InputStream in = null;
		try {
			in = context.openFileInput(assetFilename);
		} catch (FileNotFoundException e) {
			// very normal
			Log.d(LOG_TAG, "file exists: " + assetFilename);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.d(LOG_TAG, "file could not be closed: " + assetFilename);
				}
			}
		}

		// A failed copy is logged and not rethrown, so the remaining assets are still copied.
		// write the asset to local storage; both streams are closed also when the copy fails
		try (InputStream asset = assetManager.open(assetFilename);
				OutputStream out = context.openFileOutput(assetFilename, Context.MODE_PRIVATE)) {
			copyFile(asset, out);
			out.flush();
		} catch (IOException e) {
			Log.e(LOG_TAG, "Failed to copy asset file: " + assetFilename, e);
		}
	}

	/**
	 * The loop copies until end of stream. Neither stream is closed here, so the caller closes
	 * them.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Loads the parts of the given shape data file that intersect the bounding box.
	 * 
	 * @return the loaded shape file, or null if an argument is null or the file can't be read
	 */
	public ShapeFile loadShapeFileForBoundingBox(String filename, ShapeTree shapeTree, BoundingBox bb) {

		ShapeFile shapeFile = null;

		if (filename == null) {
			Log.d(LOG_TAG, "filename is null");
		}
		if (shapeTree == null) {
			Log.d(LOG_TAG, "tree is null");
		}
		if (bb == null) {
			Log.d(LOG_TAG, "bb is null");
		}

		// If any argument is null, the null checks above have already logged it, and null is
		// returned.
		if (filename != null && shapeTree != null && bb != null) {
			// read file to buffer
			File file = new File(filename);

			if (file.exists()) {
				ShapeRandomAccessFile rafile = null;
				try {
					// The file bytes are cached per name, so later boxes on the same file skip the
					// disk read.
					ByteBuffer buf = bufferFromFile(file);
					if (buf != null) {
						shapeFile = loadShapeFileForBoundingBox(buf, shapeTree, bb);
					}
				} catch (IOException e1) {
					// A read failure is only printed, and null is returned.
					e1.printStackTrace();
				} finally {
					try {
						if (rafile != null) {
							rafile.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			} else {
				Log.d(LOG_TAG, "file does not exist");
			}
		}

		return shapeFile;
	}

	/**
	 * Reads the whole file into a little-endian buffer, caching the bytes by file name.
	 */
	private synchronized ByteBuffer bufferFromFile(File file) throws IOException {
		ByteBuffer buf;
		// The cache key is the bare file name, not the full path. Two files with the same name in
		// different directories share one cached byte array.
		byte[] bytes = buffers.get(file.getName());
		if (bytes == null) {
			long time = System.currentTimeMillis();
			BufferedInputStream din = new BufferedInputStream(new FileInputStream(file), 4096);
			// The output stream is presized to the file length, so reading the file once needs no
			// growth of the array.
			ByteArrayOutputStream baos = new ByteArrayOutputStream((int) file.length());

			int r;
			byte[] buffer = new byte[4096];
			while ((r = din.read(buffer)) > -1) {
				baos.write(buffer, 0, r);
			}
			din.close();

			bytes = baos.toByteArray();
			buf = ByteBuffer.wrap(bytes);
			buf.order(ByteOrder.LITTLE_ENDIAN);

			Log.d(LOG_TAG, "Read full shape file " + baos.size() + "bytes in " + (System.currentTimeMillis() - time) + "ms ");
			buffers.put(file.getName(), bytes);
		} else {
			// Each call gets its own wrapper, so callers' positions and limits are independent.
			// Points sliced from it still share the cached array.
			buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		}

		return buf;
	}

	/**
	 * Any null argument throws IllegalArgumentException. The String overload checks for nulls
	 * first and returns null instead.
	 */
	public ShapeFile loadShapeFileForBoundingBox(ByteBuffer buffer, ShapeTree tree, BoundingBox bb) {

		if (buffer == null || bb == null || tree == null) {
			throw new IllegalArgumentException();
		}

		ShapeFile shapeFile = new ShapeFile();
		ArrayList<ShapePart> allParts = new ArrayList<ShapePart>();
		// One 1024th of the box area. For example, an area of 2048 gives a threshold of 2.
		float areaTreshold = bb.getArea() / 1024;

		// load parts recursively
		allParts = loadPartTree(buffer, tree, bb, areaTreshold);

		// set parts to shapefile
		shapeFile.setCount(allParts.size());
		ShapePart[] parts = new ShapePart[shapeFile.getCount()];
		parts = allParts.toArray(parts);
		shapeFile.setParts(parts);

		return shapeFile;
	}

	/**
	 * Collects the parts of the tree and its subtrees whose bounding box intersects the given one.
	 */
	public ArrayList<ShapePart> loadPartTree(ByteBuffer buffer, ShapeTree shapeTree, BoundingBox bb, float areaTreshold) {
		ArrayList<ShapePart> allParts = new ArrayList<ShapePart>();

		if (buffer == null || shapeTree == null || bb == null) {
			throw new IllegalArgumentException();
		}

		ArrayList<ShapePart> parts;
		if (bb.intersects(shapeTree.getBoundingBox())) {

			// Parts of an intersecting node are all added without a per-part test. They come
			// before the subtrees' parts in the result.
			for (int i = 0; i < shapeTree.getPartsCount(); i++) {
				// The tree stores byte offsets into the data buffer for each part.
				ShapePart part = loadPartFromBuffer(buffer, shapeTree.getParts()[i]);
				allParts.add(part);
			}
			for (int i = 0; i < shapeTree.getSubtreesCount(); i++) {
				parts = loadPartTree(buffer, shapeTree.getSubtrees()[i], bb, areaTreshold);
				allParts.addAll(parts);
			}
		}
		return allParts;
	}

	/**
	 * Reads the part at the given buffer offset; its points are a slice of the buffer.
	 */
	public ShapePart loadPartFromBuffer(ByteBuffer buffer, int fp) {

		// Every multi-byte value in the data file is little-endian, so the order is set on the
		// shared buffer before any header read.
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		ShapePart part = new ShapePart();

		// read header
		int size = buffer.getInt(fp);
		int count = buffer.getInt(fp);
		// The header floats follow the leading int at offsets 4, 8, 12 and 16. The maxima are
		// built as min plus span.
		float xmin = buffer.getFloat(fp + 4);
		float ymin = buffer.getFloat(fp + 8);
		float xspan = buffer.getFloat(fp + 12);
		float yspan = buffer.getFloat(fp + 16);
		
		part.lonMin = xmin;
		part.latMin = ymin;
		part.lonMax = xmin + xspan;
		part.latMax = ymin + yspan;
		part.area = xspan * yspan;
		part.count = count;
		
		// The points begin right after the fixed header.
		fp = fp + PART_HEADER_LENGTH;

		// read points
		buffer.position(fp);
		buffer.limit(fp + size * POINT_SIZE);
		ByteBuffer buf = buffer.slice().order(ByteOrder.LITTLE_ENDIAN);

		part.points = buf;
		// This resets position and limit for the next part. Without it, a later position(fp) past
		// the old limit would throw IllegalArgumentException.
		buffer.clear();

		return part;
	}

	/**
	 * Loads a shape tree recursively from the given stream and closes the stream.
	 * 
	 * @param is
	 *            The stream where the tree is
	 */
	public ShapeTree loadShapeTree(ShapeDataInputStream is) {

		ShapeTree shapeTree = null;
		if (is != null) {

			shapeTree = new ShapeTree();

			shapeTree = loadShapeSubTree(is);

			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return shapeTree;
	}

	/**
	 * The stream layout of one node is: a part count int, a subtree count int, then x, y, w and h
	 * floats, then one int offset per part, then each subtree in the same layout, depth-first.
	 */
	public ShapeTree loadShapeSubTree(ShapeDataInputStream dataIn) {

		ShapeTree shapeTree = null;

		if (dataIn != null) {

			shapeTree = new ShapeTree();

			try {

				// first read part count and subtree count
				int partCount = dataIn.readShapeInt();
				int subtreeCount = dataIn.readShapeInt();
				shapeTree.setPartsCount(partCount);
				shapeTree.setSubtreesCount(subtreeCount);

				// bounding box
				float x = dataIn.readShapeFloat();
				float y = dataIn.readShapeFloat();
				float w = dataIn.readShapeFloat();
				float h = dataIn.readShapeFloat();

				// The box is stored as min and max corners. For example, x = 20 and w = 5 give a
				// maximum x of 25.
				BoundingBox bb = new BoundingBox(x, y, x + w, y + h);
				shapeTree.setBoundingBox(bb);

				// With a count of zero, the parts or subtrees array is never set on the tree.
				if (partCount > 0) {
					int[] parts = new int[partCount];
					for (int i = 0; i < partCount; i++) {
						parts[i] = dataIn.readShapeInt();
					}
					shapeTree.setParts(parts);
				}

				if (subtreeCount > 0) {
					ShapeTree[] subTrees = new ShapeTree[subtreeCount];
					for (int i = 0; i < subtreeCount; i++) {
						// Subtrees are read in stream order, so each child must be read fully
						// before the next one begins.
						subTrees[i] = loadShapeSubTree(dataIn);
					}

					shapeTree.setSubtrees(subTrees);
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return shapeTree;
	}

	/**
	 * Reads a little-endian int at the given position, or -1 if it is out of range.
	 */
	public int readShapeInt(final byte[] b, int pos) {

		int val = -1;

		if (pos >= 0 && pos <= b.length - 4) {
			ByteBuffer buf = ByteBuffer.wrap(b, pos, 4);
			buf.order(ByteOrder.LITTLE_ENDIAN);
			val = buf.getInt();
		}
		return val;
	}

	/**
	 * Reads a little-endian float at the given position, or -1 if it is out of range.
	 */
	public float readShapeFloat(final byte[] b, int pos) {

		float val = -1;

		if (pos >= 0 && pos <= b.length - 4) {
			ByteBuffer buf = ByteBuffer.wrap(b, pos, 4);
			buf.order(ByteOrder.LITTLE_ENDIAN);
			val = buf.getFloat();
		}
		return val;
	}

	/**
	 * @return the countryData
	 */
	public ShapeFile getCountryData() {
		return countryData;
	}

	/**
	 * @param countryData
	 *            the countryData to set
	 */
	public void setCountryData(ShapeFile countryData) {
		this.countryData = countryData;
	}

	/**
	 * @return the countryBorderData
	 */
	public ShapeFile getCountryBorderData() {
		return countryBorderData;
	}

	/**
	 * @param countryBorderData
	 *            the countryBorderData to set
	 */
	public void setCountryBorderData(ShapeFile countryBorderData) {
		this.countryBorderData = countryBorderData;
	}

	/**
	 * @return the countryLargeData
	 */
	public ShapeFile getCountryLargeData() {
		return countryLargeData;
	}

	/**
	 * @param countryLargeData
	 *            the countryLargeData to set
	 */
	public void setCountryLargeData(ShapeFile countryLargeData) {
		this.countryLargeData = countryLargeData;
	}

	/**
	 * @return the countryBorderLargeData
	 */
	public ShapeFile getCountryBorderLargeData() {
		return countryBorderLargeData;
	}

	/**
	 * @param countryBorderLargeData
	 *            the countryBorderLargeData to set
	 */
	public void setCountryBorderLargeData(ShapeFile countryBorderLargeData) {
		this.countryBorderLargeData = countryBorderLargeData;
	}

	/**
	 * @return the majorWaterData
	 */
	public ShapeFile getMajorWaterData() {
		return majorWaterData;
	}

	/**
	 * @param majorWaterData
	 *            the majorWaterData to set
	 */
	public void setMajorWaterData(ShapeFile majorWaterData) {
		this.majorWaterData = majorWaterData;
	}

	/**
	 * @return the lakeData
	 */
	public ShapeFile getLakeData() {
		return lakeData;
	}

	/**
	 * @param lakeData
	 *            the lakeData to set
	 */
	public void setLakeData(ShapeFile lakeData) {
		this.lakeData = lakeData;
	}

	/**
	 * @return the roadsLargeData
	 */
	public ShapeFile getRoadsLargeData() {
		return roadsLargeData;
	}

	/**
	 * @param roadsLargeData
	 *            the roadsLargeData to set
	 */
	public void setRoadsLargeData(ShapeFile roadsLargeData) {
		this.roadsLargeData = roadsLargeData;
	}

	/**
	 * @return the kuntaData
	 */
	public ShapeFile getKuntaData() {
		return kuntaData;
	}

	/**
	 * @param kuntaData
	 *            the kuntaData to set
	 */
	public void setKuntaData(ShapeFile kuntaData) {
		this.kuntaData = kuntaData;
	}

	/**
	 * @return the maakuData
	 */
	public ShapeFile getMaakuData() {
		return maakuData;
	}

	/**
	 * @param maakuData
	 *            the maakuData to set
	 */
	public void setMaakuData(ShapeFile maakuData) {
		this.maakuData = maakuData;
	}

	/**
	 * @return the roads1Data
	 */
	public ShapeFile getRoads1Data() {
		return roads1Data;
	}

	/**
	 * @param roads1Data
	 *            the roads1Data to set
	 */
	public void setRoads1Data(ShapeFile roads1Data) {
		this.roads1Data = roads1Data;
	}

	/**
	 * @return the roads2Data
	 */
	public ShapeFile getRoads2Data() {
		return roads2Data;
	}

	/**
	 * @param roads2Data
	 *            the roads2Data to set
	 */
	public void setRoads2Data(ShapeFile roads2Data) {
		this.roads2Data = roads2Data;
	}

	/**
	 * @return the roads3Data
	 */
	public ShapeFile getRoads3Data() {
		return roads3Data;
	}

	/**
	 * @param roads3Data
	 *            the roads3Data to set
	 */
	public void setRoads3Data(ShapeFile roads3Data) {
		this.roads3Data = roads3Data;
	}

	/**
	 * @return the topo100Data
	 */
	public ShapeFile getTopo100Data() {
		return topo100Data;
	}

	/**
	 * @param topo100Data
	 *            the topo100Data to set
	 */
	public void setTopo100Data(ShapeFile topo100Data) {
		this.topo100Data = topo100Data;
	}

	/**
	 * @return the topo200Data
	 */
	public ShapeFile getTopo200Data() {
		return topo200Data;
	}

	/**
	 * @param topo200Data
	 *            the topo200Data to set
	 */
	public void setTopo200Data(ShapeFile topo200Data) {
		this.topo200Data = topo200Data;
	}

	/**
	 * @return the topo300Data
	 */
	public ShapeFile getTopo300Data() {
		return topo300Data;
	}

	/**
	 * @param topo300Data
	 *            the topo300Data to set
	 */
	public void setTopo300Data(ShapeFile topo300Data) {
		this.topo300Data = topo300Data;
	}

	/**
	 * @return the topo500Data
	 */
	public ShapeFile getTopo500Data() {
		return topo500Data;
	}

	/**
	 * @param topo500Data
	 *            the topo500Data to set
	 */
	public void setTopo500Data(ShapeFile topo500Data) {
		this.topo500Data = topo500Data;
	}

	/**
	 * @return the topo700Data
	 */
	public ShapeFile getTopo700Data() {
		return topo700Data;
	}

	/**
	 * @param topo700Data
	 *            the topo700Data to set
	 */
	public void setTopo700Data(ShapeFile topo700Data) {
		this.topo700Data = topo700Data;
	}

	/**
	 * @return the topo1000Data
	 */
	public ShapeFile getTopo1000Data() {
		return topo1000Data;
	}

	/**
	 * @param topo1000Data
	 *            the topo1000Data to set
	 */
	public void setTopo1000Data(ShapeFile topo1000Data) {
		this.topo1000Data = topo1000Data;
	}

	/**
	 * @return the topo1500Data
	 */
	public ShapeFile getTopo1500Data() {
		return topo1500Data;
	}

	/**
	 * @param topo1500Data
	 *            the topo1500Data to set
	 */
	public void setTopo1500Data(ShapeFile topo1500Data) {
		this.topo1500Data = topo1500Data;
	}

	/**
	 * @return the topo2000Data
	 */
	public ShapeFile getTopo2000Data() {
		return topo2000Data;
	}

	/**
	 * @param topo2000Data
	 *            the topo2000Data to set
	 */
	public void setTopo2000Data(ShapeFile topo2000Data) {
		this.topo2000Data = topo2000Data;
	}

	/**
	 * @return the countryTree
	 */
	public ShapeTree getCountryTree() {
		return countryTree;
	}

	/**
	 * @param countryTree
	 *            the countryTree to set
	 */
	public void setCountryTree(ShapeTree countryTree) {
		this.countryTree = countryTree;
	}

	/**
	 * @return the countryBorderTree
	 */
	public ShapeTree getCountryBorderTree() {
		return countryBorderTree;
	}

	/**
	 * @param countryBorderTree
	 *            the countryBorderTree to set
	 */
	public void setCountryBorderTree(ShapeTree countryBorderTree) {
		this.countryBorderTree = countryBorderTree;
	}

	/**
	 * @return the countryLargeTree
	 */
	public ShapeTree getCountryLargeTree() {
		return countryLargeTree;
	}

	/**
	 * @param countryLargeTree
	 *            the countryLargeTree to set
	 */
	public void setCountryLargeTree(ShapeTree countryLargeTree) {
		this.countryLargeTree = countryLargeTree;
	}

	/**
	 * @return the countryBorderLargeTree
	 */
	public ShapeTree getCountryBorderLargeTree() {
		return countryBorderLargeTree;
	}

	/**
	 * @param countryBorderLargeTree
	 *            the countryBorderLargeTree to set
	 */
	public void setCountryBorderLargeTree(ShapeTree countryBorderLargeTree) {
		this.countryBorderLargeTree = countryBorderLargeTree;
	}

	/**
	 * @return the majorWaterTree
	 */
	public ShapeTree getMajorWaterTree() {
		return majorWaterTree;
	}

	/**
	 * @param majorWaterTree
	 *            the majorWaterTree to set
	 */
	public void setMajorWaterTree(ShapeTree majorWaterTree) {
		this.majorWaterTree = majorWaterTree;
	}

	/**
	 * @return the lakeTree
	 */
	public ShapeTree getLakeTree() {
		return lakeTree;
	}

	/**
	 * @param lakeTree
	 *            the lakeTree to set
	 */
	public void setLakeTree(ShapeTree lakeTree) {
		this.lakeTree = lakeTree;
	}

	/**
	 * @return the roadsLargeTree
	 */
	public ShapeTree getRoadsLargeTree() {
		return roadsLargeTree;
	}

	/**
	 * @param roadsLargeTree
	 *            the roadsLargeTree to set
	 */
	public void setRoadsLargeTree(ShapeTree roadsLargeTree) {
		this.roadsLargeTree = roadsLargeTree;
	}

	/**
	 * @return the kuntaTree
	 */
	public ShapeTree getKuntaTree() {
		return kuntaTree;
	}

	/**
	 * @param kuntaTree
	 *            the kuntaTree to set
	 */
	public void setKuntaTree(ShapeTree kuntaTree) {
		this.kuntaTree = kuntaTree;
	}

	/**
	 * @return the maakuTree
	 */
	public ShapeTree getMaakuTree() {
		return maakuTree;
	}

	/**
	 * @param maakuTree
	 *            the maakuTree to set
	 */
	public void setMaakuTree(ShapeTree maakuTree) {
		this.maakuTree = maakuTree;
	}

	/**
	 * @return the roads1Tree
	 */
	public ShapeTree getRoads1Tree() {
		return roads1Tree;
	}

	/**
	 * @param roads1Tree
	 *            the roads1Tree to set
	 */
	public void setRoads1Tree(ShapeTree roads1Tree) {
		this.roads1Tree = roads1Tree;
	}

	/**
	 * @return the roads2Tree
	 */
	public ShapeTree getRoads2Tree() {
		return roads2Tree;
	}

	/**
	 * @param roads2Tree
	 *            the roads2Tree to set
	 */
	public void setRoads2Tree(ShapeTree roads2Tree) {
		this.roads2Tree = roads2Tree;
	}

	/**
	 * @return the roads3Tree
	 */
	public ShapeTree getRoads3Tree() {
		return roads3Tree;
	}

	/**
	 * @param roads3Tree
	 *            the roads3Tree to set
	 */
	public void setRoads3Tree(ShapeTree roads3Tree) {
		this.roads3Tree = roads3Tree;
	}

	/**
	 * @return the topo100Tree
	 */
	public ShapeTree getTopo100Tree() {
		return topo100Tree;
	}

	/**
	 * @param topo100Tree
	 *            the topo100Tree to set
	 */
	public void setTopo100Tree(ShapeTree topo100Tree) {
		this.topo100Tree = topo100Tree;
	}

	/**
	 * @return the topo200Tree
	 */
	public ShapeTree getTopo200Tree() {
		return topo200Tree;
	}

	/**
	 * @param topo200Tree
	 *            the topo200Tree to set
	 */
	public void setTopo200Tree(ShapeTree topo200Tree) {
		this.topo200Tree = topo200Tree;
	}

	/**
	 * @return the topo300Tree
	 */
	public ShapeTree getTopo300Tree() {
		return topo300Tree;
	}

	/**
	 * @param topo300Tree
	 *            the topo300Tree to set
	 */
	public void setTopo300Tree(ShapeTree topo300Tree) {
		this.topo300Tree = topo300Tree;
	}

	/**
	 * @return the topo500Tree
	 */
	public ShapeTree getTopo500Tree() {
		return topo500Tree;
	}

	/**
	 * @param topo500Tree
	 *            the topo500Tree to set
	 */
	public void setTopo500Tree(ShapeTree topo500Tree) {
		this.topo500Tree = topo500Tree;
	}

	/**
	 * @return the topo700Tree
	 */
	public ShapeTree getTopo700Tree() {
		return topo700Tree;
	}

	/**
	 * @param topo700Tree
	 *            the topo700Tree to set
	 */
	public void setTopo700Tree(ShapeTree topo700Tree) {
		this.topo700Tree = topo700Tree;
	}

	/**
	 * @return the topo1000Tree
	 */
	public ShapeTree getTopo1000Tree() {
		return topo1000Tree;
	}

	/**
	 * @param topo1000Tree
	 *            the topo1000Tree to set
	 */
	public void setTopo1000Tree(ShapeTree topo1000Tree) {
		this.topo1000Tree = topo1000Tree;
	}

	/**
	 * @return the topo1500Tree
	 */
	public ShapeTree getTopo1500Tree() {
		return topo1500Tree;
	}

	/**
	 * @param topo1500Tree
	 *            the topo1500Tree to set
	 */
	public void setTopo1500Tree(ShapeTree topo1500Tree) {
		this.topo1500Tree = topo1500Tree;
	}

	/**
	 * @return the topo2000Tree
	 */
	public ShapeTree getTopo2000Tree() {
		return topo2000Tree;
	}

	/**
	 * @param topo2000Tree
	 *            the topo2000Tree to set
	 */
	public void setTopo2000Tree(ShapeTree topo2000Tree) {
		this.topo2000Tree = topo2000Tree;
	}

}
