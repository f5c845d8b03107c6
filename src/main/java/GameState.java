/*
 * Runs the battle screen: a state machine switched by setPhase drives an intro camera scroll, a
 * sliding bottom panel, free cursor play on the tile map and a unit placement menu. The per-frame
 * update consumes key masks gathered by handleKey and handlePointer. It moves the tile cursor,
 * answers the reinforcement and sell dialogs, and ticks slot cooldowns, popups and the border
 * flash. render draws the cursor, lane markers, gold and wave counters and the slot panel from the
 * same static fields. loadSprites runs for getLoadSteps steps before play, initRound prepares each
 * round, and releaseSprites frees the assets afterwards.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every field is static, so one battle's state is shared by all methods. initRound sizes its
 * per-column and per-slot arrays from TileMap and Assets, so the level data must be set before it
 * runs.
 */
public final class GameState {
  // keys currently held down
  private static int inputFlags;
  // last command key, -1 when none
  private static int pendingCommand = -1;
  // tile under the cursor
  private static int selectedTile;
  // keys pressed since the last update
  private static int pendingInput;
  // tile the tutorial asks the player to select
  public static int targetTile;
  // current game state
  public static int state;
  // allow player control
  public static boolean acting;
  // cursor shown on the map
  public static boolean roundActive;
  // exit transition phase
  public static int exitPhase;
  // index into the level title strings
  public static int currentLevel;
  // cursor animation (1 while over a unit)
  private static int modeCode;
  // cursor frame
  private static Sprite selectSprite;
  // directional arrow sprites
  private static Sprite[] arrowSprites;
  // gold counter icon
  private static Sprite counterSprite;
  // unit icons
  public static Sprite[] unitIcons;
  // row separator
  public static Sprite separatorSprite;
  // item frame sprite
  private static Sprite itemSprite;
  // bonus icons
  public static Sprite[] bonusIcons;
  // wave counter background
  private static Sprite indicatorSprite;
  // hud bar
  public static Sprite counterBar;
  // height of the bottom panel
  public static int bottomHeight;
  // hud y position
  public static int panelY;
  // vertical offset for the wave counter
  private static int titleOffset;
  // width of the gold counter icon
  private static int iconWidth;
  // per-slot flash timers
  private static int[] flashTimers;
  // gold counter animation running
  public static boolean counting;
  // dialog awaiting an answer (0 = reinforcements, 1 = sell)
  private static byte pendingAction;
  // wave start button
  public static Sprite checkSprite;
  // placement preview
  private static Sprite cursorSprite;
  // unit type per slot
  private static int[] slotTypes;
  // cooldown progress per slot
  private static int[] slotProgress;

  /**
   * Index into slotTypes for the highlighted panel slot, kept within the slot list by the menu
   * keys. It is reset to 0 on entering or leaving state 6 and after each placement.
   */
  private static int selectedSlot;
  // image ids of the placement preview
  private static int[] previewImageIds = { 0x180009, 0x170008, 0x170012, 0x1D0000, 0x180000, 0x160030, -1, 0x16002D,
      0x1D0004, 0x18000A, 0x18000B, 0x18000C, 0x170010, 0x1A000A, 0x170014, 0x170016 };
  /**
   * One icon per unit type, indexed by type id. Its length of 10 sets the flash timer array size
   * and the number of loading steps.
   */
  private static final int[] unitImageIds = { 0x160004, 0x150034, 0x160001, 0x160003, 0x160002,
      0x150032, 0x150030, 0x150031, 0x150033, 0x160000 };
  /**
   * Indexed by upgrade level minus one, so levels 1 to 4 each get an overlay icon and level 0 gets
   * none.
   */
  private static int[] bonusImageIds = { 0x160005, 0x160006, 0x160007, 0x160008 };

  // string ids of the level titles
  private static int[] levelTitleIds = { 108, 109, 110, 111, 112, 113, 114, 115, 116, 117,
      118, 119, 120, 121, 122, 123, 124, 125, 126, 127, 128, 129, 130, 131, 132,
      133, 134, 135, 136, 137, 138, 139, 140, 141, 142, 143, 144, 145, 146,
      147 };

  /**
   * The animation length of the last unit icon caps every slot flash timer in updateSlotTimers.
   */
  public static final int lastUnitIndex = unitImageIds.length - 1;
  // incoming unit markers at the top of each column
  private static Sprite headerSprite;
  // header height
  private static int headerHeight;
  // marker animation time per column
  private static int[] cellTimers;
  // show the wave start button
  public static boolean reinforcementsOffered;
  // wave start button blink state
  public static boolean blinkOn;
  // time until the wave starts by itself
  public static int countdownTimer;
  // accumulator for the button blinking
  private static int blinkTimer;
  // player gold amount
  public static int gold;
  // time the red border keeps flashing
  public static int borderFlashTime;
  // border flash timer
  private static int flashTimer;
  // border flash state
  private static byte flashPhase;
  // intro scroll time
  private static int phaseTime;
  // initial wait timer
  private static int graceTimer;
  // units shown during the intro
  private static Unit[] placedUnits;
  // wave units spawned
  private static boolean groupsSpawned;
  // level has a wave started by the player
  private static boolean hasCountdown;
  // cursor is over a unit with health
  private static boolean targetValid;
  // health bar width
  private static int barWidthPx;
  // health bar color
  private static int barColor;
  // soft keys need refreshing
  private static boolean stateChanged;

  /**
   * Indexed by unit.getHealthTier() + 1 in update, so tiers must run from -1 to 1.
   */
  private static final int[] barColors = { 0x32CD32, 0xFF8C00, 0xFF0000 };

  // sprite ids for header
  private static int[] headerImageIds = { 0x140015, 0x150005, 0x13000B, 0x150014, 0x130013,
      -1, 0x140004, 0x1A0004, 0x18000F };

  // fixed point y of the sliding panel
  private static int panelYFixed;

  // blink timer of the placement preview
  private static int hintTimer;

  // time the direction arrows stay visible
  private static int scrollTimer;
  // toggle timer for the target flash
  private static int blinkCounter;
  // flip flop for the target flash
  private static boolean markerFlash;
  // nearest unit per column
  private static Unit[] nearestUnits;
  // marker type per column
  private static int[] laneTargets;
  // number of columns
  private static int laneCount;
  // popup coords
  private static int[] popupX;
  /**
   * Screen y of each popup, taken from popupYFixed on every tick.
   */
  private static int[] popupY;
  /**
   * Popup y in fixed point with 15 fractional bits, so sub-pixel rises add up between frames.
   */
  private static int[] popupYFixed;
  /**
   * Milliseconds each popup has been shown. At 500 or more the slot is free and is neither moved
   * nor drawn.
   */
  private static int[] popupAge;

  /**
   * Next popup slot to write. addPopup advances it modulo 19, so it wraps back to 0 after index
   * 18.
   */
  private static int popupHead = 0;
  // popup strings
  private static String[] popupTexts;

  /**
   * Map a unit type to its placement preview animation
   * 
   * @param i the unit type identifier
   * @return the preview animation index
   */
  private static int toSlotIndex(int i) {
    // Types 0 and 2 with an upgrade level v > 0 use an upgraded preview. Type 0 with v = 1 gives
    // index 8 and type 2 with v = 1 gives index 12; other types map to themselves.
    if (i == 0) {
      if (GameScreen.getUpgradeLevel(i) > 0)
        i = 8 + GameScreen.getUpgradeLevel(i) - 1;
    } else if (i == 2) {
      if (GameScreen.getUpgradeLevel(i) > 0)
        i = 12 + GameScreen.getUpgradeLevel(i) - 1;
    }
    return i;
  }

  /**
   * Calculate the needed loading step count
   * 
   * @return the number of steps taken by loadSprites
   */
  public static int getLoadSteps() {
    // With 10 unit ids and 4 bonus ids this returns 10. Each step index from 0 upward must reach
    // loadSprites once so that every icon gets filled.
    return Math.max(Math.max(1, unitImageIds.length), bonusImageIds.length);
  }

  /**
   * Load the sprite assets for one loading step
   * 
   * @param i the current asset indexing step
   */
  public static void loadSprites(int i) {
    // Step 0 builds the arrays and the shared sprites. It must come first, because later steps
    // write into unitIcons and bonusIcons.
    if (i == 0) {
      unitIcons = new Sprite[unitImageIds.length];
      flashTimers = new int[unitImageIds.length];
      bonusIcons = new Sprite[bonusImageIds.length];
      // Arrow slots match the edge checks in update: 0 for the top row limit, 1 for the left
      // column, 2 for the bottom row and 3 for the right column.
      arrowSprites = new Sprite[4];
      arrowSprites[2] = new Sprite(
          SpriteCache.createSprites(
              new int[] { 0x130002, 0x130003 }, false),
          true);
      arrowSprites[1] = new Sprite(
          SpriteCache.createSprites(
              new int[] { 0x130004, 0x130005 }, false),
          true);
      arrowSprites[3] = new Sprite(
          SpriteCache.createSprites(
              new int[] { 0x130006, 0x130007 }, false),
          true);
      arrowSprites[0] = new Sprite(
          SpriteCache.createSprites(
              new int[] { 0x130008, 0x130009 }, false),
          true);
      // These null checks keep sprites that already exist. releaseSprites nulls them, so the next
      // load rebuilds them.
      if (selectSprite == null)
        selectSprite = new Sprite(
            SpriteCache.createSprites(new int[] { 0x130001, 0x13000A }, false), true);
      if (headerSprite == null) {
        headerSprite = new Sprite(SpriteCache.createSprites(headerImageIds, false), true);
        // headerHeight starts at the marker sprite's y offset. Below, it gains the y of the gold
        // icon's first cell.
        headerHeight = 0 + headerSprite.getOffsetY();
      }
      if (counterSprite == null) {
        Cell frame;
        // iconWidth is the x of the gold icon's first cell. render and handlePointer add 15 to it
        // to find where the slot row begins.
        iconWidth = (frame = (counterSprite = new Sprite(
            SpriteCache.createSprite(0x160012, false), false)).getCell(0)).x;
        headerHeight += frame.y;
      }
      if (indicatorSprite == null) {
        indicatorSprite = new Sprite(
            SpriteCache.createSprite(0x16000B, false), false);
        // titleOffset is the first cell's y of the wave counter background, and render uses it to
        // shift the wave numbers down.
        titleOffset = indicatorSprite.getCell(0).y;
      }
      if (counterBar == null)
        counterBar = new Sprite(
            SpriteCache.createSprite(0x16000C, false), false);
      if (cursorSprite == null)
        cursorSprite = new Sprite(SpriteCache.createSprites(previewImageIds, false), true);
      if (separatorSprite == null)
        separatorSprite = new Sprite(
            SpriteCache.createSprites(
                new int[] { 0x16000A, 0x180012 }, true),
            false);
      if (checkSprite == null)
        checkSprite = new Sprite(SpriteCache.createSprite(0x100024, false), false);
      if (itemSprite == null) {
        itemSprite = new Sprite(
            SpriteCache.createSprite(0x16000D, true), false);
        // The bottom panel height is the slot frame height, plus a 5 pixel margin, plus the height
        // of hud sprite 4. Hud.hudSprites[4] must therefore exist before Hud.loadHud runs below.
        bottomHeight = itemSprite.getHeight() + 5;
        bottomHeight += Hud.hudSprites[4].getHeight();
      }
      Hud.loadHud();
    }
    // After step 0 each step loads one icon of each kind while the index is in range. With 10 unit
    // ids and 4 bonus ids, steps 0 to 3 load both kinds and steps 4 to 9 load unit icons only.
    if (i < unitImageIds.length)
      unitIcons[i] = new Sprite(SpriteCache.createSprite(
          unitImageIds[i], false), false);
    if (i < bonusImageIds.length)
      bonusIcons[i] = new Sprite(SpriteCache.createSprite(
          bonusImageIds[i], false), false);
  }

