/*
 * Holds the game's progress in static slot arrays, cleared-level flags and unlock flags, and
 * answers every per-state callback by switching on a numeric state id. updateState and renderState
 * run one frame, onKeyEvent and onPointerEvent route input, and onScreenChanged reacts to each
 * transition. onLoad, loadAdLinks and onUnload build and free resources in numbered steps. The
 * layoutMenu, isMenuVisible and add*Entry methods shape menus. saveGame and loadGame write and
 * read the "gamedata" record in one fixed field order, and saveSettings writes the "settings"
 * record. applyScreenState picks a sound command per state and remembers it in lastActiveCommand,
 * so an unchanged command is not replayed.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState2 {
    /**
     * Set when a pause arrives outside the plain map state. Whichever comes first, the next key or
     * pointer event, clears it and reapplies the current state's sound command.
     */
    private boolean needsRefresh;
    /**
     * Copied from the slot array of the current Display2 mode at selectedSlot, clamped to 9 when
     * state 43 is entered, and written to the gamedata record.
     */
    public static int playerLevel;
    /**
     * Slot arrays of four entries each, indexed by selectedSlot. Display2.getMode() 0, 1 or 2
     * picks slotsOne, slotsTwo or slotsThree. resetGame sets every entry to 0, and the cheat path
     * in states 18 and 24 sets every entry to 10.
     */
    public static int[] slotsOne = new int[4];
    public static int[] slotsTwo = new int[4];
    public static int[] slotsThree = new int[4];
    /**
     * selectedSlot is the live slot. pendingSlot is copied into it when state 44 is entered from
     * state 54, and loadGame sets both from the same saved int.
     */
    public static int selectedSlot = 0;
    public static int pendingSlot = 0;
    /**
     * Three tables of 40 flags each, saved and loaded in the order A, B, C, and all cleared by
     * resetGame.
     */
    public static boolean[] clearedLevelsA = new boolean[40];
    public static boolean[] clearedLevelsB = new boolean[40];
    public static boolean[] clearedLevelsC = new boolean[40];
    public static byte[] upgradeLevelsA = new byte[8];
    public static byte[] upgradeLevelsB = new byte[8];
    public static byte[] upgradeLevelsC = new byte[8];
    public static boolean bonusUnlocked = false;
    /**
     * Set the first time a select key arrives in state 18 or 24. Saved, loaded and cleared with
     * the other progress.
     */
    private static boolean hintShown;
    private long lastFrameTime;
    /**
     * -1 means no chapter has been chosen yet. isCommandEnabled(57) is true only then, and
     * commands 4 and 7 fill it from the selected menu row.
     */
    public static int chapterIndex = -1;
    private MenuScreen subScreen;
    /**
     * Created in onLoad(4, 3) and drawn by drawProgressBar while the splash is showing.
     */
    private static Sprite logoSprite;
    private String loadingText;
    /**
     * Ids of the two commands that setCommandLabels configures.
     */
    public static int reinforcementsCommand = 800;
    public static int upgradeCommand = 801;
    private DCHaunted gameMidlet;
    private Display2 mapScreen;
    private Sprite titleSprite;
    private Sprite backgroundSprite;
    private Sprite languageSprite;
    /**
     * Budget for state 28, counted down by each frame's delta. Once it drops below zero,
     * updateState leaves the state with -2.
     */
    private int idleTimer;
    /**
     * Set by a select key, or by pointer event 0, in states 27, 28 and 42. Consumed by updateState
     * in states 27 and 28, and cleared on every screen change.
     */
    private boolean backPressed;
    private ListMenu currentMenu;
    public static int stateId;
    private boolean pauseRequested;
    /**
     * Sound command most recently applied by applyScreenState. Setting it to -1 makes the next
     * apply play its command even if that command is unchanged.
     */
    private int lastActiveCommand;
    /**
     * Becomes true when the link screen closes after a URL request succeeds. While it is set,
     * applyScreenState does nothing for state 30 or when the previous state was 30, and
     * onScreenChanged skips the sound update when leaving 30.
     */
    private boolean inTransition;
    private boolean hintsEnabled;
    private int previousState;
    /**
     * Index into AppUtil.getLanguages(), or -1 while no language has been fixed. It is stored as
     * byte 0 of the settings record.
     */
    private int languageIndex;
    /**
     * Compared in state 0 against the last seven mapped key codes. A match sets cheatUnlocked, and
     * from then on saveGame stops writing.
     */
    private static final int[] cheatSequence = new int[]{52, 50, 56, 54, 56, 51, 51};
    public static boolean cheatUnlocked;
    /**
     * Ring buffer of the last cheatSequence.length keys. cheatIndex counts every key and selects
     * the slot modulo the sequence length.
     */
    private int[] cheatKeyHistory;
    private int cheatIndex;
    /**
     * Popup shown when the cheat matches. updateState counts popupTimer down from 2000 and
     * releases the popup once it reaches zero.
     */
    private ListMenu popupMenu;
    private int popupTimer;
    /**
     * True when AppUtil.getString(5) returned a value at construction. In state 0 it decides
     * whether menu item 1 or item 7 can appear.
     */
    private boolean hasSavedGame;
    /**
     * True when the controller reports four screens, or when its update returns 4. It swaps which
     * main-menu item gets the highlight, and it changes the label of style 3, item 0.
     */
    private boolean isRestricted;
    private TrialController mainMenu;
    /**
     * Result of mainMenu.handleKey(2) at construction. It gates command 47 and the screen building
     * in onLoad(3, 0).
     */
    private boolean extraEnabled;
    /**
     * Set by requestSkipInput. The next updateState clears it and returns 0 without running the
     * frame.
     */
    private boolean skipInput;
    /**
     * Font of the highlighted main-menu item. It falls back to defaultFont when loading the bitmap
     * font throws IOException.
     */
    private MenuFont titleFont;
    private static MenuFont defaultFont;
    /**
     * Set once onLoad(0, 0) finishes. getCommandValue(0) returns 1 until then and 0 afterwards.
     */
    private boolean fontLoaded;
    /**
     * Set by onUnload(4). It switches drawProgressBar from a filled bar to the animated logo with
     * loading text.
     */
    private boolean showingSplash;
    private static boolean specialUnlocked;
    private static boolean extraUnlocked;
    /**
     * 5 when the new menu's alignment is 101, otherwise 0. fadeTimer counts down only while this
     * is nonzero.
     */
    private int focusMode;
    private Sprite statusSprite;
    private int fadeTimer;

    /**
     * Construction order matters. Display2 and the controller come first, because isRestricted and
     * extraEnabled query the controller. loadGame then restores progress before any language or
     * settings are applied.
     */
    public GameState2(DCHaunted midlet, MenuFont logoFont, MenuFont titleFontArg, MenuFont defFont) {
        // In the same units as the delta passed to updateState.
        this.idleTimer = 20000;
        this.isRestricted = false;
        this.lastActiveCommand = -1;
        this.languageIndex = -1;
        this.gameMidlet = midlet;
        this.mapScreen = new Display2(logoFont, defFont);
        defaultFont = defFont;
        this.hasSavedGame = AppUtil.getString(5) != null;
        this.mainMenu = AppUtil.getController();
        // The same four-screen test makes saveGame write nothing.
        this.isRestricted = this.mainMenu.getScreenCount() == 4;
        this.extraEnabled = this.mainMenu.handleKey(2);
        try {
            // Font constants from the MIDP Font class: monospace face, plain style, small size.
            Font semiBold = Font.getFont(32, 0, 8);
            new MenuFont(null, null, semiBold, 0, -1);
        } catch (IOException e) {}
        // The saved game loads before the settings record, and languageIndex is chosen in order
        // of priority. Text 7 gives the saved slot, a single-entry link table gives 0, and a
        // stored settings record overrides both. isCommandEnabled(46) is true only while it is
        // still -1.
        this.loadGame();
        this.lastActiveCommand = -1;
        if (AppUtil.getString(7) != null) {
            this.languageIndex = AppUtil.getLanguageIndex();
        } else if (AppUtil.getLanguages().length == 1) {
            this.languageIndex = 0;
        }

        // The record layout is the one written by saveSettings. Byte 1 is not read back.
        byte[] savedData;
        if ((savedData = AppUtil.loadBytes("settings")) != null) {
            this.languageIndex = savedData[0];
            this.gameMidlet.setLanguage(this.languageIndex);
            AppUtil.setSoundEnabled(savedData[2] == 1);
            this.hintsEnabled = savedData[3] == 1;
        }

        // The labels of commands 800 and 801 are set again after every language change.
        setCommandLabels();
        ListMenu.loadSprites();
    }

    /**
     * Configures command 800 with -2 and command 801 with 52. It is called from the constructor
     * and after language commands 29 and 33.
     */
    private static void setCommandLabels() {
        AppUtil.configure(reinforcementsCommand, -2, 0);
        AppUtil.configure(upgradeCommand, 52, 0);
    }

    /**
     * Takes effect only at the next updateState, which decides between returning 11 at once and
     * deferring the pause to the next input event.
     */
    public final void requestPause() {
        this.pauseRequested = true;
        this.lastActiveCommand = -1;
    }

    /**
     * Runs one frame of state and returns -1 to stay in it, 0 when the frame was skipped, or
     * another code naming the next step. States 27 and 28 return -2, the link reel and state 33
     * return -3, and map, intro and sub-screen states pass their own results through.
     */
    public final int updateState(int state, int delta) {
        // These checks only ever set GameMidlet.timerPaused to true. Nothing in this method clears
        // it.
        if (this.mapScreen.subState != 0 || Display2.overlayShown || Display2.loading && Display2.loadingFrames < 7) {
            GameMidlet.timerPaused = true;
        }

        if (stateId != 34) {
            GameMidlet.timerPaused = true;
        }

        if (this.skipInput) {
            this.skipInput = false;
            return 0;
        } else {
            // In state 34, with no sub-state and nothing pending, a pause returns 11 at once.
            // Otherwise musicRefresh is set to 1 and needsRefresh is set, so the next key or pointer
            // event reapplies the screen's music command. Clearing lastActiveCommand forces that
            // command to be reissued even if it is unchanged.
            if (this.pauseRequested) {
                this.pauseRequested = false;
                if (state != 34 || this.mapScreen.subState != 0 || Display2.overlayShown) {
                    this.needsRefresh = true;
                    this.lastActiveCommand = -1;
                    Display2.musicRefresh = 1;
                } else {
                    return 11;
                }
            }

            // A value of 2 asks for the current state's sound command to be reapplied on this
            // frame.
            if (Display2.musicRefresh == 2) {
                this.applyScreenState(state);
            }

            if (this.focusMode != 0) {
                this.fadeTimer -= delta;
            }

            switch(state) {
                // The title animation runs until it finishes or a select key sets backPressed.
                // Either way the state is left with -2, and backPressed is cleared first so it
                // does not carry over.
                case 27:
                    if (!this.backPressed && !this.titleSprite.isFinished()) {
                        this.titleSprite.update(delta);
                        break;
                    }

                    this.backPressed = false;
                    return -2;
                // The timer is charged before backPressed is checked. A frame whose delta pushes
                // idleTimer below zero leaves the state even without input.
                case 28:
                    this.idleTimer -= delta;
                    if (this.idleTimer < 0) {
                        return -2;
                    }

                    if (this.backPressed) {
                        return -2;
                    }
                    break;
                case 29:
                case 30:
                    GameMidlet.timerPaused = true;
                    int result = 0;
                    SlotReels.animTicks += delta;
                    // With no link URLs, result 2 ends the reel at once, and the menus are neither
                    // built nor torn down.
                    if (SlotReels.linkUrls.length == 0) {
                        result = 2;
                    } else {
                        // menuIndex 0 and above picks a link page, -1 picks failedPage and -2 picks
                        // noLinkPage. When the target differs from the active menu, this frame only
                        // switches menus and records the index in linkIndex. The menu is updated
                        // from the next frame on.
                        ListMenu targetMenu = null;
                        if (SlotReels.menuIndex >= 0) {
                            targetMenu = SlotReels.menus[SlotReels.menuIndex];
                        } else if (SlotReels.menuIndex == -1) {
                            targetMenu = SlotReels.failedPage;
                        } else if (SlotReels.menuIndex == -2) {
                            targetMenu = SlotReels.noLinkPage;
                        }

                        if (SlotReels.activeMenu != null && SlotReels.activeMenu == targetMenu) {
                            int[] action;
                            if ((action = SlotReels.activeMenu.update(delta)) != null) {
                                // With linkIndex -2, the shown page returns to lastMenuIndex. With
                                // -1, the result is 2 and the whole reel is torn down. An entry
                                // equal to openCommand opens the page's link: "nolink" shows
                                // noLinkPage, and a failed request shows failedPage.
                                if (SlotReels.linkIndex < 0) {
                                    if (SlotReels.linkIndex == -2) {
                                        SlotReels.menuIndex = SlotReels.lastMenuIndex;
                                    } else {
                                        result = 2;
                                    }
                                } else if (action[1] == SlotReels.openCommand) {
                                    if ((SlotReels.activeUrl = SlotReels.linkUrls[SlotReels.linkIndex]).equals("nolink")) {
                                        SlotReels.lastMenuIndex = SlotReels.linkIndex;
                                        SlotReels.menuIndex = -2;
                                    } else {
                                        boolean urlLoaded = GameMidlet.requestUrl(SlotReels.activeUrl);
                                        result = 0;
                                        if (urlLoaded) {
                                            result = 1;
                                        } else {
                                            SlotReels.menuIndex = -1;
                                        }
                                    }
                                } else {
                                    result = 2;
                                }
                            }
                        } else {
                            SlotReels.linkIndex = SlotReels.menuIndex;
                            SlotReels.activeMenu = targetMenu;
                            targetMenu.resetScroll();
                        }

                        // Any nonzero result tears the reel down. Both indices return to 0 and
                        // every page and arrow reference is dropped, so the reel must be rebuilt
                        // by loadAdLinks before the next visit.
                        if (result != 0) {
                            SlotReels.linkIndex = 0;
                            SlotReels.menuIndex = 0;
                            AppUtil.clearLinks();
                            SlotReels.activeMenu = null;
                            SlotReels.menus = null;
                            SlotReels.failedPage = null;
                            SlotReels.noLinkPage = null;
                            SlotReels.leftArrow = null;
                            SlotReels.rightArrow = null;
                        }
                    }

                    // Result 1, a URL request that succeeded, marks inTransition, and results 1
                    // and 2 both return -3.
                    if (result != 0) {
                        this.inTransition = result == 1;
                        return -3;
                    }
                    break;
                case 31:
                case 32:
                case 33:
                case 35:
                case 36:
                    // States 31, 32, 33, 35 and 36 share the controller. A result of 4 marks the
                    // game restricted. State 33 leaves with -3 and the others leave with -2.
                    int ctrlResult;
                    if ((ctrlResult = this.mainMenu.update(delta)) != 0) {
                        this.isRestricted = ctrlResult == 4;
                        if (state == 33) {
                            return -3;
                        }

                        return -2;
                    }
                    break;
                case 34:
                    int mapResult;
                    // A map result of 1 is turned into 11, the same code an immediate pause
                    // returns.
                    if ((mapResult = this.mapScreen.update(delta)) == 1) {
                        return 11;
                    }

                    if (mapResult != 0) {
                        // Results 14 and 15 both save first. 14 always leads to 10 with cutscene
                        // 3. 15 does the same only on playerLevel 9 with the grid complete, and
                        // otherwise is returned as 15.
                        if (mapResult == 15 || mapResult == 14) {
                            saveGame();
                            if (mapResult == 14) {
                                Display2.cutscene = 3;
                                return 10;
                            }

                            if (mapResult == 15 && playerLevel == 9 && TileGrid.isComplete()) {
                                Display2.cutscene = 3;
                                return 10;
                            }
                        }

                        // Result 13 on playerLevel 3 with the grid complete becomes 10 with
                        // cutscene 2.
                        if (mapResult == 13 && playerLevel == 3 && TileGrid.isComplete()) {
                            Display2.cutscene = 2;
                            return 10;
                        }

                        return mapResult;
                    }
                    break;
                case 37:
                case 38:
                case 39:
                case 45:
                    int introResult;
                    // -1 from IntroScreen means the intro is still running.
                    if ((introResult = IntroScreen.update(delta)) != -1) {
                        return introResult;
                    }
                    break;
                case 43:
                case 44:
                    int menuResult;
                    if ((menuResult = this.subScreen.update(delta)) != 0) {
                        // Result 7 cancels the map screen before the code is passed on.
                        if (menuResult == 7) {
                            this.mapScreen.cancel();
                        }

                        return menuResult;
                    }
            }

            // Runs at the end of every frame that reaches it, whatever the state, so the cheat
            // popup from state 0 expires even after the state has changed.
            if (this.popupTimer > 0) {
                this.popupTimer -= delta;
                if (this.popupTimer <= 0 && this.popupMenu != null) {
                    this.popupMenu.releaseResources();
                    this.popupMenu = null;
                }
            }

            return -1;
        }
    }

    /**
     * Draws the current state. States 41 and 42, and any state without a case, draw nothing here.
     */
    public final void renderState(int state, Graphics g) {
        switch(state) {
            case 27:
                g.setColor(16777215);
                g.fillRect(0, 0, AppUtil.getScreenWidth(), AppUtil.getScreenHeight());
                // The title sprite is drawn at the screen centre, half of width and height taken
                // by a right shift.
                this.titleSprite.draw(g, AppUtil.getScreenWidth() >> 1, AppUtil.getScreenHeight() >> 1);
                return;
            case 28:
                g.setColor(16777215);
                g.fillRect(0, 0, AppUtil.getScreenWidth(), AppUtil.getScreenHeight());
                this.backgroundSprite.draw(g, 0, 0);
                // The language sprite is placed at the position of cell 0 of the background
                // sprite.
                Cell langCell = this.backgroundSprite.getCell(0);
                this.languageSprite.draw(g, langCell.x, langCell.y);
                return;
            case 29:
            case 30:
                Graphics gg = g;
                // A negative linkIndex means an error page is showing: -1 draws failedPage and -2
                // draws noLinkPage.
                if (SlotReels.linkIndex < 0) {
                    if (SlotReels.linkIndex == -1) {
                        SlotReels.failedPage.paint(gg, 0, 0);
                    }

                    if (SlotReels.linkIndex == -2) {
                        SlotReels.noLinkPage.paint(gg, 0, 0);
                    }
                } else if (SlotReels.activeMenu != null) {
                    int xOffset = 0;
                    // With more than one page the menu is shifted right by the arrow width plus 5,
                    // leaving room for the left arrow.
                    if (SlotReels.menuCount > 1) {
                        xOffset = SlotReels.rightArrow.getWidth() + 5;
                    }

                    SlotReels.activeMenu.paint(gg, xOffset, 0);
                    if (SlotReels.linkIndex > -1 && SlotReels.menuCount > 1) {
                        // The arrows bob outward by 0 to 4 pixels, one step every 120 ticks. With
                        // animTicks 480, cycle = 4 % 5 = 4. Anchors 6 and 10 are the Graphics
                        // constants VCENTER|LEFT and VCENTER|RIGHT.
                        int cycle = SlotReels.animTicks / 120 % 5;
                        gg.drawImage(SlotReels.leftArrow, 5 - cycle, AppUtil.getScreenHeight() / 2, 6);
                        gg.drawImage(SlotReels.rightArrow, AppUtil.getScreenWidth() - 5 + cycle, AppUtil.getScreenHeight() / 2, 10);
                    }
                }
                return;
            case 31:
            case 32:
            case 33:
            case 35:
            case 36:
                drawBackground(g);
                TrialController ctrl = this.mainMenu;
                Graphics gCtrl = g;
                // Nothing is drawn over the background while the controller is inactive or has no
                // current screen.
                if (ctrl.active && ctrl.currentScreen != null) {
                    ctrl.currentScreen.paint(gCtrl, 0, 0);
                }
                return;
            case 34:
                this.mapScreen.render(g);
                return;
            case 37:
            case 38:
            case 39:
            case 40:
                g.setColor(0);
                g.fillRect(0, 0, AppUtil.getScreenWidth(), AppUtil.getScreenHeight());
                return;
            case 41:
            case 42:
            default:
                return;
            case 43:
            case 44:
                this.subScreen.render(g);
                return;
            case 45:
                IntroScreen.render(g);
                return;
            case 65536:
        }
    }

    /**
     * Called on every transition. It clears per-screen input state, sets initial cursor rows,
     * saves on exit, saves settings when leaving state 26, and updates stateId and currentMenu
     * last.
     */
    public final void onScreenChanged(int oldState, int newState, ListMenu newMenu) {
        this.backPressed = false;
        // A menu with alignment 101 starts focus mode 5. Every other menu leaves fade handling
        // off.
        this.focusMode = 0;
        if (newMenu != null && newMenu.getAlignment() == 101) {
            this.focusMode = 5;
        }

        switch(newState) {
            case 0:
                // Coming back to state 0 from the link reel, state 30, puts the cursor on row 7.
                if (oldState == 30) {
                    newMenu.scrollToItem(7);
                }
                break;
            default:
                break;
            case 18:
                // The chapter menu opens on the current chapter's row. chapterIndex -1, and any
                // value other than 1 or 2, selects row 0.
                if (chapterIndex == 2) {
                    newMenu.scrollToItem(2);
                } else if (chapterIndex == 1) {
                    newMenu.scrollToItem(1);
                } else {
                    newMenu.scrollToItem(0);
                }
                break;
            case 26:
                if (oldState == 22) {
                    newMenu.scrollToItem(5);
                }
                break;
            case 40:
                // Saves progress and raises the midlet's exit flag.
                saveGame();
                GameMidlet.instance.exitRequested = true;
                break;
            case 43:
                // Only arrivals from 44 or 41 reload playerLevel from the slot of the current
                // mode. After the cheat has set a slot to 10, the clamp below makes it 9.
                if (oldState == 44 || oldState == 41) {
                    if (Display2.getMode() == 0) {
                        playerLevel = slotsOne[selectedSlot];
                    } else if (Display2.getMode() == 1) {
                        playerLevel = slotsTwo[selectedSlot];
                    } else if (Display2.getMode() == 2) {
                        playerLevel = slotsThree[selectedSlot];
                    }
                }

                if (playerLevel >= 10) {
                    playerLevel = 9;
                }

                // The sub-screen is put in state 1 for 43 and in state 0 for 44.
                this.subScreen.setState((byte)1);
                break;
            case 44:
                if (oldState == 54) {
                    selectedSlot = pendingSlot;
                }

                this.subScreen.setState((byte)0);
        }

        if (oldState == 26) {
            this.saveSettings();
        }

        this.previousState = oldState;
        // Skipped only when inTransition is set and the state being left is 30, so a URL request
        // that succeeded does not restart sound.
        if (!this.inTransition || oldState != 30) {
            this.applyScreenState(newState);
        }

        this.currentMenu = newMenu;
        // stateId is static and is read by drawBackground and updateState.
        stateId = newState;
    }

    /**
     * Routes a key to the current state. isSelect is true for a keyType 0 event with mapped key
     * 53, or for a keyType 3 event whose soft key index is 0.
     */
    public final void onKeyEvent(int state, int action, int keyType) {
        int key = AppUtil.mapKey(action);
        boolean isSelect = false;
        if (keyType == 0 && key == 53 || keyType == 3 && AppUtil.findSoftKey(action) == 0) {
            isSelect = true;
        }

        if (this.needsRefresh) {
            this.needsRefresh = false;
            this.applyScreenState(state);
        }

        // While focus mode is active, navigation resets fadeTimer to 100. Keys 50 and 56 do this
        // only in focus modes 3 or 4. Keys 52, 54 and select do it in any nonzero mode.
        if (this.focusMode != 0 && this.currentMenu != null) {
            if (keyType == 0 && key == 50) {
                if (this.focusMode == 3 || this.focusMode == 4) {
                    this.fadeTimer = 100;
                }
            } else if (keyType == 0 && key == 56) {
                if (this.focusMode == 3 || this.focusMode == 4) {
                    this.fadeTimer = 100;
                }
            } else if (keyType == 0 && key == 52) {
                this.fadeTimer = 100;
            } else if (keyType == 0 && key == 54) {
                this.fadeTimer = 100;
            } else if (isSelect) {
                this.fadeTimer = 100;
            }
        }

        switch(state) {
            case 0:
                // The cheat is checked only when text 16 exists, and only for keyType 0. Every
                // such key is consumed here, whether it matches or not.
                if (keyType == 0 && AppUtil.getString(16) != null) {
                    if (this.cheatKeyHistory == null) {
                        this.cheatKeyHistory = new int[cheatSequence.length];
                    }

                    // ring buffer of the last keys, compared against the cheat sequence
                    this.cheatKeyHistory[this.cheatIndex % cheatSequence.length] = key;
                    boolean mismatch = false;

                    // The check reads the buffer from the slot after the newest key, so the oldest
                    // key comes first. After the seventh key cheatIndex is 6, and the loop reads
                    // slots 0 to 6 in order against cheatSequence[0] to [6].
                    for(int i = 0; i < cheatSequence.length && !mismatch; ++i) {
                        if (this.cheatKeyHistory[(this.cheatIndex + i + 1) % cheatSequence.length] != cheatSequence[i]) {
                            mismatch = true;
                        }
                    }

                    if (!mismatch) {
                        cheatUnlocked = true;
                        Display2.listAllUnitTypes();
                        // The popup takes three quarters of the screen width and three quarters of
                        // the height, minus the soft key bar, and is centred. On a 240-pixel-wide
                        // screen, width is 240 - 60 = 180 and x is (240 - 180) >> 1 = 30.
                        int width = AppUtil.getScreenWidth() - (AppUtil.getScreenWidth() >> 2);
                        int height = AppUtil.getScreenHeight() - (AppUtil.getScreenHeight() >> 2) - AppUtil.getSoftKeyHeight();
                        int xPos = AppUtil.getScreenWidth() - width >> 1;
                        int yPos = AppUtil.getScreenHeight() - height >> 1;
                        this.popupTimer = 2000;
                        this.popupMenu = new ListMenu();
                        this.popupMenu.reset(1, 1, 3);
                        this.popupMenu.setItem(0, 1, AppUtil.getString(28), (Image[])null, -1);
                        this.popupMenu.setKeyCode(1, 0);
                        this.popupMenu.setStyle(4);
                        this.popupMenu.setDrawPosition(xPos, yPos, width, height);
                    }

                    // Counts each key, matched or not, so the ring advances one slot per key.
                    ++this.cheatIndex;
                    return;
                }
                break;
            case 7:
                // Keys 50 and 56 load the language in column 1 of the row matching the selected
                // index.
                if (keyType == 0 && (key == 50 || key == 56)) {
                    int selIdx = this.currentMenu.getSelectedIndex();
                    AppUtil.loadLanguage(AppUtil.getLanguages()[selIdx][1]);
                    return;
                }
                break;
            case 18:
            case 24:
                if (isSelect && !hintShown) {
                    hintShown = true;
                }

                // Action 48, once the cheat is unlocked and keyType is 0, sets every slot of all
                // three modes to 10. The empty default case ends the switch.
                switch(action) {
                    case 48:
                        if (cheatUnlocked && keyType == 0) {
                            for(int i = 0; i < 4; ++i) {
                                slotsOne[i] = 10;
                            }

                            for(int i = 0; i < 4; ++i) {
                                slotsTwo[i] = 10;
                            }

                            for(int i = 0; i < 4; ++i) {
                                slotsThree[i] = 10;
                            }
                        }
                    default:
                        break;
                }
                return;
            case 27:
            case 28:
            case 42:
                if (isSelect) {
                    this.backPressed = true;
                    return;
                }
                break;
            case 29:
            case 30:
                // Paging changes only menuIndex. The page itself is swapped by updateState on the
                // next frame. The key still goes to the active menu afterwards.
                if (SlotReels.activeMenu != null) {
                    if (SlotReels.menus != null) {
                        int actionKey = 0;
                        if (keyType == 0) {
                            actionKey = AppUtil.mapKey(action);
                        }

                        if (SlotReels.linkIndex >= 0) {
                            // Key 52 steps back and 54 steps forward, wrapping at both ends. With
                            // three pages at index 0, key 52 gives -1, which wraps to 2. Paging is
                            // ignored while an error page is shown, that is, when linkIndex is
                            // negative.
                            if (actionKey == 52) {
                                --SlotReels.menuIndex;
                                if (SlotReels.menuIndex < 0) {
                                    SlotReels.menuIndex = SlotReels.menus.length - 1;
                                }
                            } else if (actionKey == 54) {
                                SlotReels.menuIndex += 1;
                                if (SlotReels.menuIndex > SlotReels.menus.length - 1) {
                                    SlotReels.menuIndex = 0;
                                }
                            }
                        }
                    }

                    SlotReels.activeMenu.handleKeyEvent(action, keyType);
                }
                return;
            case 31:
            case 32:
            case 33:
            case 35:
            case 36:
                TrialController ctrl = this.mainMenu;
                int keyAction = action;
                int evtType = keyType;
                // Input reaches the controller's screen only while the controller is active and
                // not finished.
                if (ctrl.active && !ctrl.finished) {
                    if (ctrl.currentScreen != null) {
                        ctrl.currentScreen.handleKeyEvent(keyAction, evtType);
                    }
                }
                return;
            case 34:
            case 37:
            case 38:
            case 39:
                // Map and intro-range states 34, 37, 38 and 39 all send keys to the map screen.
                // State 45 goes to IntroScreen.
                this.mapScreen.handleKey(action, keyType);
                return;
            case 41:
            default:
                return;
            case 43:
            case 44:
                this.subScreen.handleKey(action, keyType);
                return;
            case 45:
                IntroScreen.onStateKey(action, keyType);
        }
    }

    /**
     * Routes pointer input like onKeyEvent. Event 0 plays the role of the select key in states 7,
     * 27, 28 and 42.
     */
    public final void onPointerEvent(int state, int px, int py, int event) {
        if (this.needsRefresh) {
            this.needsRefresh = false;
            this.applyScreenState(state);
        }

        switch(state) {
            case 7:
                if (event == 0) {
                    int selIdx = this.currentMenu.getSelectedIndex();
                    AppUtil.loadLanguage(AppUtil.getLanguages()[selIdx][1]);
                }
                break;
            case 27:
            case 28:
            case 42:
                if (event == 0) {
                    this.backPressed = true;
                }
                break;
            case 29:
            case 30:
                int evtType = event;
                int yCoord = py;
                int xCoord = px;
                if (SlotReels.activeMenu != null) {
                    // The arrow band is vertically centred on the screen with the arrow's height:
                    // y from (H - h) >> 1 to (H + h) >> 1. With H 320 and h 20, that is 150 to
                    // 170. Paging here needs more than one link URL and linkIndex other than -1.
                    if (evtType == 0 && SlotReels.linkIndex != -1 && SlotReels.linkUrls.length > 1 && yCoord >= AppUtil.getScreenHeight() - SlotReels.leftArrow.getHeight() >> 1 && yCoord <= AppUtil.getScreenHeight() + SlotReels.leftArrow.getHeight() >> 1) {
                        // Taps within the left arrow's width plus 5 page back, and taps within the
                        // right arrow's width plus 5 of the right edge page forward. Both wrap
                        // like the key paging, and both consume the event.
                        if (xCoord <= SlotReels.leftArrow.getWidth() + 5) {
                            --SlotReels.menuIndex;
                            if (SlotReels.menuIndex < 0) {
                                SlotReels.menuIndex = SlotReels.menus.length - 1;
                            }

                            return;
                        }

                        if (xCoord >= AppUtil.getScreenWidth() - SlotReels.rightArrow.getWidth() - 5) {
                            SlotReels.menuIndex += 1;
                            if (SlotReels.menuIndex > SlotReels.menus.length - 1) {
                                SlotReels.menuIndex = 0;
                            }

                            return;
                        }
                    }

                    SlotReels.activeMenu.handlePointerEvent(xCoord, yCoord, evtType);
                }
                break;
            case 31:
            case 32:
            case 33:
            case 35:
            case 36:
                TrialController ctrl = this.mainMenu;
                evtType = event;
                yCoord = py;
                xCoord = px;
                if (ctrl.active && !ctrl.finished) {
                    if (ctrl.currentScreen != null) {
                        ctrl.currentScreen.handlePointerEvent(xCoord, yCoord, evtType);
                    }
                }
                break;
            case 34:
                this.mapScreen.handlePointer(px, py, event);
                break;
            case 43:
            case 44:
                this.subScreen.handlePointer(px, py, event);
        }

    }

    /**
     * Decides whether menu command cmdId is offered. Ids with no case return false.
     */
    public final boolean isCommandEnabled(int cmdId) {
        switch(cmdId) {
            case 46:
                if (this.languageIndex == -1) {
                    return true;
                }

                return false;
            case 47:
                return this.extraEnabled;
            case 48:
                return true;
            case 49:
                // Commands 49 and 50 are decided by the controller's handleKey with codes 3 and 5.
                return this.mainMenu.handleKey(3);
            case 50:
                return this.mainMenu.handleKey(5);
            case 51:
                return false;
            case 52:
                return false;
            case 53:
                return true;
            case 54:
                return false;
            case 55:
                return false;
            case 57:
                if (chapterIndex == -1) {
                    return true;
                }

                return false;
            case 58:
                return true;
            case 59:
                // Offered while the last slot of both mode 0 and mode 1 is still 9 or less.
                if (slotsOne[3] <= 9 && slotsTwo[3] <= 9) {
                    return true;
                }

                return false;
            case 60:
                return specialUnlocked;
            case 61:
                return extraUnlocked;
            case 62:
                if (Display2.cutscene != 0) {
                    return true;
                }

                return false;
            case 63:
                return true;
        }

        return false;
    }

    /**
     * The cheat popup is drawn over the menu only in state 0.
     */
    public final void renderMenu(int state, Graphics g, ListMenu menu) {
        drawBackground(g);
        menu.paint(g);
        if (state == 0 && this.popupMenu != null) {
            this.popupMenu.paint(g);
        }

    }

    /**
     * With the shared logo loaded and a state other than 6 or 7, the view is clipped to the
     * Display2 size, filled, and the logo is drawn. States 6 and 7 get a full-screen solid fill.
     * Any other state without the logo gets a vertical gradient.
     */
    private static void drawBackground(Graphics g) {
        if (stateId != 6 && stateId != 7 && DCHaunted.logoSprite != null) {
            g.setClip(0, 0, Display2.width, Display2.height);
            g.setColor(5947);
            g.fillRect(0, 0, Display2.width, Display2.height);
            DCHaunted.logoSprite.draw(g, 0, 0);
        } else {
            if (stateId == 6 || stateId == 7) {
                g.setColor(16777215);
                g.fillRect(0, 0, AppUtil.getScreenWidth(), AppUtil.getScreenHeight());
                return;
            }

            ListMenu.fillGradient(g, 0, 0, AppUtil.getScreenWidth(), AppUtil.getScreenHeight(), -15856625, -13091524, 1);
        }

    }

    /**
     * Runs a menu command. Several branches save progress or settings right away, so the stored
     * records track each change.
     */
    public final void onCommand(int cmdId) {
        int soundSetting;
        switch(cmdId) {
            case -256:
                // Cutscene 1 is chosen for playerLevel 0 or 4, and any other level clears the
                // cutscene.
                if (playerLevel == 0) {
                    Display2.cutscene = 1;
                } else if (playerLevel == 4) {
                    Display2.cutscene = 1;
                } else {
                    Display2.cutscene = 0;
                }
                return;
            case 2:
                this.hintsEnabled = true;
                return;
            case 3:
                Display2.setMode(chapterIndex);
                return;
            case 4:
                specialUnlocked = true;
                extraUnlocked = true;
                // Unlocks both flags and fixes the chapter from the selected row. It then sets the
                // Display2 mode and saves. Command 7 does the same only while no chapter is set,
                // though it always unlocks.
                Display2.setMode(chapterIndex = this.currentMenu.getSelectedIndex());
                saveGame();
                return;
            case 7:
                if (!specialUnlocked) {
                    specialUnlocked = true;
                }

                if (!extraUnlocked) {
                    extraUnlocked = true;
                }

                if (chapterIndex == -1) {
                    Display2.setMode(chapterIndex = this.currentMenu.getSelectedIndex());
                    saveGame();
                    return;
                }
                break;
            case 10:
                IntroScreen.setRenderer(defaultFont);
                return;
            case 13:
                // Loads playerLevel from the slot of the current mode and saves. It then encodes
                // slot and level as one number: slot 2 with level 7 gives currentLevel 27.
                if (Display2.getMode() == 0) {
                    playerLevel = slotsOne[selectedSlot];
                } else if (Display2.getMode() == 1) {
                    playerLevel = slotsTwo[selectedSlot];
                } else if (Display2.getMode() == 2) {
                    playerLevel = slotsThree[selectedSlot];
                }

                saveGame();
                GameState.currentLevel = selectedSlot * 10 + playerLevel;
                return;
            case 14:
                saveGame();
                return;
            case 16:
                Display2.resetProgress();
                return;
            case 17:
            case 25:
                // Command 25 reads item 0 and command 17 reads item 1, the music rows that
                // layoutMenu fills for state 26 and state 9. The sound is played after the mode
                // changes.
                soundSetting = cmdId == 25 ? 0 : 1;
                setSoundMode(this.currentMenu.getItemValue(soundSetting) != 0);
                AppUtil.playSound(458753, 1);
                this.saveSettings();
                return;
            case 18:
            case 20:
            case 26:
            case 27:
                // Command 27 reads item 2 and the others read item 4, the sound rows layoutMenu
                // fills for states 26 and 9.
                soundSetting = cmdId == 27 ? 2 : 4;
                AppUtil.setSoundEnabled(this.currentMenu.getItemValue(soundSetting) != 0);
                this.saveSettings();
                AppUtil.saveSettingsFlush();
                return;
            case 19:
            case 28:
            case 30:
                resetGame();
                return;
            case 21:
                this.mapScreen.stop();
                AppUtil.stopMusic();
                // Clearing the remembered command makes the next applyScreenState replay its
                // sound.
                this.lastActiveCommand = -1;
                return;
            case 22:
                Display2.cutscene = 0;
                break;
            case 24:
                // resetGame leaves an empty gamedata record, then saveGame writes the default
                // values, unless saving is blocked.
                resetGame();
                saveGame();
                return;
            case 29:
                // A language change applies only when the selection differs from the active
                // language. It then reloads the language sprite and loading text and configures
                // the commands again.
                this.languageIndex = this.currentMenu.getSelectedIndex();
                if (this.languageIndex != AppUtil.getLanguageIndex()) {
                    this.gameMidlet.setLanguage(this.languageIndex);
                    this.saveSettings();
                    this.reloadLanguage();
                    GameState2.setCommandLabels();
                    return;
                }
                break;
            case 31:
                setSoundMode(true);
                return;
            case 32:
                setSoundMode(false);
                return;
            case 33:
                // Unlike command 29, this always applies the selection and does not reload the
                // language sprite.
                this.languageIndex = this.currentMenu.getSelectedIndex();
                this.gameMidlet.setLanguage(this.languageIndex);
                this.saveSettings();
                GameState2.setCommandLabels();
                return;
            default:
                break;
        }

    }

    /**
     * Returns the label for a menu item. Style 3, item 0 uses text 27 when restricted. Style 0,
     * item 0 shows the controller's title. Otherwise the text is looked up by keyCode.
     */
    public final String getLabel(int style, int keyCode, int itemValue) {
        if (style == 3) {
            if (itemValue == 0 && this.isRestricted) {
                keyCode = 27;
            }
        } else if (style == 0) {
            if (itemValue == 0) {
                return this.mainMenu.getTitle();
            }
        } else if ((keyCode != -2 || (style != 26 || itemValue != 3) && (style != 9 || itemValue != 3)) && keyCode != -2 && keyCode == -2) {
            return AppUtil.formatString(AppUtil.getString(keyCode), new String[]{itemValue + ""});
        }

        String result;
        // A zero-length text comes back as null, so the item shows no label.
        if ((result = AppUtil.getString(keyCode)) != null && result.length() == 0) {
            return null;
        }

        return result;
    }

    /**
     * Phase 0 does nothing. Phase 1 sets item fonts for menus 6 and 7. Phase 2 fills the music and
     * sound toggles of menus 9 and 26 from the current audio settings.
     */
    public final void layoutMenu(int state, ListMenu menu, int phase) {
        if (phase == 0) {
            return;
        }

        if (phase == 1) {
            switch(state) {
                case 6:
                    menu.setItemFonts(null, defaultFont, defaultFont);
                    break;
                case 7:
                    menu.setItemFonts(null, defaultFont, defaultFont);
                    return;
                default:
                    break;
            }
        } else {
            if (phase != 2) {
                return;
            }

            int musicVal = 0;
            int soundVal = AppUtil.getAudioMode();
            // Any nonzero audio mode shows as music on. setSoundMode only ever stores 0 or 3.
            if (soundVal == 0) {
                musicVal = 0;
            } else {
                musicVal = 1;
            }

            switch(state) {
                case 9:
                    menu.setItemValue(1, musicVal);
                    menu.setItemValue(4, AppUtil.isSoundOn() ? 1 : 0);
                    break;
                case 26:
                    menu.setItemValue(0, musicVal);
                    menu.setItemValue(2, AppUtil.isSoundOn() ? 1 : 0);
            }
        }

    }

    /**
     * Only menu 8, and only when exactly one language exists, is reported unsupported.
     */
    public static boolean isSupported(int menuId) {
        if (menuId != 8 || AppUtil.getLanguages().length != 1) {
            return true;
        }

        return false;
    }

    /**
     * True when either argument equals 1.
     */
    public static boolean isValueOne(int value, int flagVal) {
        if (flagVal != 1 && value != 1) {
            return false;
        }

        return true;
    }

    public final int getCommandValue(int menuId) {
        switch(menuId) {
            case 0:
                // Reports 1 until the fonts loaded by onLoad(0, 0) are ready, then 0.
                if (this.fontLoaded) {
                    return 0;
                }

                return 1;
            case 1:
            case 6:
            default:
                return 0;
            case 2:
                return Display2.getScreenLoadSteps();
            case 3:
                return 3;
            case 4:
                return 20;
            case 5:
                return 2;
            case 7:
                return 100;
        }
    }

    /**
     * Builds resources for screenType one subtype step at a time. Fields created here are released
     * by onUnload for the same screenType.
     */
    public final void onLoad(int screenType, int subtype) {
        switch(screenType) {
            case 0:
                this.languageSprite = new Sprite(SpriteCache.createSprite(getLanguageId(), false), false);
                // The shared logo sprite is created once and kept across loads.
                if (DCHaunted.logoSprite == null) {
                    DCHaunted.logoSprite = new Sprite(1900555);
                }

                if (subtype == 0) {
                    this.titleFont = defaultFont;
                    Font bigFont = Font.getFont(32, 1, 8);

                    try {
                        this.titleFont = new MenuFont(AppUtil.getFontData(393218), AppUtil.getFontImage(393219), bigFont, 16711680, 0);
                    } catch (IOException e) {
                    }

                    // statusSprite is created only at subtype 0. onUnload(0) releases it without a
                    // null check, so that step must have run first.
                    this.statusSprite = new Sprite(-1);
                    this.fontLoaded = true;
                }
                return;
            default:
                break;
            case 2:
                this.mapScreen.loadScreenStep(subtype);
                return;
            case 3:
                // The controller builds its screens at subtype 0 only when extraEnabled.
                if (subtype == 0 && this.extraEnabled) {
                    this.mainMenu.buildScreens();
                }

                if (subtype == 2) {
                    return;
                }
                break;
            case 4:
                if (subtype == 0) {
                    // onUnload(4) releases titleSprite without a null check, so subtype 0 must
                    // have run before it.
                    this.titleSprite = new Sprite(SpriteCache.createSprite(1048577), false);
                    return;
                }

                if (subtype == 1) {
                    this.languageSprite = new Sprite(SpriteCache.createSprite(getLanguageId(), false), false);
                    this.backgroundSprite = new Sprite(SpriteCache.createSprite(1900556, false), false);
                    return;
                }

                if (subtype == 2) {
                    return;
                }

                if (subtype != 3) {
                    if (subtype != 4) {
                        return;
                    }

                    return;
                }

                // The splash step loads the logo and loading text and rebuilds the language sprite
                // through reloadLanguage. It then clears and preloads Rng.
                logoSprite = new Sprite(SpriteCache.createSprite(1900558, true), true);
                this.loadingText = AppUtil.getString(65586);
                this.reloadLanguage();
                Rng.clear();
                Rng.preload();
                return;
            case 5:
                if (subtype == 0) {
                    // subScreen exists only after subtype 0, so that subtype must come before any
                    // other, because every subtype calls buildMenus on it.
                    this.subScreen = new MenuScreen();
                }

                this.subScreen.buildMenus(subtype);
                break;
        }

    }

    /**
     * Frees what onLoad created for screenType.
     */
    public final void onUnload(int screenType) {
        switch(screenType) {
            case 0:
                this.titleFont = null;
                if (this.backgroundSprite != null) {
                    this.backgroundSprite.release();
                    this.backgroundSprite = null;
                }

                if (this.languageSprite != null) {
                    this.languageSprite.release();
                    this.languageSprite = null;
                }

                this.statusSprite.release();
                this.fontLoaded = false;
                return;
            default:
                break;
            case 2:
                // Display2 state is reset on unload only while cutscene is 0.
                if (Display2.cutscene == 0) {
                    Display2.reset();
                }
                break;
            case 4:
                this.titleSprite.release();
                this.titleSprite = null;
                if (this.backgroundSprite != null) {
                    this.backgroundSprite.release();
                    this.backgroundSprite = null;
                }

                // From here on drawProgressBar draws the logo splash instead of the bar.
                this.showingSplash = true;
        }

    }

    /**
     * Returns a fixed step count per state: 100 for the link and some controller states, 1 for the
     * intro, 0 otherwise. The map state asks Display2 for its battle load steps.
     */
    public static int getDelay(int delayType) {
        switch(delayType) {
            case 29:
            case 30:
            case 33:
            case 39:
                return 100;
            case 34:
                return Display2.getBattleLoadSteps();
            case 45:
                return 1;
        }

        return 0;
    }

    /**
     * Losing focus stops music and forces the next sound apply to replay. Regaining focus resets
     * the midlet's frame timer.
     */
    public final void applyFocus(boolean focusMode) {
        if (focusMode) {
            AppUtil.stopMusic();
            this.lastActiveCommand = -1;
        } else {
            GameMidlet.instance.resetFrameTimer();
        }

    }

    /**
     * Runs the loading steps that some states need. For the link reel, step 1 reads the layout
     * table and builds the list of link URLs, and step 2 saves settings.
     */
    public final void loadAdLinks(int delayType, int state) {
        switch(delayType) {
            default:
                break;
            case 29:
            case 30:
                if (state == 1) {
                    byte[] layoutData = AppUtil.readBytes(786438);
                    ByteArrayInputStream bai = new ByteArrayInputStream(layoutData);
                    DataInputStream dis = new DataInputStream(bai);

                    try {
                        // The resource holds a count byte, then count groups of four ints. They
                        // are stored transposed, so group i fills layoutData[0..3][i]. A count of
                        // 2 reads 8 ints.
                        byte count = dis.readByte();
                        SlotReels.layoutData = new int[4][count];

                        for(int i = 0; i < count; ++i) {
                            for(int j = 0; j < 4; ++j) {
                                SlotReels.layoutData[j][i] = dis.readInt();
                            }
                        }

                        dis.close();
                        bai.close();
                    } catch (IOException e) {
                    }

                    AppUtil.configure(34, 131105, 0);
                    String adLinkData = AppUtil.getString(5);
                    String[] linkData = null;
                    String defaultLang;
                    if (adLinkData != null) {
                        // one entry per "!.!"-separated segment
                        int count = 0;
                        int separator;
                        // Counting stops when no separator is left after the current start.
                        // "a!.!b" gives 2 entries, and "a!.!" gives 1, because the loop ends when
                        // the start reaches the end of the text.
                        for(int i = 0; i < adLinkData.length(); i = separator + "!.!".length()) {
                            ++count;
                            if ((separator = adLinkData.indexOf("!.!", i)) == -1) {
                                break;
                            }
                        }

                        linkData = new String[count];
                        int i = 0;
                        defaultLang = AppUtil.getString(131106);

                        for(int x = 0; x < count; ++x) {
                            int nextAdLink = adLinkData.indexOf("!.!", i);
                            if (nextAdLink == -1) {
                                nextAdLink = adLinkData.length();
                            }

                            // An empty segment becomes "nolink", "none" becomes null, and any
                            // other segment is a URL.
                            if (i < nextAdLink) {
                                String adUrl = adLinkData.substring(i, nextAdLink);
                                if ("none".equals(adUrl)) {
                                    linkData[x] = null;
                                } else if ("nolink".equals(adUrl)) {
                                    linkData[x] = "nolink";
                                } else {
                                    // Adds each missing query parameter in a fixed order. The
                                    // language test matches any "lng", not only "lng=".
                                    if (adUrl.indexOf("aid=") == -1) {
                                        adUrl = adUrl + "&aid=4";
                                    }

                                    if (adUrl.indexOf("clk=") == -1) {
                                        adUrl = adUrl + "&clk=0";
                                    }

                                    if (adUrl.indexOf("car=") == -1) {
                                        adUrl = adUrl + "&car=" + AppUtil.getString(2);
                                    }

                                    if (adUrl.indexOf("lng") == -1) {
                                        adUrl = adUrl + "&lng=" + defaultLang;
                                    }

                                    linkData[x] = adUrl;
                                }
                            } else {
                                linkData[x] = "nolink";
                            }

                            String jadUrl;
                            // A non-empty app property named with index x replaces the entry after
                            // trimming. "none", or a value equal to text 25, turns it into null.
                            if ((jadUrl = AppUtil.getProperty("DCHOC-GMG-" + x)) != null && !jadUrl.equals("")) {
                                jadUrl = jadUrl.trim();
                                if (jadUrl.equals("none") || jadUrl.equals(AppUtil.getString(25))) {
                                    jadUrl = null;
                                }

                                linkData[x] = jadUrl;
                            }

                            i = nextAdLink + "!.!".length();
                        }
                    } else {
                        // Without link text, a single entry holding the literal "none" is used.
                        linkData = new String[]{"none"};
                    }

                    // The layout rows go to SlotReels.init in the order 1, 3, 0, 2.
                    SlotReels.init(SlotReels.layoutData[1], SlotReels.layoutData[3], SlotReels.layoutData[0], SlotReels.layoutData[2], linkData, 34, 5);
                    return;
                }

                if (state == 2) {
                    this.saveSettings();
                    return;
                }
                break;
            case 33:
                if (state == 1) {
                    // For state 33, step 1 sends code 4 to the controller and then rebuilds its
                    // screens.
                    this.mainMenu.handleKey(4);
                    this.mainMenu.buildScreens();
                    return;
                }
                break;
            case 34:
            case 39:
                this.mapScreen.loadBattleStep(state);
                return;
            case 45:
                if (state == 0) {
                    IntroScreen.init();
                }
        }

    }

    /**
     * Maps the current language code to a sprite id. Codes not listed get the same id as "en".
     */
    public static int getLanguageId() {
        int langId = 1966103;
        if (AppUtil.getLanguage().compareTo("fr") == 0) {
            langId = 1048578;
        } else if (AppUtil.getLanguage().compareTo("es") == 0) {
            langId = 1966105;
        } else if (AppUtil.getLanguage().compareTo("it") == 0) {
            langId = 1966107;
        } else if (AppUtil.getLanguage().compareTo("de") == 0) {
            langId = 1966104;
        } else if (AppUtil.getLanguage().compareTo("pt") == 0) {
            langId = 1966106;
        } else if (AppUtil.getLanguage().compareTo("en") == 0) {
            langId = 1966103;
        }

        return langId;
    }

    /**
     * Only state 45 has resources to free, through IntroScreen.release.
     */
    public static void releaseResources(int resourceType) {
        switch(resourceType) {
            case 45:
                IntroScreen.release();
            default:
        }
    }

    /**
     * Stores audio mode 3 when enabled and 0 when not.
     */
    private static void setSoundMode(boolean enabled) {
        int mode = 0;
        if (enabled) {
            mode = 3;
        }

        AppUtil.setAudioMode(mode);
    }

    /**
     * Clears the musicRefresh request, then picks one sound command for the state. -1 stops music,
     * and a command equal to the last one applied is not played again. Moving from state 0 to
     * state 1 keeps the same command, so sound is not restarted.
     */
    private void applyScreenState(int state) {
        Display2.musicRefresh = 0;
        // The whole update is skipped while inTransition is set and either this state or the
        // previous one is 30.
        if (!this.inTransition || state != 30 && this.previousState != 30) {
            int activeCmd = -1;
            int options = -1;
            switch(state) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 21:
                case 24:
                case 25:
                case 28:
                case 41:
                case 42:
                case 43:
                case 44:
                    activeCmd = 458752;
                    break;
                case 34:
                    // In map sub-state 2 the command follows GameScreen. When its state is not 5
                    // and selection is neither 0 nor 1, the command stays -1 and music stops.
                    // Outside sub-state 2, each of slots 0 to 3 has its own command.
                    if (this.mapScreen.subState == 2) {
                        if (GameScreen.state == 5) {
                            activeCmd = 458752;
                        } else if (GameScreen.selection == 0) {
                            activeCmd = 786434;
                            options = 0;
                        } else if (GameScreen.selection == 1) {
                            activeCmd = 786435;
                            options = 0;
                        }
                    } else if (selectedSlot == 0) {
                        activeCmd = 524288;
                    } else if (selectedSlot == 1) {
                        activeCmd = 589824;
                    } else if (selectedSlot == 2) {
                        activeCmd = 655360;
                    } else if (selectedSlot == 3) {
                        activeCmd = 720896;
                    }
                    break;
                case 45:
                    if (GameState.currentLevel == 30) {
                        activeCmd = 786432;
                    } else {
                        activeCmd = 786433;
                    }
                    break;
                default:
                    activeCmd = -1;
            }

            if (activeCmd == -1) {
                AppUtil.stopMusic();
            } else if (activeCmd != this.lastActiveCommand) {
                AppUtil.playSound(activeCmd, options);
            }

            this.lastActiveCommand = activeCmd;
        }
    }

    /**
     * Four bytes: [0] languageIndex (so -1 round-trips as byte -1), [1] always 0, [2] sound on,
     * [3] hints enabled. The constructor reads indexes 0, 2 and 3 back, so the record must stay at
     * least 4 bytes long.
     */
    private void saveSettings() {
        byte[] settingsData = new byte[4];
        settingsData[0] = (byte)this.languageIndex;
        settingsData[2] = (byte)(AppUtil.isSoundOn() ? 1 : 0);
        settingsData[3] = (byte)(this.hintsEnabled ? 1 : 0);
        AppUtil.saveData("settings", settingsData, 1);
    }

    /**
     * Restores every progress field to its start value, including 2 upgrade points per mode and no
     * chapter. It then writes null data to the gamedata record.
     */
    private static void resetGame() {
        for(int i = 0; i < 4; ++i) {
            slotsOne[i] = 0;
        }

        for(int i = 0; i < 4; ++i) {
            slotsTwo[i] = 0;
        }

        for(int i = 0; i < 4; ++i) {
            slotsThree[i] = 0;
        }

        selectedSlot = 0;
        pendingSlot = 0;
        playerLevel = 0;
        Display2.clearUpgrades();

        for(int i = 0; i < 40; ++i) {
            clearedLevelsA[i] = false;
        }

        for(int i = 0; i < 40; ++i) {
            clearedLevelsB[i] = false;
        }

        for(int i = 0; i < 40; ++i) {
            clearedLevelsC[i] = false;
        }

        chapterIndex = -1;
        Display2.endShown = false;
        Display2.doneShown = false;
        GameScreen.upgradePointsA = 2;
        GameScreen.upgradePointsB = 2;
        GameScreen.upgradePointsC = 2;
        GameState.currentLevel = 0;
        hintShown = false;
        specialUnlocked = false;
        extraUnlocked = false;
        bonusUnlocked = false;
        AppUtil.saveData("gamedata", (byte[])null, 1);
    }

    /**
     * Writes all progress to "gamedata" unless the controller reports four screens or the cheat is
     * unlocked. The field order must match loadGame exactly, so a new field has to be added at the
     * same place in both.
     */
    private static void saveGame() {
        if (AppUtil.getController().getScreenCount() != 4) {
            if (!cheatUnlocked) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);

                try {
                    // A leading zero byte. loadGame skips it with read().
                    dos.write(0);

                    int i;
                    for(i = 0; i < 4; ++i) {
                        dos.writeInt(slotsOne[i]);
                    }

                    for(i = 0; i < 4; ++i) {
                        dos.writeInt(slotsTwo[i]);
                    }

                    for(i = 0; i < 4; ++i) {
                        dos.writeInt(slotsThree[i]);
                    }

                    // pendingSlot is written at this position, and loadGame reads it back into
                    // selectedSlot and pendingSlot.
                    dos.writeInt(pendingSlot);
                    dos.writeInt(playerLevel);
                    Display2.writeState(dos);

                    // 120 flags, table A first, then B, then C.
                    for(i = 0; i < 40; ++i) {
                        dos.writeBoolean(clearedLevelsA[i]);
                    }

                    for(i = 0; i < 40; ++i) {
                        dos.writeBoolean(clearedLevelsB[i]);
                    }

                    for(i = 0; i < 40; ++i) {
                        dos.writeBoolean(clearedLevelsC[i]);
                    }

                    dos.writeBoolean(Display2.endShown);
                    dos.writeBoolean(Display2.doneShown);
                    dos.writeInt(GameScreen.upgradePointsA);
                    dos.writeInt(chapterIndex);
                    dos.writeBoolean(hintShown);
                    dos.writeBoolean(specialUnlocked);
                    dos.writeBoolean(extraUnlocked);
                    dos.writeInt(GameScreen.upgradePointsB);
                    dos.writeInt(GameScreen.upgradePointsC);
                    dos.writeBoolean(bonusUnlocked);
                    dos.close();
                    // An IOException while writing drops the whole save, and no partial record is
                    // stored.
                    byte[] data = bos.toByteArray();
                    AppUtil.saveData("gamedata", data, 0);
                } catch (IOException e) {
                }

            }
        }
    }

    /**
     * Restores progress written by saveGame, in the same order. A missing record, or any exception
     * while reading, such as a record shorter than this layout, ends in resetGame.
     */
    private void loadGame() {
        byte[] data;
        if ((data = AppUtil.loadBytes("gamedata")) != null) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis;
                (dis = new DataInputStream(bais)).read();

                int i;
                for(i = 0; i < 4; ++i) {
                    slotsOne[i] = dis.readInt();
                }

                for(i = 0; i < 4; ++i) {
                    slotsTwo[i] = dis.readInt();
                }

                for(i = 0; i < 4; ++i) {
                    slotsThree[i] = dis.readInt();
                }

                pendingSlot = selectedSlot = dis.readInt();
                playerLevel = dis.readInt();
                Display2.readState(dis);

                for(i = 0; i < 40; ++i) {
                    clearedLevelsA[i] = dis.readBoolean();
                }

                for(i = 0; i < 40; ++i) {
                    clearedLevelsB[i] = dis.readBoolean();
                }

                for(i = 0; i < 40; ++i) {
                    clearedLevelsC[i] = dis.readBoolean();
                }

                Display2.endShown = dis.readBoolean();
                Display2.doneShown = dis.readBoolean();
                GameScreen.upgradePointsA = dis.readInt();
                chapterIndex = dis.readInt();
                hintShown = dis.readBoolean();
                specialUnlocked = dis.readBoolean();
                extraUnlocked = dis.readBoolean();
                GameScreen.upgradePointsB = dis.readInt();
                GameScreen.upgradePointsC = dis.readInt();
                bonusUnlocked = dis.readBoolean();
                return;
            } catch (Exception e) {
            }
        }

        resetGame();
    }

    /**
     * Makes the next updateState return 0 without running the frame.
     */
    public final void requestSkipInput() {
        this.skipInput = true;
    }

    /**
     * Decides per state whether menu item labelId is shown. Any pair without a rule is visible.
     */
    private boolean isMenuVisible(int state, int labelId) {
        switch(state) {
            case 0:
                if (labelId == 8) {
                    return false;
                }

                if (labelId == 1) {
                    // With a saved game, item 1 is shown when hints are off and item 7 when they
                    // are on, so the main menu never shows both.
                    if (this.hasSavedGame && !this.hintsEnabled) {
                        return true;
                    }

                    return false;
                }

                if (labelId == 7) {
                    if (this.hasSavedGame && this.hintsEnabled) {
                        return true;
                    }

                    return false;
                }

                if (labelId == 0) {
                    if (this.mainMenu.getTitle() != null) {
                        return true;
                    }

                    return false;
                }

                if (labelId == 12) {
                    return false;
                }

                if (labelId == 5) {
                    return false;
                }

                if (labelId == 10) {
                    return false;
                }

                if (labelId == 3) {
                    return false;
                }

                if (labelId == 4) {
                    return false;
                }

                if (labelId == 2) {
                    return true;
                }
                break;
            default:
                break;
            case 2:
                if (labelId == 4) {
                    return true;
                }

                if (labelId == 6) {
                    return true;
                }
                break;
            case 9:
                if (labelId == 1) {
                    return true;
                }

                if (labelId == 2) {
                    return false;
                }

                if (labelId == 4) {
                    return true;
                }

                if (labelId == 3) {
                    return false;
                }
                break;
            case 26:
                if (labelId == 0) {
                    return true;
                }

                if (labelId == 1) {
                    return false;
                }

                if (labelId == 2) {
                    return true;
                }

                if (labelId == 4) {
                    // Item 4 of state 26 is shown only when more than one language exists.
                    if (AppUtil.getLanguages().length > 1) {
                        return true;
                    }

                    return false;
                }

                if (labelId == 6) {
                    return true;
                }

                if (labelId == 3) {
                    return false;
                }
        }

        return true;
    }

    /**
     * The menus of states 7 and 8 get one row per language, labelled from column 0. State 7 rows
     * send command 33, which always applies the language, and state 8 rows send 29, which applies
     * it only when it changes.
     */
    public final void addItemEntry(int state, ListMenu menu, int id, int count, int x) {
        if (state != 7 && state != 8) {
            menu.reset(id, count, x);
        } else {
            String[][] links = AppUtil.getLanguages();
            menu.reset(id, links.length, x);
            int keyCode = state == 7 ? 33 : 29;

            for(int i = 0; i < links.length; ++i) {
                menu.setItem(i, 0, links[i][0], (Image[])null, keyCode);
            }
        }

    }

    public final void addTextEntry(int state, ListMenu menu, int id, String labelText, Sprite labelSprite, Image[] labelImage, String[] values, Sprite valueSprite, Image[] valueImage, int x) {
        if (this.isMenuVisible(state, id)) {
            // A label sprite or a value sprite selects the sprite variant. Otherwise image arrays
            // are used.
            if (labelSprite != null || valueSprite != null) {
                menu.setItemOptionSprites(id, labelText, labelSprite, values, valueSprite, x);
                return;
            }

            menu.setItemOptions(id, labelText, labelImage, values, valueImage, x);
        }

    }

    public final void addMenuEntry(int state, ListMenu menu, int id, int itemType, String text, Sprite sprite, Image[] image, int x) {
        if (this.isMenuVisible(state, id)) {
            if (sprite != null) {
                menu.setItemSprite(id, itemType, text, sprite, x);
            } else {
                menu.setItem(id, itemType, text, image, x);
            }

            // In state 0 one item gets animated frames (300, 300, 300, 300, 1000, 300, a 2500
            // cycle) and titleFont. Item 1 gets them when unrestricted, because it is visible at
            // this point. Item 0 gets them when restricted.
            if (state == 0) {
                boolean flag = false;
                if (id == 1) {
                    if (!this.isMenuVisible(0, 1) || !this.isRestricted) {
                        flag = true;
                    }
                } else if (id == 0 && this.isRestricted) {
                    flag = true;
                }

                if (flag) {
                    menu.setItemFrames(id, new int[]{300, 300, 300, 300, 1000, 300});
                    menu.setItemFont(id, this.titleFont);
                }
            }
        }

    }

    /**
     * In state 0, when a language sprite already exists, it is rebuilt for the current language
     * and used as the title. Otherwise the given sprite is used, and the text only when no sprite
     * is given.
     */
    public final void addLocalizedEntry(int state, ListMenu menu, String text, Sprite sprite, int x) {
        if (state == 0 && this.languageSprite != null) {
            this.languageSprite = new Sprite(SpriteCache.createSprite(getLanguageId(), false), false);
            menu.setTitleSprite(this.languageSprite == null ? text : null, this.languageSprite, x);
        } else {
            menu.setTitleSprite(sprite == null ? text : null, sprite, x);
        }

    }

    /**
     * The spriteName text is shown only when no palette image is given.
     */
    public static void addImageEntry(ListMenu menu, String spriteName, Image palette, int spriteFlags) {
        menu.setTitle(palette == null ? spriteName : null, palette, spriteFlags);
    }

    public static void addIntEntry(ListMenu menu, int title, int i) {
        menu.setKeyCode(title, i);
    }

    /**
     * Full-screen menus cover the whole display. Popup styles 4 and 5 take their preferred size
     * and are centred in the area above the soft keys. On a 240x320 screen with a 40-pixel bar and
     * a 180x100 menu, the position is x 30, y (280 - 100) >> 1 = 90.
     */
    public final void updateMenuItems(ListMenu menu) {
        int menuWidth = AppUtil.getScreenWidth();
        int menuHeight = AppUtil.getScreenHeight();
        int xPos = 0;
        int yPos = 0;
        boolean isPopup = false;
        if (menu.getStyle() == 4 || menu.getStyle() == 5) {
            isPopup = true;
        }

        if (isPopup) {
            int totalW = AppUtil.getScreenWidth();
            int statusH = AppUtil.getSoftKeyHeight();
            int totalH = AppUtil.getScreenHeight() - statusH;
            menuWidth = menu.getPreferredWidth(totalW);
            menuHeight = menu.getPreferredHeight(menuWidth, totalH);
            xPos = totalW - menuWidth >> 1;
            yPos = totalH - menuHeight >> 1;
        }

        menu.setDrawPosition(xPos, yPos, menuWidth, menuHeight);
    }

    public static void addSimpleEntry(ListMenu menu, int x) {
        menu.setStyle(x);
    }

    /**
     * States 6, 7, 27, 28 and 42 report no background.
     */
    public static boolean hasBackground(int state) {
        switch(state) {
            case 6:
            case 7:
            case 27:
            case 28:
            case 42:
                return false;
            default:
                return true;
        }
    }

    /**
     * Also clears lastActiveCommand, so the first sound apply after loading plays its command.
     */
    public final void drawProgressBar(Graphics g, int percent) {
        int w = AppUtil.getScreenWidth();
        int h = AppUtil.getScreenHeight();
        this.lastActiveCommand = -1;
        if (this.showingSplash) {
            g.setColor(1052687);
            g.fillRect(0, 0, w, h);
            int elapsed;
            // A clock step of zero or less is treated as 100. The logo only advances when more
            // than 33 has passed, and by at most 100. After 250 since the last update, it advances
            // 100.
            if ((elapsed = (int)(System.currentTimeMillis() - this.lastFrameTime)) <= 0) {
                elapsed = 100;
            }

            if (elapsed > 33) {
                elapsed = Math.min(elapsed, 100);
                logoSprite.update(elapsed);
                this.lastFrameTime = System.currentTimeMillis();
            }

            if (logoSprite != null) {
                logoSprite.draw(g, AppUtil.getScreenWidth() / 2, AppUtil.getScreenHeight() / 2);
            }

            // The loading text is centred horizontally below the centre by the logo's height.
            // Anchor 17 is HCENTER|TOP.
            defaultFont.drawString(g, this.loadingText, AppUtil.getScreenWidth() / 2, AppUtil.getScreenHeight() / 2 + logoSprite.getHeight(), 17);
        } else {
            g.setColor(1052687);
            g.fillRect(0, 0, w, h);
            // The bar is half the screen width and a sixty-fourth of its height, at least 10, and
            // centred. On 240x320: bw 120, bh 5 raised to 10, x 60, y 155. The fill at 50 percent
            // is (120 - 4) * 50 / 100 = 58 pixels inside a 2-pixel margin.
            int bw = w >> 1;
            int bh = h >> 6;
            if (bh < 10) {
                bh = 10;
            }

            int bx = w - bw >> 1;
            int by = h - bh >> 1;
            int fill = (bw - 4) * percent / 100;
            g.setColor(16776960);
            g.drawRect(bx, by, bw - 1, bh - 1);
            g.setColor(13395456);
            g.fillRect(bx + 2, by + 2, fill, bh - 4);
        }
    }

    /**
     * Rebuilds the language sprite and the loading text for the active language.
     */
    private void reloadLanguage() {
        this.languageSprite = new Sprite(SpriteCache.createSprite(getLanguageId(), true), false);
        this.loadingText = AppUtil.getString(65586);
    }
}
