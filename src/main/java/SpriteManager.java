import javax.microedition.lcdui.Graphics;

/**
 * Units sit in per-group, per-column doubly linked lists sorted by order, and also in one draw
 * list sorted by depth.
 */
public final class SpriteManager {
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
	private static int phase = 0;
	private static int timerG = 0;

	static {
		// advances the random generator; results are not kept
		Rng.nextInt(3);
		Rng.nextInt(5);
	}

	public static void init() {
		cellCount = TileMap.columns;
		// Seven groups, each with one list per column; head and tail are kept so lists can be
		// walked in either direction.
		cellHeads = new Unit[7][cellCount];
		cellTails = new Unit[7][cellCount];
		markedCells = new Unit[14][7];
		// Must run after the arrays exist, since clearCells reads the column count from
		// cellHeads[0].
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
	 * A unit goes after every unit of equal depth, so units of equal depth draw in the order they
	 * were inserted.
	 */
	public static void insertSorted(Unit sprite) {
		if (listHead == null) {
			sprite.prevInList = null;
			sprite.nextInList = null;
			listHead = sprite;
			return;
		}
		Unit sprite2 = listHead;
		while (sprite2.nextInList != null && sprite2.depth <= sprite.depth) {
			sprite2 = sprite2.nextInList;
		}
		if (sprite2.depth > sprite.depth) {
			if (sprite2.prevInList == null) {
				listHead = sprite;
			} else {
				sprite2.prevInList.nextInList = sprite;
			}
			sprite.prevInList = sprite2.prevInList;
			sprite.nextInList = sprite2;
			sprite2.prevInList = sprite;
		} else {
			sprite2.nextInList = sprite;
			sprite.prevInList = sprite2;
			sprite.nextInList = null;
		}
	}

	public static void addToCell(Unit sprite) {
		int column;
		int num = sprite.group;
		if (Assets.isGlobal(num)) {
			column = 0;
		} else {
			int num2 = sprite.x;
			// A column spans 1572864 units of x; for example x = 3145728 gives column 1. Global
			// groups always use column 0.
			column = num2 / 1572864;
		}
		Unit sprite2;
		if ((sprite2 = cellHeads[num][column]) == null) {
			sprite.prevInCell = null;
			sprite.nextInCell = null;
			cellHeads[num][column] = sprite;
			cellTails[num][column] = sprite;
		} else {
			// Equal order goes after existing units, and the tail moves only when the unit is
			// appended at the end.
			while (sprite2.nextInCell != null && sprite2.order <= sprite.order) {
				sprite2 = sprite2.nextInCell;
			}
			if (sprite2.order > sprite.order) {
				if (sprite2.prevInCell == null) {
					cellHeads[num][column] = sprite;
				} else {
					sprite2.prevInCell.nextInCell = sprite;
				}
				sprite.prevInCell = sprite2.prevInCell;
				sprite.nextInCell = sprite2;
				sprite2.prevInCell = sprite;
			} else {
				sprite2.nextInCell = sprite;
				sprite.prevInCell = sprite2;
				sprite.nextInCell = null;
				cellTails[num][column] = sprite;
			}
		}
		sprite.refresh();
	}

	/**
	 * The column is worked out again from the current x, so x must match the value used in
	 * addToCell or the unit is not found and false is returned.
	 */
	public static boolean removeSprite(Unit sprite) {
		if (Assets.isLinked(sprite.kind) && sprite.linked != null) {
			if (Assets.isPaired(sprite.kind)) {
				sprite.linked.linked = null;
			}
			sprite.linked = null;
		}
		int column;
		if (Assets.isGlobal(sprite.group)) {
			column = 0;
		} else {
			int num = sprite.x;
			column = num / 1572864;
		}
		Unit sprite2;
		// The draw list is searched first; a unit missing from it is still removed from its cell.
		if (sprite != (sprite2 = listHead)) {
			while (sprite2 != null && sprite2 != sprite) {
				sprite2 = sprite2.nextInList;
			}
		}
		if (sprite2 != null) {
			if (listHead == sprite) {
				listHead = sprite.nextInList;
			}
			if (sprite.nextInList != null) {
				sprite.nextInList.prevInList = sprite.prevInList;
			}
			if (sprite.prevInList != null) {
				sprite.prevInList.nextInList = sprite.nextInList;
			}
			sprite.nextInList = null;
			sprite.prevInList = null;
		}
		int group;
		Unit sprite3 = cellHeads[group = sprite.group][column];
		// A lone unit empties the cell, so head and tail are both cleared.
		if (sprite3 == sprite && sprite.nextInCell == null) {
			cellHeads[group][column] = null;
			cellTails[group][column] = null;
		} else {
			if (cellHeads[group][column] != null) {
				Unit sprite4;
				for (sprite4 = cellHeads[group][column];
						sprite4 != null && sprite4 != sprite;
						sprite4 = sprite4.nextInCell) {
				}
				if (sprite4 == null) {
					return false;
				}
				if (sprite4.nextInCell != null) {
					sprite4.nextInCell.prevInCell = sprite4.prevInCell;
				}
				if (sprite4.prevInCell != null) {
					sprite4.prevInCell.nextInCell = sprite4.nextInCell;
				}
				// Head and tail are checked separately because a single unit can be both.
				if (cellHeads[group][column] == sprite4) {
					cellHeads[group][column] = sprite4.nextInCell;
				}
				if (cellTails[group][column] == sprite4) {
					cellTails[group][column] = sprite4.prevInCell;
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
		// A row spans 1179648 units of y.
		return pixel / 1179648;
	}

	public static int countInRow(int row) {
		int num = 0;
		for (int i = 0; i < cellCount; i++) {
			Unit sprite = cellHeads[row][i];
			while (sprite != null) {
				num++;
				sprite = sprite.nextInCell;
			}
		}
		return num;
	}

	public static void update(int dt) {
		if (Unit.timers != null) {
			for (int i = 0; i < Unit.timerCount; i++) {
				if (Unit.timerActive[i] && Unit.timers[i] != null) {
					Unit.tickTimer(dt, i);
				}
			}
			if (Unit.timerLeft > 0) {
				Unit.timerLeft -= dt;
			}
		}
		// The draw list is rebuilt from empty on each update, so paint draws only units added to
		// it after this point.
		listHead = null;
		if (phase == 0 && TileGrid.isComplete()) {
			phase = 1;
		}
		// the neighbour is taken before each update, since an update may unlink the sprite
		for (int j = 0; j < cellCount; j++) {
			Unit next;
			for (Unit sprite = cellHeads[4][j]; sprite != null; sprite = next) {
				next = sprite.nextInCell;
				sprite.update(dt, j);
			}
			Unit next2;
			for (Unit sprite2 = cellHeads[3][j]; sprite2 != null; sprite2 = next2) {
				next2 = sprite2.nextInCell;
				sprite2.update(dt, j);
			}
			Unit prev3;
			// Groups 2 and 0 are walked from tail to head, while groups 4 and 3 are walked from
			// head to tail.
			for (Unit sprite3 = cellTails[2][j]; sprite3 != null; sprite3 = prev3) {
				prev3 = sprite3.prevInCell;
				sprite3.update(dt, j);
				// Phase moves from 2 to 3 only once, on the first unhandled unit of kind 1, 3 or
				// 5.
				if ((sprite3.kind == 1 || sprite3.kind == 3 || sprite3.kind == 5) && phase == 2 && !sprite3.handled) {
					phase = 3;
					if (((Game) null).isGameOver()) {
						if (TileGrid.isLowerEmpty()) {
							((Game) null).handleCommand(8, sprite3);
						} else {
							((Game) null).handleCommand(9, sprite3);
						}
					}
				}
			}
			Unit prev4;
			for (Unit sprite4 = cellTails[0][j]; sprite4 != null; sprite4 = prev4) {
				prev4 = sprite4.prevInCell;
				sprite4.update(dt, j);
			}
		}
		// The timers run down only after all the per-column updates.
		timerA -= dt;
		timerB -= dt;
		timerG -= dt;
		timerC -= dt;
		timerE -= dt;
		timerD -= dt;
		timerF -= dt;
		Game.countdown -= dt;
		Unit prev5;
		// Groups 1, 5 and 6 are updated only in column 0.
		for (Unit sprite5 = cellTails[1][0]; sprite5 != null; sprite5 = prev5) {
			prev5 = sprite5.prevInCell;
			sprite5.update(dt, 0);
		}
		Unit next6;
		for (Unit sprite6 = cellHeads[5][0]; sprite6 != null; sprite6 = next6) {
			next6 = sprite6.nextInCell;
			sprite6.update(dt, 0);
		}
		Unit next7;
		for (Unit sprite7 = cellHeads[6][0]; sprite7 != null; sprite7 = next7) {
			next7 = sprite7.nextInCell;
			sprite7.update(dt, 0);
		}
	}

	public static void paint(Graphics g) {
		// Marks made during update are cleared here, so they last only until the next paint.
		for (int i = 0; i < markedCells.length; i++) {
			for (int j = 0; j < markedCells[i].length; j++) {
				markedCells[i][j] = null;
			}
		}
		for (Unit sprite = listHead; sprite != null; sprite = sprite.nextInList) {
			if (sprite.visible) {
				sprite.draw(g);
			}
		}
		for (Unit sprite2 = cellTails[1][0]; sprite2 != null; sprite2 = sprite2.prevInCell) {
			sprite2.drawInCell(g);
		}
		for (int k = 0; k < cellCount; k++) {
			for (Unit sprite3 = cellTails[0][k]; sprite3 != null; sprite3 = sprite3.prevInCell) {
				sprite3.drawInCell(g);
			}
		}
		// Tile rows are drawn over groups 1 and 0 but under the overlays of kind 2.
		TileGrid.renderRows(g, 1, false);
		for (int l = 0; l < cellCount; l++) {
			for (Unit sprite4 = cellTails[2][l]; sprite4 != null; sprite4 = sprite4.prevInCell) {
				if (sprite4.kind == 2) {
					sprite4.drawOverlay(g);
				}
			}
		}
	}
}
