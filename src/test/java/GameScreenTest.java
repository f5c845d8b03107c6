/*
 * Drives the battle screen through Display2 as a player would, feeding key events and 50 ms update
 * and render frames, then checks the static game state they change. Each test calls load, which
 * resets the device and shared statics, runs every screen load step and then every battle load
 * step in order, and by default sends command 14 to skip the level intro. Key events come as press
 * (0), release (1) or command (3). frames stops at the first nonzero update result and returns it,
 * and tests read that value as the screen's exit code.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** State 34 as GameState2 drives it: load steps, then update, handleKey, render. */
public class GameScreenTest
{
    /**
     * Key code 53 is the '5' key in MIDP, used here to select and confirm on the board.
     */
    private static final int FIRE = 53;
    private static final int PRESS = 0;
    private static final int COMMAND = 3;

    private Display2 screen;
    /**
     * An instance field, and JUnit creates a new instance for each test, so only the test that
     * clears it plays the intro.
     */
    private boolean skipIntro = true;
    private javax.microedition.lcdui.Graphics g;

    private static MenuFont font() throws Exception
    {
        return new MenuFont(null, null, Font.getDefaultFont(), 0xFFFFFF, 0);
    }

    /** Boots the shared parts, then loads a level of world 0 in mode 0 the way GameState2 does. */
    private void load(int level) throws Exception
    {
        TestDevice.setUp();
        AppUtil.initialize();
        MenuFont f = font();
        ListMenu.setFonts(f, f);
        ListMenu.setArrowSources(new Sprite(0x200007), new Sprite(0x200008));
        Rng.preload();
        screen = new Display2(f, f);
        g = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
        // Clears the first 40 entries of clearedLevelsA so progress from earlier tests does not
        // carry over.
        for(int i = 0; i < 40; i++) {
            GameState2.clearedLevelsA[i] = false;
        }
        Display2.setMode(0);
        GameState2.cheatUnlocked = false;
        GameState2.selectedSlot = 0;
        GameState2.playerLevel = level;
        GameState2.slotsOne[0] = level;
        GameScreen.upgradePointsA = 2;
        GameState.currentLevel = level;
        // cancel runs before the load steps, which run in order: all screen steps, then all battle
        // steps.
        screen.cancel();
        for(int s = 0; s < Display2.getScreenLoadSteps(); s++) {
            screen.loadScreenStep(s);
        }
        for(int s = 0; s < Display2.getBattleLoadSteps(); s++) {
            screen.loadBattleStep(s);
        }
        if(skipIntro) {
            screen.handleKey(14, COMMAND);
        }
    }

    /** Runs frames until the battle reaches the state (at most 10 s). */
    private void runTo(int state)
    {
        // 200 frames of 50 ms make the 10 s limit.
        for(int i = 0; i < 200 && GameState.state != state; i++) {
            frames(1);
        }
        assertEquals(state, GameState.state);
    }

    private int frames(int n)
    {
        int result = 0;
        // A result of 0 means the screen keeps running; every frame also renders.
        for(int i = 0; i < n && result == 0; i++) {
            result = screen.update(50);
            screen.render(g);
        }
        return result;
    }

    /** A debug key held for one frame (cheats on). */
    private void hold(int key)
    {
        // Cheats are on only around the press, one frame and the release, so later keys run with
        // cheats off.
        GameState2.cheatUnlocked = true;
        screen.handleKey(key, PRESS);
        frames(1);
        screen.handleKey(key, 1);
        GameState2.cheatUnlocked = false;
    }

    private void key(int key, int type)
    {
        screen.handleKey(key, type);
        // A press is followed at once by its release (type 1) before the frame runs.
        if(type == PRESS) {
            screen.handleKey(key, 1);
        }
        frames(1);
    }

    @Test
    public void placingCostsGoldAndCooldownOrTooLittleGoldRefuses() throws Exception
    {
        load(5);
        runTo(4);
        int towers = TileMap.towerCount;
        // The first FIRE moves the battle to state 6; the second places a unit, spending
        // unitCosts[1] from the starting 100 gold.
        key(FIRE, PRESS);
        assertEquals(6, GameState.state);
        key(FIRE, PRESS);
        assertEquals(100 - Assets.unitCosts[1], GameState.gold);
        assertEquals(towers + 1, TileMap.towerCount);
        // next tile: slot 0 still cools down
        key(54, PRESS);
        key(FIRE, PRESS);
        // Placing again while slot 0 cools down opens a dialog and adds no tower; command 1 closes
        // it.
        key(FIRE, PRESS);
        assertTrue(Display2.dialogOpen);
        assertEquals(towers + 1, TileMap.towerCount);
        key(1, COMMAND);
        assertFalse(Display2.dialogOpen);
        // 50 frames are 2.5 s; gold is then cut to 5, and placing is refused with a dialog while
        // gold and towers stay unchanged.
        frames(50);
        GameState.gold = 5;
        key(FIRE, PRESS);
        key(FIRE, PRESS);
        assertTrue(Display2.dialogOpen);
        assertEquals(5, GameState.gold);
        assertEquals(towers + 1, TileMap.towerCount);
    }

