import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Всё, что движется на уровне: игрок (тип 1), солдаты (10..29), подбираемые
 * предметы (30..39), объекты триггеров (40..49), эффекты (50..59), оружие
 * игрока (70..73), люди (100..119) и машины (200..219). Какой update...
 * вызывается, решает массив GameScreen, в котором лежит объект. Снаряды
 * создаются в игре и записи не имеют.
 */
class Actor {
	// доля патрона и полная полоса перезарядки
	static final int scale = 100;
	// прибавка полосы перезарядки за кадр и урон по оружию: нож, пистолет, винтовка, гранаты
	static final int[] RELOAD = { 20, 4, 8, 2 };
	static final int[] DAMAGE = { 30, 10, 20, 40 };

	// звание 0..2 и биты медалей
	static byte rank;
	static short medals;
	// ввод игрока
	static boolean doLeft;
	static boolean doRight;
	static boolean doJump;
	static boolean airborne;
	// оружие игрока, патроны (умножены на scale) и перезарядка
	static int weapon;
	static int[] ammo;
	static int charge;
	static boolean charging;
	static int chargeWidth;
	static Sprite[] weaponSprites;
	// описания типов из obj.pak
	static short[] definitionIds;
	static byte[][] definitions;

	int typeId;
	int posX;
	int posY;
	int health;
	boolean alive;
	boolean acting;
	boolean facingLeft;
	boolean played;
	int nextType;
	int nextIndex;
	int action;
	int actionFrame;
	int width;
	int height;
	Sprite sprite;
	// с какого кадра начинаются зеркальные копии (0 — их нет)
	int mirror;
	// число из описания: интервал выстрела, скорость или величина подарка
	int param;
	int timer;
	int vx;
	int vy;

	/**
	 * Прочитать список описаний уровня: число и номера записей obj.pak.
	 */
	static void loadDefinitions(DataInputStream in) throws Exception {
		short count = in.readShort();
		definitionIds = new short[count];
		definitions = new byte[count][];
		for (int i = 0; i < count; i++) {
			definitionIds[i] = in.readShort();
			DataInputStream entry = Game.findEntry("obj.pak", definitionIds[i]);
			definitions[i] = new byte[((int[]) Game.sizeTables.get("/obj.pak"))[Game.recordIndex]];
			Game.readArray(entry, definitions[i], 0, definitions[i].length);
		}
	}

	static byte[] getDefinition(int id) {
		int i = 0;
		while (definitionIds[i] != id) {
			i++;
		}
		return definitions[i];
	}

	static void unloadDefinitions() {
		definitionIds = null;
		definitions = null;
	}

	/**
	 * Прочитать объект из записи уровня или сохранения и создать его спрайт.
	 */
	static Actor readActor(DataInputStream in) throws Exception {
		Actor actor = new Actor();
		actor.loadState(in);
		actor.define();
		return actor;
	}

	/**
	 * Создать живой объект типа typeId в точке x, y.
	 */
	static Actor spawn(int typeId, int x, int y) {
		Actor actor = new Actor();
		actor.typeId = typeId;
		actor.posX = x;
		actor.posY = y;
		actor.alive = true;
		actor.define();
		return actor;
	}

	/**
	 * Размеры, число и спрайт из описания типа: тайл, ширина, высота, число.
	 */
	void define() {
		byte[] d = getDefinition(typeId);
		width = field(d, 1);
		height = field(d, 2);
		param = field(d, 3);
		Tile tile = GameScreen.findTile(field(d, 0));
		mirror = field(d, 0) > 1024 ? tile.images.length >> 1 : 0;
		sprite = new Sprite(tile, width, height);
		place(0);
	}

	static int field(byte[] d, int i) {
		return (short) (((d[i << 1] & 255) << 8) | d[(i << 1) + 1] & 255);
	}

	/**
	 * Запись: тип, x, y, здоровье, байт состояния (живой, действует, смотрит
	 * влево, сценка показана), следующий участник сценки; у игрока ещё оружие
	 * и патроны.
	 */
	void loadState(DataInputStream in) throws Exception {
		typeId = in.readShort();
		posX = in.readShort();
		posY = in.readShort();
		health = in.readShort();
		int state = in.readByte();
		alive = (state & 1) != 0;
		acting = (state & 2) != 0;
		facingLeft = (state & 4) != 0;
		played = (state & 8) != 0;
		nextType = in.readShort();
		nextIndex = in.readShort();
		if (typeId == 1) {
			weapon = in.readByte();
			ammo = new int[4];
			for (int i = 0; i < 4; i++) {
				ammo[i] = in.readInt();
			}
		}
	}

