import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game screen of state 34. Sub-state 0 runs the battle (GameState over the world), sub-state
 * 2 the result panel and upgrade list (GameScreen). It owns the one modal dialog, the timed banner,
 * the tutorial and the game's part of the save record. All state but the sub-state is static.
 */
public final class Display2 {
    // sprite id of the tutorial pointer (placeholder)
    private static final int POINTER_ID = 0x200000;
    // tutorial text ids per phase (phase = level 0..3 of world 0); the last one ends the phase
    private static final int[][] TUTORIAL_TEXTS = { { 190, 191, 192, 193, 194, 195 },
            { 196, 197, 198, 199 }, { 200, 201 }, { 202, 203 } };
    // banner: slide time and hold time in ms
    private static final int BANNER_SLIDE = 250;
    private static final int BANNER_HOLD = 1500;

    // 0 battle, 2 result panel / upgrade list
    public int subState;
    // HUD mode read by GameState.render: 0 while the battle HUD shows
    public int mode;

    /**
     * Set by refreshLayout, which also recomputes screenArea.
     */
    public static int width;
    public static int height;
    // screen area, width * height
    public static int screenArea;
    public static MenuFont textRenderer;
    public static MenuFont menuFont;
    public static Display2 instance;

    // save mode 0..2 (chapter)
    private static int saveMode;
    // pending cut-scene: 1 before level 0/4, 2 after level 3, 3 after the world's end
    public static int cutscene;
    // 2 asks GameState2 to re-apply the music of state 34
    public static int musicRefresh;
    public static boolean overlayShown;
    public static boolean loading;
    public static int loadingFrames;
    // debug keys held: 128 forces a win, 64 a loss (cheats only)
    public static int debugKeys;
    // menu lock read by ListMenu on screens 41 and 43; no code shows when to set it, so it stays off
    public static boolean inputLocked;
    // result panel input held back for a moment after it opens
    public static boolean blocked;
    /**
     * Milliseconds left before the result panel takes input.
     */
    private static int blockTimer;

    // one-time dialogs of GameScreen; saved in the game record
    public static boolean endShown;
    public static boolean doneShown;
    // upgrade rows listed per mode (unit types met so far)
    public static boolean[] listedTypesA = new boolean[7];
    public static boolean[] listedTypesB = new boolean[7];
    public static boolean[] listedTypesC = new boolean[7];

    public static ListMenu dialog;
    public static boolean dialogOpen;
    // 3 = yes/no dialog; its answer goes to pendingChoice (0 yes, 1 no, -1 none)
    public static int choiceMode;
    public static int pendingChoice = -1;
    private static boolean choiceKeysSet;

    private static String bannerText;
    private static int bannerMode;
    private static int bannerTime;
    private static int bannerType;

    public static boolean tutorialActive;
    /**
     * -1 means no tutorial; levels 0 to 3 set phases 0 to 3.
     */
    public static int tutorialPhase = -1;
    public static int tutorialStep;
    public static int tutorialId;
    public static boolean tutorialPaused;
    public static boolean tutorialSkippable;
    public static Sprite tutorialPointer;
    public static boolean overlayFlag;
    public static boolean panelFlag;
    public static boolean flashDone;
    private static boolean advance;
    private static String[] tutorialLines;
    /**
     * -1 forces the next tutorial text to be laid out again.
     */
    private static int tutorialTextId = -1;
    private static boolean countdownArmed;
    /**
     * GameState.state seen on the previous tutorial frame.
     */
    private static int lastState;

    private static boolean pauseRequested;
    private static boolean spritesLoaded;
    // level whose unit types are set up, -1 none
    private static int typesLevel = -1;
    // level of the round on screen, -1 none
    private static int roundLevel = -1;
    // the round can be resumed when state 34 is entered again
    private static boolean roundLive;
    /**
     * Decided at load step 0: resume the live round instead of starting one.
     */
    private static boolean resume;
    private static int level;

    public Display2(MenuFont logoFont, MenuFont defFont) {
        menuFont = logoFont;
        textRenderer = defFont;
        instance = this;
        refreshLayout();
    }

    /** Number of group-2 load steps (loadScreenStep). */
    public static int getScreenLoadSteps() {
        return GameScreen.getLoadSteps();
    }

