/** A point of the field, such as the start of the trail. */
class HitInfo {
	int x;
	int y;

	HitInfo(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
