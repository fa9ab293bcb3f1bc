/*
 * Walks the start screen's help menu with the keys and checks which frame each of its five entries
 * opens, how the three texts page, and that BACK returns from each, reading the menu screen's
 * private fields through Phone.get.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** 游戏帮助: the help menu, its three paged texts and its two pages of lines. */
public class HelpTest
{
    private Phone phone;

    @After
    public void stop() throws Exception
    {
        if (phone != null) phone.stop();
    }

    @Test
    public void helpTextsPageAndEveryPageLeadsBack() throws Exception
    {
        phone = Phone.start();
        MenuScreen menu = (MenuScreen) phone.screen();
        phone.press(Phone.CONFIRM);
        phone.press(Phone.DOWN);
        phone.press(Phone.CONFIRM);
        assertEquals("help menu", 2, menu.frame);
        // The page size is read from the game, so the paging checks hold for whatever linesPerPage
        // is.
        int perPage = (Integer) Phone.get(menu, "linesPerPage");
        String[] starts = { "王国的边境", "方向键移动", "单位共有九种" };
        // Each text has more lines than one page, starts with its expected words across its first
        // two 10-character lines, pages down by exactly perPage and back to 0, and BACK returns to
        // frame 2, where DOWN moves on to the next entry.
        for (int entry = 0; entry < 3; entry++)
        {
            phone.press(Phone.CONFIRM);
            assertEquals("text page", 3, menu.frame);
            String[] lines = (String[]) Phone.get(menu, "helpLines");
            assertTrue("longer than a page", lines.length > perPage);
            assertTrue(lines[0], (lines[0] + lines[1]).startsWith(starts[entry]));
            assertEquals(10, lines[0].length());
            phone.press(Phone.DOWN);
            assertEquals(perPage, Phone.get(menu, "textOffset"));
            phone.press(Phone.UP);
            assertEquals(0, Phone.get(menu, "textOffset"));
            phone.press(Phone.BACK);
            assertEquals(2, menu.frame);
            phone.press(Phone.DOWN);
        }
        // The fourth entry opens frame 6 and the fifth frame 5, and two BACKs from there reach the
        // main menu.
        phone.press(Phone.CONFIRM);
        assertEquals("developer lines", 6, menu.frame);
        phone.press(Phone.BACK);
        assertEquals(2, menu.frame);
        phone.press(Phone.DOWN);
        phone.press(Phone.CONFIRM);
        assertEquals("customer service lines", 5, menu.frame);
        phone.press(Phone.BACK);
        assertEquals(2, menu.frame);
        phone.press(Phone.BACK);
        assertEquals("main menu", 1, menu.frame);
    }
}
