import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The free field, one cell per pixel of the 176 x 194 field, and the player's trail: a start
 * point, the corners where the player turned, and the live end at the player (or the end point).
 */
class Board {
	private static final int WIDTH = 176;
	private static final int HEIGHT = 194;

	/** 1 where the cell is free. */
	private final byte[] free = new byte[WIDTH * HEIGHT];

	private int boundsLeft;
	private int boundsTop;
	private int boundsRight;
	private int boundsBottom;

	/** The trail's points: the start, the corners and, once it is closed, the end point. */
	private final Vector trail = new Vector();
	/** The end of the trail's live segment: the player, while out. */
	private HitInfo liveEnd;
	/** Whether the player is out drawing the trail. */
	private boolean out;
	private boolean locked;

	void reset() {
		for (int i = 0; i < free.length; i++) {
			free[i] = 0;
		}
		clearTrail();
		out = false;
	}

	/** Everything inside the bounds, the bounds' own lines left out, becomes free. */
	void setBounds(int left, int top, int right, int bottom) {
		boundsLeft = left;
		boundsTop = top;
		boundsRight = right;
		boundsBottom = bottom;
		Vector inside = new Vector();
		inside.addElement(new Rect(left + 1, top + 1, right, bottom));
		freeArea(inside);
	}

	void freeArea(Vector rects) {
		for (int i = 0; i < rects.size(); i++) {
			Rect r = (Rect) rects.elementAt(i);
			for (int y = r.top; y < r.bottom; y++) {
				for (int x = r.left; x < r.right; x++) {
					free[y * WIDTH + x] = 1;
				}
			}
		}
	}

	private boolean isFree(int x, int y) {
		return x >= 0 && y >= 0 && x < WIDTH && y < HEIGHT && free[y * WIDTH + x] == 1;
	}

	/** Kind 1 (re)starts the trail at the point; kind 2 sets its end point. */
	void addPoint(int kind, int x, int y) {
		if (kind == 1) {
			trail.removeAllElements();
			trail.addElement(new HitInfo(x, y));
		} else {
			addCorner(x, y);
		}
	}

	void addCorner(int x, int y) {
		if (!trail.isEmpty()) {
			trail.addElement(new HitInfo(x, y));
		}
	}

	/** Moves the trail's live end to the player while the player is out. */
	void refresh(int x, int y) {
		if (out && !trail.isEmpty()) {
			liveEnd = new HitInfo(x, y);
		} else {
			liveEnd = null;
		}
	}

	void setPlayerOut(boolean out) {
		this.out = out;
	}

	void clearTrail() {
		trail.removeAllElements();
		liveEnd = null;
	}

	/** The start point while a trail is being drawn, null on safe ground. */
	HitInfo trailStart() {
		if (!out || trail.isEmpty()) {
			return null;
		}
		return (HitInfo) trail.elementAt(0);
	}

	void setLocked(boolean locked) {
		this.locked = locked;
	}

	boolean isLocked() {
		return locked;
	}

	/** The point lies on the trail drawn so far, the live segment from the last corner left out. */
	boolean isOnTrail(int x, int y) {
		for (int i = 1; i < trail.size(); i++) {
			if (segmentTouches((HitInfo) trail.elementAt(i - 1), (HitInfo) trail.elementAt(i),
					new Rect(x, y, x + 1, y + 1))) {
				return true;
			}
		}
		return false;
	}

	/** The box touches the trail, the live segment to the player included. */
	boolean hitsTrail(Rect box) {
		if (trailStart() == null) {
			return false;
		}
		for (int i = 0; i < trail.size(); i++) {
			HitInfo to = i + 1 < trail.size() ? (HitInfo) trail.elementAt(i + 1) : liveEnd;
			if (to != null && segmentTouches((HitInfo) trail.elementAt(i), to, box)) {
				return true;
			}
		}
		return false;
	}

	private static boolean segmentTouches(HitInfo a, HitInfo b, Rect box) {
		return Math.min(a.x, b.x) < box.right && box.left <= Math.max(a.x, b.x)
				&& Math.min(a.y, b.y) < box.bottom && box.top <= Math.max(a.y, b.y);
	}

