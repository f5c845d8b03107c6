/*
 * Drives the battle on the shipped level data by loading a level the way the game does and
 * stepping TileGrid.updateGrid, or WaveManager.update alone, in 50 ms ticks. The tests then read
 * static state: map size, spawned counts against Assets.waveTable, shots and gold, wall breaks,
 * level completion, boss spawns and attacks, placement, selling and lane markers. Every class here
 * holds its state in statics shared across tests, so each test starts with load, which resets the
 * level, unit pool and round. Each loop has a step limit, so a stuck battle ends the loop and the
 * assertion after it fails.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/** The battle on the shipped level data, driven through TileGrid.updateGrid. */
public class WorldTest
{
    /** The load order the game uses: level index, unit types, pool, level, round. */
    private static void load(int level)
    {
        TestDevice.setUp();
        // The screen size is fixed, so every test works on the same 240 by 320 screen.
        Display2.width = 240;
        Display2.height = 320;
        TileMap.levelIndex = level;
        GameState.currentLevel = level;
        // Types 0 to 38 are set up before initPool; boss types and beam type 37, used below, must
        // be among them.
        for(int t = 0; t <= 38; t++) {
            Unit.setupType(t);
        }
        Unit.initPool();
        TileMap.loadLevel(level);
        // The counter bar is made only once because the static survives from one test to the next
        // in the same JVM.
        if(GameState.counterBar == null) {
            GameState.counterBar = new Sprite(SpriteCache.createSprite(0x16000C, false), false);
        }
        GameState.initRound();
        // GameState.state and the camera are forced after initRound, so each test starts from the
        // same round state.
        GameState.state = 4;
        MapRenderer.cameraY = 0;
    }

    private static Unit place(int type, int column, int row)
    {
        // The cell index is row times columns plus column; for example, row 9, column 2 on a
        // 5-column map gives 47. The unit's pool index is recorded there.
        Unit unit = Unit.acquire(type, 2, TileGrid.toPixelX(column), TileGrid.toPixelY(row));
        TileMap.setOccupant(unit.index, row * TileMap.columns + column);
        return unit;
    }

