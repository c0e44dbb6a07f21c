import javax.microedition.lcdui.Image;

/**
 * Набор кадров одной картинки, который заполняет GameEngine.loadTile.
 * Кадры тайла с номером больше 1024 дополнены зеркальными копиями: копия
 * кадра i лежит под номером i + images.length / 2.
 */
class Tile {
	short width;
	short height;
	Image[] images;
	short[] offsetX;
	short[] offsetY;

	/**
	 * Освободить кадры и их смещения.
	 */
	void release() {
		images = null;
		offsetX = null;
		offsetY = null;
	}
}