  /**
   * Release all sprite resources from memory
   */
  public static void releaseSprites() {
    // Every sprite is released and nulled, and releaseUnits also drops the intro units.
    // loadSprites must therefore run again from step 0 before update or render.
    for (int i = unitImageIds.length - 1; i > -1; i--)
      unitIcons[i].release();
    unitIcons = null;
    flashTimers = null;
    releaseUnits();
    for (int i = bonusImageIds.length - 1; i > -1; i--)
      bonusIcons[i].release();
    bonusIcons = null;
    for (int i = 3; i > -1; i--)
      arrowSprites[i].release();
    arrowSprites = null;
    selectSprite.release();
    selectSprite = null;
    headerSprite.release();
    headerSprite = null;
    counterSprite.release();
    counterSprite = null;
    indicatorSprite.release();
    indicatorSprite = null;
    counterBar.release();
    counterBar = null;
    cursorSprite.release();
    cursorSprite = null;
    separatorSprite.release();
    separatorSprite = null;
    checkSprite.release();
    checkSprite = null;
    itemSprite.release();
    itemSprite = null;
    // The per-column arrays are dropped here, and the next initRound rebuilds them.
    nearestUnits = null;
    laneTargets = null;
    cellTimers = null;
  }

  /**
   * Clean up the units shown during the intro
   */
  private static void releaseUnits() {
    // Intro units are detached from the sprite manager only while its lane lists exist. The array
    // is dropped either way, so a second call does nothing.
    if (placedUnits != null && SpriteManager.cellHeads != null) {
      for (int i = 0; i < placedUnits.length; i++) {
        if (placedUnits[i] != null) {
          SpriteManager.removeSprite(placedUnits[i]);
          Unit.release(placedUnits[i]);
        }
      }
    }
    placedUnits = null;
  }

  /**
   * Reset the state for a new round
   */
  public static void resetRound() {
    initRound();
  }

  /**
   * Initialize data for a new round
   */
  public static void initRound() {
    // The start tile is row rows - 5, column offsetX plus half of cellWidth minus one. Rows 12,
    // columns 6, offsetX 1 and cellWidth 4 give 72 - 30 + 1 + 2 - 1 = 44, which is row 7, column
    // 2.
    targetTile = (selectedTile = TileMap.rows * TileMap.columns
        - 5 * TileMap.columns + TileMap.offsetX
        + (TileMap.cellWidth >> 1)) - 1;
    // In chapter 2 the level's bonus gold is added to the starting amount.
    gold = Assets.startGold[TileMap.levelIndex];
    if (GameState2.chapterIndex == 2)
      gold += Assets.bonusGold[TileMap.levelIndex];
    // setPhase reads the old state before replacing it, so this call still leaves whatever state
    // the previous round ended in.
    setPhase(1);
    phaseTime = 0;
    roundActive = false;
    // A graceTimer of 2000 holds the intro camera still for two seconds before phaseTime counts. A
    // borderFlashTime of 3000 means no border flash.
    graceTimer = 2000;
    borderFlashTime = 3000;
    flashTimer = 0;
    flashPhase = (byte) 0;
    // The popup arrays are allocated on the first round and then reused.
    if (popupX == null) {
      // up to 20 popups at once
      popupX = new int[20];
      popupY = new int[20];
      popupYFixed = new int[20];
      popupAge = new int[20];
      popupTexts = new String[20];
    }
    for (int i = 0; i < 20; i++) {
      // clear popup state
      popupX[i] = 0;
      popupY[i] = 0;
      popupYFixed[i] = 0;
      // Age 500 marks each popup as expired, so nothing is drawn until addPopup restarts a slot.
      popupAge[i] = 500;
      popupHead = 0;
    }

    // One entry per map column. laneCount caches the length used by refreshCells, render and
    // updateCellTimers.
    nearestUnits = new Unit[TileMap.columns];
    laneTargets = new int[TileMap.columns];
    cellTimers = new int[TileMap.columns];
    laneCount = laneTargets.length;
    for (int i = 0; i < laneCount; i++) {
      // -1 means no incoming-unit marker is drawn in that column.
      laneTargets[i] = -1;
      cellTimers[i] = 0;
    }

    // normal cursor mode
    modeCode = 0;
    if (selectSprite != null)
      selectSprite.setAnimation(modeCode, -1, true);
    groupsSpawned = false;
    // A level has a wave start button only when its wave unit type is not negative.
    hasCountdown = Assets.waveUnitTypes[TileMap.levelIndex] > -1;
    selectedSlot = 0;
    // Two passes run over the level's eight slot columns. The first counts the entries that are
    // not -1 to size the arrays, and the second copies them in order with the gaps closed. A row
    // of 3, -1, 5 followed by five -1 entries gives slotTypes {3, 5}.
    int count = 0;
    for (int column = 0; column < 8; column++) {
      byte slotType = Assets.slotTable[Assets.levelRows[TileMap.levelIndex]][column];
      if (slotType > -1)
        count++;
    }
    slotTypes = new int[count];
    slotProgress = new int[count];
    int slot = 0;
    for (int column = 0; column < 8; column++) {
      byte slotType;
      if ((slotType = Assets.slotTable[Assets.levelRows[TileMap.levelIndex]][column]) > -1) {
        slotTypes[slot] = slotType;
        slotProgress[slot] = 0;
        slot++;
      }
    }
    // If the first column is -1, every slot starts with a full cooldown and is ready at once.
    // Otherwise only the first slot does, and the rest count up from 0.
    if (Assets.slotTable[Assets.levelRows[TileMap.levelIndex]][0] == -1) {
      for (int index = 0; index < count; index++)
        slotProgress[index] = Assets.unitCooldowns[slotTypes[index]];
    } else
      slotProgress[0] = Assets.unitCooldowns[slotTypes[0]];
    // The panel starts at the display height, below the screen, and slides up during state 3.
    panelY = Display2.height;
    pendingAction = (byte) -1;
    countdownTimer = 0;
    Display2.tutorialActive = false;
    Display2.tutorialPaused = false;
    Unit.slotsInUse = 1;
    exitPhase = 0;
    Display2.tutorialStep = 0;
    stateChanged = false;
  }

  /**
   * Leave the current state and switch to the supplied one
   * 
   * @param i next state identifier
   */
  public static void setPhase(int i) {
    // The first switch tears down the state being left and the second prepares the new one. state
    // is assigned only after both, so the first switch sees the old value.
    switch (state) {
      case 2:
        releaseUnits();
        MapRenderer.scrollY = TileGrid.scrollOffset;
      // Case 2 falls through to here, so leaving either state 2 or state 5 puts the cursor and the
      // tutorial target back on the start tile.
      case 5:
        targetTile = (selectedTile = TileMap.rows * TileMap.columns
            - 5 * TileMap.columns + TileMap.offsetX + (TileMap.cellWidth >> 1)) - 1;
        break;
      // Leaving the panel slide clears both control flags and switches the grid on.
      case 3:
        acting = false;
        roundActive = false;
        TileGrid.active = true;
        break;
      // Leaving the placement menu returns to the first slot and shows its preview animation.
      case 6:
        selectedSlot = 0;
        cursorSprite.setAnimation(toSlotIndex(slotTypes[selectedSlot]),
            0, false);
        break;
      default:
        break;
    }
    switch (i) {
      case 1:
        phaseTime = 0;
        roundActive = false;
        graceTimer = 2000;
        break;
      case 2:
        break;
      case 4:
        // Free play: the cursor takes input, is drawn, and the grid runs. During a tutorial the
        // wave manager runs only before step 2.
        acting = true;
        roundActive = true;
        TileGrid.active = true;
        if (Display2.tutorialActive)
          WaveManager.active = Display2.tutorialStep < 2;
        else
          WaveManager.active = true;
        if (Display2.tutorialSkippable)
          Display2.tutorialActive = true;
        break;
      case 5:
        if (Display2.tutorialPhase == 0 && Display2.tutorialStep == 0)
          Display2.tutorialActive = true;
        break;
      case 6:
        // The placement menu takes control from the map cursor. acting is false, so update skips
        // the cursor code, while roundActive keeps the cursor drawn.
        selectedSlot = 0;
        cursorSprite.setAnimation(toSlotIndex(slotTypes[selectedSlot]),
            0, false);
        // In tutorial 7, opening the menu at step 1 of phase 0 or phase 1 advances the tutorial.
        if (Display2.tutorialActive && Display2.tutorialId == 7
            && ((Display2.tutorialPhase == 0 && Display2.tutorialStep == 1)
                || (Display2.tutorialPhase == 1 && Display2.tutorialStep == 1)))
          Display2.setAdvance(true);
        acting = false;
        roundActive = true;
        TileGrid.active = false;
        break;
      case 7:
        Display2.tutorialActive = true;
        break;
      default:
        // Any state without its own case, such as 3, starts with the cursor hidden and the grid
        // stopped.
        acting = false;
        roundActive = false;
        TileGrid.active = false;
        break;
    }
    state = i;
    // Entering state 7 does not flag a soft-key refresh, so the previous keys stay. Every other
    // state gets new keys on the next update.
    if (i != 7)
      stateChanged = true;
    // Input pressed before the change is dropped so it cannot act in the new state.
    clearInput();
  }