	void saveState(DataOutputStream out) throws Exception {
		out.writeShort(typeId);
		out.writeShort(posX);
		out.writeShort(posY);
		out.writeShort(health);
		out.writeByte((alive ? 1 : 0) | (acting ? 2 : 0) | (facingLeft ? 4 : 0) | (played ? 8 : 0));
		out.writeShort(nextType);
		out.writeShort(nextIndex);
		if (typeId == 1) {
			out.writeByte(weapon);
			for (int i = 0; i < 4; i++) {
				out.writeInt(ammo[i]);
			}
		}
	}

	void initPlayer() {
		doLeft = doRight = doJump = charging = airborne = false;
		chargeWidth = 0;
		charge = scale;
		action = 11;
	}

	/**
	 * Действия игрока от handleKey: 0/1 идти, 2 присесть, 7 прыжок (или
	 * встать), 11 стоять, 13/14 огонь нажат/отпущен, 4/10 следующее/прежнее
	 * оружие, 6 гибель.
	 */
	void setAction(int code) {
		switch (code) {
			case 0:
			case 1:
				facingLeft = code == 0;
				if (acting) {
					return;
				}
				break;
			case 2:
				acting = true;
				break;
			case 7:
				// прыгает updatePlayer по doJump; присевший только встаёт
				if (!acting) {
					return;
				}
				acting = false;
				doJump = false;
				code = doLeft ? 0 : doRight ? 1 : 11;
				break;
			case 4:
			case 10:
				// пустое оружие пропускается, нож есть всегда
				do {
					weapon = (weapon + (code == 4 ? 1 : 3)) & 3;
				} while (weapon != 0 && ammo[weapon] < scale);
				charging = false;
				chargeWidth = 0;
				return;
			case 13:
				if (weapon == 3) {
					charging = true;
					chargeWidth = 0;
				} else {
					fire(0);
				}
				return;
			case 14:
				if (charging) {
					charging = false;
					fire(chargeWidth);
					chargeWidth = 0;
				}
				return;
			default:
				break;
		}
		action = code;
		actionFrame = 0;
	}

	/**
	 * Ударить ножом или выпустить снаряд, если полоса перезарядки полна;
	 * power — заряд броска гранаты.
	 */
	void fire(int power) {
		if (charge < scale || weapon != 0 && ammo[weapon] < scale) {
			return;
		}
		charge = 0;
		if (weapon == 0) {
			int x = facingLeft ? posX - 12 : posX + width;
			hurtMobs(x, posY, x + 12, posY + height, DAMAGE[0]);
			return;
		}
		ammo[weapon] -= scale;
		if (weapon == 3) {
			shoot(73, 4, 1 + power / 6).vy = -4;
		} else {
			shoot(70 + weapon, 2, 4);
		}
		sound(1);
	}

	/**
	 * Выпустить из руки снаряд типа type размером size со скоростью speed.
	 */
	Actor shoot(int type, int size, int speed) {
		Actor shot = new Actor();
		shot.typeId = type;
		shot.alive = true;
		shot.width = shot.height = size;
		shot.posX = facingLeft ? posX - size : posX + width;
		shot.posY = posY + height / 3;
		shot.vx = facingLeft ? -speed : speed;
		GameScreen.projectiles = GameScreen.addActor(GameScreen.projectiles, GameScreen.projectileCount++, shot);
		return shot;
	}

	/**
	 * Ранить объект. Игрок при нуле здоровья погибает, солдат становится
	 * трупом и засчитывается.
	 */
	void hurt(int damage) {
		health -= damage;
		if (this == GameScreen.player) {
			if (GameScreen.vibro) {
				Display.getDisplay(Game.instance).vibrate(100);
			}
			if (health <= 0) {
				setAction(6);
				sound(2);
			}
		} else if (health <= 0 && alive) {
			alive = false;
			addEffect(50, posX, posY + height - 6);
			GameScreen.totalScore++;
			GameScreen.flags[typeId - 10]++;
			sound(2);
		}
	}

