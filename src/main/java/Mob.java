/*
 * Draws a columns by rows grid of one tile's frames with its top-left corner at layerX, layerY,
 * visiting only the cells that overlap the clip rectangle.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Слой из клеток одного тайла. Клетка 0 пуста, клетка v рисует кадр v - 1.
 * Слой 0 уровня — земля: непустая клетка твёрдая.
 */
class Mob {
	/**
	 * Row-major, columns * rows bytes: cell (column, row) sits at row * columns + column.
	 */
	byte[] cells;
	int layerX;
	int layerY;
	short columns;
	short rows;
	Tile tile;
	short tileWidth;
	short tileHeight;

	Mob(short columns, short rows, Tile tile, short tileWidth, short tileHeight) {
		this.columns = columns;
		this.rows = rows;
		this.tile = tile;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		cells = new byte[columns * rows];
	}

	int columns() {
		return columns;
	}

	int rows() {
		return rows;
	}

	int tileWidth() {
		return tileWidth;
	}

	int tileHeight() {
		return tileHeight;
	}

	/**
	 * Нарисовать только клетки, попадающие в область отсечения.
	 */
	void draw(Graphics g) {
		// Clip edges become cell indices clamped to the grid: clip x 40, layerX -10 and tileWidth
		// 16 give column 50 / 16 = 3.
		int left = Math.max(0, (g.getClipX() - layerX) / tileWidth);
		int top = Math.max(0, (g.getClipY() - layerY) / tileHeight);
		int right = Math.min(columns - 1, (g.getClipX() + g.getClipWidth() - layerX) / tileWidth);
		int bottom = Math.min(rows - 1, (g.getClipY() + g.getClipHeight() - layerY) / tileHeight);
		for (int row = top; row <= bottom; row++) {
			for (int column = left; column <= right; column++) {
				// Bytes are signed, so a stored value above 127 reads as negative and draws
				// nothing.
				int v = cells[row * columns + column] - 1;
				if (v >= 0) {
					g.drawImage(tile.images[v], layerX + column * tileWidth + tile.offsetX[v],
							layerY + row * tileHeight + tile.offsetY[v], Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	void release() {
		cells = null;
		tile = null;
	}
}