    /** Number of state-34 load steps (loadBattleStep). */
    public static int getBattleLoadSteps() {
        // Layer steps, then 39 unit-type steps, then one final step: with 5 layers, steps 0 to 4,
        // 5 to 43, and 44.
        return GameState.getLoadSteps() + 40;
    }

    /** Group-2 load step: the result and upgrade screen. */
    public void loadScreenStep(int step) {
        GameScreen.loadStep(step);
    }

    /** State-34 load step: battle sprites, unit types of the level, then the level and round. */
    public void loadBattleStep(int step) {
        int layers = GameState.getLoadSteps();
        // Steps past the count do nothing.
        if (step >= getBattleLoadSteps())
            return;
        if (step == 0) {
            loading = true;
            loadingFrames = 0;
            level = GameState.currentLevel;
            // Resume only when the live round is of the level being entered.
            resume = roundLive && roundLevel == level;
            Hud.loadHud();
            // The pointer sprite is made once and kept until reset().
            if (tutorialPointer == null)
                tutorialPointer = new Sprite(SpriteCache.createSprite(POINTER_ID, false), true);
        }
        if (step < layers) {
            // Sprites stay loaded across entries; only the first pass loads them.
            if (!spritesLoaded)
                GameState.loadSprites(step);
            if (step == layers - 1)
                spritesLoaded = true;
            return;
        }
        if (step < layers + 39) {
            // Types are already set for this level, so all 39 type steps are skipped.
            if (typesLevel == level)
                return;
            if (step == layers) {
                // A previous level's world goes before the first type of the new one is set up.
                if (typesLevel != -1)
                    unloadWorld();
                TileMap.levelIndex = level;
            }
            Unit.setupType(step - layers);
            return;
        }
        typesLevel = level;
        // A resumed round is not restarted: the result panel resends its command, and the battle
        // only refreshes its soft keys.
        if (!resume)
            startLevel();
        else if (subState == 2)
            GameScreen.sendCommand();
        else
            GameState.updateSoftKeys();
        loadingFrames = 0;
    }

    private static void unloadWorld() {
        if (roundLevel != -1) {
            // The level and the pool only exist once a round was started.
            TileMap.unloadLevel();
            Unit.shutdownPool();
        }
        Unit.disposeAll();
        roundLevel = -1;
        typesLevel = -1;
    }

    private void startLevel() {
        // The old level is unloaded before initPool and loadLevel of the new one.
        if (roundLevel != -1)
            TileMap.unloadLevel();
        TileMap.levelIndex = level;
        Unit.initPool();
        TileMap.loadLevel(level);
        roundLevel = level;
        // Only levels 0 to 3 run a tutorial.
        tutorialPhase = level < 4 ? level : -1;
        tutorialId = 7;
        tutorialSkippable = false;
        advance = false;
        pauseRequested = false;
        flashDone = false;
        countdownArmed = false;
        GameScreen.selection = -1;
        GameState.initRound();
        markUnitTypes();
        closeDialog();
        bannerMode = 0;
        subState = 0;
        mode = 0;
        roundLive = true;
    }

    /** Lists in the upgrade screen the unit types this level offers. */
    private static void markUnitTypes() {
        // Any mode but 1 or 2 marks the A list.
        boolean[] flags = saveMode == 1 ? listedTypesB : saveMode == 2 ? listedTypesC : listedTypesA;
        for (int column = 0; column < 8; column++) {
            int type = Assets.slotTable[Assets.levelRows[level]][column];
            // Slot values outside 0 to 6 mark nothing.
            if (type > -1 && type < 7)
                flags[type] = true;
        }
        // A wave unit type of this level lists row 6.
        if (Assets.waveUnitTypes[level] > -1)
            flags[6] = true;
    }

