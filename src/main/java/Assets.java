/**
 * Game data and type rules. Unit types: 0..7 player (6 = bomber special, 7 = gold maker),
 * 8..15 enemies, 16..19 bosses, 20..38 projectiles and effects. Levels: 4 worlds of 10.
 * The per-level tables are static because WaveManager reads them before load() runs.
 */
public final class Assets {
	// move states, the keys of SpeedTable
	public static final int stateHold = 0; // down the board
	public static final int stateUp = 1;
	public static final int stateLeft = 2;
	public static final int stateRight = 3;
	public static final int stateLeftAlt = 4;
	public static final int stateRightAlt = 5;

	// types exempt from re-anchoring the row-1 box: none
	public static final int fixedTypeStart = 0;
	/**
	 * The range covers every type 0..38, so no type is exempt.
	 */
	public static final int fixedTypeEnd = 38;

	/**
	 * Positions and reach are in 17.15 fixed point: 36 * PX is 36 pixels, and snap << 15 is a
	 * whole pixel.
	 */
	private static final int PX = 1 << 15; // one pixel in fixed point

	// enemy types per world; level i of a world uses the first type, then all of them from i = 3
	private static final int[][] worldTypes = { { 8, 9 }, { 9, 10, 11 }, { 11, 12, 13 }, { 13, 14, 15 } };

	/**
	 * Two rows per level: row lvl*2 holds the unit count per enemy type (column = type - 8), the
	 * next row the progress needed.
	 */
	public static final int[][] waveTable = new int[80][8];
	public static final int[] reservePercents = new int[40];
	public static final int[][] targetLevels = new int[40][];
	public static final int[] initialDelays = new int[40];
	public static final int[] delayScales = new int[40];
	public static final int[][] idleCaps = new int[40][];
	public static final int[][] batchRanges = new int[40][];
	public static final int[][] groupRanges = new int[40][];
	public static final int[] mixedModeProgress = new int[40];
	public static final int[] randomModeChances = new int[40];
	public static final int[] levelStages = new int[40];
	public static final int[][] stageTable = { { 0 } };
	public static final int[][] unlockLevels = { { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 } };
	public static final int[] startGold = new int[40];
	public static final int[] bonusGold = new int[40];
	public static final int[] waveUnitTypes = new int[40];
	public static final int[] levelRows = new int[40];

	/** Player slot bar per row (type per entry, -1 empty); row = levelRows[level]. */
	public static final byte[][] slotTable = {
		{ 1, 0, 7, -1, -1, -1, -1, -1 },
		{ 1, 0, 3, 7, -1, -1, -1, -1 },
		{ 1, 0, 3, 2, 7, -1, -1, -1 },
		{ 1, 3, 4, 2, 7, 0, -1, -1 },
		{ 1, 3, 4, 5, 2, 7, -1, -1 }
	};
	public static final int[] unitCosts = { 20, 20, 30, 25, 35, 25, 0, 25 };
	public static final int[] unitCooldowns = { 2000, 2000, 3000, 2000, 3000, 2000, 2000, 3000 };
	/** Damage of one type-35 bomb per bomber upgrade level. */
	public static final int[] bombDamage = { 50, 60, 70, 80, 100 };
	public static final int[] healthTiers = { 50, 25 };
	/** Per enemy family (type 8 + i): levels from which it gains one upgrade level. */
	public static final int[][] levelThresholds = { { 20 }, { 20 }, { 20 }, { 20 }, { 20 }, { 20 }, { 20 }, { 20 } };

	/** Placeholder sprite ids (pack 40): map background per chapter and breakable tile row. */
	public static final int[] spriteIds = { 2621440, 2621441, 2621442, 2621443 };
	public static final int[] levelSprites = { 2621444, 2621445, 2621446, 2621447 };

	// slot tables, filled by Unit.loadFrameData
	public static byte[][] slotKinds;
	public static byte[][] slotCounts;
	public static byte[][] slotStart;
	public static byte[][] slotOffsets;
	public static byte[] slotTotals;
	public static byte[] slotsPerType;

