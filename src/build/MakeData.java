/*
 * Builds every data file of the game in the folder named by the first argument: pak archives of
 * tiles, object definitions, levels and level texts, plus the interface text files, a bare logo
 * tile and three MIDI files. Each archive is assembled as a TreeMap from record id to bytes,
 * turned into one byte array by pak() and saved by write(). All numbers are big-endian, as
 * DataOutputStream writes them. Tiles become flat paletted PNG frames whose checksums are computed
 * here, and levels are encoded from the character maps in LEVELS. The static folder field is set
 * at the start of main, before any file is written.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

/**
 * Изготовитель данных игры: пишет в папку из первого аргумента паки,
 * тексты, меню и звуки в форматах, которые читают Game, GameEngine и
 * GameScreen. Рисунков и музыки нет: каждый кадр — залитый прямоугольник
 * (цвет на тайл, оттенок на кадр), каждый звук — беззвучный MIDI-файл.
 */
public class MakeData {
	// патроны в записи игрока хранятся умноженными на Actor.scale
	static final int SCALE = 100;

	/**
	 * Target directory that write() resolves every file name against, so main sets it before any
	 * other step.
	 */
	static File folder;

	/**
	 * Тайлы: номер — ширина, высота, число кадров, цвет.
	 */
	static final int[][] TILES = {
			{ 0, 22, 22, 1, 0xC08040 }, { 22, 6, 9, 10, 0xF0F0F0 }, { 99, 128, 16, 1, 0x405040 },
			{ 100, 34, 13, 1, 0xA0A0A0 }, { 101, 34, 13, 1, 0x808060 }, { 102, 34, 13, 1, 0x606040 },
			{ 200, 16, 16, 2, 0x806040 }, { 201, 16, 16, 2, 0x304050 }, { 202, 32, 32, 2, 0x202838 },
			{ 300, 10, 10, 2, 0xE03030 }, { 301, 10, 8, 2, 0xD0D060 }, { 302, 10, 8, 2, 0xD0A040 },
			{ 303, 10, 8, 2, 0x60A040 }, { 400, 12, 12, 2, 0xF0F0C0 }, { 401, 12, 20, 2, 0xC0A060 },
			{ 500, 16, 6, 3, 0x603030 }, { 501, 24, 24, 3, 0xFF8000 }, { 502, 12, 12, 3, 0xFF4000 },
			{ 1100, 12, 24, 4, 0x40A0F0 }, { 1110, 12, 24, 2, 0x60A060 }, { 1111, 12, 24, 2, 0x408040 },
			{ 1120, 12, 24, 2, 0xE0C0A0 }, { 1130, 40, 20, 2, 0x707070 }, { 1170, 8, 2, 1, 0xE0E0E0 },
			{ 1171, 8, 4, 1, 0x303030 }, { 1172, 14, 4, 1, 0x604020 }, { 1173, 5, 5, 1, 0x406030 } };

	/**
	 * Описания obj.pak: тип — номер тайла, ширина, высота, число (интервал
	 * выстрела солдата, величина подарка, скорость машины).
	 */
	static final int[][] DEFINITIONS = { { 1, 1100, 12, 24, 0 }, { 10, 1110, 12, 24, 90 }, { 11, 1111, 12, 24, 70 },
			{ 30, 300, 10, 10, 40 }, { 31, 301, 10, 8, 10 }, { 32, 302, 10, 8, 8 }, { 33, 303, 10, 8, 3 },
			{ 40, 400, 12, 12, 0 }, { 41, 401, 12, 20, 0 }, { 50, 500, 16, 6, 0 }, { 51, 501, 24, 24, 0 },
			{ 52, 502, 12, 12, 0 }, { 70, 1170, 8, 2, 0 }, { 71, 1171, 8, 4, 0 }, { 72, 1172, 14, 4, 0 },
			{ 73, 1173, 5, 5, 0 }, { 100, 1120, 12, 24, 0 }, { 200, 1130, 40, 20, 2 } };

