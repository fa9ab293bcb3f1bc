/*
 * Drives mission 1 through the emulated phone's keys and checks what the shop, the spell, the
 * computer's turn, the won and lost missions and the saved game leave behind. Each test starts a
 * fresh phone with Phone.start, which wipes the emulator's stores, then calls newGame, and stop
 * tears the phone down afterwards, so no test depends on another's state. Set-ups move pieces with
 * place and rewrite private fields with Phone.set before pressing keys. Results are read back
 * through my, unitAt and buildingAt, which use reflection on the current screen's fields.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/**
 * The player's buildings, the computer's turn, the results and saving, in mission 1 (the player's
 * HQ at 2,16 and factory at 4,15 with a village at 5,17; the computer's HQ at 17,3).
 */
public class CampaignTest
{
    private Phone phone;

    /**
     * Runs after every test, failed ones included, so the next test's MIDlet runs alone; the null
     * check covers a test that failed before a phone was started.
     */
    @After
    public void stop() throws Exception
    {
        if (phone != null) phone.stop();
    }

    private Vector mine()
    {
        // Reads the live list each time, so its size reflects any unit bought since the last call.
        return (Vector) phone.my("playerUnits");
    }

    @Test
    public void shopBuysBesideTheFactoryAndRefusesWhatCannotBeHad() throws Exception
    {
        phone = Phone.start();
        phone.newGame();
        phone.cursorTo(4, 15);
        phone.press(Phone.CONFIRM);
        phone.assertFrame(7);
        phone.press(Phone.CONFIRM);
        phone.assertFrame(11);
        phone.press(Phone.DOWN);
        phone.press(Phone.CONFIRM);
        phone.assertFrame(7);
        // Three starting units plus the purchase make four, and gold falls from 1000 to 800, so
        // the unit one DOWN into the list costs 200.
        assertEquals(4, mine().size());
        assertEquals(800, phone.my("gold"));
        Unit bought = phone.unitAt("playerUnits", 5, 15);
        assertEquals(1, bought.moveType);
        assertTrue("it acts next turn", bought.marked);
        // The grid is indexed [column][row], and 2 marks the player's side.
        assertEquals("the board marks it as the player's", 2, ((byte[][]) phone.my("occupancy"))[5][15]);

        phone.press(Phone.CONFIRM);
        // Each refusal changes one condition at a time: 150 gold is under the 200 price, then a
        // cap of 4 equals the four units held, then every tile beside 4,15 is filled.
        Phone.set(phone.screen(), "gold", 150);
        phone.press(Phone.CONFIRM);
        assertEquals("no gold", 4, mine().size());
        Phone.set(phone.screen(), "gold", 1000);
        Phone.set(phone.screen(), "playerCap", 4);
        phone.press(Phone.CONFIRM);
        assertEquals("no room under the cap", 4, mine().size());
        Phone.set(phone.screen(), "playerCap", 8);
        // With the bought unit at 5,15 and the swordsman at 4,14, moving these two to 4,16 and
        // 3,15 fills all four tiles beside the factory.
        phone.place(phone.unitAt("playerUnits", 3, 16), 4, 16);
        phone.place(phone.unitAt("playerUnits", 2, 15), 3, 15);
        phone.press(Phone.CONFIRM);
        assertEquals("no free tile beside it", 4, mine().size());
        // A refused purchase leaves the list on frame 11 instead of returning to frame 7.
        phone.assertFrame(11);

        // With the cursor at 8 the top row is 5, so the cursor sits on the last of rows 5 to 8;
        // moving up to 3 drags the top along to 3.
        phone.press(Phone.DOWN, 8);
        assertEquals(8, phone.my("shopCursor"));
        assertEquals(5, phone.my("shopTop"));
        phone.press(Phone.UP, 5);
        assertEquals(3, phone.my("shopCursor"));
        assertEquals(3, phone.my("shopTop"));
        phone.press(Phone.BACK);
        phone.assertFrame(7);
        phone.press(Phone.BACK);
        phone.assertFrame(1);
    }

