/**
 * Schedules enemy waves for the loaded level from the Assets tables. counts holds how many units
 * of each of 8 enemy slots (unit types 8 to 15) remain, and progress, from 0 to 100, unlocks slots
 * and scales batch size, delay and pacing. update switches between two states. While timer is
 * negative it waits for the first wave, for the field to thin, or for the idle cap, then picks a
 * phase and arms timer. When timer expires it sizes a batch, picks types with pickUnits, orders
 * columns with planSpawnSlots and places units through spawnGroups and spawnUnit. Phase 4 spends
 * every remaining unit in one last batch and is not left until reset, because the waiting branch
 * skips it.
 */
public final class WaveManager
{
	private static int phase;
	private static int announceCount;
	private static int accumulated;
	private static int threshold;
	private static int timer;
	private static int idleTime;
	private static int batchSize;
	private static int lastWeight;
	/**
	 * Remaining units per enemy slot; slot i spawns unit type i + 8.
	 */
	public static int[] counts;
	/**
	 * Once totalCount falls below reserve, the next wave is the final phase 4.
	 */
	private static int reserve;
	private static int totalWeight;
	public static int totalCount;
	private static int availableCount;
	private static int groupCount;
	private static int targetLevel;
	private static int nextCap;
	private static int delay;
	private static int progress;
	private static int queueCount;
	/**
	 * Free cells where type 13 units can appear; the queue is refilled and shuffled before a
	 * batch, and spawnUnit takes cells from its end.
	 */
	private static int[] queue;
	public static boolean active;
	
	public static void init() {
		WaveManager.counts = new int[8];
		// Sized to hold every band cell the free-cell scan in update can visit, since that scan
		// starts at row 5 + padRows and stops before rows - 8.
		WaveManager.queue = new int[TileMap.cellWidth * (TileMap.rows - 8 - 5)];
		reset();
	}
	
	public static void release() {
		WaveManager.queue = null;
	}
	
	public static void reset() {
		WaveManager.totalCount = 0;
		for (int i = 0; i < 8; ++i) {
			WaveManager.counts[i] = 0;
		}
		for (int j = 0; j < 8; ++j) {
			// Even waveTable rows hold per-level slot counts, and odd rows hold the progress each
			// slot needs; a slot that resolveUnitType maps elsewhere adds its count to that slot
			// instead.
			if (Assets.waveTable[TileMap.levelIndex << 1][j] > 0) {
				int type;
				if ((type = Assets.resolveUnitType(j + 8) - 8) != j) {
					WaveManager.counts[type] += Assets.waveTable[TileMap.levelIndex << 1][j];
					WaveManager.totalCount += Assets.waveTable[TileMap.levelIndex << 1][j];
				}
				else {
					WaveManager.counts[j] = Assets.waveTable[TileMap.levelIndex << 1][j];
					WaveManager.totalCount += WaveManager.counts[j];
				}
			}
		}
		WaveManager.totalWeight = WaveManager.totalCount;
		WaveManager.reserve = WaveManager.totalCount * Assets.reservePercents[TileMap.levelIndex] / 100;
		WaveManager.targetLevel = Assets.targetLevels[TileMap.levelIndex][0];
		WaveManager.delay = Assets.initialDelays[TileMap.levelIndex];
		WaveManager.nextCap = Assets.idleCaps[TileMap.levelIndex][0];
		WaveManager.phase = 0;
		WaveManager.progress = 0;
		WaveManager.lastWeight = 0;
		WaveManager.batchSize = 0;
		WaveManager.timer = -1;
		WaveManager.announceCount = 0;
		WaveManager.accumulated = 0;
		// Example: 40 units with reserve 10 set the second announcement at 15 accumulated units; a
		// threshold under 5, levels 0 and 1, and levels whose stage entry is -1 get only the first
		// announcement.
		WaveManager.threshold = (WaveManager.totalWeight - WaveManager.reserve >> 1);
		if (WaveManager.threshold < 5 || Assets.stageTable[Assets.levelStages[TileMap.levelIndex]][0] == -1 || TileMap.levelIndex < 2) {
			WaveManager.threshold = 0;
		}
		WaveManager.queueCount = 0;
		WaveManager.active = true;
	}

	static {
		final String[] modeNames = new String[] {"NONE", "SELECTIVE", "KAMIKAZE", "AIR", "FINAL"};
	}