	/**
	 * Уровни. Карта — строки клеток 16×16: # и = земля, P игрок, a и b
	 * солдаты типов 10 и 11, h человек (его сценка запускает первую машину),
	 * m машина, + аптечка, 1..3 патроны оружия 1..3, f огонь, d документ
	 * (триггер 1: забирается), s табличка (триггер 2: сообщает), E выход,
	 * C контрольная точка. Всё, кроме земли, стоит на клетке под собой.
	 * Триггеры: {1}, {2} или {3, тип солдата, сколько убить}.
	 */
	static final Object[][] LEVELS = { {
			// награда, здоровье, оружие, патроны оружия 1..3, цвет фона
			new int[] { 1, 100, 1, 12, 0, 0, 0x283848 }, new int[][] { { 2 } }, new String[] {
					"                                        ",
					"                                        ",
					"                                        ",
					"                                        ",
					"                                 ##     ",
					" P    s     2  #    a    C  a   ####   E",
					"########## ############################=",
					"########## ############################=" } }, {
			new int[] { 2, 100, 1, 16, 0, 0, 0x302820 }, new int[][] { { 1 } }, new String[] {
					"                                            ",
					"                                            ",
					"                                            ",
					"                                            ",
					"#       #                                   ",
					"#   m   # P  h   #  f   b  C  d    b   a +2E",
					"############### ###### ######### ###########",
					"############### ###### ######### ###########" } }, {
			new int[] { 1, 100, 2, 5, 8, 0, 0x203020 }, new int[][] { { 3, 10, 3 }, { 2 } }, new String[] {
					"                                            ",
					"                                            ",
					"                                            ",
					"                                            ",
					"                        ###                 ",
					" P   a   s   a  3  C   #####   a    +     E ",
					"########## ######### ######### ###### ######",
					"########## ######### ######### ###### ######" } }, {
			new int[] { 3, 100, 2, 5, 5, 0, 0x382828 }, new int[][] { { 1 }, { 3, 11, 2 } }, new String[] {
					"                                            ",
					"                                            ",
					"                                            ",
					"                                            ",
					"                                            ",
					" P   b    #   d  1  C   b   #   a   +    E  ",
					"####### ############## ########### ### #####",
					"####### ############## ########### ### #####" } }, {
			new int[] { 7, 120, 1, 10, 5, 3, 0x181828 }, new int[][] { { 2 } }, new String[] {
					"                                                ",
					"                                                ",
					"                                                ",
					"                                                ",
					"                           #                    ",
					" P  a   2   b   C  f  s   ###   b   a  3  +    E",
					"########## ############# ##### ########## ######",
					"########## ############# ##### ########## ######" } } };

	/**
	 * Тексты уровней: рассказ (заголовок, абзацы), подсказки (заголовок, по
	 * одной на триггер), текст триггера 0, текст триггера 1.
	 */
	static final String[][][] TEXTS = {
			{ { "Полигон", "Учебный день на полигоне. Дойдите до выхода справа.",
					"Солдаты стреляют, когда видят вас на своей высоте. Перепрыгивайте ямы: падение смертельно." },
					{ "Задания", "Прочитать табличку" }, { "Табличка", "Выход открыт. Солдат лучше убрать всех:", "за это дают звание." },
					{} },
			{ { "Деревня", "Найдите в деревне документы штаба.", "Местный житель поможет вам." },
					{ "Задания", "Забрать документы" }, { "Документы", "Документы у вас. Путь к выходу свободен." }, {} },
			{ { "Лес", "В лесу засада.", "Уничтожьте трёх солдат в серой форме и прочитайте указатель." },
					{ "Задания", "Убить трёх солдат", "Прочитать указатель" }, { "Засада", "Засада уничтожена." },
					{ "Указатель", "До выхода недалеко." } },
			{ { "Мост", "У моста склад документов и два офицера охраны." },
					{ "Задания", "Забрать документы", "Убить двух офицеров" }, { "Документы", "Документы у вас." },
					{ "Охрана", "Охрана моста уничтожена." } },
			{ { "Штаб", "Последний бой. Пробейтесь к штабу." }, { "Задания", "Прочитать приказ" },
					{ "Приказ", "Штаб перед вами. Вперёд!" }, {} } };