  /**
   * Update the current game state for the supplied time slice
   * 
   * @param i elapsed milliseconds since the last invocation
   */
  public static void update(int i) {
    // hintTimer counts down from 600 and restarts once it goes below 0. render shows the placement
    // preview only while it is above 300, giving a 300 ms on, 300 ms off blink.
    if ((hintTimer -= i) < 0)
      hintTimer = 600;
    // Soft keys are rebuilt once per flagged change, on the next update after setPhase.
    if (stateChanged) {
      updateSoftKeys();
      stateChanged = false;
    }
    counterBar.update(i);
    // States 1 and 2 are the intro. The skip command 14 or a held 0x10 key jumps past this block
    // to the skip branch.
    if (state < 3) {
      if (pendingCommand != 14 && (inputFlags & 0x10) == 0) {
        // This block runs only on the first tick of state 1, while both timers still hold their
        // start values.
        if (phaseTime == 0 && graceTimer == 2000
            && state == 1) {
          // Intro units are built only when padRows is 0.
          if (TileMap.padRows == 0 || TileMap.padRows == 0) {
            int unitCount = 0;
            int[] counts = new int[8];
            // At most two units of each wave type appear, or one when the level has a bonus slot,
            // and types 5 and 7 are never shown. On a bonus level, wave counts of 3 and 1 give one
            // unit each.
            int perType = 2;
            if (Assets.hasBonusSlot(TileMap.levelIndex))
              perType = 1;
            for (int type = 0; type < 8; type++) {
              int available;
              if ((available = WaveManager.counts[type]) > perType)
                counts[type] = perType;
              else
                counts[type] = available;
              if (type == 7 || type == 5)
                counts[type] = 0;
              unitCount += counts[type];
            }
            if (Assets.hasBonusSlot(TileMap.levelIndex))
              unitCount++;
            // The extra entry at the end holds the bonus unit.
            placedUnits = new Unit[unitCount];
            int[] backX;
            int[] backY;
            int[] frontX;
            int[] frontY;
            // Two layouts of fixed pixel spots, 48 pixels per column counted from offsetX. One has
            // four back spots and eight front spots in two rows 27 pixels apart; the other has two
            // back spots and four front spots.
            if (perType == 2) {
              backX = new int[4];
              backY = new int[4];
              frontX = new int[8];
              frontY = new int[8];
              backX[0] = TileMap.offsetX * 48 + 36;
              backY[0] = 36;
              backX[1] = TileMap.offsetX * 48 + 36 + 96;
              backY[1] = 36;
              backX[2] = TileMap.offsetX * 48 + 12 + 48;
              backY[2] = 18;
              backX[3] = TileMap.offsetX * 48 + 12 + 144;
              backY[3] = 18;
              for (int row = 0; row < 2; row++) {
                for (int column = 0; column < 4; column++) {
                  frontX[(row << 2) + column] = TileMap.offsetX * 48 + 36 + column * 48;
                  frontY[(row << 2) + column] = 72 + row * 27;
                }
              }
            } else {
              backX = new int[2];
              backY = new int[2];
              frontX = new int[4];
              frontY = new int[4];
              backX[0] = TileMap.offsetX * 48 + 36;
              backY[0] = 50;
              backX[1] = TileMap.offsetX * 48 + 36 + 96;
              backY[1] = 36;
              for (int row = 0; row < 2; row++) {
                for (int column = 0; column < 2; column++) {
                  frontX[(row << 1) + column] = TileMap.offsetX * 48 + 24 + column * 168;
                  frontY[(row << 1) + column] = 72 + row * 27;
                }
              }
            }
            int backIndex = 0;
            int frontIndex = 0;
            int unitIndex = 0;
            for (int type = 0; type < 8; type++) {
              // Types whose id type + 8 is unlocked take front spots in order, and the rest take
              // back spots.
              for (int k = 0; k < counts[type]; k++) {
                if (Assets.isUnlocked(type + 8)) {
                  placedUnits[unitIndex] = Unit.acquire(type + 8, 0,
                      frontX[frontIndex], frontY[frontIndex]);
                  frontIndex++;
                } else {
                  placedUnits[unitIndex] = Unit.acquire(type + 8, 0,
                      backX[backIndex], backY[backIndex]);
                  backIndex++;
                }
                placedUnits[unitIndex].setState(16);
                unitIndex++;
              }
            }
            if (Assets.hasBonusSlot(TileMap.levelIndex)) {
              int bonusType = Assets.getBonusUnit(TileMap.levelIndex);
              Unit.sprites[bonusType].setAnimation(0, 0, false);
              // center unit horizontally
              int x = (TileMap.columns * 48
                  - Unit.sprites[bonusType].getWidth()) / 2
                  + Unit.sprites[bonusType].getOffsetX();
              // y sets the bonus unit so that its height, shifted down 15 bits from fixed point to
              // pixels, ends at row 72. Another 14 pixels are taken off when the unit is acquired.
              int y = 72 - (Unit.heightTable[0][bonusType] >> 15);
              placedUnits[unitCount - 1] = Unit.acquire(bonusType, 0, x, y - 14);
              placedUnits[unitCount - 1].setState(16);
            }
            SpriteManager.update(0);
          }
          // viewHeight is 0 when there are pad rows. Otherwise it is 72 minus the hud height minus
          // 20, for example 32 with a 20 pixel hud.
          if (TileMap.padRows > 0)
            TileGrid.viewHeight = 0;
          else
            TileGrid.viewHeight = 72 - Hud.getHudHeight() - 20
                + TileMap.padRows * 36;
          // The level title stays shown in message mode 3 through the intro. panelFlag is cleared
          // again when state 1 ends.
          Display2.showMessage(AppUtil.getString(levelTitleIds[currentLevel]), 3);
          Display2.panelFlag = true;
        }
        // vertical extent of the intro scroll
        int scrollRange = (TileMap.rows - 5) * 36 + 18;
        // phaseTime counts up only after the 2000 ms grace has run out. With 12 rows the range is
        // 7 * 36 + 18 = 270 pixels, so after 1500 ms the scroll term is 1500 * 270 / 3000 = 135.
        if (graceTimer <= 0)
          phaseTime += i;
        else
          graceTimer -= i;
        if (state == 1) {
          // scroll down across the map
          TileGrid.setScroll(72 - (phaseTime * scrollRange / 3000 - Display2.height / 2));
          MapRenderer.setCamera(0, TileGrid.scrollOffset, 0, 0);
          // At 3000 ms phaseTime is clamped, and the reverse pass of state 2 starts from that
          // value.
          if (phaseTime > 3000) {
            phaseTime = 3000;
            setPhase(2);
            Display2.panelFlag = false;
            return;
          }
        } else {
          // setPhase(2) leaves phaseTime at 3000 and it keeps growing, so remaining + 3000 falls
          // from 3000 toward 0 and replays the state 1 motion backwards. After 1000 more ms the
          // term is 2000.
          int remaining = 3000 - phaseTime;
          TileGrid.setScroll(72 - ((remaining + 3000) * scrollRange / 3000 - Display2.height / 2));
          MapRenderer.setCamera(0, TileGrid.scrollOffset, 0, TileGrid.viewHeight);
          // true when map is fully scrolled
          if (TileGrid.scrollOffset >= TileMap.rows * 36 - 72 + Hud.getHudHeight()) {
            // The panel y is stored as fixed point with 15 fractional bits for the slide in state
            // 3.
            panelYFixed = Display2.height << 15;
            // Tutorial phase 0, or phases 1 and 4 to 17, at step 0 go to tutorial state 7 with
            // exitPhase 3. All other cases go straight to the panel slide.
            if ((Display2.tutorialPhase == 0
                && Display2.tutorialStep == 0)
                || ((Display2.tutorialPhase == 1
                    || Display2.tutorialPhase == 4
                    || Display2.tutorialPhase == 5
                    || Display2.tutorialPhase == 6
                    || Display2.tutorialPhase == 7
                    || Display2.tutorialPhase == 8
                    || Display2.tutorialPhase == 9
                    || Display2.tutorialPhase == 10
                    || Display2.tutorialPhase == 11
                    || Display2.tutorialPhase == 12
                    || Display2.tutorialPhase == 13
                    || Display2.tutorialPhase == 14
                    || Display2.tutorialPhase == 15
                    || Display2.tutorialPhase == 16
                    || Display2.tutorialPhase == 17)
                    && Display2.tutorialStep == 0)) {
              setPhase(7);
              exitPhase = 3;
            } else
              setPhase(3);
            // A message still in mode 2 is hidden when the intro ends.
            if (Display2.getMessageMode() == 2)
              Display2.hideMessage();
            panelY = Display2.height;
            return;
          }
        }
        return;
      }
      // intro skipped
      int viewHeight = Display2.height - Hud.getHudHeight() - bottomHeight;
      // Skipping sets the play scroll directly. It is rows * 36 - 72, minus half the visible map
      // height, minus 36, plus twice the text line height.
      TileGrid.setScroll(TileMap.rows * 36 - 72 - viewHeight / 2 - 36
          + (Display2.textRenderer.getHeight() << 1));
      MapRenderer.setCamera(0, TileGrid.scrollOffset, 0, TileGrid.viewHeight);
      // Intro units exist only when padRows is 0, so only then are they released.
      if (TileMap.padRows == 0 || TileMap.padRows == 0)
        releaseUnits();
      // The skip goes to state 5 with the panel already at rest, bypassing the slide of state 3.
      setPhase(5);
      panelY = Display2.height - bottomHeight - Hud.getHudHeight();
      clearInput();
      Display2.refreshLayout();
      if (Display2.getMessageMode() == 2)
        Display2.hideMessage();
      arrowSprites[2].setAnimation(1, -1, true);
      return;
    }
    // The panel slides up while no overlay is open, and the scroll is held at the play position on
    // each frame.
    if (state == 3 && !Display2.overlayFlag) {
      int viewHeight = Display2.height - Hud.getHudHeight() - bottomHeight;
      TileGrid.setScroll(TileMap.rows * 36 - 72 - viewHeight / 2 - 36
          + (Display2.textRenderer.getHeight() << 1));
      // step is 100 pixels per second in 15-bit fixed point, since 3276800 is 100 << 15. A 50 ms
      // tick moves 163840, which is 5 pixels.
      int step = i * 3276800 / 1000;
      // slide the panel up
      panelY = (panelYFixed -= step) >> 15;
      int restY = Display2.height - bottomHeight - Hud.getHudHeight();
      // Once the panel passes its rest y, free play begins and the panel snaps to rest.
      if (panelY < restY) {
        TileGrid.setScroll(TileMap.rows * 36 - 72 - viewHeight / 2 - 36
            + (Display2.textRenderer.getHeight() << 1));
        setPhase(4);
        panelY = Display2.height - bottomHeight - Hud.getHudHeight();
        return;
      }
      MapRenderer.setCamera(0, TileGrid.scrollOffset, 0, TileGrid.viewHeight);
      return;
    }
    if (state == 5) {
      // State 5 hands over only when the renderer's scroll equals scrollOffset minus half the
      // display height.
      if (MapRenderer.scrollY == TileGrid.scrollOffset - Display2.height / 2) {
        if (Display2.tutorialPhase == 0
            && Display2.tutorialStep == 0) {
          setPhase(7);
          exitPhase = 4;
          return;
        }
        // These are the same tutorial phases as at the end of the intro, but exitPhase 4 marks
        // this route.
        if ((Display2.tutorialPhase == 1
            || Display2.tutorialPhase == 4
            || Display2.tutorialPhase == 5
            || Display2.tutorialPhase == 6
            || Display2.tutorialPhase == 7
            || Display2.tutorialPhase == 8
            || Display2.tutorialPhase == 9
            || Display2.tutorialPhase == 10
            || Display2.tutorialPhase == 11
            || Display2.tutorialPhase == 12
            || Display2.tutorialPhase == 13
            || Display2.tutorialPhase == 14
            || Display2.tutorialPhase == 15
            || Display2.tutorialPhase == 16
            || Display2.tutorialPhase == 17)
            && Display2.tutorialStep == 0) {
          setPhase(7);
          exitPhase = 4;
          return;
        }
        setPhase(4);
      }
      return;
    }
    // The gold icon animation plays once per trigger and then rests on frame 0.
    if (counting) {
      counterSprite.update(i);
      if (counterSprite.isFinished()) {
        counting = false;
        counterSprite.setFrame(0);
      }
    }
    if (acting) {
      int keys = 0;
      // Presses are consumed once. Holding a key in inputFlags does not repeat the movement.
      if (pendingInput != 0) {
        // consume pending mask
        keys = pendingInput;
        pendingInput = 0;
      }
      int column = selectedTile % TileMap.columns;
      int row = selectedTile / TileMap.columns;
      int oldColumn = column;
      int oldRow = row;
      // Each edge of the selectable area the cursor touches switches on that edge's arrow. The
      // area is columns offsetX to maxX and rows 5 + padRows to rows - 5.
      if (column <= TileMap.offsetX
          && arrowSprites[1].getAnimation() == 0)
        arrowSprites[1].setAnimation(1, -1, true);
      if (column + 1 > TileMap.maxX
          && arrowSprites[3].getAnimation() == 0)
        arrowSprites[3].setAnimation(1, -1, true);
      if (row <= 5 + TileMap.padRows
          && arrowSprites[0].getAnimation() == 0)
        arrowSprites[0].setAnimation(1, -1, true);
      if (row + 1 >= TileMap.rows - 4
          && arrowSprites[2].getAnimation() == 0)
        arrowSprites[2].setAnimation(1, -1, true);
      // Mask 0x1 moves one column left, or at the left edge shows the arrows for 1000 ms. Moving
      // left hides the right arrow, and after step 1 of tutorial phase 0 it also hides the top
      // arrow.
      if ((keys & 0x1) != 0) {
        if (column > TileMap.offsetX) {
          column--;
          scrollTimer = 0;
        } else if (column == TileMap.offsetX)
          scrollTimer = 1000;
        if (arrowSprites[3].getAnimation() == 1) {
          if (Display2.tutorialActive
              && Display2.tutorialStep > 1
              && Display2.tutorialPhase == 0)
            arrowSprites[0].setAnimation(0, -1, true);
          arrowSprites[3].setAnimation(0, -1, true);
        }
      }
      if ((keys & 0x2) != 0) {
        if (column < TileMap.maxX) {
          column++;
          if (arrowSprites[1].getAnimation() == 1) {
            if (Display2.tutorialActive
                && Display2.tutorialStep > 1
                && Display2.tutorialPhase == 0)
              arrowSprites[0].setAnimation(0, -1, true);
            arrowSprites[1].setAnimation(0, -1, true);
          }
          scrollTimer = 0;
        } else if (column == TileMap.maxX)
          scrollTimer = 1000;
      }
      // Row moves also shift the view by 27 pixels per row.
      if ((keys & 0x4) != 0) {
        if (row > 5 + TileMap.padRows) {
          row--;
          TileGrid.setScroll(TileGrid.scrollOffset - 27);
          if (arrowSprites[2].getAnimation() == 1)
            arrowSprites[2].setAnimation(0, -1, true);
          scrollTimer = 0;
        } else if (row == 5 + TileMap.padRows)
          scrollTimer = 1000;
      }
      if ((keys & 0x8) != 0) {
        if (row < TileMap.rows - 5) {
          row++;
          TileGrid.setScroll(TileGrid.scrollOffset + 27);
          if (arrowSprites[0].getAnimation() == 1)
            arrowSprites[0].setAnimation(0, -1, true);
          scrollTimer = 0;
        } else if (row == TileMap.rows - 5)
          scrollTimer = 1000;
      }
      // selectedTile is rebuilt only when the cursor moved. Row 7, column 3 with 6 columns gives
      // 45.
      if (column != oldColumn || row != oldRow)
        selectedTile = row * TileMap.columns + column;
      // The reinforcements command opens a yes/no dialog with pendingAction 0. Answer 0 to it
      // spawns the wave groups below.
      if (pendingCommand == GameState2.reinforcementsCommand
          && Display2.pendingChoice == -1) {
        // ask whether to call the reinforcements
        Display2.showDialog(AppUtil.getString(77), AppUtil.getString(65));
        Display2.choiceMode = 3;
        pendingAction = (byte) 0;
        clearInput();
      } else if (Display2.pendingChoice > -1) {
        if (Display2.pendingChoice == 0
            && pendingAction == 0) {
          // All group slots are cleared before the new groups claim theirs.
          for (int slot = 0; slot < Unit.slotInUse.length; slot++)
            Unit.slotInUse[slot] = false;
          int groupCount;
          // Reinforcements level + 1 picks the groups: 1-2 gives one at position 3, 3-4 gives two at
          // 2 and 4, and 5 gives three at 1, 3 and 5. killsPerGroup becomes that count.
          Unit.units = new Unit[groupCount = GameScreen.getReinforcementsLevel() + 1];
          int[] positions = null;
          switch (groupCount) {
            case 1:
            case 2:
              positions = new int[] { 3 };
              Unit.slotInUse[0] = true;
              break;
            case 3:
            case 4:
              positions = new int[] { 2, 4 };
              Unit.slotInUse[0] = true;
              Unit.slotInUse[1] = true;
              break;
            case 5:
              positions = new int[] { 1, 3, 5 };
              Unit.slotInUse[0] = true;
              Unit.slotInUse[1] = true;
              Unit.slotInUse[2] = true;
              break;
            default:
              break;
          }
          // slotsInUse of 1, 2 or 3 picks the x layout below.
          Unit.slotsInUse = positions.length;
          groupsSpawned = true;
          int spawnX = 0;
          int spawnRow = TileMap.rows - 4;
          // Every group spawns on row rows - 4, lowered by half of type 6's fixed-point height
          // through the 16-bit shift.
          int spawnY = TileGrid.toPixelY(spawnRow) + (Unit.heightTable[0][6] >> 16);
          for (int slot = 0; slot < Unit.slotInUse.length; slot++) {
            if (Unit.slotInUse[slot]) {
              Sprite sprite = Unit.sprites[6];
              // Three groups sit at the left edge, the middle and the right edge. Two sit at the
              // quarter and three-quarter points plus 10, so a 240 pixel wide screen gives x 70
              // and 190.
              if (Unit.slotsInUse == 3) {
                if (slot == 0)
                  spawnX = (sprite.getWidth() >> 1) + 10;
                else if (slot != 1)
                  spawnX = AppUtil.getScreenWidth() - (sprite.getWidth() >> 1);
                else
                  spawnX = (AppUtil.getScreenWidth() >> 1) + 10;
              } else if (Unit.slotsInUse == 2) {
                if (slot == 0)
                  spawnX = (AppUtil.getScreenWidth() >> 2) + 10;
                else if (slot == 1)
                  spawnX = 3 * (AppUtil.getScreenWidth() >> 2) + 10;
              } else
                spawnX = (AppUtil.getScreenWidth() >> 1) + 10;
              Unit.units[slot] = Unit.acquire(Assets.waveUnitTypes[TileMap.levelIndex], 2,
                  spawnX, spawnY);
              // With three groups, the one at position 3, which is slot 1, is lifted by 30.
              if (positions.length == 3 && positions[slot] == 3)
                Unit.units[slot].liftOffset = 30;
            }
          }
        } else if (Display2.pendingChoice == 0
            && pendingAction == 1) {
          if (Display2.tutorialActive
              && Display2.tutorialPhase == 2)
            Display2.setAdvance(true);
          // Selling places a popup with the refund label at the unit's horizontal centre in screen
          // pixels, adds 15 gold and empties the tile.
          Unit unit = Unit.pool[TileMap.occupancy[selectedTile]];
          int cameraXFixed = MapRenderer.cameraX << 15;
          addPopup(TileGrid.mapLeft
              + (unit.posX + (Unit.widthTable[0][unit.typeId] >> 1) - cameraXFixed >> 15),
              0 + ((unit.pointY(0) >> 15) - MapRenderer.cameraY),
              Assets.getRefundLabel());
          gold += 15;
          TileMap.setOccupant(-1, selectedTile);
        }
        // Any answer clears the choice, returns to free play, rebuilds the soft keys and resets
        // pendingAction to -1.
        Display2.pendingChoice = -1;
        setPhase(4);
        updateSoftKeys();
        pendingAction = (byte) -1;
      }
      // break selection leaves this whole block. On a wrong-tile fire press in tutorial step 4,
      // this frame's hover, arrow and marker updates are skipped as well.
      selection: {
        // Mask 0x10 on a tile with an active tower asks to sell it. On any other tile it opens the
        // placement menu, but only when nothing is selected on the game screen.
        if ((keys & 0x10) != 0) {
          if (TileMap.hasActiveTower(selectedTile)) {
            // ask whether to sell the unit
            Display2.showDialog(AppUtil.getString(77),
                AppUtil.formatString(AppUtil.getString(64),
                    new String[] { new StringBuffer().append("").append(15).toString() }));
            Display2.choiceMode = 3;
            pendingAction = (byte) 1;
          } else if (GameScreen.selection == -1) {
            if (Display2.tutorialActive
                && Display2.tutorialPhase == 0
                && Display2.tutorialStep == 4
                && selectedTile != targetTile)
              break selection;
            setPhase(6);
          }
          clearInput();
        }
        targetValid = false;
        // The cursor switches to animation 1 over an occupied tile that passes the collision
        // check. A unit whose max health is 0 gets no bar.
        if (TileMap.occupancy[selectedTile] != -1
            && TileMap.checkCollision(2, selectedTile, -9999)) {
          if (modeCode != 1) {
            // hovering over a unit
            modeCode = 1;
            selectSprite.setAnimation(modeCode, -1, true);
          }
          targetValid = true;
          Unit unit;
          if ((unit = Unit.pool[TileMap.occupancy[selectedTile]]).stats[0] == 0)
            targetValid = false;
          else {
            // The bar is 70% of the cursor width. For a 48 pixel cursor and a unit at 50 of 100
            // health, the width is 48 * 70 / 100 = 33, and the fill is 50 * 31 / 100 = 15 pixels.
            int barWidth = selectSprite.getWidth() * 70 / 100;
            barWidthPx = unit.currentStats[0] * (barWidth - 2) / unit.stats[0];
            barColor = barColors[unit.getHealthTier() + 1];
          }
        } else if (modeCode != 0) {
          modeCode = 0;
          selectSprite.setAnimation(modeCode, -1, true);
        }
        for (int arrow = 0; arrow < 4; arrow++)
          arrowSprites[arrow].update(i);
        // In tutorial step 4 of phase 0 the target marker toggles every 500 ms.
        if (Display2.tutorialActive
            && Display2.tutorialPhase == 0
            && Display2.tutorialStep == 4
            && (blinkCounter += i) >= 500) {
          blinkCounter = 0;
          markerFlash = !markerFlash;
        }
      }
      if (Display2.tutorialPointer != null)
        Display2.tutorialPointer.update(i);
      // Cooldowns pause while the tutorial runs on level 3.
      if (TileMap.levelIndex != 3
          || !Display2.tutorialActive) {
        int slotCount = slotProgress.length;
        for (int slot = 0; slot < slotCount; slot++) {
          if (slotProgress[slot] < Assets.unitCooldowns[slotTypes[slot]]) {
            slotProgress[slot] += i;
            // When a slot's cooldown completes, its flash timer restarts. In tutorial phase 0,
            // step 3, this also advances the tutorial.
            if (slotProgress[slot] >= Assets.unitCooldowns[slotTypes[slot]]) {
              flashTimers[slot] = 0;
              if (Display2.tutorialActive
                  && Display2.tutorialPhase == 0
                  && Display2.tutorialStep == 3)
                Display2.setAdvance(true);
            }
          }
        }
      }
    }
    // Placement menu input is handled only while the grid does not report complete.
    if (state == 6 && !TileGrid.isComplete()) {
      int keys = 0;
      if (pendingInput != 0) {
        keys = pendingInput;
        pendingInput = 0;
      }
      // The right and left masks move the highlight within the slot list and restart the preview
      // blink.
      if ((keys & 0x2) != 0) {
        if (selectedSlot < slotTypes.length - 1) {
          selectedSlot++;
          hintTimer = 600;
        }
      } else if ((keys & 0x1) != 0 && selectedSlot > 0) {
        selectedSlot--;
        hintTimer = 600;
      }
      // With a command other than 0 and no fire press, command 5 closes the menu and any other
      // command does nothing. Command 0 or a fire press attempts a placement.
      if (pendingCommand != 0 && (keys & 0x10) == 0) {
        if (pendingCommand == 5) {
          setPhase(4);
          if (Display2.tutorialActive
              && Display2.tutorialId == 7
              && ((Display2.tutorialPhase == 0
                  && Display2.tutorialStep == 2)
                  || (Display2.tutorialPhase == 1
                      && Display2.tutorialStep == 1)))
            Display2.setAdvance(false);
        }
      } else
        activateSlot();
      // Any press clears input and switches the preview to the slot now selected.
      if (keys > 0) {
        clearInput();
        cursorSprite.setAnimation(toSlotIndex(slotTypes[selectedSlot]), 0, false);
      }
    }
    Hud.updateHud(i);
    if (state == 4) {
      selectSprite.update(i);
      updateSlotTimers(i);
    }
    // Setting borderFlashTime below 3000 makes the red border toggle every 200 ms until it climbs
    // back to 3000.
    if (borderFlashTime < 3000) {
      borderFlashTime += i;
      // The phase flips on the first tick after flashTimer passes 200.
      if ((flashTimer += i) > 200) {
        flashTimer = 0;
        if (flashPhase != 1)
          flashPhase = (byte) 1;
        else
          flashPhase = (byte) 0;
      }
    } else
      flashPhase = (byte) 0;
    // Lane markers are recomputed each frame from the sprite manager's lane lists before their
    // timers advance.
    refreshCells();
    updateCellTimers(i);
    updatePopups(i);
    if (scrollTimer > 0)
      scrollTimer -= i;
    updateCountdown(i);
  }