	/**
	 * How many sides of the box have cells that are not free within two pixels outside them (an
	 * enemy moves at most two pixels a step, so it turns before it enters them).
	 */
	int countHits(Rect box) {
		int hits = 0;
		for (int side = 0; side < 4; side++) {
			if (sideHits(box, side)) {
				hits++;
			}
		}
		return hits;
	}

	/** The direction away from the one side of the box that hit. */
	int bounceDirection(Rect box) {
		for (int side = 0; side < 4; side++) {
			if (sideHits(box, side)) {
				return (side + 2) % 4;
			}
		}
		return 0;
	}

	/** Side 0 top, 1 left, 2 bottom, 3 right: the direction it faces. */
	private boolean sideHits(Rect box, int side) {
		for (int d = 1; d <= 2; d++) {
			if (side == 0 || side == 2) {
				int y = side == 0 ? box.top - d : box.bottom - 1 + d;
				for (int x = box.left; x < box.right; x++) {
					if (!isFree(x, y)) {
						return true;
					}
				}
			} else {
				int x = side == 1 ? box.left - d : box.right - 1 + d;
				for (int y = box.top; y < box.bottom; y++) {
					if (!isFree(x, y)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Cuts the free field along the closed trail: the free cells on one side of it go into areaA,
	 * all other free cells into areaB, as one-row rects. The trail's cells are no longer free.
	 */
	void split(Vector areaA, Vector areaB) {
		for (int i = 1; i < trail.size(); i++) {
			HitInfo a = (HitInfo) trail.elementAt(i - 1);
			HitInfo b = (HitInfo) trail.elementAt(i);
			for (int y = Math.min(a.y, b.y); y <= Math.max(a.y, b.y); y++) {
				for (int x = Math.min(a.x, b.x); x <= Math.max(a.x, b.x); x++) {
					free[y * WIDTH + x] = 0;
				}
			}
		}
		// side A: the free cells reached from the first free cell beside the trail
		byte[] sideA = new byte[free.length];
		int seed = -1;
		for (int i = 1; i < trail.size() && seed < 0; i++) {
			HitInfo a = (HitInfo) trail.elementAt(i - 1);
			HitInfo b = (HitInfo) trail.elementAt(i);
			for (int y = Math.min(a.y, b.y) - 1; y <= Math.max(a.y, b.y) + 1 && seed < 0; y++) {
				for (int x = Math.min(a.x, b.x) - 1; x <= Math.max(a.x, b.x) + 1 && seed < 0; x++) {
					if (isFree(x, y)) {
						seed = y * WIDTH + x;
					}
				}
			}
		}
		if (seed >= 0) {
			int[] stack = new int[free.length];
			int size = 0;
			stack[size++] = seed;
			sideA[seed] = 1;
			while (size > 0) {
				int cell = stack[--size];
				int x = cell % WIDTH;
				int y = cell / WIDTH;
				for (int n = 0; n < 4; n++) {
					int nx = x + (n == 1 ? -1 : n == 3 ? 1 : 0);
					int ny = y + (n == 0 ? -1 : n == 2 ? 1 : 0);
					if (isFree(nx, ny) && sideA[ny * WIDTH + nx] == 0) {
						sideA[ny * WIDTH + nx] = 1;
						stack[size++] = ny * WIDTH + nx;
					}
				}
			}
		}
		for (int y = 0; y < HEIGHT; y++) {
			int x = 0;
			while (x < WIDTH) {
				int start = x;
				boolean cellFree = isFree(x, y);
				byte cellSide = sideA[y * WIDTH + x];
				while (x < WIDTH && isFree(x, y) == cellFree && sideA[y * WIDTH + x] == cellSide) {
					x++;
				}
				if (cellFree) {
					(cellSide == 1 ? areaA : areaB).addElement(new Rect(start, y, x, y + 1));
				}
			}
		}
	}

	void drawBorder(Graphics g) {
		g.drawRect(boundsLeft, boundsTop, boundsRight - boundsLeft, boundsBottom - boundsTop);
	}

	void drawTrail(Graphics g) {
		if (trailStart() == null) {
			return;
		}
		for (int i = 0; i < trail.size(); i++) {
			HitInfo from = (HitInfo) trail.elementAt(i);
			HitInfo to = i + 1 < trail.size() ? (HitInfo) trail.elementAt(i + 1) : liveEnd;
			if (to != null) {
				g.drawLine(from.x, from.y, to.x, to.y);
			}
		}
	}
}
