/*
 * Keeps a fixed pool of 150 units, handed out by acquire and returned by release through a singly
 * linked free list. Static per-type tables hold box sizes and offsets in fixed point with 15
 * fractional bits, and setupType fills them from sprite cells. Each frame, update runs a unit's
 * timers and steps its state machine through setState. It then moves the unit, resolves collisions
 * against the per-lane lists that SpriteManager keeps, and lets shooters fire through queueAttacks
 * and spawnProjectile, with applyDamage settling each hit on both sides. draw, drawHealthBar and
 * drawWaitBadge render afterwards. setupType(0) must run before every other setupType call and
 * before initPool, since it allocates the tables they write into.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Pooled game unit: state machine, movement, collision and rendering.
 */
public final class Unit
{
    /**
     * The 150 units built by initPool. Each unit's index equals its position here, and linkPool
     * rebuilds the free list over all of them.
     */
    public static Unit[] pool;
    /**
     * Head of the free list threaded through nextFree. It is null once every pooled unit is taken;
     * acquire then returns null, which is why callers of acquire check for null.
     */
    private static Unit freeHead;

    /**
     * Box tables indexed [box][sprite type], 7 boxes by 39 types, in fixed point with 15
     * fractional bits. Box 0 is the body and box 1 the hit box that getBounds and pointY read.
     * Rows 2 to 6 hold weapon frames in the order loadFrameData meets them.
     */
    public static int[][] spawnXTable;
    public static int[][] spawnYTable;
    public static int[][] widthTable;
    public static int[][] heightTable;
    /**
     * Level badge anchors in plain pixels for the first 8 sprite types. setupType(0) writes -9999
     * into each, and draw shows a badge only where a sprite cell replaced that value.
     */
    private static int[] badgeXTable;
    private static int[] badgeYTable;
    /**
     * Health bar rectangle per sprite type in plain pixels. drawHealthBar reads it, and draw uses
     * its centre to place the selection ring.
     */
    private static int[] barXTable;
    public static int[] barYTable;
    private static int[] barWidth;
    private static int[] barHeight;
    /**
     * Y offset in plain pixels for sprite types 8 to 19, stored at typeId - 8. update shifts it by
     * 15 before testing a unit against TileGrid.maxY.
     */
    private static int[] reachYTable;
    /**
     * Cleared by linkPool together with auraActive.
     */
    public static boolean paused;
    /** Set while one gold maker (type 7) holds the 20-gold aura; see Assets.applyTypeInfo. */
    public static boolean auraActive;
    /** Extra spawn depth in px per enemy or boss type, added to the 72 px spawn line. */
    public static int[] spawnOffsets = new int[20];
    /**
     * How many entries of Assets.healthTiers getHealthTier and the type 0 drawing consult.
     */
    private static int healthTierCount = 2;
    private static Sprite levelBadge;
    /**
     * One shared sprite per sprite type, 39 slots. Every unit of a type sets animation and time on
     * the same object, so those calls must come right before each draw.
     */
    public static Sprite[] sprites;
    /**
     * Ring drawn above a unit while its timer runs; updateTimers advances it once per frame.
     */
    private static Sprite selectionSprite;
    /**
     * frameIndex is the animation frame taken from the global tick. stateTimer counts milliseconds
     * since the current animation started and is reset by most setState cases. baseSequence is the
     * animation index, -1 when the state has none.
     */
    private int frameIndex, stateTimer, baseSequence;
    /**
     * Animation index per [state 0..17][sprite type 0..38], -1 where a state has no animation;
     * setupType fills it one type at a time.
     */
    private static byte[][] stateSequences;
    /**
     * Types whose animation index is offset by the unit's level, so each level plays its own
     * sequence.
     */
    private static boolean[] hasEvolutions;

    /**
     * Deepest depth band a moving tower has reached; setState uses it to decide when to restart
     * laneTimer.
     */
    public int tier;
    /**
     * Sideways moves a tower may still start in its current band; entering a deeper band reloads
     * it with 1 + Rng.next(3).
     */
    private int laneTimer;
    /**
     * Starting level for sprite types 8 to 15, stored at typeId - 8. initPool sets it to the
     * number of Assets.levelThresholds entries at or below the current level index.
     */
    private static int[] chargeSteps;
    /**
     * Horizontal step in fixed point for each frame of boss type 18's walk, taken from how far
     * cell 1's x moves between frames.
     */
    private static int[] firstControlPoint;
    /**
     * Frame of the type 18 walk sampled in update; it indexes firstControlPoint.
     */
    private static int lastStep;
    /**
     * spawnInterval is the milliseconds between placements in tickSlot, and defaultWave trims how
     * many rows those placements cover. targetWaves counts placements made and is -1 before the
     * first.
     */
    private static int spawnInterval = 100, defaultWave = 5, targetWaves;
    /**
     * Driver unit per slot for tickSlot. release clears the whole array when a type 6 unit is
     * freed, and resetWave clears it too.
     */
    public static Unit[] units;
    /**
     * Pixels a type 6 unit is drawn above its position; only draw reads it.
     */
    public int liftOffset;
    /**
     * Number of slot expiries that make one group in tickSlot; targetWaves grows once per group.
     */
    public static int slotsInUse = 1;
    /**
     * Milliseconds left before each of the three slots places its next unit.
     */
    private static int[] spawnTimers = new int[3];
    public static boolean[] slotInUse = new boolean[3];
    /**
     * While positive, tickSlot skips AppUtil.refresh; each refresh there sets it to 1000.
     */
    public static int refreshDelay;
    /**
     * Expiries counted in the current group; it goes back to zero when it reaches slotsInUse.
     */
    private static int curGroup;

    /**
     * Link to the next free unit; it only means something while pooled is true.
     */
    private Unit nextFree;
    /**
     * True while the unit sits in the free list, so release ignores a second release of the same
     * unit.
     */
    private boolean pooled;
    /**
     * Links of the per-lane lists kept by SpriteManager. update walks them forward with nextInLane
     * from cellHeads and backward with prevInLane from cellTails.
     */
    public Unit prevInLane;
    public Unit nextInLane;
    public Unit prevDrawn;
    public Unit nextDrawn;

    /**
     * Draw-order key computed at the end of update and handed to SpriteManager.insertSorted;
     * acquire sets it to -1.
     */
    public int screenY;
    /**
     * Behaviour group. Paths 0 to 2 are units with health, handled by the first case of
     * applyDamage; 3, 4 and 6 are projectiles; 5 are area effects that hit during update.
     */
    public int pathType;
    /**
     * Sprite type, 0 to 38, indexing sprites, stateSequences and the box tables.
     */
    public int typeId;
    public int index;
    /**
     * Positions use fixed point with 15 fractional bits, and posY grows toward the bottom.
     * prevPosY keeps the previous depth for swept hit tests. heightOffset is a lift subtracted
     * from posY when drawing.
     */
    public int posX, posY, prevPosY, heightOffset;
    /**
     * Vertical motion pair. Each moving frame, verticalAccel grows by a 50 ms share of
     * verticalSpeed, and heightOffset grows by a 50 ms share of verticalAccel.
     */
    private int verticalSpeed, verticalAccel;
    /**
     * moveMode is 0 when still, 1 left, 2 right, 3 up and 4 down. moveState indexes SpeedTable,
     * and idleState is the value moveState returns to on arrival.
     */
    public int moveMode, moveState, idleState;

    /**
     * Whether update moves the unit this frame; setState sets and clears it per state.
     */
    private boolean movable;
    /**
     * Set the first time the unit overlaps TileGrid's range; after that, leaving the range can
     * remove it.
     */
    public boolean hasFired;
    /**
     * Set by acquire and cleared by reset; update skips nearly all its work while it is false.
     */
    public boolean active;
    /**
     * Seven switches. flags[0] makes the unit take part in collision scans, and flags[1] gates
     * attacks through reachedFrontLine and the projectile cases. flags[2] onward enable each
     * weapon slot.
     */
    public boolean[] flags;
    /**
     * Scratch list of weapon slots that overlap a target, filled in queueAttacks; four entries,
     * one per possible slot.
     */
    private int[] candidates;
    /**
     * acquire sets it true for non-AoE types; AoE types have it true while their attack animation
     * plays. draw and drawWaitBadge draw only while it is true.
     */
    private boolean waiting;

    /**
     * Current state, 0 to 17. States 7 and above, except 14, count as inactive in isActive.
     */
    public int state;

    /**
     * Links a shooter and its projectile in both directions; charged and AoE projectiles report
     * back to their shooter through it.
     */
    public Unit attachedUnit;
    /**
     * Base stats, 22 entries. stats[0] is maximum health, stats[2] speed and stats[3 + slot] a
     * slot's cooldown. stats[7 + 5 * slot] is the slot's damage and stats[8 + 5 * slot] its
     * projectile type. stats[10] and stats[11] also serve as the hit box width and height in
     * getBounds.
     */
    public int[] stats;
    /**
     * Live copies of stats[0] to stats[6]: health, a charge timer that counts only while not
     * negative, speed and the per-slot cooldowns.
     */
    public int[] currentStats;
    /**
     * Upgrade level. It picks the stats step in acquire, the animation offset for types in
     * hasEvolutions and the badge frame.
     */
    public int level;
    /**
     * For supporting units: set when some target's queueAttacks checks this unit as a shooter, and
     * cleared at the end of each update.
     */
    public boolean attackDone;
    /**
     * Set when a blocked unit starts walking again. For types 11 and 15 it also picks which extra
     * layer draw shows while attacking.
     */
    private boolean flipped;
    /**
     * Goal of a sideways move in fixed point. For moveMode 3 and 4, and in the beam and attack
     * type 3 code, it holds a y value instead.
     */
    public int targetX;
    /**
     * actions[0] is a behaviour mode; modes 2, 3 and 4 are tested here. actions[1] == 1 makes the
     * unit retreat below 40% health.
     */
    public byte[] actions;

    /**
     * True while a move toward targetX is in progress, so the end of update checks for arrival.
     */
    private boolean dirty;
    /**
     * Rounds left per weapon slot for magazine weapons (attack type 1).
     */
    public int[] ammo;
    /**
     * Milliseconds of hit tint left; applyDamage sets it to 300.
     */
    private int hitFlashTimer;
    /**
     * Milliseconds until a pausing tower leaves state 4, or until setState plans its next move.
     */
    public int spawnTimer;
    /**
     * For towers, true while they alternate between moving and pausing in state 4; setState clears
     * it once the tower is too far down.
     */
    public boolean spawnPending;
    /**
     * Makes a type 35 effect damage this unit at most once.
     */
    private boolean coinBonusTaken;
    /**
     * Countdown for the selection ring, drawn while it is not negative; acquire sets -1 so a fresh
     * unit shows no ring.
     */
    public int timer;
    /**
     * Counts down from 750 after acquire. A crushing tower only kills units whose value has fallen
     * below zero.
     */
    private int cooldown;

    /**
     * While true, transitionTimer counts down 2500 ms and then clears it; reset sets both back.
     */
    public boolean transition;

    private int transitionTimer, lastScreenY;

    /**
     * Last grid cell recorded by updateScreenCell.
     */
    public int gridX, gridY;

    /**
     * Clears wave progress. With targetWaves at -1, the next group expiry in tickSlot places the
     * first unit at targetWaves 0. linkPool and shutdownPool both call this.
     */
    private static void resetWave() {
        targetWaves = -1;
        curGroup = 0;
        for (int waveCount = 0; waveCount < spawnTimers.length; waveCount++)
            spawnTimers[waveCount] = 0;
        units = null;
    }

    /**
     * Advances one slot's driver unit and its placement timer. Each expiry may place a type 35
     * unit on the next cell of a snake path that starts at the bottom row and climbs row by row.
     * Nothing happens while units[slot] is null or once the driver has moved low on the map.
     */
    public static void tickSlot(int delta, int slot) {
        if (units[slot] != null) {
            // Both sides are in pixels. The driver keeps working only while its bottom, measured
            // with type 6's body height, is at or above the row four from the bottom.
            if ((units[slot].posY + heightTable[0][6] >> 15) <= TileGrid.toPixelY(TileMap.rows - 4)) {
                spawnTimers[slot] -= delta;
                if (spawnTimers[slot] <= 0) {
                    // Keeps only the part of delta before the timer ran out for the move below: a
                    // timer of 30 with delta 50 ends at -20, so delta becomes 30.
                    delta = spawnTimers[slot] + delta;

                    // targetWaves advances once every slotsInUse expiries; with one slot in use it
                    // advances every time.
                    if (++curGroup >= slotsInUse) {
                        // With slotsInUse 3, expiries one and two only count; the third resets
                        // curGroup and adds one placement.
                        curGroup = 0;
                        targetWaves++;
                    }

                    // The slot restarts a full interval, and any overshoot below zero is dropped
                    // rather than carried over.
                    spawnTimers[slot] = spawnInterval;
                    // The refresh runs only while refreshDelay is zero or less. Setting it to 1000
                    // stops repeats until it falls again.
                    if (refreshDelay <= 0) {
                        AppUtil.refresh();
                        refreshDelay = 1000;
                    }

                    int lastRow = TileMap.rows - 4 - 1;
                    // One placement per cell over (lastRow - defaultWave + 3) rows. With 20 rows
                    // lastRow is 15; defaultWave 5 gives 13 rows, and a cellWidth of 6 allows 78
                    // placements before this stops.
                    int cellCount = (lastRow - defaultWave + 3) * TileMap.cellWidth;
                    if (targetWaves < cellCount) {
                        int selectRowX = TileMap.offsetX;

                        // Select a row
                        int rowOffset = targetWaves / TileMap.cellWidth;
                        // Rows run upward from lastRow, one row per cellWidth placements.
                        int row = lastRow - rowOffset;

                        // Position inside the row, alternating direction each row
                        int column = targetWaves % TileMap.cellWidth;
                        int posX;
                        // Even rows run left to right and odd rows back. With cellWidth 6 and
                        // targetWaves 7, rowOffset is 1 and column 1; the row is odd, so the cell
                        // is offsetX + 4.
                        if (rowOffset % 2 == 0)
                            posX = selectRowX + column;
                        else
                            posX = selectRowX + (TileMap.cellWidth - column - 1);

                        // pathType 5 makes the new unit an area effect that hits whatever overlaps
                        // its box during update.
                        Unit unit = acquire(35, 5, TileGrid.toPixelX(posX), TileGrid.toPixelY(row));
                        // The placed unit gets a fixed one-cell box of 48 by 36 px. Its damage
                        // comes from bombDamage at the level of the unit in units[slot].
                        if (unit != null) {
                            // When the pool is empty the placement is skipped, but it has already
                            // been counted in targetWaves.
                            unit.stats[10] = 1572864;
                            unit.stats[11] = 1179648;
                            unit.stats[7] = Assets.bombDamage[units[slot].level];
                        }
                    }
                }

                units[slot].prevPosY = units[slot].posY;
                // Uses the driver's live speed and its moveState's SpeedTable entry; the division
                // by 1000 happens before the multiplication by delta.
                units[slot].posY += units[slot].currentStats[2] * SpeedTable.depthSpeed(units[slot].moveState) / 1000 * delta;
            }
        }
    }

