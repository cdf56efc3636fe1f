/** A rectangle of field cells; right and bottom are exclusive. */
class Rect {
	public int left;
	public int top;
	public int right;
	public int bottom;

	Rect(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	void set(Rect r) {
		left = r.left;
		top = r.top;
		right = r.right;
		bottom = r.bottom;
	}

	int area() {
		return (right - left) * (bottom - top);
	}
}