	/**
	 * Only event 1 has an effect, zeroing GameState.borderFlashTime; other events are ignored.
	 */
	public static void handleEvent(int event) {
		switch (event) {
			case 1:
				GameState.borderFlashTime = 0;
				break;
		}
	}
	
	public static void update(final int elapsed) {
		if (WaveManager.active) {
				if (GameState.state == 4) {
				// A non-negative timer means a batch is armed.
				if (WaveManager.timer >= 0) {
					WaveManager.timer -= elapsed;
					if (WaveManager.timer <= 0) {
						WaveManager.timer = -1; // one batch per expiry
						// Free cells are gathered only while slot 5 (unit type 13) still has
						// unlocked units; below the level in unlockLevels, the last band row
						// before rows - 8 is left out.
						if (canSpawn(5)) {
							// collect free cells where type 5 units may land
							final int cellWidth = TileMap.cellWidth;
							int row = 5 + TileMap.padRows;
							final int lastRow = TileMap.rows - 8;
							if (TileMap.levelIndex < Assets.unlockLevels[5][0]) {
								WaveManager.queueCount = 0;
								while (row < lastRow - 1) {
									for (int i = 0; i < cellWidth; ++i) {
										final int cell;
										if (TileMap.canPlaceAt(cell = row * TileMap.columns + i + TileMap.offsetX)) {
											WaveManager.queue[WaveManager.queueCount] = cell;
											++WaveManager.queueCount;
										}

									}
									++row;
								}
							}
							else {
								WaveManager.queueCount = 0;
								while (row < lastRow) {
									for (int j = 0; j < cellWidth; ++j) {
										final int cell;
										if (TileMap.canPlaceAt(cell = row * TileMap.columns + j + TileMap.offsetX)) {
											WaveManager.queue[WaveManager.queueCount] = cell;
											++WaveManager.queueCount;
										}
									}
									++row;
								}
							}
							Rng.shuffle(WaveManager.queue, WaveManager.queueCount);
						}
						int count = 0;
						// Phase 4 takes everything left. Other phases start from the batchRanges
						// minimum and add the range scaled by progress in phase 1, or a random
						// share in phase 2; a range of 3 to 9 at progress 50 gives 6 in phase 1.
						if (WaveManager.phase == 4) {
							count = WaveManager.totalCount;
						}
						else {
							count = Assets.batchRanges[TileMap.levelIndex][0];
							final int range = Assets.batchRanges[TileMap.levelIndex][1] - Assets.batchRanges[TileMap.levelIndex][0];
							if (WaveManager.phase == 1) {
								count += range * WaveManager.progress / 100;
							}
							else if (WaveManager.phase == 2) {
								count += Rng.nextInt(range);
							}
						}
						WaveManager.availableCount = 0;
						final int requirementRow = (TileMap.levelIndex << 1) + 1;
						for (int k = 0; k < 8; ++k) {
							if (WaveManager.progress >= Assets.waveTable[requirementRow][k]) {
								WaveManager.availableCount += WaveManager.counts[k];
							}
						}
						// Clamp first to the units in slots already unlocked by progress, then to
						// all remaining units.
						if (count > WaveManager.availableCount) {
							count = WaveManager.availableCount;
						}
						if (count > WaveManager.totalCount) {
							count = WaveManager.totalCount;
						}
						WaveManager.batchSize = count;
						// At most two announcements are shown: the first batch always, and the
						// second once the accumulated batch sizes reach threshold. Phase 4 batches
						// count only on level 0.
						if ((WaveManager.phase != 4 || TileMap.levelIndex == 0) && WaveManager.announceCount < 2) {
							WaveManager.accumulated += WaveManager.batchSize;
							if (WaveManager.announceCount == 0 || (WaveManager.threshold > 0 && WaveManager.accumulated >= WaveManager.threshold)) {
								++WaveManager.announceCount;
								final String text = (WaveManager.threshold == 0) ? AppUtil.getString(90) : AppUtil.formatString(AppUtil.getString(89), new String[] { new String(new StringBuffer().append("").append(WaveManager.announceCount).toString())});
								Display2.showMessage(text, 0);
							}
						}
						if (WaveManager.batchSize > 0) {
							spawnGroups(planSpawnSlots(), pickUnits());
						}
						if (WaveManager.phase == 4) {
							WaveManager.progress = 100;
						}
						// Progress steps by 8, plus 4 each for gold over 200, more than 10 towers,
						// and a wave that came before the idle cap; 12 towers alone give a step of
						// 12.
						if (WaveManager.progress < 100) {
							int step = 8;
							if (GameState.gold > 200) {
								step += 4;
							}
							if (TileMap.towerCount > 10) {
								step += 4;
							}
							if (WaveManager.idleTime < WaveManager.nextCap) {
								step += 4;
							}
							if ((WaveManager.progress += step) > 100) {
								WaveManager.progress = 100;
							}
						}
						WaveManager.idleTime = 0;
						// targetLevel moves linearly from the first table value to the second as
						// progress rises, nextCap moves from the second value to the first, and
						// delay shrinks to 0 at progress 100.
						final int levelRange = Assets.targetLevels[TileMap.levelIndex][1] - Assets.targetLevels[TileMap.levelIndex][0];
						WaveManager.targetLevel = Assets.targetLevels[TileMap.levelIndex][0] + levelRange * WaveManager.progress / 100;
						WaveManager.delay = Assets.delayScales[TileMap.levelIndex] * (100 - WaveManager.progress) / 100;
						final int capStep = (Assets.idleCaps[TileMap.levelIndex][1] - Assets.idleCaps[TileMap.levelIndex][0]) * WaveManager.progress / 100;
						WaveManager.nextCap = Assets.idleCaps[TileMap.levelIndex][1] - capStep;
					}
				}
				else if (WaveManager.phase != 4) {
					WaveManager.idleTime += elapsed;
					// A wave is armed on the first wave, when Rng.ratio of current to last wave
					// weight is at or below targetLevel, or when idleTime reaches nextCap.
					final int weight = SpriteManager.countInRow(0) + SpriteManager.countInRow(1);
					if (WaveManager.lastWeight == 0 || Rng.ratio(weight, WaveManager.lastWeight, 100) <= WaveManager.targetLevel || WaveManager.idleTime >= WaveManager.nextCap) {
						// Below reserve the final phase starts: after 4500 ms with a message when
						// a second announcement was planned, otherwise at once.
						if (WaveManager.totalCount < WaveManager.reserve) {
							WaveManager.phase = 4;
							if (WaveManager.threshold > 0) {
								WaveManager.timer = 4500;
								final String finalText = AppUtil.getString(63);
								Display2.showMessage(finalText, 4);
							}
							else {
								WaveManager.timer = 0;
							}
						}
						else {
							WaveManager.lastWeight = weight;
							// Level 0 always uses phase 4. Elsewhere phase 1 is used until
							// mixedModeProgress, then phase 2 when a roll beats randomModeChances,
							// else phase 1.
							WaveManager.phase = ((TileMap.levelIndex == 0) ? 4 : ((WaveManager.progress < Assets.mixedModeProgress[TileMap.levelIndex]) ? 1 : ((Rng.nextInt(100) > Assets.randomModeChances[TileMap.levelIndex]) ? 2 : 1)));
							WaveManager.timer = WaveManager.delay;
						}
					}
				}
			}
		}
	}
	