    @Test
    public void sellingAsksYesNoAndYesRefunds15() throws Exception
    {
        load(5);
        runTo(4);
        key(FIRE, PRESS);
        key(FIRE, PRESS);
        int gold = GameState.gold;
        int towers = TileMap.towerCount;
        // FIRE on the tile that now holds a tower opens the yes/no dialog, choiceMode 3; command 0
        // answers yes, refunding 15 gold and removing one tower.
        key(FIRE, PRESS);
        assertTrue(Display2.dialogOpen);
        assertEquals(3, Display2.choiceMode);
        key(0, COMMAND);
        frames(1);
        assertEquals(gold + 15, GameState.gold);
        assertEquals(towers - 1, TileMap.towerCount);
    }

    @Test
    public void specialWaveAsksFirstThenSpawns() throws Exception
    {
        load(5);
        runTo(4);
        // units is cleared so the test can tell that nothing spawns before the dialog is confirmed
        // with FIRE.
        Unit.units = null;
        key(GameState2.reinforcementsCommand, COMMAND);
        assertTrue(Display2.dialogOpen);
        assertEquals(null, Unit.units);
        key(FIRE, PRESS);
        frames(1);
        assertNotNull(Unit.units);
        assertEquals(6, Unit.units[0].typeId);
    }

    @Test
    public void wonLevelContinuesWith13AndLostLevelRetriesWith21() throws Exception
    {
        load(5);
        runTo(4);
        // 42 is the '*' key code; held as a debug key it ends the level as won, subState 2.
        hold(42);
        assertEquals(2, screen.subState);
        frames(12);
        // After 12 frames, command 15 continues: the screen exits with 13 within 5 frames and the
        // slot's level moves from 5 to 6.
        screen.handleKey(15, COMMAND);
        assertEquals(13, frames(5));
        assertEquals(6, GameState2.slotsOne[0]);

        load(5);
        runTo(4);
        // 35, the '#' key code, ends the level as lost; command 2 then retries and the screen
        // exits with 21.
        hold(35);
        assertEquals(2, screen.subState);
        assertEquals(0, GameScreen.state);
        frames(12);
        screen.handleKey(2, COMMAND);
        assertEquals(21, frames(5));
    }

    @Test
    public void upgradeIsBoughtWithinItsPointsAndRefusedPastThem() throws Exception
    {
        load(6);
        runTo(4);
        hold(42);
        frames(12);
        // After a win GameScreen.state is 4, and upgradeCommand opens the upgrade screen, state 5.
        assertEquals(4, GameScreen.state);
        screen.handleKey(GameState2.upgradeCommand, COMMAND);
        frames(1);
        assertEquals(5, GameScreen.state);
        // Upgrade 3 at level 2 with 2 points is refused with a dialog; with 3 points the same
        // command 0 raises it to 3.
        GameState2.upgradeLevelsA[3] = 2;
        screen.handleKey(0, COMMAND);
        frames(1);
        assertTrue(Display2.dialogOpen);
        assertEquals(2, GameState2.upgradeLevelsA[3]);
        screen.handleKey(1, COMMAND);
        frames(2);
        assertFalse(Display2.dialogOpen);
        GameScreen.upgradePointsA = 3;
        screen.handleKey(0, COMMAND);
        frames(1);
        assertEquals(3, GameState2.upgradeLevelsA[3]);
        // key 1 fills a slot only with the cheats on
        frames(20);
        // 49 is the '1' key code; with cheats off it leaves the upgrade at 3, and the reset keeps
        // this static level out of other tests.
        key(49, PRESS);
        assertEquals(3, GameState2.upgradeLevelsA[3]);
        GameState2.upgradeLevelsA[3] = 0;
    }