    /**
     * Reads a sprite's anchor cells into the per-type tables. Cell type 4 anchors the level badge and
     * type 5 is the health bar rectangle. Type 10 is a y offset stored at typeId - 8, so it is
     * only valid for typeId 8 and above. Every other cell fills a box row.
     */
    private static void loadFrameData(Sprite sprite, int typeId) {
        Cell[] cells = sprite.getCells();
        int length = cells.length;
        int count = 0;

        // Each cell fills table slots by its type. A later badge, bar or offset cell overwrites an
        // earlier one, while each weapon cell takes its own row.
        for (int c = 0; c < length; c++) {
            Cell cell = cells[c];
            int cellType;
            if ((cellType = cell.type) == 4) {
                badgeXTable[typeId] = cell.x;
                badgeYTable[typeId] = cell.y;
            } else if (cellType == 5) {
                barXTable[typeId] = cell.x;
                barYTable[typeId] = cell.y;
                barWidth[typeId] = cell.width;
                barHeight[typeId] = cell.height;
            } else if (cellType == 10) {
                // reachYTable has 12 entries, so only sprite types 8 to 19 may carry this cell.
                reachYTable[typeId - 8] = cell.y;
            } else {
                boolean isEquipFrame = false;
                // Weapon frames: type 2 is slot 0, types 6 and 7 are slots 1 and 2
                if (cellType == 2 || cellType >= 6 && cellType <= 7) {
                    // A weapon cell's box row is 2 plus the number of weapon cells seen before it,
                    // not its slot. Cells of types 2, 6 and 7 in that order land in rows 2, 3 and
                    // 4, for slots 0, 1 and 2.
                    int slot;
                    if (cellType == 2) {
                        slot = 0;
                    } else {
                        slot = cellType - 6 + 1;
                        cellType = 2;
                    }

                    int frame = count;
                    isEquipFrame = true;
                    cellType += count;
                    count++;
                    // slotKinds maps each weapon frame to its slot, and slotCounts counts the
                    // frames per slot.
                    Assets.slotKinds[typeId][frame] = (byte) slot;
                    Assets.slotCounts[typeId][slot]++;

                    // The first frame of a slot records where the slot starts and a flag from
                    // Assets.slotFlag, and adds one to the type's slot total.
                    if (Assets.slotStart[typeId][slot] == -1) {
                        Assets.slotStart[typeId][slot] = (byte) frame;
                        Assets.slotOffsets[typeId][slot] = (byte) Assets.slotFlag(typeId, 8 + slot * 5);
                        Assets.slotTotals[typeId]++;
                    }
                }

                // Cell sizes come in plain pixels; the shift stores them in fixed point, so 24 px
                // becomes 786432.
                widthTable[cellType][typeId] = cell.width << 15;
                heightTable[cellType][typeId] = cell.height << 15;
                spawnYTable[cellType][typeId] = cell.y << 15;

                // Types 8 to 15 count as towers here, in addition to those Assets.isTower reports.
                boolean isTower = typeId >= 8 && typeId <= 15 || Assets.isTower(typeId);
                if (!isTower && typeId != 3 && typeId != 6) {
                    // Other types are centred in a 48 px cell. A 24 px wide cell gives (1572864 -
                    // 786432) >> 1, which is 12 px; the subtraction binds before the shift.
                    spawnXTable[cellType][typeId] = 1572864 - widthTable[cellType][typeId] >> 1;
                } else {
                    // Towers and types 3 and 6 keep the cell's own x.
                    spawnXTable[cellType][typeId] = cell.x << 15;
                }

                if (isEquipFrame && isTower) {
                    // Tower weapon frames keep their width and position but get zero height.
                    heightTable[cellType][typeId] = 0;
                }
            }
        }
        // Number of weapon frames found, one per weapon cell.
        Assets.slotsPerType[typeId] = (byte) count;

        // Type 2 uses its body box for all seven rows.
        if (typeId == 2) {
            for (int i = 1; i < 7; i++) {
                widthTable[i][typeId] = widthTable[0][typeId];
                heightTable[i][typeId] = heightTable[0][typeId];
                spawnXTable[i][typeId] = spawnXTable[0][typeId];
                spawnYTable[i][typeId] = spawnYTable[0][typeId];
            }
        }
    }

    /**
     * Loads one group of sprites, keyed by a setup id that is not the sprite index it fills: id 1
     * fills sprite 8 and id 12 fills sprite 0. Each branch creates the sprite and maps states to
     * its animations in stateSequences. It then fills the box tables, mostly through
     * loadFrameData.
     */
    public static void setupType(int typeId) {
        if (typeId == 0) {
            // First call: allocates every shared table that the later ids write into.
            stateSequences = new byte[18][39];
            for (int state = 0; state < 18; state++) {
                for (int sprType = 0; sprType < 39; sprType++) {
                    // -1 marks a state with no animation, so later branches only name the states a
                    // type animates. A -1 sequence makes update skip the animation and draw skip
                    // the unit.
                    stateSequences[state][sprType] = -1;
                }
            }

            barXTable = new int[20];
            barYTable = new int[20];
            barWidth = new int[20];
            barHeight = new int[20];
            spawnXTable = new int[7][39];
            spawnYTable = new int[7][39];
            widthTable = new int[7][39];
            heightTable = new int[7][39];
            badgeXTable = new int[8];
            badgeYTable = new int[8];
            reachYTable = new int[12];
            // Assets.load runs only after the tables exist.
            Assets.load();

            for (int i = 0; i < 20; i++) {
                // badgeXTable has only 8 entries, hence the i < 8 guard inside a loop that runs to
                // 20.
                if (i < 8)
                    badgeXTable[i] = -9999;
            }

            sprites = new Sprite[39];
            // draw picks a badge frame by level - 1.
            levelBadge = new Sprite(SpriteCache.createSprites(new int[] { 1376300, 1376301, 1376302, 1376303 }, false), false);
            selectionSprite = new Sprite(SpriteCache.createSprite(1572883, false), true);
            hasEvolutions = new boolean[39];
            chargeSteps = new int[8];
            return;
        }

        if (typeId == 1) {
            sprites[8] = new Sprite(SpriteCache.createSprites(new int[] { 1376258, 1376259, 1376260, 1376256, 1376257 }, false), true);
            // Maps states to animation indices of this sprite. States 7 and 8, the two ways of
            // dying, share index 3.
            stateSequences[0][8] = 0;
            stateSequences[3][8] = 1;
            stateSequences[4][8] = 2;
            stateSequences[7][8] = 3;
            stateSequences[8][8] = 3;
            stateSequences[6][8] = 4;
            sprites[8].setAnimation(0, -1, false);
            loadFrameData(sprites[8], 8);
            return;
        }

        if (typeId == 2) {
            // Sprite 9 loads one of two image sets, depending on whether the level index is below
            // the first entry of the second threshold list.
            if (TileMap.levelIndex < Assets.levelThresholds[1][0]) {
                sprites[9] = new Sprite(SpriteCache.createSprites(new int[] { 1376264, 1376265, 1376266, 1310720, 1376263 }, false), true);
            } else {
                sprites[9] = new Sprite(SpriteCache.createSprites(new int[] { 1376270, 1376272, 1376274, 1245209, 1376268 }, false), true);
            }

            stateSequences[0][9] = 0;
            stateSequences[3][9] = 1;
            stateSequences[4][9] = 2;
            stateSequences[7][9] = 3;
            stateSequences[8][9] = 3;
            stateSequences[6][9] = 4;
            sprites[9].setAnimation(0, -1, false);
            loadFrameData(sprites[9], 9);
            return;
        }

        if (typeId == 3) {
            sprites[10] = new Sprite(SpriteCache.createSprites(new int[] { 1245199, 1245201, 1245202, 1245200, 1245211, 1245198 }, false), true);
            stateSequences[0][10] = 0;
            stateSequences[3][10] = 1;
            stateSequences[4][10] = 2;
            stateSequences[5][10] = 3;
            stateSequences[7][10] = 4;
            stateSequences[8][10] = 4;
            stateSequences[6][10] = 5;
            sprites[10].setAnimation(0, 0, false);
            loadFrameData(sprites[10], 10);
            return;
        }

        if (typeId == 4) {
            sprites[11] = new Sprite(SpriteCache.createSprites(new int[] { 1376280, 1376283, 1376281, 1376284, 1376282, 1376279 }, false), true);
            stateSequences[0][11] = 0;
            stateSequences[3][11] = 4;
            stateSequences[4][11] = 1;
            stateSequences[7][11] = 5;
            stateSequences[8][11] = 5;
            // Type 11 reuses animation 1 for both state 4 and state 6.
            stateSequences[6][11] = 1;
            sprites[11].setAnimation(2, 0, false);
            loadFrameData(sprites[11], 11);
            return;
        }

        if (typeId == 5) {
            sprites[12] = new Sprite(SpriteCache.createSprites(new int[] { 1245205, 1310721, 1310722, 1245208, 1245204, 1245206, 1245207 }, false), true);
            stateSequences[0][12] = 0;
            stateSequences[3][12] = 1;
            stateSequences[4][12] = 2;
            stateSequences[7][12] = 3;
            stateSequences[8][12] = 3;
            stateSequences[6][12] = 4;
            stateSequences[1][12] = 5;
            stateSequences[2][12] = 6;
            sprites[12].setAnimation(0, -1, false);
            loadFrameData(sprites[12], 12);
            return;
        }

        if (typeId == 6) {
            sprites[13] = new Sprite(SpriteCache.createSprites(new int[] { 1310736, 1310738, 1310739, 1310740, 1245210, 1310731, 1310732, 1310735,
                    1310734, 1310733, 1310737 }, false), true);
            stateSequences[0][13] = 0;
            stateSequences[5][13] = 1;
            stateSequences[3][13] = 2;
            stateSequences[4][13] = 3;
            stateSequences[7][13] = 4;
            stateSequences[8][13] = 4;
            stateSequences[6][13] = 5;
            stateSequences[10][13] = 6;
            stateSequences[11][13] = 7;
            stateSequences[12][13] = 8;
            stateSequences[13][13] = 9;
            sprites[13].setAnimation(0, -1, false);
            loadFrameData(sprites[13], 13);
            return;
        }

        if (typeId == 7) {
            sprites[14] = new Sprite(SpriteCache.createSprites(new int[] { 1310723, 1310728, 1310727 }, false), true);
            stateSequences[0][14] = 0;
            // Type 14 plays the same animation while idle and while waiting.
            stateSequences[4][14] = 0;
            stateSequences[3][14] = 1;
            stateSequences[7][14] = 2;
            stateSequences[8][14] = 2;
            sprites[14].setAnimation(0, 0, false);
            loadFrameData(sprites[14], 14);
            return;
        }

        if (typeId == 8) {
            sprites[15] = new Sprite(SpriteCache.createSprites(new int[] { 1703943, 1703943, 1835012, 1835009 }, false), true);
            stateSequences[0][15] = 0;
            stateSequences[3][15] = 2;
            stateSequences[4][15] = 1;
            stateSequences[7][15] = 3;
            stateSequences[8][15] = 3;
            stateSequences[6][15] = 0;
            sprites[15].setAnimation(0, 0, false);
            loadFrameData(sprites[15], 15);
            return;
        }

        if (typeId == 9) { // boss of the current level
            // The boss id maps through the level index to one of sprite types 16 to 19. The shared
            // state entries come first, and each case then overrides or adds to them.
            int bossType = Assets.bossTypeForLevel(TileMap.levelIndex);
            stateSequences[0][bossType] = 0;
            stateSequences[3][bossType] = 5;
            stateSequences[4][bossType] = 3;
            stateSequences[7][bossType] = 4;
            stateSequences[6][bossType] = 3;
            stateSequences[8][bossType] = 4;
            switch (bossType) {
                case 16:
                    sprites[bossType] = new Sprite(SpriteCache.createSprites(new int[] { 1835008, -1, -1, 1114114, 1048629, 1114113, 1114112 }, false), true);
                    // State 17 is the extra dying animation that update plays before state 9 for
                    // towers.
                    stateSequences[17][bossType] = 6;
                    sprites[bossType].setAnimation(5, 0, false);
                    break;
                case 17:
                    sprites[bossType] = new Sprite(SpriteCache.createSprites(new int[] { 1179648, -1, -1, -1, 1114115, 1179651, 1179649, 1179650 }, false), true);
                    stateSequences[4][bossType] = 0;
                    stateSequences[6][bossType] = 0;
                    stateSequences[17][bossType] = -1;
                    sprites[bossType].setAnimation(0, 0, false);
                    break;
                case 18: {
                    sprites[bossType] = new Sprite(SpriteCache.createSprites(new int[] { 1703944, 1638400, 1769472, 1703947, 1835013, 1835014, 1703936,
                            1703936, 1835010 }, false), true);
                    stateSequences[1][bossType] = 1;
                    stateSequences[2][bossType] = 2;
                    stateSequences[6][bossType] = 0;
                    stateSequences[17][bossType] = 8;
                    sprites[bossType].setAnimation(2, 0, false);

                    // Horizontal step between consecutive walk frames
                    int frameCount;
                    // Each step is the change of cell 1's x between consecutive frames, stored in
                    // fixed point. If cell 1 sits at x 10 in frame 3 and at x 16 in frame 4, entry
                    // 4 is 6 << 15.
                    firstControlPoint = new int[frameCount = sprites[bossType].getFrameCount()];
                    for (int i = 1; i < frameCount; i++) {
                        sprites[bossType].setFrame(i);
                        Cell cell;
                        if ((cell = sprites[bossType].getCell(1)) != null)
                            firstControlPoint[i] = cell.x;
                        else
                            firstControlPoint[i] = firstControlPoint[i - 1] >> 15;

                        sprites[bossType].setFrame(i - 1);
                        Cell previous;
                        if ((previous = sprites[bossType].getCell(1)) != null)
                            firstControlPoint[i] -= previous.x;
                        else
                            firstControlPoint[i] = firstControlPoint[i - 1] >> 15;

                        firstControlPoint[i] <<= 15;
                    }
                    // Frame 0 has no previous frame, so its step is zero.
                    firstControlPoint[0] = 0;
                    // Returning to animation 0 leaves the shared sprite on its idle sequence after
                    // the measurement.
                    sprites[bossType].setAnimation(0, 0, false);
                    break;
                }
                case 19:
                    sprites[bossType] = new Sprite(SpriteCache.createSprites(new int[] { 1179655, -1, -1, 1245184, 1179654, 1179656 }, false), true);
                    stateSequences[17][bossType] = -1;
                    sprites[bossType].setAnimation(0, 0, false);
                    break;
                default:
                    break;
            }

            // State 9 reuses the state 17 entry, so bosses with -1 there show no animation in
            // state 9.
            stateSequences[9][bossType] = stateSequences[17][bossType];
            loadFrameData(sprites[bossType], bossType);
            return;
        }

        // Sprite 0 reads its cells directly instead of through loadFrameData. Badge cells are
        // taken, bar cells skipped, and every other cell becomes a box row centred in a 48 px
        // cell.
        if (typeId == 12) {
            sprites[0] = new Sprite(SpriteCache.createSprites(new int[] { 1572877, 1572873, 1900548, 1572874, 1572875, 1572876 }, false), false);
            sprites[0].setAnimation(3, 0, false);
            hasEvolutions[0] = true;
            stateSequences[0][0] = 1;
            stateSequences[7][0] = 0;
            stateSequences[8][0] = 0;

            Cell[] cells = sprites[0].getCells();
            int length = cells.length;
            for (int c = 0; c < length; c++) {
                int cellType;
                if ((cellType = cells[c].type) == 4) {
                    badgeXTable[0] = cells[c].x;
                    badgeYTable[0] = cells[c].y;
                } else if (cellType != 5) {
                    widthTable[cellType][0] = cells[c].width << 15;
                    heightTable[cellType][0] = cells[c].height << 15;
                    spawnXTable[cellType][0] = 1572864 - widthTable[cellType][0] >> 1;
                    spawnYTable[cellType][0] = cells[c].y << 15;
                }
            }

            // Box 2 copies box 0's width, so the centring term is zero and box 2 starts at box 0's
            // x; only its height differs.
            widthTable[2][0] = widthTable[0][0];
            heightTable[2][0] = 353894;
            spawnXTable[2][0] = spawnXTable[0][0] + (widthTable[0][0] - widthTable[2][0] >> 1);
            spawnYTable[2][0] = spawnYTable[0][0];
            return;
        }

        if (typeId == 13) {
            sprites[5] = new Sprite(SpriteCache.createSprites(new int[] { 1441840, 1507329, 1507328 }, false), false);
            stateSequences[0][5] = 0;
            stateSequences[3][5] = 1;
            stateSequences[7][5] = 2;
            stateSequences[8][5] = 2;
            sprites[5].setAnimation(1, 0, false);
            loadFrameData(sprites[5], 5);
            return;
        }

        if (typeId == 14) {
            sprites[1] = new Sprite(SpriteCache.createSprites(new int[] { 1507336, 1507343, 1507342 }, false), false);
            stateSequences[0][1] = 0;
            stateSequences[3][1] = 1;
            stateSequences[7][1] = 2;
            stateSequences[8][1] = 2;
            sprites[1].setAnimation(1, 0, false);
            loadFrameData(sprites[1], 1);
            return;
        }

        if (typeId == 15) {
            // Every state defaults to animation 5, and state 7 then becomes 0. Type 2 is in
            // hasEvolutions, so the level is added on top.
            for (int i = 0; i < 18; i++) {
                stateSequences[i][2] = 5;
            }
            sprites[2] = new Sprite(SpriteCache.createSprites(new int[] { 1507347, 1507345, 1900550, 1507349, 1507351, 1507346, 1507344, 1703946,
                    1507348, 1507350 }, false), false);
            sprites[2].setAnimation(5, 0, false);
            hasEvolutions[2] = true;
            stateSequences[7][2] = 0;
            sprites[2].setAnimation(5, 0, false);
            loadFrameData(sprites[2], 2);
            return;
        }

        if (typeId == 16) {
            sprites[3] = new Sprite(SpriteCache.createSprites(new int[] { 1900544, 1835018, 1900546 }, false), false);
            stateSequences[0][3] = 0;
            stateSequences[3][3] = 1;
            stateSequences[7][3] = 2;
            stateSequences[8][3] = 2;
            sprites[3].setAnimation(1, 0, false);
            loadFrameData(sprites[3], 3);
            return;
        }

        if (typeId == 19) {
            sprites[4] = new Sprite(SpriteCache.createSprites(new int[] { 1572864, 1572872, 1572871 }, false), false);
            stateSequences[0][4] = 0;
            stateSequences[3][4] = 1;
            stateSequences[7][4] = 2;
            stateSequences[8][4] = 2;
            sprites[4].setAnimation(0, 0, false);
            loadFrameData(sprites[4], 4);
            return;
        }

        if (typeId == 20) {
            sprites[6] = new Sprite(SpriteCache.createSprite(1441816, false), false);
            stateSequences[0][6] = 0;
            sprites[6].setAnimation(0, 0, false);
            loadFrameData(sprites[6], 6);
            return;
        }

        if (typeId == 21) {
            sprites[7] = new Sprite(SpriteCache.createSprites(new int[] { 1441837, 1441839, 1441838 }, false), false);
            stateSequences[0][7] = 0;
            stateSequences[3][7] = 1;
            stateSequences[7][7] = 2;
            stateSequences[8][7] = 2;
            sprites[7].setAnimation(0, 0, false);
            loadFrameData(sprites[7], 7);
            return;
        }

        if (typeId == 22) {
            sprites[22] = new Sprite(SpriteCache.createSprites(new int[] { 1507330, 1507331, 1507332, 1507333, 1507334, 1507335 }, false), false);
            hasEvolutions[22] = true;
            sprites[22].setAnimation(1, 0, false);
            Cell cell;
            // One cell gives the same box for all seven rows; without cell 0 the rows keep their
            // previous values.
            if ((cell = sprites[22].getCell(0)) != null) {
                for (int i = 0; i < 7; i++) {
                    widthTable[i][22] = cell.width << 15;
                    heightTable[i][22] = cell.height << 15;
                    spawnXTable[i][22] = 1572864 - widthTable[i][22] >> 1;
                    spawnYTable[i][22] = cell.y << 15;
                }
            }

            for (int i = 0; i < 18; i++) {
                // Only the dying state 7 uses animation 0; every other state uses 1.
                stateSequences[i][22] = (i == 7) ? (byte) 0 : (byte) 1;
            }
            return;
        }

        if (typeId == 23) {
            sprites[21] = new Sprite(SpriteCache.createSprites(new int[] { 1703942, 1835016, 1900547, 1900551, 1703937, 1572887 }, false), false);
            hasEvolutions[21] = true;
            sprites[21].setAnimation(1, 0, false);
            for (int i = 0; i < 18; i++) {
                stateSequences[i][21] = (i == 7) ? (byte) 0 : (byte) 1;
            }

            Cell cell;
            if ((cell = sprites[21].getCell(0)) != null) {
                for (int i = 0; i < 7; i++) {
                    widthTable[i][21] = cell.width << 15;
                    heightTable[i][21] = cell.height << 15;
                    // Type 21 boxes start at the unit's x instead of being centred.
                    spawnXTable[i][21] = 0;
                    spawnYTable[i][21] = cell.y << 15;
                }
            }
            return;
        }

        if (typeId == 25) {
            sprites[25] = new Sprite(SpriteCache.createSprites(new int[] { 1572865, 1572866, 1572867, 1572868, 1572869, 1572870 }, false), false);
            hasEvolutions[25] = true;
            sprites[25].setAnimation(1, 0, false);

            // getCell(0) is used without a null check, so this sprite must have that cell.
            Cell cell = sprites[25].getCell(0);
            for (int i = 0; i < 7; i++) {
                if (i == 0) {
                    widthTable[i][25] = cell.width << 15;
                    heightTable[i][25] = 0;
                    // Reads box 2 of sprite type 4, which setup id 19 fills. Id 19 must therefore
                    // be set up before id 25 for the offset to be nonzero.
                    spawnXTable[i][25] = -(widthTable[2][4] >> 1);
                } else {
                    widthTable[i][25] = widthTable[0][25];
                    heightTable[i][25] = 0;
                    spawnXTable[i][25] = 0;
                }

                spawnYTable[i][25] = 0;
            }

            // Every state uses animation 0.
            for (int i = 0; i < 18; i++) {
                stateSequences[i][25] = 0;
            }
            return;
        }

        if (typeId == 26) {
            setupSimple(23, new int[] { 1245196, 1245197 });
            return;
        }

        if (typeId == 28) {
            setupSimple(24, new int[] { 1376277, 1376278 });
            return;
        }

        if (typeId == 30) {
            setupSimple(26, new int[] { 1310729, 1310730 });
            return;
        }

        if (typeId == 31) {
            setupSimple(27, new int[] { 1310725, 1310726 });
            return;
        }

        if (typeId == 33) {
            setupSimple(28, new int[] { 1835017, 1703948 });
            return;
        }

        if (typeId == 34) {
            sprites[34] = new Sprite(SpriteCache.createSprite(1048627, false), false);
            // Types 34 and 35 animate only in state 7; their box sizes are written later by setup
            // id 36.
            for (int i = 0; i < 18; i++) {
                stateSequences[i][34] = (byte) ((i == 7) ? 0 : -1);
            }
            return;
        }

        if (typeId == 35) {
            sprites[35] = new Sprite(SpriteCache.createSprites(new int[] { 1048627, 1441817, 1441818, 1441819, 1441820, 1441821 }, false), false);
            for (int i = 0; i < 18; i++) {
                stateSequences[i][35] = (byte) ((i == 7) ? 0 : -1);
            }
            return;
        }

        // Besides sprites 31 and 37, this id writes fixed boxes for types 20, 32, 33, 34, 35 and
        // 38.
        if (typeId == 36) {
            sprites[31] = new Sprite(SpriteCache.createSprites(new int[] { 1507337, 1507338, 1507339, 1507340, 1507341 }, false), false);
            sprites[31].setAnimation(0, 0, false);
            hasEvolutions[31] = true;

            Cell cell = sprites[31].getCell(0);
            for (int i = 0; i < 7; i++) {
                widthTable[i][31] = cell.width << 15;
                spawnXTable[i][31] = 1572864 - widthTable[i][31] >> 1;

                // Only the body row has height; the other rows have zero height.
                if (i == 0)
                    heightTable[i][31] = cell.height << 15;
                else
                    heightTable[i][31] = 0;

                spawnYTable[i][31] = 0;
            }

            sprites[37] = new Sprite(SpriteCache.createSprite(1703941, false), false);
            Cell cell2 = sprites[37].getCell(0);
            for (int i = 0; i < 7; i++) {
                widthTable[i][37] = cell2.width << 15;
                spawnXTable[i][37] = 1572864 - widthTable[i][37] >> 1;

                if (i == 0)
                    heightTable[i][37] = cell2.height << 15;
                else
                    heightTable[i][37] = 0;

                spawnYTable[i][37] = 0;
            }

            for (int i = 0; i < 18; i++)
                stateSequences[i][37] = 0;

            for (int i = 0; i < 7; i++) {
                // Type 20 gets a square box whose vertical centre sits at 589824, which is 18 px
                // in fixed point.
                widthTable[i][20] = 314572;
                heightTable[i][20] = widthTable[i][20];
                spawnXTable[i][20] = 0;
                spawnYTable[i][20] = 589824 - heightTable[i][20] / 2;
            }

            // A 36 px wide box centred in a 36 px width, so the offset is zero.
            int cellWidth = 1179648;
            widthTable[1][32] = 1179648;
            heightTable[1][32] = 1179648;
            spawnXTable[1][32] = cellWidth - widthTable[1][32] >> 1;
            spawnYTable[1][32] = 0;

            widthTable[1][33] = 1179648;
            // 3538944 is three 36 px rows.
            heightTable[1][33] = 3538944;
            spawnXTable[1][33] = 0;
            spawnYTable[1][33] = 0;

            // acquire copies row 1 of these tables into a new unit's stats[10] and stats[11], so
            // effects of types 34 and 35 start one cell wide.
            widthTable[1][34] = 1572864;

            widthTable[1][35] = 1572864;
            heightTable[1][35] = 1179648;

            // Type 38 spans the whole map: columns times 48 px wide, one row tall.
            widthTable[0][38] = TileMap.columns * 1572864;
            heightTable[0][38] = 1179648;
            return;
        }

        if (typeId == 37) {
            sprites[29] = new Sprite(SpriteCache.createSprites(new int[] { 1703945, 1835011 }, false), false);
            sprites[29].setAnimation(1, 0, false);

            Cell cell = sprites[29].getCell(0);
            for (int i = 0; i < 7; i++) {
                if (i == 0) {
                    widthTable[i][29] = cell.width << 15;
                    heightTable[i][29] = 0;
                    // Like id 25, this depends on box 2 of sprite type 4 from setup id 19.
                    spawnXTable[i][29] = -(widthTable[2][4] >> 1);
                } else {
                    widthTable[i][29] = widthTable[0][29];
                    heightTable[i][29] = 0;
                    spawnXTable[i][29] = 0;
                }

                spawnYTable[i][29] = 0;
            }

            for (int i = 0; i < 18; i++) {
                stateSequences[i][29] = 1;
            }
            return;
        }

        if (typeId == 38) {
            setupSimple(30, new int[] { 1179652, 1179653 });
        }
    }

