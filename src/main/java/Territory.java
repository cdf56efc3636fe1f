import java.util.Vector;

/** The captured land: the rects of the field that captures took, in capture order. */
class Territory {
	public Vector rects = new Vector();

	private int fieldX;
	private int fieldY;
	private int fieldWidth;
	private int fieldHeight;

	/** Whether the player was out in the free field at the last classify. */
	private boolean wasOut;

	/** The field's place and size; the last two arguments (0 where the game calls it) are unused. */
	void init(int x, int y, int width, int height, int unusedX, int unusedY) {
		fieldX = x;
		fieldY = y;
		fieldWidth = width;
		fieldHeight = height;
	}

	void reset() {
		rects.removeAllElements();
		wasOut = false;
	}

	void occupy(Vector captured) {
		for (int i = 0; i < captured.size(); i++) {
			rects.addElement(captured.elementAt(i));
		}
	}

	int filledArea() {
		return totalArea(rects);
	}

	boolean contains(int x, int y) {
		return intersects(rects, new Rect(x, y, x + 1, y + 1));
	}

	/**
	 * 1 on safe ground (the field's edge, or captured land with its edge), 0 out in the free
	 * field, -1 on the first safe position after having been out.
	 */
	int classify(int x, int y) {
		boolean safe = x <= fieldX || y <= fieldY || x >= fieldX + fieldWidth - 1
				|| y >= fieldY + fieldHeight - 1 || intersects(rects, new Rect(x - 1, y - 1, x + 2, y + 2));
		if (!safe) {
			wasOut = true;
			return 0;
		}
		if (wasOut) {
			wasOut = false;
			return -1;
		}
		return 1;
	}

	/** A new Vector of fewer rects covering the same cells: rects of one column span are stacked. */
	static Vector normalize(Vector source) {
		Vector merged = new Vector();
		for (int i = 0; i < source.size(); i++) {
			Rect r = (Rect) source.elementAt(i);
			Rect below = null;
			for (int j = merged.size() - 1; j >= 0 && below == null; j--) {
				Rect m = (Rect) merged.elementAt(j);
				if (m.left == r.left && m.right == r.right && m.bottom == r.top) {
					below = m;
				}
			}
			if (below != null) {
				below.bottom = r.bottom;
			} else {
				merged.addElement(new Rect(r.left, r.top, r.right, r.bottom));
			}
		}
		return merged;
	}

	static boolean intersects(Vector rects, Rect r) {
		for (int i = 0; i < rects.size(); i++) {
			Rect a = (Rect) rects.elementAt(i);
			if (a.left < r.right && r.left < a.right && a.top < r.bottom && r.top < a.bottom) {
				return true;
			}
		}
		return false;
	}

	static int totalArea(Vector rects) {
		int area = 0;
		for (int i = 0; i < rects.size(); i++) {
			area += ((Rect) rects.elementAt(i)).area();
		}
		return area;
	}
}