	private static int[] planSpawnSlots() {
		int[] array;
		if (WaveManager.phase == 1) {
			// order columns by the threat already standing in them, weakest first
			final int cellWidth = TileMap.cellWidth;
			final int[] threats = new int[cellWidth];
			final int[] columnOrder = new int[cellWidth];
			for (int i = 0; i < cellWidth; ++i) {
				threats[i] = 9999;
			}
			for (int j = 0; j < cellWidth; ++j) {
				final int column = j + TileMap.offsetX;
				int threat = 0;
				for (Unit unit = SpriteManager.cellHeads[2][column]; unit != null; unit = unit.nextInLane) {
					if (unit.isActive() && Assets.isThreat(unit.typeId)) {
						threat += unit.currentStats[0] + unit.stats[7];
					}
				}
				if (j == 0) {
					threats[j] = threat;
					columnOrder[j] = j;
				}
				else {
					int k;
					// Insertion sort: k moves past every equal threat, so ties keep column order;
					// threats 0,5 plus a new 0 become 0,0,5.
					for (k = 0; k < j && threats[k] <= threat; ++k) {
					}
					if (k != j) {
						for (int l = j - 1; l >= k; --l) {
							threats[l + 1] = threats[l];
							columnOrder[l + 1] = columnOrder[l];
						}
					}
					threats[k] = threat;
					columnOrder[k] = j;
				}
			}
			int start = 0;
			final int slotCount = cellWidth;
			array = new int[cellWidth];
			for (int n = 0; n < cellWidth; ++n) {
				if (n < slotCount) {
					array[n] = columnOrder[n] + TileMap.offsetX;
				}
			}
			// shuffle runs of columns with equal threat
			while (start < slotCount) {
				int end;
				// end is then made inclusive, the last index of the run, before shuffleRange is
				// called.
				for (end = start; end < slotCount && threats[end] == threats[start]; ++end) {
				}
				if (end > start) {
					--end;
				}
				array = Rng.shuffleRange(array, start, end);
				start = end + 1;
			}
		}
		else if (TileMap.levelIndex == 0) {
			array = new int[TileMap.cellWidth - 1];
			for (int i = 0; i < TileMap.cellWidth - 1; ++i) {
				array[i] = i + TileMap.offsetX;
			}
		}
		else {
			final int[] columnsInOrder = new int[TileMap.cellWidth];
			for (int i = 0; i < TileMap.cellWidth; ++i) {
				columnsInOrder[i] = i + TileMap.offsetX;
			}
			array = Rng.shuffle(columnsInOrder, TileMap.cellWidth);
		}
		return array;
	}
	