  /**
   * Advance the wave start countdown
   * 
   * @param i elapsed milliseconds since the last update
   */
  public static void updateCountdown(int i) {
    // The countdown runs only while it is positive, the groups have not spawned and the level has
    // a start button. Meanwhile the button blinks every 200 ms.
    if (!groupsSpawned && hasCountdown
        && countdownTimer > 0) {
      countdownTimer -= i;
      if ((blinkTimer += i) >= 200) {
        blinkTimer = 0;
        blinkOn = !blinkOn;
      }
      // Reaching zero leaves the button lit, sets Display2.flashDone and flags a soft-key refresh.
      if (countdownTimer <= 0) {
        blinkOn = true;
        Display2.flashDone = true;
        stateChanged = true;
        return;
      }
    } else {
      // After time runs out and before the groups spawn, the button stays lit. In every other case
      // it is off.
      if (countdownTimer <= 0 && !groupsSpawned
          && hasCountdown) {
        blinkOn = true;
        return;
      }
      blinkOn = false;
    }
  }

  /**
   * Render the hud into the given graphics context
   * 
   * @param g graphics context for drawing
   */
  public static void render(Graphics g) {
    // In the intro states, or when the display is not in mode 0, only the border flash below is
    // drawn.
    if (state > 2 && Display2.instance.mode == 0) {
      int x = TileGrid.mapLeft - MapRenderer.cameraX;
      // One marker is drawn per column, 48 pixels apart from the map's left edge in screen space.
      // Each is advanced by its column's accumulated time.
      for (int lane = 0; lane < laneCount; lane++) {
        if (laneTargets[lane] > -1) {
          headerSprite.setAnimation(laneTargets[lane], -1, false);
          headerSprite.update(cellTimers[lane]);
          headerSprite.draw(g, x + 24, headerSprite.getOffsetY());
        }
        x += 48;
      }
      // The cursor, popups and panel appear only outside a tutorial or in tutorial 7, and never
      // while an overlay is open.
      if ((!Display2.tutorialActive
          || (Display2.tutorialActive
              && Display2.tutorialId == 7))
          && state >= 3 && !Display2.overlayFlag) {
        if (roundActive) {
          int cursorX = TileGrid.cellX(selectedTile) + 24;
          int cursorY = TileGrid.cellY(selectedTile);
          selectSprite.draw(g, cursorX, cursorY);
          if (targetValid) {
            // health bar below the cursor
            int barY = cursorY + selectSprite.getHeight() - selectSprite.getOffsetY();
            // A 4 pixel band barWidth wide is drawn first. Over it goes a 2 pixel strip, inset by
            // 1, whose width is barWidthPx from update.
            int barWidth = selectSprite.getWidth() * 70 / 100;
            int barOffset = (selectSprite.getWidth() - barWidth) / 2;
            g.setColor(16777215);
            g.fillRect(cursorX - selectSprite.getOffsetX() + barOffset,
                barY, barWidth, 4);
            g.setColor(barColor);
            g.fillRect(cursorX + 1 - selectSprite.getOffsetX() + barOffset,
                barY + 1, barWidthPx, 2);
          }
          // Direction arrows show for scrollTimer ms. The side arrows are skipped when they would
          // start past the left edge or end past the right edge.
          if (scrollTimer > 0) {
            arrowSprites[0].draw(g, cursorX, cursorY);
            arrowSprites[2].draw(g, cursorX, cursorY);
            if (cursorX - arrowSprites[1].getOffsetX() > 0)
              arrowSprites[1].draw(g, cursorX, cursorY);
            if (cursorX - arrowSprites[3].getOffsetX()
                + arrowSprites[3].getWidth() < Display2.width)
              arrowSprites[3].draw(g, cursorX, cursorY);
          }
          if (Display2.tutorialActive
              && Display2.tutorialPhase == 0
              && Display2.tutorialStep == 4) {
            // mark the tile the tutorial asks for
            int targetX = TileGrid.cellX(targetTile) + 24;
            int targetY = TileGrid.cellY(targetTile);
            if (markerFlash)
              Hud.drawBox(g, 65280, targetX - selectSprite.getOffsetX(),
                  targetY, 48, 36);
            // The tutorial pointer is centred under the target tile, 18 pixels down.
            Display2.tutorialPointer.draw(g,
                targetX - Display2.tutorialPointer.getWidth() / 2,
                targetY + 18);
          }
        }
        // Only popups younger than 500 ms are drawn.
        for (int popup = 0; popup < 20; popup++) {
          if (popupAge[popup] < 500)
            Display2.textRenderer.drawString(g, popupTexts[popup],
                popupX[popup], popupY[popup], 17);
        }
        // left clamps the map's left edge to 0 so the panel contents start on screen.
        int left = TileGrid.mapLeft < 0 ? 0 : TileGrid.mapLeft;
        int top = panelY;
        separatorSprite.setAnimation(1, 0, false);
        // The placement menu dims the whole screen first, then uses its own gradient and indicator
        // frame.
        if (state == 6) {
          Hud.drawBox(g, 0, 0, 0, Display2.width, Display2.height);
          ListMenu.fillGradient(g, 0, top, Display2.width,
              itemSprite.getHeight() + 5 + separatorSprite.getOffsetY(),
              0x86E8DD, 0x0190B3, 1);
          indicatorSprite.setFrame(1);
          int previewX = TileGrid.cellX(selectedTile) + 24;
          int previewY = TileGrid.cellY(selectedTile);
          // In the on half of the blink the cursor is drawn, followed by either a unit preview or
          // the reason it can't be placed. The gold message is checked before the cooldown
          // message.
          if (hintTimer > 300) {
            selectSprite.draw(g, previewX, previewY);
            if (slotProgress[selectedSlot] >= Assets.unitCooldowns[slotTypes[selectedSlot]]
                && gold >= Assets.unitCosts[slotTypes[selectedSlot]]) {
              // Types 2, 0 and 7 get their own animation and x shift, and type 2's shift depends
              // on the screen area. Type 7 shifts by 5/8 of the sprite width and the others by
              // 4/8, so a 40 pixel sprite moves 25 or 20.
              if (slotTypes[selectedSlot] == 2) {
                Unit.sprites[slotTypes[selectedSlot]].setAnimation(7, -1, false);
                if (Display2.screenArea >= 36080
                    && Display2.screenArea < 76800)
                  Unit.sprites[slotTypes[selectedSlot]].draw(g,
                      previewX - (Unit.sprites[slotTypes[selectedSlot]].getWidth() * 5 >> 3),
                      previewY);
                else
                  Unit.sprites[slotTypes[selectedSlot]].draw(g,
                      previewX - selectSprite.getWidth() / 2,
                      previewY);
              } else if (slotTypes[selectedSlot] == 0) {
                Unit.sprites[slotTypes[selectedSlot]].setAnimation(1, -1, false);
                Unit.sprites[slotTypes[selectedSlot]].draw(g,
                    previewX - (Unit.sprites[slotTypes[selectedSlot]].getWidth() << 2 >> 3),
                    previewY);
              } else if (slotTypes[selectedSlot] == 7) {
                Unit.sprites[slotTypes[selectedSlot]].setAnimation(0, -1, false);
                Unit.sprites[slotTypes[selectedSlot]].draw(g,
                    previewX - (Unit.sprites[slotTypes[selectedSlot]].getWidth() * 5 >> 3),
                    previewY + 2);
              } else {
                Unit.sprites[slotTypes[selectedSlot]].setAnimation(0, -1, false);
                Unit.sprites[slotTypes[selectedSlot]].draw(g,
                    previewX - (Unit.sprites[slotTypes[selectedSlot]].getWidth() << 2 >> 3),
                    previewY);
              }
            } else if (gold < Assets.unitCosts[slotTypes[selectedSlot]]) {
              String string = AppUtil.getString(178);
              Display2.menuFont.drawString(g, string,
                  (AppUtil.getScreenWidth() >> 1) - (Display2.menuFont.stringWidth(string) >> 1),
                  AppUtil.getScreenHeight() / 2 - AppUtil.getScreenHeight() / 4,
                  20);
            } else if (slotProgress[selectedSlot] < Assets.unitCooldowns[slotTypes[selectedSlot]]) {
              String string = AppUtil.getString(177);
              Display2.menuFont.drawString(g, string,
                  (AppUtil.getScreenWidth() >> 1) - (Display2.menuFont.stringWidth(string) >> 1),
                  AppUtil.getScreenHeight() / 2 - AppUtil.getScreenHeight() / 4,
                  20);
            }
          }
        } else {
          // draw base hud panel
          ListMenu.fillGradient(g, 0, top, Display2.width,
              itemSprite.getHeight() + 5 + separatorSprite.getOffsetY(),
              27034, 279150, 1);
          indicatorSprite.setFrame(0);
        }

        Hud.drawBorder(g, 0, top, Display2.width,
            itemSprite.getHeight() + 5 + separatorSprite.getOffsetY());

        // The gold counter takes iconWidth + 15 pixels, and the number is centred in that width
        // below the icon's midline.
        int counterWidth = iconWidth + 15;
        counterSprite.draw(g, left + (counterWidth - iconWidth) / 2, top);
        int goldX = left + (counterWidth - Hud.textWidth(gold, Hud.digitCount(gold))) / 2;
        Hud.drawNumber(g, Hud.glyphs, gold, Hud.digitCount(gold), goldX,
            top + (counterSprite.getFrameHeight(0) >> 1)
                + (counterSprite.getFrameHeight(0) >> 5) + 5,
            false);
        int waveTop = panelY;
        indicatorSprite.draw(g, Display2.width + 10, waveTop);
        // The wave counter is right aligned. Its x is the display width minus the bar width, both
        // numbers' widths, glyph 10's width and 9 more pixels.
        counterBar.draw(g, Display2.width, waveTop);
        // wave counter shown as "current / total"
        int waveX = Display2.width - counterBar.getWidth()
            - Hud.textWidth(TileGrid.moveCount, Hud.digitCount(TileGrid.moveCount))
            - Hud.glyphs.getFrameWidth(10)
            - Hud.textWidth(TileGrid.targetCount, Hud.digitCount(TileGrid.targetCount))
            - 5 - 4;
        int waveY = waveTop + titleOffset + indicatorSprite.getHeight() / 6 - 2;
        Hud.drawNumber(g, Hud.glyphs, TileGrid.moveCount,
            Hud.digitCount(TileGrid.moveCount), waveX, waveY, false);
        // Glyph frame 10 sits between the two numbers, with a 2 pixel gap before the total.
        int slashX = waveX + Hud.textWidth(TileGrid.moveCount,
            Hud.digitCount(TileGrid.moveCount));
        Hud.glyphs.setFrame(10);
        Hud.glyphs.draw(g, slashX, waveY);
        int totalX = slashX + (Hud.glyphs.getFrameWidth(10) + 2);
        Hud.drawNumber(g, Hud.glyphs, TileGrid.targetCount,
            Hud.digitCount(TileGrid.targetCount), totalX, waveY, false);
        int slotCount = slotTypes.length;
        top += 5;
        int slotX = left + counterWidth;
        // Six slot frames are always drawn, but only the first slotCount carry a unit icon, cost
        // and cooldown.
        for (int slot = 0; slot < 6; slot++) {
          if (slot == selectedSlot && state == 6)
            itemSprite.setFrame(1);
          else
            itemSprite.setFrame(0);
          itemSprite.draw(g, slotX, top);
          if (slot < slotCount) {
            // bonusIndex is the upgrade level minus one, so level 0 gives -1 and no overlay.
            int bonusIndex = GameScreen.getUpgradeLevel(slotTypes[slot]) - 1;
            int cost;
            // Frame 0 marks a slot that is ready and affordable. Frame 2 marks any other slot.
            if ((cost = Assets.unitCosts[slotTypes[slot]]) <= gold
                && slotProgress[slot] >= Assets.unitCooldowns[slotTypes[slot]]) {
              unitIcons[slotTypes[slot]].setFrame(0);
              unitIcons[slotTypes[slot]].draw(g, slotX, top);
              if (bonusIndex > -1) {
                bonusIcons[bonusIndex].setFrame(0);
                bonusIcons[bonusIndex].draw(g, slotX,
                    top - bonusIcons[bonusIndex].getOffsetY());
              }
            } else {
              if (Display2.tutorialActive
                  && Display2.tutorialPhase == 0
                  && Display2.tutorialStep == 3)
                Display2.tutorialPointer.draw(g,
                    slotX + Display2.tutorialPointer.getWidth() / 2, top);
              unitIcons[slotTypes[slot]].setFrame(2);
              unitIcons[slotTypes[slot]].draw(g, slotX, top);
              if (bonusIndex > -1) {
                bonusIcons[bonusIndex].setFrame(2);
                bonusIcons[bonusIndex].draw(g, slotX,
                    top - bonusIcons[bonusIndex].getOffsetY());
              }
            }
            // While a slot cools down, frame 1 is drawn clipped to the top iconSize - filled rows.
            // A 32 pixel icon halfway through a 3000 ms cooldown has filled 16, so the top 16 rows
            // show frame 1 and a 1 pixel line marks row 16.
            if (slotProgress[slot] < Assets.unitCooldowns[slotTypes[slot]]) {
              // reveal the icon from the bottom as the cooldown runs
              int iconSize = unitIcons[0].getHeight();
              int filled = slotProgress[slot] * iconSize
                  / Assets.unitCooldowns[slotTypes[slot]];
              g.setClip(slotX - unitIcons[0].getOffsetX(),
                  top - unitIcons[0].getOffsetY(),
                  iconSize, iconSize - filled);
              unitIcons[slotTypes[slot]].setFrame(1);
              unitIcons[slotTypes[slot]].draw(g, slotX, top);
              if (bonusIndex > -1) {
                bonusIcons[bonusIndex].setFrame(1);
                bonusIcons[bonusIndex].draw(g, slotX,
                    top - bonusIcons[bonusIndex].getOffsetY());
              }
              // The clip is reset to the full display before the edge line is drawn.
              g.setClip(0, 0, Display2.width, Display2.height);
              g.setColor(12970876);
              g.fillRect(slotX - unitIcons[0].getOffsetX(),
                  top + (iconSize - filled) - unitIcons[0].getOffsetY(),
                  unitIcons[0].getWidth() - 1, 1);
            }
            // The cost is centred under the frame, shifted one pixel right and placed 5 pixels
            // below the icon.
            int costX = slotX + (itemSprite.getWidth()
                - Hud.textWidth(cost, Hud.digitCount(cost))) / 2 + 1;
            Hud.drawNumber(g, Hud.glyphs, cost, Hud.digitCount(cost),
                costX, top + unitIcons[0].getHeight() + 5, false);
          }
          slotX += itemSprite.getWidth();
        }
        // The separator row starts at x 0 with animation 1, and animation 0 then tiles it across
        // to the right edge.
        separatorSprite.draw(g, 0, panelY + bottomHeight);
        int lastX = Display2.width - separatorSprite.getWidth();
        int firstX = separatorSprite.getWidth();
        separatorSprite.setAnimation(0, 0, false);
        for (int sepX = firstX; sepX < lastX + separatorSprite.getWidth();
            sepX += separatorSprite.getWidth())
          separatorSprite.draw(g, sepX, panelY + bottomHeight);
        // The start button at the lower left blinks with blinkOn from updateCountdown.
        if (reinforcementsOffered) {
          if (blinkOn)
            checkSprite.setFrame(0);
          else
            checkSprite.setFrame(1);
          checkSprite.draw(g, 2, Display2.height - 2);
          int bonusIndex;
          // A bonus icon on the start button comes from the upgrade level of type 6.
          if ((bonusIndex = GameScreen.getUpgradeLevel(6) - 1) > -1) {
            bonusIcons[bonusIndex].setFrame(0);
            bonusIcons[bonusIndex].draw(g,
                2 + bonusIcons[bonusIndex].getOffsetX(),
                Display2.height - 2 - checkSprite.getHeight()
                    + bonusIcons[bonusIndex].getOffsetY());
          }
        }
        // In the menu, the placement preview is drawn on the map only when the selected slot is
        // ready and affordable. The selected frame is then outlined.
        if (state == 6) {
          if (Assets.unitCosts[slotTypes[selectedSlot]] <= gold
              && slotProgress[selectedSlot] >= Assets.unitCooldowns[slotTypes[selectedSlot]]) {
            int previewX = TileGrid.mapLeft + TileGrid.columnPixel(selectedTile)
                - MapRenderer.cameraX;
            int previewY = 0 + TileGrid.rowPixel(selectedTile) - MapRenderer.cameraY;
            cursorSprite.draw(g, previewX, previewY);
          }
          Hud.drawSelection(g,
              itemSprite.getFrameWidth(1) * selectedSlot + counterWidth,
              top,
              itemSprite.getFrameWidth(0) - itemSprite.getOffsetX(),
              itemSprite.getFrameHeight(0) - itemSprite.getOffsetY());
        }
      }
    }
    // The border is two nested 1 pixel rectangles, drawn in any state while flashPhase is 1.
    if (flashPhase == 1) {
      g.setColor(16711680);
      g.drawRect(0, 0, Display2.width, Display2.height);
      g.drawRect(1, 1, Display2.width - 2, Display2.height - 2);
    }
  }

