/*
 * Builds the current level's tile grid from a resource of two size bytes followed by row-major
 * tile bytes, and pads it so it fills the screen. It also tracks which tower occupies each cell.
 * loadLevel fills the static size, band and occupancy fields first, and only then initializes
 * WaveManager, TileGrid, SpriteManager and the renderer, which read them; unloadLevel releases the
 * same parts. The other methods answer placement and collision questions by walking
 * SpriteManager's per-column unit lists, and they keep occupancy and towerCount in step when a
 * tower is removed.
 */
import javax.microedition.lcdui.Graphics;

public final class TileMap {
	/**
	 * Resource ids passed to AppUtil.readBytes, indexed by level id.
	 */
	private static final int[] levelResources = {
        65537, 65538, 65539, 65540, 65541, 65542, 65543, 65544, 65545, 65546,
        65547, 65548, 65549, 65550, 65551, 65552, 65553, 65554, 65555, 65556,
        65557, 65558, 65559, 65560, 65561, 65562, 65563, 65564, 65565, 65566,
        65567, 65568, 65569, 65570, 65571, 131072, 131073, 131074, 131075, 131076
    };
	public static int columns;
	public static int rows;
	private static int padCount;
	public static int padRows;
	private static byte[] tiles;
	/**
	 * Per cell, the Unit.pool index of the tower standing there, or -1 when empty.
	 */
	public static int[] occupancy;
	public static int levelIndex;
	public static int towerCount;
	/**
	 * The playable band spans cellWidth columns, from offsetX to maxX inclusive.
	 */
	public static int offsetX;
	public static int maxX;
	public static int cellWidth;

	public static void initRender() {
		MapRenderer.release();
	}