    /**
     * Loads a two-frame sprite whose bounds come from its cell 2.
     */
    private static void setupSimple(int spriteType, int[] ids) {
        // The sprite starts on animation 1, the one every state except 7 uses.
        sprites[spriteType] = new Sprite(SpriteCache.createSprites(ids, false), false);
        sprites[spriteType].setAnimation(1, 0, false);
        for (int i = 0; i < 18; i++) {
            stateSequences[i][spriteType] = (i == 7) ? (byte) 0 : (byte) 1;
        }

        Cell cell;
        // Cell 2 supplies one box for all seven rows, at the cell's own x; without that cell the
        // rows keep their previous values.
        if ((cell = sprites[spriteType].getCell(2)) != null) {
            for (int i = 0; i < 7; i++) {
                widthTable[i][spriteType] = cell.width << 15;
                heightTable[i][spriteType] = cell.height << 15;
                spawnXTable[i][spriteType] = cell.x << 15;
                spawnYTable[i][spriteType] = cell.y << 15;
            }
        }
    }

    /**
     * Releases every shared sprite and drops all per-type tables. After this, setupType(0) must
     * run again before any unit is set up, acquired or drawn.
     */
    public static void disposeAll() {
        stateSequences = null;
        levelBadge.release();
        levelBadge = null;
        badgeXTable = null;
        badgeYTable = null;
        selectionSprite.release();
        selectionSprite = null;
        for (int i = 0; i < 39; ++i) {
            if (sprites[i] != null) {
                sprites[i].release();
            }
        }

        sprites = null;
        spawnXTable = null;
        spawnYTable = null;
        widthTable = null;
        heightTable = null;
        barXTable = null;
        barYTable = null;
        barWidth = null;
        barHeight = null;
        reachYTable = null;
        Assets.unload();
        hasEvolutions = null;
        chargeSteps = null;
        firstControlPoint = null;
    }

    /**
     * Creates the pool and its free list and sets chargeSteps for the current level. chargeSteps
     * must already have been allocated by setupType(0).
     */
    public static void initPool() {
        pool = new Unit[150];

        for (int i = 0; i < 150; i++) {
            pool[i] = new Unit(i);
        }

        for (int i = 0; i < 8; i++) {
            int length = Assets.levelThresholds[i].length;
            int value;
            // Stops at the first threshold not below the level index. With thresholds 3, 7 and 12
            // and level index 7 it stops at 1, and the equal entry raises the step to 2; at level
            // index 5 it also stops at 1 but gives 1. So the step counts the thresholds at or
            // below the level index.
            for (value = 0; value < length && Assets.levelThresholds[i][value] < TileMap.levelIndex; value++) {
            }

            if (value < length && Assets.levelThresholds[i][value] == TileMap.levelIndex)
                chargeSteps[i] = value + 1;
            else
                chargeSteps[i] = value;
        }

        // linkPool also resets every unit and the wave state.
        linkPool();
    }

    /**
     * With freeHead null, acquire returns null until initPool runs again.
     */
    public static void shutdownPool() {
        pool = null;
        freeHead = null;
        resetWave();
    }

    /**
     * Rebuilds the free list in index order over all 150 units, resetting each one whether or not
     * it was in use. Per-lane lists that still hold units are not changed here.
     */
    public static void linkPool() {
        for (int i = 0; i < 150; ++i) {
            if (i == 149) {
                pool[i].nextFree = null;
            } else {
                pool[i].nextFree = pool[i + 1];
            }

            pool[i].reset();
        }

        // The next acquire hands out pool[0].
        freeHead = pool[0];
        paused = false;
        auraActive = false;
        resetWave();
    }

    /**
     * Takes the head of the free list and prepares it as a unit of the given type and path: stats
     * from Assets, level, boxes and, for units on paths 0 to 2, an attached AoE projectile. It
     * then registers the unit with SpriteManager. Returns null when the pool is exhausted.
     */
    public static Unit acquire(int typeId, int pathType, int snapX, int snapY) {
        Unit unit = null;

        if (freeHead != null) {
            unit = freeHead;
            freeHead = unit.nextFree;
            unit.nextFree = null;
            unit.pooled = false;
            unit.active = true;
            // A fresh unit cannot be crushed by a tower until this has counted down below zero, so
            // it is safe for its first 750 ms.
            unit.cooldown = 750;

            // reset sets level to 0 on every release and in linkPool, so a unit taken from the
            // free list goes through this branch.
            if (unit.level == 0) {
                for (int i = 0; i < 22; i++) {
                    // Clears all 22 stats and the 7 live stats, then presets stats[10] and
                    // stats[11] to the type's hit box size.
                    unit.stats[i] = 0;

                    if (i < 7)
                        unit.currentStats[i] = 0;
                    else if (i == 10)
                        unit.stats[i] = widthTable[1][typeId];
                    else if (i == 11)
                        unit.stats[i] = heightTable[1][typeId];
                }
            }

            unit.typeId = typeId;
            unit.pathType = pathType;

            // Only types up to 30 read stats from Assets. On path 2 the level-0 entry is applied
            // as absolute values, then the upgrade level's entry as percentage increases: health
            // 100 from level 0 and an entry of 20 at level 2 gives 120.
            if (typeId <= 30) {
                if (pathType == 2) {
                    unit.applyStats(Assets.getStats(typeId, 0));
                    unit.level = GameScreen.getUpgradeLevel(unit.typeId);
                } else if (unit.typeId >= 8 && unit.typeId <= 15) {
                    // Types 8 to 15 start at their chargeSteps level. The base entry is applied
                    // first only when that level is above 0, so the later entry acts as a
                    // percentage on it.
                    unit.level = chargeSteps[unit.typeId - 8];

                    if (unit.level > 0)
                        unit.applyStats(Assets.getStats(typeId, 0));
                }

                // At level 0 this sets absolute values; otherwise it scales the stats already set.
                unit.applyStats(Assets.getStats(typeId, unit.level));
            }

            if (pathType == 4) {
                unit.level = GameScreen.getUpgradeLevel(unit.typeId);
            }

            // -1 keeps the charge countdown in update off until a charged hit sets it.
            unit.currentStats[1] = -1;
            unit.dirty = false;
            unit.moveMode = 0;
            unit.verticalAccel = 0;
            unit.verticalSpeed = 0;

            Assets.applyTypeInfo(unit, snapX, snapY);

            unit.attachedUnit = null;

            // Paths other than 0, 1 and 2 start with a 1 px lift (32768 is 1 << 15).
            if (unit.pathType != 0 && unit.pathType != 1 && unit.pathType != 2) {
                unit.heightOffset = 32768;
            } else {
                // Slots are visited from the last down, and each AoE slot replaces the projectile
                // spawned for the one before it. Only the lowest-numbered AoE slot keeps its
                // projectile.
                for (int i = Assets.countSlots(unit.typeId) - 1; i > -1; i--) {
                    if (Assets.isAoe(unit.stats[8 + i * 5])) {
                        if (unit.attachedUnit != null) {
                            SpriteManager.removeSprite(unit.attachedUnit);
                            release(unit.attachedUnit);
                            unit.attachedUnit = null;
                        }

                        unit.attachedUnit = unit.spawnProjectile(Assets.slotStart[unit.typeId][i]);
                        // spawnProjectile switches the unit to attack state 3, so it is put back
                        // to state 0 here.
                        unit.setState(0);
                        unit.currentStats[3] = 1000;
                    }
                }
            }

            // Non-AoE types start waiting, which is what lets draw show them; AoE types show only
            // while attacking.
            unit.waiting = !Assets.isAoe(unit.typeId);
            unit.hitFlashTimer = 0;
            unit.screenY = -1;
            unit.timer = -1;

            // release does not unlink a unit from SpriteManager's lists, so callers call
            // SpriteManager.removeSprite before release.
            SpriteManager.addToCell(unit);
        }

        return unit;
    }