    @Test
    public void spellCostsTwoThousandAndTakesEightyPercent() throws Exception
    {
        phone = Phone.start();
        phone.newGame();
        Unit foe = phone.unitAt("computerUnits", 15, 5);
        // The enemy at 4,13, the swordsman at 4,14 and the factory at 4,15 form one column, so a
        // single cast at 4,14 shows the spell hitting all three, the player's own pieces included.
        phone.place(foe, 4, 13);
        Unit sword = phone.unitAt("playerUnits", 4, 14);
        Cell factory = phone.buildingAt(4, 15);
        phone.cursorTo(4, 15);
        phone.press(Phone.CONFIRM);
        phone.press(Phone.DOWN);
        phone.press(Phone.CONFIRM);
        phone.assertFrame(7);
        // With 1000 gold the confirm spent nothing and left frame 7 open; only at 2500 does the
        // same confirm reach frame 29, where the cursor picks the target.
        assertEquals("under 2000 gold there is no spell", 1000, phone.my("gold"));
        Phone.set(phone.screen(), "gold", 2500);
        phone.press(Phone.CONFIRM);
        phone.assertFrame(29);
        phone.cursorTo(4, 14);
        phone.press(Phone.CONFIRM);
        // 2500 less the 2000 price leaves 500, taken as soon as the target is chosen.
        assertEquals(500, phone.my("gold"));
        phone.waitFrame(31, 15000);
        assertEquals(5, ((Vector) phone.my("spellEffects")).size());
        // Taking eighty percent leaves both units at 6 hit points and the factory's timer at 100.
        assertEquals(6, foe.hp);
        assertEquals(6, sword.hp);
        assertEquals(100, factory.timer);
        phone.waitFrame(1, 4000);
    }

    @Test
    public void endTurnLetsTheComputerPlayThenPaysAndHeals() throws Exception
    {
        phone = Phone.start();
        phone.newGame();
        Unit sword = phone.unitAt("playerUnits", 4, 14);
        // The swordsman at 15,6 stands beside the computer's units as a target, the archer at 22
        // hp stands on the village at 5,17, the infantry at 3,16 is marked so its unmarking can be
        // seen, and the weakened computer infantry is placed at 14,2 to heal.
        phone.place(sword, 15, 6);
        Unit archer = phone.unitAt("playerUnits", 2, 15);
        phone.place(archer, 5, 17);
        archer.hp = 22;
        phone.unitAt("playerUnits", 3, 16).marked = true;
        Unit tired = phone.unitAt("computerUnits", 16, 3);
        phone.place(tired, 14, 2);
        tired.hp = 5;
        Vector theirs = (Vector) phone.my("computerUnits");
        int count = theirs.size();
        // Moving the computer's factory from 15,4 to 4,0 puts its free neighbour 5,0 on the map's
        // top row, where a recruit can be found by position.
        Cell factory = phone.buildingAt(15, 4);
        factory.column = 4;
        factory.row = 0;

        // 8,16 holds no unit, so confirming there opens frame 12, and a second confirm ends the
        // turn and shows frame 13.
        phone.cursorTo(8, 16);
        phone.press(Phone.CONFIRM);
        phone.assertFrame(12);
        phone.press(Phone.CONFIRM);
        phone.assertFrame(13);
        assertEquals("敌方回合", ((String[]) phone.my("messageText"))[0]);
        phone.waitFrame(18, 60000);
        assertEquals("我方回合", ((String[]) phone.my("messageText"))[0]);
        assertTrue("the computer attacked the swordsman beside it", sword.hp < 30);
        assertTrue("it recruited with its income", theirs.size() > count);
        assertTrue("beside its factory, moved to the map's top row", phone.unitAt("computerUnits", 5, 0).marked);
        assertEquals("its infantry healed on its village", 9, tired.hp);
        for (int i = 0; i < theirs.size(); i++)
            assertTrue(((Unit) theirs.elementAt(i)).marked);
        phone.waitFrame(1, 4000);
        assertEquals(2, phone.my("turnCount"));
        // Gold rises from 1000 to 1300: a base of 100 plus 200 for the one income building.
        assertEquals("100 + 200 for the one income building", 1300, phone.my("gold"));
        assertEquals("healed on its village up to its maximum", 24, archer.hp);
        assertFalse(phone.unitAt("playerUnits", 3, 16).marked);
        // At the start of turn 2 the map cursor stands on the first unit of the player's list.
        Mover mover = (Mover) phone.my("mover");
        Unit first = (Unit) ((Vector) phone.my("playerUnits")).firstElement();
        assertEquals(first.column, mover.tileX);
        assertEquals(first.row, mover.tileY);
    }

