import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
    @Test
    public void probe() throws Exception
    {
        Phone phone = Phone.start();
        MenuScreen menu = (MenuScreen) phone.screen();
        assertEquals(4, menu.frame);
        phone.press(Phone.DOWN);
        System.out.println("frame " + menu.frame);
        MenuBox main = (MenuBox) Phone.get(menu, "mainMenu");
        System.out.println("sel " + main.getSelected());
        phone.press(Phone.DOWN);
        System.out.println("sel " + main.getSelected());
        phone.press(Phone.DOWN);
        System.out.println("sel " + main.getSelected());
    }
}