	public static void loadLevel(final int id) {
		TileMap.levelIndex = id;
		byte[] raw = AppUtil.readBytes(TileMap.levelResources[id]);
		TileMap.columns = (raw[0] & 0xFF);
		TileMap.rows = (raw[1] & 0xFF);
		TileMap.padRows = 0;
		// repeat the first row on top until the map covers the screen height
		final int mapHeight;
		// Example: 20 rows give 576 px; on a 640 px screen the missing 64 px round up to 2 pad
		// rows, each a copy of the first map row, so rows becomes 22.
		if ((mapHeight = (TileMap.rows - 4) * 36) < Display2.height) {
			int missing;
			if ((missing = Display2.height - mapHeight) % 36 != 0) {
				TileMap.padRows = missing / 36 + 1;
			}
			else {
				TileMap.padRows = missing / 36;
			}
			final byte[] padded = new byte[raw.length + TileMap.padRows * TileMap.columns];
			for (int i = 0; i < TileMap.padRows; ++i) {
				System.arraycopy(raw, 2, padded, 2 + i * TileMap.columns, TileMap.columns);
			}
			System.arraycopy(raw, 2, padded, 2 + TileMap.padRows * TileMap.columns, TileMap.columns * TileMap.rows);
			TileMap.rows += TileMap.padRows;
			final byte[] trimmed = new byte[2 + TileMap.columns * TileMap.rows];
			System.arraycopy(padded, 0, trimmed, 0, 2 + TileMap.columns * TileMap.rows);
			raw = trimmed;
		}
		boolean widened = false;
		final int sourceColumns = TileMap.columns;
		TileMap.padCount = 0;
		final int mapWidth;
		// Width is padded the same way in 48 px columns, with padCount columns added on each side.
		if ((mapWidth = TileMap.columns * 48) < Display2.width) {
			int missing;
			if ((missing = Display2.width - mapWidth) % 48 != 0) {
				TileMap.padCount = missing / 48 + 1;
			}
			else {
				TileMap.padCount = missing / 48;
			}
			widened = true;
			TileMap.columns += TileMap.padCount << 1;
		}
		TileMap.tiles = new byte[TileMap.columns * TileMap.rows];
		if (widened) {
			// widen each row by repeating its edge tiles on both sides
			for (int i = 0; i < TileMap.rows; ++i) {
				final int rowStart = i * TileMap.columns;
				System.arraycopy(raw, 2 + i * sourceColumns, TileMap.tiles, rowStart, sourceColumns);
				// Walking right to left, each middle cell takes tile j - padCount, which has not
				// yet been overwritten when it is read, and the edge cells repeat the first or
				// last source tile; source ABCD with padCount 1 becomes AABCDD.
				for (int j = TileMap.columns - 1; j > 0; --j) {
					if (j >= TileMap.columns - TileMap.padCount) {
						TileMap.tiles[rowStart + j] = TileMap.tiles[rowStart + sourceColumns - 1];
					}
					else if (j <= TileMap.padCount) {
						TileMap.tiles[rowStart + j] = TileMap.tiles[rowStart + 0];
					}
					else {
						final int fromRight = TileMap.columns - TileMap.padCount - 1 - j;
						TileMap.tiles[rowStart + j] = TileMap.tiles[rowStart + sourceColumns - 1 - fromRight];
					}
				}
			}
		}
		else {
            System.arraycopy(raw, 2, TileMap.tiles, 0, TileMap.columns * TileMap.rows);
        }
		TileMap.occupancy = new int[TileMap.columns * TileMap.rows];
		// Levels below 3 get a band of 3 centred columns, so 7 columns give offsetX 2 and maxX 4.
		// Other levels exclude one source column plus the padding on each side, so 6 columns with
		// padCount 1 give offsetX 2 and cellWidth 2.
		if (id < 3) {
			TileMap.cellWidth = 3;
			TileMap.offsetX = (TileMap.columns - TileMap.cellWidth) / 2;
			TileMap.maxX = TileMap.offsetX + TileMap.cellWidth - 1;
		}
		else {
			final int offsetX = 2 + (TileMap.padCount << 1);
			TileMap.cellWidth = TileMap.columns - offsetX;
			TileMap.offsetX = offsetX / 2;
			TileMap.maxX = TileMap.offsetX + TileMap.cellWidth - 1;
		}
		// These calls come after the fields above are set: WaveManager.init sizes its queue from
		// cellWidth and rows, and resetGrid needs occupancy and SpriteManager ready.
		WaveManager.init();
		TileGrid.initMap();
		SpriteManager.init();
		resetGrid();
        MapRenderer.setViewport(TileGrid.mapLeft, 0, Display2.width - TileGrid.mapLeft, Display2.height);
		MapRenderer.loadMap(TileMap.tiles, TileMap.columns, TileMap.rows);
	}

	public static void unloadLevel() {
		TileMap.tiles = null;
		TileMap.occupancy = null;
		WaveManager.release();
		TileGrid.releaseMap();
		SpriteManager.release();
		MapRenderer.release();
	}

	public static void resetGrid() {
		SpriteManager.clearCells();
		for (int i = 0; i < TileMap.columns; ++i) {
			for (int j = 0; j < TileMap.rows; ++j) {
				TileMap.occupancy[j * TileMap.columns + i] = -1;
			}
		}
        MapRenderer.reset();
		TileMap.towerCount = 0;
		// Each reset places a type 38 unit at column 0, 36 px above the camera's top in whole
		// pixels.
		Unit.acquire(38, 2, TileGrid.toPixelX(0), (TileGrid.cameraY >> 15) - 36);
	}

	/**
	 * Acts only when the column's layer-0 list is non-empty and not headed by a type 38 unit. Then
	 * every active overlapping unit in that list gets timer 1500, and so does every active
	 * overlapping unit in the single layer-1 list, except air units and type 15.
	 */
	public static void markTargetsInRange(final Unit source, final int cell) {
		final int column = cell % TileMap.columns;
		Unit target;
		if ((target = SpriteManager.cellHeads[0][column]) != null && target.typeId != 38) {
			for (target = SpriteManager.cellHeads[0][column]; target != null; target = target.nextInLane) {
				if (target.isActive() && Unit.overlaps(source, target, 0)) {
					target.timer = 1500;
				}
			}
            target = SpriteManager.cellHeads[1][0];
			while (target != null) {
				if (target.isActive() && !Assets.isAirUnit(target.typeId) && target.typeId != 15) {
					if (Unit.overlaps(source, target, 0)) {
						target.timer = 1500;
					}
				}
				target = target.nextInLane;
			}
		}
	}