	private static int[] pickUnits() {
		final int[] picked = new int[8];
		final int[] weights = new int[8];
		final int requirementRow = (TileMap.levelIndex << 1) + 1;
		// Each unlocked slot is weighted by its share of the available units through Rng.ratio;
		// locked slots keep weight 0.
		if (WaveManager.availableCount > 0) {
			for (int i = 0; i < 8; ++i) {
				if (WaveManager.progress >= Assets.waveTable[requirementRow][i]) {
					weights[i] = Rng.ratio(WaveManager.counts[i], WaveManager.availableCount, 100);
				}
			}
		}
		int queued = 0;
		WaveManager.groupCount = 0;
		int spawned = 0;
		while (spawned < WaveManager.batchSize) {
			final int roll = 1 + Rng.nextInt(99);
			int slot = 0;
			// Cumulative pick: slot advances while the running sum stays at or below roll. Weights
			// 50,30,20 and roll 60 give type 1, and a roll at or past the total weight lands on
			// type 7.
			for (int sum = 0; slot < 8 && sum <= roll; sum += weights[slot], ++slot) {
			}
			final int type = slot - 1;
			boolean allowed;
			if ((allowed = canSpawn(type))) {
				if (WaveManager.phase != 4) {
					if (type == 5) {
						if (queued <= WaveManager.queueCount) {
							++queued;
						}
						else {
							allowed = false;
						}
					}
					else if (type == 7) {
						allowed = true;
					}
				}
			}
			// A pick lowers the remaining counts and raises lastWeight, so the next trigger
			// compares against the larger field; a refused type gets weight 0 and is not rolled
			// again.
			if (allowed) {
				if (picked[type] == 0) {
					++WaveManager.groupCount;
				}
				++picked[type];
				++spawned;
				--WaveManager.totalCount;
				--WaveManager.counts[type];
				++WaveManager.lastWeight;
			}
			else {
				weights[type] = 0;
			}
		}
		return picked;
	}
	
	private static boolean canSpawn(final int type) {
		final int requirementRow = (TileMap.levelIndex << 1) + 1;
		// A slot can spawn only while it has units left and progress has reached its odd-row
		// requirement.
		if (WaveManager.counts[type] > 0 && WaveManager.progress >= Assets.waveTable[requirementRow][type]) {
			return true;
		}
		return false;
	}
	
