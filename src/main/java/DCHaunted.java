import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The MIDlet: drives GameState2's callbacks through the states of the flow table below. A menu
 * state is built as a ListMenu from MENUS; any other state is drawn by GameState2.renderState.
 */
public final class DCHaunted extends GameMidlet
{
    /** Menu background (id 1900555), created by GameState2.onLoad(0). */
    static Sprite logoSprite;

    /** Transition flag: return to a state that is still loaded (its groups are not reloaded). */
    private static final int RESUME = 1;

    /** No extra command on a transition. */
    private static final int NONE = -9999;

    /**
     * Menu states, one row each: state, align (0 list, 1 scrolling text), align flags, style,
     * title text id (-1 none), select command, cancel command (-1 none), then per item: item id,
     * item type (0 selectable, 1 text, 5 off/on option), label text id, command.
     * States 7 and 8 get their items from the language table (GameState2.addItemEntry).
     */
    private static final int[][] MENUS = {
        {0, 0, 1, 3, -1, 0, -1, 0, 0, 56, 106, 1, 0, 303, 2, 2, 0, 300, 101, 6, 0, 301, 102,
            7, 0, 302, 105, 9, 0, 304, 103, 11, 0, 305, 104},
        {2, 0, 1, 3, 304, 0, 5, 4, 0, 306, 108, 6, 0, 307, 109},
        {3, 0, 1, 4, 315, 0, 5, 0, 0, 316, 21, 1, 0, 317, 107},
        {6, 1, 1, 3, 306, -1, 5, 0, 1, 308, 0},
        {7, 0, 1, 3, 309, 0, -1},
        {8, 0, 1, 3, 309, 0, 5},
        {9, 0, 1, 3, 310, 0, 5, 0, 0, 311, 107, 1, 5, 312, 17, 4, 5, 313, 18, 5, 0, 314, 110},
        {18, 0, 1, 3, 339, 0, 5, 0, 0, 323, 7, 1, 0, 324, 7, 2, 0, 325, 7},
        {22, 0, 1, 4, 319, 0, 5, 0, 0, 320, 19, 1, 0, 321, 114},
        {24, 0, 1, 3, 322, 0, 5, 0, 0, 323, 4, 1, 0, 324, 4, 2, 0, 325, 4},
        {26, 0, 1, 3, 301, 0, 5, 0, 5, 312, 25, 2, 5, 313, 27, 4, 0, 309, 111, 5, 0, 318, 112,
            6, 0, 322, 113},
        {41, 0, 1, 3, 328, 0, -1, 0, 0, 329, 115, 1, 0, 330, 116},
    };

    /** Texts of an option item's two values: off, on. */
    private static final int[] OPTION_TEXTS = {326, 327};