	public static boolean checkCollision(final int layer, final int cell, final int extra) {
        final int column = cell % TileMap.columns;
        // cell bounds in 15-bit fixed point
        final int cellX = TileGrid.columnPixel(cell) << 15;
        final int cellY = TileGrid.rowPixel(cell) << 15;
		// 48 by 36 pixels in fixed point, the same cell size loadLevel pads with.
		int width = 1572864;
		int height = 1179648;
		final int bottom = cellY + 1179648;
		boolean hit = false;
		Unit unit;
		// Layer 1 keeps one list at index 0 rather than one list per column.
		if (layer == 1) {
			unit = SpriteManager.cellHeads[layer][0];
		}
		else {
			unit = SpriteManager.cellHeads[layer][column];
		}
        while (!hit && unit != null) {
            // The walk stops at the first unit whose point lies below the cell's bottom edge, so
            // later units in that list are not tested; type 13 units are tested even when
            // inactive.
            if ((bottom >= unit.pointY(0))) {
                if (unit.isActive() || unit.typeId == 13) {
                    hit = Unit.rectsOverlap(cellX, cellY, width, height, unit.pointX(0), unit.pointY(0),
									Unit.widthTable[0][unit.typeId], Unit.heightTable[0][unit.typeId]
								);
                }

			unit = unit.nextInLane;
            } else break;
		}
		return hit;
	}

	public static boolean canPlaceAt(final int cell) {
        boolean blocked;
        if ((blocked = checkCollision(0, cell, -9999)) == false) {
            blocked = checkCollision(1, cell, -9999);
        }
		// A cell is free only when no tower is recorded there and no unit of layer 0 or 1 overlaps
		// it.
		if (TileMap.occupancy[cell] == -1 && blocked == false) {
			return true;
        }
		return false;
	}

	public static boolean hasActiveTower(final int cell) {
		if (TileMap.occupancy[cell] > -1 && Unit.pool[TileMap.occupancy[cell]].isActive()) {
			return true;
        }
		return false;
	}

	public static void render(final Graphics graphics) {
        MapRenderer.paint(graphics);
	}

	public static void setOccupant(final int towerId, final int cell) {
		final int previous = TileMap.occupancy[cell];
		// Occupancy is cleared before the heir search below, so the removed tower is never chosen
		// as its own heir.
		TileMap.occupancy[cell] = towerId;
		if (towerId == -1) {
			final Unit unit;
			if ((unit = Unit.pool[previous]) != null) {
				if (unit.isActive()) {
					final Unit removed = unit;
					if (unit.attachedUnit != null) {
						// removeSprite clears removed.attachedUnit, so the shot is kept here
						final Unit shot = removed.attachedUnit;
						SpriteManager.removeSprite(shot);
						Unit.release(shot);
						removed.attachedUnit = null;
					}
					// hand the aura over to another tower of the same type
					if (removed.typeId == 7 && removed.stats[3] == 4000 && removed.stats[7] == 20) {
						final int cellCount = TileMap.columns * TileMap.rows;
						Unit heir = null;
						for (int i = 0; i < cellCount && heir == null; ++i) {
							final Unit candidate;
							if (TileMap.occupancy[i] != -1 && (candidate = Unit.pool[TileMap.occupancy[i]]).typeId == 7) {
								heir = candidate;
							}
						}
						if (heir != null) {
							heir.stats[7] = 20;
							heir.stats[3] = 4000;
							heir.currentStats[3] = heir.stats[3];
						}
						else {
                            Unit.auraActive = false;
                        }
					}
					SpriteManager.removeSprite(removed);
					Unit.release(removed);
				}
				// The count drops whenever the pool slot holds a unit, active or not.
				--TileMap.towerCount;
			}
		}
		else {
			++TileMap.towerCount;
		}
	}
}