    /**
     * Returns a unit to the free list. null and already pooled units are ignored, so releasing
     * twice cannot link a unit in twice.
     */
    public static void release(Unit unit) {
        if (unit == null) {
            return;
        }

        // Freeing a type 6 unit drops every tickSlot driver.
        if (unit.typeId == 6)
            units = null;

        if (!unit.pooled) {
            unit.reset();
            unit.nextFree = freeHead;
            freeHead = unit;
        }
    }

    /**
     * Returns {start, size} of box a on one axis in fixed point; axis 0 is x and any other value
     * is y. Box 1 uses the unit's own hit box size from stats[10] and stats[11] rather than the
     * table.
     */
    private static int[] getBounds(int axis, Unit self, int a) {
        final int[] bounds = new int[2];

        if (axis == 0) { // horizontal
            int from = self.pointX(a);
            int size = widthTable[a][self.typeId];

            // The hit box is centred in the table width: a 48 px table box with stats[10] at 24 px
            // starts 12 px further right.
            if (a == 1) {
                size = self.stats[10];
                from += widthTable[1][self.typeId] - size >> 1;
            }

            bounds[0] = from;
            bounds[1] = size;
        } else {
            int from = self.pointY(a);
            int size = heightTable[a][self.typeId];

            // Weapon frames 2 to 5 take their height from the slot's reach, stats[9 + 5 * slot]. A
            // unit with speed 0 or less aligns that reach to the bottom of the frame.
            if (a >= 2 && a <= 5) {
                int slotType = Assets.getSlotType(self.typeId, a - 2) * 5;
                size = self.stats[9 + slotType];

                if (self.stats[2] <= 0)
                    from += heightTable[a][self.typeId] - size;
            } else if (a == 1) {
                // For a stationary non-AoE unit the hit box is centred vertically in the table
                // box.
                size = self.stats[11];

                if (!Assets.isAoe(self.typeId) && self.stats[2] <= 0)
                    from += heightTable[1][self.typeId] - size >> 1;
            }

            bounds[0] = from;
            bounds[1] = size;
        }

        return bounds;
    }

    // Compares the horizontal extents only; the first argument is not used
    private static boolean overlapsLane(int orientation, Unit self, Unit other, int a) {
        final int[] boundsSelf = getBounds(0, self, a);
        final int[] boundsOther = getBounds(0, other, a);

        int from1 = boundsSelf[0];
        int to1 = boundsSelf[1];
        int from2 = boundsOther[0];
        int to2 = boundsOther[1];
        // Touching edges count as overlap, as in rectsOverlap.
        return (from2 + to2) >= from1 && from2 <= (from1 + to1);
    }