    @Test
    public void specialWaveButtonLightsWhenItsCountdownEnds() throws Exception
    {
        load(5);
        runTo(4);
        frames(2);
        Display2.flashDone = false;
        // 1025 ms needs 21 frames of 50 ms (1050 ms) to run out; 25 frames cover it.
        GameState.countdownTimer = 1025;
        frames(25);
        assertTrue(Display2.flashDone);
        assertTrue(GameState.blinkOn);
    }

    /**
     * The "gamedata" record in GameState2's layout with Display2's block in the middle, read back by
     * GameState2's loader (its own writer saves nothing while the trial is active).
     */
    @Test
    public void saveBlockRoundTripsInsideTheGameRecord() throws Exception
    {
        load(4);
        GameState2.upgradeLevelsB[5] = 3;
        Display2.listedTypesC[4] = true;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Record layout: one byte, 12 ints with 4 first, ints 2 and 4, Display2's block, 120 level
        // flags, then the trailing booleans and ints.
        out.write(0);
        for(int i = 0; i < 12; i++) {
            out.writeInt(i == 0 ? 4 : 0);
        }
        out.writeInt(2);
        out.writeInt(4);
        Display2.writeState(out);
        for(int i = 0; i < 120; i++) {
            // Only flag 87 is set, and the test expects it back as clearedLevelsC[7] (87 - 80 =
            // 7).
            out.writeBoolean(i == 87);
        }
        out.writeBoolean(true);
        out.writeBoolean(false);
        out.writeInt(2);
        out.writeInt(0);
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeInt(2);
        out.writeInt(4);
        out.writeBoolean(false);
        AppUtil.saveData("gamedata", bytes.toByteArray(), 0);
        // Upgrades are cleared before the constructor reads the record, so the asserted values can
        // only come from it.
        Display2.clearUpgrades();
        MenuFont f = font();
        new GameState2(null, f, f, f);
        assertEquals(3, GameState2.upgradeLevelsB[5]);
        assertTrue(Display2.listedTypesC[4]);
        assertFalse(Display2.listedTypesC[3]);
        assertTrue(GameState2.clearedLevelsC[7]);
        assertTrue(Display2.endShown);
        assertEquals(4, GameScreen.upgradePointsC);
        assertEquals(2, GameState2.selectedSlot);
        assertEquals(2, GameState2.pendingSlot);
        // Afterwards the record is written with null and upgrades are cleared again.
        AppUtil.saveData("gamedata", null, 1);
        Display2.clearUpgrades();
    }

    /** A boss level's intro lays out its enemy preview on the board and runs to free play. */
    @Test
    public void bossLevelIntroRunsWithoutSkip() throws Exception
    {
        // The intro runs: two frames in, the battle is in state 1, and 300 frames (15 s) pass
        // before runTo allows up to 10 s more.
        skipIntro = false;
        load(9);
        frames(2);
        assertEquals(1, GameState.state);
        frames(300);
        runTo(4);
    }

    /** Level 3's reinforcement tutorial opens once the button's countdown ends, and the call ends it. */
    @Test
    public void reinforcementTutorialOpensWhenTheButtonLights() throws Exception
    {
        load(3);
        runTo(4);
        frames(2);
        // One 50 ms frame into the 8000 ms countdown, within a 50 ms margin.
        assertEquals(8000 - 50, GameState.countdownTimer, 50);
        // When the countdown ends the tutorial opens (state 7, phase 3); command 1 answers it,
        // then the call is made and confirmed with FIRE, reaching step 1 and spawning type 6.
        runTo(7);
        assertEquals(3, Display2.tutorialPhase);
        key(1, COMMAND);
        key(GameState2.reinforcementsCommand, COMMAND);
        key(FIRE, PRESS);
        frames(1);
        assertEquals(1, Display2.tutorialStep);
        assertEquals(6, Unit.units[0].typeId);
    }

    @Test
    public void tutorialStepAdvancesOnTheActionItAsksFor() throws Exception
    {
        load(0);
        runTo(7);
        // Level 0 starts at tutorial step 0; each command 1 advances it, and FIRE in free play
        // moves it to step 2, back to state 7 with exitPhase 6.
        assertEquals(0, Display2.tutorialStep);
        key(1, COMMAND);
        assertEquals(1, Display2.tutorialStep);
        key(1, COMMAND);
        runTo(4);
        key(FIRE, PRESS);
        assertEquals(2, Display2.tutorialStep);
        assertEquals(7, GameState.state);
        assertEquals(6, GameState.exitPhase);
    }
}
