import javax.microedition.lcdui.Graphics;

/**
 * Один кадр тайла в заданной позиции экрана или мира.
 */
class Sprite {
	Tile tile;
	int width;
	int height;
	int frame;
	int x;
	int y;

	Sprite(Tile tile, int width, int height) {
		this.tile = tile;
		this.width = width;
		this.height = height;
	}

	void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Нарисовать текущий кадр со смещением этого кадра.
	 */
	void draw(Graphics g) {
		g.drawImage(tile.images[frame], x + tile.offsetX[frame], y + tile.offsetY[frame], Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Забыть тайл; сами тайлы освобождает stepLoad.
	 */
	void release() {
		tile = null;
	}
}