	static void addEffect(int typeId, int x, int y) {
		GameScreen.effects = GameScreen.addActor(GameScreen.effects, GameScreen.effectCount++, spawn(typeId, x, y));
	}

	static void sound(int id) {
		if (GameScreen.sound) {
			GameEngine.playMusic(id);
		}
	}

	/**
	 * Есть ли непустая клетка слоя 0 в прямоугольнике x, y, w, h.
	 */
	static boolean solid(int x, int y, int w, int h) {
		Mob ground = GameScreen.foreground;
		int tw = ground.tileWidth();
		int th = ground.tileHeight();
		int right = Math.min(ground.columns() - 1, cell(x + w - 1 - ground.layerX, tw));
		int bottom = Math.min(ground.rows() - 1, cell(y + h - 1 - ground.layerY, th));
		for (int row = Math.max(0, cell(y - ground.layerY, th)); row <= bottom; row++) {
			for (int column = Math.max(0, cell(x - ground.layerX, tw)); column <= right; column++) {
				if (ground.cells[row * ground.columns() + column] != 0) {
					return true;
				}
			}
		}
		return false;
	}

	static int cell(int v, int size) {
		return v < 0 ? -1 : v / size;
	}

	/**
	 * Сдвинуть по пикселю до упора в землю или край мира; false — упёрся.
	 */
	boolean move(int dx, int dy) {
		while (dx != 0 || dy != 0) {
			int sx = dx > 0 ? 1 : dx < 0 ? -1 : 0;
			int sy = dy > 0 ? 1 : dy < 0 ? -1 : 0;
			if (posX + sx < 0 || posX + sx + width > GameScreen.worldWidth || solid(posX + sx, posY + sy, width, height)) {
				return false;
			}
			posX += sx;
			posY += sy;
			dx -= sx;
			dy -= sy;
		}
		return true;
	}

	boolean onGround() {
		return solid(posX, posY + height, width, 1);
	}

	boolean touches(Actor other) {
		return Game.intersects(posX, posY, posX + width, posY + height, other.posX, other.posY, other.posX + other.width,
				other.posY + other.height);
	}

	/**
	 * Идти по своей земле со скоростью speed, разворачиваясь у стен и обрывов.
	 */
	void patrol(int speed) {
		if (!move(facingLeft ? -speed : speed, 0) || !solid(facingLeft ? posX - 1 : posX + width, posY + height, 1, 1)) {
			facingLeft = !facingLeft;
		}
	}

	/**
	 * Поставить спрайт на место с кадром f (зеркальным, если смотрит влево).
	 */
	void place(int f) {
		sprite.frame = f + (facingLeft ? mirror : 0);
		sprite.setPosition(posX, posY);
	}

	void updatePlayer() {
		if (action == 6) {
			return;
		}
		actionFrame++;
		if (charge < scale) {
			charge = Math.min(scale, charge + RELOAD[weapon]);
		}
		if (charging && chargeWidth < 29) {
			chargeWidth++;
		}
		if (!acting && (action == 0 || action == 1)) {
			move(facingLeft ? -2 : 2, 0);
		}
		// тяжесть через кадр: прыжок на 20..25 пикселей берёт одну клетку 16 пикселей, но не две
		if (doJump && !acting && onGround()) {
			vy = -5;
		}
		if (vy < 7 && (actionFrame & 1) == 0) {
			vy++;
		}
		if (!move(0, vy)) {
			vy = 0;
		}
		airborne = !onGround();
	}

	void drawPlayer(Graphics g) {
		place(acting ? 2 : airborne ? 3 : action < 2 ? (actionFrame >> 3) & 1 : 0);
		sprite.draw(g);
		Sprite hand = weaponSprites[weapon];
		hand.frame = facingLeft ? hand.tile.images.length >> 1 : 0;
		hand.setPosition(facingLeft ? posX + 4 - hand.width : posX + width - 4, posY + height / 3);
		hand.draw(g);
	}