	private static void spawnUnit(int type, int column) {
		int flag = 0;
		if (type == 12 || type == 15 || Assets.isAirUnit(type)) {
			flag = 1;
		}
		// spread is half of the space a 48 px column leaves beside the unit's width, less 1; only
		// types below 11 get a random offset within it.
		final int spread = (48 - (Unit.widthTable[1][type] >> 15) >> 1) - 1;
		final int offset = type < 11 ? Rng.nextInt(spread) : 0;
		// positions are 15-bit fixed point
		int x = 0;
		int y = 0;
		boolean placeAtTop = true;
		// Type 13 appears on the last queued free cell; when the queue is empty it becomes type 8
		// and is placed at the column top.
		if (type == 13) {
			if (WaveManager.queueCount > 0) {
				--WaveManager.queueCount;
				column = WaveManager.queue[WaveManager.queueCount] % TileMap.columns;
				final int row = WaveManager.queue[WaveManager.queueCount] / TileMap.columns;
				x = TileGrid.toPixelX(column) << 15;
				y = 0 + (TileGrid.toPixelY(row) << 15);
				placeAtTop = false;
			}
			else {
				type = 8;
			}
		}
		else if (type == 15) {
			y = 0 + (TileGrid.toPixelY(7) << 15);
			x = TileGrid.toPixelX(column = TileMap.columns) << 15;
			placeAtTop = false;
		}
		if (placeAtTop) {
			x = TileGrid.toPixelX(column) + offset << 15;
			y = (72 + Unit.spawnOffsets[type] << 15) - Unit.spawnYTable[0][type];
			// keep the new unit above whatever already stands at the column top
			final Unit ground = SpriteManager.cellHeads[0][column];
			final int groundY;
			// Type 12 skips the ground check, and the flyer check tests only the head of the
			// single layer-1 list.
			if (type != 12 && ground != null && (groundY = ground.pointY(0)) <= y + Unit.heightTable[0][type]) {
				y = groundY - Unit.heightTable[0][type] - Unit.spawnYTable[0][type];
			}
			final Unit flyer;
			if ((flyer = SpriteManager.cellHeads[1][0]) != null) {
				final int flyerY = flyer.posY;
				if (Unit.rectsOverlap(flyer.posX, flyerY, Unit.widthTable[0][flyer.typeId], Unit.heightTable[0][flyer.typeId], x, y, Unit.widthTable[0][type], Unit.heightTable[0][type])) {
					y = flyerY - Unit.heightTable[0][type] - Unit.spawnYTable[0][type];
				}
			}
		}
		Unit.acquire(type, flag, x >> 15, y >> 15);
	}
	
	private static void spawnGroups(final int[] slots, final int[] unitCounts) {
		final int typeCount = unitCounts.length;
		int slotCount = slots.length;
		// In phase 1 the slot count is random within groupRanges, but never below the number of
		// distinct types picked.
		if (WaveManager.phase == 1 && (slotCount = Assets.groupRanges[TileMap.levelIndex][0] + Rng.nextInt(Assets.groupRanges[TileMap.levelIndex][1] - Assets.groupRanges[TileMap.levelIndex][0])) < WaveManager.groupCount) {
			slotCount = WaveManager.groupCount;
		}
		final int[] groupSizes = new int[WaveManager.groupCount];
		final int[] groupTypes = new int[WaveManager.groupCount];
		int found = 0;
		int i = 0;
		while (i < typeCount) {
			if (unitCounts[i] > 0) {
				groupTypes[found] = i;
				groupSizes[found] = unitCounts[i];
				++found;
			}
			++i;
		}
		final int[] slotSizes = new int[slotCount];
		final int[] slotTypes = new int[slotCount];
		int j = 0;
		while (j < slotCount) {
			if (j < WaveManager.groupCount) {
				slotSizes[j] = groupSizes[j];
				slotTypes[j] = groupTypes[j];
			}
			else {
				// split the largest group so far to fill the extra slot
				int largest = 0;
				for (int k = 1; k < j; ++k) {
					if (slotSizes[k] > slotSizes[largest]) {
						largest = k;
					}
				}
				// A largest slot of size 1 cannot split, and the extra slot then spawns nothing.
				// One group of 6 over 3 slots becomes 3,3 and then 2,3,1.
				if (slotSizes[largest] > 1) {
					slotTypes[j] = slotTypes[largest];
					slotSizes[j] = slotSizes[largest] / 2;
					slotSizes[largest] -= slotSizes[j];
				}
			}
			++j;
		}
		for (int s = 0; s < slotCount; ++s) {
			final int type = slotTypes[s] + 8;
			for (int l = 0; l < slotSizes[s]; ++l) {
				spawnUnit(type, slots[s]);
			}
		}
		// With fewer slots than groups, the leftover groups reuse slots from the first one on.
		if (slotCount < WaveManager.groupCount) {
			for (int rest = WaveManager.groupCount - slotCount, r = 0; r < rest; ++r) {
				final int type = groupTypes[slotCount + r] + 8;
				for (int m = 0; m < groupSizes[slotCount + r]; ++m) {
					spawnUnit(type, slots[r]);
				}
			}
		}
		// A final phase on a boss level adds the boss at the band's middle column, one column
		// further left for type 18.
		if (WaveManager.phase == 4 && Assets.hasBoss(TileMap.levelIndex)) {
			final int bossType = Assets.bossType(TileMap.levelIndex);
			int column = TileMap.offsetX + (TileMap.cellWidth >> 1);
			if (bossType == 18) {
				--column;
			}
			spawnUnit(Assets.bossType(TileMap.levelIndex), column);
		}
	}
	
}