    /** Per-frame update of state 34; returns 0, 1 (pause) or a GameScreen result code. */
    public int update(int delta) {
        // loading clears on the 7th update after loadingFrames was reset.
        if (loading && ++loadingFrames >= 7)
            loading = false;
        // No round yet: nothing runs.
        if (roundLevel == -1)
            return 0;
        updateBanner(delta);
        if (subState == 2) {
            if (blocked && (blockTimer -= delta) <= 0)
                blocked = false;
            int oldState = GameScreen.state;
            int result = GameScreen.tick(delta);
            // A change of result screen asks for the music again.
            if (GameScreen.state != oldState)
                musicRefresh = 2;
            // Any result ends the round, so the next entry starts a new one.
            if (result != 0)
                roundLive = false;
            return result;
        }
        // A pause request is returned once, as 1.
        if (pauseRequested) {
            pauseRequested = false;
            return 1;
        }
        // An open dialog freezes the battle: only the dialog updates.
        if (dialogOpen) {
            updateDialog(delta);
        } else if (GameState.state == 7) {
            showTutorialText();
        } else {
            GameState.update(delta);
            // The grid runs only from GameState state 3 on.
            if (GameState.state >= 3)
                TileGrid.updateGrid(delta);
            updateTutorial();
            // Checked in states 4 and 6 only; isCleared is tested first, so when both hold the
            // round is lost.
            if (!dialogOpen && (GameState.state == 4 || GameState.state == 6)) {
                if (TileGrid.isCleared())
                    endRound(false);
                else if (TileGrid.isComplete())
                    endRound(true);
            }
        }
        overlayFlag = dialogOpen || GameState.state == 7;
        tutorialPaused = GameState.state == 7;
        overlayShown = overlayFlag;
        return 0;
    }

    /** Opens the result panel: 0 won, 1 lost. */
    private void endRound(boolean won) {
        closeDialog();
        tutorialActive = false;
        GameState.setPhase(8);
        int[] slots = saveMode == 1 ? GameState2.slotsTwo
                : saveMode == 2 ? GameState2.slotsThree : GameState2.slotsOne;
        GameScreen.selection = won ? 0 : 1;
        // The bonus applies only to a win on the slot whose value equals playerLevel.
        GameScreen.bonusMode = won && slots[GameState2.selectedSlot] == GameState2.playerLevel ? 1 : 0;
        GameScreen.prepareRound();
        GameScreen.sendCommand();
        subState = 2;
        mode = 2;
        musicRefresh = 2;
        // Panel input is held back for 500 ms, counted down in update.
        blocked = true;
        blockTimer = 500;
    }

    public void render(Graphics g) {
        if (roundLevel == -1) {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            return;
        }
        // Result screen 5 is drawn alone, without the world under it.
        if (subState == 2 && GameScreen.state == 5) {
            GameScreen.render(g);
            return;
        }
        TileGrid.render(g);
        GameState.render(g);
        // The result panel hides the banner, the tutorial text and the dialog.
        if (subState == 2) {
            GameScreen.render(g);
            return;
        }
        drawBanner(g);
        if (GameState.state == 7 && tutorialLines != null)
            drawTutorialText(g);
        if (dialogOpen)
            drawDialog(g);
    }

    public void handleKey(int action, int keyType) {
        if (keyType == 0 || keyType == 1) {
            // MIDP key codes 42 (star) and 35 (pound); key type 0 sets the bit and 1 clears it,
            // even before a round.
            int bit = action == 42 ? 128 : action == 35 ? 64 : 0;
            debugKeys = keyType == 0 ? debugKeys | bit : debugKeys & ~bit;
        }
        if (roundLevel == -1)
            return;
        if (subState == 2) {
            if (!blocked)
                GameScreen.handleKeyEvent(action, keyType);
        } else if (dialogOpen) {
            // Choice keys are applied on the first key too, as choiceMode is set after showDialog.
            applyChoiceKeys();
            dialog.handleKeyEvent(action, keyType);
        } else if (GameState.state == 7) {
            if (keyType == 3 || keyType == 0 && AppUtil.mapKey(action) == 53)
                dismissTutorialText();
        } else if (keyType == 3 && action == 9) {
            // Handled by the next update, which returns 1.
            pauseRequested = true;
        } else {
            GameState.handleKey(action, keyType);
        }
    }

    public void handlePointer(int x, int y, int event) {
        if (roundLevel == -1)
            return;
        if (subState == 2) {
            if (!blocked)
                GameScreen.handlePointerEvent(x, y, event);
        } else if (dialogOpen) {
            dialog.handlePointerEvent(x, y, event);
        } else if (GameState.state == 7) {
            if (event == 0)
                dismissTutorialText();
        } else {
            GameState.handlePointer(x, y, event);
        }
    }

