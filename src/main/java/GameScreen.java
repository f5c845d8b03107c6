/*
 * Runs a two-part screen: a message panel (states 0 to 4) built from wrapped strings and a sprite
 * band, and a scrollable list (state 5) where the current mode's per-slot levels in GameState2 are
 * raised by spending upgrade points. Callers load assets with getLoadSteps and loadStep, call
 * prepareRound to pick a state and lay it out, then call tick each frame, render to draw, and
 * handleKeyEvent or handlePointerEvent for input. Input reaches tick through the shared keyFlags
 * bits and lastKey, which tick consumes with clearInput; tick returns 0 to stay on the screen and
 * a result code once the round is resolved. sendCommand republishes the soft-key command ids
 * whenever the state, cursor row or dialog changes, and checkAllDone can hold a result back until
 * a dialog is dismissed.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen {

	// ===== Key/input state ==================================================
	private static int keyFlags;
	/**
	 * Command id stored by handleKeyEvent on event 3, or -1 when none is pending; tick compares it
	 * with the ids it tests (0, 2, 7, 15, 23 and GameState2.upgradeCommand), and clearInput resets
	 * it so one command is acted on once.
	 */
	private static int lastKey = -1;

	// Accumulated time between logic steps
	private static int frameTime;
	/**
	 * Set to -1 by loadStep(1) and by tick after acting on it; prepareRound evaluates level
	 * progress only when it is 0 and picks state 0 otherwise, and in tick the confirm flag returns
	 * 21 when it is 1 and finishes the round when it is 0.
	 */
	public static int selection;
	/**
	 * Set when a dialog closes so the next tick first calls sendCommand, which then queues the
	 * screen's commands instead of the dialog's.
	 */
	private static boolean needsRefresh;
	/**
	 * Picks how a finished round resolves in tick: 1 advances the per-mode slot counters, 0
	 * returns 15 directly, and other values fall through to 13; any nonzero value also lets
	 * hasSecondButton add the lower text line.
	 */
	public static int bonusMode;
	// ========================================================================

	// ===== Slot grid geometry ===============================================
	private static final int[] slotOrder = {3, 0, 6, 2, 1, 4, 5};

	// ===== UI palette ========================================================
	private static final int[] fillColors = {624564, 624564, 624564, 624564, 624564, 624564};

	/**
	 * Indexed by state, like fillColors above, and passed to Rng.drawPanel for states 1 to 4;
	 * state 0 uses fixed colours and state 5 draws no panel.
	 */
	private static final int[] borderColors = {215907, 215907, 215907, 215907, 215907, 215907};

	// ===== Sprites =========================================================
	private static int[] imageIds;
	/**
	 * Scene sprites loaded from imageIds in loadStep steps 0 to 4; sceneSpriteIndex maps a state
	 * to one of them, and state 4 also draws entries 2, 3 and 4.
	 */
	private static Sprite[] sprites;
	/**
	 * Per-row level indicator; render chooses one of its frames 0 to 3 for each pip.
	 */
	private static Sprite pipSprite;

	// ===== Strings =========================================================
	private static int[] stringIds;
	/**
	 * Loaded in loadStep(2) from stringIds at the same indices, so titleStringIndex and
	 * textStringIndex index both arrays; releaseSprites nulls it so the next load fetches the
	 * strings again.
	 */
	private static String[] strings;

	// ===== Game scenes =====================================================
	public static int state;
	/**
	 * True from the moment an upgrade is bought until its unit animation finishes and tick
	 * returns; while set, tick ignores cursor keys and the buy input, and sendCommand queues no
	 * command for the list.
	 */
	private static boolean upgradeStarted;

	// ===== Layout ===========================================================
	private static int panelX;
	private static int panelY;
	private static int panelWidth;
	private static int panelHeight;
	/**
	 * textY[0] is the top of the upper text block and textY[1] the top of the lower one; layout
	 * computes both downward from panelY, with the sprite band between them.
	 */
	private static int[] textY;
	private static int spriteY;
	/**
	 * Wrapped to panelWidth by layout; left null when the state has no text for that part.
	 */
	private static String[] titleLines;
	private static String[] messageLines;

	// ===== Upgrade list ======================================================
	private static int listX;
	private static int listY;
	private static int listWidth;
	private static int listHeight;
	private static int rowHeight;
	private static int pipStartX;
	private static int pipSpacing;
	/**
	 * Pixels the list is scrolled up; always a multiple of rowHeight, because tick and
	 * handlePointerEvent change it one row at a time and layout resets it to 0.
	 */
	private static int scrollOffset;
	/**
	 * Rows that fit in the list space, capped at rowCount; listHeight is this times rowHeight.
	 */
	private static int visibleRows;
	private static int arrowX;
	private static int upArrowY;
	private static int downArrowY;
	/**
	 * Number of listed slot types among the first 7 in the current mode; row r shows slot
	 * slotOrder[r], so only the first rowCount entries of slotOrder appear.
	 */
	private static int rowCount;
	/**
	 * Highlighted list row, kept in 0..rowCount-1 by the key handlers; slotOrder[cursor] is the
	 * slot index into the upgrade level arrays.
	 */
	private static int cursor;

	// Upgrade points available in each mode
	public static int upgradePointsA;
	/**
	 * Compared with the level an upgrade would reach: raising a slot from level 2 needs at least 3
	 * points. The slot-counter paths in tick add one when a counter passes 9 and the cursor's slot
	 * is still below level 4.
	 */
	public static int upgradePointsB;
	public static int upgradePointsC;

	// Blink phase timing
	private static int blinkTimer;
	/**
	 * Flipped by tick every 200 ms of list time.
	 */
	private static boolean blinkOn;

	/**
	 * Maps states 0 to 4 to an index into sprites: state 0 uses sprite 0 and states 1 to 4 use
	 * sprite 1.
	 */
	private static int[] sceneSpriteIndex;
	/**
	 * Computed by prepareRound; it gates the switch from state 4 to the list, the upgrade command
	 * in sendCommand and the choice of upper text for state 4.
	 */
	private static boolean hasUpgradable;
	/**
	 * Per-state index into strings for the panel header passed to Rng.drawPanel; render reads it
	 * only for states 0 to 4.
	 */
	private static int[] titleStringIndex = {10, 0, 0, 1, 1, 7};
	/**
	 * Per-state pair of indices into strings for the upper and lower text blocks, -1 meaning none;
	 * state 4 falls back to row 3 when the list is not offered, and hasSecondButton replaces the
	 * lower index with 8 or 9.
	 */
	private static int[][] textStringIndex = {{-1, 4}, {2, -1}, {11, -1}, {3, 5}, {6, 5}, {-1, -1}};
	private static int[] slotIconIds;
	/**
	 * Icons for slot indices 0 to 7, one loaded per loadStep step; rows draw
	 * slotIcons[slotOrder[row]], while slotIcons[0] supplies the shared size and offsets used by
	 * layout and render.
	 */
	private static Sprite[] slotIcons;
	/**
	 * Draws the title bar and background of state 5; built and sized once in loadStep(0), and
	 * layout reads its title height.
	 */
	private static ListMenu listMenu;

	// Result to return once the dialog shown by checkAllDone is closed
	private static boolean hasPendingResult;
	private static int pendingResult;

	static {
		// Five scene images, one for each loadStep step 0 to 4.
		imageIds = new int[]{1441832, 1048626, 1441833, 1441834, 1441835};
		sceneSpriteIndex = new int[]{0, 1, 1, 1, 1};
		// Eight icons; this length makes getLoadSteps return 8.
		slotIconIds = new int[]{1376298, 1376290, 1376292, 1376296, 1376294, 1376288, 1572880, 1376286};
		// Twelve string ids, fetched in order into strings by loadStep(2).
		stringIds = new int[]{83, 69, 84, 70, 62, 85, 73, 87, 71, 72, 80, 82};
	}

	/**
	 * Number of loadStep calls needed: the larger of the 5 scene sprites and the icon count, which
	 * is 8 with the arrays above, so callers run steps 0 to 7.
	 */
	public static int getLoadSteps() {
		return Math.max(5, Math.max(slotIconIds.length, 3));
	}

	// ===== Public helpers ====================================================
	public static void loadStep(int step) {
		// Steps must run in order from 0: step 0 allocates the sprites and slotIcons arrays that
		// every later step writes into, step 1 loads pipSprite and step 2 fills strings; each step
		// below 5 also loads sprites[step], and every step loads slotIcons[step].
		if (step == 0) {
			sprites = new Sprite[5];
			slotIcons = new Sprite[slotIconIds.length];

			listMenu = new ListMenu();
			listMenu.reset(0, 0, 0);
			listMenu.setTitleSprite(AppUtil.getString(87), (Sprite) null, 3);
			listMenu.resize(Display2.width, Display2.height);
		} else if (step == 1) {
			pipSprite = new Sprite(SpriteCache.createSprite(1572878, false), false);
			// With no choice made yet, prepareRound picks state 0 unless selection is set to 0
			// first.
			selection = -1;
		} else if (step == 2 && strings == null) {
			strings = new String[12];

			for (int i = 0; i < 12; i++) {
				strings[i] = AppUtil.getString(stringIds[i]);
			}

			textY = new int[2];
		}

		if (step < 5) {
			sprites[step] = new Sprite(SpriteCache.createSprite(imageIds[step], false), true);
		}

		slotIcons[step] = new Sprite(SpriteCache.createSprite(slotIconIds[step], false), true);
	}

	/**
	 * Frees the five scene sprites and the pip sprite and drops the strings and text positions;
	 * slot icons and the list menu are kept. loadStep must run again from step 0 before layout or
	 * render.
	 */
	public static void releaseSprites() {
		if (sprites != null) {
			// Loops over all five entries, so every scene sprite must have been loaded.
			for (int i = 0; i < 5; i++) {
				sprites[i].release();
			}
			sprites = null;
		}
		if (pipSprite != null) {
			pipSprite.release();
			pipSprite = null;
		}

		strings = null;
		textY = null;
	}

	/**
	 * Returns the current mode's level for a slot. Ids 8 and above are first mapped to a slot (21
	 * to 3, 22 to 5, 25 to 4, 31 to 1) and any other such id gives 0; for example
	 * getUpgradeLevel(22) in mode 1 returns GameState2.upgradeLevelsB[5]. A mode other than 0 to 2
	 * also gives 0.
	 */
	public static int getUpgradeLevel(int slot) {
		if (slot >= 8) {
			switch (slot) {
				case 21: slot = 3; break;
				case 22: slot = 5; break;
				case 25: slot = 4; break;
				case 31: slot = 1; break;
				default: return 0;
			}
		}

		if (slot < 8) {
			if (Display2.getMode() == 0) {
				return GameState2.upgradeLevelsA[slot];
			}
			if (Display2.getMode() == 1) {
				return GameState2.upgradeLevelsB[slot];
			}
			if (Display2.getMode() == 2) {
				return GameState2.upgradeLevelsC[slot];
			}
		}

		return 0;
	}

	/**
	 * Advances the screen by elapsed milliseconds and returns 0 to stay or a result code (3, 13,
	 * 14, 15 or 21) for the caller. Logic runs only once 16 ms have built up, with the step capped
	 * at 333 ms: two calls of 10 ms give one 20 ms step, and a 500 ms stall gives one 333 ms step.
	 * An open dialog takes the whole step; otherwise state 5 runs the list and states 0 to 4 react
	 * to commands and the confirm flag.
	 */
	public static int tick(int elapsed) {
		// Runs before the 16 ms gate, so it sees every elapsed interval.
		Rng.updateCoin(elapsed);
		if (needsRefresh) {
			sendCommand();
			needsRefresh = false;
		}
		if ((frameTime += elapsed) < 16) {
			return 0;
		}
		int step;
		if ((step = frameTime) > 333) {
			step = 333;
		}
		// All accumulated time is consumed even when the step was capped, so a slow frame does not
		// queue catch-up steps.
		frameTime = 0;

		// While a dialog is open nothing else on the screen updates. It closes when its update
		// returns a result or the confirm flag is set; a result stored by checkAllDone is then
		// returned once, so the action that opened the dialog still completes after it is
		// dismissed.
		if (Display2.dialogOpen) {
			int[] result = Display2.dialog.update(step);
			if (result != null || (keyFlags & 0x10) != 0) {
				Display2.dialogOpen = false;
				needsRefresh = true;
				clearInput();
				if (hasPendingResult) {
					hasPendingResult = false;
					return pendingResult;
				}
			}
			return 0;
		}

		// List state: cursor movement, blink timing, buying an upgrade and waiting for its
		// animation run in that order within one step.
		if (state == 5) {
			Rng.advance(step);
			listMenu.update(step);
			// Kept to detect a row change for the soft-key refresh below.
			int previous = cursor;
			if (!upgradeStarted) {
				// Flag 0x8 moves down; clearInput consumes it so one press moves one row. The list
				// then scrolls a row when the cursor row's top reaches the list's middle and the
				// last row still starts at or below the bottom. With rowHeight 40, listHeight 200
				// and 7 rows from offset 0: row 3 scrolls to 40, row 4 to 80, row 5 stays because
				// the last row now starts at 160.
				if ((keyFlags & 0x8) != 0) {
					clearInput();
					if (cursor < rowCount - 1) {
						cursor++;
						if (listY - scrollOffset + cursor * rowHeight >= listY + listHeight / 2 && listY - scrollOffset + (rowCount - 1) * rowHeight >= listY + listHeight) {
							scrollOffset += rowHeight;
						}
						Rng.pressArrow(1);
					}
				} else if ((keyFlags & 0x4) != 0) {
					// Flag 0x4 moves up; each move scrolls back one row while the list is scrolled
					// at all, so moving up from row 5 at offset 80 reaches offset 0 at row 3.
					clearInput();
					if (cursor > 0) {
						cursor--;
						if (listY - scrollOffset < listY) {
							scrollOffset -= rowHeight;
						}
						Rng.pressArrow(0);
					}
				}
			}

			if (!upgradeStarted) {
				// Refresh the soft keys when moving between maxed and upgradable slots
				if (Display2.getMode() == 0) {
					// sendCommand queues command 0 only for slots below level 4, so the soft keys
					// need republishing only when the move crosses between a maxed and an unmaxed
					// slot.
					if (cursor != previous && !upgradeStarted && ((GameState2.upgradeLevelsA[slotOrder[cursor]] < 4 && GameState2.upgradeLevelsA[slotOrder[previous]] >= 4) || (GameState2.upgradeLevelsA[slotOrder[cursor]] >= 4 && GameState2.upgradeLevelsA[slotOrder[previous]] < 4))) {
						sendCommand();
					}
				} else if (Display2.getMode() == 1) {
					if (cursor != previous && !upgradeStarted && ((GameState2.upgradeLevelsB[slotOrder[cursor]] < 4 && GameState2.upgradeLevelsB[slotOrder[previous]] >= 4) || (GameState2.upgradeLevelsB[slotOrder[cursor]] >= 4 && GameState2.upgradeLevelsB[slotOrder[previous]] < 4))) {
						sendCommand();
					}
				} else if (Display2.getMode() == 2 && cursor != previous && !upgradeStarted && ((GameState2.upgradeLevelsC[slotOrder[cursor]] < 4 && GameState2.upgradeLevelsC[slotOrder[previous]] >= 4) || (GameState2.upgradeLevelsC[slotOrder[cursor]] >= 4 && GameState2.upgradeLevelsC[slotOrder[previous]] < 4))) {
					sendCommand();
				}

				// The timer only runs while no upgrade is animating, and blinkOn flips every 200
				// ms.
				blinkTimer += step;
				if (blinkTimer >= 200) {
					blinkTimer = 0;
					blinkOn = !blinkOn;
				}
			}

			// Buying is triggered by command 0, which sendCommand queues on the list, or by the
			// confirm flag. Only the current mode's local is read and the others stay 0; the mode
			// test in each branch keeps those zeros from buying.
			if ((lastKey == 0 || (keyFlags & 0x10) != 0) && !upgradeStarted) {
				selection = -1;
				byte levelA = 0;
				byte levelB = 0;
				byte levelC = 0;
				if (Display2.getMode() == 0) {
					levelA = GameState2.upgradeLevelsA[slotOrder[cursor]];
				} else if (Display2.getMode() == 1) {
					levelB = GameState2.upgradeLevelsB[slotOrder[cursor]];
				} else if (Display2.getMode() == 2) {
					levelC = GameState2.upgradeLevelsC[slotOrder[cursor]];
				}

				if (levelA < 4 && Display2.getMode() == 0) {
					clearInput();
					// The cost is the level being reached: going from level 2 to 3 needs at least
					// 3 points. When short, a dialog opens and the level stays unchanged.
					if (levelA + 1 > upgradePointsA) {
						Display2.showDialog(AppUtil.getString(86), AppUtil.getString(88));
						return 0;
					}
					// After raising the level, upgradeStarted blocks input and sendCommand drops
					// the buy command; a sum of 28 over the 7 slots means all are at level 4 and
					// opens a dialog, and the unit icon animation is restarted to play below.
					GameState2.upgradeLevelsA[slotOrder[cursor]]++;
					upgradeStarted = true;
					sendCommand();

					int total = 0;
					for (int i = 0; i < 7; i++) {
						total += GameState2.upgradeLevelsA[i];
					}

					if (total == 28) {
						Display2.showDialog(AppUtil.getString(86), AppUtil.getString(93));
					}
					GameState.unitIcons[GameState.lastUnitIndex].setAnimation(0, 1, false);
				} else if (levelB < 4 && Display2.getMode() == 1) {
					clearInput();
					if (levelB + 1 > upgradePointsB) {
						Display2.showDialog(AppUtil.getString(86), AppUtil.getString(88));
						return 0;
					}
					GameState2.upgradeLevelsB[slotOrder[cursor]]++;
					upgradeStarted = true;
					sendCommand();

					int total = 0;
					for (int i = 0; i < 7; i++) {
						total += GameState2.upgradeLevelsB[i];
					}
					if (total == 28) {
						Display2.showDialog(AppUtil.getString(86), AppUtil.getString(93));
					}
					GameState.unitIcons[GameState.lastUnitIndex].setAnimation(0, 1, false);
				} else if (levelC < 4 && Display2.getMode() == 2) {
					clearInput();
					if (levelC + 1 > upgradePointsC) {
						Display2.showDialog(AppUtil.getString(86), AppUtil.getString(88));
						return 0;
					}
					GameState2.upgradeLevelsC[slotOrder[cursor]]++;
					upgradeStarted = true;
					sendCommand();

					int total = 0;
					for (int i = 0; i < 7; i++) {
						total += GameState2.upgradeLevelsC[i];
					}

					if (total == 28) {
						Display2.showDialog(AppUtil.getString(86), AppUtil.getString(93));
					}
					GameState.unitIcons[GameState.lastUnitIndex].setAnimation(0, 1, false);
				}
			}

			// Plays the upgrade animation; when it finishes the round resolves as on the confirm
			// path below, but without checkAllDone.
			if (upgradeStarted) {
				GameState.unitIcons[GameState.lastUnitIndex].update(step);
				if (GameState.unitIcons[GameState.lastUnitIndex].isFinished()) {
					clearInput();
					// bonusMode 1 counts one more for the selected slot. A counter passing 9 on
					// slots 0 to 2 selects the next slot, resets playerLevel and returns 14; past
					// 9 on slot 3 gives 15; otherwise 13. Example: slotsOne[1] at 9 becomes 10,
					// selectedSlot moves to 2 and 14 is returned.
					if (bonusMode == 1) {
						if (Display2.getMode() == 0) {
							GameState2.slotsOne[GameState2.selectedSlot]++;
							if (GameState2.slotsOne[GameState2.selectedSlot] > 9 && GameState2.selectedSlot < 3) {
								GameState2.selectedSlot++;
								// A point is added only if the cursor's slot can still be raised.
								if (GameState2.upgradeLevelsA[slotOrder[cursor]] < 4) {
									upgradePointsA++;
								}
								GameState2.pendingSlot = GameState2.selectedSlot;
								GameState2.playerLevel = 0;
								return 14;
							}
							if (GameState2.slotsOne[GameState2.selectedSlot] > 9) {
								return 15;
							}
						} else if (Display2.getMode() == 1) {
							GameState2.slotsTwo[GameState2.selectedSlot]++;
							if (GameState2.slotsTwo[GameState2.selectedSlot] > 9 && GameState2.selectedSlot < 3) {
								GameState2.selectedSlot++;
								if (GameState2.upgradeLevelsB[slotOrder[cursor]] < 4) {
									upgradePointsB++;
								}
								GameState2.pendingSlot = GameState2.selectedSlot;
								GameState2.playerLevel = 0;
								return 14;
							}
							if (GameState2.slotsTwo[GameState2.selectedSlot] > 9) {
								return 15;
							}
						} else if (Display2.getMode() == 2) {
							GameState2.slotsThree[GameState2.selectedSlot]++;
							if (GameState2.slotsThree[GameState2.selectedSlot] > 9 && GameState2.selectedSlot < 3) {
								GameState2.selectedSlot++;
								if (GameState2.upgradeLevelsC[slotOrder[cursor]] < 4) {
									upgradePointsC++;
								}
								GameState2.pendingSlot = GameState2.selectedSlot;
								GameState2.playerLevel = 0;
								return 14;
							}
							if (GameState2.slotsThree[GameState2.selectedSlot] > 9) {
								return 15;
							}
						}
					} else if (bonusMode == 0) {
						return 15;
					}

					return 13;
				}
			}
		} else if (TileMap.levelIndex >= 4 && state == 4 && hasUpgradable && (lastKey == GameState2.upgradeCommand || (keyFlags & 0x10) != 0)) {
			state = 5;
			layout();
			sendCommand();
			clearInput();
			Display2.blocked = false;
			AppUtil.resetNavigation();
			AppUtil.playSound(458752, -1);
		} else {
			// Commands 23 and 2, or confirm while selection is 1, return 21.
			if (lastKey == 23 || lastKey == 2 || ((keyFlags & 0x10) != 0 && selection == 1)) {
				selection = -1;
				return 21;
			}
			// Command 15, or confirm while selection is 0, finishes the round. Each outcome passes
			// through checkAllDone: if that opens a dialog this returns 0, and the same code comes
			// back from the dialog branch once the dialog closes.
			if (lastKey == 15 || ((keyFlags & 0x10) != 0 && selection == 0)) {
				selection = -1;
				clearInput();
				if (bonusMode == 1) {
					if (Display2.getMode() == 0) {
						GameState2.slotsOne[GameState2.selectedSlot]++;
						if (GameState2.slotsOne[GameState2.selectedSlot] > 9 && GameState2.selectedSlot < 3) {
							GameState2.selectedSlot++;
							if (GameState2.upgradeLevelsA[slotOrder[cursor]] < 4) {
								upgradePointsA++;
							}
							GameState2.pendingSlot = GameState2.selectedSlot;
							GameState2.playerLevel = 0;
							if (!checkAllDone(14)) {
								return 14;
							}
							return 0;
						}
						if (GameState2.slotsOne[GameState2.selectedSlot] > 9) {
							if (!checkAllDone(15)) {
								return 15;
							}
							if (GameState2.slotsOne[GameState2.selectedSlot] > 9 && GameState2.selectedSlot > 3 && !checkAllDone(15)) {
								return 3;
							}
							return 0;
						}
					} else if (Display2.getMode() == 1) {
						GameState2.slotsTwo[GameState2.selectedSlot]++;
						if (GameState2.slotsTwo[GameState2.selectedSlot] > 9 && GameState2.selectedSlot < 3) {
							GameState2.selectedSlot++;
							if (GameState2.upgradeLevelsB[slotOrder[cursor]] < 4) {
								upgradePointsB++;
							}
							GameState2.pendingSlot = GameState2.selectedSlot;
							GameState2.playerLevel = 0;
							if (!checkAllDone(14)) {
								return 14;
							}
							return 0;
						}
						if (GameState2.slotsTwo[GameState2.selectedSlot] > 9) {
							if (!checkAllDone(15)) {
								return 15;
							}
							if (GameState2.slotsTwo[GameState2.selectedSlot] > 9 && GameState2.selectedSlot > 3 && !checkAllDone(15)) {
								return 3;
							}
							return 0;
						}
					} else if (Display2.getMode() == 2) {
						GameState2.slotsThree[GameState2.selectedSlot]++;
						if (GameState2.slotsThree[GameState2.selectedSlot] > 9 && GameState2.selectedSlot < 3) {
							GameState2.selectedSlot++;
							if (GameState2.upgradeLevelsC[slotOrder[cursor]] < 4) {
								upgradePointsC++;
							}
							GameState2.pendingSlot = GameState2.selectedSlot;
							GameState2.playerLevel = 0;
							if (!checkAllDone(14)) {
								return 14;
							}
							return 0;
						}
						if (GameState2.slotsThree[GameState2.selectedSlot] > 9) {
							if (!checkAllDone(15)) {
								return 15;
							}
							if (GameState2.slotsThree[GameState2.selectedSlot] > 9 && GameState2.selectedSlot > 3 && !checkAllDone(15)) {
								return 3;
							}
							return 0;
						}
					}
				} else if (bonusMode == 0) {
					if (!checkAllDone(15)) {
						return 15;
					}
					return 0;
				}

				if (!checkAllDone(13)) {
					return 13;
				}
				return 0;
			}
			// Command 7 finishes the round only with selection 0 and the selected slot's counter
			// below 10; any other case clears selection and returns 15.
			if (lastKey == 7) {
				if (Display2.getMode() == 0) {
					if (selection == 0 && GameState2.slotsOne[GameState2.selectedSlot] < 10) {
						if (bonusMode == 1) {
							GameState2.slotsOne[GameState2.selectedSlot]++;
							if (GameState2.slotsOne[GameState2.selectedSlot] > 9 && GameState2.selectedSlot < 3) {
								GameState2.selectedSlot++;
								if (GameState2.upgradeLevelsA[slotOrder[cursor]] < 4) {
									upgradePointsA++;
								}
								GameState2.pendingSlot = GameState2.selectedSlot;
								GameState2.playerLevel = 0;
								if (!checkAllDone(14)) {
									return 14;
								}
								return 0;
							}
							if (GameState2.slotsOne[GameState2.selectedSlot] > 9) {
								if (!checkAllDone(15)) {
									return 15;
								}
								return 0;
							}
						} else if (bonusMode == 0) {
							if (!checkAllDone(15)) {
								return 15;
							}
							return 0;
						}
						if (!checkAllDone(13)) {
							return 13;
						}
						return 0;
					}
				} else if (Display2.getMode() == 1) {
					if (selection == 0 && GameState2.slotsTwo[GameState2.selectedSlot] < 10) {
						if (bonusMode == 1) {
							GameState2.slotsTwo[GameState2.selectedSlot]++;
							if (GameState2.slotsTwo[GameState2.selectedSlot] > 9 && GameState2.selectedSlot < 3) {
								GameState2.selectedSlot++;
								if (GameState2.upgradeLevelsB[slotOrder[cursor]] < 4) {
									upgradePointsB++;
								}
								GameState2.pendingSlot = GameState2.selectedSlot;
								GameState2.playerLevel = 0;
								if (!checkAllDone(14)) {
									return 14;
								}
								return 0;
							}
							if (GameState2.slotsTwo[GameState2.selectedSlot] > 9) {
								if (!checkAllDone(15)) {
									return 15;
								}
								return 0;
							}
						} else if (bonusMode == 0) {
							if (!checkAllDone(15)) {
								return 15;
							}
							return 0;
						}
						if (!checkAllDone(13)) {
							return 13;
						}
						return 0;
					}
				} else if (Display2.getMode() == 2 && selection == 0 && GameState2.slotsThree[GameState2.selectedSlot] < 10) {
					if (bonusMode == 1) {
						GameState2.slotsThree[GameState2.selectedSlot]++;
						if (GameState2.slotsThree[GameState2.selectedSlot] > 9 && GameState2.selectedSlot < 3) {
							GameState2.selectedSlot++;
							if (GameState2.upgradeLevelsC[slotOrder[cursor]] < 4) {
								upgradePointsC++;
							}
							GameState2.pendingSlot = GameState2.selectedSlot;
							GameState2.playerLevel = 0;
							if (!checkAllDone(14)) {
								return 14;
							}
							return 0;
						}
						if (GameState2.slotsThree[GameState2.selectedSlot] > 9) {
							if (!checkAllDone(15)) {
								return 15;
							}
							return 0;
						}
					} else if (bonusMode == 0) {
						if (!checkAllDone(15)) {
							return 15;
						}
						return 0;
					}
					if (!checkAllDone(13)) {
						return 13;
					}
					return 0;
				}
				selection = -1;
				return 15;
			}
		}
		return 0;
	}

	/**
	 * Counts the current mode's cleared levels over all 40 and may open one dialog, storing result
	 * to be returned when it closes; returns true when it did. On level 39 the first uncleared
	 * level opens a dialog once (endShown); otherwise all 40 cleared opens another dialog once
	 * (doneShown). Returning false leaves the caller to return result itself.
	 */
	private static boolean checkAllDone(int result) {
		int doneCount = 0;
		for (int i = 0; i < 40; i++) {
			if (Display2.getMode() == 0) {
				if (!GameState2.clearedLevelsA[i]) {
					// Returning here stops the count, so doneCount is complete only when this
					// dialog was not opened.
					if (TileMap.levelIndex == 39 && !Display2.endShown) {
						Display2.showDialog(AppUtil.getString(85), AppUtil.getString(92));
						Display2.endShown = true;
						hasPendingResult = true;
						pendingResult = result;
						return true;
					}
				} else {
					doneCount++;
				}
			} else if (Display2.getMode() == 1) {
				if (!GameState2.clearedLevelsB[i]) {
					if (TileMap.levelIndex == 39 && !Display2.endShown) {
						Display2.showDialog(AppUtil.getString(85), AppUtil.getString(92));
						Display2.endShown = true;
						hasPendingResult = true;
						pendingResult = result;
						return true;
					}
				} else {
					doneCount++;
				}
			} else if (Display2.getMode() == 2) {
				if (!GameState2.clearedLevelsC[i]) {
					if (TileMap.levelIndex == 39 && !Display2.endShown) {
						Display2.showDialog(AppUtil.getString(85), AppUtil.getString(92));
						Display2.endShown = true;
						hasPendingResult = true;
						pendingResult = result;
						return true;
					}
				} else {
					doneCount++;
				}
			}
		}
		if (!Display2.doneShown && doneCount == 40) {
			Display2.showDialog(AppUtil.getString(75), AppUtil.getString(76));
			Display2.doneShown = true;
			hasPendingResult = true;
			pendingResult = result;
			return true;
		}

		return false;
	}

	/**
	 * Draws the current state: states 0 to 4 get a panel with wrapped text and a sprite band
	 * clipped to the panel; state 5 draws the list menu, the visible rows with icons, level badges
	 * and pips, then the cursor and scroll arrows. An open dialog is drawn last so it covers the
	 * rest.
	 */
	public static void render(Graphics graphics) {

		if (state != 5) {

			if (state == 0) {
				Rng.drawPanel(graphics, panelX, panelY, panelWidth, panelHeight, strings[titleStringIndex[state]], Display2.menuFont, 8744, 0, 8744, 0);
			} else {
				Rng.drawPanel(graphics, panelX, panelY, panelWidth, panelHeight, strings[titleStringIndex[state]], Display2.menuFont, 624564, 215907, fillColors[state], borderColors[state]);
			}
		}

		int lineHeight = Display2.menuFont.getHeight();

		if (state != 5) {
			for (int part = 0; part < 2; part++) {
				// A part is drawn when it has a string, or for the lower part when hasSecondButton
				// supplies one; the index is chosen as in layout, which produced titleLines and
				// messageLines.
				if (textStringIndex[state][part] != -1 || hasSecondButton()) {
					int index = textStringIndex[state][part];
					if (part == 0 && state == 4 && (TileMap.levelIndex < 4 || !hasUpgradable)) {
						index = textStringIndex[3][part];
					}

					if (part == 1) {
						if (hasSecondButton()) {
							if (TileMap.levelIndex < 3) {
								index = 8;
							} else if (TileMap.levelIndex == 3) {
								index = 9;
							}
						} else if (state == 4) {
							index = textStringIndex[3][part];
						}
					}

					if (stringIds[index] != -1) {
						if (part == 0) {
							for (int line = 0; line < titleLines.length; line++) {
								int x = (Display2.width - Display2.menuFont.stringWidth(titleLines[line])) / 2;
								// Each wrapped line is centred horizontally and stacked one font
								// height apart from textY[part].
								Display2.menuFont.drawString(graphics, titleLines[line], x, textY[part] + lineHeight * line, 20);
							}
						} else {
							for (int line = 0; line < messageLines.length; line++) {
								int x = (Display2.width - Display2.menuFont.stringWidth(messageLines[line])) / 2;
								// State 0 frames each lower line in a rounded box. With font
								// height 16 the box runs from 12 above to 12 below the line
								// position and the text is drawn from 8 above it, so the text sits
								// centred; shift moves both down by 4 or 2 pixels on two ranges of
								// Display2.screenArea.
								if (state == 0) {
									int shift = 0;
									if (Display2.screenArea >= 36080 && Display2.screenArea < 76800) {
										shift = 4;
									} else if (Display2.screenArea >= 200400) {
										shift = 2;
									}

									graphics.setColor(12088);
									graphics.fillRoundRect(panelX + 5, textY[part] + lineHeight * line - (Display2.menuFont.getHeight() * 3 >> 2) + shift, panelWidth - 10, Display2.menuFont.getHeight() * 3 >> 1, Display2.menuFont.getHeight(), Display2.menuFont.getHeight());
									graphics.setColor(3107699);
									graphics.drawRoundRect(panelX + 5, textY[part] + lineHeight * line - (Display2.menuFont.getHeight() * 3 >> 2) + shift, panelWidth - 10, Display2.menuFont.getHeight() * 3 >> 1, Display2.menuFont.getHeight(), Display2.menuFont.getHeight());
									Display2.menuFont.drawString(graphics, messageLines[line], x, textY[part] + lineHeight * line - (Display2.menuFont.getHeight() >> 1) + shift, 20);
								} else {
									Display2.menuFont.drawString(graphics, messageLines[line], x, textY[part] + lineHeight * line, 20);
								}
							}
						}
					}
				}
			}
		}

		if (state == 5) {
			listMenu.paint(graphics);
			// iconY centres the icon in the first row and rowY is the row top; both are moved up
			// by scrollOffset and advance one rowHeight per row.
			int iconY = listY + (rowHeight - slotIcons[0].getHeight()) / 2 - scrollOffset;
			int rowY = listY - scrollOffset;

			for (int row = 0; row < rowCount; row++) {
				// Rows scrolled above the list top are skipped, and the loop stops once a row
				// would start at or below the list bottom, so only visible rows are drawn.
				if (iconY - 5 + 1 >= listY) {
					ListMenu.fillGradient(graphics, listX, listY + row * rowHeight - scrollOffset, listWidth, rowHeight, 624564, 215907, 1);
					if (row == cursor) {
						ListMenu.fillGradient(graphics, listX, listY + row * rowHeight - scrollOffset, listWidth, rowHeight, 624564, 215907, 1);
					}
					graphics.setColor(16777215);
					graphics.drawRect(listX, listY + row * rowHeight - scrollOffset, listWidth, rowHeight);

					// draw slot icon
					int level = getUpgradeLevel(slotOrder[row]);

					// Listed types show frame 0 of their icon; other icons keep whatever frame
					// they already have.
					if (Display2.getMode() == 0) {
						if (row < rowCount && Display2.listedTypesA[slotOrder[row]]) {
							slotIcons[slotOrder[row]].setFrame(0);
						}
					} else if (Display2.getMode() == 1) {
						if (row < rowCount && Display2.listedTypesB[slotOrder[row]]) {
							slotIcons[slotOrder[row]].setFrame(0);
						}
					} else if (Display2.getMode() == 2 && row < rowCount && Display2.listedTypesC[slotOrder[row]]) {
						slotIcons[slotOrder[row]].setFrame(0);
					}

					slotIcons[slotOrder[row]].draw(graphics, listX + slotIcons[0].getOffsetX() + 5, iconY + slotIcons[0].getOffsetY());

					// Once the slot has been raised, a badge from GameState.bonusIcons chosen by
					// level (level 1 uses entry 0) is drawn over the icon.
					if (Display2.getMode() == 0) {
						if (GameState2.upgradeLevelsA[slotOrder[row]] > 0 && level > 0) {
							GameState.bonusIcons[level - 1].setFrame(0);
							GameState.bonusIcons[level - 1].draw(graphics, listX, iconY);
						}
					} else if (Display2.getMode() == 1) {
						if (GameState2.upgradeLevelsB[slotOrder[row]] > 0 && level > 0) {
							GameState.bonusIcons[level - 1].setFrame(0);
							GameState.bonusIcons[level - 1].draw(graphics, listX, iconY);
						}
					} else if (Display2.getMode() == 2 && GameState2.upgradeLevelsC[slotOrder[row]] > 0 && level > 0) {
						GameState.bonusIcons[level - 1].setFrame(0);
						GameState.bonusIcons[level - 1].draw(graphics, listX, iconY);
					}

					// one pip per upgrade level
					int pipX = pipStartX;
					// Pips 2 and 3 depend on slot counters 0 and 1: while that counter is below 10
					// the pip shows frame 2 on the cursor row or 3 elsewhere. Otherwise a pip is
					// filled (frame 1) when the level exceeds its index, else empty (frame 0); at
					// level 2 with both counters at 10 or more, pips 0 and 1 are filled and 2 and
					// 3 empty.
					for (int pip = 0; pip < 4; pip++) {
						if (Display2.getMode() == 0) {
							int frame;
							if ((pip > 1 && GameState2.slotsOne[pip - 2] < 10) || row >= rowCount) {
								if (row == cursor) {
									frame = 2;
								} else {
									frame = 3;
								}
							} else if (level > pip) {
								frame = 1;
							} else {
								frame = 0;
							}
							pipSprite.setFrame(frame);
							pipSprite.draw(graphics, pipX, rowY + (rowHeight - pipSprite.getFrameHeight(0)) / 2);
							pipX += pipSpacing;
						} else if (Display2.getMode() == 1) {
							int frame;
							if ((pip > 1 && GameState2.slotsTwo[pip - 2] < 10) || row >= rowCount) {
								if (row == cursor) {
									frame = 2;
								} else {
									frame = 3;
								}
							} else if (level > pip) {
								frame = 1;
							} else {
								frame = 0;
							}
							pipSprite.setFrame(frame);
							pipSprite.draw(graphics, pipX, rowY + (rowHeight - pipSprite.getFrameHeight(0)) / 2);
							pipX += pipSpacing;
						} else if (Display2.getMode() == 2) {
							int frame;
							if ((pip > 1 && GameState2.slotsThree[pip - 2] < 10) || row >= rowCount) {
								if (row == cursor) {
									frame = 2;
								} else {
									frame = 3;
								}
							} else if (level > pip) {
								frame = 1;
							} else {
								frame = 0;
							}
							pipSprite.setFrame(frame);
							pipSprite.draw(graphics, pipX, rowY + (rowHeight - pipSprite.getFrameHeight(0)) / 2);
							pipX += pipSpacing;
						}
					}
				}

				iconY += rowHeight;
				rowY += rowHeight;

				if (iconY >= listY + listHeight) {
					break;
				}
			}

			// Drawn after the rows so the cursor frame overlays the selected row.
			Rng.drawCursor(graphics, listX, listY + rowHeight * cursor - scrollOffset, listWidth, rowHeight);

			// Arrows appear only when scrolling that way is possible, matching the hit tests in
			// handlePointerEvent.
			if (canScrollUp()) {
				Rng.icons[0].draw(graphics, arrowX, upArrowY);
			}
			if (canScrollDown()) {
				Rng.icons[1].draw(graphics, arrowX, downArrowY);
			}

		} else {
			// Panel states: state 0 draws one sprite centred at spriteY; the others draw a band of
			// tiles clipped to the panel and restore the previous clip afterwards.
			Sprite sprite = sprites[sceneSpriteIndex[state]];
			int centerX = panelX + (panelWidth >> 1);
			if (state == 0) {
				sprite.draw(graphics, centerX, spriteY - 2);
			} else {
				int clipX = graphics.getClipX();
				int clipY = graphics.getClipY();
				int clipWidth = graphics.getClipWidth();
				int clipHeight = graphics.getClipHeight();
				graphics.setClip(panelX, panelY, panelWidth, panelHeight);
				int tileWidth = sprite.getWidth();
				int leftEnd = panelX - tileWidth;
				// In states 3 and 4 the tiles step leftwards from the right edge until past
				// leftEnd; on one screen-area range each step is 10 pixels shorter than the tile
				// so neighbours overlap, and on the largest range the loop stops 14 pixels
				// earlier.
				if (state != 1 && state != 2) {
					// tile the sprite from the right edge leftwards
					if (Display2.screenArea >= 36080 && Display2.screenArea < 76800) {
						for (int x = panelX + panelWidth; x >= leftEnd; x -= tileWidth - 10) {
							sprite.draw(graphics, x, spriteY);
						}
					} else if (Display2.screenArea >= 200400) {
						for (int x = panelX + panelWidth; x >= leftEnd + 14; x -= tileWidth) {
							sprite.draw(graphics, x, spriteY);
						}
					} else {
						for (int x = panelX + panelWidth; x >= leftEnd; x -= tileWidth) {
							sprite.draw(graphics, x, spriteY);
						}
					}

					// State 4 places sprites 2, 3 and 4 in a row midway between the bottom of the
					// upper text and the top of the lower text, with 3 and 4 one and a half frame
					// widths either side of the centre.
					if (state == 4) {
						int lines = 1;
						if (titleLines != null) {
							lines = titleLines.length;
						}
						int textBottom = textY[0] + lineHeight * lines;
						sprites[2].draw(graphics, centerX, textBottom + (textY[1] - textBottom >> 1));
						int gap = 3 * sprites[3].getFrameWidth() / 2;
						sprites[3].draw(graphics, centerX - gap, textBottom + (textY[1] - textBottom >> 1));
						sprites[4].draw(graphics, centerX + gap, textBottom + (textY[1] - textBottom >> 1));
					}
				} else {
					// centre pieces first, then fill to both sides
					int middleX;
					// States 1 and 2 build the band around the centre: frame 4 at the centre,
					// frame 3 to its right and frame 2 to its left, then frame 0 fills outward to
					// each panel edge, with x adjusted on some screen-area ranges.
					int startX = middleX = panelX + (panelWidth >> 1) - (tileWidth >> 1);
					sprite.setFrame(4);
					sprite.draw(graphics, startX, spriteY);
					int nextX = startX + tileWidth;
					sprite.setFrame(3);
					sprite.draw(graphics, nextX, spriteY);
					int tileX = nextX + tileWidth;
					sprite.setFrame(0);
					int rightEnd = panelX + panelWidth + tileWidth;
					for (; tileX <= rightEnd; tileX += tileWidth) {
						if (Display2.screenArea >= 36080 && Display2.screenArea < 76800) {
							sprite.draw(graphics, tileX - 10, spriteY);
						} else if (Display2.screenArea >= 200400) {
							sprite.draw(graphics, tileX - 10, spriteY);
						} else {
							sprite.draw(graphics, tileX, spriteY);
						}
					}

					int leftX = middleX - tileWidth;
					sprite.setFrame(2);
					sprite.draw(graphics, leftX, spriteY);
					int fillX = leftX - tileWidth;
					sprite.setFrame(0);
					for (; fillX >= leftEnd; fillX -= tileWidth) {
						if (Display2.screenArea >= 200400) {
							sprite.draw(graphics, fillX + 65, spriteY);
						} else {
							sprite.draw(graphics, fillX, spriteY);
						}
					}
				}

				// Restores the caller's clip so later drawing, including the dialog, is not
				// limited to the panel.
				graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			}
		}

		if (Display2.dialogOpen) {
			Display2.drawDialog(graphics);
		}
	}

	/**
	 * True once the list has been scrolled down by at least one row.
	 */
	private static boolean canScrollUp() {
		if (scrollOffset > 0) {
			return true;
		}
		return false;
	}

	/**
	 * True while the rows below the current offset reach past the visible height: with 7 rows of
	 * 40, listHeight 200 and offset 40, 280 - 40 = 240 exceeds 200.
	 */
	private static boolean canScrollDown() {
		if (listY + rowCount * rowHeight - scrollOffset > listY + listHeight)
			return true;

		return false;
	}

	/**
	 * Events 0 and 1 set and clear a bit in keyFlags for the mapped game action (0x4 moves up, 0x8
	 * down and 0x10 confirms in tick; bits 1 and 2 are also kept). Event 3 stores the key as a
	 * command id in lastKey. An open dialog sees every event, but the screen still handles it as
	 * well.
	 */
	public static void handleKeyEvent(int key, int event) {

		if (Display2.dialogOpen) {
			Display2.dialog.handleKeyEvent(key, event);
		}
		if (event != 0 && event != 1) {
			if (event == 3) {
				lastKey = key;
			}
		} else {

			int gameAction = AppUtil.mapKey(key);

			int keyFlag = 0;
			switch (gameAction) {
			case 48:
				// Action 48 with GameState2.cheatUnlocked marks an upgrade as started, so tick
				// plays the unit animation and resolves the round when it ends.
				if (GameState2.cheatUnlocked) {
					upgradeStarted = true;
				}
				break;

			case 50:
				keyFlag = 4;
				if (state == 5) {
				}
				break;

			case 52:
				keyFlag = 1;
				break;

			case 53:
				keyFlag = 0x10;
				break;

			case 54:
				keyFlag = 2;
				break;

			case 56:
				keyFlag = 8;
				if (state == 5) {
				}
				break;

			default:
				break;
			}

			// Clearing removes only this action's bit, so other held actions keep theirs.
			if (event != 0) {
				keyFlags &= ~keyFlag;
				return;
			}
			keyFlags |= keyFlag;

			// With GameState2.cheatUnlocked, key 49 sets the cursor's slot to level 4 in the
			// current mode's array.
			if (key == 49 && GameState2.cheatUnlocked) {
				(Display2.getMode() == 1 ? GameState2.upgradeLevelsB : Display2.getMode() == 2 ? GameState2.upgradeLevelsC : GameState2.upgradeLevelsA)[slotOrder[cursor]] = 4;
				return;
			}
		}
	}

	/**
	 * In state 5 every pointer event republishes the soft keys; type 0 events are hit-tested
	 * against the scroll arrows and then the visible rows, and hits become keyFlags bits or cursor
	 * moves that tick and render act on.
	 */
	public static void handlePointerEvent(
			int x,
			int y,
			int type) {

		if (state == 5) {
			sendCommand();
		}

		if (state == 5 && type == 0) {
			int lineHeight = Display2.menuFont.getHeight();
			// Centres of the arrows as render draws them at arrowX and upArrowY / downArrowY.
			int arrowCenterX = arrowX - Rng.icons[0].getOffsetX() + (Rng.icons[0].getWidth() >> 1);
			int upArrowCenterY = upArrowY - Rng.icons[0].getOffsetY() + (Rng.icons[0].getHeight() >> 1);
			int downArrowCenterY = downArrowY - Rng.icons[1].getOffsetY() + (Rng.icons[1].getHeight() >> 1);
			// Both extents use the icon width, so each hit box reaches one icon width from the
			// arrow centre in every direction.
			int halfWidth = Rng.icons[0].getWidth();
			int halfHeight = Rng.icons[0].getWidth();

			// A hit on an active arrow sets the same flag as the matching key, so tick moves and
			// scrolls as for a key press.
			if (x >= arrowCenterX - halfWidth && x <= arrowCenterX + halfWidth && y >= upArrowCenterY - halfHeight
					&& y <= upArrowCenterY + halfHeight && canScrollUp()) {
				keyFlags |= 4;
				return;
			}
			if (x >= arrowCenterX - halfWidth
					&& x <= arrowCenterX + halfWidth
					&& y >= downArrowCenterY - halfHeight
					&& y <= downArrowCenterY + halfHeight
					&& canScrollDown()) {
				keyFlags |= 8;
				return;
			}

			// Rows are tested by their on-screen position from listY, and only hits inside the
			// visible list height count.
			int rowTop = listY;

			for (int row = 0; row < rowCount; row++) {
				if (x >= listX
						&& x <= listX + listWidth
						&& y >= rowTop
						&& y <= rowTop + rowHeight
						&& y <= listY + listHeight) {
					// Converts the on-screen row to a list row: with rowHeight 40 and scrollOffset
					// 80, the third visible row (row 2) is list row 4.
					int target = (rowTop - listY) / rowHeight + scrollOffset / rowHeight;
					if (target == cursor) {
						// tapping the selected row acts as fire
						keyFlags |= 0x10;
						return;
					}
					// A jump of several rows replays tick's one-row scroll rules for each step, so
					// the list ends where repeated key presses would leave it.
					if (target > cursor) {
						for (int i = cursor; i < target; i++) {
							if (listY - scrollOffset + (i + 1) * rowHeight >= listY + listHeight / 2 && listY - scrollOffset + (rowCount - 1) * rowHeight >= listY + listHeight) {
								scrollOffset += rowHeight;
							}
						}
					} else {
						for (int i = target; i < cursor; i++) {
							if (listY - scrollOffset < listY) {
								scrollOffset -= rowHeight;
							}
						}
					}
					cursor = target;
					sendCommand();
					return;
				}
				rowTop += rowHeight;
			}
		}
	}

	/**
	 * True on levels below 4 outside state 0 when bonusMode is nonzero; layout and render then
	 * show string 8 below level 3 and string 9 at level 3 as the lower text.
	 */
	private static boolean hasSecondButton() {
		if (TileMap.levelIndex < 4 && state != 0 && bonusMode != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Computes positions for the current state, so it must run after state and hasUpgradable are
	 * set. States 0 to 4 wrap their text to 90 % of the width and stack upper text, sprite band
	 * and lower text in a panel centred above the soft keys; state 5 sizes the full-screen list
	 * instead.
	 */
	private static void layout() {
		int availableHeight = Display2.height - AppUtil.getSoftKeyHeight();
		int lineHeight = Display2.menuFont.getHeight();
		panelWidth = Display2.width * 9 / 10;
		titleLines = null;
		messageLines = null;

		for (int part = 0; part < 2; part++) {
			int index = textStringIndex[state][part];
			if (part == 0 && state == 4 && (TileMap.levelIndex < 4 || !hasUpgradable)) {
				index = textStringIndex[3][part];
			}

			if (part == 1) {
				if (hasSecondButton()) {
					if (TileMap.levelIndex < 3) {
						index = 8;
					} else if (TileMap.levelIndex == 3) {
						index = 9;
					}
				} else if (state == 4) {
					index = textStringIndex[3][part];
				}
			}

			// A part with no text leaves its line array null, which render and the height count
			// below rely on.
			if (index > -1 && stringIds[index] != -1) {
				if (part == 0) {
					titleLines = ListMenu.wrapTextToFont(strings[index], Display2.menuFont, panelWidth);
				} else {
					messageLines = ListMenu.wrapTextToFont(strings[index], Display2.menuFont, panelWidth);
				}
			}
		}

		// listSpace is the height left after the title, two arrows, 20 pixels of margins and the
		// soft keys. Example: height 320, title 30, arrows 10 and soft keys 20 leave 230; icons 30
		// high give rowHeight 40, 5 visible rows, listHeight 200 and listY 30 + 10 + 10 + 15 = 65.
		if (state == 5) {
			panelHeight = Display2.height;
			panelWidth = Display2.width;
			panelX = 0;
			panelY = 0;
			rowCount = 0;
			if (Display2.getMode() == 0) {
				for (int i = 0; i < 7; i++) {
					rowCount += Display2.listedTypesA[i] ? 1 : 0;
				}
			} else if (Display2.getMode() == 1) {
				for (int i = 0; i < 7; i++) {
					rowCount += Display2.listedTypesB[i] ? 1 : 0;
				}
			} else if (Display2.getMode() == 2) {
				for (int i = 0; i < 7; i++) {
					rowCount += Display2.listedTypesC[i] ? 1 : 0;
				}
			}

			int arrowHeight = Rng.icons[0].getHeight();
			int listSpace = panelHeight - listMenu.getTitleHeight() - (arrowHeight << 1) - 20 - AppUtil.getSoftKeyHeight();
			rowHeight = slotIcons[0].getHeight() + 10;
			visibleRows = listSpace / rowHeight;
			if (visibleRows > rowCount) {
				visibleRows = rowCount;
			}

			listHeight = rowHeight * visibleRows;
			listY = listMenu.getTitleHeight() + 10 + arrowHeight + (listSpace - listHeight) / 2;
			listWidth = panelWidth - 55;
			listX = panelX + (panelWidth - listWidth) / 2;
			// The width right of the icon is split into four equal pip columns, and pipStartX
			// centres a pip in the first one.
			pipSpacing = (listWidth - slotIcons[0].getWidth() - 5) / 4;
			pipStartX = listX + slotIcons[0].getWidth() + 5 + (pipSpacing - pipSprite.getWidth()) / 2;
			scrollOffset = 0;
			// Arrows are centred horizontally, one just below the title and one just above the
			// soft keys.
			arrowX = Display2.width / 2;
			upArrowY = listMenu.getTitleHeight() + 5 + Rng.icons[0].getOffsetY();

			downArrowY = panelHeight - AppUtil.getSoftKeyHeight() - arrowHeight - 5 + Rng.icons[1].getOffsetY();
			return;
		}

		// The panel height counts one header line plus the upper and lower text lines, then adds
		// the sprite band (the sprite's height in state 0, otherwise TileGrid.spriteOffset plus
		// its y offset) and two lines of padding, cut to leave 10 pixels when the screen is short.
		int lineCount = 1;
		if (textStringIndex[state][0] != -1) {
			lineCount = 1 + titleLines.length;
		}
		if (textStringIndex[state][1] != -1 || hasSecondButton()) {
			lineCount += messageLines.length;
		}
		panelHeight = lineCount * lineHeight;

		Sprite sprite = sprites[sceneSpriteIndex[state]];
		if (state == 0) {
			textY[1] = sprite.getHeight();
		} else {
			textY[1] = TileGrid.spriteOffset + sprite.getOffsetY();
		}
		panelHeight += textY[1];

		int padding = lineHeight << 1;
		if (availableHeight - panelHeight < padding) {
			padding = availableHeight - panelHeight - 10;
		}

		panelHeight += padding;
		// The padding is spread as equal gaps: with 4 lines and padding 40, each gap is 40 / 5 = 8
		// pixels.
		int gap = padding / (lineCount + 1);
		panelX = (Display2.width - panelWidth) >> 1;
		panelY = (Display2.height - panelHeight - AppUtil.getSoftKeyHeight()) >> 1;
		textY[0] = panelY;
		if (textStringIndex[state][0] != -1) {
			textY[0] += lineHeight + gap;
		}

		int titleCount = 1;
		if (titleLines != null) {
			titleCount = titleLines.length;
		}
		// The sprite band starts one gap below the upper text; textY[1], which held the band
		// height, becomes the lower text top, that height plus two gaps below the upper text.
		spriteY = textY[0] + lineHeight * titleCount + gap + sprites[sceneSpriteIndex[state]].getOffsetY();
		textY[1] += gap;
		textY[1] += textY[0] + lineHeight * titleCount + gap;
	}

	/**
	 * Chooses the state after a round and lays it out. With selection 0: when
	 * TileGrid.isLowerEmpty() holds, a level not yet marked cleared in the current mode is marked
	 * and gives state 4, an already cleared one gives 3; otherwise state 1 needs upgrades left, an
	 * uncleared level and index 4 or more, else 2. Any other selection gives state 0. Cursor and
	 * upgrade flag reset before layout.
	 */
	public static void prepareRound() {

		clearInput();
		if (selection == 0) {
			// true when some slot below the last one is not yet at level 4
			int index;
			if (Display2.getMode() == 0) {
				// The scan starts one below the last entry and stops at the first level that is
				// not 4; finding none leaves index at -1.
				for (index = GameState2.upgradeLevelsA.length - 2; index > -1 && GameState2.upgradeLevelsA[index] == 4; index--) {
				}
				hasUpgradable = index > -1;
			} else if (Display2.getMode() == 1) {
				for (index = GameState2.upgradeLevelsB.length - 2; index > -1 && GameState2.upgradeLevelsB[index] == 4; index--) {
				}
				hasUpgradable = index > -1;
			} else if (Display2.getMode() == 2) {
				for (index = GameState2.upgradeLevelsC.length - 2; index > -1 && GameState2.upgradeLevelsC[index] == 4; index--) {
				}
				hasUpgradable = index > -1;
			}

			if (TileGrid.isLowerEmpty()) {
				if (Display2.getMode() == 0) {
					if (!GameState2.clearedLevelsA[TileMap.levelIndex]) {
						GameState2.clearedLevelsA[TileMap.levelIndex] = true;
						state = 4;
					} else {
						state = 3;
					}
				} else if (Display2.getMode() == 1) {
					if (!GameState2.clearedLevelsB[TileMap.levelIndex]) {
						GameState2.clearedLevelsB[TileMap.levelIndex] = true;
						state = 4;
					} else {
						state = 3;
					}
				} else if (Display2.getMode() == 2) {
					if (!GameState2.clearedLevelsC[TileMap.levelIndex]) {
						GameState2.clearedLevelsC[TileMap.levelIndex] = true;
						state = 4;
					} else {
						state = 3;
					}
				}
			} else {
				if (Display2.getMode() == 0) {
					if (!hasUpgradable) {
						state = 2;
					} else if (!GameState2.clearedLevelsA[TileMap.levelIndex] && TileMap.levelIndex >= 4) {
						state = 1;
					} else {
						state = 2;
					}
				} else if (Display2.getMode() == 1) {
					if (!hasUpgradable) {
						state = 2;
					} else if (!GameState2.clearedLevelsB[TileMap.levelIndex] && TileMap.levelIndex >= 4) {
						state = 1;
					} else {
						state = 2;
					}
				} else if (Display2.getMode() == 2) {
					if (!hasUpgradable) {
						state = 2;
					} else if (!GameState2.clearedLevelsC[TileMap.levelIndex] && TileMap.levelIndex >= 4) {
						state = 1;
					} else {
						state = 2;
					}
				}
			}
		} else {
			state = 0;
		}
		upgradeStarted = false;
		cursor = 0;

		layout();
	}

	/**
	 * Drops both the pending command and all held key bits, so each command or press is handled
	 * once.
	 */
	private static void clearInput() {
		lastKey = -1;
		keyFlags = 0;
	}

	/**
	 * Replaces the queued soft-key commands: one while a dialog is open, two for states 0 and 1,
	 * command 0 on the list only for a slot that can still be raised (none otherwise), the upgrade
	 * command in state 4 when the level index is at least 4 and upgrades remain, else 15. tick
	 * matches lastKey against these same ids.
	 */
	public static void sendCommand() {
		AppUtil.clearInput();
		if (Display2.dialogOpen) {
			AppUtil.queueCommand(1, 0);
			return;
		}

		if (state == 0 || state == 1) {
			AppUtil.queueCommand(2, 1);
			AppUtil.queueCommand(7, 3);
		} else if (state == 5) {
			if (Display2.getMode() == 0) {
				if (!upgradeStarted && GameState2.upgradeLevelsA[slotOrder[cursor]] < 4) {
					AppUtil.queueCommand(0, 1);
					return;
				}
			} else if (Display2.getMode() == 1) {
				if (!upgradeStarted && GameState2.upgradeLevelsB[slotOrder[cursor]] < 4) {
					AppUtil.queueCommand(0, 1);
					return;
				}
			} else if (Display2.getMode() == 2) {
				if (!upgradeStarted && GameState2.upgradeLevelsC[slotOrder[cursor]] < 4) {
					AppUtil.queueCommand(0, 1);
					return;
				}
			}
		} else if (state != 3 && TileMap.levelIndex >= 4 && state != 2 && hasUpgradable) {
			AppUtil.queueCommand(GameState2.upgradeCommand, 1);
		} else {
			AppUtil.queueCommand(15, 1);
		}
	}

	/**
	 * Returns the current mode's level of list row 2, which is slot 6 through slotOrder, or 0 for
	 * any other mode.
	 */
	public static int getReinforcementsLevel() {
		if (Display2.getMode() == 0) {
			return GameState2.upgradeLevelsA[slotOrder[2]];
		}
		if (Display2.getMode() == 1) {
			return GameState2.upgradeLevelsB[slotOrder[2]];
		}
		if (Display2.getMode() == 2) {
			return GameState2.upgradeLevelsC[slotOrder[2]];
		}

		return 0;
	}
}
