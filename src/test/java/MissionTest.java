/*
 * Plays mission 1 with the arrow, confirm, back, star and hash keys on the emulated phone and
 * checks how the map responds: the intro script, cursor and view, moving, attacking, capturing,
 * repairing and waiting, plus the loading of missions 2 to 6. Each test starts its own phone and
 * stops it afterwards. Set-ups move units with Phone.place, which rebuilds the occupancy grid, and
 * checks read the mission's private fields with Phone.my.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * Mission 1 played with the keys. The map puts the player's HQ at 2,16, its factory at 4,15, its
 * infantry at 3,16, swordsman at 4,14 and archer at 2,15; the computer's HQ at 17,3.
 */
public class MissionTest
{
    private Phone phone;

    @After
    public void stop() throws Exception
    {
        if (phone != null) phone.stop();
    }

    /**
     * Joins the intro's wrapped lines so that checks on its first and last words don't depend on
     * where the wrapping fell.
     */
    private static String script(MissionCanvas mission)
    {
        String[] lines = (String[]) Phone.get(mission, "scriptLines");
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++) text.append(lines[i]);
        return text.toString();
    }

    @Test
    public void introScrollsThenAnyKeySkipsAndEveryMissionLoads() throws Exception
    {
        phone = Phone.start();
        phone.press(Phone.CONFIRM);
        phone.press(Phone.CONFIRM);
        // Two confirms from the start screen begin a new game; the mission screen then opens on
        // frame 26, where the intro script shows.
        phone.waitFor(new Phone.Check() { public boolean ok() { return phone.screen() instanceof MissionCanvas; } }, 5000);
        MissionCanvas mission = (MissionCanvas) phone.screen();
        assertEquals(26, mission.frame);
        String intro = script(mission);
        assertTrue(intro, intro.startsWith("第一章"));
        assertTrue("the line ends whole", intro.endsWith("总部。"));
        // scrollY is sampled 600 ms apart with no key pressed; a smaller value means the text
        // moved up by itself.
        int y = (Integer) phone.my("scrollY");
        Thread.sleep(600);
        assertTrue("the text rises", (Integer) phone.my("scrollY") < y);
        // LEFT skips the intro as well as the HASH that skipIntro uses, and the script lines are
        // dropped once the map shows.
        phone.press(Phone.LEFT);
        phone.assertFrame(1);
        assertNull(phone.my("scriptLines"));

        String[] chapters = { "二", "三", "四", "五", "六" };
        for (int m = 2; m <= 6; m++)
        {
            // what a won mission does: scene 3 starts the next one
            phone.game.nextScene = 3;
            phone.waitForMission(m);
            mission = (MissionCanvas) phone.screen();
            assertEquals(26, mission.frame);
            // chapters holds the numeral each intro heading should carry, indexed from mission 2.
            assertTrue(script(mission).startsWith("第" + chapters[m - 2] + "章"));
            Level level = (Level) phone.my("level");
            assertEquals(20, level.tileCols);
            assertEquals(20, level.tileRows);
            assertFalse(((Vector) phone.my("playerUnits")).isEmpty());
            assertFalse(((Vector) phone.my("computerUnits")).isEmpty());
            // Every map is 20 by 20, both sides start with units, and isDefeated is false for side
            // 1 and side 2 alike.
            assertFalse("no side has lost", (Boolean) invoke(mission, "isDefeated", 1) || (Boolean) invoke(mission, "isDefeated", 2));
        }
    }

    static Object invoke(Object target, String name, int arg) throws Exception
    {
        // Looks only at the target's own class, so the method must be declared there rather than
        // inherited; setAccessible lets the test call it even when it is private.
        java.lang.reflect.Method m = target.getClass().getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        return m.invoke(target, arg);
    }

    @Test
    public void cursorScrollsJumpsToIdleUnitAndShowsInfo() throws Exception
    {
        phone = Phone.start();
        phone.newGame();
        Viewport view = (Viewport) phone.my("view");
        phone.cursorTo(2, 16);
        // The cursor starts on the HQ at 2,16; walking it to the view's top row and waiting 400 ms
        // gives the view time to scroll, so tileTop drops.
        int top = view.tileTop;
        phone.cursorTo(2, top);
        Thread.sleep(400);
        assertTrue("the view scrolled up", view.tileTop < top);
        phone.press(Phone.HASH);
        phone.cursorTo(3, 16);
        assertTrue(view.containsTile(3, 16));
        phone.unitAt("playerUnits", 3, 16).marked = true;
        // The infantry at 3,16 is marked as having acted before this second HASH, so the jump to
        // an idle unit has to pass it over.
        phone.press(Phone.HASH);
        phone.cursorTo(4, 14);

        // STAR on the swordsman opens frame 25, whose activeUnit is that same object and whose
        // terrain code under it is 0.
        phone.press(Phone.STAR);
        phone.assertFrame(25);
        assertSame(phone.unitAt("playerUnits", 4, 14), phone.my("activeUnit"));
        assertEquals(0, phone.my("hoverTerrain"));
        phone.press(Phone.BACK);
        phone.assertFrame(1);
    }

    @Test
    public void moveShowsRangeWalksAndBackPutsTheUnitBack() throws Exception
    {
        phone = Phone.start();
        phone.newGame();
        Unit sword = phone.unitAt("playerUnits", 4, 14);
        phone.cursorTo(4, 14);
        phone.press(Phone.CONFIRM);
        phone.assertFrame(3);
        phone.press(Phone.CONFIRM);
        phone.assertFrame(4);
        // 4,10 and 8,14 each lie four tiles from 4,14 in a straight line; no entry is further than
        // 4 by Manhattan distance, and none is the infantry's or archer's tile.
        Vector range = (Vector) phone.my("moveRange");
        assertTrue(range.contains(new Point(4, 10)));
        assertTrue(range.contains(new Point(8, 14)));
        for (int i = 0; i < range.size(); i++)
        {
            Point p = (Point) range.elementAt(i);
            assertTrue("within 4 moves", Math.abs(p.x - 4) + Math.abs(p.y - 14) <= 4);
            assertFalse("not onto a unit", p.equals(new Point(3, 16)) || p.equals(new Point(2, 15)));
        }
        // 9,14 is five tiles away, so confirming there leaves frame 4 unchanged.
        phone.cursorTo(9, 14);
        assertFalse("out of range", range.contains(new Point(9, 14)));
        phone.press(Phone.CONFIRM);
        phone.assertFrame(4);
        // 6,12 is 2 + 2 = 4 tiles away; after the walk, frame 6 shows the unit on its new tile,
        // and BACK from there returns it to 4,14 and to frame 4.
        phone.cursorTo(6, 12);
        phone.press(Phone.CONFIRM);
        phone.waitFrame(6, 3000);
        assertEquals(6, sword.column);
        assertEquals(12, sword.row);
        phone.press(Phone.BACK);
        phone.assertFrame(4);
        assertEquals(4, sword.column);
        assertEquals(14, sword.row);
    }

    @Test
    public void attackDealsDamageKillsAndLevelsUp() throws Exception
    {
        phone = Phone.start();
        phone.newGame();
        Unit foe = phone.unitAt("computerUnits", 15, 5);
        foe.hp = 18;
        phone.place(foe, 4, 13);
        // the swordsman attacks from where it stands: 14 attack - 4 defence on plain = 10
        phone.cursorTo(4, 14);
        phone.press(Phone.CONFIRM);
        phone.press(Phone.DOWN);
        phone.press(Phone.CONFIRM);
        phone.assertFrame(8);
        phone.cursorTo(4, 13);
        phone.press(Phone.CONFIRM);
        phone.assertFrame(10);
        // Frame 10 plays the effect first; the hit points drop only once the loop is back on frame
        // 1, from 18 to 8.
        assertEquals("the effect plays before the blow", 18, foe.hp);
        phone.waitFrame(1, 3000);
        assertEquals(8, foe.hp);
        assertTrue(phone.unitAt("playerUnits", 4, 14).marked);

        // the archer moves into range, then attacks from the after-move menu: 12 - 4 = 8 kills
        Unit archer = phone.unitAt("playerUnits", 2, 15);
        phone.cursorTo(2, 15);
        phone.press(Phone.CONFIRM);
        phone.press(Phone.CONFIRM);
        phone.cursorTo(3, 14);
        phone.press(Phone.CONFIRM);
        phone.waitFrame(6, 3000);
        phone.press(Phone.CONFIRM);
        phone.assertFrame(8);
        phone.cursorTo(4, 13);
        phone.press(Phone.CONFIRM);
        phone.waitFrame(23, 3000);
        assertTrue(foe.dead);
        // Samples visibility up to 20 times, 100 ms apart, while frame 23 lasts; any change counts
        // as a blink.
        boolean seen = foe.visible, blinked = false;
        for (int i = 0; i < 20 && phone.frame() == 23; i++, Thread.sleep(100))
            blinked |= foe.visible != seen;
        assertTrue("the dead unit blinks", blinked);
        // By frame 21 the dead unit is gone from the computer's list and the archer holds 10 xp;
        // the level-up comes before frame 1, leaving level 1 and 29 hp.
        phone.waitFrame(21, 3000);
        assertFalse(((Vector) phone.my("computerUnits")).contains(foe));
        assertEquals(10, archer.xp);
        phone.waitFrame(1, 4000);
        assertEquals("lv up", 1, archer.level);
        assertEquals(29, archer.hp);
    }

    @Test
    public void infantryCapturesAndRepairs() throws Exception
    {
        phone = Phone.start();
        phone.newGame();
        Unit infantry = phone.unitAt("playerUnits", 3, 16);
        Cell village = phone.buildingAt(10, 15);
        // The village's state goes from 0 to 2, the same number the occupancy grid uses for the
        // player.
        assertEquals(0, village.state);
        phone.place(infantry, 9, 15);
        phone.cursorTo(9, 15);
        phone.press(Phone.CONFIRM);
        phone.press(Phone.CONFIRM);
        phone.cursorTo(10, 15);
        phone.press(Phone.CONFIRM);
        phone.waitFrame(6, 3000);
        phone.press(Phone.DOWN);
        phone.press(Phone.CONFIRM);
        phone.assertFrame(1);
        assertEquals("captured", 2, village.state);
        // The village at 5,17 plus the captured one at 10,15 make two, and the cap becomes 10.
        assertEquals("two villages raise the cap", 10, phone.my("playerCap"));
        assertTrue(infantry.marked);

        // next turn's set-up: the same infantry on its own damaged HQ
        infantry.marked = false;
        // On its own building the infantry first gets frame 2's unit-or-building choice; the unit
        // menu's entry three DOWNs in repairs, raising the timer from 400 to 900.
        Cell hq = phone.buildingAt(2, 16);
        hq.timer = 400;
        phone.place(infantry, 2, 16);
        phone.cursorTo(2, 16);
        phone.press(Phone.CONFIRM);
        phone.assertFrame(2);
        phone.press(Phone.CONFIRM);
        phone.assertFrame(3);
        phone.press(Phone.DOWN, 3);
        phone.press(Phone.CONFIRM);
        phone.assertFrame(1);
        assertEquals("repaired by half", 900, hq.timer);
    }

    @Test
    public void waitEndsTheUnitsTurn() throws Exception
    {
        phone = Phone.start();
        phone.newGame();
        Unit sword = phone.unitAt("playerUnits", 4, 14);
        phone.cursorTo(4, 14);
        phone.press(Phone.CONFIRM);
        phone.press(Phone.CONFIRM);
        phone.cursorTo(5, 13);
        phone.press(Phone.CONFIRM);
        phone.waitFrame(6, 3000);
        // Three DOWNs in the after-move menu choose wait; the swordsman is marked, and confirming
        // on it again keeps the map on frame 1 each time.
        phone.press(Phone.DOWN, 3);
        phone.press(Phone.CONFIRM);
        phone.assertFrame(1);
        assertTrue(sword.marked);
        phone.press(Phone.CONFIRM);
        phone.assertFrame(1);
        phone.press(Phone.CONFIRM);
        phone.assertFrame(1);
    }

    @Test
    public void unitOnOwnBuildingChoosesUnitOrBuilding() throws Exception
    {
        phone = Phone.start();
        phone.newGame();
        // Standing on the factory, confirm offers frame 2: the first entry opens the unit menu on
        // frame 3, the second the building menu on frame 7, and BACK from either returns to frame
        // 1.
        phone.place(phone.unitAt("playerUnits", 3, 16), 4, 15);
        phone.cursorTo(4, 15);
        phone.press(Phone.CONFIRM);
        phone.assertFrame(2);
        phone.press(Phone.CONFIRM);
        phone.assertFrame(3);
        phone.press(Phone.BACK);
        phone.assertFrame(1);
        phone.press(Phone.CONFIRM);
        phone.assertFrame(2);
        phone.press(Phone.DOWN);
        phone.press(Phone.CONFIRM);
        phone.assertFrame(7);
        phone.press(Phone.BACK);
        phone.assertFrame(1);
    }
}