	/**
	 * Needs at least one argument; args[0] is the output folder.
	 */
	public static void main(String[] args) throws Exception {
		folder = new File(args[0]);
		// Creates missing parent directories too; an existing folder is simply reused.
		folder.mkdirs();
		writeTiles();
		TreeMap<Integer, byte[]> obj = new TreeMap<>();
		for (int[] d : DEFINITIONS) {
			// Each obj.pak record is four shorts, or 8 bytes: tile, width, height, number. For
			// example, type 10 becomes 1110, 12, 24, 90.
			obj.put(d[0], shorts(d[1], d[2], d[3], d[4]));
		}
		write("obj.pak", pak(obj));
		TreeMap<Integer, byte[]> lev = new TreeMap<>();
		TreeMap<Integer, byte[]> txt = new TreeMap<>();
		for (int i = 0; i < LEVELS.length; i++) {
			// Level i and its texts are both stored under key i (0..4), so the two paks share ids.
			lev.put(i, level((int[]) LEVELS[i][0], (int[][]) LEVELS[i][1], (String[]) LEVELS[i][2]));
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The four string lists of a level follow each other in one record; an empty list such
			// as {} costs only its 2-byte zero count.
			for (String[] list : TEXTS[i]) {
				// DataOutputStream keeps no buffer of its own, so each short-lived wrapper writes
				// straight into bytes.
				strings(new DataOutputStream(bytes), list);
			}
			txt.put(i, bytes.toByteArray());
		}
		write("lev.pak", pak(lev));
		write("txt.pak", pak(txt));
		writeTexts();
		// Each sound file is padded by midi() to exactly this many bytes.
		write("b1.mid", midi(1044));
		write("shot.mid", midi(107));
		write("die.mid", midi(125));
	}

	/**
	 * gr0 — интерфейс и слои, gr1 — предметы и эффекты, gr2 — зеркальные
	 * тайлы объектов; sp.pak — две заставки и отметки меню; logo.bin.
	 */
	static void writeTiles() throws Exception {
		List<TreeMap<Integer, byte[]>> gr = List.of(new TreeMap<>(), new TreeMap<>(), new TreeMap<>());
		for (int[] t : TILES) {
			// Tile ids below 300 go to gr0, 300..1023 to gr1, and 1024 and up to gr2; for example
			// 500 lands in gr1 and 1100 in gr2.
			gr.get(t[0] < 300 ? 0 : t[0] < 1024 ? 1 : 2).put(t[0], tile(t[1], t[2], t[3], t[4]));
		}
		for (int i = 0; i < 3; i++) {
			write("gr" + i + ".pak", pak(gr.get(i)));
		}
		TreeMap<Integer, byte[]> sp = new TreeMap<>();
		sp.put(0, tile(96, 48, 1, 0x305080));
		sp.put(1, tile(128, 110, 1, 0x203020));
		// Two frames, so the second is drawn at 85% of the colour.
		sp.put(2, tile(5, 5, 2, 0xFFCC00));
		write("sp.pak", pak(sp));
		// The logo is a single tile record written without a pak around it.
		write("logo.bin", tile(64, 32, 1, 0xC03030));
	}