  /**
   * Advance slot flash timers for the supplied slice
   * 
   * @param i tick duration
   */
  private static void updateSlotTimers(int i) {
    // Each of the eight timers counts up until it reaches the last unit icon's animation length,
    // then stops. update restarts a timer at 0 when its slot's cooldown ends.
    for (int slot = 0; slot < 8; slot++) {
      if (flashTimers[slot] < unitIcons[lastUnitIndex].getLength())
        flashTimers[slot] += i;
    }
  }

  /**
   * Place the selected unit when it is affordable and ready
   */
  private static void activateSlot() {
    // Every placement attempt restarts the preview blink.
    hintTimer = 600;
    // Placement needs gold at least equal to the slot cost and a finished cooldown.
    if (Assets.unitCosts[slotTypes[selectedSlot]] <= gold
        && slotProgress[selectedSlot] >= Assets.unitCooldowns[slotTypes[selectedSlot]]) {
      if (Display2.tutorialActive
          && Display2.tutorialId == 7)
        Display2.setAdvance(true);
      int type = slotTypes[selectedSlot];
      int cost;
      // The charge comes from getUnitCost(type, 0) and is taken only when it fits the balance.
      if ((cost = Assets.getUnitCost(type, 0)) <= gold)
        gold -= cost;
      Unit unit;
      // The new unit is acquired at the tile's pixel position, and its index becomes the tile's
      // occupant.
      TileMap.setOccupant((unit = Unit.acquire(slotTypes[selectedSlot], 2,
          TileGrid.columnPixel(selectedTile),
          TileGrid.rowPixel(selectedTile))).index, selectedTile);
      slotProgress[selectedSlot] = 0;
      setPhase(4);
      // After placing, control returns to free play on the first slot, and markTargetsInRange gets
      // the unit and its column, selectedTile % columns.
      selectedSlot = 0;
      cursorSprite.setAnimation(toSlotIndex(slotTypes[selectedSlot]), 0, false);
      TileMap.markTargetsInRange(unit, selectedTile % TileMap.columns);
      return;
    }
    // A failed placement shows a dialog and closes the menu. The cooldown message wins when both
    // checks fail.
    if (slotProgress[selectedSlot] < Assets.unitCooldowns[slotTypes[selectedSlot]]) {
      Display2.showDialog(AppUtil.getString(86), AppUtil.getString(68));
      setPhase(4);
      if (Display2.tutorialActive
          && Display2.tutorialId == 7
          && Display2.tutorialPhase == 1
          && Display2.tutorialStep == 2) {
        Display2.setAdvance(false);
        return;
      }
    } else if (Assets.unitCosts[slotTypes[selectedSlot]] > gold) {
      Display2.showDialog(AppUtil.getString(86), AppUtil.getString(67));
      setPhase(4);
      if (Display2.tutorialActive
          && Display2.tutorialId == 7
          && Display2.tutorialPhase == 1
          && Display2.tutorialStep == 2)
        Display2.setAdvance(false);
    }
  }

