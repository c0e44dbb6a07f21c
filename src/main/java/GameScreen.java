/*
 * Runs the game screen as a state machine keyed by gameState. Soft commands and keys change the
 * state, and each render call does one of three things: draws a fixed screen, advances the
 * step-by-step loader, or updates and draws one frame of the level. Loading moves through
 * loadTaskIndex one step per render call: steps 0..8 free the previous scene, then steps from 100
 * load either the menu resources (when menuLoading is set) or the level chosen by levelIndex,
 * ending at 1024. The scene sits in static arrays and counters shared by the loader, the frame
 * update, saveGame and loadSave, so a save record is only readable against a level loaded with the
 * same counts. Settings and the score table go to record store "div2cfg" and the game in progress
 * to "div2sv"; scores are packed with rank above bit 16 and medal bits below.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Главный игровой экран, наследует GameEngine и реализует CommandListener.
 * Методы: commandAction (реакция на кнопки), keyPressed/keyReleased
 * (клавиатура), render (отрисовка: заставка, меню, HUD, мир),
 * stepLoad/loadSave (пошаговая загрузка уровня и сохранения),
 * saveGame/saveSettings (сохранение в RMS), addScore (рекорды).
 */
class GameScreen extends GameEngine implements CommandListener {
	// --- Сцена ---
	static Actor currentActor;
	/**
	 * Trigger objects, indexed like solidState. Only slots 0 and 1 exist, and a slot becomes null
	 * once its trigger object is consumed.
	 */
	static Actor[] actors;
	static Actor[] npcs;
	static Actor[] projectiles;
	static Actor[] effects;
	static Actor[] monsters;
	static Actor[] mobs;
	static Actor[] extras;
	static Actor player;
	/**
	 * Each count tells how many leading slots of its array are live. Arrays can be longer: effects
	 * gets 8 spare slots and projectiles 24.
	 */
	static short npcCount;
	static short enemyCount;
	static short mobCount;
	static short extraCount;
	static int projectileCount;
	static int effectCount;
	static int maxHealth;
	// слои уровня
	static Mob parallax;
	static Mob backdrop;
	static Mob foreground;
	// зоны выхода/контрольных точек и триггеры
	static short[] zones;
	/**
	 * Number of trigger slots in use, at most 2 given the arrays. Step 109 uses it as a running
	 * offset, and step 110 then sets its real value.
	 */
	static short solidCount;
	/**
	 * Per trigger: 0 done, 1 fires on touch and removes its object, 2 fires on touch and keeps it,
	 * 3 fires once flags[solidParam] reaches solidLimit.
	 */
	static short[] solidState;
	static short[] solidParam;
	static short[] solidLimit;
	static String[][] textsArray;
	/**
	 * Twenty level flags. They are zeroed when a level loads and written to and read from the save
	 * record in full.
	 */
	static short[] flags;
	/**
	 * Index of the last checkpoint that saved, and when it did. The pair keeps a checkpoint from
	 * saving again within 60 s; -1 after loading means none yet.
	 */
	static int lastHitIndex;
	static long lastHitTime;
	// камера и цвет фона
	static int cameraX;
	static int cameraY;
	static int cameraRightEdge;
	static int cameraBottomEdge;
	static int parallaxMaxX;
	static int parallaxMaxY;
	/**
	 * 0 follows currentActor during a cutscene. 1 follows the player and moves at most 16 px per
	 * frame on each axis.
	 */
	static byte cameraMode;
	/**
	 * 0xFFFFFF skips clearing the view before the layers are drawn.
	 */
	static int clearColor;
	static int worldWidth;
	static int worldHeight;
	// --- Интерфейс ---
	static Sprite[] frames;
	static String[] labels;
	static String[] menuLabels;
	static Menu[] menus;
	/**
	 * Shared by several stages. In the title state, bit i selects menus[i] and bit 0x40 shows the
	 * frames[1] overlay. During load steps 8 and 102 it counts tiles. Under state 15 it holds the
	 * state to enter next.
	 */
	static int hintMask;
	static boolean menuVisible;
	static boolean inputActive;
	static boolean hudVisible;
	/**
	 * Splash entry shown so far. It starts at -1 so the first increment shows entry 0.
	 */
	static byte splashIndex;
	/**
	 * Cutscene position. Even steps act once; odd steps wait for the timer.
	 */
	static byte cutsceneStep;
	/**
	 * The screen state: 0 splash, 1 title menus, 2 play, 3 pause menu, 4 and 10
	 * loading, 5 name entry, 6 level text, 7 menu after death, 8 level summary, 9 final screen, 11
	 * cutscene, 12 trigger text, 13 hint list, 14 death delay, 15 one frame before a pending
	 * state.
	 */
	static int gameState;
	// загрузка
	static boolean menuLoading;
	/**
	 * When true, tiles and actor definitions are released and reloaded. When false, those already
	 * in memory are reused and their list in the level stream is skipped.
	 */
	static boolean isUpdate;
	/**
	 * Open from load step 101 until step 110 closes it; the steps read it in order.
	 */
	static DataInputStream levelStream;
	static short[] tileIds;
	static Tile[] tiles;
	/**
	 * 0..8 unload, 100 and up load, 1024 done; no case matches 1024, so further calls do nothing.
	 */
	static int loadTaskIndex;
	/**
	 * Width in pixels of the loading bar fill, from 0 to 120.
	 */
	static int hudBarWidth;
	// таймеры
	static long stateEnteredMs;
	static long gameElapsedMs;
	static long gameStartUptimeMs;
	// --- Настройки, прогресс и рекорды ---
	static boolean hasSave;
	static boolean sound;
	static boolean vibro;
	static boolean cheatActive;
	static byte cheatStep;
	/**
	 * Read negated from the level. It becomes positive only when the exit is reached with every
	 * mob dead; 0 means the level has no reward.
	 */
	static byte reward;
	static int[] cheatSeq;
	/**
	 * Packed as rank << 16 | medal bits, best first, four entries.
	 */
	static int[] scorePoints;
	static String[] scoreNames = new String[4];
	static int totalScore;
	static short levelIndex;
	static short bestLevel;
	// активность приложения (Game.setActive)
	static boolean appActive;
	static int focusFlag;

	static {
		scorePoints = new int[4];
		frames = new Sprite[6];
		cheatSeq = new int[] { 49, 51, 48, 49, 51, 48 };
		hudVisible = true;
		flags = new short[20];
		solidState = new short[2];
		solidParam = new short[2];
		solidLimit = new short[2];
		actors = new Actor[2];
		textsArray = new String[2][];
		isUpdate = true;
	}

	/**
	 * Конструктор. Устанавливает команды интерфейса (кнопки Выбор/Назад),
	 * регистрирует слушатель команд, загружает настройки.
	 */
	GameScreen() throws Exception {
		super(false);
		// Set to -1 so the first 3 s tick in render shows splash entry 0.
		splashIndex = -1;
		addCommand(new Command("Выбор", Command.OK, 1));
		addCommand(new Command("Назад", Command.BACK, 1));
		setCommandListener(this);
		loadSettings();
		updateMusic();
		gameState = 0;
	}

	/**
	 * Переставить запись в таблице рекордов.
	 * 
	 * @param name  имя игрока
	 * @param score набранные очки
	 */
	static void addScore(String name, int score) {
		// Scans the slots from best to worst and inserts before the first lower score, shifting
		// the rest down one so the old fourth entry drops out. A score equal to an entry goes
		// below it, and one not above the fourth is discarded. Example: {131104, 65544, 65538, 2}
		// with 65540 stops at slot 2, moves 65538 to slot 3 and drops 2.
		for (int i = 0; i < 4; i++) {
			if (score > scorePoints[i]) {
				System.arraycopy(scorePoints, i, scorePoints, i + 1, 3 - i);
				System.arraycopy(scoreNames, i, scoreNames, i + 1, 3 - i);
				scoreNames[i] = name;
				scorePoints[i] = score;
				break;
			}
		}
	}

	/**
	 * Записать объект в массив, при нехватке места увеличив массив на 4.
	 * 
	 * @param list  массив
	 * @param size  текущий размер
	 * @param actor добавляемый объект
	 * @return массив с добавленным объектом
	 */
	static Actor[] addActor(Actor[] list, int size, Actor actor) {
		// Grows by 4 only when full. The caller must keep the returned array, because it may be a
		// new one.
		if (size == list.length) {
			Actor[] grown = new Actor[size + 4];
			System.arraycopy(list, 0, grown, 0, size);
			list = grown;
		}
		list[size] = actor;
		return list;
	}