	/**
	 * Тайл: ширина, высота, число кадров; у кадра длина PNG, упакованная
	 * картинка и смещение.
	 */
	static byte[] tile(int width, int height, int count, int color) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(width);
		out.writeShort(height);
		out.writeShort(count);
		for (int i = 0; i < count; i++) {
			// Each frame darkens by 15 percentage points: a 3-frame tile uses 100%, 85% and 70% of
			// each colour channel.
			int shade = 100 - 15 * i;
			byte[] palette = { (byte) ((color >> 16 & 255) * shade / 100), (byte) ((color >> 8 & 255) * shade / 100),
					(byte) ((color & 255) * shade / 100) };
			// One filter byte plus width index bytes per row, all zero, so every pixel is palette
			// entry 0. A 6×9 frame gives 9 × 7 = 63 bytes.
			byte[] rows = new byte[height * (width + 1)];
			// Full PNG size: 8 signature bytes, a 25-byte IHDR chunk, PLTE with 12 bytes of chunk
			// overhead, IDAT with 12 of overhead plus rows plus 11 of zlib framing, and a 12-byte
			// IEND. A 6×9 frame gives 8+25+12+3+12+63+11+12 = 146.
			out.writeInt(8 + 25 + 12 + palette.length + 12 + rows.length + 11 + 12);
			packImage(out, width, height, palette, rows);
			// Two zero shorts follow each frame's image, matching the frame offset named in the
			// javadoc above.
			out.writeShort(0);
			out.writeShort(0);
		}
		return bytes.toByteArray();
	}

	/**
	 * Упакованная PNG-картинка с палитрой, как её собирает GameEngine.readImage:
	 * суммы Adler-32 и CRC строк, затем те же суммы зеркальных строк.
	 */
	static void packImage(DataOutputStream out, int width, int height, byte[] palette, byte[] rows) throws Exception {
		// Only the variable parts of the PNG are written, each followed by its chunk CRC, so the
		// reader can rebuild the whole file from them.
		out.writeInt(width);
		out.writeInt(height);
		// The IHDR CRC covers the type and the 13 data bytes: width, height, bit depth 8, colour
		// type 3 (indexed), then zero compression, filter and interlace.
		out.writeInt(crc("IHDR", ints(width, height), new byte[] { 8, 3, 0, 0, 0 }));
		out.writeInt(palette.length);
		out.write(palette);
		out.writeInt(crc("PLTE", palette));
		out.writeBoolean(false);
		out.writeInt(rows.length);
		out.write(rows);
		writeSums(out, rows);
		// The clone keeps each row's filter byte. Pixel x of row y takes pixel width-1-x; with
		// width 4, pixel 0 takes the byte at row offset 4, the last pixel.
		byte[] mirrored = rows.clone();
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				mirrored[y * (width + 1) + 1 + x] = rows[y * (width + 1) + width - x];
			}
		}
		writeSums(out, mirrored);
	}

	/**
	 * Writes the zlib Adler-32 trailer, then the IDAT CRC over a zlib header and one final stored
	 * block, so rows must fit in 65535 bytes. Only two length bytes are written; the largest here
	 * is 110 × 129 = 14190.
	 */
	static void writeSums(DataOutputStream out, byte[] rows) throws Exception {
		Adler32 adler = new Adler32();
		adler.update(rows);
		// getValue returns an unsigned long; the cast keeps its low 32 bits, which writeInt emits
		// unchanged.
		int sum = (int) adler.getValue();
		int length = rows.length;
		out.writeInt(sum);
		out.writeInt(crc("IDAT", new byte[] { 0x78, (byte) 0xDA, 1, (byte) length, (byte) (length >> 8), (byte) ~length,
				(byte) (~length >> 8) }, rows, ints(sum)));
	}

	/**
	 * Chunk CRCs cover the type name and data but not the length field; the ASCII type names
	 * encode the same in any default charset.
	 */
	static int crc(String type, byte[]... parts) throws Exception {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes());
		for (byte[] part : parts) {
			crc.update(part);
		}
		return (int) crc.getValue();
	}

	/**
	 * Пак: число записей, по записи номер, длина и смещение от начала файла,
	 * затем данные.
	 */
	static byte[] pak(TreeMap<Integer, byte[]> entries) throws Exception {
		// Records appear in ascending id order, because both loops iterate the same TreeMap.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(entries.size());
		// Data starts right after the 4-byte count and a 12-byte entry (id, length, offset) per
		// record; with 3 entries the first offset is 40.
		int offset = 4 + 12 * entries.size();
		for (int id : entries.keySet()) {
			byte[] data = entries.get(id);
			out.writeInt(id);
			out.writeInt(data.length);
			out.writeInt(offset);
			offset += data.length;
		}
		for (byte[] data : entries.values()) {
			out.write(data);
		}
		return bytes.toByteArray();
	}

	/**
	 * Each value is truncated to 16 bits and written high byte first.
	 */
	static byte[] shorts(int... values) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int v : values) {
			out.writeShort(v);
		}
		return bytes.toByteArray();
	}

	static byte[] ints(int... values) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int v : values) {
			out.writeInt(v);
		}
		return bytes.toByteArray();
	}

	/**
	 * Writes a short count, then each string as writeUTF: a 2-byte length plus modified UTF-8, two
	 * bytes per Cyrillic letter.
	 */
	static void strings(DataOutputStream out, String... list) throws Exception {
		out.writeShort(list.length);
		for (String s : list) {
			out.writeUTF(s);
		}
	}

	/**
	 * Запись объекта: тип, x, y, здоровье, состояние, следующий участник
	 * сценки. Объект стоит на клетке под своей.
	 */
	static void actor(DataOutputStream out, int type, int column, int row, int health, int state, int nextType)
			throws Exception {
		// Looks up the type's height in DEFINITIONS; a type missing from it leaves 0.
		int height = 0;
		for (int[] d : DEFINITIONS) {
			height = d[0] == type ? d[3] : height;
		}
		// Puts the bottom edge on the top of the row below. For the player at row 5 with height
		// 24, y is 96 - 24 = 72.
		out.write(shorts(type, column * 16, (row + 1) * 16 - height, health));
		out.writeByte(state);
		// nextType, then a zero nextIndex, in the order Actor.loadState reads them.
		out.write(shorts(nextType, 0));
	}

	/**
	 * Запись уровня в порядке stepLoad: тайлы, описания, награда, слои,
	 * объекты, выход, контрольные точки, триггеры, цвет фона.
	 */
	static byte[] level(int[] setup, int[][] triggers, String[] map) throws Exception {
		// Every map row must have the same length, since cell positions are derived as i % columns
		// and i / columns.
		int columns = map[0].length();
		int rows = map.length;
		String all = String.join("", map);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// типы объектов уровня в порядке записей: солдаты, люди, эффекты, машины, предметы
		String[] groups = { "ab", "h", "f", "m", "+123" };
		int[][] types = { { 10, 11 }, { 100 }, { 52 }, { 200 }, { 30, 31, 32, 33 } };
		TreeSet<Integer> used = new TreeSet<>();
		// Player, death and blast effects, and weapon types are always listed, whatever the map
		// holds.
		for (int t : new int[] { 1, 50, 51, 70, 71, 72, 73 }) {
			used.add(t);
		}
		for (int g = 0; g < groups.length; g++) {
			for (int k = 0; k < groups[g].length(); k++) {
				if (all.indexOf(groups[g].charAt(k)) >= 0) {
					used.add(types[g][k]);
				}
			}
		}
		for (int[] t : triggers) {
			if (t[0] < 3) {
				// Trigger 1 adds type 40 (document) and trigger 2 adds type 41 (sign); kill
				// triggers add no object.
				used.add(39 + t[0]);
			}
		}
		TreeSet<Integer> tiles = new TreeSet<>();
		// Interface and layer tiles are always listed; object tiles are added only for used types.
		for (int t : new int[] { 0, 22, 99, 100, 101, 102, 200, 201, 202 }) {
			tiles.add(t);
		}
		for (int[] d : DEFINITIONS) {
			if (used.contains(d[0])) {
				tiles.add(d[1]);
			}
		}
		// Both lists are a short count followed by ids in ascending TreeSet order.
		out.writeShort(tiles.size());
		for (int t : tiles) {
			out.writeShort(t);
		}
		out.writeShort(used.size());
		for (int t : used) {
			out.writeShort(t);
		}
		out.writeShort(setup[0]);
		// слои: земля по карте, задник мира, дальний слой вдвое медленнее
		out.writeShort(3);
		out.write(shorts(columns, rows, 200, 16, 16));
		for (int i = 0; i < all.length(); i++) {
			// '#' gives 1, '=' gives 2, and any other character gives -1 + 1 = 0, an empty cell.
			out.writeByte("#=".indexOf(all.charAt(i)) + 1);
		}
		out.write(shorts(0, 0, columns, rows, 201, 16, 16));
		for (int i = 0; i < all.length(); i++) {
			// Backdrop cells skip the top row and the bottom three rows. With 40 columns, i = 41
			// is in row 1, 41 % 5 == 1 % 3, so the cell gets frame 1 + 1 = 2.
			out.writeByte(i / columns > 0 && i / columns < rows - 3 && i % 5 == (i / columns) % 3 ? 1 + i % 2 : 0);
		}
		// With 40 map columns: (640 + 128) / 64 + 1 = 13 cells of 32 pixels.
		int farColumns = (columns * 16 + 128) / 64 + 1;
		out.write(shorts(0, 0, farColumns, 4, 202, 32, 32));
		for (int i = 0; i < farColumns * 4; i++) {
			// Row 3 is filled with frame 1, row 2 has frame 2 in every third cell, and rows 0..1
			// stay empty.
			out.writeByte(i / farColumns == 3 ? 1 : i / farColumns == 2 && i % 3 == 0 ? 2 : 0);
		}
		out.write(shorts(0, 0));
		// Each map needs a 'P'; its index gives the player's column and row.
		int player = all.indexOf('P');
		// State 1 sets only the alive bit; health comes from the level setup.
		actor(out, 1, player % columns, player / columns, setup[1], 1, 0);
		// Player extras as Actor.loadState reads them: weapon byte, then four ammo ints. The
		// knife's is 0 and the others are scaled; level 3's 5, 8, 0 become 500, 800, 0.
		out.writeByte(setup[2]);
		out.writeInt(0);
		for (int w = 3; w < 6; w++) {
			out.writeInt(setup[w] * SCALE);
		}
		// Groups are written in fixed order, each as a count followed by its actors in map reading
		// order.
		for (int g = 0; g < groups.length; g++) {
			List<Integer> found = new ArrayList<>();
			for (int i = 0; i < all.length(); i++) {
				if (groups[g].indexOf(all.charAt(i)) >= 0) {
					found.add(i);
				}
			}
			out.writeShort(found.size());
			for (int i : found) {
				int type = types[g][groups[g].indexOf(all.charAt(i))];
				// Type 11 gets 40 health and the others 20. Humans get state 5 (alive, facing
				// left) and point to the car type 200 when the map holds an 'm'.
				actor(out, type, i % columns, i / columns, type == 11 ? 40 : 20, type == 100 ? 5 : 1,
						type == 100 && all.indexOf('m') >= 0 ? 200 : 0);
			}
		}
		// The exit zone comes from the first 'E'.
		box(out, all.indexOf('E'), columns);
		// Counts the 'C' cells as the length lost when they are removed.
		int checkpoints = all.length() - all.replace("C", "").length();
		out.writeShort(checkpoints);
		for (int i = all.indexOf('C'); i >= 0; i = all.indexOf('C', i + 1)) {
			box(out, i, columns);
		}
		out.writeShort(triggers.length);
		for (int[] t : triggers) {
			out.writeShort(t[0]);
			if (t[0] < 3) {
				// Only the first 'd' or 's' in the map is used for the trigger's object.
				int i = all.indexOf(t[0] == 1 ? 'd' : 's');
				actor(out, 39 + t[0], i % columns, i / columns, 1, 1, 0);
			} else {
				// Kill trigger: soldier type and how many must die, for example 10 and 3.
				out.write(shorts(t[1], t[2]));
			}
		}
		// The background colour closes the record.
		out.writeInt(setup[6]);
		return bytes.toByteArray();
	}

	/**
	 * Зона 16×32, стоящая на клетке под буквой с номером i: x, y, ширина, высота.
	 */
	static void box(DataOutputStream out, int i, int columns) throws Exception {
		// For 'E' at row 5, column 39, this gives x = 624, y = 96 - 32 = 64, so the zone's bottom
		// rests on the ground row.
		out.write(shorts(i % columns * 16, (i / columns + 1) * 16 - 32, 16, 32));
	}

	/**
	 * gm.bin и mn.bin: цвета и шрифт, затем подписи и меню.
	 */
	static void writeTexts() throws Exception {
		ByteArrayOutputStream gm = new ByteArrayOutputStream();
		DataOutputStream out = header(gm);
		// The same header is written to both files; the two string lists follow it.
		strings(out, "Пауза", "Ваше имя", "Выйти в меню", "Продолжить", "Сохранить", "Загрузить", "Заново");
		strings(out, "Уровень пройден", "Итоги", "Убито: ", "Время: ", "Вы погибли", "Поздравляем!",
				"Все задания", "выполнены", "Новое звание:", "Награда:", "Рядовой", "Сержант", "Лейтенант",
				"Медаль", "«За отвагу»", "Орден", "Красной Звезды", "Медаль", "«За заслуги»", "Орден", "Славы",
				"Медаль", "«Партизану»", "Орден", "«Победа»");
		write("gm.bin", gm.toByteArray());
		ByteArrayOutputStream mn = new ByteArrayOutputStream();
		out = header(mn);
		menu(out, 0, 410, "Продолжить", "Новая игра", "Настройки", "Помощь", "Рекорды", "Об игре", "Выход");
		menu(out, 0, 410, "Уровень 1", "Уровень 2", "Уровень 3", "Уровень 4", "Уровень 5", "Сбросить прогресс");
		menu(out, 1, 409, "Звук", "Вибрация");
		menu(out, 2, 409, "4 и 6 — идти, 2 — прыжок, 8 — присесть, 5 — огонь (гранату держите, чтобы бросить дальше).",
				"7 и 9 — сменить оружие, 1 — задания уровня.", "Выход закрыт, пока не выполнены все задания.",
				"Убейте всех солдат уровня, чтобы получить награду.");
		// A menu with no texts still writes a zero count plus its type and align.
		menu(out, 2, 410);
		menu(out, 2, 410, "Боевик для телефона.", "Рисунки и музыка — заглушки.");
		write("mn.bin", mn.toByteArray());
	}

	/**
	 * Seven ints open both files; the stream is returned so the caller can keep writing lists into
	 * the same buffer.
	 */
	static DataOutputStream header(ByteArrayOutputStream bytes) throws Exception {
		DataOutputStream out = new DataOutputStream(bytes);
		for (int v : new int[] { 0xFFFFFF, 0x202830, 0xFFCC00, 0xC0C0C0, 0, 0, 8 }) {
			out.writeInt(v);
		}
		return out;
	}

	/**
	 * A menu is its string list followed by two ints, type and align.
	 */
	static void menu(DataOutputStream out, int type, int align, String... texts) throws Exception {
		strings(out, texts);
		out.writeInt(type);
		out.writeInt(align);
	}

	/**
	 * Беззвучный MIDI-файл ровно в size байт: одна дорожка с текстовым
	 * событием нужной длины.
	 */
	static byte[] midi(int size) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("MThd");
		out.writeInt(6);
		// Format 0, one track, 96 ticks per quarter note.
		out.write(shorts(0, 1, 96));
		out.writeBytes("MTrk");
		// 22 байта заголовков, 7 байт событий, длина текста в одном или двух байтах
		int text = size - 30;
		if (text > 127) {
			text--;
		}
		// The track length excludes the 14-byte MThd chunk and the 8-byte MTrk header.
		out.writeInt(size - 22);
		// Delta time 0, then meta event FF 01 (text).
		out.write(new byte[] { 0, (byte) 0xFF, 1 });
		if (text > 127) {
			// High 7 bits with the continuation bit set; 1013 gives 0x87, then 117 follows.
			out.writeByte(0x80 | text >> 7);
		}
		out.writeByte(text & 127);
		out.write(new byte[text]);
		// Delta time 0 and the end-of-track meta event FF 2F 00.
		out.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
		return bytes.toByteArray();
	}

	static void write(String name, byte[] data) throws Exception {
		// The name is taken relative to folder; an existing file is replaced.
		FileOutputStream file = new FileOutputStream(new File(folder, name));
		file.write(data);
		file.close();
	}
}
