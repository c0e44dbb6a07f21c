/*
 * Checks lower-level game rules directly against the game's static state: pak walking and tile
 * decoding, reads that return few bytes, single-record stores, the score table, actor arrays,
 * camera targets, menu keys, and collision with a ground grid. Tests that swap in their own
 * player, world size, ground or score arrays save the old ones first and restore them at the end.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

/**
 * Правила, на которых стоят задачи: паки, картинки, записи, рекорды,
 * списки объектов, камера, клавиши меню, столкновения с землёй.
 */
public class RulesTest {
	@Test
	public void pakTablesAndTheWalkFromGr0ToGr2() throws Exception {
		assertEquals(1110, Game.findEntry("obj.pak", 10).readShort());
		Game.openPak("gr0.pak");
		assertEquals(0, Game.currentEntryId);
		// Entry ids run on past the end of gr0.pak, so advancing from 0 to 1100 ends in gr2.pak.
		while (Game.currentEntryId != 1100) {
			Game.advanceEntry();
		}
		assertEquals("gr2.pak", Game.currentName);
		Tile tile = GameEngine.loadTile((short) 1100, Game.nextEntry());
		assertEquals(1110, Game.currentEntryId);
		Game.closePak();
		// кадр 1 темнее кадра 0; зеркальная копия кадра i лежит под номером i + 4
		assertEquals(8, tile.images.length);
		int[] pixel = new int[1];
		// With width 12, x 11 of the mirror is the column opposite x 0 of frame 1; frame 0 must
		// differ there, so the match really comes from frame 1.
		tile.images[5].getRGB(pixel, 0, 1, 11, 23, 1, 1);
		int mirrored = pixel[0];
		tile.images[1].getRGB(pixel, 0, 1, 0, 0, 1, 1);
		assertEquals(pixel[0], mirrored);
		tile.images[0].getRGB(pixel, 0, 1, 0, 0, 1, 1);
		assertTrue(pixel[0] != mirrored);
		assertEquals(12, tile.images[5].getWidth());
		assertEquals(0, tile.offsetX[5]);
	}

