/*
 * Draws one frame of a horizontal image strip centred on a point. setFrame and setPosition only
 * store values; draw cuts that frame out of the strip when it paints.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** A horizontal strip of frames; one frame is drawn centred on the position. */
class DigitSprite {
	private final Image image;
	private final int frameWidth;
	private final int frameHeight;
	private int frame;
	private int x;
	private int y;

	DigitSprite(Image image, int frameWidth, int frameHeight) {
		this.image = image;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
	}

	void setFrame(int frame) {
		this.frame = frame;
	}

	void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	void draw(Graphics g) {
		// The frame's region starts frame * frameWidth from the strip's left edge: frame 3 of
		// 8-pixel frames covers x 24 to 32.
		g.drawRegion(image, frame * frameWidth, 0, frameWidth, frameHeight, Sprite.TRANS_NONE, x, y,
				Graphics.HCENTER | Graphics.VCENTER);
	}
}