  /**
   * Add to the gold amount
   * 
   * @param i amount to increase the balance
   */
  public static void addGold(int i) {
    // The balance is capped at 9999, so 9950 plus 100 gives 9999.
    if ((gold += i) > 9999)
      gold = 9999;
  }

  /**
   * Refresh the incoming unit markers for all columns
   */
  private static void refreshCells() {
    // First pass, per column: walk cellTails[0] from the tail through prevInLane. The first
    // available unit whose bottom edge, in 15-bit fixed point, lies above the camera top sets the
    // marker to typeId - 8.
    for (int laneIndex = 0; laneIndex < laneCount; laneIndex++) {
      laneTargets[laneIndex] = -1;
      nearestUnits[laneIndex] = null;
      Unit unit = SpriteManager.cellTails[0][laneIndex];
      while (unit != null) {
        if (Assets.isAvailable(unit)
            && unit.pointY(0) + Unit.heightTable[0][unit.typeId]
                < MapRenderer.cameraY << 15) {
          nearestUnits[laneIndex] = unit;
          laneTargets[laneIndex] = unit.typeId - 8;
          break;
        }
        unit = unit.prevInLane;
      }
    }
    // Second pass: walk the single list cellTails[1][0], taking each unit's column as posX divided
    // by 48 pixels in fixed point. Per column, the unit with the largest posY replaces the first
    // pass's choice.
    Unit unit = SpriteManager.cellTails[1][0];
    while (unit != null) {
      if (Assets.isAvailable(unit)
          && unit.pointY(0) + Unit.heightTable[0][unit.typeId]
              < MapRenderer.cameraY << 15) {
        int laneIndex = unit.posX / (48 << 15);
        // Type 18 uses its target x while in state 0 with a move mode. Otherwise it is clamped to
        // offsetX..maxX, or moved one column right when already inside.
        if (unit.typeId == 18) {
          if (unit.state == 0 && unit.moveMode != 0)
            laneIndex = unit.targetX / (48 << 15);
          else if (laneIndex < TileMap.offsetX)
            laneIndex = TileMap.offsetX;
          else if (laneIndex > TileMap.maxX)
            laneIndex = TileMap.maxX;
          else
            laneIndex++;
        }
        if (nearestUnits[laneIndex] == null
            || nearestUnits[laneIndex].posY < unit.posY)
          nearestUnits[laneIndex] = unit;
        laneTargets[laneIndex] = nearestUnits[laneIndex].typeId;
        // Types 16 and above share markers. State 15 maps to 7, which becomes -1 and hides the
        // marker; any other state maps to 16, which becomes 8.
        if (laneTargets[laneIndex] >= 16) {
          if (nearestUnits[laneIndex].state == 15)
            laneTargets[laneIndex] = 7;
          else
            laneTargets[laneIndex] = 16;
        }
        laneTargets[laneIndex] -= 8;
      }
      unit = unit.prevInLane;
    }
  }