	/**
	 * Проверить, существует ли хранилище сохранённой игры.
	 */
	static void checkSaveStore() {
		try {
			// Opening without create fails when the store is absent, and any exception is read as
			// no save.
			RecordStore.openRecordStore("div2sv", false).closeRecordStore();
			hasSave = true;
		} catch (Exception e) {
			hasSave = false;
		}
	}

	/**
	 * Обработчик команд интерфейса. Реагирует на нажатие программных кнопок
	 * (Выбор/Назад) в зависимости от текущего экрана.
	 */
	public void commandAction(Command command, Displayable displayable) {
		// Any exception is swallowed, so a failing action leaves the state as it was.
		try {
			switch (gameState) {
				case 0:
					// Backdates the timer past the 3000 ms splash limit so the next render moves
					// the splash on at once.
					stateEnteredMs = uptimeMs - 3000L - 1L;
					return;
				case 1:
					// Bit 0 means the main title menu is active; its first command only reveals
					// the menu.
					if ((hintMask & 1) != 0) {
						if (!menuVisible) {
							menuVisible = true;
							return;
						}
						if (command.getCommandType() == Command.BACK) {// если Назад
							menuVisible = false;
							return;
						}
						if (command.getCommandType() == Command.OK) {// если Выбор
							// без сохранения пункт «Продолжить» отсутствует
							int item = menus[0].selectedIndex + (hasSave ? 0 : 1);

							// Item 0 continues the saved game, 1..5 open menus[item] by setting
							// its bit, and 6 quits. Example: without a save, selectedIndex 0
							// becomes item 1.
							switch (item) {
								case 0:
									gameState = 4;
									// Reads the level index stored first in the save record. State
									// 4 later makes load step 110 call loadSave.
									levelIndex = Game.openRecord("div2sv").readShort();
									isUpdate = true;
									GameEngine.stopMusic(0);
									Game.startLoading(false);
									return;
								case 1:
								case 2:
								case 3:
								case 4:
								case 5:
									hintMask = 1 << item;
									return;
								case 6:
									Game.quit();
									return;
								default:
									return;
							}
						}
						return;
					}

					// Bit 1 is the level list: reached levels plus one last entry.
					if ((hintMask & 2) != 0) {
						if (command.getCommandType() == Command.BACK) {
							hintMask = 1;
							return;
						}
						if (command.getCommandType() == Command.OK) {
							final int selected = menus[1].selectedIndex;

							// Every entry but the last starts that level through loading state 10.
							if (selected < menus[1].count - 1) {
								levelIndex = (short) menus[1].selectedIndex;
								GameEngine.stopMusic(0);
								gameState = 10;
								isUpdate = true;
								Game.startLoading(false);
								return;
							}
							// The last entry of the level list shrinks the list to two entries and
							// zeroes rank, medals and bestLevel.
							menus[1].items[1] = menus[1].items[selected];
							menus[1].count = 2;
							menus[1].selectedIndex = 1;
							menus[1].offset = 0;
							Actor.rank = 0;
							Actor.medals = bestLevel = 0;
							return;
						}
					}

					// Bits 3..5 are menus with nothing to choose, so any command returns to the
					// main menu.
					if ((hintMask & 0x38) != 0) {
						hintMask = 1;
						return;
					}

					// Settings menu. Back copies its two check boxes into sound and vibro and
					// reapplies the music setting.
					if ((hintMask & 4) != 0) {
						if (command.getCommandType() == Command.BACK) {
							sound = menus[2].checked[0];
							vibro = menus[2].checked[1];
							hintMask = 1;
							updateMusic();
							return;
						}

						// Passes code 1 to menus[2], with inputActive set only for that call.
						if (command.getCommandType() == Command.OK && !inputActive) {
							inputActive = true;
							menus[2].handleKey(1);
							inputActive = false;
							return;
						}
					}
					return;
				case 2:
					// Any command during play opens the pause menu, rebuilt first.
					buildMainMenu();
					gameState = 3;
					return;
				case 3:
					// States 3 and 7 break out of the switch so that OK reaches onSelect below.
					if (command.getCommandType() == Command.BACK) {
						gameState = 2;
					}
					break;
				case 5:
					if (command.getCommandType() == Command.BACK) {
						// Passes code 2 to the name entry menu.
						menus[1].handleKey(2);
					}

					if (command.getCommandType() == Command.OK) {
						// rank goes above bit 16 and the medal bits below, the same form
						// scorePoints holds.
						addScore(menus[1].items[0], (Actor.rank & 0xff) << 16 | Actor.medals);
						// State 15 lets render draw one more frame and then switch to hintMask,
						// here loading state 10.
						gameState = 15;
						hintMask = 10;
						Game.startLoading(true);
					}
					return;
				case 6:
					// Closing the level text drops the story content of menus[2] before play
					// starts.
					gameState = 2;
					menus[2].content = null;
					menus[2].reset();
					return;
				case 7:
					break;
				case 12:
					gameState = 2;
					return;
				case 13:
					if (command.getCommandType() == Command.BACK) {
						gameState = 2;
					}
					return;
				default:
					return;
			}
			// Only states 3 and 7 get here.
			if (command.getCommandType() == Command.OK) {
				onSelect();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Собрать главное меню. Удаляет старые пункты и добавляет новые в зависимости
	 * от наличия сохранения и текущего экрана.
	 */
	static void buildMainMenu() {
		// Определяем, есть ли сохранение
		checkSaveStore();

		// Rebuilt from count 0 each time, with the cursor on entry 1. Entries come from menuLabels
		// 2 and 6, then 5 only with a save, then 4 and 3 except in state 7; onSelect relies on
		// this order.
		Menu menu = menus[0];
		menu.count = 0;
		menu.selectedIndex = 1;

		menu.add(menuLabels[2]);
		menu.add(menuLabels[6]);

		if (hasSave) {
			menu.add(menuLabels[5]);
		}
		if (gameState != 7) {
			menu.add(menuLabels[4]);
			menu.add(menuLabels[3]);
		}

		menu.layout();

		// Capped at 110, the height of the screen.
		if (menu.height > 110) {
			menu.height = 110;
		}
	}

	/**
	 * Обработка нажатий/отпусканий клавиш. В зависимости от состояния игры
	 * передаёт события меню, управляет игроком или читает чит-код.
	 * 
	 * @param keyCode код системной клавиши
	 * @param pressed true при нажатии, false при отпускании
	 */
	void handleKey(final int keyCode, boolean pressed) {
		try {
			// Every state reads the key after mapKey has converted it.
			int code = GameEngine.mapKey(keyCode);

			switch (gameState) {
				case 0:
					stateEnteredMs = uptimeMs - 3000L - 1L;
					return;

				case 1:
					// Tracks whether a key is down while the title is shown.
					inputActive = pressed;

					// The first press only reveals the title menu.
					if (!menuVisible && pressed) {
						menuVisible = true;
						return;
					}

					if (menuVisible && pressed) {
						if (!cheatActive) {
							// A wrong key resets the sequence. Completing cheatSeq sets
							// cheatActive until restart and shows the frames[1] overlay.
							if (cheatSeq[cheatStep] == code) {
								cheatStep++;
							} else {
								cheatStep = 0;
							}

							if (cheatStep == cheatSeq.length) {
								hintMask |= 0x40;
								cheatActive = true;
								return;
							}
						}

						// Any key closes the overlay and is used up.
						if ((hintMask & 0x40) != 0) {
							hintMask &= ~0x40;
							return;
						}

						// Keys go to the menu named by the lowest set bit of hintMask, the same
						// one render draws.
						for (int i = 0; i < 6; i++) {
							if ((hintMask & (1 << i)) != 0) {
								menus[i].handleKey(code);
								return;
							}
						}
						return;
					}
					return;

				case 2:
					// Keys are ignored once player health reaches zero.
					if (player.health <= 0 & gameState != 11) {
						return;
					}

					if (pressed) {
						if (code == 1) {
							buildMainMenu();
							gameState = 3;
							break;
						}

						// Cheat-only keys: one toggles the HUD, the other jumps to the summary and
						// adds the current stretch to the elapsed time.
						if (cheatActive && code == 35) {
							hudVisible = !hudVisible;
						}

						if (cheatActive && code == 42) {
							gameState = 8;
							gameElapsedMs += uptimeMs - gameStartUptimeMs;
						}

						// Pressing left while acting and facing right turns the player with action
						// 2; otherwise action 0 starts. Right mirrors this below.
						if (code == 52 | code == 5) {
							Actor.doLeft = true;

							if (player.acting & !player.facingLeft) {
								player.facingLeft = true;
								player.setAction(2);
							} else {
								player.setAction(0);
							}
						}

						if (code == 54 | code == 6) {
							Actor.doRight = true;

							if (player.acting & player.facingLeft) {
								player.facingLeft = false;
								player.setAction(2);
							} else {
								player.setAction(1);
							}
						}

						if (code == 50 | code == 3) {
							Actor.doJump = true;
							player.setAction(7);
						}

						if (code == 56 | code == 4) {
							player.setAction(2);
						}

						if (code == 53 || code == 7) {
							player.setAction(13);
						}

						if (code == 55) {
							player.setAction(10);
						}

						if (code == 57) {
							player.setAction(4);
						}

						if (code == 49 && solidCount > 0) {
							gameState = 13;
						}
						return;
					}

					// Releasing either horizontal key clears both direction flags, and action 11
					// follows unless the player is acting.
					if (code == 52 | code == 54 | code == 5 | code == 6) {
						Actor.doRight = false;
						Actor.doLeft = false;

						if (!player.acting) {
							player.setAction(11);
						}
					}

					if (code == 50 | code == 3) {
						Actor.doJump = false;
					}

					// Only the release of code 53 or 7 goes on; it sets action 14, which pairs
					// with 13 on press.
					if (code != 53 && code != 7) {
						return;
					}

					player.setAction(14);
					return;

				case 3:
				case 7:
					if (pressed) {
						menus[0].handleKey(code);
					}
					return;

				case 5:
					if (pressed) {
						menus[1].handleKey(code);
					}
					return;

				case 6:
					if (pressed) {
						menus[2].handleKey(code);
					}
					return;

				case 8:
					if (pressed) {
						// Any key on the summary moves to the next level. Example: levelIndex 4
						// becomes 5, fails the < 5 test and opens final screen 9.
						levelIndex++;

						if (levelIndex < 5) {
							gameState = 10;
							isUpdate = true;
							// Moves the digit sprite below the 110 px clip while the level loads.
							frames[0].setPosition(0, 110);
							Game.startLoading(false);
							return;
						}
						gameState = 9;
					}
					return;

				case 9:
					if (pressed) {
						gameState = 10;
						isUpdate = true;
						Game.startLoading(true);
					}
					return;

				case 12:
					// Both presses and releases reach the trigger text menu.
					menus[3].handleKey(code);
					return;

				case 13:
					// Codes 1, 7 and 53 are kept from the hint list.
					if (pressed && code != 1 && code != 7 && code != 53) {
						menus[4].handleKey(code);
					}
					return;

				default:
					return;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Основной метод отрисовки. В зависимости от состояния экрана рисует
	 * заставку, меню, загрузку или игровой мир (слои, актёров, HUD), а также
	 * проверяет выход с уровня, контрольные точки, триггеры и гибель игрока.
	 */
	void render(Graphics graphics) {
		try {
			// Everything is clipped to the 128 by 110 screen.
			graphics.setClip(0, 0, 128, 110);

			switch (gameState) {
				case 0:
					if (uptimeMs - stateEnteredMs > 3000L) {
						stateEnteredMs = uptimeMs;

						// splashIndex starts at -1, so pak entries 0 and 1 each show for 3 s, then
						// loading starts.
						splashIndex++;

						// After two entries, loading state 10 starts.
						if (splashIndex >= 2) {
							gameState = 10;
							return;
						}

						Tile tile = GameEngine.loadTile((short) 0, Game.findEntry("sp.pak", splashIndex));

						(frames[0] = new Sprite(tile, tile.width, tile.height))
								.setPosition((128 - tile.width) >> 1, (110 - tile.height) >> 1);

						graphics.setColor(0);
						graphics.fillRect(0, 0, 128, 110);

						// Draws the new splash in frames[0] along with the empty loading bar.
						drawHud(graphics);
					}
					return;

				case 1:
					graphics.setColor(0);
					graphics.fillRect(0, 0, 128, 110);

					frames[0].draw(graphics);

					if (menuVisible) {
						for (int i = 0; i < 6; i++) {
							if ((hintMask & (1 << i)) != 0) {
								menus[i].draw(graphics);
								break;
							}
						}
					}

					// The overlay is drawn over the menu after the cheat sequence.
					if ((hintMask & 0x40) != 0) {
						frames[1].draw(graphics);
					}
					return;

				case 2:
				// States 2 and 15 go on to the world update after the switch.
				case 15:
					break;

				// Draws a header line and then falls through into case 3 to draw the menu below
				// it.
				case 7: {
					final int fontHeight = Font.getDefaultFont().getHeight();

					graphics.setColor(0);
					graphics.fillRect(0, 0, 128, fontHeight << 1);
					graphics.setColor(0xFF00);
					graphics.drawString(labels[4], 64, 10, Graphics.TOP | Graphics.HCENTER);
				}
				case 3:
					menus[0].draw(graphics);
					return;

				case 4:
				case 10:
					// Each render call runs one load step and redraws the bar, so the loader
					// advances one step per frame.
					stepLoad(graphics);
					drawHud(graphics);
					return;

				case 5:
					menus[1].draw(graphics);
					return;

				case 6:
					menus[2].draw(graphics);
					return;

				case 8: {
					graphics.setColor(0);
					graphics.fillRect(0, 0, 128, 110);
					graphics.setColor(0xFF00);

					graphics.drawString(labels[0], 64, 0, Graphics.TOP | Graphics.HCENTER);

					graphics.drawString(labels[1], 64, 16, Graphics.TOP | Graphics.HCENTER);

					// Shows totalScore out of mobCount.
					graphics.drawString(labels[2] + totalScore + "/" + mobCount, 64, 32,
							Graphics.TOP | Graphics.HCENTER);

					// Elapsed time as h:m:s with no zero padding. Example: 3725 s gives rest 125
					// and prints 1:2:5.
					int seconds = (int) (gameElapsedMs / 1000L);
					int rest = seconds % 3600;

					graphics.drawString(labels[3] + (seconds / 3600) + ":" + (rest / 60) + ":" + (rest % 60), 64, 48,
							Graphics.TOP | Graphics.HCENTER);

					// Only a reward flipped positive at the exit shows extra lines.
					switch (reward) {
						case 1:
							graphics.drawString(labels[8], 64, 64, Graphics.TOP | Graphics.HCENTER);

							graphics.drawString(labels[10 + Actor.rank], 64, 80, Graphics.TOP | Graphics.HCENTER);
							return;

						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
						case 7:
							graphics.drawString(labels[9], 64, 64, Graphics.TOP | Graphics.HCENTER);

							// Reward p uses labels 13 + 2(p - 2) and 14 + 2(p - 2). Reward 1 uses
							// 10 + rank.
							graphics.drawString(labels[13 + ((reward - 2) << 1)], 64, 80,
									Graphics.TOP | Graphics.HCENTER);

							graphics.drawString(labels[14 + ((reward - 2) << 1)], 64, 96,
									Graphics.TOP | Graphics.HCENTER);
							return;

						default:
							return;
					}
				}

				case 9:
					graphics.setColor(0);
					graphics.fillRect(0, 0, 128, 110);
					graphics.setColor(0xFF00);

					graphics.drawString(labels[5], 64, 30, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString(labels[6], 64, 50, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString(labels[7], 64, 70, Graphics.TOP | Graphics.HCENTER);
					return;

				case 11:
					// нечётные шаги сценки ждут одну секунду
					if (uptimeMs - stateEnteredMs > 1000L && (cutsceneStep & 1) == 1) {
						cutsceneStep++;
					}

					// Step 0 starts the cutscene, step 2 passes to the next actor, step 4 toggles
					// acting and step 6 returns to play. Odd steps 1, 3 and 5 wait one second
					// each.
					switch (cutsceneStep) {
						case 0:
							currentActor.startCutscene();
							cutsceneStep++;
							stateEnteredMs = uptimeMs;
							break;

						case 2:
							// следующий участник сценки среди npcs (100..119)
							if (100 <= currentActor.nextType & currentActor.nextType < 120) {
								currentActor = npcs[currentActor.nextIndex];
							}

							// или среди monsters (200..219)
							if (200 <= currentActor.nextType & currentActor.nextType < 220) {
								currentActor = monsters[currentActor.nextIndex];
							}

							cameraMode = 0;
							cutsceneStep++;
							stateEnteredMs = uptimeMs;
							break;

						case 4:
							currentActor.acting = !currentActor.acting;
							cutsceneStep++;
							stateEnteredMs = uptimeMs;
							break;

						case 5:
							if ((200 <= currentActor.typeId & currentActor.typeId < 220) && !currentActor.acting) {
								// While a 200..219 actor is not acting, the timer is set 333 ms
								// back every frame, so step 5 holds. Once it acts, the step ends
								// about 667 ms later, provided frames come faster than that.
								stateEnteredMs = uptimeMs - 333L;
							}
							break;

						case 6:
							gameState = 2;
							currentActor = null;
							cameraMode = 1;

							// сразу сдвиг на игрока
							cameraX = cameraTargetX();
							break;

						default:
							break;
					}
					// Cutscene frames still run the full world update and draw below.
					break;

				case 12:
					menus[3].draw(graphics);
					return;

				case 13:
					menus[4].draw(graphics);
					return;

				case 14:
					if (uptimeMs - stateEnteredMs > 3000L) {
						// gameState must be 7 before buildMainMenu runs, so the menu leaves
						// out its last two entries.
						gameState = 7;
						buildMainMenu();
					}
					return;

				default:
					return;
			}

			// Update order: NPCs, player, camera, mobs, projectiles, effects, extras, enemies,
			// then triggers. The camera is set after the player moves.
			int poolSize = 0;
			while (poolSize < npcCount) {
				npcs[poolSize++].updateNpc();
			}

			player.updatePlayer();

			int targetX;

			switch (cameraMode) {
				case 0:
					// Centres the view on the cutscene actor and clamps it to the world. Example:
					// posX 40 gives -24, clamped to 0.
					targetX = currentActor.posX;
					targetX -= 64;
					cameraX = targetX > 0 ? targetX : 0;
					cameraX = cameraX + 128 > worldWidth ? worldWidth - 128 : cameraX;

					cameraY = cameraTargetY(currentActor.posY);
					break;

				case 1:
					// Moves at most 16 px per frame. Example: previous 100 and target 140 give
					// 116.
					final int previousCameraX = cameraX;

					cameraX = cameraTargetX();

					if (Math.abs(cameraX - previousCameraX) > 16) {
						cameraX = previousCameraX + (previousCameraX < cameraX ? 16 : -16);
					}

					final int previousCameraY = cameraY;

					// The target is 36 px lower while acting unless airborne is set.
					cameraY = cameraTargetY(player.posY + (player.acting & !Actor.airborne ? 36 : 0));

					if (Math.abs(cameraY - previousCameraY) > 16) {
						cameraY = previousCameraY + (previousCameraY < cameraY ? 16 : -16);
					}
					break;

				default:
					break;
			}

			// The play view is 128 by 94; the 16 px below it hold the HUD strip.
			cameraRightEdge = cameraX + 128;
			cameraBottomEdge = cameraY + 94;

			poolSize = 0;
			while (poolSize < mobCount) {
				mobs[poolSize++].updateMob();
			}

			// The index advances only for live projectiles, because removeActor shifts the next
			// one into the freed slot.
			poolSize = 0;
			while (poolSize < projectileCount) {
				Actor projectile = projectiles[poolSize];

				projectile.updateProjectile();

				if (projectile.alive) {
					poolSize++;
				} else {
					projectileCount = removeActor(projectiles, projectileCount, projectile);
				}
			}

			poolSize = 0;
			while (poolSize < effectCount) {
				effects[poolSize++].updateEffect();
			}

			poolSize = 0;
			while (poolSize < extraCount) {
				extras[poolSize++].updateExtra();
			}

			poolSize = 0;
			while (poolSize < enemyCount) {
				monsters[poolSize++].updateEnemy();
			}

			for (int u = 0; u < solidCount; u++) {
				Actor trigger = actors[u];

				if (trigger != null) {
					trigger.updateTrigger();
				}
			}

			int playerLeft = player.posX;
			int playerTop = player.posY;
			int playerRight = playerLeft + player.width;
			int playerBottom = playerTop + player.height;

			int i = 0;

			// первая зона — выход с уровня, остальные — контрольные точки
			loopZones: while (i < zones.length) {
				// The four i++ in the arguments run left to right, so after the call i points at
				// the next box. i == 4 therefore means box 0, the exit.
				if (!Game.intersects(playerLeft, playerTop, playerRight, playerBottom, zones[i++],
						zones[i++], zones[i++], zones[i++])) {
					continue;
				}

				if (i == 4) {
					// The exit works only after both trigger states reach 0.
					if (solidState[0] == 0 & solidState[1] == 0) {
						gameState = 8;

						gameElapsedMs += uptimeMs - gameStartUptimeMs;

						if (reward != 0) {
							// награда только если все мобы уничтожены
							int mobIndex = 0;
							// Checks mobs in turn. Example: with two mobs both dead, indices 0 and
							// 1 pass and index 2 reaches the flip.
							do {
								if (mobIndex >= mobCount) {
									// reward stays negated until every mob is dead.
									// Flipping it positive here is what makes the summary list the
									// reward. A live mob leaves it negative, and the return below
									// skips the rest of this frame with state 8 already set.
									reward = (byte) -reward;

									switch (reward) {
										case 0:
											break;

										case 1:
											// Rank stops at 2.
											if (Actor.rank < 2) {
												Actor.rank++;
											}
											break;

										default:
											// Rewards 2..7 each set one bit (0..5) in medals,
											// and reward 1 raises rank up to 2. Together they form
											// the score: rank 2 with bit 5 gives (2 << 16) | 32
											// = 131104.
											Actor.medals |= 1 << (reward - 2);
											break;
									}
									break loopZones;
								}
							} while (mobs[mobIndex++].health <= 0);
							return;
						}
					}
				} else {
					// A box k finishes with i = 4(k + 1), so this gives k. Example: i = 8 gives
					// checkpoint 1.
					int checkpoint = (i >> 2) - 1;

					// The same checkpoint saves again only after 60 s, so a player standing in it
					// does not write every frame.
					if (lastHitIndex != checkpoint
							|| lastHitIndex == checkpoint && uptimeMs - lastHitTime > 60000L) {
						lastHitIndex = checkpoint;

						lastHitTime = uptimeMs;

						saveGame();
					}
				}
				// Only the first box the player touches is handled each frame.
				break;
			}

			for (int u = 0; u < solidCount; u++) {
				if (solidState[u] > 0) {
					boolean intersection = false;
					Actor trigger = actors[u];

					if (trigger != null && Game.intersects(playerLeft, playerTop, playerRight, playerBottom,
							trigger.posX, trigger.posY, trigger.posX + trigger.width, trigger.posY + trigger.height)) {
						intersection = true;
					}

					// State 1 removes its object on touch, state 3 fires from a flag without
					// touch, and state 2 fires on touch alone.
					switch (solidState[u]) {
						case 1:
							if (intersection) {
								trigger.dispose();

								actors[u] = null;
							}
							break;

						case 3:
							// solidParam was stored minus 10 when the level loaded.
							if (flags[solidParam[u]] >= solidLimit[u]) {
								intersection = true;
							}
							break;

						default:
							break;
					}

					// Fills menus[3] with this trigger's lines, sets the trigger done, ticks its
					// entry in the hint list and stops the player. The break means only one
					// trigger fires per frame.
					if (intersection) {
						menus[3].count = 0;

						int line = 0;
						while (line < textsArray[u].length) {
							menus[3].add(textsArray[u][line++]);
						}

						menus[3].layout();
						solidState[u] = 0;
						gameState = 12;

						menus[4].checked[u] = true;

						player.setAction(11);

						Actor.doJump = false;
						break;
					}
				}
			}

			if (clearColor != 0xFFFFFF) {
				graphics.setColor(clearColor);
				graphics.fillRect(0, 0, 128, 94);
			}

			// HUD strip at y 94, under the play view.
			frames[2].draw(graphics);

			if (Actor.weapon != 0) {
				// значок текущего оружия
				frames[Actor.weapon - 1 + 3].draw(graphics);
			}

			graphics.setColor(0);

			// A black rectangle covers the missing part of a 31 px bar from the right. Example:
			// health 20 of 40 gives 15, filling x 107 with width 16.
			final int healthBar = 31 * player.health / maxHealth;
			graphics.fillRect(92 + healthBar, 102, 31 - healthBar, 5);

			// The charge bar works the same way with 29 px, scaled by Actor.scale.
			final int chargeBar = 29 * Actor.charge / Actor.scale;
			graphics.fillRect(51 + chargeBar, 99, 29 - chargeBar, 5);

			// Ammo is shown in units of Actor.scale.
			int ammoLeft = Actor.ammo[Actor.weapon] / Actor.scale;
			int beginPos = 43;

			final Sprite digits = frames[0];

			// число выводится цифрами справа налево
			do {
				// The do-while draws at least one digit, so zero ammo still shows 0.
				digits.frame = ammoLeft % 10;
				digits.setPosition(beginPos, 101);
				digits.draw(graphics);
				beginPos -= digits.width;
				ammoLeft /= 10;
			} while (ammoLeft > 0);

			if (Actor.charging & Actor.weapon == 3) {
				graphics.setColor(0xFF0000);
				graphics.fillRect(51, 99, Actor.chargeWidth, 5);
			}

			if (parallax != null) {
				int wx;
				if (worldWidth - 128 != 0) {
					// The parallax layer scrolls in proportion to the world. With a world 512
					// wide, parallaxMaxX 192 and cameraX 192, wx = 192 * 192 / 384 = 96. The zero
					// test covers a world exactly one view wide.
					wx = cameraX * parallaxMaxX / (worldWidth - 128);
				} else {
					wx = 0;
				}

				int wy;
				if (worldHeight - 94 != 0) {
					// Same scroll ratio vertically, against the 94 px view height.
					wy = cameraY * parallaxMaxY / (worldHeight - 94);
				} else {
					wy = 0;
				}

				// The clip set while translated keeps the layer inside the view. Undoing the
				// translation leaves that clip in place for the world layers.
				graphics.translate(-wx, -wy);
				graphics.clipRect(wx, wy, 128, 94);
				parallax.draw(graphics);
				graphics.translate(wx, wy);
			}

			// World draw order: backdrop, trigger objects, enemies, NPCs, mobs, effects,
			// foreground, player, extras, projectiles. Each list is drawn from its last index
			// down.
			graphics.translate(-cameraX, -cameraY);
			graphics.clipRect(cameraX, cameraY, 128, 94);

			backdrop.draw(graphics);

			// объекты триггеров выводятся раньше актёров
			if (actors[0] != null) {
				actors[0].sprite.draw(graphics);
			}
			if (actors[1] != null) {
				actors[1].sprite.draw(graphics);
			}

			poolSize = enemyCount;
			while (--poolSize >= 0) {
				Actor enemy;

				if ((enemy = monsters[poolSize]).alive) {
					enemy.sprite.draw(graphics);
				}
			}

			poolSize = npcCount;
			while (--poolSize >= 0) {
				Actor npc;

				if ((npc = npcs[poolSize]).alive) {
					npc.sprite.draw(graphics);
				}
			}

			poolSize = mobCount;
			while (--poolSize >= 0) {
				Actor mob;

				if ((mob = mobs[poolSize]).alive) {
					mob.draw(graphics);
				}
			}

			poolSize = effectCount;
			while (--poolSize >= 0) {
				Actor effect;

				if ((effect = effects[poolSize]).alive) {
					effect.sprite.draw(graphics);
				}
			}

			foreground.draw(graphics);

			player.drawPlayer(graphics);

			poolSize = extraCount;
			while (--poolSize >= 0) {
				Actor extra;

				if ((extra = extras[poolSize]).alive) {
					extra.sprite.draw(graphics);
				}
			}

			// Red is set once here for the projectile draws that follow.
			graphics.setColor(0xFF0000);

			poolSize = projectileCount;
			while (--poolSize >= 0) {
				Actor projectile;

				if ((projectile = projectiles[poolSize]).alive) {
					projectile.drawProjectile(graphics);
				}
			}

			// вернул камеру обратно в ноль
			graphics.translate(cameraX, cameraY);

			// State 15 has now drawn its one frame and switches to the state saved in hintMask.
			// Example: 10 starts loading.
			if (gameState == 15) {
				gameState = hintMask;
				return;
			}

			// Falling below the world counts as death action 6 at frame 0, which the next test
			// turns into death delay state 14.
			if (player.posY > worldHeight) {
				player.action = 6;
				player.actionFrame = 0;
			}

			if (player.action == 6 && player.actionFrame == 0) {
				stateEnteredMs = uptimeMs;
				gameState = 14;
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Отрисовка заставки и полосы загрузки.
	 */
	static void drawHud(Graphics g) {
		// Рисуем заставку
		if (frames != null && frames[0] != null) {
			frames[0].draw(g);
		}

		// Прогресс-бар загрузки
		g.setColor(0x606060);

		// The outline is 123 px wide; the fill grows with hudBarWidth up to 120.
		g.drawRect(2, 103, 123, 5);
		g.setColor(0xFF6060);
		g.fillRect(4, 105, hudBarWidth, 2);
	}

	/**
	 * Найти тайл по идентификатору.
	 * 
	 * @param id идентификатор тайла
	 * @return найденный тайл
	 */
	static Tile findTile(int id) {
		int index;
		// Linear search over the ids loaded for this level.
		for (index = 0; index < tileIds.length && id != tileIds[index]; index++) {
		}
		return tiles[index];
	}

	/**
	 * Вычислить целевой X для камеры.
	 */
	static int cameraTargetX() {
		int nxR;
		int nxL;

		// Facing right keeps the player 21 px from the left edge. Facing left puts the player's
		// right side 21 px from the right edge. Example: width 16 facing left gives nxL 91, so the
		// right side is at 107.
		if (player.facingLeft) {
			nxL = 107 - player.width;
			nxR = 21 + player.width;
		} else {
			nxL = 21;
			nxR = 107;
		}

		// Near either end of the world the view is clamped to 0 or worldWidth - 128.
		if (player.posX <= nxL) {
			return 0;
		}

		if (player.posX >= worldWidth - nxR) {
			return worldWidth - 128;
		}

		return player.posX - nxL;
	}

	/**
	 * Вычислить целевой Y для камеры.
	 */
	static int cameraTargetY(int py) {
		// Gives py - 47 for py above 47, otherwise 0, keeping the player at the middle of the 94
		// px view. Example: py 100 returns 53.
		int ny = (py <= 47 ? 0 : py > 0 ? -(py - 47) : 0);

		// Close to the bottom, the view is clamped to worldHeight - 94.
		if (worldHeight - 47 <= py) {
			return worldHeight - 94;
		}

		return -ny;
	}

	/**
	 * Обработчик нажатия клавиши.
	 */
	protected void keyPressed(int key) {
		handleKey(key, true);
	}

	/**
	 * Обработчик отпускания клавиши.
	 */
	protected void keyReleased(int key) {
		handleKey(key, false);
	}

	/**
	 * Загрузить настройки из RMS: лучший уровень, достижения, звук, вибрацию и
	 * таблицу рекордов. При ошибке выставляются значения по умолчанию.
	 */
	static void loadSettings() {
		try {
			DataInputStream input = Game.openRecord("div2cfg");

			// The layout must match saveSettings: bestLevel, rank, medals, vibro, sound, then
			// four name and score pairs. Any read failure resets everything to defaults.
			bestLevel = input.readShort();

			Actor.rank = input.readByte();

			Actor.medals = input.readShort();

			vibro = input.readBoolean();

			sound = input.readBoolean();

			int i = 0;

			while (i < 4) {
				scoreNames[i] = input.readUTF();

				scorePoints[i] = input.readInt();

				i++;
			}
		} catch (Exception caught) {
			Actor.rank = 0;
			Actor.medals = bestLevel = 0;
			// Defaults turn sound and vibration on and fill the table with four fixed names.
			sound = vibro = true;

			int i = 0;

			scoreNames[i++] = "А.Кузнецов";
			scoreNames[i++] = "Б.Орлов";
			scoreNames[i++] = "Д.Соколов";
			scoreNames[i++] = "Е.Морозов";

			i = 0;
			// Defaults are in packed form: (2 << 16) | 32 is rank 2 with bit 5.
			scorePoints[i++] = ((2 << 16) | 32);
			scorePoints[i++] = ((1 << 16) | 8);
			scorePoints[i++] = ((1 << 16) | 2);
			scorePoints[i++] = (2);
		}
	}

	/**
	 * Загрузить сохранённую игру из RMS и восстановить
	 * состояние объектов, игрока, времени и триггеров.
	 */
	static void loadSave() throws Exception {
		// Reads in exactly the order saveGame writes, so both depend on the counts of the level
		// that is loaded.
		DataInputStream input = Game.openRecord("div2sv");

		// Skips the level index, which the caller has already read.
		input.readShort();

		int index = 0;

		while (index < mobCount) {
			mobs[index++].loadState(input);
		}

		index = 0;

		while (index < npcCount) {
			npcs[index++].loadState(input);
		}

		index = 0;

		while (index < enemyCount) {
			monsters[index++].loadState(input);
		}

		index = 0;

		while (index < extraCount) {
			extras[index++].loadState(input);
		}

		// The saved effects replace the level's own, and the array is reallocated with 8 spare
		// slots if too small.
		Game.freeArray(effects, 2);

		effectCount = input.readShort();

		if (effectCount > effects.length) {
			effects = new Actor[effectCount + 8];
		}

		int counter = 0;

		while (counter < effectCount) {
			effects[counter++] = Actor.readActor(input);
		}

		player.loadState(input);

		// The camera height is recomputed from the restored player position.
		cameraY = cameraTargetY(player.posY);

		gameElapsedMs = input.readLong();
		// Play time restarts its current stretch from now.
		gameStartUptimeMs = uptimeMs;

		totalScore = input.readInt();

		int state = 0;

		while (state < solidCount) {
			final short previous = solidState[state];

			solidState[state] = input.readShort();

			solidLimit[state] = input.readShort();

			// A trigger saved as done ticks its hint entry. If it was a state-1 object, the object
			// is disposed.
			if (solidState[state] == 0) {
				menus[4].checked[state] = true;

				if (previous == 1) {
					actors[state].dispose();

					actors[state] = null;
				}
			}
			state++;
		}

		index = 0;

		while (index < flags.length) {
			flags[index++] = input.readShort();
		}

		input.close();
	}

	/**
	 * Выполнить следующий шаг загрузки. Сначала освобождает ресурсы прежней
	 * сцены, затем загружает либо ресурсы меню, либо уровень (тексты, тайлы,
	 * спрайты, слои, объекты, зоны и триггеры), обновляя полосу прогресса.
	 * 
	 * @param g объект графики для отрисовки прогресса
	 */
	static void stepLoad(Graphics g) throws Exception {
		// Each step sets its own bar width; the bar restarts at 0 for any step that sets none.
		hudBarWidth = 0;

		// Unloading is split over steps 0..8, one per call, so the bar redraws between them.
		switch (loadTaskIndex) {
			case 0:
				drawHud(g);

				GameEngine.resetScratch();

				zones = null;
				Actor.ammo = null;
				Game.freeArray(menus, 3);
				menus = null;
				Game.freeArray(frames, 1);

				Game.freeArray(Actor.weaponSprites, 1);
				Actor.weaponSprites = null;

				hudBarWidth = 1;
				loadTaskIndex++;
				break;

			case 1:
				Game.freeArray(labels, 0);
				labels = null;
				Game.freeArray(menuLabels, 0);
				menuLabels = null;

				Game.freeArray(textsArray[0], 0);
				textsArray[0] = null;
				Game.freeArray(textsArray[1], 0);
				textsArray[1] = null;

				hudBarWidth = 2;
				loadTaskIndex++;
				break;

			case 2:
				if (player != null) {
					player.dispose();
				}

				player = null;

				if (foreground != null) {
					foreground.release();
				}

				foreground = null;

				if (backdrop != null) {
					backdrop.release();
				}

				backdrop = null;

				if (parallax != null) {
					parallax.release();
				}

				parallax = null;

				hudBarWidth = 3;
				loadTaskIndex++;
				break;

			case 3:
				Game.freeArray(mobs, 2);
				mobs = null;
				Game.freeArray(npcs, 2);
				npcs = null;

				hudBarWidth = 4;
				loadTaskIndex++;
				break;

			case 4:
				Game.freeArray(effects, 2);
				effects = null;
				Game.freeArray(monsters, 2);
				monsters = null;

				hudBarWidth = 6;
				loadTaskIndex++;
				break;

			case 5:
				Game.freeArray(extras, 2);
				extras = null;
				Game.freeArray(projectiles, 2);
				projectiles = null;
				Game.freeArray(actors, 2);

				hudBarWidth = 7;
				loadTaskIndex++;
				break;

			case 6:
				// Definitions are dropped only when the next load reads them again.
				if (isUpdate) {
					Actor.unloadDefinitions();
				}

				hudBarWidth = 9;
				loadTaskIndex++;
				break;

			case 7:
				// With tiles present and a reload wanted, step 8 releases them one per call, with
				// hintMask as the counter. Otherwise the load branch starts at 100.
				if (isUpdate && tiles != null) {
					hintMask = 0;
					loadTaskIndex++;
					break;
				}
				hudBarWidth = 24;
				loadTaskIndex = 100;
				break;

			case 8:
				// выгружаем тайлы
				if (hintMask < tileIds.length) {
					tiles[hintMask].release();

					tiles[hintMask] = null;

					hintMask++;

					// Example: 10 tiles with 5 released gives 120 * (8 + 6) / 100 = 16.
					hudBarWidth = 120 * (8 + 12 * hintMask / tileIds.length) / 100;
				} else {
					tileIds = null;
					tiles = null;

					hudBarWidth = 24;

					loadTaskIndex = 100;
				}
				// Returns early, skipping the gc and sleep at the end of the method.
				return;

			default:
				break;
		}

		if (menuLoading) {
			switch (loadTaskIndex) {
				// Load spritePak
				case 100: {
					// The title uses splash entry 1 as its backdrop.
					checkSaveStore();

					menuVisible = false;

					DataInputStream is = Game.findEntry("sp.pak", 1);
					Tile tile = GameEngine.loadTile((short) 0, is);
					is.close();

					(frames[0] = new Sprite(tile, tile.width, tile.height)).setPosition((128 - tile.width) >> 1,
							(110 - tile.height) >> 1);

					hudBarWidth = 43;
					loadTaskIndex++;
					break;
				}

				// Load logo
				case 101: {
					DataInputStream is = new DataInputStream("L".getClass().getResourceAsStream("/logo.bin"));
					Tile tile = GameEngine.loadTile((short) 0, is);
					(frames[1] = new Sprite(tile, tile.width, tile.height)).setPosition((128 - tile.width) >> 1,
							(110 - tile.height) >> 1);
					is.close();

					hudBarWidth = 62;
					loadTaskIndex++;
					break;
				}

				// Load menu
				case 102: {
					final DataInputStream is = new DataInputStream(
							Game.instance.getClass().getResourceAsStream("/mn.bin"));

					// mn.bin starts with four colours and three font values, then holds six blocks
					// of strings followed by two ints each.
					final int foreground = is.readInt();
					final int background = is.readInt();
					final int selected = is.readInt();
					final int options = is.readInt();

					final Font font = Font.getFont(is.readInt(), is.readInt(), is.readInt());

					menus = new Menu[6];
					for (int i = 0; i < 6; i++) {
						final String[] texts = Game.readStrings(is);
						// Menus after 0 take their title from a main menu entry. Without a save
						// every index shifts down one, because the first entry was not added.
						menus[i] = new Menu(is.readInt(), texts.length,
								(i == 0) ? "" : menus[0].items[(hasSave) ? i : i - 1], is.readInt(), font, foreground,
								options, background, selected);

						if (i == 1) {
							// доступны только пройденные уровни
							int t = 0;
							// The level list holds texts 0..bestLevel plus the last text. Example:
							// bestLevel 2 with 6 texts gives entries 0, 1, 2 and 5.
							while (t < texts.length & t <= bestLevel) {
								menus[i].add(texts[t++]);
							}
							menus[i].add(texts[texts.length - 1]);
						} else {
							// Without a save, the first main menu text is left out.
							int ii = (i == 0 && !hasSave) ? 1 : 0;
							while (ii < texts.length) {
								menus[i].add(texts[ii++]);
							}
						}

						menus[i].style = -2;

						menus[i].layout();
						menus[i].skin = Game.menuSkin;

						if (menus[i].height > 110) {
							menus[i].height = 110;
						}
					}

					is.close();

					menus[3].width = 124;
					menus[1].width = 124;

					menus[2].checked[0] = sound;
					menus[2].checked[1] = vibro;

					hudBarWidth = 81;
					loadTaskIndex++;
					break;
				}

				// Load lang
				case 103: {
					final DataInputStream is = new DataInputStream(
							Game.instance.getClass().getResourceAsStream("/gm.bin"));
					// Skips the 28 bytes of seven ints (four colours and three font values) and
					// discards the first string list, keeping the labels.
					is.skip(28L);

					Game.readStrings(is);

					labels = Game.readStrings(is);

					is.close();

					int j = 0;

					menus[4].reserve(56);

					while (j < 4) {
						final int score = scorePoints[j];

						menus[4].add(scoreNames[j]);

						// The high word of a score picks the rank label. Each low bit 0..5 adds
						// the two medal lines, as on the summary screen.
						menus[4].add(labels[10 + (score >> 16)]);

						for (int i = 0; i <= 5; i++) {
							if ((score & (1 << i)) != 0) {
								menus[4].add(labels[13 + (i << 1)]);
								menus[4].add(labels[14 + (i << 1)]);
							}
						}

						j++;
					}

					menus[4].layout();
					menus[4].height = 110;

					hudBarWidth = 100;
					loadTaskIndex++;
					break;
				}

				// Start
				case 104: {
					hintMask = 1;
					menuVisible = true;

					// Switches to the title unless still in the splash state.
					if (gameState != 0) {
						gameState = 1;
					}

					loadTaskIndex = 1024;
					hudBarWidth = 120;
					break;
				}

				default:
					break;
			}
		} else {
			switch (loadTaskIndex) {
				// Load gm
				case 100: {
					// Starting a level unlocks it in the level list.
					if (levelIndex > bestLevel) {
						bestLevel = levelIndex;
					}

					int index = 0;

					// обнуляю флаги уровня
					while (index < flags.length) {
						flags[index++] = 0;
					}

					DataInputStream input = new DataInputStream(
							Game.instance.getClass().getResourceAsStream("/gm.bin"));

					int foreground = input.readInt();
					int background = input.readInt();
					int selected = input.readInt();
					int options = input.readInt();

					Font font = Font.getFont(input.readInt(), input.readInt(), input.readInt());

					menuLabels = Game.readStrings(input);
					labels = Game.readStrings(input);

					input.close();

					// menus[3] is left empty here; step 110 builds it once the trigger texts are
					// known.
					menus = new Menu[5];
					(menus[0] = new Menu(0, menuLabels.length - 2, menuLabels[0], 410, font, foreground, options,
							background, selected)).skin = Game.menuSkin;

					// ввод имени для таблицы рекордов
					Menu nameMenu = menus[1] = new Menu(3, 1, menuLabels[1], 410, font, foreground, options,
							background, selected);
					nameMenu.add(menuLabels[1]);

					nameMenu.keyMap = new String[] { " 0", ".,?!1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7",
							"tuv8", "wxyz9" };

					nameMenu.layout();
					nameMenu.items[0] = "";
					nameMenu.width = 120;
					nameMenu.skin = Game.menuSkin;

					// Entry levelIndex of txt.pak holds, in order, the story, the hint list and
					// the two trigger texts.
					DataInputStream textInput = Game.findEntry("txt.pak", levelIndex);
					String[] texts = Game.readStrings(textInput);

					Menu storyMenu = menus[2] = new Menu(2, texts.length - 1, texts[0], 410, font, 0x999966, options,
							background, selected);

					int i = 1;

					while (i < texts.length) {
						storyMenu.add(texts[i++]);
					}

					storyMenu.width = 128;
					storyMenu.skin = Game.menuSkin;
					storyMenu.height = 110;

					texts = Game.readStrings(textInput);

					Menu hintMenu = menus[4] = new Menu(1, texts.length - 1, texts[0], 409, font, 0x999966, options,
							background, selected);

					i = 1;

					while (i < texts.length) {
						hintMenu.add(texts[i++]);
					}
					hintMenu.layout();
					hintMenu.width = 120;
					hintMenu.skin = Game.menuSkin;

					textsArray[0] = Game.readStrings(textInput);
					textsArray[1] = Game.readStrings(textInput);

					textInput.close();

					hudBarWidth = 28;
					loadTaskIndex++;
					break;
				}
				// Load level
				case 101: {
					levelStream = Game.findEntry("lev.pak", levelIndex);

					// The stream begins with the tile id count. A reload reads the ids; otherwise
					// 2 bytes per id are skipped. Example: 30 ids skip 60 bytes.
					if (isUpdate) {
						tileIds = new short[levelStream.readShort()];

						tiles = new Tile[tileIds.length];

						Game.openPak("gr0.pak");

						hintMask = 0;

						hudBarWidth = 30;

						loadTaskIndex++;

						break;
					}

					// тайлы уже загружены, пропускаем их список
					levelStream.skip(levelStream.readShort() << 1);

					hudBarWidth = 88;

					loadTaskIndex = 104;

					break;
				}
				// Load tiles
				case 102: {
					if (hintMask < tileIds.length) {
						final short tileId;

						tileIds[hintMask] = tileId = levelStream.readShort();

						// The pak is only scanned forward, so the level's tile ids must follow the
						// pak's entry order.
						while (tileId != Game.currentEntryId) {
							Game.advanceEntry();
						}

						tiles[hintMask] = GameEngine.loadTile(tileId, Game.nextEntry());

						hintMask++;

						// Example: 24 tiles with 12 loaded gives 120 * (25 + 24) / 100 = 58.
						hudBarWidth = 120 * (25 + 48 * hintMask / tileIds.length) / 100;

						break;
					}

					loadTaskIndex++;
					break;
				}
				case 103:
					Game.closePak();

					GameEngine.resetScratch();

					hudBarWidth = 88;

					loadTaskIndex++;

					break;

				case 104:
					Actor.loadDefinitions(levelStream);

					hudBarWidth = 93;

					loadTaskIndex++;

					break;

				case 105:
					Actor.weaponSprites = new Sprite[4];

					for (int i = 0; i < 4; i++) {
						// Definitions 70..73 start with three big-endian shorts: tile id, width
						// and height.
						final byte[] definition = Actor.getDefinition(70 + i);

						Actor.weaponSprites[i] = new Sprite(findTile(((definition[0] & 255) << 8) | definition[1] & 255),
								((definition[2] & 255) << 8) | definition[3] & 255, ((definition[4] & 255) << 8) | definition[5] & 255);
					}

					// Спрайты интерфейса
					(frames[0] = new Sprite(findTile(22), 6, 9)).setPosition(0, 110);

					frames[1] = new Sprite(findTile(0), 22, 22);

					(frames[2] = new Sprite(findTile(99), 128, 16)).setPosition(0, 94);

					for (int i = 0; i < 3; i++) {
						Sprite weaponSprite = new Sprite(findTile(100 + i), 34, 13);
						frames[3 + i] = weaponSprite;
						weaponSprite.setPosition(2, 96);
					}

					// Stored negated until it is earned at the exit.
					reward = (byte) -levelStream.readShort();

					hudBarWidth = 97;
					loadTaskIndex++;
					break;

				case 106: {
					final short poolSize = levelStream.readShort();

					backdrop = null;
					parallax = null;

					// Layer 0 is the foreground and also sets the world size, layer 1 the backdrop
					// and layer 2 the parallax. The parallax range is its size minus the view.
					for (int index = 0; index < poolSize; index++) {
						final Mob layer = new Mob(levelStream.readShort(), levelStream.readShort(),
								findTile(levelStream.readShort()), levelStream.readShort(), levelStream.readShort());

						Game.readArray(levelStream, layer.cells, 0, layer.cells.length);

						layer.layerX = levelStream.readShort();
						layer.layerY = levelStream.readShort();

						switch (index) {
							case 0:
								foreground = layer;
								break;

							case 1:
								backdrop = layer;
								break;

							case 2:
								parallax = layer;
								parallaxMaxX = parallax.columns() * parallax.tileWidth() - 128;
								parallaxMaxY = parallax.rows() * parallax.tileHeight() - 94;
								break;

							default:
								break;
						}
					}

					hudBarWidth = 102;
					loadTaskIndex++;
					break;
				}
				case 107:
					// The player comes first in the stream; its starting health becomes the HUD
					// maximum.
					player = Actor.readActor(levelStream);
					maxHealth = player.health;
					player.initPlayer();

					mobCount = levelStream.readShort();

					mobs = new Actor[mobCount];

					for (int index = 0; index < mobCount; index++) {
						mobs[index] = Actor.readActor(levelStream);
					}

					hudBarWidth = 106;
					loadTaskIndex++;
					break;

				case 108: {
					npcCount = levelStream.readShort();

					npcs = new Actor[npcCount];

					int index = 0;

					while (index < npcCount) {
						npcs[index++] = Actor.readActor(levelStream);
					}

					effectCount = levelStream.readShort();

					effects = new Actor[effectCount + 8];

					index = 0;

					while (index < effectCount) {
						effects[index++] = Actor.readActor(levelStream);
					}

					enemyCount = levelStream.readShort();

					monsters = new Actor[enemyCount];

					index = 0;

					while (index < enemyCount) {
						monsters[index++] = Actor.readActor(levelStream);
					}

					extraCount = levelStream.readShort();

					extras = new Actor[extraCount];

					index = 0;

					while (index < extraCount) {
						extras[index++] = Actor.readActor(levelStream);
					}

					projectileCount = 0;
					projectiles = new Actor[24];

					hudBarWidth = 111;
					loadTaskIndex++;
					break;
				}

				case 109: {
					final short a = levelStream.readShort();
					final short b = levelStream.readShort();
					// Width and height are turned into right and bottom edges.
					final short c = (short) (a + levelStream.readShort());
					final short d = (short) (b + levelStream.readShort());

					final short boxCount = levelStream.readShort();

					zones = new short[(boxCount + 1) << 2];

					zones[0] = a;
					zones[1] = b;
					zones[2] = c;
					zones[3] = d;

					for (int index = 0; index < boxCount; index++) {
						solidCount = (short) (index << 2);

						zones[solidCount + 4] = levelStream.readShort();
						zones[solidCount + 5] = levelStream.readShort();
						zones[solidCount + 6] = (short) (zones[solidCount + 4] + levelStream.readShort());
						zones[solidCount + 7] = (short) (zones[solidCount + 5] + levelStream.readShort());
					}

					hudBarWidth = 115;
					loadTaskIndex++;
					break;
				}

				case 110: {
					// Both trigger slots are cleared before at most two are read.
					solidState[0] = solidState[1] = 0;

					solidCount = levelStream.readShort();

					int max = 0;

					for (int index = 0; index < solidCount; index++) {
						switch (solidState[index] = levelStream.readShort()) {
							case 1:
							case 2:
								actors[index] = Actor.readActor(levelStream);
								break;

							case 3:
								// The flag index is stored minus 10, matching the lookup in
								// render.
								solidParam[index] = (short) (levelStream.readShort() - 10);
								solidLimit[index] = levelStream.readShort();
								break;

							default:
								break;
						}

						// The longest trigger text sets the size of menus[3].
						max = max < textsArray[index].length ? textsArray[index].length : max;
					}

					Menu mainMenu = menus[0];
					int optionsColor = mainMenu.optionsColor;
					int backgroundColor = mainMenu.backgroundColor;
					int selectedColor = mainMenu.selectedColor;
					Font menuFont = mainMenu.font;

					(menus[3] = new Menu(2, max, "", 410, menuFont, 0x999966, optionsColor, backgroundColor,
							selectedColor)).skin = Game.menuSkin;

					clearColor = levelStream.readInt(); // Цвет заливки фона

					levelStream.close();
					levelStream = null;

					// The world size is taken from the foreground layer.
					worldWidth = foreground.columns() * foreground.tileWidth();
					worldHeight = foreground.rows() * foreground.tileHeight();

					totalScore = 0;
					gameElapsedMs = 0;

					// State 4 means continuing, so the save record overwrites the state just read
					// from the level.
					if (gameState == 4) {
						loadSave();
					}

					lastHitIndex = -1;

					gameStartUptimeMs = uptimeMs;

					cameraMode = 1;

					// сразу сдвиг на игрока
					cameraX = cameraTargetX();
					cameraRightEdge = cameraX + 128;
					cameraBottomEdge = cameraY + 94;

					// State 6 shows the level text before play.
					gameState = 6;

					loadTaskIndex = 1024;
					hudBarWidth = 120;

					break;
				}
				default:
					break;
			}
		}

		// Every load step ends by collecting garbage and pausing briefly.
		System.gc();

		Thread.sleep(20L);

		Thread.yield();
	}

	/**
	 * Выполнить выбранный пункт главного меню.
	 */
	void onSelect() throws Exception {
		// Entry order follows buildMainMenu: 0 and 1 always exist, then 2 only with a save.
		int m = menus[0].selectedIndex;

		if (m == 0) {
			// A packed score beating the fourth entry goes to name entry first.
			if (((Actor.rank & 0xff) << 16 | Actor.medals) > scorePoints[3]) {
				gameState = 5;
			} else {
				gameState = 15;
				hintMask = 10;
				isUpdate = true;
				Game.startLoading(true);
			}
			return;
		}

		if (m == 1) {
			gameState = 15;
			hintMask = 10;
			// Restarting keeps tiles and definitions, since isUpdate is false.
			isUpdate = false;
			Game.startLoading(false);
			return;
		}

		if (hasSave) {
			if (m == 2) {
				gameState = 15;
				hintMask = 4;
				short tmp = Game.openRecord("div2sv").readShort();
				// Tiles are reloaded only when the saved level differs from the current one.
				isUpdate = tmp != levelIndex;
				levelIndex = tmp;
				Game.startLoading(false);
				return;
			}
		} else {
			// Without a save, indices shift up one so that 3 still means the save entry.
			m++;
		}

		// In the death menu (state 7) later entries do nothing. In the pause menu, entry 3 saves
		// and any other entry resumes play.
		if (gameState != 7) {
			if (m == 3) {
				saveGame();
			}
			gameState = 2;
		}
	}

	/**
	 * Вернуться в игру после паузы приложения: во время игры открывается меню паузы.
	 */
	static void resumeGame() {
		if (gameState == 2) {
			buildMainMenu();
			gameState = 3;
		}
	}

	/**
	 * Удалить объект из массива.
	 * 
	 * @param list список
	 * @param size текущий размер
	 * @param obj  удаляемый объект
	 * @return новый размер списка
	 */
	static int removeActor(Actor[] list, int size, Actor obj) {
		// Searches from the end, disposes the match and closes the gap. Example: size 3 with index
		// 0 removed shifts two entries and returns 2.
		int i = size;

		while (--i >= 0) {
			if (list[i] == obj) {
				list[i].dispose();

				System.arraycopy(list, i + 1, list, i, size - i - 1);

				list[--size] = null;

				break;
			}
		}

		return size;
	}

	/**
	 * Сохранить настройки в RMS: лучший уровень, достижения, звук, вибрацию и
	 * таблицу рекордов.
	 */
	static void saveSettings() throws Exception {
		// The layout must match loadSettings field for field.
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(baos);

		dos.writeShort(bestLevel);

		dos.writeByte(Actor.rank);

		dos.writeShort(Actor.medals);

		dos.writeBoolean(vibro);
		dos.writeBoolean(sound);

		for (int i = 0; i < 4; i++) {
			dos.writeUTF(scoreNames[i]);

			dos.writeInt(scorePoints[i]);
		}

		Game.writeRecord("div2cfg", baos);
	}

	/**
	 * Сохранить текущую игру в RMS: уровень, состояние объектов, игрока,
	 * эффектов, время игры, счёт, состояние триггеров и флаги.
	 */
	static void saveGame() throws Exception {
		// Write order must match loadSave: level index, mobs, NPCs, enemies, extras, effects with
		// their count, player, time, score, triggers, flags.
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(baos);

		dos.writeShort(levelIndex);

		int index = 0;

		while (index < mobCount) {
			mobs[index++].saveState(dos);
		}

		index = 0;

		while (index < npcCount) {
			npcs[index++].saveState(dos);
		}

		index = 0;

		while (index < enemyCount) {
			monsters[index++].saveState(dos);
		}

		index = 0;

		while (index < extraCount) {
			extras[index++].saveState(dos);
		}

		dos.writeShort((short) effectCount);

		int counter = 0;

		while (counter < effectCount) {
			effects[counter++].saveState(dos);
		}

		player.saveState(dos);

		// Adds the current stretch without resetting gameStartUptimeMs, so saving does not change
		// the clock.
		dos.writeLong(gameElapsedMs + uptimeMs - gameStartUptimeMs);

		dos.writeInt(totalScore);

		int state = 0;

		while (state < solidCount) {
			dos.writeShort(solidState[state]);

			dos.writeShort(solidLimit[state]);

			state++;
		}

		index = 0;

		while (index < flags.length) {
			dos.writeShort(flags[index++]);
		}

		Game.writeRecord("div2sv", baos);
	}
}
