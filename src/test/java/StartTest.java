/*
 * Drives the game MIDlet in the emulator through the Phone helper. One test waits for the logo
 * canvas, checks the loaded logo images, restarts onto the start screen, opens the main menu with
 * the star key and walks its selection both ways. The other chooses exit and waits for the MIDlet
 * to end.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start: logo screens, the start screen, the main menu and its exit. */
public class StartTest
{
    private Phone phone;

    @After
    public void stop() throws Exception
    {
        // Stops only a MIDlet that is still current, since the exit test has already ended its
        // own.
        if (phone != null && MIDletBridge.getCurrentMIDlet() == phone.midlet) phone.stop();
    }

    @Test
    public void logosThenStartScreenThenMainMenuWithContinueSkipped() throws Exception
    {
        final Phone phone = this.phone = Phone.launch(true);
        phone.waitFor(new Phone.Check() { public boolean ok() {
            return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() == phone.game.bufferCanvas; } }, 2000);
        Image[] logos = (Image[]) Phone.get(phone.game, "logoImages");
        assertEquals(1, Phone.get(phone.game, "logoState"));
        for (int i = 0; i < 4; i++)
            assertNotNull("logo" + i, logos[i]);
        Phone.restart(phone);

        MenuScreen menu = (MenuScreen) phone.screen();
        assertEquals("start screen", 4, menu.frame);
        assertNotNull(menu.startImage);
        phone.press(Phone.STAR);
        assertEquals("main menu", 1, menu.frame);
        MenuBox main = (MenuBox) Phone.get(menu, "mainMenu");
        // Entry 1 is disabled, so DOWN from the first entry lands on index 2.
        assertEquals("no save: continue is greyed", 1, main.disabledIndex);
        assertEquals("新游戏", main.getSelected());
        phone.press(Phone.DOWN);
        assertEquals("游戏帮助", main.getSelected());
        phone.press(Phone.DOWN);
        assertEquals("退出", main.getSelected());
        // Both directions wrap around the ends of the menu.
        phone.press(Phone.DOWN);
        assertEquals("新游戏", main.getSelected());
        phone.press(Phone.UP);
        assertEquals("退出", main.getSelected());
        phone.press(Phone.UP);
        assertEquals("游戏帮助", main.getSelected());
        phone.press(Phone.UP);
        assertEquals("新游戏", main.getSelected());
    }

    @Test
    public void exitEndsTheMidlet() throws Exception
    {
        final Phone phone = this.phone = Phone.start();
        phone.press(Phone.CONFIRM);
        // UP from the first entry wraps to the last one, the exit, which CONFIRM then chooses.
        phone.press(Phone.UP);
        phone.press(Phone.CONFIRM);
        phone.waitFor(new Phone.Check() { public boolean ok() { return MIDletBridge.getCurrentMIDlet() != phone.midlet; } }, 5000);
        // The frame loop thread must have ended too, not just the current MIDlet.
        assertFalse(((Thread) Phone.get(phone.game, "frameThread")).isAlive());
    }
}
