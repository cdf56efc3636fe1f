import javax.microedition.lcdui.Image;

/**
 * The game's images by index. Image i of sheet "g" is the resource /g<i>.png; each is loaded on
 * first use and kept.
 */
class SpriteSheet {
	private static final int IMAGE_COUNT = 11;

	private final String name;
	private final Image[] images = new Image[IMAGE_COUNT];

	SpriteSheet(String name) {
		this.name = name;
		GameMidlet.loadTotal = IMAGE_COUNT;
	}

	Image getImage(int i) {
		if (images[i] == null) {
			images[i] = GameMidlet.loadImage("/" + name + i + ".png");
		}
		return images[i];
	}
}
