/*
 * Exits from the title after turning vibration off, then reloads settings over changed statics to
 * check that both were stored.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Выход из титульного меню; идёт последним: после него мидлета нет.
 */
public class ExitTest {
	@Test
	public void job17ExitFromTitleSavesSettingsAndScores() {
		Phone.title();
		Phone.choose(GameScreen.menus[0], "Настройки");
		// '8' moves to the vibration line and '5' toggles it off.
		Phone.key('8');
		Phone.key('5');
		Phone.back();
		String name = GameScreen.scoreNames[0];
		Phone.choose(GameScreen.menus[0], "Выход");
		assertNull(Game.instance);
		GameScreen.vibro = true;
		GameScreen.scoreNames[0] = null;
		GameScreen.loadSettings();
		assertFalse(GameScreen.vibro);
		assertEquals(name, GameScreen.scoreNames[0]);
	}
}