	static {
		for (int lvl = 0; lvl < 40; lvl++) {
			int world = lvl / 10;
			int i = lvl % 10;
			int[] types = worldTypes[world];
			int typeCount = i < 3 ? 1 : types.length;
			// Example: level 23 is world 2, i 3, types {11, 12, 13}, total 6 + 6 + 8 = 20, split
			// 8, 6, 6. Level 0 gets 6 of type 8.
			int total = 6 + 2 * i + 4 * world;
			for (int t = 0; t < typeCount; t++) {
				// even share, the remainder to the first type
				waveTable[lvl << 1][types[t] - 8] = total / typeCount + (t == 0 ? total % typeCount : 0);
			}
			// odd rows (progress needed per type) stay 0, so the final batch can take every unit
			reservePercents[lvl] = 25;
			targetLevels[lvl] = new int[] { 30, 60 };
			initialDelays[lvl] = 3000;
			delayScales[lvl] = 6000;
			idleCaps[lvl] = new int[] { 8000, 15000 };
			batchRanges[lvl] = new int[] { 2, 5 };
			groupRanges[lvl] = new int[] { 1, 3 };
			mixedModeProgress[lvl] = 50;
			randomModeChances[lvl] = 50;
			startGold[lvl] = 100;
			bonusGold[lvl] = 50;
			// the bomber special from level 5 of a world, and on level 3 for its tutorial
			waveUnitTypes[lvl] = i >= 5 || lvl == 3 ? 6 : -1;
			// World 0 uses slot rows 0 and 1; worlds 1..3 use rows 2..4, the last row of
			// slotTable.
			levelRows[lvl] = world == 0 ? (i < 5 ? 0 : 1) : world + 1;
		}
	}

	public static void load() {
		// One row per unit type 0..38; the row widths limit a type to 5 cells and 3 slots.
		slotKinds = new byte[39][5];
		slotCounts = new byte[39][3];
		slotStart = new byte[39][3];
		slotOffsets = new byte[39][3];
		slotTotals = new byte[39];
		slotsPerType = new byte[39];
		for (int t = 0; t < 39; t++) {
			for (int s = 0; s < 3; s++) {
				// -1 means a slot with no start cell.
				slotStart[t][s] = -1;
			}
		}
	}

	/**
	 * The slot tables are null from here until the next load, so ensureWeapon and the slot rules
	 * must not run in between.
	 */
	public static void unload() {
		slotKinds = null;
		slotCounts = null;
		slotStart = null;
		slotOffsets = null;
		slotTotals = null;
		slotsPerType = null;
	}

	// ---- type rules ----

	public static boolean isTower(int t) {
		return t >= 16 && t <= 19;
	}

	/** Units released once they leave the board range: all of them. */
	public static boolean isBoss(int t) {
		return true;
	}

	public static boolean isAoe(int t) {
		return false;
	}

	/** Boss 18's beam: it charges, hits once the charge is done and then frees its boss. */
	public static boolean isCharged(int t) {
		return t == 37;
	}

	/** Path-5 area units that hit once and die. */
	public static boolean isSummoner(int t) {
		return t >= 32 && t <= 35;
	}

	public static boolean canTarget(Unit a, Unit t) {
		return true;
	}

	/** Bombs, gold makers, the bomber and the row proxy never shoot. */
	public static boolean canShoot(int shooter, int target) {
		return shooter != 2 && shooter != 6 && shooter != 7 && shooter != 38;
	}

	public static boolean canAdvance(int t) {
		return t < 20 && t != 6;
	}

	public static boolean isSolid(int t) {
		return t < 8 && t != 6;
	}

	/**
	 * Sideways moves only for units kept in the single global list (bosses), since the
	 * per-column lists are filed by the column at spawn time.
	 */
	public static boolean hasMoveMode(int t) {
		return isTower(t);
	}

	public static boolean hasAttackMode(int t) {
		return t == 12;
	}

	public static boolean usesLink(int t) {
		return false;
	}

	/**
	 * Shots (linked to their shooter) clear the shooter's link when removed, so a shooter never
	 * keeps a shot that went back to the pool (types 4 and 16 keep their last shot).
	 */
	public static boolean isLinked(int t) {
		return t >= 20 && t <= 30;
	}

	public static boolean isPaired(int t) {
		return isLinked(t);
	}

	public static boolean isGlobal(int group) {
		return group == 1 || group == 5 || group == 6;
	}