    /**
     * Flow: state, event, extra command, condition, next state, flags. An event (a menu command
     * or an updateState result) first goes to GameState2.onCommand; then the rows of the state
     * and event are tried in order. A row's extra command runs once, before its condition is
     * tested. Condition 0 always holds; any other is GameState2.isCommandEnabled.
     */
    private static final int[][] FLOW = {
        {27, -2, NONE, 0, 28, 0},
        {28, -2, NONE, 46, 7, 0},
        {28, -2, NONE, 47, 31, 0},
        {28, -2, NONE, 0, 0, 0},
        {7, 33, NONE, 47, 31, 0},
        {7, 33, NONE, 0, 0, 0},
        {31, -2, NONE, 0, 0, 0},
        {32, -2, NONE, 0, 0, 0},
        {35, -2, NONE, 0, 0, 0},
        {36, -2, NONE, 0, 0, 0},
        {0, 106, NONE, 0, 33, 0},
        {33, -3, NONE, 0, 0, 0},
        {0, 2, NONE, 0, 29, 0},
        {0, 105, NONE, 0, 30, 0},
        {29, -3, NONE, 0, 0, 0},
        {30, -3, NONE, 0, 0, 0},
        {0, 101, NONE, 57, 18, 0},
        {0, 101, 3, 0, 44, 0},
        {0, 102, NONE, 0, 26, 0},
        {0, 103, NONE, 0, 2, 0},
        {0, 104, NONE, 0, 40, 0},
        {2, 108, NONE, 0, 6, 0},
        {2, 109, NONE, 0, 0, 0},
        {2, 5, NONE, 0, 0, 0},
        {6, 5, NONE, 0, 2, 0},
        {18, 7, NONE, 0, 44, 0},
        {18, 5, NONE, 0, 0, 0},
        {44, 23, NONE, 0, 43, 0},
        {44, 6, NONE, 0, 0, 0},
        {43, 7, -256, 62, 45, 0},
        {43, 7, NONE, 0, 34, 0},
        {43, 8, NONE, 0, 44, 0},
        {34, 11, NONE, 0, 9, 0},
        {34, 10, NONE, 0, 45, 0},
        {34, 13, -256, 62, 45, 0},
        {34, 13, NONE, 0, 34, 0},
        {34, 14, NONE, 0, 44, 0},
        {34, 15, NONE, 0, 44, 0},
        {34, 21, NONE, 0, 39, 0},
        {39, 22, NONE, 0, 34, 0},
        {39, 13, NONE, 0, 34, 0},
        {39, 14, NONE, 0, 34, 0},
        {37, 22, NONE, 0, 34, 0},
        {37, 13, NONE, 0, 34, 0},
        {37, 14, NONE, 0, 44, 0},
        {38, 22, NONE, 0, 34, 0},
        {38, 13, NONE, 0, 34, 0},
        {38, 14, NONE, 0, 44, 0},
        {45, 22, NONE, 0, 34, 0},
        {45, 13, NONE, 0, 34, 0},
        {45, 14, NONE, 59, 41, 0},
        {45, 14, NONE, 0, 44, 0},
        {41, 115, NONE, 0, 43, 0},
        {41, 116, NONE, 0, 44, 0},
        {9, 107, NONE, 0, 34, RESUME},
        {9, 5, NONE, 0, 34, RESUME},
        {9, 110, NONE, 0, 3, 0},
        {3, 21, NONE, 0, 0, 0},
        {3, 107, NONE, 0, 34, RESUME},
        {3, 5, NONE, 0, 9, 0},
        {26, 111, NONE, 0, 8, 0},
        {26, 112, NONE, 0, 22, 0},
        {26, 113, NONE, 0, 24, 0},
        {26, 5, NONE, 0, 0, 0},
        {8, 29, NONE, 0, 26, 0},
        {8, 5, NONE, 0, 26, 0},
        {22, 19, NONE, 0, 26, 0},
        {22, 114, NONE, 0, 26, 0},
        {22, 5, NONE, 0, 26, 0},
        {24, 4, NONE, 0, 26, 0},
        {24, 5, NONE, 0, 26, 0},
    };

    /**
     * Load groups (GameState2.onLoad/onUnload) a state needs, as bit masks: state, mask. Any
     * other state needs group 0 (menus) only.
     */
    private static final int[] GROUPS = {
        27, 1 << 4, 28, 1 << 4,
        31, 1 | 1 << 3, 32, 1 | 1 << 3, 33, 1 | 1 << 3, 35, 1 | 1 << 3, 36, 1 | 1 << 3,
        34, 1 | 1 << 2, 9, 1 | 1 << 2, 3, 1 | 1 << 2, 39, 1 | 1 << 2,
        41, 1 | 1 << 5, 43, 1 | 1 << 5, 44, 1 | 1 << 5,
    };

    /** Load steps run per frame for at most this many ms, with the progress bar in between. */
    private static final int LOAD_BUDGET_MS = 40;

    private GameState2 gs2;

    /** GameState2's default font (the item font of the white pages 6 and 7). */
    private MenuFont pageFont;

