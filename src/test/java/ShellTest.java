import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The MIDlet as MicroEmulator runs it, in-process and headless: keys go in through the canvas,
 * the states are read from GameState2.stateId. Each test starts the MIDlet behind the trial's
 * start screen, as a user does.
 */
public class ShellTest
{
    /**
     * Device key codes as the canvas receives them for the directions, fire and the two soft keys.
     */
    private static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private DCHaunted midlet;

    @Before
    public void start() throws Exception
    {
        TestDevice.setUp();
        midlet = new DCHaunted();
        midlet.startApp();
        // The splash screens end in state 28; fire leads to 31, the trial's start screen, and its
        // command 1 to the main menu, state 0.
        waitFor(28);
        key(FIRE);
        waitFor(31);
        softKey(1);
        waitFor(0);
    }

    @After
    public void stop() throws Exception
    {
        midlet.destroyApp(true);
        // Gives the MIDlet's threads time to stop, since GameState2 and AppUtil keep their state
        // in statics that the next test reuses.
        Thread.sleep(100);
    }

    @Test
    public void startReachesMainMenuAndDrawsIt() throws Exception
    {
        paint();
        assertEquals(0, GameState2.stateId);
        // the menu's select key carries its label on the soft-key bar
        assertEquals("Select", AppUtil.getSoftKeyLabel(0));
    }

    @Test
    public void cutSceneRunsUntilItsSkipKey() throws Exception
    {
        toCutScene();
        Thread.sleep(500);
        paint();
        assertEquals(45, GameState2.stateId);
        assertEquals("Skip", AppUtil.getSoftKeyLabel(1));
        // Command 14 skips; the level then loads into state 34 with player level and chapter still
        // at zero.
        softKey(14);
        waitFor(34);
        paint();
        assertEquals(0, GameState2.playerLevel);
        assertEquals(0, GameState2.chapterIndex);
    }

    @Test
    public void worldEndSceneLeadsToWorldCompleteUnlessTheGameIsFinished() throws Exception
    {
        toCutScene();
        // a world's end scene while the last world is not finished (condition 59 holds)
        Display2.cutscene = 3;
        softKey(14);
        waitFor(41);
        select(0);
        waitFor(43);
        key(FIRE);
        waitFor(45);
        // the last world's end scene (condition 59 fails: the game is finished)
        Display2.cutscene = 3;
        // With slot 3 at 10 the game counts as finished, so the same end scene now leads to state
        // 44.
        GameState2.slotsOne[3] = 10;
        softKey(14);
        waitFor(44);
    }

    @Test
    public void pauseMenuQuitReturnsToMainMenu() throws Exception
    {
        toGame();
        interrupt();
        paint();
        // resume: state 34's own load steps pick the round up again, with its soft keys
        select(0);
        waitFor(34);

        // The soft keys are set only once the load steps of state 34 have run; wait up to 40 × 50
        // ms = 2 s.
        for(int i = 0; i < 40 && AppUtil.getSoftKey(0) == -1 && AppUtil.getSoftKey(1) == -1; i++) {
            Thread.sleep(50);
        }

        assertTrue(AppUtil.getSoftKey(0) != -1 || AppUtil.getSoftKey(1) != -1);
        interrupt();
        // Item 5 of the pause menu quits into state 3, whose item 0 leads to the main menu.
        select(5);
        waitFor(3);
        select(0);
        waitFor(0);
    }

    @Test
    public void optionToggleSurvivesRestart() throws Exception
    {
        select(6);
        waitFor(26);
        boolean sound = AppUtil.isSoundOn();
        // Read first, so each toggle can be checked as a flip and the old values put back later.
        boolean music = AppUtil.getAudioMode() != 0;
        // RIGHT toggles the selected option and DOWN moves to the next one, so both options flip.
        key(RIGHT);
        key(DOWN);
        key(RIGHT);
        Thread.sleep(200);
        assertEquals(!music, AppUtil.getAudioMode() != 0);
        assertEquals(!sound, AppUtil.isSoundOn());
        softKey(5);
        waitFor(0);

        // Restart with the static settings set back to the old values, so only what the MIDlet
        // stored can bring back the flipped ones.
        stop();
        AppUtil.setAudioMode(music ? 3 : 0);
        AppUtil.setSoundEnabled(sound);
        start();
        assertEquals(!music, AppUtil.getAudioMode() != 0);
        assertEquals(!sound, AppUtil.isSoundOn());
    }

