import javax.microedition.lcdui.Graphics;

/** A score text that rises from where it was earned and disappears when its life runs out. */
class Popup {
	int x;
	int y;
	String text;
	/** Milliseconds left to show. */
	int life;
	/** Milliseconds shown so far. */
	int age;
	boolean active;

	/** The area the last draw covered. */
	int left;
	int top;
	int width;
	int height;

	void update(long delta) {
		age += delta;
		life -= delta;
		// rises about one pixel per 25 ms
		y -= (int) (delta / 25);
	}

	void draw(Graphics g) {
		GameMidlet.drawText(text, x, y, g);
		left = x;
		top = y;
		width = GameMidlet.textWidth(text);
		height = g.getFont().getHeight();
	}
}