    /**
     * -1 until the first load completes; onScreenChanged then receives -1 as the old state.
     */
    private int state = -1;

    /** The current state's menu, null for other states. */
    ListMenu menu;

    /**
     * One bit per load group g (1 << g); only groups 0 to 7 are ever loaded or unloaded.
     */
    private int loadedGroups;

    /** State being loaded, or -1. */
    private int target = -1;

    /** Pending load steps: {0, group, step} onLoad, {1, state, step} loadAdLinks. */
    private Vector steps;

    /**
     * Index of the next step in steps; also the numerator of the progress bar.
     */
    private int stepsDone;

    /**
     * Fixed in go(); the bar shows 100 while queued sprites are still loading.
     */
    private int stepsTotal;

    public DCHaunted()
    {
    }

    /** Language by its row in AppUtil.getLanguages(); -1 (none chosen) keeps the current one. */
    void setLanguage(int index)
    {
        String[][] table = AppUtil.getLanguages();

        // Out-of-range indexes, including -1, leave the current language unchanged.
        if(index >= 0 && index < table.length) {
            AppUtil.loadLanguage(table[index][1]);
        }
    }

    public void onStateChange(int code)
    {
        // Until code 2 creates gs2, every other code is ignored.
        if(gs2 == null && code != 2) {
            return;
        }

        switch(code) {
            case 0:
                gs2.applyFocus(true);
                break;
            case 1:
                gs2.applyFocus(false);
                gs2.requestPause();
                break;
            case 2:
                start();
                break;
            case 5:
                // demo time is over: the trial's expired screen
                go(32, 0);
                break;
            default:
                break;
        }
    }

    private void start()
    {
        MenuFont header = font(Font.STYLE_BOLD, Font.SIZE_MEDIUM, 0xFFFFFF);
        MenuFont body = font(Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 0xFFFFFF);
        // Palettes are loaded ahead of the createSprites calls below.
        SpriteCache.loadPalettes();
        ListMenu.setFonts(header, body);
        int[] arrowIds = {1441829, 1441823};
        ListMenu.setArrowSources(new Sprite(SpriteCache.createSprites(arrowIds, true), false),
            new Sprite(SpriteCache.createSprites(arrowIds, true), false));
        AppUtil.setDefaultFont(body);
        // logo font, title font (unused by GameState2), and the default font: red, as the missing
        // bitmap title font it stands in for, so it reads on the white and the dark screens
        pageFont = font(Font.STYLE_BOLD, Font.SIZE_SMALL, 0xFF4040);
        gs2 = new GameState2(this, font(Font.STYLE_BOLD, Font.SIZE_LARGE, 0xFFFFFF), header, pageFont);
        // go() calls into gs2 right away, so gs2 must be assigned first.
        go(27, 0);
    }

    private static MenuFont font(int style, int size, int colour)
    {
        try {
            return new MenuFont(null, null, Font.getFont(Font.FACE_PROPORTIONAL, style, size), colour, -1);
        } catch(java.io.IOException e) {
            // An IOException from MenuFont yields a null font.
            return null;
        }
    }

    public void tick(int dt)
    {
        // While a state loads, only loading runs: no menu or state update.
        if(target != -1) {
            load();
            return;
        }

        if(menu != null) {
            int[] event = menu.update(dt);

            // {1, item command} or {0, soft-key command}: the command either way
            if(event != null && handle(event[1])) {
                return;
            }
        }

        // Also runs after a menu event that led nowhere; results -1 and 0 are never passed on.
        int result = gs2.updateState(state, dt);

        // 0 is GameState2's skipped frame
        if(result != -1 && result != 0) {
            handle(result);
        }
    }

    public void paint(Graphics g)
    {
        if(target != -1 || gs2 == null) {
            if(gs2 != null) {
                // Percent of queued steps, e.g. 3 of 12 gives 25; with no steps the bar is full.
                gs2.drawProgressBar(g, stepsTotal == 0 ? 100 : stepsDone * 100 / stepsTotal);
            }
        } else if(menu != null) {
            gs2.renderMenu(state, g, menu);
        } else {
            gs2.renderState(state, g);
        }
    }

