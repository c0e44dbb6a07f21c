import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Меню в рамке по центру экрана 128×110. Тип 0 — список для выбора, 1 —
 * список флажков, 2 — текст из абзацев, 3 — поле ввода items[0] набором по
 * keyMap. Нечётное выравнивание рисует пункты слева, чётное — по центру.
 */
class Menu {
	// поле слева и справа от строк: здесь стоят отметки skin
	static final int MARGIN = 7;

	int type;
	String title;
	int align;
	Font font;
	int color;
	int optionsColor;
	int backgroundColor;
	int selectedColor;
	String[] items;
	boolean[] checked;
	int count;
	int selectedIndex;
	int offset;
	String[] content;
	int width;
	int height;
	int style;
	Tile skin;
	String[] keyMap;
	// последняя клавиша поля ввода и время её нажатия
	int lastKey;
	long lastKeyMs;

	Menu(int type, int capacity, String title, int align, Font font, int color, int optionsColor,
			int backgroundColor, int selectedColor) {
		this.type = type;
		this.title = title;
		this.align = align;
		this.font = font;
		this.color = color;
		this.optionsColor = optionsColor;
		this.backgroundColor = backgroundColor;
		this.selectedColor = selectedColor;
		items = new String[capacity];
		checked = new boolean[capacity];
	}

	void add(String s) {
		items[count++] = s;
	}

	/**
	 * Расширить меню до n пунктов, сохранив добавленные.
	 */
	void reserve(int n) {
		if (items.length < n) {
			String[] grownItems = new String[n];
			boolean[] grownChecked = new boolean[n];
			System.arraycopy(items, 0, grownItems, 0, count);
			System.arraycopy(checked, 0, grownChecked, 0, count);
			items = grownItems;
			checked = grownChecked;
		}
	}

	/**
	 * Ширина по самой широкой строке (не больше 128), высота по числу строк;
	 * текстовое меню заново разбивает абзацы на строки.
	 */
	void layout() {
		int widest = font.stringWidth(title);
		for (int i = 0; i < count; i++) {
			widest = Math.max(widest, font.stringWidth(items[i]));
		}
		width = Math.min(128, widest + 2 * MARGIN);
		content = null;
		height = (lineCount() + (title.length() > 0 ? 1 : 0)) * (font.getHeight() + style) + 4;
	}

	/**
	 * Число строк; текст без content сначала разбивается по текущей ширине.
	 */
	int lineCount() {
		if (type != 2) {
			return count;
		}
		if (content == null) {
			Vector lines = new Vector();
			int limit = width - 2 * MARGIN;
			for (int i = 0; i < count; i++) {
				String text = items[i];
				while (text.length() > 0) {
					int end = text.length();
					while (end > 1 && font.stringWidth(text.substring(0, end)) > limit) {
						int space = text.lastIndexOf(' ', end - 1);
						end = space > 0 ? space : end - 1;
					}
					lines.addElement(text.substring(0, end));
					text = text.substring(end).trim();
				}
			}
			content = new String[lines.size()];
			lines.copyInto(content);
		}
		return content.length;
	}

	/**
	 * Сколько строк помещается под заголовком.
	 */
	int visibleLines() {
		int line = font.getHeight() + style;
		return (height - 4 - (title.length() > 0 ? line : 0)) / line;
	}

	/**
	 * Нарисовать рамку, заголовок и помещающиеся строки начиная с offset.
	 */
	void draw(Graphics g) {
		int total = lineCount();
		int line = font.getHeight() + style;
		int x = (128 - width) >> 1;
		int y = (110 - height) >> 1;
		g.setColor(backgroundColor);
		g.fillRect(x, y, width, height);
		g.setFont(font);
		int top = y + 2;
		if (title.length() > 0) {
			g.setColor(color);
			g.drawString(title, 64, top, Graphics.TOP | Graphics.HCENTER);
			top += line;
		}
		for (int i = offset; i < total && top + line <= y + height; i++) {
			g.setColor(type != 2 && i == selectedIndex ? selectedColor : optionsColor);
			String text = type == 2 ? content[i] : items[i];
			if ((align & 1) != 0) {
				g.drawString(text, x + MARGIN, top, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawString(text, 64, top, Graphics.TOP | Graphics.HCENTER);
			}
			if (skin != null && type != 2 && i == selectedIndex) {
				g.drawImage(skin.images[0], x + 1, top + 2, Graphics.TOP | Graphics.LEFT);
			}
			if (skin != null && type == 1 && checked[i]) {
				g.drawImage(skin.images[1], x + width - MARGIN + 1, top + 2, Graphics.TOP | Graphics.LEFT);
			}
			top += line;
		}
	}

	/**
	 * Клавиши (коды mapKey): вверх 3 или 50, вниз 4 или 56. Список двигает
	 * выбор, список флажков ещё и переключает флажок на 1, 7 или 53, текст
	 * прокручивается, поле ввода набирает буквы цифровыми клавишами и стирает
	 * последнюю на 2.
	 */
	void handleKey(int code) {
		boolean up = code == 3 || code == 50;
		boolean down = code == 4 || code == 56;
		if (type == 3) {
			String text = items[0];
			if (code == 2) {
				items[0] = text.length() > 0 ? text.substring(0, text.length() - 1) : text;
				lastKey = 0;
			} else if (code >= 48 && code <= 57) {
				String group = keyMap[code - 48];
				if (code == lastKey && GameEngine.uptimeMs - lastKeyMs < 1000L && text.length() > 0) {
					int next = (group.indexOf(text.charAt(text.length() - 1)) + 1) % group.length();
					items[0] = text.substring(0, text.length() - 1) + group.charAt(next);
				} else {
					items[0] = text + group.charAt(0);
				}
				lastKey = code;
				lastKeyMs = GameEngine.uptimeMs;
			}
			return;
		}
		if (type == 2) {
			if (up && offset > 0) {
				offset--;
			}
			if (down && offset < lineCount() - visibleLines()) {
				offset++;
			}
			return;
		}
		if (up && selectedIndex > 0) {
			selectedIndex--;
		}
		if (down && selectedIndex < count - 1) {
			selectedIndex++;
		}
		if (type == 1 && (code == 1 || code == 7 || code == 53)) {
			checked[selectedIndex] = !checked[selectedIndex];
		}
		if (selectedIndex < offset) {
			offset = selectedIndex;
		}
		if (selectedIndex >= offset + visibleLines()) {
			offset = selectedIndex - visibleLines() + 1;
		}
	}

	void reset() {
		selectedIndex = 0;
		offset = 0;
	}

	void release() {
		items = null;
		checked = null;
		content = null;
		skin = null;
		keyMap = null;
	}
}
