import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MainMIDlet in MicroEmulator's headless host, as the phone would, and presses its keys.
 * Game state is read through reflection, since the game keeps it in private fields.
 */
final class Phone
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, CONFIRM = -6, BACK = -7, STAR = 42, HASH = 35;

    final MIDlet midlet;
    final GameCanvas game;

    private Phone(MIDlet midlet)
    {
        this.midlet = midlet;
        this.game = (GameCanvas) get(midlet, "game");
    }

    /** Starts the MIDlet and waits until the three logo screens have given way to the start screen. */
    static Phone start() throws Exception
    {
        return restart(launch(true));
    }

    /**
     * Waits on a launched MIDlet, or one started again with its record stores kept, for the start
     * screen, then two frames more: showing the scene's canvas clears the keys, and a press made
     * before that is lost.
     */
    static Phone restart(final Phone phone) throws Exception
    {
        phone.waitFor(new Check() { public boolean ok() { return phone.screen() instanceof MenuScreen; } }, 15000);
        Thread.sleep(450);
        return phone;
    }

    /** Starts the MIDlet in the emulator, on a new phone or on one with its saves, and returns as soon as it runs. */
    static Phone launch(boolean newPhone) throws Exception
    {
        if (newPhone) wipe(new java.io.File(System.getProperty("user.home"), ".microemulator"));
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "MainMIDlet" });
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == before || !(MIDletBridge.getCurrentMIDlet() instanceof MainMIDlet))
        {
            if (System.currentTimeMillis() > end) throw new AssertionError("MainMIDlet did not start");
            Thread.sleep(50);
        }
        return new Phone(MIDletBridge.getCurrentMIDlet());
    }

    /** Ends the game's loop so that the next test's MIDlet runs alone. */
    void stop() throws Exception
    {
        game.requestExit();
        ((Thread) get(game, "frameThread")).join(5000);
    }

    /** From the start screen, 新游戏: waits for mission 1's intro, skips it, and returns the mission. */
    MissionCanvas newGame() throws Exception
    {
        press(CONFIRM);
        press(CONFIRM);
        return skipIntro();
    }

    MissionCanvas skipIntro() throws Exception
    {
        waitFor(new Check() { public boolean ok() { return screen() instanceof MissionCanvas && frame() == 26; } }, 5000);
        press(HASH);
        assertFrame(1);
        return (MissionCanvas) screen();
    }

    void assertFrame(int frame)
    {
        org.junit.Assert.assertEquals("frame", frame, frame());
    }

    /** Walks the map cursor with the arrow keys. */
    void cursorTo(int x, int y) throws Exception
    {
        Mover mover = (Mover) get(screen(), "mover");
        for (int i = 0; i < 60 && (mover.tileX != x || mover.tileY != y); i++)
            press(mover.tileX < x ? RIGHT : mover.tileX > x ? LEFT : mover.tileY < y ? DOWN : UP);
        org.junit.Assert.assertEquals("cursor x", x, mover.tileX);
        org.junit.Assert.assertEquals("cursor y", y, mover.tileY);
    }

    /** Calls one of the screen's own private methods, to put the board in order after a test moved a piece. */
    Object call(String name) throws Exception
    {
        java.lang.reflect.Method m = screen().getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(screen());
    }

    /** Puts a unit on another tile, as a set-up, and lets the mission rebuild its occupancy grid. */
    void place(Unit unit, int x, int y) throws Exception
    {
        unit.column = (byte) x;
        unit.row = (byte) y;
        call("rebuildOccupancy");
    }

    Unit unitAt(String list, int x, int y)
    {
        java.util.Vector units = (java.util.Vector) my(list);
        for (int i = 0; i < units.size(); i++)
        {
            Unit u = (Unit) units.elementAt(i);
            if (u.column == x && u.row == y) return u;
        }
        throw new AssertionError("no unit of " + list + " at " + x + "," + y);
    }

    Cell buildingAt(int x, int y)
    {
        Cell[] cells = (Cell[]) my("buildings");
        for (int i = 0; i < cells.length; i++)
            if (cells[i].column == x && cells[i].row == y) return cells[i];
        throw new AssertionError("no building at " + x + "," + y);
    }

    /** Waits for the mission to reach a frame, as long as the game needs to get there. */
    void waitFrame(final int frame, long millis) throws Exception
    {
        waitFor(new Check() { public boolean ok() { return frame() == frame; } }, millis);
    }

    /** Waits for a mission screen with this number, as a won mission or a continued game starts it. */
    void waitForMission(final int number) throws Exception
    {
        waitFor(new Check() { public boolean ok() { return screen() instanceof MissionCanvas
            && (Integer) my("missionNumber") == number; } }, 8000);
    }

    Object my(String name)
    {
        return get(screen(), name);
    }

    private static void wipe(java.io.File dir)
    {
        java.io.File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
        {
            wipe(files[i]);
            files[i].delete();
        }
    }

    interface Check { boolean ok() throws Exception; }

    void waitFor(Check check, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok())
        {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** One press and release, then two frames for the loop to read it and see the key gone. */
    void press(int code) throws Exception
    {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        Thread.sleep(450);
    }

    void press(int code, int times) throws Exception
    {
        for (int i = 0; i < times; i++) press(code);
    }

    Sprite screen()
    {
        return (Sprite) get(game, "screen");
    }

    int frame()
    {
        return screen().frame;
    }

    static Object get(Object target, String name)
    {
        try
        {
            Field f = field(target.getClass(), name);
            return f.get(target);
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value)
    {
        try
        {
            field(target.getClass(), name).set(target, value);
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class c, String name) throws NoSuchFieldException
    {
        for (; c != null; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException e)
            {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
