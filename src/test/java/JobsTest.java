/*
 * Plays each player task in name order against one running game, from the title menu through
 * levels, saves and name entry, and asserts on GameScreen, Actor and GameEngine statics. Those
 * statics carry over between tests, so a test first sets the ones it depends on, such as
 * bestLevel, rank or charge. States seen here: 1 title, 2 play, 6 story, 8 level summary, 10
 * loading.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * По тесту на задачу игрока, от титульного меню, как до него доходит игрок.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
	@Test
	public void job01StartShowsSplashesLoadingAndTitle() {
		// не во весь экран: над полосой программных клавиш, команды доходят до commandAction
		assertEquals(176, Game.screen.getHeight());
		// Clip 0, the music that loops 1000 times, is already playing before the first frame.
		assertEquals(0, GameEngine.playingIndex);
		Phone.frames(1);
		assertEquals(0, GameScreen.splashIndex);
		assertEquals(0x305080, Phone.pixel(64, 55));
		// 151 frames step from the first splash to the second, and 151 more reach loading.
		Phone.frames(151);
		assertEquals(1, GameScreen.splashIndex);
		Phone.frames(151);
		assertEquals(10, GameScreen.gameState);
		Phone.until(1);
		assertEquals("Новая игра", GameScreen.menus[0].items[0]);
		assertTrue(GameScreen.menuVisible);
		Phone.frames(1);
		assertEquals(0x203020, Phone.pixel(2, 2));
	}

	@Test
	public void job02TitleHelpRecordsAndAboutOpenAndClose() {
		Phone.title();
		String[] labels = { "Помощь", "Рекорды", "Об игре" };
		for (int i = 0; i < 3; i++) {
			Phone.choose(GameScreen.menus[0], labels[i]);
			// Help, Records and About set hintMask to 8, 16 and 32; closing any of them leaves 1.
			assertEquals(8 << i, GameScreen.hintMask);
			Phone.frames(1);
			assertEquals(labels[i], GameScreen.menus[3 + i].title);
			assertTrue(GameScreen.menus[3 + i].content.length > 1);
			Phone.back();
			assertEquals(1, GameScreen.hintMask);
		}
		assertEquals(GameScreen.scoreNames[0], GameScreen.menus[4].items[0]);
	}

	@Test
	public void job03SettingsSetSoundAndVibration() {
		Phone.title();
		Phone.choose(GameScreen.menus[0], "Настройки");
		// '5' toggles sound off and '8' moves down; ok then toggles vibration, since both end
		// false.
		Phone.key('5');
		Phone.key('8');
		Phone.ok();
		Phone.back();
		assertFalse(GameScreen.sound);
		assertFalse(GameScreen.vibro);
		Phone.choose(GameScreen.menus[0], "Настройки");
		assertFalse(GameScreen.menus[2].checked[0]);
		// The selection is still on the vibration line, so '5' turns vibration on, '2' moves up
		// and '5' turns sound on; a selection reset to the top would leave sound off.
		Phone.key('5');
		Phone.key('2');
		Phone.key('5');
		Phone.back();
		assertTrue(GameScreen.sound);
		assertTrue(GameScreen.vibro);
	}

	@Test
	public void job04NewGameLoadsLevelStoryAndPlay() {
		GameScreen.bestLevel = 0;
		Phone.title();
		Phone.choose(GameScreen.menus[0], "Новая игра");
		Phone.choose(GameScreen.menus[1], "Уровень 1");
		assertEquals(10, GameScreen.gameState);
		Phone.until(6);
		Phone.frames(1);
		assertEquals("Полигон", GameScreen.menus[2].title);
		assertTrue(GameScreen.menus[2].content.length > 2);
		Phone.ok();
		assertEquals(2, GameScreen.gameState);
		assertEquals(640, GameScreen.worldWidth);
		assertEquals(2, GameScreen.mobCount);
	}

	@Test
	public void job05ResetProgress() {
		GameScreen.bestLevel = 4;
		Actor.rank = 1;
		Phone.title();
		Phone.choose(GameScreen.menus[0], "Новая игра");
		// The level list holds bestLevel + 2 entries in both checks: bestLevel 4 gives 6, and 0
		// after the reset gives 2.
		assertEquals(6, GameScreen.menus[1].count);
		Phone.choose(GameScreen.menus[1], "Сбросить прогресс");
		assertEquals(2, GameScreen.menus[1].count);
		assertEquals(0, GameScreen.bestLevel);
		assertEquals(0, Actor.rank);
		Phone.title();
		Phone.choose(GameScreen.menus[0], "Новая игра");
		assertEquals("Сбросить прогресс", GameScreen.menus[1].items[1]);
	}

	@Test
	public void job06WalkJumpCrouchWithTheCamera() {
		Phone.play(1);
		Actor player = GameScreen.player;
		int x = player.posX;
		int y = player.posY;
		// 20 steps of '6' move the player 40 pixels, and the camera then sits on its target.
		Phone.hold('6', 20);
		assertEquals(x + 40, player.posX);
		assertEquals(GameScreen.cameraTargetX(), GameScreen.cameraX);
		assertEquals(0x806040, Phone.pixel(64, 90));
		assertEquals(0x405040, Phone.pixel(127, 95));
		// A held '2' lifts the player more than 16 pixels; after release it lands back on y.
		Phone.press('2');
		Phone.frames(10);
		assertTrue(player.posY < y - 16);
		Phone.release('2');
		Phone.frames(30);
		assertEquals(y, player.posY);
		int cameraY = GameScreen.cameraY;
		// '8' crouches: acting turns on, the camera drops 9 pixels, and walking leaves posX
		// unchanged until '2' stands up.
		Phone.key('8');
		Phone.frames(2);
		assertTrue(player.acting);
		assertEquals(cameraY + 9, GameScreen.cameraY);
		Phone.hold('6', 5);
		assertEquals(x + 40, player.posX);
		Phone.key('2');
		assertFalse(player.acting);
	}

	@Test
	public void job07WeaponsKillAndCountSoldiers() {
		// последний выстрел прошлого уровня: новый уровень начинается перезаряженным
		Actor.charge = 0;
		Phone.play(5);
		Actor soldier = GameScreen.mobs[0];
		// Of two presses only one fires, leaving ammo[1] at 9 * Actor.scale; the loop fires again
		// whenever charge is back at Actor.scale.
		Phone.key('5');
		Phone.key('5');
		assertEquals(1, GameScreen.projectileCount);
		assertEquals(9 * Actor.scale, Actor.ammo[1]);
		for (int i = 0; i < 300 && soldier.alive; i++) {
			if (Actor.charge == Actor.scale) {
				Phone.key('5');
			}
			Phone.frames(1);
		}
		// A kill adds 1 to totalScore and flags[0] and leaves an effect of type 50.
		assertFalse(soldier.alive);
		assertEquals(1, GameScreen.totalScore);
		assertEquals(1, GameScreen.flags[0]);
		assertEquals(50, GameScreen.effects[GameScreen.effectCount - 1].typeId);
		// '9' steps the weapon forward, wrapping 3 to 0, and '7' steps back from 0 to 3.
		Phone.key('9');
		Phone.key('9');
		assertEquals(3, Actor.weapon);
		Phone.key('9');
		assertEquals(0, Actor.weapon);
		Phone.key('7');
		assertEquals(3, Actor.weapon);
		Phone.frames(50);
		// Holding '5' throws a grenade with vx 3 and leaves ammo[3] at 2 * Actor.scale; the
		// grenade ends in an effect of type 51.
		Phone.hold('5', 12);
		assertEquals(2 * Actor.scale, Actor.ammo[3]);
		Actor grenade = GameScreen.projectiles[GameScreen.projectileCount - 1];
		assertEquals(3, grenade.vx);
		for (int i = 0; i < 100 && grenade.alive; i++) {
			Phone.frames(1);
		}
		assertEquals(51, GameScreen.effects[GameScreen.effectCount - 1].typeId);
	}

	@Test
	public void job08PickUps() {
		Phone.play(5);
		Actor player = GameScreen.player;
		Actor rifleAmmo = GameScreen.extras[0];
		// From 14 pixels away, three steps reach a pick-up: rifle ammo sets ammo[2] to 13 * scale,
		// and extras[2] lifts health from 100 to 120.
		player.posX = rifleAmmo.posX - 14;
		Phone.hold('6', 3);
		assertFalse(rifleAmmo.alive);
		assertEquals(13 * Actor.scale, Actor.ammo[2]);
		player.health = 100;
		player.posX = GameScreen.extras[2].posX + 14;
		Phone.hold('4', 3);
		assertEquals(120, player.health);
	}

	@Test
	public void job09PersonsSceneStartsMachine() {
		Phone.play(2);
		Actor machine = GameScreen.monsters[0];
		int x = machine.posX;
		Phone.press('6');
		// Walking right reaches state 11 with npcs[0] as current actor; once play resumes the
		// machine is moving and cameraMode is 1.
		Phone.until(11);
		assertSame(GameScreen.npcs[0], GameScreen.currentActor);
		Phone.until(2);
		Phone.release('6');
		assertTrue(GameScreen.npcs[0].played);
		assertTrue(machine.acting);
		assertTrue(machine.posX != x);
		assertEquals(1, GameScreen.cameraMode);
		Phone.hold('6', 10);
		assertEquals(2, GameScreen.gameState);
	}

	@Test
	public void job10TriggersHintsAndTheShutExit() {
		Phone.play(4);
		Actor player = GameScreen.player;
		// '1' opens state 13, where the first objective is still unchecked.
		Phone.key('1');
		assertEquals(13, GameScreen.gameState);
		Phone.frames(1);
		assertFalse(GameScreen.menus[4].checked[0]);
		Phone.back();
		// Exit zone 0 keeps state 2 while objectives are open; touching actors[0] removes it and
		// opens state 12 listing it.
		player.posX = GameScreen.zones[0];
		Phone.frames(1);
		assertEquals(2, GameScreen.gameState);
		player.posX = GameScreen.actors[0].posX;
		Phone.frames(1);
		assertEquals(12, GameScreen.gameState);
		assertNull(GameScreen.actors[0]);
		assertEquals("Документы", GameScreen.menus[3].items[0]);
		Phone.ok();
		// Killing the type 11 mobs shows state 12 with both objectives checked, and zone 0 then
		// ends the level.
		for (int i = 0; i < GameScreen.mobCount; i++) {
			if (GameScreen.mobs[i].typeId == 11) {
				GameScreen.mobs[i].hurt(100);
			}
		}
		Phone.frames(1);
		assertEquals(12, GameScreen.gameState);
		assertTrue(GameScreen.menus[4].checked[0] & GameScreen.menus[4].checked[1]);
		Phone.ok();
		player.posX = GameScreen.zones[0];
		Phone.frames(1);
		assertEquals(8, GameScreen.gameState);
	}

	@Test
	public void job11CheckpointAndPauseMenuSaveLoadRestartContinue() throws Exception {
		Phone.play(4);
		Actor player = GameScreen.player;
		// Passing zones[6] writes no save, but zones[4] writes one starting with short 3, the
		// zero-based index of level 4, as play(2) gives levelIndex 1 in job12.
		player.posX = GameScreen.zones[6] + 32;
		Phone.frames(1);
		GameScreen.checkSaveStore();
		assertFalse(GameScreen.hasSave);
		player.posX = GameScreen.zones[4];
		Phone.frames(1);
		assertEquals(3, Game.openRecord("div2sv").readShort());
		GameScreen.mobs[0].hurt(100);
		player.posX = GameScreen.actors[0].posX;
		Phone.frames(1);
		Phone.ok();
		Phone.key('5');
		// Shot, wound and pick-up give the save values to restore; health becomes 70.
		player.hurt(30);
		Phone.ok();
		Phone.choose(GameScreen.menus[0], "Сохранить");
		assertEquals(2, GameScreen.gameState);
		int x = player.posX;
		int ammo = Actor.ammo[2];
		int effects = GameScreen.effectCount;
		Phone.ok();
		// Restart puts the mob back alive and the player at x 16; Load then restores every saved
		// value.
		Phone.choose(GameScreen.menus[0], "Заново");
		Phone.until(6);
		Phone.ok();
		assertTrue(GameScreen.mobs[0].alive);
		assertEquals(16, GameScreen.player.posX);
		Phone.ok();
		Phone.choose(GameScreen.menus[0], "Загрузить");
		Phone.until(6);
		Phone.ok();
		player = GameScreen.player;
		assertEquals(x, player.posX);
		assertEquals(70, player.health);
		assertEquals(ammo, Actor.ammo[2]);
		assertFalse(GameScreen.mobs[0].alive);
		assertEquals(1, GameScreen.totalScore);
		assertEquals(effects, GameScreen.effectCount);
		assertNull(GameScreen.actors[0]);
		assertTrue(GameScreen.menus[4].checked[0]);
		Phone.ok();
		Phone.choose(GameScreen.menus[0], "Продолжить");
		assertEquals(2, GameScreen.gameState);
	}

	@Test
	public void job12ContinueFromTitle() {
		Phone.play(2);
		Phone.hold('6', 10);
		Phone.ok();
		Phone.choose(GameScreen.menus[0], "Сохранить");
		int x = GameScreen.player.posX;
		Phone.title();
		Phone.choose(GameScreen.menus[0], "Продолжить");
		assertEquals(4, GameScreen.gameState);
		Phone.until(6);
		Phone.ok();
		assertEquals(1, GameScreen.levelIndex);
		assertEquals(x, GameScreen.player.posX);
	}

	@Test
	public void job13DeathByFallAndWoundsThenRestart() {
		Phone.play(1);
		// At x 162 in level 1 the player reaches death, state 14, and 151 frames later the
		// three-entry menu of state 7.
		GameScreen.player.posX = 162;
		Phone.until(14);
		Phone.frames(151);
		assertEquals(7, GameScreen.gameState);
		assertEquals(3, GameScreen.menus[0].count);
		Phone.choose(GameScreen.menus[0], "Заново");
		Phone.until(6);
		Phone.ok();
		assertEquals(100, GameScreen.player.health);
		GameScreen.player.hurt(100);
		// After hurt(100) from full health, one key and one frame reach state 14 again.
		Phone.key('6');
		Phone.frames(1);
		assertEquals(14, GameScreen.gameState);
	}

	@Test
	public void job14ExitSummaryNextLevelFinalScreenAndTitle() {
		// Runs level 1, then level 5; with every mob killed, totalScore equals mobCount at the
		// summary.
		for (int level = 1; level <= 5; level += 4) {
			Phone.play(level);
			Actor.rank = 0;
			for (int i = 0; i < GameScreen.mobCount; i++) {
				GameScreen.mobs[i].hurt(100);
			}
			GameScreen.player.posX = GameScreen.actors[0].posX;
			Phone.frames(1);
			Phone.ok();
			GameScreen.player.posX = GameScreen.zones[0];
			Phone.frames(1);
			assertEquals(8, GameScreen.gameState);
			assertEquals(GameScreen.mobCount, GameScreen.totalScore);
			assertTrue(GameScreen.gameElapsedMs > 0);
			Phone.frames(1);
			Phone.key('5');
		}
		// Finishing level 5 sets medal bit 32 and opens the final screen, state 9.
		assertEquals(32, Actor.medals & 32);
		assertEquals(9, GameScreen.gameState);
		Phone.frames(1);
		Phone.key('5');
		Phone.until(1);
	}

	@Test
	public void job15HighScoreNameEntryAndRecords() {
		Phone.play(1);
		Actor.rank = 2;
		Actor.medals = 63;
		Phone.ok();
		Phone.choose(GameScreen.menus[0], "Выйти в меню");
		assertEquals(5, GameScreen.gameState);
		// Two quick '4' presses cycle to that key's second letter; '6' is a different key, so it
		// appends a new letter whatever the time; back erases it and '2' appends its first letter.
		Phone.key('4');
		Phone.key('4');
		Phone.frames(60);
		Phone.key('6');
		Phone.back();
		Phone.key('2');
		assertEquals("ha", GameScreen.menus[1].items[0]);
		Phone.ok();
		Phone.until(1);
		assertEquals("ha", GameScreen.menus[4].items[0]);
	}

	@Test
	public void job16TitleKeySequenceUnlocksHudAndLevelEnd() {
		Phone.title();
		// Typing 1, 3, 0 twice on the title sets hintMask bit 0x40, and '8' clears it.
		for (int i = 0; i < 6; i++) {
			Phone.key("130130".charAt(i));
		}
		assertEquals(0x40, GameScreen.hintMask & 0x40);
		Phone.frames(1);
		Phone.key('8');
		assertEquals(0, GameScreen.hintMask & 0x40);
		Phone.play(1);
		// In play '#' hides the HUD and '*' jumps to the level summary.
		Phone.key('#');
		assertFalse(GameScreen.hudVisible);
		Phone.key('*');
		assertEquals(8, GameScreen.gameState);
	}

	@Test
	public void job18PauseAndResumeOfTheMidletInPlay() {
		Phone.play(1);
		// Pausing and resuming the midlet leaves state 3 until back.
		Game.instance.pauseApp();
		Game.instance.startApp();
		assertEquals(3, GameScreen.gameState);
		Phone.back();
		assertEquals(2, GameScreen.gameState);
	}

	@Test
	public void job19MusicInTitleStoppedInLevelShotAndDeathSounds() {
		Phone.title();
		Phone.choose(GameScreen.menus[0], "Настройки");
		Phone.back();
		Player music = GameEngine.player;
		Phone.choose(GameScreen.menus[0], "Настройки");
		Phone.back();
		// прежний плеер музыки закрыт, а не играет под новым
		assertEquals(Player.CLOSED, music.getState());
		assertEquals(0, GameEngine.playingIndex);
		Phone.choose(GameScreen.menus[0], "Новая игра");
		Phone.choose(GameScreen.menus[1], "Уровень 1");
		// Indices follow midiPaths: starting a level stops music, a shot plays clip 1 and death
		// clip 2.
		assertEquals(-1, GameEngine.playingIndex);
		Phone.until(6);
		Phone.ok();
		Phone.key('5');
		assertEquals(1, GameEngine.playingIndex);
		GameScreen.player.hurt(100);
		assertEquals(2, GameEngine.playingIndex);
	}
}