    public void onKeyEvent(int key, int type)
    {
        if(target != -1) {
            return;
        }

        // the menu first: GameState2 reads the selection the menu has just moved
        if(menu != null) {
            menu.handleKeyEvent(key, type);
        }

        gs2.onKeyEvent(state, key, type);
    }

    public void onPointerEvent(int x, int y, int type)
    {
        if(target != -1) {
            return;
        }

        if(menu != null) {
            menu.handlePointerEvent(x, y, type);
        }

        gs2.onPointerEvent(state, x, y, type);
    }

    /** Runs an event through onCommand and the flow table; true when it changed the state. */
    private boolean handle(int event)
    {
        // onCommand sees every event, even one that has no flow row.
        gs2.onCommand(event);
        boolean extraDone = false;

        for(int i = 0; i < FLOW.length; i++) {
            int[] row = FLOW[i];

            if(row[0] != state || row[1] != event) {
                continue;
            }

            // extraDone keeps a shared extra command to one run per event: for state 43 and event
            // 7, -256 runs once, and if 62 is off the next row still goes to 34.
            if(row[2] != NONE && !extraDone) {
                gs2.onCommand(row[2]);
                extraDone = true;
            }

            // The first row whose condition holds wins; later rows are fallbacks.
            if(row[3] == 0 || gs2.isCommandEnabled(row[3])) {
                go(row[4], row[5]);
                return true;
            }
        }

        // No row matched or held: the state stays and the caller goes on.
        return false;
    }

    private static int groupsOf(int s)
    {
        for(int i = 0; i < GROUPS.length; i += 2) {
            if(GROUPS[i] == s) {
                return GROUPS[i + 1];
            }
        }

        // Default mask 1: group 0 only.
        return 1;
    }

    /** Leaves the current state and queues the load steps of the next one. */
    private void go(int next, int flags)
    {
        // the state being left: the current one, or the one still loading
        int old = target != -1 ? target : state;
        GameMidlet.timerPaused = true;
        // Dropping the menu stops tick and paint from using the old state's menu.
        menu = null;
        // A set target routes tick, paint and input to loading until load() clears it.
        target = next;
        AppUtil.clearInput();
        steps = new Vector();
        stepsDone = 0;

        // old is -1 only on the first go(), from start().
        if(old != -1) {
            GameState2.releaseResources(old);
        }

        // RESUME keeps every loaded group; only the state's own steps are queued.
        if((flags & RESUME) == 0) {
            int need = groupsOf(next);
            // Groups loaded but not needed, e.g. leaving 34 (mask 5) for 0 (mask 1) unloads group
            // 2.
            int unload = loadedGroups & ~need;

            // entering the same state again reloads its own groups
            if(next == old) {
                // Group 0 stays loaded even then.
                unload |= need & ~1;
            }

            for(int g = 0; g < 8; g++) {
                if((unload & 1 << g) != 0) {
                    gs2.onUnload(g);
                    loadedGroups &= ~(1 << g);
                }
            }

            for(int g = 0; g < 8; g++) {
                // A group that is already loaded is not queued again.
                if((need & 1 << g) != 0 && (loadedGroups & 1 << g) == 0) {
                    // getCommandValue(g) is taken as the number of load steps of group g.
                    int n = gs2.getCommandValue(g);

                    for(int i = 0; i < n; i++) {
                        steps.addElement(new int[] {0, g, i});
                    }

                    // Marked loaded when queued, before any of its steps has run.
                    loadedGroups |= 1 << g;
                }
            }
        }

        // a resumed state's own steps pick it up again (state 34: the round and its soft keys)
        int n = GameState2.getDelay(next);

        for(int i = 0; i < n; i++) {
            steps.addElement(new int[] {1, next, i});
        }

        // Group steps come first, in ascending group order, then the state's own steps.
        stepsTotal = steps.size();
    }

