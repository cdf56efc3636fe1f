import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * The player, an enemy, the wasp, one of its shots or the bonus item. posX/posY is the centre;
 * the frame is drawn at drawX/drawY. Directions are PlayCanvas's: 0 up, 1 left, 2 down, 3 right.
 */
class Actor {
	/** Shield time in ms given by the shield item. */
	private static final int SHIELD_TIME = 9998;

	/** A shot's unit steps for its motion index 0..7, clockwise from up. */
	private static final int[] COMPASS_X = { 0, 1, 1, 1, 0, -1, -1, -1 };
	private static final int[] COMPASS_Y = { -1, -1, 0, 1, 1, 1, 0, -1 };

	Sprite sprite;
	int posX;
	int posY;
	int drawX;
	int drawY;
	int drawWidth;
	int drawHeight;
	/** Relative to the draw position. */
	Rect collisionBox;

	boolean active;
	int kind;
	boolean projectile;
	boolean shooter;
	/** An enemy's speed (4..7), or a shot's compass index (0..7). */
	int motion;
	/** A shot's speed in pixels per step. */
	int stride;
	int edgeMask;
	int fireTimer;
	int fireState;
	boolean shielded;
	int shieldTime;

	/** Where the player faces, or the way an enemy must go after its last bounce. */
	private int direction;
	/** An enemy's heading: -1 or 1 on each axis. */
	private int headingX = 1;
	private int headingY = -1;
	/** Speed carried over between steps, in quarter pixels. */
	private int progress;

	void setCollisionBox(int x, int y, int width, int height) {
		collisionBox = new Rect(x, y, x + width, y + height);
	}

	void setPosition(int x, int y) {
		posX = x;
		posY = y;
		place();
	}

	void moveBy(int dx, int dy) {
		setPosition(posX + dx, posY + dy);
	}

	private void place() {
		drawWidth = sprite.getWidth();
		drawHeight = sprite.getHeight();
		drawX = posX - drawWidth / 2;
		drawY = posY - drawHeight / 2;
	}

	void draw(Graphics g) {
		place();
		sprite.setPosition(drawX, drawY);
		sprite.paint(g);
	}

	boolean collidesWith(Actor other) {
		place();
		other.place();
		return drawX + collisionBox.left < other.drawX + other.collisionBox.right
				&& other.drawX + other.collisionBox.left < drawX + collisionBox.right
				&& drawY + collisionBox.top < other.drawY + other.collisionBox.bottom
				&& other.drawY + other.collisionBox.top < drawY + collisionBox.bottom;
	}

	void update(long delta) {
		if (fireTimer > 0) {
			fireTimer -= delta;
		}
		if (shielded) {
			shieldTime -= delta;
			if (shieldTime <= 0) {
				shieldTime = 0;
				shielded = false;
			}
		}
	}

	void activateShield() {
		shielded = true;
		shieldTime = SHIELD_TIME;
	}

	void setDirection(int direction) {
		this.direction = direction;
	}

	/** Turns the heading the way the last bounce asked for. */
	void updateHeading() {
		switch (direction) {
		case 0:
			headingY = -1;
			break;
		case 1:
			headingX = -1;
			break;
		case 2:
			headingY = 1;
			break;
		default:
			headingX = 1;
			break;
		}
	}

	/** Turns back the way it came. */
	void reverse() {
		headingX = -headingX;
		headingY = -headingY;
		direction = (direction + 2) % 4;
	}

	/**
	 * One step: a shot flies straight by its stride; an enemy moves diagonally by 1 or 2 pixels,
	 * motion / 4 pixels on average, which is less than Board looks ahead for walls.
	 */
	void move() {
		if (projectile) {
			moveBy(COMPASS_X[motion] * stride, COMPASS_Y[motion] * stride);
			return;
		}
		progress += motion;
		int step = progress / 4;
		progress %= 4;
		moveBy(headingX * step, headingY * step);
	}

	void resetMotion() {
		progress = 0;
	}
}