    /** A new level was picked: the running round is dropped. */
    public void cancel() {
        roundLive = false;
    }

    /** Quit or retry: the round ends and the next entry starts afresh. */
    public void stop() {
        roundLive = false;
        closeDialog();
        bannerMode = 0;
    }

    /** Restart the current level on the next entry (command 16). */
    public static void resetProgress() {
        roundLive = false;
    }

    /** Releases the game screen (group 2 unload). */
    public static void reset() {
        if (spritesLoaded)
            GameState.releaseSprites();
        spritesLoaded = false;
        if (typesLevel != -1)
            unloadWorld();
        GameScreen.releaseSprites();
        if (tutorialPointer != null)
            tutorialPointer.release();
        tutorialPointer = null;
        roundLive = false;
        dialogOpen = false;
        // Needs a constructed instance; only the sub-state is per instance.
        instance.subState = 0;
    }

    /** Cheats unlocked: every upgrade row is listed. */
    public static void listAllUnitTypes() {
        for (int i = 0; i < 7; i++)
            listedTypesA[i] = listedTypesB[i] = listedTypesC[i] = true;
    }

    public static void refreshLayout() {
        width = AppUtil.getScreenWidth();
        height = AppUtil.getScreenHeight();
        screenArea = width * height;
    }

    public static int getMode() {
        return saveMode;
    }

    /** Sets the save mode from the chosen chapter. */
    public static void setMode(int chapter) {
        // Chapters outside 0 to 2 fall back to mode 0.
        saveMode = chapter < 0 || chapter > 2 ? 0 : chapter;
    }

    /** Banner state: 0 none, 1 sliding in, 2 shown, 3 sliding out. */
    public static int getMessageMode() {
        return bannerMode;
    }

    /** Lets the shown banner slide out. */
    public static void hideMessage() {
        if (bannerMode != 0) {
            bannerMode = 3;
            bannerTime = 0;
        }
    }

    /** Timed banner: type 0 wave, 3 level title (held until hideMessage), 4 final wave. */
    public static void showMessage(String text, int type) {
        bannerText = text;
        bannerType = type;
        // A null text clears the banner at once.
        bannerMode = text == null ? 0 : 1;
        bannerTime = 0;
    }

    private static void updateBanner(int delta) {
        if (bannerMode == 0)
            return;
        bannerTime += delta;
        // Slide in for 250 ms, hold 1500 ms unless type 3, slide out for 250 ms.
        if (bannerMode == 1 && bannerTime >= BANNER_SLIDE) {
            bannerMode = 2;
            bannerTime = 0;
        } else if (bannerMode == 2 && bannerType != 3 && bannerTime >= BANNER_HOLD) {
            hideMessage();
        } else if (bannerMode == 3 && bannerTime >= BANNER_SLIDE) {
            bannerMode = 0;
        }
    }

    private static void drawBanner(Graphics g) {
        if (bannerMode == 0 || bannerText == null)
            return;
        int h = menuFont.getHeight() + 8;
        int y = height / 3;
        int slide = bannerMode == 1 ? BANNER_SLIDE - bannerTime : bannerMode == 3 ? bannerTime : 0;
        // x slides from the right: at width 240, 100 ms into the slide-in gives x = 150 * 240 /
        // 250 = 144.
        int x = slide * width / BANNER_SLIDE;
        ListMenu.fillGradient(g, x, y, width, h, 624564, 215907, 1);
        menuFont.drawString(g, bannerText, x + (width >> 1), y + 4, 17);
    }

    public static void showDialog(String title, String body) {
        dialog = new ListMenu();
        dialog.reset(1, 1, 3);
        if (title != null)
            dialog.setTitle(title, (Image) null, 3);
        dialog.setItem(0, 1, body, (Image[]) null, -1);
        dialog.setKeyCode(1, 0);
        dialog.setStyle(4);
        // Three quarters of the screen, centred: width 240 gives w = 180 and x = (240 - 180) >> 1
        // = 30, as the shift binds after the minus.
        int w = width - (width >> 2);
        int h = height - (height >> 2) - AppUtil.getSoftKeyHeight();
        dialog.setDrawPosition(width - w >> 1, height - h >> 1, w, h);
        dialog.resetScroll();
        dialogOpen = true;
        // Plain dialog by default; a caller that wants yes/no sets choiceMode to 3 afterwards.
        choiceMode = 0;
        choiceKeysSet = false;
    }

