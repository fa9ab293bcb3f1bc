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
        final Phone phone = launch();
        phone.waitFor(new Check() { public boolean ok() { return phone.screen() instanceof MenuScreen; } }, 15000);
        return phone;
    }

    /** Starts the MIDlet in the emulator and returns as soon as it runs. */
    static Phone launch() throws Exception
    {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "MainMIDlet" });
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == before || !(MIDletBridge.getCurrentMIDlet() instanceof MainMIDlet))
        {
            if (System.currentTimeMillis() > end) throw new AssertionError("MainMIDlet did not start");
            Thread.sleep(50);
        }
        return new Phone(MIDletBridge.getCurrentMIDlet());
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
