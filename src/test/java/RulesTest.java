/*
 * Checks movement ranges, path choice, table loading, damage and experience directly on the game's
 * classes. One mission 1 is started for the whole class to supply its loaded level, map data, tile
 * grid and sprite bank. Units are built with unit() and set on boards from board(), so they stay
 * out of the mission's own lists and grid; only the last test reads the running mission's board.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the moves and attacks rest on, on mission 1's map as the running game loaded it:
 * plain along row 19, mountains at 7,17 and 6..8,18, forest at 3,4 and 3..4,7.
 */
public class RulesTest
{
    private static Phone phone;
    private static Level level;
    private static MapData data;

    @BeforeClass
    public static void startMission() throws Exception
    {
        phone = Phone.start();
        phone.newGame();
        level = (Level) phone.my("level");
        data = (MapData) phone.my("mapData");
    }

    @AfterClass
    public static void stop() throws Exception
    {
        phone.stop();
    }

    /**
     * kind takes the side, 1 or 2 as the boards use them, and moveType the unit type; initialize
     * then fills the stats, so any field it depends on, level included, must be set before it
     * runs.
     */
    private static Unit unit(int x, int y, int side, int type)
    {
        Unit unit = new Unit();
        unit.column = (byte) x;
        unit.row = (byte) y;
        unit.kind = (byte) side;
        unit.moveType = (byte) type;
        unit.initialize((SpriteBank) phone.my("spriteBank"), data);
        return unit;
    }

    /**
     * Each row {x, y, side} sets board[x][y]; every other cell is -1, the value the running game's
     * grid uses for an empty tile.
     */
    private static byte[][] board(int[][] units)
    {
        byte[][] board = new byte[20][20];
        for (int i = 0; i < 20; i++) java.util.Arrays.fill(board[i], (byte) -1);
        for (int i = 0; i < units.length; i++) board[units[i][0]][units[i][1]] = (byte) units[i][2];
        return board;
    }

    @Test
    public void ownUnitsArePassedEnemiesBlockAndTerrainCosts() throws Exception
    {
        // On the plain along row 19 the swordsman passes its own unit at 11,19 to reach 10,19 but
        // may not stop on it, and an enemy in that spot cuts the way off.
        Unit sword = unit(12, 19, 2, 1);
        Vector range = sword.findDistances(level, data, board(new int[][] { { 12, 19, 2 }, { 11, 19, 2 }, { 12, 18, 1 } }));
        assertTrue("through its own unit", range.contains(new Point(10, 19)));
        assertFalse("not onto its own unit", range.contains(new Point(11, 19)));
        assertFalse("not onto an enemy", range.contains(new Point(12, 18)));
        range = sword.findDistances(level, data, board(new int[][] { { 12, 19, 2 }, { 11, 19, 1 }, { 12, 18, 1 } }));
        assertFalse("an enemy blocks the way", range.contains(new Point(10, 19)));

        // From 9,17 the step to 8,17 costs 1 and the mountain at 7,17 costs 3, using all 4 moves,
        // so 6,17 is out; type 4 with 6 moves still falls short of 4,17, while the type 8 flyer
        // pays 1 a tile.
        Unit walker = unit(9, 17, 2, 1);
        range = walker.findDistances(level, data, board(new int[0][]));
        assertTrue("the mountain costs 3 of 4", range.contains(new Point(7, 17)));
        assertFalse(range.contains(new Point(6, 17)));
        assertFalse("6 moves do not cross the mountain", unit(9, 17, 2, 4).findDistances(level, data, board(new int[0][])).contains(new Point(4, 17)));
        assertTrue("the flyer pays 1 a tile", unit(9, 17, 2, 8).findDistances(level, data, board(new int[0][])).contains(new Point(4, 17)));

        Unit rider = unit(2, 8, 2, 1);
        byte[][] alone = board(new int[][] { { 2, 8, 2 } });
        rider.findDistances(level, data, alone);
        // setPathTo runs after findDistances on the same board; the path through the plain at 4,8
        // is chosen over entering the forest at 3,7.
        rider.setPathTo(4, 7, level, alone);
        assertTrue("4 moves reach the forest at 4,7 by the plain at 4,8, not through 3,7", rider.path.contains(new Point(4, 8)));
    }

    @Test
    public void tablesMissingRowsAreRefused() throws Exception
    {
        assertFalse(new ByteGrid().load("/short_grid.ini"));
        assertFalse(new MapData().load("/short_grid.ini"));
        assertFalse(new TileGrid().load("/short_square.ini"));
    }

    @Test
    public void damageFollowsTheTablesAndOnlyTheFirstLevelLearns() throws Exception
    {
        TileGrid table = (TileGrid) phone.my("tileGrid");
        Unit spear = unit(3, 5, 1, 2);
        Unit rider = unit(3, 4, 2, 4);
        spear.attackUnit(rider, data, level, table);
        // Spear attack 13 less rider defence 4 less the forest's 2 is 7, doubled by the table to
        // 14; on plain at rows 6 and 7 it is 9, doubled to 18.
        assertEquals("(13 - 4 - forest 2) doubled by the table", 32 - 14, rider.hp);
        rider.row = 6;
        spear.row = 7;
        rider.hp = 32;
        spear.attackUnit(rider, data, level, table);
        assertEquals("(13 - 4) doubled on plain", 32 - 18, rider.hp);

        Unit infantry = unit(3, 7, 1, 0);
        Unit heavy = unit(3, 6, 2, 7);
        infantry.attackUnit(heavy, data, level, table);
        // Damage below zero is held at zero, so the heavy unit keeps all 40 hp.
        assertEquals("no negative damage", 40, heavy.hp);

        Unit veteran = unit(3, 7, 1, 1);
        // With level set before initialize, the veteran's kill brings no xp, while the same kill
        // by a level-0 recruit brings 5.
        veteran.level = 1;
        veteran.initialize((SpriteBank) phone.my("spriteBank"), data);
        Unit victim = unit(3, 6, 2, 0);
        victim.hp = 1;
        veteran.attackUnit(victim, data, level, table);
        assertTrue(victim.dead);
        assertEquals("no xp past the first level", 0, veteran.xp);
        Unit recruit = unit(3, 7, 1, 1);
        victim.hp = 1;
        recruit.attackUnit(victim, data, level, table);
        assertEquals(5, recruit.xp);
    }

    @Test
    public void theBoardMarksEachSideAsTheUnitsAreLoaded() throws Exception
    {
        // The running mission's grid, indexed [column][row]: 1 marks the computer's unit, 2 the
        // player's and -1 an empty tile.
        byte[][] occupancy = (byte[][]) phone.my("occupancy");
        assertEquals("the computer's infantry", 1, occupancy[16][3]);
        assertEquals("the player's infantry", 2, occupancy[3][16]);
        assertEquals(-1, occupancy[10][10]);
    }
}