    @Test
    public void theComputersTurnEndsWhenEveryBuildingIsHeld() throws Exception
    {
        phone = Phone.start();
        phone.newGame();
        // Cutting the building list down to the two HQs and putting a unit on each leaves the
        // computer's infantry no free building to go for.
        Phone.set(phone.screen(), "buildings", new Cell[] { phone.buildingAt(17, 3), phone.buildingAt(2, 16) });
        phone.place(phone.unitAt("computerUnits", 17, 4), 17, 3);
        phone.place(phone.unitAt("playerUnits", 3, 16), 2, 16);
        phone.cursorTo(8, 16);
        phone.press(Phone.CONFIRM);
        phone.press(Phone.CONFIRM);
        phone.waitFrame(18, 60000);
        assertTrue("its infantry, with no building free, waited", phone.unitAt("computerUnits", 16, 3).marked);
    }

    @Test
    public void fallenHeadquartersWinLoseAndEndTheGame() throws Exception
    {
        phone = Phone.start();
        phone.newGame();
        // A timer of 0 on the computer's HQ at 17,3 ends the mission without any key: frame 27
        // shows the win message, then mission 2 starts.
        phone.buildingAt(17, 3).timer = 0;
        phone.waitFrame(27, 2000);
        assertEquals("恭喜过关", ((String[]) phone.my("messageText"))[0]);
        phone.waitForMission(2);

        phone.skipIntro();
        // Mission 2's player HQ is at 2,17; zeroing its timer loses the game and returns to the
        // menu screen.
        phone.buildingAt(2, 17).timer = 0;
        phone.waitFrame(27, 2000);
        assertEquals("游戏失败", ((String[]) phone.my("messageText"))[0]);
        phone.waitFor(new Phone.Check() { public boolean ok() { return phone.screen() instanceof MenuScreen; } }, 8000);

        // Setting progress to 5 and nextScene to 3 opens mission 6, where the computer's HQ at
        // 17,2 falling gives the final message, then the ending script on frame 32, which LEFT
        // closes.
        Phone.set(phone.game, "progress", 5);
        phone.game.nextScene = 3;
        phone.waitForMission(6);
        phone.skipIntro();
        phone.buildingAt(17, 2).timer = 0;
        phone.waitFrame(27, 2000);
        assertEquals("恭喜通关", ((String[]) phone.my("messageText"))[0]);
        phone.waitFrame(32, 8000);
        String[] ending = (String[]) phone.my("scriptLines");
        assertTrue(ending[0], ending[0].startsWith("魔王的总部"));
        phone.press(Phone.LEFT);
        phone.waitFor(new Phone.Check() { public boolean ok() { return phone.screen() instanceof MenuScreen; } }, 2000);
    }

    @Test
    public void saveKeepsTheMissionForContinueAfterARestart() throws Exception
    {
        phone = Phone.start();
        phone.newGame();
        // Winning mission 1 reaches mission 2, so the saved number differs from a new game's 1.
        phone.buildingAt(17, 3).timer = 0;
        phone.waitForMission(2);
        phone.skipIntro();
        phone.cursorTo(8, 16);
        phone.press(Phone.CONFIRM);
        phone.assertFrame(12);
        // From the empty-tile menu, DOWN then CONFIRM saves and returns to frame 1.
        phone.press(Phone.DOWN);
        phone.press(Phone.CONFIRM);
        phone.assertFrame(1);
        RecordStore store = RecordStore.openRecordStore("GameSave", false);
        // The first byte of record 1 in the GameSave store holds the mission number, 2.
        assertEquals(2, store.getRecord(1)[0]);
        store.closeRecordStore();

        phone.press(Phone.CONFIRM);
        phone.press(Phone.UP);
        phone.press(Phone.CONFIRM);
        phone.waitFor(new Phone.Check() { public boolean ok() { return phone.screen() instanceof MenuScreen; } }, 2000);
        phone.press(Phone.CONFIRM);
        MenuBox menu = (MenuBox) Phone.get(phone.screen(), "mainMenu");
        // A disabledIndex of -1 means the continue entry is enabled.
        assertEquals("continue is offered", -1, menu.disabledIndex);
        phone.stop();

        // launch(false) keeps the emulator's stores, so the save made before the restart is read
        // back; DOWN selects 继续游戏 (continue) and confirming loads mission 2.
        phone = Phone.restart(Phone.launch(false));
        phone.press(Phone.CONFIRM);
        menu = (MenuBox) Phone.get(phone.screen(), "mainMenu");
        assertEquals("continue is offered after a restart", -1, menu.disabledIndex);
        phone.press(Phone.DOWN);
        assertEquals("继续游戏", menu.getSelected());
        phone.press(Phone.CONFIRM);
        phone.waitForMission(2);
    }
}