  /**
   * Advance the marker animation of every column
   * 
   * @param i tick delta
   */
  private static void updateCellTimers(int i) {
    // A column's marker time grows only while it shows a marker, and it is held at 0 in the
    // placement menu.
    for (int lane = 0; lane < laneCount; lane++) {
      if (laneTargets[lane] > -1)
        cellTimers[lane] += i;
      else
        cellTimers[lane] = cellTimers[lane];
      if (state == 6)
        cellTimers[lane] = 0;
    }
  }

  /**
   * Handle raw key input for gameplay
   * 
   * @param keyCode platform key code
   * @param type 0 pressed, 1 released, 3 command
   */
  public static void handleKey(int keyCode, int type) {
    // Type 3 stores a command code for update to read. Types 0 and 1 are key press and release.
    if (type != 0 && type != 1) {
      if (type == 3)
        pendingCommand = keyCode;
    } else {
      int key = AppUtil.mapKey(keyCode);
      int mask = 0;
      // Mapped keys become masks: 52 gives 0x1 (left), 54 gives 0x2 (right), 50 gives 0x4
      // (previous row), 56 gives 0x8 (next row) and 53 gives 0x10 (fire). Any other key gives 0.
      switch (key) {
        case 50:
          mask = 4;
          break;
        case 52:
          mask = 1;
          break;
        case 53:
          mask = 16;
          break;
        case 54:
          mask = 2;
          break;
        case 56:
          mask = 8;
          break;
        default:
          break;
      }
      // A press sets the mask in both the held flags and the one-shot pending mask. A release
      // clears only the held flag, so a quick tap still registers.
      if (type == 0) {
        inputFlags |= mask;
        pendingInput |= mask;
        // With cheatUnlocked, raw codes 49, 51 and 55 add 100 gold, finish the selected slot's
        // cooldown, or set TileGrid.flagged.
        if (GameState2.cheatUnlocked) {
          if (keyCode == 49)
            addGold(100);
          if (keyCode == 51)
            slotProgress[selectedSlot] = Assets.unitCooldowns[slotTypes[selectedSlot]];
          if (keyCode == 55)
            TileGrid.flagged = true;
        }
      } else
        inputFlags &= ~mask;
      // In tutorial phase 0, step 1, any held key other than fire shows all four arrows for 1000
      // ms and the input is dropped.
      if (Display2.tutorialActive
          && Display2.tutorialStep == 1 && Display2.tutorialPhase == 0
          && inputFlags > 0 && (inputFlags & 0x10) == 0) {
        arrowSprites[0].setAnimation(1, -1, true);
        arrowSprites[2].setAnimation(1, -1, true);
        arrowSprites[1].setAnimation(1, -1, true);
        arrowSprites[3].setAnimation(1, -1, true);
        scrollTimer = 1000;
        clearInput();
        return;
      }
    }
  }

