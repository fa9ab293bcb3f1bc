/*
 * Runs the title flow: a start screen, the main menu, a help submenu, and three text pages for
 * help topics, customer service and developer details. The frame field chooses the page that
 * handleInput and paint act on: 4 is the start screen, 1 the main menu, 2 the help menu, 3 help
 * text, 5 the service page and 6 the developer page. The menu boxes report choices back through
 * onMenuAction, which switches frame, loads help text or sets the parent's next scene. Two panel
 * sprites are drawn along the bottom of every page except the start screen.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends Sprite implements MenuListener
{
	private SpriteBank data;
	private MenuBox mainMenu;
	
	/**
	 * Gate in handleInput that decides whether the next nonzero key is passed on or swallowed.
	 */
	private boolean keyHeld;
	private short leftPanelId;
	private short leftPanelFrame;
	private Point leftPanelPos;
    private short rightPanelId;
	private short rightPanelFrame;
	private Point rightPanelPos;
	
	private MenuBox helpMenu;
    private String[] helpLines;
    private int textY;
    private int textOffset;
    private int charsPerLine;
    private int linesPerPage;
    private int lineHeight;
    /**
     * Counts pages, not lines, for the service page; devScroll works the same way for the
     * developer page.
     */
    private int aboutScroll = 0;
    private String[] aboutLines = {
    	"",
    	"* 掌上游戏盒 *",
    	"",
    	"更多精彩 请访问：",
    	"games.example",
    	"mobile.example",
    	"",
    	"客户服务电话：",
    	"000-12345678",
    	"客户服务Email：",
    	"support@help.example"
    };
    /**
     * Counts keys swallowed in a row. With repeatLimit at 0, the first swallowed key re-arms
     * keyHeld.
     */
    private int repeatCount = 0;
    private int repeatLimit = 0;
    private int devScroll = 0;
    private String[] devLines = {
    	"开发商：",
    	"星辰软件",
    	"网站：",
    	"www.devstudio.example"
    };
    public MenuScreen(GameCanvas p, SpriteBank d)
    {
        super(p);
        active = false;
        data = d;

        mainMenu = new MenuBox(d, GameCanvas.MENU_BOX_FRAMES, 29, 45, 13, 13, 19, 0xD5C5AF);
        mainMenu.addItem("新游戏");
		mainMenu.addItem("继续游戏");
        mainMenu.addItem("游戏帮助");
        mainMenu.addItem("退出");
        mainMenu.listener = this;
        mainMenu.visible = true;
        mainMenu.setSelected(0);
        
        // Both panels are looked up from sprite id 3, using frame ids 6 and 7. The right panel is
        // placed so that its right edge sits at x 166.
        leftPanelId = (short)d.indexOfId(3);
		leftPanelFrame = (short)d.findFrame(leftPanelId,6);
		leftPanelPos = new Point(10,191);
        rightPanelId = (short)d.indexOfId(3);
		// Both ids come from sprite 3, so looking the frame up in leftPanelId gives the same
		// result as rightPanelId.
		rightPanelFrame = (short)d.findFrame(leftPanelId,7);
		rightPanelPos = new Point(166-d.getFrameWidth(rightPanelId,rightPanelFrame),191);
		
		helpMenu = new MenuBox(d, GameCanvas.MENU_BOX_FRAMES, 29, 45, 13, 13, 19, 0xD5C5AF);
        helpMenu.addItem("游戏简介");
        helpMenu.addItem("操作说明");
        helpMenu.addItem("游戏指南");
        helpMenu.addItem("开发商");
        helpMenu.addItem("客户服务");
        helpMenu.listener = this;
        helpMenu.visible = true;
        helpMenu.setSelected(0);
        
        textY = 0;
        textOffset = 0;
        charsPerLine = 10;
        // The medium system font height sets both the line step and the page size; a 16-pixel font
        // gives 208/16 - 1 = 12 lines per page.
        lineHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight();
        linesPerPage = 208 / lineHeight - 1;
        
        // If the image fails to load, startImage stays null.
        try
        {
            startImage= Image.createImage("/gt_txt_40.png");

        }
        catch(IOException e){}
        
        // Starts on the start screen.
        frame = 4;
        parent.setKeyStatePeriod(1);
        parent.setKeyPressPeriod(1);
    	parent.paused = false;
    	
    	// disabledIndex 1 points at the continue item when the parent reports no save; -1 matches
    	// no item.
    	if(p.saved)
    		mainMenu.disabledIndex = -1;
    	else
    		mainMenu.disabledIndex = 1;
    }
    public Image startImage;
    
    public final void handleInput(int p, int key)
    {
    	//如果连续的按键事件，那么就慢些处理
    	if (key != 0) {
    		// A nonzero key passes only while keyHeld is set, which happens after a zero call or
    		// after one swallowed repeat. Three nonzero calls in a row, starting armed, let the
    		// first and third through. The soft keys -6 and -7 do not re-arm the gate, so a held
    		// soft key passes once and then waits for a zero call.
    		if (keyHeld) {
    			keyHeld = false;
    		} else {
    			if (key != -6 && key != -7) {
    				repeatCount++;
    				if (repeatCount > repeatLimit) {
    					repeatCount = 0;
    					keyHeld = true;
    				}
    			}
    			key = 0;
    		}
    	} else {
    		keyHeld = true;
    	}

        // key may be 0 here, and every page treats that as no input.
        switch(frame)
        {
            case 1:
					mainMenu.handleKey(key);
                break;
            case 2:
					helpMenu.handleKey(key);
                // The help box sees -7 first, and then the page returns to the main menu.
                if(key == -7)
                {
                	frame = 1;
                	return;
                }
                break;
            case 3:
            	if(parent.getGameAction(key) == Canvas.UP)
                {
                    // Scrolls a page at a time, and only when the next page has at least one line.
                    // With 12 lines per page and 30 lines, the offsets run 0, 12 and 24.
                    if(textOffset - linesPerPage >= 0)
                    {
                        textOffset -= linesPerPage;
                        return;
                    }
                }
                else if(parent.getGameAction(key) == Canvas.DOWN)
                {
                    if(textOffset + linesPerPage <= helpLines.length - 1)
                    {
                        textOffset += linesPerPage;
                        return;
                    }
                }
                else if(key == -7)
                {
                    frame = 2;
                    return;
                }
                break;
            case 4:
                // Any key that passed the gate leaves the start screen for the main menu.
                if(key != 0)
                {
                    frame = 1;
                    return;
                }
                break;
            case 5:
            	if(parent.getGameAction(key) == Canvas.UP)
                {
                    if(aboutScroll > 0)
                    {
                        aboutScroll--;
                        return;
                    }
                }
                else if(parent.getGameAction(key) == Canvas.DOWN)
                {
                    // The last page index is (lines - 1) / linesPerPage, so 11 lines at 12 per
                    // page allow only page 0.
                    if(aboutScroll < (aboutLines.length-1)/linesPerPage)
                    {
                        aboutScroll++;
                        return;
                    }
                }
                else if(key == -7)
                {
                    frame = 2;
                    return;
                }
                break;
            case 6:
            	if(parent.getGameAction(key) == Canvas.UP)
                {
                    if(devScroll > 0)
                    {
                        devScroll--;
                        return;
                    }
                }
                else if(parent.getGameAction(key) == Canvas.DOWN)
                {
                    if(devScroll < (devLines.length-1)/linesPerPage)
                    {
                        devScroll++;
                        return;
                    }
                }
                else if(key == -7)
                {
                    frame = 2;

                }
                break;
        }
    }
    
    public final void paint(Graphics g, DirectGraphics dg)
    {
        // Local copies, so painting does not move the stored scroll position.
        int o = textOffset;
        int y = textY;
        switch(frame)
        {
        case 1:
        	fillBackground(g, 0xffffff);
        	mainMenu.paint(data, dg, g);
        	break;
        case 2:
            fillBackground(g,0xffffff);
            helpMenu.paint(data, dg, g);
            break;
        case 3:
        	fillBackground(g, 0xffffff);
            g.setClip(0, 0, 176, 208);
            g.setColor(0x00000000);
            int line = 0;
            // Draws up to one page starting at textOffset and stops at the end of the text.
            while(line < linesPerPage && o <= helpLines.length - 1)
            {
            	g.drawString(helpLines[o], 0, y, Graphics.TOP | Graphics.LEFT);
                y += lineHeight;
                o++;
                line++;
            }
    		break;
        case 4:
            drawStartScreen(g);
        	break;
        case 5:
        	fillBackground(g, 0xffffff);
            g.setClip(0, 0, 176, 208);
            g.setColor(0x00000000);
            line = 0;
            while(line < linesPerPage && aboutScroll * linesPerPage + line < aboutLines.length)
            {
            	// The line index is the page number times the lines per page, plus the line on the
            	// page.
            	g.drawString(aboutLines[aboutScroll * linesPerPage + line], 0, y, Graphics.TOP | Graphics.LEFT);
                y += lineHeight;
                line++;
            }
        	break;
        case 6:// 显示开发商信息
        	fillBackground(g, 0xffffff);
            g.setClip(0, 0, 176, 208);
            g.setColor(0x00000000);
            line = 0;
            while(line < linesPerPage && devScroll * linesPerPage + line < devLines.length)
            {
            	g.drawString(devLines[devScroll * linesPerPage + line], 0, y, Graphics.TOP | Graphics.LEFT);
                y += lineHeight;
                line++;
            }
        	break;
        }
        if(frame != 4)drawPanels(dg, g);
    }
    /**
     * Clips to the full 176 by 208 area and fills it, wiping the previous page.
     */
    private static void fillBackground(Graphics g, int color)
    {
        g.setClip(0,0,176,208);
        g.setColor(color);
        g.fillRect(0,0,176,208);
    }
    private void drawPanels(DirectGraphics dg, Graphics g)
	{
		data.drawFrameDirect(leftPanelId, leftPanelFrame, g, leftPanelPos.x, leftPanelPos.y);
		data.drawFrameDirect(rightPanelId, rightPanelFrame, g, rightPanelPos.x, rightPanelPos.y);
		
	}
	

    private void drawStartScreen(Graphics g)
    {
        fillBackground(g, 0xffffff);
        data.drawSprite(4, 0, g, 50, 60);
        g.setClip(0,0,176,208);
        g.setColor(0xFFFE0E);
        g.drawString("开始", 88, 115, Graphics.TOP|Graphics.HCENTER);
    	g.drawImage(startImage, 88, 145, Graphics.TOP|Graphics.HCENTER);
    }
    
    /**
     * Branches on the item text, so an item renamed in the constructor must be renamed here too.
     */
    public final void onMenuAction(MenuBox menu)
    {
        String selected = menu.getSelected();
        if(menu == mainMenu)
        {
            if(selected.equals("新游戏"))
            {
                // Sets the scene the parent switches to; the continue item loads the save first
                // and picks 4 instead.
                parent.nextScene = 2;
            }
            else if(selected.equals("继续游戏"))
            {
                parent.loadSave();
                parent.nextScene = 4;
            }
            else if(selected.equals("游戏帮助"))
            {
               
                frame = 2;
            }
            else if(selected.equals("退出"))
            {
                parent.requestExit();
            }
        }
        else if(menu == helpMenu)
        {
            // If loading help text throws, the error is printed and the help menu stays up,
            // because frame changes only after a load succeeds.
            try
            {
                if(selected.equals("游戏简介"))
                {
                	loadHelpText("/HELP.txt",0);
                    textOffset = 0;
                    frame = 3;
                }
                else if(selected.equals("操作说明"))
                {
                	loadHelpText("/HELP.txt",1);
                    textOffset = 0;
                    frame = 3;
                }
                else if(selected.equals("游戏指南"))
                {
                	loadHelpText("/HELP.txt",2);
                    textOffset = 0;
                    frame = 3;
                }
                else if(selected.equals("开发商")){// 开发商信息显示
                	devScroll = 0;
                	frame = 6;
                }
                else if(selected.equals("客户服务")){// 客户服务信息显示
                	aboutScroll = 0;
                	frame = 5;
                }
            }
            catch(IOException ioe)
            {
                ioe.printStackTrace();
            }
        }
    }
    
    /**
     * Reads line number which (counting from 0) of the resource and cuts it into chunks of
     * charsPerLine characters. A 23-character line gives three chunks of 10, 10 and 3.
     */
    private void loadHelpText(String fileName, int which) throws IOException
    {
        InputStream is;
        if((is = getClass().getResourceAsStream(fileName)) == null)throw new IOException("file not found:" + fileName);
        DataReader rd = new DataReader(is);
        // One help topic per line, so earlier topics are read and dropped.
        for(int i = 0; i < which; i++) rd.readTextLine();

        String text = rd.readTextLine();
        rd.close();
        int lines = 0;
        // Ceiling division; an empty line gives zero chunks and therefore an empty page.
        if(text.length() % charsPerLine == 0)
            lines = text.length() / charsPerLine;
        else
            lines = text.length() / charsPerLine + 1;
        helpLines = new String[lines];
        int start = 0;
        int end = charsPerLine;
        if(end > text.length())
            end = text.length();
        for(int i = 0; i < lines; i++)
        {
            helpLines[i] = text.substring(start, end);
            start += charsPerLine;
            end += charsPerLine;
            // Clamps the last chunk so that substring stays in range.
            if(end > text.length())end = text.length();
        }
    }
}