    private static int activeEnemies(int type)
    {
        int n = 0;
        for(int i = 0; i < Unit.pool.length; i++) {
            // A slot counts only if its active field and isActive() both hold and the type
            // matches.
            if(Unit.pool[i].active && Unit.pool[i].isActive() && Unit.pool[i].typeId == type) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void levelLoadsAndItsWaveSpawnsTheTableCounts()
    {
        load(0);
        assertEquals(5, TileMap.columns);
        assertEquals(14, TileMap.rows);
        assertEquals(3, TileMap.cellWidth);
        // The limit is 400 steps, or 20 simulated seconds.
        for(int step = 0; step < 400 && WaveManager.totalCount > 0; step++) {
            TileGrid.updateGrid(50);
        }
        assertEquals(0, WaveManager.totalCount);
        for(int j = 0; j < 8; j++) {
            // Enemy types 8 to 15 match entries 0 to 7 of row 0. With nothing placed to shoot
            // them, every spawned enemy should still be alive.
            assertEquals(Assets.waveTable[0][j], activeEnemies(j + 8));
        }
    }

    @Test
    public void placedUnitShootsTheEnemyInItsColumnAndGoldRises()
    {
        load(3);
        // Waves are stopped, so only the units placed by hand are on the board.
        WaveManager.active = false;
        int column = TileMap.offsetX + 1;
        Unit shooter = place(1, column, 9);
        Unit enemy = Unit.acquire(8, 0, TileGrid.toPixelX(column), 72);
        int gold = GameState.gold;
        // The loop also stops if the enemy's pool slot is reused by another type, which is why the
        // assertion tests both.
        for(int step = 0; step < 600 && enemy.isActive() && enemy.typeId == 8; step++) {
            TileGrid.updateGrid(50);
        }
        assertFalse(enemy.typeId == 8 && enemy.isActive());
        assertTrue(shooter.isActive());
        assertTrue(TileGrid.isLowerEmpty());
        // Gold rises by exactly one reward for a type-8 kill.
        assertEquals(gold + Assets.goldReward(8, 0), GameState.gold);
    }

    /** A shooter whose shot finds every pooled unit in use holds its fire. */
    @Test
    public void shooterHoldsItsFireWhileThePoolIsFull()
    {
        load(3);
        WaveManager.active = false;
        int column = TileMap.offsetX + 1;
        place(1, column, 9);
        Unit.acquire(8, 0, TileGrid.toPixelX(column), 72);
        for(int step = 0; step < 200; step++) {
            // The pool is refilled with type-20 units until acquire returns null before every
            // step, so any shot finds no free slot. The test passes if no exception is thrown.
            while(Unit.acquire(20, 3, 0, 0) != null) {
            }
            TileGrid.updateGrid(50);
        }
    }

    @Test
    public void enemyAtTheLowerWallBreaksItAndIsStruckDown()
    {
        load(3);
        WaveManager.active = false;
        Unit enemy = Unit.acquire(8, 0, TileGrid.toPixelX(TileMap.offsetX), 72);
        // This runs until something occupies the lower wall.
        for(int step = 0; step < 600 && TileGrid.isLowerEmpty(); step++) {
            TileGrid.updateGrid(50);
        }
        assertFalse(TileGrid.isLowerEmpty());
        assertEquals(14, enemy.state);
        // 60 more steps, 3 seconds, let the struck enemy go.
        for(int step = 0; step < 60; step++) {
            TileGrid.updateGrid(50);
        }
        assertFalse(enemy.typeId == 8 && enemy.isActive());
    }

    @Test
    public void levelCompletesWhenEveryEnemyIsGone()
    {
        load(0);
        for(int step = 0; step < 1200 && !TileGrid.isComplete(); step++) {
            TileGrid.updateGrid(50);
        }
        assertTrue(TileGrid.isComplete());
        assertEquals(0, activeEnemies(8));
    }

    @Test
    public void bossComesOnceInTheFinalBatch()
    {
        load(9);
        int boss = Assets.bossType(9);
        // seen records, per pool slot, whether the boss was there on the last step, so a spawn
        // counts only when it appears. leftAtSpawn of 0 means no batch was left when it came.
        boolean[] seen = new boolean[Unit.pool.length];
        int spawns = 0;
        int leftAtSpawn = -1;
        // 6000 steps is 300 simulated seconds.
        for(int step = 0; step < 6000; step++) {
            TileGrid.updateGrid(50);
            for(int i = 0; i < seen.length; i++) {
                boolean isBoss = Unit.pool[i].active && Unit.pool[i].typeId == boss;
                if(isBoss && !seen[i]) {
                    spawns++;
                    leftAtSpawn = WaveManager.totalCount;
                }
                seen[i] = isBoss;
            }
        }
        assertEquals(1, spawns);
        assertEquals(0, leftAtSpawn);
    }

    /** A boss of the level walking down onto a unit placed in its column on row 5. */
    private static Unit[] bossBlockedByAUnit(int level)
    {
        load(level);
        WaveManager.active = false;
        int column = TileMap.offsetX + 1;
        Unit boss = Unit.acquire(Assets.bossType(level), 1, TileGrid.toPixelX(column), 72);
        // The type-5 unit stands on row 5 in the boss's column, in its way as it walks down.
        return new Unit[] { boss, place(5, column, 5) };
    }

    @Test
    public void blockedBossOtherThanTheFirstHitsTheUnitInItsWay()
    {
        Unit[] units = bossBlockedByAUnit(19);
        int health = units[1].currentStats[0];
        // Health is currentStats[0]; the loop stops at the first change.
        for(int step = 0; step < 600 && units[1].currentStats[0] == health; step++) {
            TileGrid.updateGrid(50);
        }
        assertEquals(3, units[0].state);
        // A single hit takes exactly 30.
        assertEquals(health - 30, units[1].currentStats[0]);
    }

    /** U1: boss 18's beam hits after its charge and, when it finishes, the boss waits in state 4. */
    @Test
    public void bossBeamChargesHitsAndFreesItsBossToState4()
    {
        Unit[] units = bossBlockedByAUnit(29);
        Unit boss = units[0];
        int health = units[1].currentStats[0];
        int finished = 0;
        // After the first beam the boss's pause may be over and it attacks again at once; the
        // second comes within its next pause.
        for(int step = 0; step < 1200 && finished < 2; step++) {
            // The beam is read before the step, so a type-37 beam that was active and is in state
            // 7 after it counts once. The first finished beam gives health - 30, the second health
            // - 60.
            Unit beam = boss.attachedUnit;
            boolean charging = beam != null && beam.typeId == 37 && beam.isActive();
            TileGrid.updateGrid(50);
            if(charging && beam.state == 7) {
                finished++;
                assertEquals(health - 30 * finished, units[1].currentStats[0]);
            }
        }
        assertEquals(2, finished);
        // After the second beam, the boss waits in state 4.
        assertEquals(4, boss.state);
    }

    /** T1: the cell box is in board pixels, so a scrolled camera does not move it. */
    @Test
    public void placementTestIgnoresTheCamera()
    {
        load(3);
        int column = TileMap.offsetX + 1;
        Unit.acquire(8, 0, TileGrid.toPixelX(column), TileGrid.toPixelY(8));
        // The camera moves after the enemy is placed on row 8: that cell stays blocked and row 11
        // stays free.
        MapRenderer.cameraY = 100;
        assertFalse(TileMap.canPlaceAt(8 * TileMap.columns + column));
        assertTrue(TileMap.canPlaceAt(11 * TileMap.columns + column));
    }

    /** T2: a tower with a pool index above 127 is still found and can be sold. */
    @Test
    public void highPoolIndexTowerIsKeptAndSold()
    {
        load(3);
        // 130 fillers push the tower's pool index past 127, the largest value a Java byte holds.
        for(int i = 0; i < 130; i++) {
            Unit.acquire(20, 3, 0, 0);
        }
        int cell = 9 * TileMap.columns + TileMap.offsetX;
        Unit tower = place(3, TileMap.offsetX, 9);
        assertTrue(tower.index > 127);
        assertTrue(TileMap.hasActiveTower(cell));
        // A -1 occupant sells the tower: it goes inactive and the cell is cleared to -1.
        TileMap.setOccupant(-1, cell);
        assertFalse(tower.active);
        assertEquals(-1, TileMap.occupancy[cell]);
    }

    /** G1: the incoming marker shows the lowest enemy still above the view. */
    @Test
    public void laneMarkerShowsTheNearestEnemy() throws Exception
    {
        load(3);
        int column = TileMap.offsetX;
        // Type 8 is at y 20 and type 9 at y 100, both above a camera at 200. The lower one is type
        // 9, and the marker stores type minus 8, which is 1.
        Unit.acquire(8, 0, TileGrid.toPixelX(column), 20);
        Unit.acquire(9, 0, TileGrid.toPixelX(column), 100);
        MapRenderer.cameraY = 200;
        // refreshCells is private, so it is called through reflection.
        Method refresh = GameState.class.getDeclaredMethod("refreshCells", new Class[0]);
        refresh.setAccessible(true);
        refresh.invoke(null, new Object[0]);
        Field targets = GameState.class.getDeclaredField("laneTargets");
        targets.setAccessible(true);
        assertEquals(9 - 8, ((int[]) targets.get(null))[column]);
    }

    /** At the level's end the first shooter reacts and marks the shooter above it, in column 3. */
    @Test
    public void completedLevelMarksTheFirstShooterAndTheOneAbove()
    {
        load(3);
        WaveManager.active = false;
        // The countdown and target count are zeroed, so the single update below takes the
        // level-end path.
        Game.countdown = 0;
        int column = TileMap.maxX;
        Unit shooter = place(1, column, 9);
        Unit above = place(3, column, 8);
        TileGrid.targetCount = 0;
        TileGrid.updateGrid(50);
        assertTrue(shooter.transition);
        assertTrue(above.transition);
    }

    /** W1: a batch whose timer lands on 0 fires once, not on two updates in a row. */
    @Test
    public void batchFiresOncePerTimer()
    {
        load(3);
        int last = WaveManager.totalCount;
        boolean fellBefore = false;
        for(int step = 0; step < 1200; step++) {
            // Only the wave timer runs here; a drop on two updates in a row would mean one timer
            // fired twice.
            WaveManager.update(50);
            boolean fell = WaveManager.totalCount < last;
            assertFalse(fell && fellBefore);
            fellBefore = fell;
            last = WaveManager.totalCount;
        }
        // Over 60 simulated seconds the total has to drop below this sum, which shows batches did
        // fire.
        assertTrue(WaveManager.totalCount < Assets.waveTable[6][0] + Assets.waveTable[6][1]);
    }
}