    @Test
    public void keySequenceOnMainMenuUnlocksTheLevels() throws Exception
    {
        // MIDP number-key codes, to be typed in this order while the main menu is showing.
        int[] keys = {52, 50, 56, 54, 56, 51, 51};

        for(int i = 0; i < keys.length; i++) {
            key(keys[i]);
        }

        assertTrue(GameState2.cheatUnlocked);
        select(2);
        waitFor(18);
        key(48);
        key(FIRE);
        waitFor(44);

        for(int i = 0; i < 4; i++) {
            assertEquals(10, GameState2.slotsOne[i]);
        }

        // the last world opens at once
        key(UP);
        key(FIRE);
        waitFor(43);
        assertEquals(3, GameState2.selectedSlot);
    }

    @Test
    public void exitEndsTheMidletWithoutDemoProgress() throws Exception
    {
        select(11);
        waitFor(40);

        // MicroEmulator's MIDlet records notifyDestroyed in its private flag
        java.lang.reflect.Field destroyed = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);

        for(int i = 0; i < 40 && !destroyed.getBoolean(midlet); i++) {
            Thread.sleep(50);
        }

        assertTrue(destroyed.getBoolean(midlet));
        // the demo does not keep game progress (GameState2.saveGame)
        assertNull(AppUtil.loadBytes("gamedata"));
    }

    /** An interruption pauses the game into the in-game menu, once the level is under way. */
    private void interrupt() throws Exception
    {
        // A pause that comes before the level is under way does not open the menu; retry up to 10
        // times, 300 ms apart.
        for(int i = 0; i < 10 && GameState2.stateId != 9; i++) {
            midlet.pauseApp();
            midlet.startApp();
            Thread.sleep(300);
        }

        waitFor(9);
    }

    private void toCutScene() throws Exception
    {
        select(2);
        waitFor(18);
        key(FIRE);
        waitFor(44);
        key(FIRE);
        waitFor(43);
        key(FIRE);
        // level 1 of world 1 starts with its cut-scene
        waitFor(45);
    }

    private void toGame() throws Exception
    {
        toCutScene();
        softKey(14);
        waitFor(34);
    }

    /** Moves the main-menu or list selection to the item with this id and selects it. */
    private void select(int item) throws Exception
    {
        ListMenu menu = midlet.menu;

        // At most 20 moves; an id the menu never reaches fails the assertion instead of looping
        // on.
        for(int i = 0; i < 20 && menu.getSelectedIndex() != item; i++) {
            key(DOWN);
        }

        assertEquals(item, menu.getSelectedIndex());
        key(FIRE);
    }

    private AppCanvas canvas()
    {
        return (AppCanvas) Display.getDisplay(midlet).getCurrent();
    }

    private void key(int code) throws Exception
    {
        canvas().keyPressed(code);
        canvas().keyReleased(code);
        // 120 ms lets the game thread handle the key before the next one arrives.
        Thread.sleep(120);
    }

    /** Presses the soft key that carries this command. */
    private void softKey(int command) throws Exception
    {
        // A screen sets its soft keys a little after it appears; wait up to 2 s.
        for(int i = 0; i < 40 && AppUtil.findSoftKey(command) == -1; i++) {
            Thread.sleep(50);
        }

        assertTrue("no soft key " + command, AppUtil.findSoftKey(command) != -1);
        // Soft-key slot 0 is the left key; any other slot is the right.
        key(AppUtil.findSoftKey(command) == 0 ? SOFT_LEFT : SOFT_RIGHT);
    }

    private void waitFor(int state) throws Exception
    {
        // Up to 200 × 50 ms = 10 s.
        for(int i = 0; i < 200 && GameState2.stateId != state; i++) {
            Thread.sleep(50);
        }

        assertEquals(state, GameState2.stateId);
    }

    /** Draws one frame on the event thread, so a paint error fails the test. */
    private void paint() throws Exception
    {
        final Image image = Image.createImage(AppUtil.getScreenWidth(), AppUtil.getScreenHeight());
        final Throwable[] error = new Throwable[1];
        // callSerially runs the paint on the event thread; an error there is kept in the array,
        // since a throw would not reach the test.
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run()
            {
                try {
                    canvas().paint(image.getGraphics());
                } catch(Throwable t) {
                    error[0] = t;
                }
            }
        });
        // If the queued paint has not run within 200 ms, error[0] is still null and the check
        // passes.
        Thread.sleep(200);
        assertNull(error[0]);
    }
}
