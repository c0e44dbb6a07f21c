import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * Руки игрока для тестов: кадры со сдвигом часов, клавиши и две команды
 * экрана. Поток кадров игры остановлен, кадры рисует тест.
 */
class Phone {
	static final Command OK = new Command("Выбор", Command.OK, 1);
	static final Command BACK = new Command("Назад", Command.BACK, 1);
	static final Image IMAGE = Image.createImage(128, 110);

	static {
		Game.screen.stopThread();
		GameEngine.uptimeMs = System.currentTimeMillis();
	}

	/**
	 * n кадров по 20 мс.
	 */
	static void frames(int n) {
		while (n-- > 0) {
			GameEngine.uptimeMs += 20;
			Game.screen.render(IMAGE.getGraphics());
		}
	}

	/**
	 * Кадры, пока экран не придёт в состояние state (не больше 2000).
	 */
	static void until(int state) {
		for (int i = 0; i < 2000 && GameScreen.gameState != state; i++) {
			frames(1);
		}
		if (GameScreen.gameState != state) {
			throw new AssertionError("state " + GameScreen.gameState + ", expected " + state);
		}
	}

	/**
	 * Цвет точки последнего кадра.
	 */
	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		IMAGE.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	static void ok() {
		Game.screen.commandAction(OK, Game.screen);
	}

	static void back() {
		Game.screen.commandAction(BACK, Game.screen);
	}

	static void press(int key) {
		Game.screen.keyPressed(key);
	}

	static void release(int key) {
		Game.screen.keyReleased(key);
	}

	static void key(int key) {
		press(key);
		release(key);
	}

	/**
	 * Клавишу держат n кадров.
	 */
	static void hold(int key, int n) {
		press(key);
		frames(n);
		release(key);
	}

	/**
	 * Загрузить титульное меню, как после финального экрана.
	 */
	static void title() {
		GameScreen.gameState = 9;
		key('0');
		until(1);
	}

	/**
	 * Выбрать пункт по названию клавишей 8 (сверху вниз) и «Выбор».
	 */
	static void choose(Menu menu, String label) {
		menu.reset();
		for (int i = 0; i < menu.count && !label.equals(menu.items[menu.selectedIndex]); i++) {
			key('8');
		}
		if (!label.equals(menu.items[menu.selectedIndex])) {
			throw new AssertionError("no " + label);
		}
		ok();
	}

	/**
	 * Новая игра с уровня level (1..5): список уровней, загрузка, рассказ, игра.
	 */
	static void play(int level) {
		GameScreen.bestLevel = 4;
		title();
		choose(GameScreen.menus[0], "Новая игра");
		choose(GameScreen.menus[1], "Уровень " + level);
		until(6);
		ok();
		until(2);
	}
}