	@Test
	public void shortReadsFillTilesAndArraysAndTile1024HasNoMirror() throws Exception {
		// поток ресурса на телефоне может отдать за одно чтение меньше, чем просили
		byte[] pak = (byte[]) Game.byteCache.get("/gr0.pak");
		// Each read hands back at most 5 bytes, so loadTile and readArray must keep reading until
		// they have everything they asked for.
		DataInputStream slow = new DataInputStream(new ByteArrayInputStream(pak) {
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 5));
			}
		});
		// This reads from byte 0 of the pak, and the tile must consume exactly the bytes up to the
		// start of entry 1, which the comparison of the remaining bytes checks.
		Tile tile = GameEngine.loadTile((short) 1024, slow);
		Tile whole = GameEngine.loadTile((short) 0, Game.findEntry("gr0.pak", 0));
		assertEquals(whole.images.length, tile.images.length);
		int start = ((int[]) Game.offsetTables.get("/gr0.pak"))[1];
		byte[] rest = new byte[pak.length - start];
		Game.readArray(slow, rest, 0, rest.length);
		assertArrayEquals(Arrays.copyOfRange(pak, start, pak.length), rest);
	}

	@Test
	public void recordStoreHelpersKeepOneRecord() throws Exception {
		// The in-memory store does not exist yet, so the first open must fail.
		try {
			Game.openRecord("test");
			fail();
		} catch (RecordStoreNotFoundException e) {
		}
		for (int v = 1; v <= 2; v++) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			new DataOutputStream(bytes).writeInt(v);
			// The store is written twice, and the checks below show the second write replaced the
			// first instead of adding a record.
			Game.writeRecord("test", bytes);
		}
		assertEquals(2, Game.openRecord("test").readInt());
		RecordStore store = RecordStore.openRecordStore("test", false);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
		RecordStore.deleteRecordStore("test");
	}

	@Test
	public void addScoreKeepsTheTableSorted() {
		String[] names = GameScreen.scoreNames;
		int[] points = GameScreen.scorePoints;
		GameScreen.scoreNames = new String[] { "a", "b", "c", "d" };
		GameScreen.scorePoints = new int[] { 40, 30, 20, 10 };
		// e ties with b and goes below it, pushing d (10) off the table; f's 10 is then below the
		// lowest 20, so the table stays unchanged.
		GameScreen.addScore("e", 30);
		GameScreen.addScore("f", 10);
		assertArrayEquals(new String[] { "a", "b", "e", "c" }, GameScreen.scoreNames);
		assertArrayEquals(new int[] { 40, 30, 30, 20 }, GameScreen.scorePoints);
		GameScreen.scoreNames = names;
		GameScreen.scorePoints = points;
	}

	@Test
	public void addActorGrowsAndRemoveActorShifts() {
		Actor a = new Actor();
		Actor b = new Actor();
		Actor c = new Actor();
		// Adding a second actor to a full array of length 1 returns a new array of length 5.
		Actor[] list = GameScreen.addActor(new Actor[1], 0, a);
		list = GameScreen.addActor(list, 1, b);
		assertEquals(5, list.length);
		list = GameScreen.addActor(list, 2, c);
		// Removing b at count 3 shifts c down to index 1, clears the freed slot and returns the
		// new count 2; removing an actor that is not present leaves the count as it was.
		assertEquals(2, GameScreen.removeActor(list, 3, b));
		assertSame(c, list[1]);
		assertNull(list[2]);
		assertEquals(2, GameScreen.removeActor(list, 2, b));
	}

	@Test
	public void cameraTargetsFollowThePlayerInsideTheWorld() {
		Actor saved = GameScreen.player;
		int width = GameScreen.worldWidth;
		int height = GameScreen.worldHeight;
		Actor player = GameScreen.player = new Actor();
		player.width = 12;
		GameScreen.worldWidth = 512;
		GameScreen.worldHeight = 160;
		player.posX = 300;
		// Centre 306 (posX + 6) lands 27 px from the view's left edge when facing right and 101 px
		// when facing left (205). These add up to 128, the view width implied by the clamp 512 -
		// 128 = 384 for posX 500, and posX 10 clamps to 0.
		assertEquals(279, GameScreen.cameraTargetX());
		player.facingLeft = true;
		assertEquals(205, GameScreen.cameraTargetX());
		player.posX = 10;
		assertEquals(0, GameScreen.cameraTargetX());
		player.posX = 500;
		assertEquals(384, GameScreen.cameraTargetX());
		// 100 gives 100 - 47 = 53, centring y in a 94-px-high view; 40 would go below 0, and 150
		// would give 103, which is clamped to 160 - 94 = 66.
		assertEquals(0, GameScreen.cameraTargetY(40));
		assertEquals(53, GameScreen.cameraTargetY(100));
		assertEquals(66, GameScreen.cameraTargetY(150));
		GameScreen.player = saved;
		GameScreen.worldWidth = width;
		GameScreen.worldHeight = height;
	}

	@Test
	public void menuKeysPerType() {
		Font font = Font.getDefaultFont();
		Menu list = new Menu(1, 3, "", 409, font, 0, 0, 0, 0);
		list.add("a");
		list.add("b");
		list.add("c");
		list.layout();
		// There is room for two rows, so moving to the third item scrolls the list by one.
		list.height = 2 * font.getHeight() + 4;
		// Codes 56, 50 and 53 are the characters '8', '2' and '5': after '8', 4 and '8' the
		// selection is on c, then '2' moves it back to b and '5' checks it.
		list.handleKey(56);
		list.handleKey(4);
		list.handleKey(56);
		assertEquals(2, list.selectedIndex);
		assertEquals(1, list.offset);
		list.handleKey(50);
		list.handleKey(53);
		assertTrue(list.checked[1]);
		// In type 0, key 7 leaves the check marks alone.
		list.type = 0;
		list.handleKey(7);
		assertTrue(list.checked[1]);
		Menu text = new Menu(2, 1, "", 410, font, 0, 0, 0, 0);
		text.add("раз два три четыре пять шесть семь восемь девять десять");
		text.width = 60;
		// Two lines fit, so twenty presses of '8' stop at content.length - 2, and the words
		// rejoined with spaces must give back the original text; key code 3 scrolls back one line.
		text.height = 2 * font.getHeight() + 4;
		for (int i = 0; i < 20; i++) {
			text.handleKey(56);
		}
		assertEquals(text.items[0], String.join(" ", text.content));
		assertEquals(text.content.length - 2, text.offset);
		text.handleKey(3);
		assertEquals(text.content.length - 3, text.offset);
		Menu field = new Menu(3, 1, "", 410, font, 0, 0, 0, 0);
		field.add("");
		// keyMap is indexed by digit, so '2' cycles through abc2.
		field.keyMap = new String[] { " 0", ".,?!1", "abc2" };
		// Two presses of '2' with no time between them cycle a to b in one place, and after 1000
		// ms the next press starts a new a; the '1' press and key code 2 leave no trace in the
		// result.
		field.handleKey(50);
		field.handleKey(50);
		GameEngine.uptimeMs += 1000;
		field.handleKey(50);
		field.handleKey(49);
		field.handleKey(2);
		assertEquals("ba", field.items[0]);
	}

	@Test
	public void actorStopsAtGroundWallsAndEdgesAndJumpsOneBlock() {
		Mob saved = GameScreen.foreground;
		int width = GameScreen.worldWidth;
		Mob ground = GameScreen.foreground = new Mob((short) 6, (short) 4, null, (short) 16, (short) 16);
		// The 24 cells form 4 rows of 6 blocks of 16 px, matching worldWidth 96: a floor on the
		// bottom row, one block at column 3 of the row above it, and a wall in column 5 on the top
		// three rows.
		ground.cells = new byte[] { 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 1, 1, 1, 1, 1, 1, 1 };
		GameScreen.worldWidth = 96;
		Actor actor = new Actor();
		actor.width = 12;
		actor.height = 24;
		// Falling 40 from y 0 stops at 24, where the actor's bottom meets the floor at y 48, and
		// this cut-short move returns false.
		assertFalse(actor.move(0, 40));
		assertEquals(24, actor.posY);
		assertTrue(actor.onGround());
		// At x 0, the left world edge blocks any step left.
		assertFalse(actor.move(-5, 0));
		assertEquals(0, actor.posX);
		Actor.doJump = true;
		actor.action = 1;
		// The actor walks for forty frames with jump held and twenty without, clearing the
		// one-block step. It ends at x 68, its right edge at 80 against the column-5 wall, back on
		// the floor at y 24.
		for (int i = 0; i < 60; i++) {
			Actor.doJump = i < 40;
			actor.updatePlayer();
		}
		assertEquals(68, actor.posX);
		assertEquals(24, actor.posY);
		GameScreen.foreground = saved;
		GameScreen.worldWidth = width;
	}
}