  /**
   * Handle touch input for battle controls
   * 
   * @param x screen x coordinate
   * @param y screen y coordinate
   * @param type touch state
   */
  public static void handlePointer(int x, int y, int type) {
    // Only presses in free play count, and none once the grid is complete.
    if (type == 0 && state == 4 && !TileGrid.isComplete()) {
      // Slot hit boxes begin iconWidth + 15 after the clamped left edge, each one frame width
      // minus 2 wide, stepping by the full width. With iconWidth 20 and frames 30 wide, slot 0
      // spans 35 to 63 and slot 1 spans 65 to 93.
      int slotX = (TileGrid.mapLeft < 0 ? 0 : TileGrid.mapLeft)
          + iconWidth + 15;
      int slotWidth = itemSprite.getWidth() - 2;
      for (int i = 0; i < slotTypes.length; ++i) {
        if (x >= slotX && x <= slotX + slotWidth
            && y >= panelY && y <= panelY + bottomHeight) {
          // In tutorial phase 0, step 4, taps are ignored unless the cursor is on the target tile.
          // Certain steps advance the tutorial.
          if (Display2.tutorialActive) {
            if (Display2.tutorialStep == 4 && Display2.tutorialPhase == 0
                && selectedTile != targetTile)
              return;
            if (Display2.tutorialPhase == 0) {
              if (Display2.tutorialStep == 1 || (Display2.tutorialStep == 4
                  && selectedTile == targetTile))
                Display2.setAdvance(true);
            } else if (Display2.tutorialPhase == 1
                && Display2.tutorialStep == 0) {
              Display2.setAdvance(true);
            }
          }
          // Tapping a slot places directly on the cursor tile when it is empty. selectedSlot is
          // borrowed for activateSlot and then reset to 0.
          if (TileMap.occupancy[selectedTile] == -1) {
            selectedSlot = i;
            activateSlot();
            selectedSlot = 0;
          }
          return;
        }
        slotX += slotWidth + 2;
      }
      if (Display2.tutorialActive
          && Display2.tutorialStep == 1 && Display2.tutorialPhase == 0)
        return;
      // Taps above the bottom panel are hit-tested against every map cell, 48 by 36 pixels, offset
      // by the camera y.
      if (y < AppUtil.getScreenHeight() - bottomHeight) {
        int row = selectedTile / TileMap.columns;
        for (int r = 0; r < TileMap.rows; ++r) {
          for (int c = 0; c < TileMap.columns; ++c) {
            int cellLeft = TileGrid.mapLeft + c * 48;
            int cellTop = 0 + r * 36 - MapRenderer.cameraY;
            if (x >= cellLeft && x <= cellLeft + 48
                && y >= cellTop && y <= cellTop + 36) {
              int idx = r * TileMap.columns + c;
              int tileCol = c;
              int tileRow = r;
              // Only cells inside the selectable area respond; a tap on any other cell ends the
              // search.
              if (tileCol >= TileMap.offsetX && tileCol <= TileMap.maxX
                  && tileRow <= TileMap.rows - 5
                  && tileRow >= 5 + TileMap.padRows) {
                // A first tap moves the cursor and scrolls 27 pixels per row moved, matching the
                // key movement. A tap on the already selected tile asks to sell a tower there.
                if (idx != selectedTile) {
                  if (row < r)
                    TileGrid.setScroll(TileGrid.scrollOffset
                        + (tileRow - row) * 27);
                  else
                    TileGrid.setScroll(TileGrid.scrollOffset
                        - (row - tileRow) * 27);
                  selectedTile = tileRow * TileMap.columns + tileCol;
                  return;
                }
                if (TileMap.hasActiveTower(selectedTile)) {
                  Display2.showDialog(AppUtil.getString(77),
                      AppUtil.formatString(AppUtil.getString(64),
                          new String[] { new StringBuffer().append("").append(15).toString() }));
                  Display2.choiceMode = 3;
                  pendingAction = 1;
                }
                return;
              }
              return;
            }
          }
        }
      }
    }
  }

  /**
   * Clears any pending input and closes dialogs
   */
  private static void clearInput() {
    // Resets the command, the held and pending masks, and closes any dialog. setPhase calls this
    // on every state change.
    pendingCommand = -1;
    inputFlags = 0;
    pendingInput = 0;
    Display2.clearDialog();
  }

  /**
   * Set the soft key labels for the current state
   */
  public static void updateSoftKeys() {
    // Rebuilds the soft keys from scratch: command 14 in the intro, command 9 and possibly the
    // start button in free play, and commands 0 and 5 in the menu.
    AppUtil.clearInput();
    reinforcementsOffered = false;
    switch (state) {
      case 1:
      case 2:
        AppUtil.queueCommand(14, 3);
        return;
      case 4:
        // The start button is offered only before the groups spawn, on levels with a wave type,
        // and with no game screen selection. reinforcementsOffered then makes render draw it.
        if (!groupsSpawned && hasCountdown
            && GameScreen.selection == -1) {
          // wave start button
          AppUtil.queueCommand(GameState2.reinforcementsCommand, 1);
          reinforcementsOffered = true;
        }
        AppUtil.queueCommand(9, 0);
        return;
      case 6:
        AppUtil.queueCommand(0, 0);
        AppUtil.queueCommand(5, 0);
        break;
      default:
        break;
    }
  }

  /**
   * Spawn a floating text popup
   * 
   * @param x start x
   * @param y start y
   * @param text message to show
   */
  public static void addPopup(int x, int y, String text) {
    // Position, fixed-point y and zero age restart the slot at popupHead, overwriting whatever
    // popup was there.
    popupX[popupHead] = x;
    popupY[popupHead] = y;
    popupYFixed[popupHead] = y << 15;
    popupAge[popupHead] = 0;
    popupTexts[popupHead] = text;
    popupHead = (popupHead + 1) % 19;
  }

  /**
   * Move active text popups upwards
   * 
   * @param i elapsed milliseconds since the last update
   */
  private static void updatePopups(int i) {
    for (int popup = 0; popup < 20; popup++) {
      if (popupAge[popup] < 500) {
        // Popups rise 30 pixels per second, since 983040 is 30 << 15. Over the 500 ms lifetime a
        // popup climbs 15 pixels.
        popupYFixed[popup] -= i * 983040 / 1000;
        popupY[popup] = popupYFixed[popup] >> 15;
        popupAge[popup] += i;
      }
    }
  }

  /**
   * Hide all direction arrows
   */
  public static void hideMarkers() {
    // Only arrows showing animation 1 are switched back to 0; arrows already at 0 are left
    // untouched.
    if (arrowSprites[2].getAnimation() == 1)
      arrowSprites[2].setAnimation(0, -1, true);
    if (arrowSprites[0].getAnimation() == 1)
      arrowSprites[0].setAnimation(0, -1, true);
    if (arrowSprites[1].getAnimation() == 1)
      arrowSprites[1].setAnimation(0, -1, true);
    if (arrowSprites[3].getAnimation() == 1)
      arrowSprites[3].setAnimation(0, -1, true);
  }
}