	/**
	 * Солдат ходит взад и вперёд, а заметив игрока на своём уровне,
	 * поворачивается к нему и стреляет раз в param кадров.
	 */
	void updateMob() {
		if (!alive) {
			return;
		}
		Actor player = GameScreen.player;
		int dx = player.posX - posX;
		boolean moving = Math.abs(dx) >= 96 || Math.abs(player.posY + player.height - posY - height) >= 16;
		if (moving) {
			patrol(1);
		} else {
			facingLeft = dx < 0;
			if (++timer >= param) {
				timer = 0;
				shoot(typeId, 2, 3);
			}
		}
		place(moving ? (++actionFrame >> 3) & 1 : 0);
	}

	void draw(Graphics g) {
		sprite.draw(g);
	}

	/**
	 * Пули летят прямо, гранаты падают. Стена, край мира или попадание
	 * заканчивают снаряд; граната при этом взрывается.
	 */
	void updateProjectile() {
		if (typeId == 73) {
			vy++;
		}
		if (!move(vx, vy) || posY > GameScreen.worldHeight) {
			alive = false;
		} else if (typeId >= 70) {
			for (int i = 0; i < GameScreen.mobCount; i++) {
				Actor mob = GameScreen.mobs[i];
				if (mob.alive && touches(mob)) {
					mob.hurt(DAMAGE[typeId - 70]);
					alive = false;
					break;
				}
			}
		} else if (touches(GameScreen.player)) {
			GameScreen.player.hurt(10);
			alive = false;
		}
		if (!alive && typeId == 73) {
			addEffect(51, posX - 8, posY - 8);
			hurtMobs(posX - 24, posY - 24, posX + 24, posY + 24, DAMAGE[3]);
		}
	}

	/**
	 * Ранить всех живых солдат, задетых прямоугольником left, top, right, bottom.
	 */
	static void hurtMobs(int left, int top, int right, int bottom, int damage) {
		for (int i = 0; i < GameScreen.mobCount; i++) {
			Actor mob = GameScreen.mobs[i];
			if (mob.alive && Game.intersects(left, top, right, bottom, mob.posX, mob.posY, mob.posX + mob.width,
					mob.posY + mob.height)) {
				mob.hurt(damage);
			}
		}
	}

	void drawProjectile(Graphics g) {
		g.fillRect(posX, posY, width, height);
	}

	/**
	 * Человек стоит (в действии ходит); касание игрока начинает его сценку,
	 * если она ещё не была показана.
	 */
	void updateNpc() {
		if (acting) {
			patrol(1);
		}
		if (!played && GameScreen.gameState == 2 && touches(GameScreen.player)) {
			GameScreen.currentActor = this;
			GameScreen.cutsceneStep = 0;
			GameScreen.gameState = 11;
		}
		place(acting ? (++actionFrame >> 3) & 1 : 0);
	}

	/**
	 * Сценка отмечается показанной, участник поворачивается к игроку, игрок
	 * останавливается.
	 */
	void startCutscene() {
		played = true;
		facingLeft = GameScreen.player.posX < posX;
		doLeft = doRight = doJump = false;
		GameScreen.player.setAction(11);
	}

	/**
	 * Машина в действии едет со скоростью param и ранит игрока при касании.
	 */
	void updateEnemy() {
		if (acting) {
			patrol(param);
			if (touches(GameScreen.player) && timer++ % 32 == 0) {
				GameScreen.player.hurt(20);
			}
		}
		place(acting ? (++actionFrame >> 3) & 1 : 0);
	}

	/**
	 * Подбор: 30 — здоровье (не больше начального), 31..33 — патроны оружия 1..3.
	 */
	void updateExtra() {
		Actor player = GameScreen.player;
		if (alive && touches(player)) {
			alive = false;
			if (typeId == 30) {
				player.health = Math.min(GameScreen.maxHealth, player.health + param);
			} else {
				ammo[typeId - 30] += param * scale;
			}
		}
		updateTrigger();
	}

	/**
	 * Эффект проигрывает кадры один раз и остаётся на последнем.
	 */
	void updateEffect() {
		if (sprite.frame < sprite.tile.images.length - 1 && ++actionFrame % 8 == 0) {
			sprite.frame++;
		}
	}

	/**
	 * Объект триггера перебирает свои кадры по кругу.
	 */
	void updateTrigger() {
		place((++actionFrame >> 3) % sprite.tile.images.length);
	}

	void dispose() {
		if (sprite != null) {
			sprite.release();
		}
		sprite = null;
	}
}
