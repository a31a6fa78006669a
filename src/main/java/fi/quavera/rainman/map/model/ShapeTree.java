/*
 * Tree node holding a bounding box, an int array named parts and child ShapeTree nodes. The counts
 * are stored apart from the arrays and no setter keeps them in step, so a count matches its array
 * only when both are set together.
 */
package fi.quavera.rainman.map.model;

public class ShapeTree {
	private int partsCount;
	private int subtreesCount;

	private BoundingBox boundingBox;

	private int[] parts;
	private ShapeTree[] subtrees;

	public BoundingBox getBoundingBox() {
		return boundingBox;
	}

	public void setBoundingBox(BoundingBox boundingBox) {
		this.boundingBox = boundingBox;
	}

	public int getPartsCount() {
		return partsCount;
	}

	public void setPartsCount(int partsCount) {
		this.partsCount = partsCount;
	}

	public int getSubtreesCount() {
		return subtreesCount;
	}

	public void setSubtreesCount(int subtreesCount) {
		this.subtreesCount = subtreesCount;
	}
	
	public int[] getParts() {
		return parts;
	}

	public void setParts(int[] parts) {
		this.parts = parts;
	}

	public ShapeTree[] getSubtrees() {
		return subtrees;
	}

	public void setSubtrees(ShapeTree[] subtrees) {
		this.subtrees = subtrees;
	}

	
}
