import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The trial and the "more games" pages, through the MIDlet as a user meets them. Each
 * test runs on a new phone (an empty record store of its own), so the launches it makes do not
 * use up the launches of the other tests; the shared store is put back afterwards unchanged.
 */
public class TrialTest
{
    /**
     * MIDP number-key codes, which the canvas takes as game keys; ShellTest sends the device's
     * direction codes instead.
     */
    private static final int FIRE = 53, LEFT = 52, RIGHT = 54, DOWN = 56, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private RecordStoreManager shared;

    private DCHaunted midlet;

    private AppCanvas canvas;

    @Before
    public void newPhone()
    {
        TestDevice.setUp();
        Common emulator = (Common) MIDletBridge.getMicroEmulator();
        // The emulator's store is swapped for an empty one, so "pc" starts absent and the launch
        // count belongs to this test alone.
        shared = emulator.getRecordStoreManager();
        emulator.setRecordStoreManager(new MemoryRecordStoreManager());
    }

    @After
    public void putBack() throws Exception
    {
        // The MIDlet is destroyed before the shared store comes back, so anything it writes on the
        // way out goes to this test's store.
        if(midlet != null) {
            midlet.destroyApp(true);
            Thread.sleep(100);
        }

        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(shared);
    }

    @Test
    public void eachStartCountsOneLaunchInTheRecord() throws Exception
    {
        AppUtil.loadLanguage("en");
        assertNull(AppUtil.loadBytes("pc"));
        // Building a TrialController counts a launch by itself, without starting the MIDlet.
        TrialController first = new TrialController();
        assertEquals(1, AppUtil.loadBytes("pc")[0]);
        assertEquals(0, first.state);
        toStartScreen();
        // The MIDlet's own controller counts the second launch.
        assertEquals(2, AppUtil.loadBytes("pc")[0]);
        // the start-up screen is the intro, and it leads on to the main menu
        awaitScreen(0);
        // with the limit 20 and this the second launch, 19 are left, this one included
        assertTrue(textOf(screen(0)).indexOf("19") != -1);
        press(FIRE);
        awaitState(0);
    }

    @Test
    public void pastTheLimitOnlyTheExpiredScreenAndItEndsTheMidlet() throws Exception
    {
        AppUtil.loadLanguage("en");
        // String 12 holds the launch limit.
        int limit = Integer.parseInt(AppUtil.getString(12));

        // Uses up every allowed launch, so the MIDlet's own start is one past the limit.
        for(int i = 0; i < limit; i++) {
            new TrialController();
        }

        toStartScreen();
        TrialController trial = AppUtil.getController();
        assertEquals(limit + 1, AppUtil.loadBytes("pc")[0]);
        assertEquals(1, trial.state);
        awaitScreen(1);
        // no select key and no way on: fire and the left soft key do nothing
        assertEquals(-1, AppUtil.getSoftKey(0));
        press(FIRE);
        press(SOFT_LEFT);
        // Still on the start screen: neither key led anywhere.
        assertEquals(31, GameState2.stateId);
        assertFalse(midlet.exitRequested);
        // Only the right soft key leads on, and it ends the MIDlet.
        press(SOFT_RIGHT);
        awaitExit();
        assertTrue(trial.finished);
    }

    @Test
    public void buyScreenShowsTheNoLinkText() throws Exception
    {
        toMainMenu();
        press(FIRE);
        awaitState(33);
        TrialController trial = AppUtil.getController();
        awaitScreen(2);
        // Whitespace is dropped on both sides, since wrapping splits the text into lines.
        assertEquals(flat(AppUtil.getString(131114)), flat(textOf(trial.currentScreen)));
        // nothing to buy from: only back
        assertEquals(-1, AppUtil.getSoftKey(0));
        assertEquals(5, AppUtil.getSoftKey(1));
        press(SOFT_RIGHT);
        awaitState(0);
    }

    @Test
    public void linkPagesTurnShowTheNoLinkFallbackAndBackLeaves() throws Exception
    {
        toMainMenu();
        press(DOWN);
        press(FIRE);
        awaitState(29);
        // Two pages: the first has no link, the second a localhost URL.
        assertEquals(2, SlotReels.menus.length);
        assertEquals("nolink", SlotReels.linkUrls[0]);
        assertTrue(SlotReels.linkUrls[1].startsWith("http://localhost/"));
        awaitPage(SlotReels.menus[0]);
        // Paging wraps both ways: right from the last page and left from the first lead to the
        // other end.
        press(RIGHT);
        awaitPage(SlotReels.menus[1]);
        press(RIGHT);
        awaitPage(SlotReels.menus[0]);
        press(LEFT);
        awaitPage(SlotReels.menus[1]);
        press(LEFT);
        awaitPage(SlotReels.menus[0]);
        // select on the "nolink" page shows noLinkPage; back returns to the page, back again leaves
        press(FIRE);
        awaitPage(SlotReels.noLinkPage);
        press(SOFT_RIGHT);
        awaitPage(SlotReels.menus[0]);
        press(SOFT_RIGHT);
        awaitState(0);
        // Leaving drops the pages.
        assertNull(SlotReels.menus);

        // select on the localhost page requests its URL; the MIDlet runs on to the menu
        for(int i = 0; i < 10 && midlet.menu.getSelectedIndex() != 7; i++) {
            press(DOWN);
        }

        // Item 7 of the main menu opens the same pages, here through state 30.
        press(FIRE);
        awaitState(30);
        awaitPage(SlotReels.menus[0]);
        press(RIGHT);
        awaitPage(SlotReels.menus[1]);
        press(FIRE);
        awaitState(0);
    }