	public static boolean isAirUnit(int t) {
		return isTower(t);
	}

	/** Units that do not stop at the lower wall: none, so every enemy can be finished there. */
	public static boolean isFlying(int t) {
		return false;
	}

	public static boolean isThreat(int t) {
		return t < 8;
	}

	/** Intro line-up: front row for types up to 11, back row for 12 and 14. */
	public static boolean isUnlocked(int t) {
		return t <= 11;
	}

	public static boolean isAvailable(Unit u) {
		return u.isActive();
	}

	public static boolean hasBoss(int lvl) {
		return lvl % 10 == 9;
	}

	public static int bossType(int lvl) {
		// Worlds 0..3 give boss types 16..19; level 39 gets 19.
		return 16 + lvl / 10;
	}

	public static int bossTypeForLevel(int lvl) {
		return 16 + lvl / 10;
	}

	public static boolean hasExtraPhase(int lvl) {
		return hasBoss(lvl);
	}

	/** No centred bonus unit in the intro: its one-per-type layout needs a board of 6+ columns, ours have 5. */
	public static boolean hasBonusSlot(int lvl) {
		return false;
	}

	public static int getBonusUnit(int lvl) {
		return bossType(lvl);
	}

	public static int resolveUnitType(int t) {
		return t;
	}

	/**
	 * Stat pairs {index, value, ...}. Level 0 gives absolute values, a higher level the percent
	 * added. 0 health, 2 speed (fixed-point px per s), 3 cooldown ms, 7 damage (gold for type 7),
	 * 8 projectile type, 9 weapon reach (fixed point).
	 */
	public static int[] getStats(int t, int level) {
		if (level > 0) {
			// A level above 0 gives percent additions to health and damage only: level 2 adds 30 %
			// to each.
			return new int[] { 0, 15 * level, 7, 15 * level };
		}
		switch (t) {
			case 0: return new int[] { 0, 150, 2, 0, 3, 1000, 7, 15, 8, 20, 9, 36 * PX };
			case 1: return new int[] { 0, 100, 2, 0, 3, 1500, 7, 20, 8, 23, 9, 144 * PX };
			case 2: return new int[] { 0, 50, 2, 0, 3, 3000, 7, 100, 8, 32 };
			case 3: return new int[] { 0, 100, 2, 0, 3, 1000, 7, 15, 8, 23, 9, 108 * PX };
			case 4: return new int[] { 0, 80, 2, 0, 3, 2000, 7, 40, 8, 23, 9, 180 * PX };
			case 5: return new int[] { 0, 120, 2, 0, 3, 1200, 7, 20, 8, 23, 9, 144 * PX };
			case 6: return new int[] { 0, 100, 2, 120 * PX };
			case 7: return new int[] { 0, 80, 2, 0, 3, 5000, 7, 10 };
			default:
				break;
		}
		if (t >= 8 && t <= 15) {
			// Enemy health rises by 20 per type: type 8 has 60, type 15 has 200. Type 15 moves at
			// 30 px/s, the others at 20 px/s.
			return new int[] { 0, 60 + 20 * (t - 8), 2, (t == 15 ? 30 : 20) * PX, 3, 1500, 7, 10, 8, 20, 9, 48 * PX };
		}
		if (isTower(t)) {
			// Boss 18 fires the type-37 charged beam; the other bosses fire type 20.
			return new int[] { 0, 600, 2, 10 * PX, 3, 2000, 7, 30, 8, t == 18 ? 37 : 20, 9, 48 * PX };
		}
		// projectiles and effects
		return new int[] { 0, 1, 2, 120 * PX };
	}