    /** One frame of loading; the last one builds the menu and enters the state. */
    private void load()
    {
        // loading is no play time for the demo timer
        GameMidlet.timerPaused = true;
        // A step that starts inside the budget runs to its end, so a frame can overrun 40 ms.
        long end = System.currentTimeMillis() + LOAD_BUDGET_MS;

        while(System.currentTimeMillis() < end) {
            if(stepsDone < stepsTotal) {
                int[] step = (int[]) steps.elementAt(stepsDone++);

                if(step[0] == 0) {
                    gs2.onLoad(step[1], step[2]);
                } else {
                    gs2.loadAdLinks(step[1], step[2]);
                }
            } else if(SpriteCache.getQueueSize() > 0) {
                // Queued sprites are drained only after every step, still within the frame budget.
                SpriteCache.loadNextQueued();
            } else {
                // The state is entered only when both the steps and the sprite queue are empty.
                int old = state;
                state = target;
                target = -1;
                steps = null;
                menu = buildMenu(state);
                // The menu is built before onScreenChanged, which receives it with the old and new
                // state.
                gs2.onScreenChanged(old, state, menu);

                if(state == 45) {
                    // the cut-scene's text font and skip key
                    gs2.onCommand(10);
                }
                return;
            }
        }
    }

    /** The state's ListMenu, built through GameState2's builder callbacks; null for others. */
    private ListMenu buildMenu(int s)
    {
        int[] m = null;

        // No break: a later row for the same state would win, so each state has one row.
        for(int i = 0; i < MENUS.length; i++) {
            if(MENUS[i][0] == s) {
                m = MENUS[i];
            }
        }

        if(m == null) {
            return null;
        }

        int count = 0;

        // Items start at index 7, four ints each.
        for(int i = 7; i < m.length; i += 4) {
            // count is the highest item id plus one, e.g. ids 0, 1, 4, 5 of state 9 give 6.
            count = Math.max(count, m[i] + 1);
        }

        ListMenu lm = new ListMenu();
        // count and align go in before any item is added.
        gs2.addItemEntry(s, lm, m[1], count, m[2]);
        gs2.layoutMenu(s, lm, 1);

        if(s == 6 || s == 7) {
            // a white page: its title in the default font, as the white header font would not show
            lm.setItemFonts(pageFont, null, null);
        }

        // Title id -1 gives no title.
        String title = m[4] == -1 ? null : AppUtil.getString(m[4]);

        // Only the main menu uses the localized entry for its title.
        if(s == 0) {
            gs2.addLocalizedEntry(s, lm, title, null, m[2]);
        } else {
            GameState2.addImageEntry(lm, title, null, m[2]);
        }

        String[] values = {AppUtil.getString(OPTION_TEXTS[0]), AppUtil.getString(OPTION_TEXTS[1])};

        for(int i = 7; i < m.length; i += 4) {
            String label = gs2.getLabel(s, m[i + 2], m[i]);

            // Type 5 items get the off and on texts as their two values.
            if(m[i + 1] == 5) {
                gs2.addTextEntry(s, lm, m[i], label, null, null, values, null, null, m[i + 3]);
            } else {
                gs2.addMenuEntry(s, lm, m[i], m[i + 1], label, null, null, m[i + 3]);
            }
        }

        // Select goes in as 0 and cancel as 1; -1 skips one: state 6 has no select command, states
        // 7 and 41 no cancel.
        if(m[5] != -1) {
            GameState2.addIntEntry(lm, m[5], 0);
        }

        if(m[6] != -1) {
            GameState2.addIntEntry(lm, m[6], 1);
        }

        // The style and the second layout pass come after all items.
        GameState2.addSimpleEntry(lm, m[3]);
        gs2.layoutMenu(s, lm, 2);
        gs2.updateMenuItems(lm);
        lm.resetScroll();
        return lm;
    }
}