    @Test
    public void demoTimerCountsBattleTimeOnlyAndThenExpires() throws Exception
    {
        toMainMenu();
        TrialController trial = AppUtil.getController();
        // String 11 gives the demo time in seconds; delayMs holds it in milliseconds, e.g. 300
        // becomes 300000.
        assertEquals(Integer.parseInt(AppUtil.getString(11)) * 1000, trial.delayMs);
        assertTrue(trial.exitRequested);
        int before = trial.pendingAction;
        // menus, the buy screen and the loads between them do not count
        press(FIRE);
        awaitState(33);
        press(SOFT_RIGHT);
        awaitState(0);
        Thread.sleep(300);
        assertEquals(before, trial.pendingAction);
        press(DOWN);
        press(DOWN);

        // Each fire press moves one screen on, until the battle, state 34, begins.
        for(int i = 0; i < 40 && GameState2.stateId != 34; i++) {
            press(FIRE);
        }

        awaitState(34);
        before = trial.pendingAction;

        // Up to 200 × 25 ms = 5 s for the battle frames to add their time.
        for(int i = 0; i < 200 && trial.pendingAction <= before; i++) {
            Thread.sleep(25);
        }

        assertTrue(trial.pendingAction > before);
        // the rest of the demo time as if played: the next battle frame ends it
        trial.pendingAction = trial.delayMs - 1;
        // The next frame's time passes delayMs and ends the demo in state 32.
        awaitState(32);
        assertEquals(1, trial.state);
        assertFalse(trial.exitRequested);
        awaitScreen(1);
        // Command 6 on the right soft key ends the MIDlet.
        assertEquals(6, AppUtil.getSoftKey(1));
        press(SOFT_RIGHT);
        awaitExit();
    }

    private void start() throws Exception
    {
        midlet = new DCHaunted();
        midlet.startApp();

        // startApp puts the canvas on the display later; wait up to 5 s for it.
        for(int i = 0; i < 200 && !(Display.getDisplay(midlet).getCurrent() instanceof AppCanvas); i++) {
            Thread.sleep(25);
        }

        canvas = (AppCanvas) Display.getDisplay(midlet).getCurrent();
    }

    // start and skip the splash screens up to the trial's start-up screen
    private void toStartScreen() throws Exception
    {
        start();

        for(int i = 0; i < 20 && GameState2.stateId != 31; i++) {
            press(FIRE);
        }

        awaitState(31);
    }

    private void toMainMenu() throws Exception
    {
        toStartScreen();
        press(FIRE);
        awaitState(0);
    }

    private void press(int key) throws Exception
    {
        canvas.keyPressed(key);
        // The key is held 60 ms, then the screen gets 200 ms to handle it.
        Thread.sleep(60);
        canvas.keyReleased(key);
        Thread.sleep(200);
    }

    private void awaitState(int state) throws Exception
    {
        for(int i = 0; i < 200 && GameState2.stateId != state; i++) {
            Thread.sleep(25);
        }

        assertEquals(state, GameState2.stateId);
        // A further 100 ms so the new state's first frames have run.
        Thread.sleep(100);
    }

    private static void awaitPage(ListMenu page) throws Exception
    {
        for(int i = 0; i < 200 && SlotReels.activeMenu != page; i++) {
            Thread.sleep(25);
        }

        assertSame(page, SlotReels.activeMenu);
    }

    private static void awaitScreen(int screen) throws Exception
    {
        for(int i = 0; i < 200 && AppUtil.getController().currentScreen != screen(screen); i++) {
            Thread.sleep(25);
        }

        assertSame(screen(screen), AppUtil.getController().currentScreen);
    }

    private void awaitExit() throws Exception
    {
        for(int i = 0; i < 200 && !midlet.exitRequested; i++) {
            Thread.sleep(25);
        }

        assertTrue(midlet.exitRequested);
    }

    private static Object field(Object o, String name) throws Exception
    {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static ListMenu screen(int i) throws Exception
    {
        // screens is private and read by reflection; it stays null until the controller has built
        // its screens.
        ListMenu[] screens = (ListMenu[]) field(AppUtil.getController(), "screens");
        return screens == null ? null : screens[i];
    }

    private static String textOf(ListMenu menu) throws Exception
    {
        // Item 1's wrapped lines make up the screen's text; they are joined without separators.
        String[] lines = ((String[][]) field(menu, "itemLines"))[1];
        StringBuffer b = new StringBuffer();

        for(int i = 0; i < lines.length; i++) {
            b.append(lines[i]);
        }

        return b.toString();
    }

    private static String flat(String s)
    {
        StringBuffer b = new StringBuffer();

        for(int i = 0; i < s.length(); i++) {
            // Drops spaces, line breaks and control characters, so where the text wrapped does not
            // matter.
            if(s.charAt(i) > ' ') {
                b.append(s.charAt(i));
            }
        }

        return b.toString();
    }
}