    /**
     * Inclusive test on both axes, so rectangles that share only an edge overlap: x1 0 with width
     * 10 overlaps x2 10.
     */
    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return ((y2 + h2) >= y1 && y2 <= (y1 + h1) && ((x2 + w2) >= x1 && x2 <= (x1 + w1)));
    }

    /**
     * Compares the two body boxes, box 0 of each.
     */
    public static boolean overlaps(Unit one, Unit two, int type) {
        return overlapsBox(one, 0, two, 0);
    }

    /**
     * Tests box a of one unit against box b of the other, building both rectangles through
     * getBounds.
     */
    private static boolean overlapsBox(Unit one, int a, Unit two, int b) {
        final int[] boundsOneX = getBounds(0, one, a);
        final int[] boundsOneY = getBounds(1, one, a);
        final int[] boundsTwoX = getBounds(0, two, b);
        final int[] boundsTwoY = getBounds(1, two, b);

        return rectsOverlap(
                boundsOneX[0], boundsOneY[0],
                boundsOneX[1], boundsOneY[1],
                boundsTwoX[0], boundsTwoY[0],
                boundsTwoX[1], boundsTwoY[1]);
    }

    /**
     * Advances the two shared overlay sprites once per frame, not once per unit.
     */
    public static void updateTimers(int deltaMillis) {
        levelBadge.setTime(deltaMillis);
        selectionSprite.setTime(deltaMillis);
    }

    /**
     * The arrays are allocated once per pooled unit and reused by every acquire.
     */
    private Unit(int index) {
        this.index = index;
        this.flags = new boolean[7];
        this.stats = new int[22];
        this.currentStats = new int[7];
        this.actions = new byte[2];
        this.ammo = new int[4];
        this.candidates = new int[4];
        reset();
    }

    /**
     * Marks the unit free and inactive; level 0 is what makes the next acquire clear its stats.
     */
    private void reset()
    {
        level = 0;
        active = false;
        pooled = true;
        transition = false;
        transitionTimer = 2500;
        liftOffset = 0;
        coinBonusTaken = false;
    }

    /**
     * Switches the unit to newState in three steps. First the exit step of the old state runs,
     * then movement and weapon flags are updated. Last comes the entry step of the new state,
     * which picks baseSequence and resets stateTimer, and may release the unit (state 9) or change
     * other units (a dying tower).
     */
    public final void setState(int newState)
    {
        // An already inactive unit cannot enter dying state 7 again; other transitions are allowed
        // from any state.
        if (newState == 7 && !this.isActive()) {
            return;
        }

        final int slotCount = Assets.weaponCount(this.typeId);

        // Leaving the previous state
        switch (this.state) {
            // Leaving attack refills the magazine of every slot whose first frame uses attack type
            // 1; re-entering attack keeps the ammo. This applies only to sprite types below 20.
            case 3: {
                if (newState != 3 && this.typeId < 20) {
                    for (int i = Assets.countSlots(this.typeId) - 1; i > -1; i--) {
                        byte start;
                        if ((start = Assets.slotStart[this.typeId][i]) > -1
                                && Assets.getAttackType(this.typeId, start) == 1)
                            ammo[i] = Assets.getAmmoCount(this.typeId, i);
                    }
                }
                break;
            }
            case 5: {
                // Leaving stop state 5 re-enables every weapon slot.
                for (int i = 0; i < slotCount; i++) {
                    flags[i + 2] = true;
                }
                break;
            }
            case 13: {
                // Leaving landing state 13 restores ground speed and turns every flag back on.
                this.verticalSpeed = 0;
                this.verticalAccel = 0;
                this.currentStats[2] = this.stats[2];
                this.attackDone = true;

                for (int i = 0; i < 7; i++) {
                    this.flags[i] = true;
                }
                break;
            }
            default:
                break;
        }

        // oldState lets the entry steps tell a real change from re-entering the same state.
        int oldState = this.state;
        this.state = newState;

        // dirty is recomputed only for types with an attack or move mode; other types keep their
        // value.
        if (Assets.hasAttackMode(typeId)) {
            dirty = (this.state == 0 || this.state == 3);
        } else if (Assets.hasMoveMode(typeId)) {
            dirty = (this.state == 0);
        }

        // Any move the new state does not allow is cancelled at once.
        if (!dirty && this.moveState != this.idleState) {
            this.moveState = this.idleState;
            this.moveMode = 0;
        }

        // In action mode 2 the weapons fire only while attacking.
        if (actions[0] == 2) {
            for (int i = 0; i < slotCount; i++) {
                flags[i + 2] = (this.state == 3);
            }
        }

        switch (this.state) {
            case 0: {
                int stateType = this.state;

                // A moving non-tower picks its walk animation from state row 1 or 2 by direction.
                if (!Assets.isTower(typeId) && this.moveState != idleState) {
                    if (this.moveMode == 1)
                        stateType = 1;
                    else if (this.moveMode == 2)
                        stateType = 2;
                }

                this.baseSequence = stateSequences[stateType][this.typeId];
                if (hasEvolutions[this.typeId])
                    this.baseSequence += level;

                // A speed of zero makes the unit stationary in state 0.
                this.movable = stats[2] != 0;

                // A tower coming back to state 0 with spawnPending plans its next pause at 4000 ms
                // plus Rng.next(4000). While standing still it may also start a sideways move.
                if (Assets.isTower(typeId) && oldState != 0 && spawnPending) {
                    spawnTimer = 4000 + Rng.next(4000);

                    if (moveMode == 0) {
                        int limitY = TileGrid.toPixelY(TileMap.rows - 3 - 2) << 15;
                        int baseY;

                        // Once the tower's bottom reaches row rows - 5, it stops planning moves
                        // for good.
                        if ((baseY = pointY(0)) + heightTable[0][typeId] >= limitY) {
                            spawnPending = false;
                            return;
                        }

                        int cellX;
                        // A side is open only if the column under the body centre has a column on
                        // that side within offsetX to maxX.
                        boolean leftFit = (cellX = SpriteManager.toColumn(pointX(0) + (widthTable[0][typeId] >> 1))) > TileMap.offsetX;
                        boolean rightFit = cellX < TileMap.maxX;

                        int upperY = TileGrid.toPixelY(6) << 15;

                        int[] goalY = new int[2];
                        int[] neededHp = new int[2];

                        // Two bands at rows 6 and 8 that need 60% and 20% of max health: with 1000
                        // max health, 600 and 200.
                        for (int i = 0; i < 2; i++) {
                            goalY[i] = TileGrid.toPixelY(6 + (i << 1)) << 15;
                            neededHp[i] = this.stats[0] * (100 - (i + 1) * 40) / 100;
                        }

                        int bottomY;
                        // Planning starts only once the body bottom is at or below row 6.
                        if ((bottomY = baseY + heightTable[0][typeId]) >= upperY) {
                            int i;
                            // The loop runs at most once, so i is 1 when the bottom is past row 8
                            // and 0 otherwise.
                            for (i = 0; i < 1 && bottomY > goalY[i + 1]; i++) {
                            }

                            // Entering a deeper band grants 1 + Rng.next(3) moves. Each later plan
                            // in the same band uses one, and moves stop once laneTimer drops below
                            // zero.
                            if (i > tier) {
                                tier = i;
                                laneTimer = 1 + Rng.next(3);
                            } else {
                                laneTimer--;
                            }

                            if (i != 2 && currentStats[0] >= neededHp[i] && laneTimer >= 0) {
                                int movementTarget;

                                // Even chance of left or right, switching to the other side when
                                // the chosen one is closed.
                                if ((movementTarget = Rng.next(100) < 50 ? 1 : 2) == 1 && !leftFit)
                                    movementTarget = 2;
                                else if (movementTarget == 2 && !rightFit)
                                    movementTarget = 1;

                                boolean canUp = baseY > upperY;
                                // Type 18 moves two 48 px cells per move; other towers move one.
                                int stepMul = typeId == 18 ? 2 : 1;

                                if (movementTarget == 3 && canUp) {
                                    moveMode = 3;
                                    targetX = posY - 1179648;
                                    moveState = Assets.stateUp;
                                } else if (movementTarget == 1 && leftFit) {
                                    targetX = posX - stepMul * 1572864;
                                    moveState = Assets.stateLeft;
                                    moveMode = 1;
                                } else if (movementTarget == 2 && rightFit) {
                                    targetX = posX + stepMul * 1572864;
                                    int rightEdge = TileGrid.toPixelX(TileMap.maxX + 1) << 15;
                                    // A right move is clamped so the body ends at the right map
                                    // edge.
                                    if (targetX >= rightEdge) {
                                        targetX = rightEdge - widthTable[0][typeId];
                                    }
                                    moveState = Assets.stateRight;
                                    moveMode = 2;
                                }

                                // Type 18 walks by playing its walk animation while update
                                // advances posX by firstControlPoint steps. Its move is therefore
                                // neither dirty nor movable.
                                if (typeId == 18) {
                                    int start = -1;
                                    if (moveMode == 1)
                                        start = 1;
                                    else if (moveMode == 2)
                                        start = 2;

                                    if (start != -1) {
                                        baseSequence = stateSequences[start][typeId];
                                        stateTimer = 0;
                                        movable = false;
                                        spawnPending = false;
                                        dirty = false;
                                        return;
                                    }

                                    movable = true;
                                    spawnPending = true;
                                    return;
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 3: {
                // Re-entering attack keeps stateTimer, so the running attack animation continues.
                if (oldState != this.state)
                    stateTimer = 0;

                // A state without an attack animation keeps the previous sequence.
                if (stateSequences[this.state][this.typeId] != -1)
                    this.baseSequence = stateSequences[this.state][this.typeId];

                // An attacking tower stands still.
                if (Assets.isTower(this.typeId)) {
                    movable = false;
                    AppUtil.refresh();
                }
                break;
            }
            case 4: {
                stateTimer = 0;
                baseSequence = stateSequences[this.state][this.typeId];

                if (Assets.isTower(typeId)) {
                    movable = false;

                    // When type 18 enters state 4 without spawnPending, it jumps to targetX, the
                    // end of its walk.
                    if (typeId == 18 && !spawnPending) {
                        spawnPending = true;
                        posX = targetX;
                    }
                }
                break;
            }
            case 5: {
                movable = false;
                baseSequence = stateSequences[this.state][this.typeId];

                // State 5 disables every weapon until the state is left.
                for (int i = 0; i < slotCount; i++) {
                    flags[i + 2] = false;
                }

                stateTimer = 0;
                break;
            }
            case 6: {
                // Only types with a hit reaction animation stop for it; others keep moving.
                if (stateSequences[state][typeId] > -1) {
                    movable = false;
                    baseSequence = stateSequences[this.state][this.typeId];
                    stateTimer = 0;
                }
                break;
            }
            case 7:
            case 8: {
                // Type 35 keeps the baseSequence it chose in update.
                if (typeId != 35)
                    baseSequence = stateSequences[this.state][this.typeId];

                movable = false;

                // A dying unit stops colliding, attacking and firing.
                for (int i = 0; i < 7; i++)
                    flags[i] = false;

                stateTimer = 0;

                // Type 2 uses its level as the dying animation.
                if (typeId == 2) {
                    baseSequence = level;
                } else if (typeId != 7 && Assets.usesLink(typeId) && attachedUnit != null) {
                    // Releases the linked projectile of link types; release ignores one already in
                    // the pool.
                    SpriteManager.removeSprite(attachedUnit);
                    release(attachedUnit);
                }

                hitFlashTimer = 0;

                // Lets TileGrid count the death of units on paths 0 and 1.
                if (pathType == 0 || pathType == 1) {
                    TileGrid.handleEvent(1, this);
                }

                if (Assets.isTower(typeId)) {
                    // A dying tower takes every other active unit down with it
                    for (int area = 0; area < SpriteManager.cellCount; area++) {
                        // next is read before a unit's state changes, so the walk does not depend
                        // on that unit's links afterwards.
                        Unit next;
                        for (Unit base = SpriteManager.cellTails[0][area]; base != null; base = next) {
                            next = base.prevInLane;
                            if (base.isActive()) {
                                base.setState(7);
                            }
                        }
                    }

                    Unit next;
                    // Group 1 has a single list at cell 0; towers in it are spared.
                    for (Unit unit = SpriteManager.cellTails[1][0]; unit != null; unit = next) {
                        next = unit.prevInLane;
                        if (unit.isActive() && !Assets.isTower(unit.typeId)) {
                            unit.setState(7);
                        }
                    }
                }
                break;
            }
            // State 9 ends a unit: it is unlinked and released. Exceptions are towers on paths
            // other than 3 and 4, and type 6 on path 2, which are not released here.
            case 9: {
                stateTimer = 0;
                baseSequence = stateSequences[this.state][this.typeId];

                if (pathType == 0 || pathType == 1) {
                    TileGrid.handleEvent(2, this);
                    WaveManager.handleEvent(0);
                }

                if (pathType != 3 && pathType != 4) {
                    if (pathType == 2) {
                        if (typeId != 6) {
                            int tile = TileGrid.tileIndex(posX, posY);

                            // Frees the board tile only if the tile still records this unit as its
                            // occupant.
                            if (TileMap.occupancy[tile] == this.index)
                                TileMap.setOccupant(-1, tile);

                            SpriteManager.removeSprite(this);
                            release(this);
                        }

                        AppUtil.refresh();
                        return;
                    }

                    if (!Assets.isTower(typeId)) {
                        SpriteManager.removeSprite(this);
                        release(this);
                        return;
                    }
                    break;
                }

                SpriteManager.removeSprite(this);
                release(this);
                break;
            }
            case 10: {
                stateTimer = 0;
                baseSequence = stateSequences[state][typeId];
                currentStats[2] = 0;
                // The lift starts at the number of whole 36 px rows that fit in the display
                // height: a height of 320 gives 8 rows, a 288 px lift.
                heightOffset = Display2.height / 36 * 1179648;
                // From here update keeps lowering heightOffset, and switches to state 11 once it
                // drops under 36 px.
                verticalSpeed = -4718592;
                verticalAccel = -9437184;
                movable = true;

                for (int i = 0; i < 7; i++) {
                    this.flags[i] = false;
                }
                break;
            }
            case 11: {
                baseSequence = stateSequences[this.state][this.typeId];
                stateTimer = 0;
                verticalAccel = 0;
                break;
            }
            case 12: {
                baseSequence = stateSequences[this.state][this.typeId];
                stateTimer = 0;
                // Starts a fall; update lowers heightOffset to 0 and then enters landing state 13.
                verticalSpeed = -235929;
                verticalAccel = 0;
                break;
            }
            case 13: {
                baseSequence = stateSequences[state][typeId];
                stateTimer = 0;
                break;
            }
            case 14: {
                movable = false;
                stateTimer = 0;
                // States 14 and 16 reuse the waiting animation of state 4.
                baseSequence = stateSequences[4][typeId];
                break;
            }
            case 15: {
                // Retreat applies only to towers: they head up, stop dealing damage and move eight
                // times as fast (shift by 3).
                if (Assets.isTower(typeId)) {
                    moveState = Assets.stateUp;
                    baseSequence = stateSequences[0][typeId];
                    actions[0] = 0;
                    movable = true;
                    stats[7] = 0;
                    currentStats[2] <<= 3;
                    stats[2] <<= 3;
                    dirty = false;
                }
                break;
            }
            case 16: {
                movable = false;
                stateTimer = 0;
                baseSequence = stateSequences[4][typeId];
                break;
            }
            case 17: {
                // State 17 plays the extra dying animation.
                baseSequence = stateSequences[this.state][this.typeId];
                stateTimer = 0;
                break;
            }
            default:
                break;
        }
    }

    public final boolean hasTarget() {
        return flags[0];
    }

    /**
     * prop holds pairs of stat index and value. At level 0, or for a stat still at 0, the value is
     * set; otherwise it is a percentage increase, so 100 with 20 becomes 120. Indices below 7 are
     * also copied to the live stats, restoring health and cooldowns.
     */
    private void applyStats(int[] prop)
    {
        int length = prop.length;

        for (int i = 0; i < length; i += 2) {
            int statType = prop[i];

            if (stats[statType] != 0 && level != 0)
                stats[statType] += stats[statType] * prop[i + 1] / 100;
            else
                stats[statType] = prop[i + 1];

            if (statType < 7)
                currentStats[statType] = stats[statType];
        }
    }

    /**
     * Runs one frame of delta milliseconds for this unit in the given column. Timers come first,
     * then the animation and state checks, then movement with collisions against the lane lists.
     * The attack dispatch by pathType follows, then arrival of planned moves and the draw-order
     * key.
     */
    public final void update(int delta, int column)
    {
        // Keeps falling below zero; elsewhere only its sign is tested.
        if (cooldown > 0) {
            cooldown -= delta;
        }

        // The selection timer runs only while the unit is active.
        if (this.isActive() && timer >= 0) {
            timer -= delta;
        }

        int start = column;
        int end = column;

        if (hitFlashTimer > 0) {
            hitFlashTimer -= delta;
        }

        if (Assets.isTower(typeId) && spawnPending) {
            spawnTimer -= delta;

            // A waiting tower resumes state 0 when its pause ends.
            if (state == 4 && spawnTimer <= 0) {
                setState(0);
            }
        }

        // Type 37 lives only as long as its owner; attachedUnit must be set for this type.
        if (typeId == 37 && !attachedUnit.isActive()) {
            SpriteManager.removeSprite(this);
            release(this);
        }

        // Ranged units scan every lane
        if (pathType == 1) {
            // start and end are inclusive lane bounds for the scans below.
            start = 0;
            end = SpriteManager.cellCount - 1;
        }

        // Weapon cooldowns run only while slot 0 is enabled. When one reaches zero, action mode 4
        // fires on its own (walls shed debris instead), and AoE types are marked ready to hit.
        if (flags[2]) {
            for (int i = Assets.countSlots(typeId) - 1; i > -1; i--) {
                int cooldownIndex = i + 3;
                if (currentStats[cooldownIndex] > 0) {
                    currentStats[cooldownIndex] -= delta;
                    if (currentStats[cooldownIndex] <= 0) {
                        if (actions[0] == 4) {
                            if (this.isWall()) {
                                spawnDebris();
                            } else {
                                spawnProjectile(Assets.slotStart[typeId][i]);
                            }
                        }

                        if (Assets.isAoe(typeId)) {
                            flags[1] = true;
                        }
                    }
                }
            }
        }

        // Default animation frame; walking units rescale it by speed below.
        frameIndex = Sprite.globalTick;

        boolean charging;
        // Charging runs while the charge timer is not negative. A charged type also charges once
        // its owner is not attacking or the animation has run through.
        if (charging = isActive()) {
            charging = this.currentStats[1] >= 0;

            if (Assets.isCharged(typeId) && !charging) {
                charging = attachedUnit.state != 3 || sprites[typeId].getLength() <= stateTimer;
            }
        }

        if (charging) {
            this.currentStats[1] -= delta;
            if (Assets.isCharged(typeId)) {
                boolean finished = true;

                // While the animation plays, currentStats[3] counts frames. finished stays true
                // unless that count has just reached stats[3] while the timer is still positive.
                if (sprites[typeId].getLength() > stateTimer) {
                    currentStats[3]++;

                    if (currentStats[3] == stats[3])
                        finished = currentStats[1] <= 0;
                }

                // The beam ends and hands control back to its owner: a pausing tower waits, and
                // others resume state 0.
                if (finished) {
                    setState(7);

                    if (attachedUnit.isActive()) {
                        if (Assets.isTower(attachedUnit.typeId) && attachedUnit.spawnPending)
                            attachedUnit.setState(4);
                        else
                            attachedUnit.setState(0);
                    }
                }
            }
        }

        // Type 0 animates only while dying; other types whenever they have a sequence.
        if (baseSequence > -1 && typeId != 0 || typeId == 0 && (state == 7 || state == 8)) {
            stateTimer += delta;

            if (typeId == 18 && state == 0 && moveMode != 0) {
                // Records in lastStep the walk frame at the current time, which indexes
                // firstControlPoint.
                sprites[typeId].setAnimation(baseSequence, -1, false);
                sprites[typeId].setTime(stateTimer);
                lastStep = sprites[typeId].getFrameIndex();
                sprites[typeId].setAnimation(baseSequence, -1, true);
            } else {
                sprites[typeId].setAnimation(baseSequence, -1, false);
                sprites[typeId].setAnimFrame(frameIndex);

                // Towers are drawn flipped while retreating or moving up.
                if (Assets.isTower(typeId))
                    sprites[typeId].setFlipped(state == 15 || moveMode == 3);
            }

            sprites[typeId].setTime(stateTimer);
        }

        if (this.active) {
            // A supporting unit that no target checked since its last update goes back to walking.
            if (state == 4 && actions[0] == 3 && !attackDone) {
                setState(0);
            }

            // States 11 and 13 continue only while their animation runs. When it ends, 13 returns
            // to 0 and 11 moves on to 12.
            if (state != 11 && state != 13 || sprites[typeId].getLength() > stateTimer) {
                if (state != 7 && state != 8 && state != 17) {
                    // When an attack animation ends, type 18 waits and drops its projectile, while
                    // types 4 and 16 stay in attack. AoE weapons keep the state. Others return to
                    // 0, or to 4 for supporting units and pausing towers.
                    if (state == 3 && sprites[typeId].getLength() <= stateTimer && typeId != 4 && typeId != 16) {
                        if (typeId == 18) {
                            setState(4);

                            if (attachedUnit != null) {
                                SpriteManager.removeSprite(attachedUnit);
                                release(attachedUnit);
                                attachedUnit = null;
                            }
                        } else if (!Assets.isAoe(stats[8])) {
                            setState(actions[0] != 3 && (!Assets.isTower(typeId) || !spawnPending) ? 0 : 4);
                        }
                    } else if (state == 6 && currentStats[1] <= 0) {
                        // A hurt unit recovers once both the charge timer and the animation are
                        // done.
                        if (baseSequence == -1 || sprites[typeId].getLength() <= stateTimer)
                            setState(0);
                    } else if (state == 5) {
                        // After the stop animation, sub-frame 0 fires. spawnProjectile does not
                        // block in state 5, so the shot goes out.
                        if (baseSequence == -1 || sprites[typeId].getLength() <= stateTimer)
                            spawnProjectile(0);
                    } else if (Assets.isTower(typeId) && state == 0) {
                        int value;
                        if (typeId == 18 && ((value = sprites[typeId].getAnimation()) == stateSequences[1][typeId]
                                || value == stateSequences[2][typeId])) {
                            if (value == stateSequences[1][typeId]) {
                                // Walks one frame step, never past targetX.
                                posX -= firstControlPoint[lastStep];
                                if (posX < targetX)
                                    posX = targetX;
                            } else {
                                posX += firstControlPoint[lastStep];
                                if (posX > targetX)
                                    posX = targetX;
                            }
                        }

                        // A pausing tower stops when its timer ends, and type 18 once its walk
                        // animation has run through. Each then waits 2000 ms plus Rng.next(2000).
                        if (spawnPending && spawnTimer <= 0 && moveMode == 0
                                || typeId == 18 && sprites[typeId].getLength() < stateTimer && (moveMode == 1 || moveMode == 2)) {
                            setState(4);
                            spawnTimer = 2000 + Rng.next(2000);
                        }
                    }
                } else if (baseSequence == -1 || sprites[typeId].getLength() <= stateTimer) {
                    // Dying units leave through state 9 once the animation ends. Towers with a
                    // state 17 animation play it first and enter state 9 when it ends.
                    if (Assets.isTower(typeId) && stateSequences[17][typeId] > -1) {
                        if (state != 17) {
                            setState(17);
                            AppUtil.refresh();
                        } else if (stateTimer >= sprites[typeId].getLength()) {
                            setState(9);
                            AppUtil.refresh();
                        }
                    } else {
                        setState(9);
                    }
                }
            } else if (state == 13) {
                setState(0);
            } else {
                setState(12);
            }

            // outOfRange keeps the attack dispatch from running for units that are dying or
            // leaving the map.
            boolean outOfRange = false;
            flipped = false;

            if (this.isActive() || movable) {
                // Positions before this frame's move, used to undo a step on collision.
                int tempY = posY;
                int tempX = posX;

                if (this.movable) {
                    int speed = currentStats[2];

                    if (stats[2] > 0 && state >= 0 && state <= 2) {
                        // The walk animation speed follows the ratio of live to base speed.
                        frameIndex = Rng.scaleRate(speed, stats[2], Sprite.globalTick);
                    }

                    // Towers moving sideways go at double speed.
                    if (Assets.isTower(typeId) && (moveMode == 1 || moveMode == 2))
                        speed <<= 1;

                    // Movement per frame is speed × SpeedTable entry / 1000 × delta, with the
                    // division done before the multiplication.
                    posX += speed * SpeedTable.lateralSpeed(moveState) / 1000 * delta;

                    // Once tickSlot has placed something, a type 6 unit is no longer moved in
                    // depth here.
                    if (typeId != 6 || targetWaves <= -1) {
                        prevPosY = posY;
                        posY += speed * SpeedTable.depthSpeed(moveState) / 1000 * delta;
                    }

                    if (verticalSpeed != 0 || verticalAccel != 0) {
                        // Integrates with a fixed 50 ms step, whatever delta is. With state 10's
                        // speed, verticalAccel changes by -4718592 × 50 / 1000 = -235929 each
                        // frame.
                        verticalAccel += verticalSpeed * 50 / 1000;

                        final int heightStep = verticalAccel * 50 / 1000;
                        heightOffset += heightStep;

                        final int heightTarget = 1179648;

                        // A launched unit is caught at 36 px (1179648) and switches to hovering
                        // state 11. Otherwise the lift cannot go below zero, and a unit falling in
                        // state 12 lands into 13.
                        if (state == 10 && heightOffset < heightTarget) {
                            setState(11);
                            heightOffset = heightTarget;
                        } else if (heightOffset < 0) {
                            heightOffset = 0;
                            if (state == 12)
                                setState(13);
                        }
                    }
                }

                // Inactive units only move; retreating towers in state 15 still run the range
                // checks.
                if (!this.isActive() && state != 15) {
                    outOfRange = true;
                } else {
                    // For attack type 3, attacks are enabled once the gap between targetX and posY
                    // exceeds the hit box height.
                    if (!flags[1] && Assets.getAttackType(typeId, 0) == 3)
                        flags[1] = Math.abs(targetX - posY) > heightTable[1][typeId];

                    if (flags[0]) {
                        switch (pathType) {
                            case 0:
                            case 1: {
                                // Collisions with group 2 units ahead: each lane walk stops at the
                                // first unit whose body top lies below this unit's body bottom.
                                int bottomEdge = pointY(0) + heightTable[0][typeId];
                                Unit last = null;

                                for (int lane = start; lane <= end; lane++) {
                                    for (Unit other = SpriteManager.cellHeads[2][lane]; other != null
                                            && bottomEdge >= other.pointY(0); other = other.nextInLane) {
                                        if (other.flags[0] && overlapsBox(this, 0, other, 0)) {
                                            if (last == null)
                                                last = other;

                                            // Touching a wall breaks it into debris.
                                            if (other.isWall()) {
                                                other.spawnDebris();
                                            } else if (typeId != 15 && !Assets.isTower(typeId)) {
                                                // Ranged units first try undoing the sideways part
                                                // of the move; if that clears the overlap, the other
                                                // unit is ignored.
                                                if (pathType == 1) {
                                                    int movedX = posX;
                                                    if (overlapsLane(0, this, other, 0))
                                                        posX = tempX;

                                                    if (!overlapsBox(this, 0, other, 0)) {
                                                        if (last == other)
                                                            last = null;
                                                        continue;
                                                    }

                                                    posX = movedX;
                                                }

                                                // Stand right behind the blocking unit
                                                posY = other.posY + spawnYTable[0][other.typeId] - heightTable[0][typeId] - spawnYTable[0][typeId];
                                                // posY was just set so this body's bottom meets the
                                                // other body's top. With the other's top at 100 px,
                                                // an own height of 30 px and an own offset of 2 px,
                                                // posY is 68 px and the bottom is 100 px.
                                                bottomEdge = pointY(0) + heightTable[0][typeId];
                                            } else {
                                                // Towers and type 15 crush units whose protection
                                                // from acquire has ended, and leave a type 34 effect
                                                // on that unit's tile.
                                                if (other.isActive() && other.cooldown < 0) {
                                                    other.setState(7);

                                                    final int tileX = other.posX / 1572864;
                                                    final int tileY = other.posY / 1179648;
                                                    Unit effect = acquire(34, 5, TileGrid.toPixelX(tileX), TileGrid.toPixelY(tileY) + 18);
                                                    if (effect != null) {
                                                        effect.stats[10] = 1572864;
                                                        effect.stats[11] = 1179648;
                                                        effect.stats[7] = 0;
                                                    }
                                                }

                                                // Type 15 undoes its sideways move and waits.
                                                if (typeId == 15) {
                                                    posX = tempX;
                                                    setState(4);
                                                }
                                            }
                                        }
                                    }
                                }

                                // Action mode 2 attacks while a blocker is in front and walks
                                // again when none is.
                                if (actions[0] == 2) {
                                    if (last == null && state == 3) {
                                        setState(0);
                                    } else if (state == 0 && last != null) {
                                        setState(3);

                                        if (Assets.hasAttackMode(typeId) && moveMode == 0) {
                                            // Units with an attack mode line up with the blocker's
                                            // column, snapped to the column's pixel start.
                                            targetX = TileGrid.toPixelX(last.posX / 1572864) << 15;

                                            if (posX > targetX) {
                                                moveState = Assets.stateLeftAlt;
                                                moveMode = 1;
                                            } else {
                                                moveState = Assets.stateRightAlt;
                                                moveMode = 2;
                                            }
                                        }
                                    } else if (state == 3 && last != null && !last.isActive()) {
                                        // When the blocker dies, type 16 without spawnPending
                                        // walks again and others wait.
                                        if (typeId == 16 && !spawnPending)
                                            setState(0);
                                        else
                                            setState(4);
                                    } else if (typeId == 12 && (state == 4 || state == 3) && last != null) {
                                        // Type 12 uses the column under its right body edge.
                                        final int tileX = (posX + widthTable[0][typeId]) / 1572864;

                                        if (state == 3) {
                                            if (dirty) {
                                                int target;
                                                // Within 1 px (32768) of the column start it stops
                                                // and snaps; otherwise it keeps moving toward it.
                                                if (Math.abs((target = TileGrid.toPixelX(tileX) << 15) - posX) < 32768) {
                                                    moveState = this.idleState;
                                                    dirty = false;
                                                    moveMode = 0;
                                                    posX = targetX;
                                                } else {
                                                    setMoveTarget(target < posX, target > posX, null, null, target, target);
                                                    dirty = true;
                                                }
                                            }
                                        } else {
                                            // In state 4, type 12 steps to a neighbouring column
                                            // and attacks.
                                            setMoveTarget(tileX > TileMap.offsetX, tileX < TileMap.maxX, null, null,
                                                    TileGrid.toPixelX(tileX - 1) << 15, TileGrid.toPixelX(tileX + 1) << 15);
                                            setState(3);
                                            dirty = true;
                                        }
                                    }
                                }

                                Unit next;
                                // Next come the units behind it in this lane list, through
                                // nextInLane.
                                for (Unit other = nextInLane; other != null; other = next) {
                                    next = other.nextInLane;
                                    if (other.flags[0] && overlapsBox(this, 0, other, 0)) {
                                        if (typeId == 15) {
                                            posX = tempX;
                                        } else if (other.typeId == 15) {
                                            // Running into type 15 undoes the depth move only if
                                            // the unit did not already overlap it before moving.
                                            if (!rectsOverlap(pointX(0), tempY + spawnYTable[0][typeId], widthTable[0][typeId],
                                                    heightTable[0][typeId], other.pointX(0), other.pointY(0),
                                                    widthTable[0][other.typeId], heightTable[0][other.typeId])) {
                                                posY = tempY;
                                                setState(4);
                                            }
                                        } else {
                                            // Otherwise the unit undoes its sideways move when the
                                            // lanes overlap, then stands right behind the other.
                                            if (overlapsLane(0, this, other, 0))
                                                posX = tempX;

                                            if (overlapsBox(this, 0, other, 0))
                                                posY = other.posY + spawnYTable[0][other.typeId] - heightTable[0][typeId] - spawnYTable[0][typeId];

                                            // A unit that could not advance waits.
                                            if (state != 4 && state != 3 && posY == tempY)
                                                setState(4);
                                        }
                                    }
                                }

                                // Path 0 units collide with the group 1 list and lose their depth
                                // move; others collide with every group 0 lane in range.
                                if (pathType == 0) {
                                    for (Unit worker = SpriteManager.cellHeads[1][0]; worker != null; worker = worker.nextInLane) {
                                        if (worker.flags[0] && overlapsBox(this, 0, worker, 0)) {
                                            posY = tempY;
                                        }
                                    }
                                } else {
                                    for (int lane = start; lane <= end; lane++) {
                                        for (Unit worker = SpriteManager.cellHeads[0][lane]; worker != null; worker = worker.nextInLane) {
                                            if (worker.flags[0] && overlapsBox(this, 0, worker, 0)) {
                                                if (typeId == 15) {
                                                    // Type 15 stops only for workers it did not already
                                                    // overlap before its sideways move.
                                                    if (!rectsOverlap(tempX + spawnXTable[0][typeId], pointY(0),
                                                            widthTable[0][typeId], heightTable[0][typeId], worker.pointX(0),
                                                            worker.pointY(0), widthTable[0][worker.typeId],
                                                            heightTable[0][worker.typeId])) {
                                                        posX = tempX;
                                                        setState(4);
                                                    }
                                                } else {
                                                    int oldX = posX;

                                                    if (overlapsLane(0, this, worker, 0))
                                                        posX = tempX;

                                                    if (overlapsBox(this, 0, worker, 0)) {
                                                        posX = oldX;
                                                        posY = worker.posY + spawnYTable[0][worker.typeId] - heightTable[0][typeId]
                                                                - spawnYTable[0][typeId];

                                                        // Units with an attack mode that are pushed back
                                                        // while below cameraY plan a sidestep to a
                                                        // neighbouring column.
                                                        if (Assets.hasAttackMode(typeId) && moveMode == 0 && posY > TileGrid.cameraY) {
                                                            final int tileX = posX / 1572864;
                                                            setMoveTarget(tileX > TileMap.offsetX, tileX < TileMap.maxX, null, null,
                                                                    TileGrid.toPixelX(tileX - 1) << 15, TileGrid.toPixelX(tileX + 1) << 15);
                                                            dirty = true;
                                                        }
                                                    }

                                                    // The unit waits only if it moved in neither
                                                    // direction; type 12 keeps attacking.
                                                    boolean stop = state != 4 && posY == tempY && posX == tempX;
                                                    if (stop && typeId == 12) {
                                                        stop = state != 3;
                                                    }

                                                    if (stop) {
                                                        setState(4);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // For non-towers the depth change decides: no progress means wait,
                                // and progress while waiting means walk again with flipped set.
                                if (!Assets.isTower(typeId)) {
                                    if (posY == tempY) {
                                        if (state == 0)
                                            setState(4);
                                    } else if (state == 4) {
                                        flipped = true;
                                        setState(0);
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }

                    int newY = posY;
                    boolean checkBounds = true;

                    // Units on paths 0 and 1 whose body plus reach offset reaches TileGrid.maxY
                    // fire their events and skip the range checks this frame.
                    if ((pathType == 0 || pathType == 1) && newY + (reachYTable[typeId - 8] << 15) >= TileGrid.maxY) {
                        TileGrid.handleEvent(0, this);
                        WaveManager.handleEvent(1);
                        outOfRange = false;
                        checkBounds = false;
                    }

                    if (checkBounds) {
                        // Inside TileGrid's range, a boss records that it has been seen.
                        if (TileGrid.overlapsRange(newY, heightTable[0][typeId])) {
                            if (!hasFired && Assets.isBoss(typeId))
                                hasFired = true;

                            if (typeId == 15) {
                                int lastTileX = pointX(0) + widthTable[0][typeId];

                                // Type 15 is removed once its right edge is at or left of the
                                // map's first column.
                                if (lastTileX <= TileGrid.toPixelX(TileMap.offsetX) << 15) {
                                    TileGrid.handleEvent(1, this);
                                    TileGrid.handleEvent(2, this);
                                    SpriteManager.removeSprite(this);
                                    release(this);
                                }
                            } else if (pathType == 0 || pathType == 1) {
                                final int testPos = pointY(0) + heightTable[0][typeId];
                                // Event 5 fires while the body bottom is within one row below
                                // topY, except for type 13; event 3 fires from lowerY down.
                                int topY = TileGrid.cameraY - (TileGrid.spriteOffset << 15);

                                if (typeId != 13 && testPos <= topY + 1179648 && testPos >= topY) {
                                    TileGrid.handleEvent(5, this);
                                }

                                if (testPos >= TileGrid.lowerY) {
                                    TileGrid.handleEvent(3, this);
                                }
                            }
                        } else if (hasFired) {
                            // A unit that has been seen and left the range is removed. On paths 0
                            // and 1, only a retreating tower outside TileGrid.inRange fires event
                            // 4 and is removed.
                            outOfRange = true;

                            if (pathType == 0 || pathType == 1) {
                                if (Assets.isTower(typeId) && state == 15) {
                                    final int testPos = pointY(0) + heightTable[0][typeId];

                                    if (!TileGrid.inRange(testPos)) {
                                        TileGrid.handleEvent(4, this);
                                    } else {
                                        outOfRange = false;
                                    }
                                } else {
                                    outOfRange = false;
                                }
                            }

                            if (outOfRange) {
                                SpriteManager.removeSprite(this);
                                release(this);
                            }
                        }
                    }
                }
            }

            // Supporting units fall back to walking when nothing is in front of them
            if (actions[0] == 3 && isActive()) {
                // A supporting unit keeps its stance only while a front-line unit overlaps its
                // weapon box 2 with its hit box; stats[9] extends the scan past that box.
                int scanStart = pointY(2) + stats[9];
                boolean found = false;
                for (int lane = start; !found && lane <= end; lane++) {
                    for (Unit worker = SpriteManager.cellHeads[2][lane]; worker != null && !found
                            && scanStart >= worker.pointY(1); worker = worker.nextInLane) {
                        if (worker.reachedFrontLine() && overlapsBox(this, 2, worker, 1))
                            found = true;
                    }
                }

                if (!found) {
                    setState(0);
                }
            }

            // Dispatches attacks by path; newY is the top of this unit's hit box.
            if (!outOfRange) {
                int newY = pointY(1);

                switch (pathType) {
                    case 0:
                    case 1:
                        // As a target, this unit lets each group 2 shooter try to fire at it. Each
                        // lane is walked backward from its tail while the shooter's weapon box
                        // bottom still reaches this hit box top.
                        if (reachedFrontLine()) {
                            for (int lane = start; lane <= end; lane++) {
                                for (Unit shooter = SpriteManager.cellTails[2][lane]; shooter != null
                                        && shooter.pointY(2) + heightTable[2][shooter.typeId] >= newY; shooter = shooter.prevInLane) {
                                    queueAttacks(shooter);
                                }
                            }
                        }
                        break;
                    case 2:
                        // Units on path 2 let every group 0 shooter in their column and every
                        // group 1 shooter fire at them.
                        if (reachedFrontLine()) {
                            for (Unit shooter = SpriteManager.cellTails[0][start]; shooter != null; shooter = shooter.prevInLane) {
                                queueAttacks(shooter);
                            }
                            for (Unit shooter = SpriteManager.cellTails[1][0]; shooter != null; shooter = shooter.prevInLane) {
                                queueAttacks(shooter);
                            }
                        }
                        break;
                    case 3: {
                        // refreshAoeWait tells whether the type is AoE and refreshes waiting for AoE types.
                        boolean aoe = refreshAoeWait();
                        // A projectile engages group 2 units in its lane from the head while they
                        // start within its reach. tryEngage returns false once the projectile is
                        // used up, which ends the walk.
                        if (flags[1]) {
                            int reach = newY + stats[11];
                            Unit other = SpriteManager.cellHeads[2][start];
                            boolean keepGoing = true;
                            while (keepGoing && other != null && reach >= other.pointY(1)) {
                                Unit next = other.nextInLane;
                                keepGoing = tryEngage(aoe, other);
                                other = next;
                            }
                        }
                        break;
                    }
                    case 4: {
                        boolean aoe = refreshAoeWait();
                        if (flags[1]) {
                            boolean keepGoing = true;
                            // Projectiles from path 2 shooters scan group 0 in their lane, then
                            // group 1, both from the tails.
                            Unit other = SpriteManager.cellTails[0][start];
                            while (keepGoing && other != null) {
                                Unit next = other.prevInLane;
                                keepGoing = tryEngage(aoe, other);
                                other = next;
                            }

                            other = SpriteManager.cellTails[1][0];
                            while (keepGoing && other != null) {
                                Unit next = other.prevInLane;
                                keepGoing = tryEngage(aoe, other);
                                other = next;
                            }
                        }
                        break;
                    }
                    // An area effect hits every active target overlapping its box, across all
                    // group 0 lanes and group 1. Each hit applies damage both ways, and the scan
                    // stops once the effect is used up.
                    case 5: {
                        boolean keepGoing = true;
                        if (isActive()) {
                            boolean hit = false;
                            for (int lane = 0; lane < SpriteManager.cellCount; lane++) {
                                Unit next;
                                for (Unit other = SpriteManager.cellHeads[0][lane]; keepGoing && other != null; other = next) {
                                    next = other.nextInLane;
                                    if (other.isActive() && Assets.canTarget(this, other) && overlapsBox(this, 1, other, 0)) {
                                        other.applyDamage(this);
                                        keepGoing = !applyDamage(other);
                                        hit = true;
                                    }
                                }
                            }

                            Unit next;
                            for (Unit other = SpriteManager.cellHeads[1][0]; keepGoing && other != null; other = next) {
                                next = other.nextInLane;
                                if (other.isActive() && overlapsBox(this, 1, other, 1)) {
                                    other.applyDamage(this);
                                    keepGoing = !applyDamage(other);
                                    hit = true;
                                }
                            }

                            // Type 35 picks its animation by outcome: 0 after a hit, otherwise 1
                            // plus the upgrade level of type 6.
                            if (typeId == 35) {
                                if (hit) {
                                    baseSequence = 0;
                                } else {
                                    baseSequence = 1;
                                    baseSequence += GameScreen.getUpgradeLevel(6);
                                }
                            }

                            // Summoner effects die right after their single pass.
                            if (Assets.isSummoner(typeId)) {
                                setState(7);
                                if (typeId != 35) {
                                    AppUtil.refresh();
                                }
                            }
                        }
                        break;
                    }
                    case 6: {
                        boolean keepGoing = true;
                        if (isActive()) {
                            // Scans every group 2 lane.
                            boolean aoe = refreshAoeWait();
                            for (int lane = 0; lane < SpriteManager.cellCount; lane++) {
                                Unit other = SpriteManager.cellHeads[2][lane];
                                while (keepGoing && other != null) {
                                    Unit next = other.nextInLane;
                                    keepGoing = tryEngage(aoe, other);
                                    other = next;
                                }
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }

            // attackDone stays true only if some target's update calls queueAttacks on this unit
            // before its next update.
            if (actions[0] == 3) {
                attackDone = false;
            }

            if (this.active) {
                if (this.dirty) {
                    boolean valid = true;
                    // Attacking type 12 counts as arrived once within 1 px of targetX.
                    if (this.typeId == 12 && this.state == 3)
                        valid = Math.abs(this.posX - targetX) > 32768;

                    if (this.moveState != idleState && valid) {
                        // Arrival test per direction. Moving left toward targetX 96 px, a posX of
                        // 95.5 px counts as arrived and snaps to 96 px. For up and down, targetX
                        // holds a y.
                        if (posX <= targetX && moveMode == 1 || posX >= targetX && moveMode == 2
                                || posY <= targetX && moveMode == 3 || posY >= targetX && moveMode == 4) {
                            if (moveMode != 1 && moveMode != 2) {
                                if (moveMode == 3 || moveMode == 4)
                                    posY = targetX;
                            } else {
                                posX = targetX;
                            }

                            moveState = this.idleState;
                            moveMode = 0;

                            // Arriving pausing towers wait 1000 ms plus Rng.next(2000); others
                            // re-enter their state to refresh the animation.
                            if (this.spawnPending && Assets.isTower(typeId)) {
                                spawnTimer = 1000 + Rng.next(2000);
                                setState(4);
                            } else {
                                setState(state);
                            }
                        }
                    } else if (state != 3 && !Assets.isTower(typeId)) {
                        // Look for a free neighbouring lane when a solid unit blocks this one
                        final int tileX = posX / 1572864;
                        // Looks one 36 px row past the body bottom. The solid blocker test below
                        // uses the body height plus 72 px, two rows.
                        int idealSightY = pointY(0) + heightTable[0][typeId] + 1179648;
                        Unit last = null;
                        final int startY = pointY(0);

                        // Finds the first active solid unit in the unit's own column that overlaps
                        // that extended body.
                        for (Unit other = SpriteManager.cellHeads[2][tileX]; last == null && other != null
                                && idealSightY >= other.pointY(0); other = other.nextInLane) {
                            if (other.isActive() && Assets.isSolid(other.typeId)
                                    && rectsOverlap(pointX(0), startY, widthTable[0][typeId], heightTable[0][typeId] + 2359296,
                                            other.pointX(0), other.pointY(0), widthTable[0][other.typeId],
                                            heightTable[0][other.typeId])) {
                                last = other;
                            }
                        }

                        if (last != null) {
                            boolean canLeft = tileX > TileMap.offsetX;
                            boolean canRight = tileX < TileMap.maxX;

                            Unit leftBlocker = null;
                            Unit rightBlocker = null;

                            final int y2 = last.pointY(0);

                            int x1 = 0;
                            int x2 = 0;

                            // For each neighbouring column, the sidestep area runs from the body
                            // top to the blocker's top plus the body height. A solid unit there
                            // closes that side only if it is at least as strong (stats[7]) as the
                            // current blocker.
                            if (canLeft) {
                                x1 = TileGrid.toPixelX(tileX - 1) << 15;

                                for (Unit other = SpriteManager.cellHeads[2][tileX - 1]; leftBlocker == null && other != null
                                        && idealSightY >= other.pointY(0); other = other.nextInLane) {
                                    if (other.isActive() && Assets.isSolid(other.typeId)
                                            && rectsOverlap(x1, startY, widthTable[0][typeId], y2 - startY + heightTable[0][typeId],
                                                    other.pointX(0), other.pointY(0), widthTable[0][other.typeId],
                                                    heightTable[0][other.typeId])) {
                                        leftBlocker = other;
                                    }
                                }

                                if (leftBlocker != null && last.stats[7] <= leftBlocker.stats[7])
                                    canLeft = false;
                            }

                            if (canRight) {
                                x2 = TileGrid.toPixelX(tileX + 1) << 15;

                                for (Unit other = SpriteManager.cellHeads[2][tileX + 1]; rightBlocker == null && other != null
                                        && idealSightY >= other.pointY(0); other = other.nextInLane) {
                                    if (other.isActive() && Assets.isSolid(other.typeId)
                                            && rectsOverlap(x2, startY, widthTable[0][typeId], y2 - startY + heightTable[0][typeId],
                                                    other.pointX(0), other.pointY(0), widthTable[0][other.typeId],
                                                    heightTable[0][other.typeId])) {
                                        rightBlocker = other;
                                    }
                                }

                                if (rightBlocker != null && last.stats[7] <= rightBlocker.stats[7])
                                    canRight = false;
                            }

                            // Chooses a side and re-enters the state so the walk animation starts.
                            setMoveTarget(canLeft, canRight, leftBlocker, rightBlocker, x1, x2);
                            setState(this.state);
                        }
                    }
                }

                // screenY = depth in rows, with fraction, × map width in px + x in px. With 5
                // columns, a body bottom 18 px into row 3 gives 3.5 rows, so screenY is 840 plus
                // posX in px. A lift of 1 px or more adds TileMap.rows rows, sorting lifted units
                // after grounded ones.
                if (typeId != 6) {
                    // Depth key used for draw ordering
                    int objHeight = heightTable[0][typeId];
                    int bottom;
                    int row = (bottom = pointY(0) + objHeight) / 1179648;
                    int rowPixel = (bottom >> 15) % 36;
                    long depth = (row + (heightOffset >> 15) * TileMap.rows << 15) + (rowPixel << 15) / 36;

                    screenY = (int) (depth * (TileMap.columns * 48) >> 15);

                    // Type 18 sorts 96 px further on.
                    if (typeId == 18)
                        screenY += (posX >> 15) + 96;
                    else
                        screenY += posX >> 15;

                    // Type 6 units never reach this call, so they are not re-sorted.
                    SpriteManager.insertSorted(this);
                }
            }
        }

        // transition clears itself 2500 ms after being set.
        if (transitionTimer > 0 && transition) {
            transitionTimer -= delta;
            if (transitionTimer <= 0) {
                transitionTimer = 2500;
                transition = false;
            }
        }
    }

    /**
     * Picks a sidestep side and sets targetX, moveState and moveMode; when neither side is open
     * nothing changes. With both open, the choice is random if neither has a blocker, else the
     * side without one. If both have blockers, the left is chosen when its blocker is weaker, and
     * otherwise canLeft keeps the value it was passed.
     */
    private void setMoveTarget(boolean canLeft, boolean canRight, Unit leftBlocker, Unit rightBlocker, int x1, int x2) {
        if (canLeft && canRight) {
            if (leftBlocker == null && rightBlocker == null) {
                canLeft = Rng.next(100) < 50;
            } else if (leftBlocker == null) {
                canLeft = true;
            } else if (rightBlocker == null) {
                canLeft = false;
            } else if (leftBlocker.stats[7] < rightBlocker.stats[7]) {
                canLeft = true;
            }

            canRight = !canLeft;
        }

        if (canLeft) {
            targetX = x1;
            moveState = Assets.stateLeftAlt;
            moveMode = 1;
            return;
        }

        if (canRight) {
            targetX = x2;
            moveState = Assets.stateRightAlt;
            moveMode = 2;
        }
    }

    /**
     * One engagement test between this projectile and target; it returns false once the projectile
     * is used up. Only front-line targets that Assets.canTarget allows are tested.
     */
    private boolean tryEngage(boolean waitMode, Unit target) {
        boolean success = true;
        boolean hit = false;

        if (target.reachedFrontLine() && Assets.canTarget(this, target)) {
            boolean inReach = true;
            // Type 29 only hits targets whose hit box top is at or below its owner's, and type 25
            // only those at or above it.
            if (typeId == 29 || typeId == 25) {
                final int[] bounds1 = getBounds(1, target, 1);
                final int[] bounds2 = getBounds(1, attachedUnit, 1);

                if ((typeId == 29 && bounds2[0] > bounds1[0]) || (typeId == 25 && bounds2[0] < bounds1[0]))
                    inReach = false;
            }

            if (inReach) {
                if (overlapsBox(this, 1, target, 1)) {
                    // An AoE projectile restarts its animation on its first overlap.
                    if (waitMode && !waiting) {
                        waiting = true;
                        stateTimer = 0;
                    }

                    hit = true;
                } else if (this.movable && overlapsLane(0, this, target, 1)) {
                    // Catch targets passed between the previous and the current position
                    if (this.moveState == Assets.stateHold) {
                        // In the hold move state, a hit needs the target's bottom edge to lie
                        // between the old bottom and the current top.
                        int bottom = adjustedPos(prevPosY, 1) + heightTable[1][typeId];
                        int top = target.pointY(1) + heightTable[1][target.typeId];
                        hit = pointY(1) >= top && bottom <= top;
                    } else {
                        // Otherwise a hit needs the target's top edge to lie between the current
                        // bottom and the old bottom, meaning the box passed it this frame.
                        int bottom = pointY(1) + heightTable[1][typeId];
                        int top = target.pointY(1);
                        int bottomOld = adjustedPos(prevPosY, 1) + heightTable[1][typeId];
                        hit = bottom <= top && bottomOld >= top;
                    }

                    if (hit) {
                        // Pulls the projectile back half its last step: a move from 100 px to 110
                        // px ends at 105 px.
                        posY -= posY - prevPosY >> 1;
                    }
                }
            }

            if (hit) {
                // Damage runs both ways: the target takes the hit, then the projectile's own
                // applyDamage reports whether it is used up.
                target.applyDamage(this);
                success = !applyDamage(target);
            }
        }

        return success;
    }

    /**
     * For AoE types that are waiting and armed, waiting ends once the animation has played, and a
     * non-tower owner then resumes state 0. Returns whether the type is AoE, for tryEngage.
     */
    private boolean refreshAoeWait() {
        boolean check;

        if ((check = Assets.isAoe(typeId)) && waiting && flags[1]) {
            if (baseSequence > -1) {
                waiting = sprites[typeId].getLength() >= stateTimer;

                if (!waiting && attachedUnit != null && attachedUnit.isActive() && !Assets.isTower(attachedUnit.typeId)) {
                    attachedUnit.setState(0);
                }
            } else {
                waiting = false;
            }
        }

        return check;
    }

    /**
     * Called on a target with a possible shooter, other. It picks one of the shooter's weapon
     * slots whose frames overlap this target's hit box, and fires the ready sub-frames of that
     * slot.
     */
    private void queueAttacks(Unit other) {
        int value = this.typeId;

        // Being checked as a shooter counts as having a target for supporting units.
        if (other.actions[0] == 3)
            other.attackDone = true;

        // Hurt shooters and moving towers cannot fire. On paths 0 and 1, the top of weapon box 2
        // must also be at or below ORIGIN plus padRows rows.
        boolean canFire = other.state != 6;
        if (Assets.isTower(other.typeId))
            canFire = canFire && other.moveMode == 0;

        if (canFire && (other.pathType == 0 || other.pathType == 1)) {
            final int[] bounds = getBounds(1, other, 2);
            canFire = bounds[0] >= TileGrid.ORIGIN + TileMap.padRows * 1179648;
        }

        // The shooter also needs damage above zero and Assets.canShoot for this target's type.
        if (other.stats[7] > 0 && Assets.canShoot(other.typeId, value) && canFire) {
            int found = 0;

            for (int i = Assets.countSlots(other.typeId) - 1; i > -1; i--) {
                boolean collide = false;

                for (int j2 = Assets.getSlotLevels(other.typeId, i) - 1; j2 >= 0 && !collide; j2--) {
                    // Type 16 ignores targets whose hit box top is above its own body top.
                    if ((collide = overlapsBox(this, 1, other, j2 + 2 + Assets.slotStart[other.typeId][i])) && other.typeId == 16) {
                        int[] bounds0 = getBounds(1, other, 0);
                        int[] bounds1 = getBounds(1, this, 1);

                        if (bounds0[0] > bounds1[0])
                            collide = false;
                    }
                }

                if (collide) {
                    candidates[found] = i;
                    found++;
                }
            }

            if (found > 0) {
                // A random slot among those that overlap.
                int slot = candidates[Rng.next(found)];

                // While attacking, boss 17 on animation 5 and boss 18 use the slot matching their
                // current attack animation.
                if (other.state == 3 && (other.typeId == 17 && other.baseSequence == 5 || other.typeId == 18)) {
                    if (other.typeId == 18)
                        slot = other.baseSequence - 5;
                    else
                        slot = 0;
                }

                for (int j2 = Assets.getSlotLevels(other.typeId, slot) - 1; j2 >= 0; j2--) {
                    int subSlot = j2 + Assets.slotStart[other.typeId][slot];
                    int weapon = Assets.getSlotType(other.typeId, subSlot);

                    boolean ready = true;
                    // Magazine weapons with a reload fire only the sub-frame matching the rounds
                    // left: with 3 sub-frames and 5 rounds, 5 % 3 = 2 selects the third.
                    if (Assets.getAttackType(other.typeId, subSlot) == 1 && Assets.getReloadTicks(other.typeId, weapon) > 0)
                        ready = other.ammo[weapon] % Assets.getSlotLevels(other.typeId, weapon)
                                == subSlot - Assets.slotStart[other.typeId][weapon];

                    // A sub-frame fires once its slot cooldown is over and its flag is on.
                    if (ready && other.currentStats[weapon + 3] <= 0 && other.flags[subSlot + 2]) {
                        other.spawnProjectile(j2 + Assets.slotStart[other.typeId][slot]);
                    }
                }
            }
        }
    }

    /**
     * Active means a state below 7, or state 14.
     */
    public final boolean isActive()
    {
        if (state >= 7 && state != 14) {
            return false;
        }

        return true;
    }

    public final int pointX(int a)
    {
        return posX + spawnXTable[a][typeId];
    }

    public final int pointY(int a)
    {
        return adjustedPos(posY, a);
    }

    /**
     * Top of box a for a given base y. For a stationary unit outside the fixed type range, the hit
     * box is bottom-aligned: it moves down by the table height minus stats[11].
     */
    private int adjustedPos(int basePos, int a) {
        int y = basePos + spawnYTable[a][typeId];

        if (a == 1 && stats[2] <= 0 && (typeId < Assets.fixedTypeStart || typeId > Assets.fixedTypeEnd))
            y += heightTable[a][typeId] - stats[11];

        return y;
    }

    /**
     * True for advancing types with attacks armed once their body bottom is at or below ORIGIN
     * plus padRows rows of 36 px.
     */
    private boolean reachedFrontLine() {
        if (Assets.canAdvance(typeId) && flags[1]
                && pointY(0) + heightTable[0][typeId] >= TileGrid.ORIGIN + TileMap.padRows * 1179648)
            return true;

        return false;
    }

    private boolean isWall() {
        if (typeId == 2)
            return true;

        return false;
    }

    /**
     * Turns the unit into debris, then kills it. The debris is an area effect of projectile type
     * stats[8] placed at the centre of the hit box, in plain pixels.
     */
    private void spawnDebris() {
        int halfY = heightTable[1][typeId] - stats[11] >> 1;
        int posY = this.posY + halfY + spawnYTable[1][typeId] >> 15;
        // If the hit box differs from the debris type's own, the spot moves by half the
        // difference; the shift by 16 leaves fixed point and halves in one step.
        if (stats[11] != heightTable[1][stats[8]]) {
            posY += stats[11] - heightTable[1][stats[8]] >> 16;
        }

        int halfX = widthTable[1][typeId] - stats[10] >> 1;
        int offsetX = halfX + spawnXTable[1][typeId];
        int posX = this.posX + offsetX >> 15;
        if (stats[10] != widthTable[1][stats[8]]) {
            posX += stats[10] - widthTable[1][stats[8]] >> 16;
        }

        Unit corpse = Unit.acquire(stats[8], 5, posX, posY);
        if (corpse != null) {
            corpse.stats[10] = stats[10];
            corpse.stats[11] = stats[11];
            corpse.stats[7] = stats[7];
        }

        // Walls at level 2 or 3 add a second effect 36 px higher, with width and height swapped.
        if (typeId == 2 && level >= 2 && level < 4) {
            Unit extra = Unit.acquire(33, 5, posX, posY - 36);
            if (extra != null) {
                extra.stats[10] = stats[11];
                extra.stats[11] = stats[10];
                extra.stats[7] = stats[7];
            }
        }

        setState(7);
        AppUtil.refresh();
    }

    private Unit spawnProjectile(int subSlot) {
        // A gold maker does nothing at 9999 gold, not even change state.
        if (typeId == 7 && GameState.gold == 9999)
            return null;

        int slotType = Assets.getSlotType(typeId, subSlot);

        // Supporting units with a full magazine stop instead of firing
        boolean blocked;
        // A supporting unit outside state 5 with a full magazine stops instead of firing.
        if ((blocked = actions[0] == 3 && state != 5) && Assets.getAttackType(typeId, subSlot) == 1) {
            blocked = ammo[slotType] == Assets.getAmmoCount(typeId, slotType);
        }

        if (blocked) {
            setState(5);
            return null;
        }

        setState(3);
        // The attack animation for slot s is the state's base sequence plus s.
        baseSequence += slotType;

        int projectileType;
        boolean aoeActive;
        // An AoE slot with a live projectile reuses it and only re-arms its animation, spending no
        // cooldown.
        if ((aoeActive = Assets.isAoe(projectileType = stats[8 + slotType * 5])) && attachedUnit != null) {
            attachedUnit.waiting = true;
            return attachedUnit;
        }

        int cooldownIndex = slotType + 3;
        // For magazine weapons, a shot that leaves rounds uses the short reload, and the last
        // round refills and uses the full cooldown. With 3 rounds, shots one and two reload and
        // shot three refills.
        if (Assets.getAttackType(typeId, subSlot) == 1) {
            ammo[slotType]--;
            if (ammo[slotType] > 0) {
                currentStats[cooldownIndex] = Assets.getReloadTicks(typeId, slotType);
            } else {
                ammo[slotType] = Assets.getAmmoCount(typeId, slotType);
                currentStats[cooldownIndex] = stats[cooldownIndex];
            }
        } else {
            currentStats[cooldownIndex] = stats[cooldownIndex];
        }

        // Gold makers pay stats[7] gold and show a popup centred on the body, in screen pixels
        // relative to the camera.
        if (typeId == 7) {
            int originX = MapRenderer.cameraX << 15;
            int originY = MapRenderer.cameraY << 15;

            GameState.addPopup(TileGrid.mapLeft + (posX + (widthTable[0][typeId] >> 1) - originX >> 15),
                    0 + (posY - originY >> 15), Assets.getCoinLabel());
            GameState.addGold(stats[7]);
            GameState.counting = true;
            return null;
        }

        // Weapon sub-frame n lives in box row n + 2.
        subSlot += 2;
        // Places the projectile's body so that its offset lines up with the weapon frame.
        int cx = posX + spawnXTable[subSlot][typeId] - spawnXTable[0][projectileType];
        int cy = posY + spawnYTable[subSlot][typeId] - spawnYTable[0][projectileType];

        // Other projectiles start one body height higher, taken from the type in stats[8]; types
        // 24 and 28 skip this.
        if (!aoeActive && projectileType != 24 && projectileType != 28)
            cy -= heightTable[0][stats[8]];

        // Shooters on path 2 fire from the bottom of the weapon frame.
        if (pathType == 2)
            cy += heightTable[subSlot][typeId];

        if (typeId != 0 && typeId != 31) {
            if (projectileType == 37)
                cy = posY + spawnYTable[subSlot][typeId];
        } else {
            cy = posY;
        }

        // Types 15 and 12 fire projectiles that scan every lane (path 6). Shooters on path 2 fire
        // path 4, and all others path 3.
        int projectilePath = typeId != 15 && typeId != 12 ? (this.pathType == 2 ? 4 : 3) : 6;
        int ydec = slotType * 5;

        Unit projectile = acquire(stats[ydec + 8], projectilePath, cx >> 15, cy >> 15);
        if (projectile == null)
            return null;
        projectile.stats[7] = stats[ydec + 7];

        // Type 20 has no animation and takes the slot reach as its hit height.
        if (projectile.typeId == 20) {
            projectile.baseSequence = -1;
            projectile.stats[11] = stats[ydec + 9];
        } else if (typeId == 1 || typeId == 4 || typeId == 16 || projectileType == 37) {
            // Linked beams start at animation 0, plus level for evolving types, sized by the slot
            // reach and the weapon frame width.
            projectile.baseSequence = 0;
            if (hasEvolutions[projectileType])
                projectile.baseSequence += projectile.level;

            projectile.stats[11] = stats[ydec + 9];
            projectile.stats[10] = widthTable[subSlot][typeId];

            if (projectileType == 37)
                heightTable[1][projectile.typeId] = projectile.stats[11];
        }

        // Every projectile links back to its shooter.
        projectile.attachedUnit = this;

        // Only these shooters keep a link to their projectile.
        if (typeId == 4 || typeId == 16 || typeId == 18 && projectileType == 37)
            attachedUnit = projectile;

        return projectile;
    }

    /**
     * Applies the hit from {@code source}; returns true when this unit is used up.
     */
    private boolean applyDamage(Unit source) {
        boolean removed = false;

        // Paths 0 to 2 are units with health; paths 3, 4 and 6 are projectiles that get used up.
        switch (pathType) {
            case 0:
            case 1:
            case 2: {
                int damage = 0;

                // Charged sources deal damage only once their own charge timer is done and their
                // animation has run 300 ms. Each such hit puts this unit into hurt state with a
                // 500 ms timer.
                if (Assets.isCharged(source.typeId)) {
                    if (source.currentStats[1] <= 0) {
                        currentStats[1] = 500;
                        damage = source.stateTimer >= 300
                                ? source.stats[7] + source.stats[7] * Assets.getBonus(source.typeId, typeId) / 100
                                : 0;
                        setState(6);
                    }
                } else {
                    // The bonus is a percentage: stats[7] 40 with a bonus of 25 gives 50.
                    damage = source.stats[7] + source.stats[7] * Assets.getBonus(source.typeId, typeId) / 100;
                }

                // Retreating towers take no damage, and a type 34 effect with 9999 damage takes 5%
                // of a tower's max health.
                if (Assets.isTower(typeId)) {
                    if (state == 15)
                        damage = 0;
                    else if (source.typeId == 34 && source.stats[7] == 9999)
                        damage = stats[0] * 5 / 100;
                }

                // A type 35 effect damages each unit only once.
                if (source.typeId == 35) {
                    if (coinBonusTaken)
                        damage = 0;
                    else
                        coinBonusTaken = true;
                }

                // Damage is capped at the remaining health, so health stops at exactly 0.
                if (damage > currentStats[0])
                    damage = currentStats[0];

                currentStats[0] -= damage;

                // Death by damage enters state 8 and reports true.
                if (currentStats[0] <= 0) {
                    setState(8);
                    removed = true;
                    break;
                }

                hitFlashTimer = 300;

                // A hit from a source linked to a type 0 unit makes the target flinch.
                if (source.attachedUnit != null && source.attachedUnit.typeId == 0) {
                    setState(6);
                }

                // Units with actions[1] 1 retreat once health drops below 40%: with 1000 max
                // health, at 399 or less.
                if (actions[1] == 1 && state != 15 && currentStats[0] < stats[0] * 40 / 100) {
                    setState(15);
                }
                break;
            }
            case 3:
            case 4:
            case 6: {
                // Summoner effects are never used up here.
                if (!Assets.isSummoner(typeId)) {
                    // A charged beam stops at its target: it is pinned to the middle of the
                    // target's hit box and stops moving. After 300 ms of animation it counts hits
                    // in stats[3].
                    if (Assets.isCharged(typeId)) {
                        removed = true;
                        posY = source.pointY(1) + (source.stats[11] >> 1);
                        prevPosY = posY;
                        movable = false;
                        waiting = true;

                        if (stateTimer >= 300) {
                            if (currentStats[1] <= 0) {
                                currentStats[1] = 500;
                                currentStats[3] = 0;
                                stats[3] = 0;
                                flags[2] = false;
                            }

                            stats[3]++;
                        }
                        break;
                    }

                    // Other projectiles die on their first hit, except AoE ones and type 37.
                    if (!Assets.isAoe(typeId) && typeId != 37) {
                        setState(7);
                        removed = true;
                    }
                }
                break;
            }
            default:
                break;
        }

        return removed;
    }

    /**
     * Draws the unit relative to the camera; only waiting units with an animation are shown. All
     * units of a type share one sprite, so animation and time are set right before each draw call.
     */
    public final void draw(Graphics g) {
        // Type 38 draws the tile rows under itself first.
        if (typeId == 38)
            TileGrid.renderRows(g, 0, false);

        // newY is the lifted y: lifted units are drawn higher by heightOffset.
        int newY = posY - heightOffset;

        updateScreenCell();

        if (waiting && baseSequence > -1) {
            int originY = MapRenderer.cameraY << 15;

            // The tint colour depends on whether the unit is on path 0 or 1.
            if (hitFlashTimer > 0) {
                if (pathType != 0 && pathType != 1)
                    AppUtil.getOverlay().setTint(255, 0, 0, 125);
                else
                    AppUtil.getOverlay().setTint(255, 125, 0, 0);
            }

            int left = TileGrid.mapLeft;
            int top = 0;

            // Charged beams are drawn stretched from the unit to the y kept in targetX, with the
            // tip drawn once the beam stops moving.
            if (Assets.isCharged(typeId)) {
                if (isActive()) {
                    int beamX = left + (this.posX + spawnXTable[0][typeId] >> 15);
                    int beamY = 0 + (targetX + spawnYTable[0][typeId] - originY >> 15);
                    // Length in px from posY up to targetX.
                    int length = targetX - posY >> 15;
                    int sequence = hasEvolutions[typeId] ? level : 0;

                    sprites[typeId].setAnimation(sequence + 1, -1, false);
                    sprites[typeId].setTime(stateTimer);

                    int drawX = beamX + ((stats[10] >> 16) + 1);
                    Rng.drawSprite(g, sprites[typeId], drawX, beamY, sprites[typeId].getWidth(), length,
                            sprites[typeId].getHeight(), true, false);

                    if (!movable) {
                        int tipY = beamY - length;
                        sprites[typeId].setAnimation(0, -1, false);
                        sprites[typeId].setTime(stateTimer);
                        sprites[typeId].draw(g, drawX, tipY);
                    }
                }
            } else if (typeId == 0) {
                // Type 0 shows sub-frame 0, or sub-frame 1 once health is at or below the last
                // tier percentage.
                left += this.posX >> 15;
                top = 0 + (newY - originY >> 15);

                if (state != 7 && state != 8) {
                    sprites[typeId].setAnimation(baseSequence, 0, false);
                    sprites[typeId].setFrame(0);

                    // Type 0 switches to sub-frame 1 at or below the last health tier.
                    if (currentStats[0] <= stats[0] * Assets.healthTiers[healthTierCount - 1] / 100)
                        sprites[typeId].setFrame(1);
                } else {
                    sprites[typeId].setAnimation(baseSequence, -1, false);
                    sprites[typeId].setTime(stateTimer);
                }

                sprites[typeId].draw(g, left, top);

                // The badge is drawn for type 0 units with a level, at the badge anchor.
                if (badgeXTable[typeId] > -9999 && level > 0 && isActive()) {
                    levelBadge.setAnimation(level - 1, 0, false);
                    levelBadge.draw(g, left + badgeXTable[typeId] + levelBadge.getWidth() - 1,
                            top + badgeYTable[typeId]);
                }
            } else {
                int posX = this.posX;

                int animation;
                // While walking, type 18 is drawn 96 px from targetX on the side it comes from, so
                // the walk animation ends at the target.
                if (typeId == 18 && moveMode != 0 && ((animation = sprites[typeId].getAnimation()) == stateSequences[1][typeId]
                        || animation == stateSequences[2][typeId])) {
                    if (animation == stateSequences[1][typeId]) {
                        posX = targetX + 3145728;
                    } else {
                        posX = targetX - 3145728;
                    }
                }

                left += posX >> 15;
                top = 0 + (newY - originY >> 15);

                // Types 21 and 22 shift by their hit box x; types 22 and 27 by half their hit box
                // width.
                if (typeId == 21 || typeId == 22)
                    left += spawnXTable[1][typeId] >> 15;

                if (typeId == 22 || typeId == 27)
                    left += widthTable[1][typeId] >> 16;

                if (typeId != 31 && typeId != 37) {
                    if (typeId != 11 && typeId != 15 || state != 3) {
                        // Flying states 10 to 13 draw animation 10 shifted down by the lift, back
                        // at ground level.
                        if (state >= 10 && state <= 13) {
                            sprites[typeId].setAnimation(10, -1, false);
                            sprites[typeId].setAnimFrame(frameIndex);
                            sprites[typeId].setTime(stateTimer);
                            sprites[typeId].draw(g, left, top + (heightOffset >> 15));
                        }
                    } else {
                        // Types 11 and 15 draw layer 0 or 1 below the body while attacking, picked
                        // by flipped.
                        int frame = flipped ? 0 : 1;
                        sprites[typeId].setAnimation(frame, -1, false);
                        sprites[typeId].setAnimFrame(frameIndex);
                        sprites[typeId].setTime(stateTimer);
                        sprites[typeId].draw(g, left, top);
                    }

                    if (typeId != 0) {
                        sprites[typeId].setAnimation(baseSequence, -1, false);
                        sprites[typeId].setAnimFrame(frameIndex);
                        sprites[typeId].setTime(stateTimer);
                    }

                    if (typeId == 21)
                        left += widthTable[0][typeId] >> 16;

                    if (typeId != 6) {
                        // Type 16 in state 9 draws frame 11.
                        if (state == 9 && typeId == 16) {
                            sprites[typeId].setFrame(11);
                            sprites[typeId].draw(g, left, top);
                        } else {
                            sprites[typeId].draw(g, left, top);
                        }
                    } else {
                        // Type 6 is drawn liftOffset px higher.
                        sprites[typeId].draw(g, left, top - liftOffset);
                    }

                    // Type 11 draws an overlay two animations above sequences 0 and 1.
                    if (typeId == 11 && baseSequence < 2) {
                        sprites[typeId].setAnimation(baseSequence + 2, -1, false);
                        sprites[typeId].setAnimFrame(frameIndex);
                        sprites[typeId].setTime(stateTimer);
                        sprites[typeId].draw(g, left, top);
                    }
                } else {
                    // Types 31 and 37 are stretched to the hit height stats[11] through
                    // Rng.drawSprite.
                    left += spawnXTable[0][typeId] >> 15;
                    int heightA = stats[11] >> 15;
                    sprites[typeId].setAnimation(baseSequence, -1, false);
                    sprites[typeId].setTime(stateTimer);

                    if (typeId == 37)
                        left += widthTable[0][typeId] >> 16;

                    Rng.drawSprite(g, sprites[typeId], left, top, sprites[typeId].getWidth(), heightA,
                            heightTable[0][typeId] >> 15, false, typeId == 37);
                }

                // Badges are drawn only for sprite types below 8.
                if (typeId < 8 && badgeXTable[typeId] > -9999 && level > 0 && isActive()) {
                    levelBadge.setAnimation(level - 1, 0, false);
                    levelBadge.draw(g, left + badgeXTable[typeId], top + badgeYTable[typeId]);
                }
            }

            // The same overlay call drawWaitBadge makes after its tint.
            if (hitFlashTimer > 0) {
                AppUtil.getOverlay().setColor(-8355712);
            }

            // The selection ring is centred on the health bar anchor, and its animation time grows
            // as timer falls from 1500.
            if (isActive() && timer >= 0) {
                selectionSprite.setAnimation(0, -1, false);
                selectionSprite.setTime(1500 - timer);
                selectionSprite.draw(g, left + barXTable[typeId] + (barWidth[typeId] >> 1),
                        top + barYTable[typeId] - selectionSprite.getBaseHeight());
            }
        }
    }

    /**
     * Health bars are drawn only for active units on paths 0 and 1.
     */
    public final void drawHealthBar(Graphics g) {
        if ((pathType == 0 || pathType == 1) && isActive()) {
            int newY = posY - heightOffset;

            int originX = MapRenderer.cameraX << 15;
            int originY = MapRenderer.cameraY << 15;

            int posX = TileGrid.mapLeft + (this.posX - originX >> 15);
            int posY = 0 + (newY - originY >> 15);

            g.setColor(16777215);
            g.fillRect(posX + barXTable[typeId], posY + barYTable[typeId], barWidth[typeId], barHeight[typeId]);
            g.setColor(16711680);

            // Fill width is health proportional to the inner width: width 20 at half health gives
            // 18 × 50 / 100 = 9 px. stats[0] must not be zero.
            int fillWidth = currentStats[0] * (barWidth[typeId] - 2) / stats[0];
            int fillHeight = barHeight[typeId] - 2;
            int fillX = posX + 1 + barXTable[typeId];
            int fillY = posY + 1 + barYTable[typeId];

            // Bars too thin for a border are filled edge to edge
            if (fillHeight <= 0) {
                fillHeight = barHeight[typeId];
                fillWidth = currentStats[0] * barWidth[typeId] / stats[0];
                fillX = posX + barXTable[typeId];
                fillY = posY + barYTable[typeId];
            }

            g.fillRect(fillX, fillY, fillWidth, fillHeight);

            // An empty bar still draws a sliver fillWidth + 2 px wide.
            if (fillWidth <= 0) {
                g.fillRect(fillX, fillY, fillWidth + 2, fillHeight);
            }
        }
    }

    /**
     * Shows a number from 1 to 3, computed as currentStats[3] / 1000 + 1: 1500 gives 2, and 3000
     * or more hides it.
     */
    public final void drawWaitBadge(Graphics g) {
        int health;

        if (isActive() && waiting && baseSequence > -1 && (health = currentStats[3] / 1000 + 1) > 0 && health < 4) {
            int newY = posY - heightOffset;
            int originX = MapRenderer.cameraX << 15;
            int originY = MapRenderer.cameraY << 15;

            int left = TileGrid.mapLeft + (posX - originX >> 15);
            int top = 0 + (newY - originY >> 15);

            int badgeX = left + (spawnXTable[1][typeId] >> 15);
            int badgeY = top + (spawnYTable[1][typeId] + heightTable[1][typeId] >> 15);

            // Tinted while GameState2.selectedSlot is 1.
            if (GameState2.selectedSlot == 1)
                AppUtil.getOverlay().setTint(255, 0, -255, -255);

            Hud.drawNumber(g, Rng.coinIcon, health, 1, badgeX + 5, badgeY, false);

            if (GameState2.selectedSlot == 1)
                AppUtil.getOverlay().setColor(-8355712);
        }
    }

    /**
     * Index of the deepest health tier reached: -1 above the first tier, and 0 for inactive units.
     * With tiers of 60 and 30, 50% health gives 0, 20% gives 1 and 80% gives -1.
     */
    public final int getHealthTier() {
        int n = 0;

        if (isActive()) {
            for (n = 0; n < healthTierCount && currentStats[0] <= stats[0] * Assets.healthTiers[n] / 100; n++) {
            }
            n--;
        }

        return n;
    }

    /**
     * Units on paths 0 to 2 claim their grid cell in SpriteManager.markedCells. Negative cells are
     * skipped, and an index past the array is caught and logged.
     */
    public final void updateScreenCell() {
        if (pathType <= 2) {
            int cx = SpriteManager.toColumn(posX);
            int cy = SpriteManager.toRow(posY);

            try {
                if (cx >= 0 && cy >= 0) {
                    gridX = cx;
                    gridY = cy;

                    if (lastScreenY != gridY) {
                        lastScreenY = gridY;
                    }

                    SpriteManager.markedCells[cy][cx] = this;
                }
            } catch (Exception e) {
                System.out.println("Limit exceeds  " + cx + " " + cy);
            }
        }
    }
}