    /** Called with GameState's input clear; the dialog stays open. */
    public static void clearDialog() {
        debugKeys = 0;
    }

    public static void drawDialog(Graphics g) {
        if (dialog != null)
            dialog.paint(g);
    }

    /** Yes (command 0) and no (5) keys; set late because GameState sets choiceMode after showDialog. */
    private static void applyChoiceKeys() {
        if (choiceMode == 3 && !choiceKeysSet) {
            dialog.setKeyCode(0, 0);
            dialog.setKeyCode(5, 1);
            dialog.resetScroll();
            choiceKeysSet = true;
        }
    }

    private static void updateDialog(int delta) {
        applyChoiceKeys();
        int[] result = dialog.update(delta);
        if (result != null) {
            if (choiceMode == 3)
                pendingChoice = result[1] == 0 ? 0 : 1;
            closeDialog();
            // The battle's soft keys come back once the dialog is closed.
            GameState.updateSoftKeys();
        }
    }

    private static void closeDialog() {
        dialogOpen = false;
        choiceMode = 0;
    }

    /** Tutorial progress request (true) or its revocation (false, one step back if none is due). */
    public static void setAdvance(boolean on) {
        // the sell tutorial moves on only for a sale, which is answered with pendingChoice 0
        if (on && tutorialPhase == 2 && pendingChoice != 0)
            return;
        // Never goes below step 0.
        if (!on && !advance && tutorialStep > 0)
            tutorialStep--;
        advance = on;
    }

    private static int tutorialText(int step) {
        // -1 for no phase, an unknown phase, or a step past the phase's list.
        if (tutorialPhase < 0 || tutorialPhase >= TUTORIAL_TEXTS.length
                || step >= TUTORIAL_TEXTS[tutorialPhase].length)
            return -1;
        return TUTORIAL_TEXTS[tutorialPhase][step];
    }

    /** Steps that need no action: taken on after their text. */
    private static boolean isLastStep() {
        return tutorialText(tutorialStep + 1) == -1;
    }

    private static void updateTutorial() {
        // the button's countdown starts once state 4 offers it (its soft keys come a frame later)
        if (GameState.state == 4 && !countdownArmed && GameState.reinforcementsOffered) {
            // Armed at most once per started round; startLevel clears countdownArmed.
            countdownArmed = true;
            GameState.countdownTimer = 8000;
        }
        if (tutorialPhase < 0)
            return;
        int state = GameState.state;
        // Outside states 4 and 6, only lastState is tracked.
        if (state != 4 && state != 6) {
            lastState = state;
            return;
        }
        // sell tutorial: once a unit stands on the map
        if (tutorialPhase == 2 && !tutorialActive && tutorialStep == 0 && TileMap.towerCount > 0)
            openTutorialText();
        // reinforcement tutorial: once the button is lit; done when they were called
        if (flashDone) {
            flashDone = false;
            if (tutorialPhase == 3 && !tutorialActive && tutorialStep == 0)
                openTutorialText();
        }
        // two free-play frames in a row without the button: the groups were called
        if (tutorialPhase == 3 && tutorialActive && tutorialStep == 0 && state == 4 && lastState == 4
                && !GameState.reinforcementsOffered)
            advance = true;
        lastState = state;
        if (advance && tutorialActive) {
            advance = false;
            tutorialStep++;
            // At step 4 of phase 0 the target moves if its tile is taken.
            if (tutorialPhase == 0 && tutorialStep == 4)
                freeTarget();
            // Past the phase's last text, the tutorial ends.
            if (tutorialText(tutorialStep) == -1)
                tutorialActive = false;
            else
                openTutorialText();
        }
    }

    /** Moves the tutorial target next to the start tile when that one is taken. */
    private static void freeTarget() {
        int tile = GameState.targetTile;
        // For example, with 10 columns tile 23 is column 3; the right neighbour is tried before
        // the left.
        int column = tile % TileMap.columns;
        if (TileMap.occupancy[tile] == -1)
            return;
        // Neighbours stay within offsetX to maxX.
        if (column < TileMap.maxX && TileMap.occupancy[tile + 1] == -1)
            GameState.targetTile = tile + 1;
        else if (column > TileMap.offsetX && TileMap.occupancy[tile - 1] == -1)
            GameState.targetTile = tile - 1;
    }

