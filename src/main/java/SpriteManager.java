/*
 * Keeps Units in two kinds of doubly linked lists: lane lists indexed by pathType and column (posX
 * / 1572864, or column 0 for global path types), kept in posY order with head and tail arrays, and
 * one draw list kept in screenY order. init sizes the tables from TileMap.columns and must run
 * before the other methods. update ticks unit slots, empties the draw list, then updates each lane
 * in a fixed order, and paint walks the draw list and overlays. It also starts the level's end
 * reaction through a Game.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteManager {
	/**
	 * Indexed [pathType][column]; pathType is used as the row, so it must lie in 0..6, and the
	 * column must be below cellCount.
	 */
	public static Unit[][] cellHeads;
	public static Unit[][] cellTails;
	private static Unit listHead;
	public static int cellCount;
	public static Unit[][] markedCells;
	private static int timerA = 0;
	private static int timerB = 0;
	private static int timerC = 0;
	private static int timerD = 0;
	private static int timerE = 0;
	private static int timerF = 0;
	/**
	 * 0 until TileGrid reports complete, then 2, then 3 once a lane-2 unit has triggered the end
	 * check, so that check runs at most once per level.
	 */
	private static int phase = 0;
	private static int timerG = 0;
	private static Game game;

	static {
		// advances the random generator; results are not kept
		Rng.nextInt(3);
		Rng.nextInt(5);
	}

	public static void init() {
		cellCount = TileMap.columns;
		cellHeads = new Unit[7][cellCount];
		cellTails = new Unit[7][cellCount];
		markedCells = new Unit[14][7];
		// Each level ends with its own reaction, from a fresh Game.
		phase = 0;
		game = new Game();
		clearCells();
	}

	public static void release() {
		cellHeads = null;
		cellTails = null;
	}

	public static void clearCells() {
		int length = cellHeads[0].length;
		for (int i = 0; i < 7; i++) {
			for (int j = 0; j < length; j++) {
				cellHeads[i][j] = null;
				cellTails[i][j] = null;
			}
		}
		listHead = null;
	}

	/**
	 * A new sprite with a screenY equal to existing ones goes after them: with 10, 20, 20 a new 20
	 * is appended last, while a new 15 goes before the first 20.
	 */
	public static void insertSorted(Unit sprite) {
		if (listHead == null) {
			sprite.prevDrawn = null;
			sprite.nextDrawn = null;
			listHead = sprite;
			return;
		}
		Unit cursor = listHead;
		while (cursor.nextDrawn != null && cursor.screenY <= sprite.screenY) {
			cursor = cursor.nextDrawn;
		}
		if (cursor.screenY > sprite.screenY) {
			if (cursor.prevDrawn == null) {
				listHead = sprite;
			} else {
				cursor.prevDrawn.nextDrawn = sprite;
			}
			sprite.prevDrawn = cursor.prevDrawn;
			sprite.nextDrawn = cursor;
			cursor.prevDrawn = sprite;
		} else {
			cursor.nextDrawn = sprite;
			sprite.prevDrawn = cursor;
			sprite.nextDrawn = null;
		}
	}

	/**
	 * Same ordered insertion as insertSorted, keyed on posY within the lane list, also moving the
	 * tail when appending; updateScreenCell runs on every path.
	 */
	public static void addToCell(Unit sprite) {
		int column;
		int num = sprite.pathType;
		if (Assets.isGlobal(num)) {
			column = 0;
		} else {
			int num2 = sprite.posX;
			// 1572864 is 24 << 16; posX 3145728 gives column 2.
			column = num2 / 1572864;
		}
		Unit cursor;
		if ((cursor = cellHeads[num][column]) == null) {
			sprite.prevInLane = null;
			sprite.nextInLane = null;
			cellHeads[num][column] = sprite;
			cellTails[num][column] = sprite;
		} else {
			while (cursor.nextInLane != null && cursor.posY <= sprite.posY) {
				cursor = cursor.nextInLane;
			}
			if (cursor.posY > sprite.posY) {
				if (cursor.prevInLane == null) {
					cellHeads[num][column] = sprite;
				} else {
					cursor.prevInLane.nextInLane = sprite;
				}
				sprite.prevInLane = cursor.prevInLane;
				sprite.nextInLane = cursor;
				cursor.prevInLane = sprite;
			} else {
				cursor.nextInLane = sprite;
				sprite.prevInLane = cursor;
				sprite.nextInLane = null;
				cellTails[num][column] = sprite;
			}
		}
		sprite.updateScreenCell();
	}

	/**
	 * The column is recomputed from the current posX, so it has to match the column used when the
	 * sprite was added. The draw list is unlinked only if the sprite is found in it; false means
	 * the lane list was empty or did not hold the sprite.
	 */
	public static boolean removeSprite(Unit sprite) {
		if (Assets.isLinked(sprite.typeId) && sprite.attachedUnit != null) {
			if (Assets.isPaired(sprite.typeId)) {
				sprite.attachedUnit.attachedUnit = null;
			}
			sprite.attachedUnit = null;
		}
		int column;
		if (Assets.isGlobal(sprite.pathType)) {
			column = 0;
		} else {
			int num = sprite.posX;
			column = num / 1572864;
		}
		Unit drawn;
		if (sprite != (drawn = listHead)) {
			while (drawn != null && drawn != sprite) {
				drawn = drawn.nextDrawn;
			}
		}
		if (drawn != null) {
			if (listHead == sprite) {
				listHead = sprite.nextDrawn;
			}
			if (sprite.nextDrawn != null) {
				sprite.nextDrawn.prevDrawn = sprite.prevDrawn;
			}
			if (sprite.prevDrawn != null) {
				sprite.prevDrawn.nextDrawn = sprite.nextDrawn;
			}
			sprite.nextDrawn = null;
			sprite.prevDrawn = null;
		}
		int group;
		Unit head = cellHeads[group = sprite.pathType][column];
		// A sole member is removed by clearing both ends directly.
		if (head == sprite && sprite.nextInLane == null) {
			cellHeads[group][column] = null;
			cellTails[group][column] = null;
		} else {
			if (cellHeads[group][column] != null) {
				Unit cursor;
				for (cursor = cellHeads[group][column];
						cursor != null && cursor != sprite;
						cursor = cursor.nextInLane) {
				}
				if (cursor == null) {
					return false;
				}
				if (cursor.nextInLane != null) {
					cursor.nextInLane.prevInLane = cursor.prevInLane;
				}
				if (cursor.prevInLane != null) {
					cursor.prevInLane.nextInLane = cursor.nextInLane;
				}
				if (cellHeads[group][column] == cursor) {
					cellHeads[group][column] = cursor.nextInLane;
				}
				if (cellTails[group][column] == cursor) {
					cellTails[group][column] = cursor.prevInLane;
				}
				return true;
			}
			return false;
		}
		return true;
	}

	public static int toColumn(int pixel) {
		return pixel / 1572864;
	}

	public static int toRow(int pixel) {
		// 1179648 is 18 << 16; 2359296 gives row 2.
		return pixel / 1179648;
	}

	public static int countInRow(int row) {
		int num = 0;
		for (int i = 0; i < cellCount; i++) {
			Unit sprite = cellHeads[row][i];
			while (sprite != null) {
				num++;
				sprite = sprite.nextInLane;
			}
		}
		return num;
	}

	/**
	 * Per column, lanes 4 and 3 run head to tail and lanes 2 and 0 tail to head; lanes 1, 5 and 6
	 * are only read from column 0, after the timers.
	 */
	public static void update(int dt) {
		if (Unit.units != null) {
			for (int i = 0; i < Unit.slotsInUse; i++) {
				if (Unit.slotInUse[i] && Unit.units[i] != null) {
					Unit.tickSlot(dt, i);
				}
			}
			if (Unit.refreshDelay > 0) {
				Unit.refreshDelay -= dt;
			}
		}
		// paint only draws sprites inserted into the draw list after this point.
		listHead = null;
		if (phase == 0 && TileGrid.isComplete()) {
			phase = 2;
		}
		// the neighbour is taken before each update, since an update may unlink the sprite
		for (int j = 0; j < cellCount; j++) {
			Unit next;
			for (Unit sprite = cellHeads[4][j]; sprite != null; sprite = next) {
				next = sprite.nextInLane;
				sprite.update(dt, j);
			}
			Unit next2;
			for (Unit sprite2 = cellHeads[3][j]; sprite2 != null; sprite2 = next2) {
				next2 = sprite2.nextInLane;
				sprite2.update(dt, j);
			}
			Unit prev3;
			for (Unit sprite3 = cellTails[2][j]; sprite3 != null; sprite3 = prev3) {
				prev3 = sprite3.prevInLane;
				sprite3.update(dt, j);
				// phase moves to 3 at once, so at most one unit per level reaches the Game, which
				// reacts only if its countdown has also run out.
				if ((sprite3.typeId == 1 || sprite3.typeId == 3 || sprite3.typeId == 5) && phase == 2 && !sprite3.transition) {
					phase = 3;
					if (game.isGameOver()) {
						if (TileGrid.isLowerEmpty()) {
							// Command 8 when the lower part of the grid is empty, 9 otherwise.
							game.handleCommand(8, sprite3);
						} else {
							game.handleCommand(9, sprite3);
						}
					}
				}
			}
			Unit prev4;
			for (Unit sprite4 = cellTails[0][j]; sprite4 != null; sprite4 = prev4) {
				prev4 = sprite4.prevInLane;
				sprite4.update(dt, j);
			}
		}
		timerA -= dt;
		timerB -= dt;
		timerG -= dt;
		timerC -= dt;
		timerE -= dt;
		timerD -= dt;
		timerF -= dt;
		// Game.countdown is static, so a new Game from init does not reset it.
		Game.countdown -= dt;
		Unit prev5;
		for (Unit sprite5 = cellTails[1][0]; sprite5 != null; sprite5 = prev5) {
			prev5 = sprite5.prevInLane;
			sprite5.update(dt, 0);
		}
		Unit next6;
		for (Unit sprite6 = cellHeads[5][0]; sprite6 != null; sprite6 = next6) {
			next6 = sprite6.nextInLane;
			sprite6.update(dt, 0);
		}
		Unit next7;
		for (Unit sprite7 = cellHeads[6][0]; sprite7 != null; sprite7 = next7) {
			next7 = sprite7.nextInLane;
			sprite7.update(dt, 0);
		}
	}

	/**
	 * markedCells is cleared before drawing, so its entries do not carry over into the next frame.
	 */
	public static void paint(Graphics g) {
		for (int i = 0; i < markedCells.length; i++) {
			for (int j = 0; j < markedCells[i].length; j++) {
				markedCells[i][j] = null;
			}
		}
		for (Unit sprite = listHead; sprite != null; sprite = sprite.nextDrawn) {
			if (sprite.active) {
				sprite.draw(g);
			}
		}
		// Health bars come after all sprites so they draw on top; lane 1 is only read from column
		// 0.
		for (Unit sprite2 = cellTails[1][0]; sprite2 != null; sprite2 = sprite2.prevInLane) {
			sprite2.drawHealthBar(g);
		}
		for (int k = 0; k < cellCount; k++) {
			for (Unit sprite3 = cellTails[0][k]; sprite3 != null; sprite3 = sprite3.prevInLane) {
				sprite3.drawHealthBar(g);
			}
		}
		// Grid rows are rendered after the health bars and before the wait badges of typeId 2
		// units in lane 2, so the badges stay above them.
		TileGrid.renderRows(g, 1, false);
		for (int l = 0; l < cellCount; l++) {
			for (Unit sprite4 = cellTails[2][l]; sprite4 != null; sprite4 = sprite4.prevInLane) {
				if (sprite4.typeId == 2) {
					sprite4.drawWaitBadge(g);
				}
			}
		}
	}
}