	/**
	 * The initialiser of a unit taken from the pool: position, moving direction, behaviour,
	 * flags and per-life fields.
	 */
	public static void applyTypeInfo(Unit u, int snapX, int snapY) {
		int t = u.typeId;
		u.posX = snapX << 15;
		u.posY = snapY << 15;
		// The previous y starts equal to the new position.
		u.prevPosY = u.posY;
		u.heightOffset = 0;
		u.hasFired = false;
		u.attackDone = false;
		// a charged beam is drawn from where it starts, held in targetX, to where it stops
		u.targetX = isCharged(t) ? u.posY : 0;
		u.tier = -1;
		int idle = stateHold;
		if (u.pathType == 4 || t == 6) {
			idle = stateUp;
		} else if (t == 15) {
			idle = stateLeft;
		}
		u.idleState = idle;
		u.moveState = idle;
		// 2: attacks the nearest blocker; 4: acts when its countdown ends
		u.actions[0] = (byte) (t >= 8 && t <= 19 ? 2 : (t == 2 || t == 7 ? 4 : 0));
		// 1: retreats below 40 % health
		u.actions[1] = (byte) (isTower(t) ? 1 : 0);
		for (int i = 0; i < 7; i++) {
			u.flags[i] = true;
		}
		if (t == 6 || t == 38) {
			u.flags[0] = false; // never blocks
		}
		for (int i = 0; i < 4; i++) {
			u.ammo[i] = getAmmoCount(t, i);
		}
		u.spawnPending = isTower(t);
		u.spawnTimer = 3000;
		// Needs the slot tables that load() creates.
		if (t < 20 && t != 6) {
			ensureWeapon(t);
		}
		if (t >= 20 && t <= 30) {
			// a shot whose sprite has no box still gets a small one
			if (u.stats[10] == 0) {
				u.stats[10] = 8 * PX;
			}
			if (u.stats[11] == 0) {
				u.stats[11] = 12 * PX;
			}
		}
		// auraActive is static, so only the first path-2 gold maker pays 20 gold every 4000 ms
		// instead of 10 every 5000 ms, until the flag is cleared.
		if (t == 7 && u.pathType == 2 && !Unit.auraActive) {
			// the first gold maker holds the aura
			u.stats[7] = 20;
			u.stats[3] = 4000;
			u.currentStats[3] = 4000;
			Unit.auraActive = true;
		}
		u.state = 0;
		u.setState(0);
	}

	/** A type whose sprite lists no weapon cell fires from its body box through one slot. */
	private static void ensureWeapon(int t) {
		// A type that already has weapon cells keeps them.
		if (slotTotals[t] != 0) {
			return;
		}
		slotKinds[t][0] = 0;
		slotCounts[t][0] = 1;
		slotStart[t][0] = 0;
		slotOffsets[t][0] = (byte) slotFlag(t, 8);
		slotTotals[t] = 1;
		slotsPerType[t] = 1;
		// Row 2 (weapon box) copies row 0 (body box) only when it has no size of its own.
		if (Unit.widthTable[2][t] == 0 && Unit.heightTable[2][t] == 0) {
			Unit.widthTable[2][t] = Unit.widthTable[0][t];
			Unit.heightTable[2][t] = Unit.heightTable[0][t];
			Unit.spawnXTable[2][t] = Unit.spawnXTable[0][t];
			Unit.spawnYTable[2][t] = Unit.spawnYTable[0][t];
		}
	}

	public static int getBonus(int src, int tgt) {
		return 0;
	}

	/** Gold for a dead enemy of this type and level. */
	public static int goldReward(int t, int level) {
		// Example: a level-3 enemy pays 8 gold; a boss always pays 50.
		return isTower(t) ? 50 : 5 + level;
	}

	public static int getUnitCost(int t, int unused) {
		return unitCosts[t];
	}

	/** Popup text for the fixed 15-gold sell refund. */
	public static String getRefundLabel() {
		return "+15";
	}

	/** Popup text shown where a gold maker pays out. */
	public static String getCoinLabel() {
		return "+";
	}

	// ---- slot and weapon-cell rules ----

	public static int countSlots(int t) {
		return slotTotals[t];
	}

	public static int weaponCount(int t) {
		return slotsPerType[t];
	}

	public static int getSlotLevels(int t, int slot) {
		return slotCounts[t][slot];
	}

	public static int getSlotType(int t, int cell) {
		return slotKinds[t][cell];
	}

	/** 1 = magazine, 3 = tracking; every weapon here is plain. */
	public static int getAttackType(int t, int cell) {
		return 0;
	}

	public static int getAmmoCount(int t, int slot) {
		return 1;
	}

	public static int getReloadTicks(int t, int slot) {
		return 0;
	}

	public static int slotFlag(int t, int statIndex) {
		return 0;
	}
}