    private static void openTutorialText() {
        // Read before setPhase(7), so exitPhase holds the phase the text interrupted.
        int back = GameState.state;
        GameState.setPhase(7);
        GameState.exitPhase = back;
    }

    /** State 7: lays out the text of the current step, or leaves at once when it has none. */
    private static void showTutorialText() {
        int id = tutorialText(tutorialStep);
        if (id == -1) {
            GameState.setPhase(GameState.exitPhase);
            return;
        }
        // Laid out once per text id; input is cleared and the command queued only then.
        if (id != tutorialTextId) {
            tutorialTextId = id;
            String text = AppUtil.getString(id);
            // A missing string wraps as empty text.
            tutorialLines = ListMenu.wrapTextToFont(text == null ? "" : text, textRenderer, width - 20);
            AppUtil.clearInput();
            AppUtil.queueCommand(1, 0);
        }
        if (tutorialPointer != null)
            tutorialPointer.update(0);
    }

    private static void dismissTutorialText() {
        tutorialTextId = -1;
        tutorialLines = null;
        // the welcome text of phase 0 goes straight on to the first instruction
        if (tutorialPhase == 0 && tutorialStep == 0) {
            // State 7 stays, so the next update lays out and shows the text of step 1.
            tutorialStep = 1;
            return;
        }
        if (isLastStep())
            tutorialActive = false;
        GameState.setPhase(GameState.exitPhase);
    }

    private static void drawTutorialText(Graphics g) {
        int lineHeight = textRenderer.getHeight();
        // One extra line of padding: 3 lines of 14 px give h = 56; y is clamped to 0 when the box
        // is taller than the space.
        int h = (tutorialLines.length + 1) * lineHeight;
        int y = height - h - GameState.bottomHeight - 10;
        if (y < 0)
            y = 0;
        ListMenu.fillGradient(g, 5, y, width - 10, h, 624564, 215907, 1);
        g.setColor(16777215);
        g.drawRect(5, y, width - 11, h - 1);
        for (int i = 0; i < tutorialLines.length; i++)
            textRenderer.drawString(g, tutorialLines[i], width >> 1, y + (lineHeight >> 1) + i * lineHeight,
                    17);
    }

    /** Middle block of the "gamedata" record: upgrade levels and listed rows per mode. */
    public static void writeState(DataOutputStream out) throws IOException {
        // Order must match readState: three upgrade arrays, then three blocks of 7 flags, one byte
        // each.
        out.write(GameState2.upgradeLevelsA);
        out.write(GameState2.upgradeLevelsB);
        out.write(GameState2.upgradeLevelsC);
        writeFlags(out, listedTypesA);
        writeFlags(out, listedTypesB);
        writeFlags(out, listedTypesC);
    }

    public static void readState(DataInputStream in) throws IOException {
        // A short record throws EOFException; fields read before it keep their new values.
        in.readFully(GameState2.upgradeLevelsA);
        in.readFully(GameState2.upgradeLevelsB);
        in.readFully(GameState2.upgradeLevelsC);
        readFlags(in, listedTypesA);
        readFlags(in, listedTypesB);
        readFlags(in, listedTypesC);
    }

    private static void writeFlags(DataOutputStream out, boolean[] flags) throws IOException {
        for (int i = 0; i < flags.length; i++)
            out.writeBoolean(flags[i]);
    }

    private static void readFlags(DataInputStream in, boolean[] flags) throws IOException {
        for (int i = 0; i < flags.length; i++)
            flags[i] = in.readBoolean();
    }

    /** New game: upgrade levels, listed rows and the one-time dialogs are cleared. */
    public static void clearUpgrades() {
        // 8 upgrade levels and 7 listed rows per mode.
        for (int i = 0; i < 8; i++)
            GameState2.upgradeLevelsA[i] = GameState2.upgradeLevelsB[i] = GameState2.upgradeLevelsC[i] = 0;
        for (int i = 0; i < 7; i++)
            listedTypesA[i] = listedTypesB[i] = listedTypesC[i] = false;
        endShown = false;
        doneShown = false;
    }
}
