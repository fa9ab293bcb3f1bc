/*
 * Runs the game loop on its own thread at about one frame per 200 ms: a three-stage logo first,
 * then the current scene screen, with key input read from the buffer canvas and the frame flushed
 * after painting. Setting nextScene requests a scene change, which the loop applies at the start
 * of the next scene frame by building a menu or mission screen. The constructor loads the shared
 * resources and saved progress and queues the menu, but the menu is only built once the logo
 * sequence ends; startThread must be called to begin the loop.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas
  implements Runnable
{
  private MainMIDlet midlet;
  public Display display;
  private Thread frameThread;
  private Sprite screen;
  public int nextScene;
  private boolean running;
  public boolean paused;
  public BufferCanvas bufferCanvas;
  private Graphics graphics;
  private DirectGraphics directGraphics;
  private int keyStatePeriod;
  private int keyPressPeriod;
  private int keyStateCounter;
  private int keyPressCounter;
  private int keyState;
  private int keyPress;
  private int resumeStatePeriod;
  private int resumePressPeriod;
  private SpriteBank spriteBank;
  private FloorData floorData;
  private MapData mapData;
  private TileGrid tileGrid;
  private ByteGrid byteGrid;
  private int progress;
  private int logoState;
  private int logoTicks;
  private Image[] logoImages;
  private int frameTime = 0;
  private boolean exitRequested = false;

  public boolean saved = false;

  /**
   * Eight {sprite id, frame id} pairs in the order MenuBox's constructor reads them: four corners,
   * then the top, left, bottom and right edge tiles.
   */
  public static final int[][] MENU_BOX_FRAMES = { { 3, 13 }, 
    { 3, 19 }, { 3, 14 }, { 3, 18 }, { 3, 16 }, { 3, 15 }, { 3, 17 }, 
    { 3, 20 } };

  public GameCanvas(MainMIDlet midlet, Display display)
  {
    this.midlet = midlet;
    this.display = display;
    this.frameThread = null;
    this.screen = null;
    this.nextScene = 0;
    this.running = true;
    this.paused = false;
    // All drawing goes through this 176 by 208 buffer canvas, whose graphics objects are cached
    // here for the loop.
    this.bufferCanvas = new BufferCanvas(176, 208, this);
    this.graphics = this.bufferCanvas.graphics;
    this.directGraphics = this.bufferCanvas.directGraphics;
    this.keyStatePeriod = 0;
    this.keyPressPeriod = 0;
    this.keyStateCounter = 0;
    this.keyPressCounter = 0;
    this.keyState = 0;
    this.keyPress = 0;
    this.progress = 0;
    // A failed logo load is ignored, so the array may hold null entries.
    try
    {
      this.logoImages = new Image[4];
      this.logoImages[0] = Image.createImage("/logo0.png");
      this.logoImages[1] = Image.createImage("/logo1.png");
      this.logoImages[2] = Image.createImage("/logo2.png");
      this.logoImages[3] = Image.createImage("/logo3.png");
    }
    catch (IOException e)
    {
    }
    this.logoState = 1;
    initGame();
  }

  public final void run()
  {
    while (this.running)
    {
      long start = System.currentTimeMillis();
      pollInput();
      if (this.logoState != 0)
      {
        updateLogo();
        if (this.logoState != 0)
        {
          paintLogo(this.graphics);
          this.bufferCanvas.flush();
        }
      }
      else
      {
        if (this.nextScene != 0)
          applyPendingScene();
        // The screen is only updated and painted while its active flag is false.
        if (!this.screen.active)
        {
          if (!this.paused)
          {
            this.screen.handleInput(this.keyState, this.keyPress);
            this.screen.paint(this.graphics, this.directGraphics);
          }
          else
          {
            // While paused, input only serves to resume; the screen is still painted beneath the
            // pause text.
            checkResume(this.keyPress);
            this.screen.paint(this.graphics, this.directGraphics);
            paintPause();
          }
          this.bufferCanvas.flush();
        }
      }
      // keep each frame at roughly 200 ms
      this.frameTime = (int)(System.currentTimeMillis() - start);
      // Elapsed time is clamped to at least 1 ms, then the loop sleeps out the rest of 200 ms plus
      // one; a 50 ms frame sleeps 151 ms, and a frame of 200 ms or more does not sleep.
      if (this.frameTime < 1)
        this.frameTime = 1;
      if (this.frameTime < 200)
        try
        {
          Thread.sleep(200 - this.frameTime + 1);
        }
        catch (InterruptedException e)
        {
          e.printStackTrace();
        }
    }
    if ((!this.running) && (this.exitRequested))
      this.midlet.notifyDestroyed();
  }

  public final void startThread()
  {
    // A new thread is started only if none exists or the previous one has finished, so repeated
    // calls never run two loops.
    if (this.frameThread == null)
    {
      this.frameThread = new Thread(this);
      this.frameThread.start();
    }
    else if (!this.frameThread.isAlive())
    {
      this.frameThread = new Thread(this);
      this.frameThread.start();
    }
  }

  public final void setKeyStatePeriod(int millis)
  {
    // The converted period is also kept as the value resume() restores.
    this.keyStatePeriod = this.resumeStatePeriod = toFrames(millis);
  }

  public final void setKeyPressPeriod(int millis)
  {
    this.keyPressPeriod = this.resumePressPeriod = toFrames(millis);
  }

  private boolean applyPendingScene()
  {
    boolean changed = false;
    // The old screen is dropped and a collection requested so it can be reclaimed before the new
    // screen is allocated.
    this.screen = null;
    System.gc();
    Thread.yield();
    switch (this.nextScene)
    {
    // Scene 1 is the menu, which needs the image of sprite id 4; the mission scenes release that
    // image again.
    case 1:
      this.spriteBank.loadImage(4);
      this.screen = new MenuScreen(this, this.spriteBank);
      this.display.setCurrent(this.bufferCanvas);
      changed = true;
      break;
    // Scene 2 starts over at progress 1, scene 3 advances progress capped at 6, and scene 4
    // rebuilds the mission at the current progress.
    case 2:
      this.spriteBank.unloadImage(4);
      this.progress = 1;
      this.screen = new MissionCanvas(this, this.spriteBank, this.floorData, this.byteGrid, this.mapData, this.tileGrid, this.progress);
      this.display.setCurrent(this.bufferCanvas);
      changed = true;
      break;
    case 3:
      this.spriteBank.unloadImage(4);
      this.progress += 1;
      if (this.progress >= 6)
        this.progress = 6;
      this.screen = new MissionCanvas(this, this.spriteBank, this.floorData, this.byteGrid, this.mapData, this.tileGrid, this.progress);
      this.display.setCurrent(this.bufferCanvas);
      changed = true;
      break;
    case 4:
      this.spriteBank.unloadImage(4);
      this.screen = new MissionCanvas(this, this.spriteBank, this.floorData, this.byteGrid, this.mapData, this.tileGrid, this.progress);
      this.display.setCurrent(this.bufferCanvas);
      changed = true;
      break;
    default:
      break;
    }
    // The request is cleared even for an unknown scene number, which leaves no screen.
    this.nextScene = 0;
    return changed;
  }

  private void updateLogo()
  {
    // Each logo state moves on once its tick counter passes 10, that is on its eleventh update;
    // after state 3 the images are released and the loop switches to scenes.
    switch (this.logoState)
    {
    case 1:
      this.logoTicks += 1;
      if (this.logoTicks > 10)
      {
        this.logoTicks = 0;
        this.logoState = 2;
      }
      break;
    case 2:
      this.logoTicks += 1;
      if (this.logoTicks > 10)
      {
        this.logoTicks = 0;
        this.logoState = 3;
      }
      break;
    case 3:
      this.logoTicks += 1;
      if (this.logoTicks > 10)
      {
        this.logoTicks = 0;
        this.logoImages = null;
        this.logoState = 0;
      }
      break;
    default:
      break;
    }
  }

  private void paintLogo(Graphics g)
  {
    // The screen is cleared to white and logos are centred at (88, 104), the middle of the 176 by
    // 208 buffer.
    g.setClip(0, 0, 176, 208);
    g.setColor(16777215);
    g.fillRect(0, 0, 176, 208);
    switch (this.logoState)
    {
    case 1:
      g.drawImage(this.logoImages[0], 88, 104, Graphics.HCENTER | Graphics.VCENTER);
      break;
    case 2:
      g.drawImage(this.logoImages[3], 5, 5, Graphics.TOP | Graphics.LEFT);
      g.drawImage(this.logoImages[1], 88, 104, Graphics.HCENTER | Graphics.VCENTER);
      break;
    case 3:
      g.drawImage(this.logoImages[2], 88, 104, Graphics.HCENTER | Graphics.VCENTER);
    }
  }

  private void checkResume(int key)
  {
    if (key != 0)
      resume();
  }

  private void paintPause()
  {
    this.graphics.setClip(0, 0, 128, 128);
    this.graphics.setColor(16716287);
    this.graphics.drawString("pause. press any key to continue", 0, 104, Graphics.TOP | Graphics.LEFT);
  }

  private void resume()
  {
    this.keyStatePeriod = this.resumeStatePeriod;
    this.keyPressPeriod = this.resumePressPeriod;
    this.paused = false;
  }

  private void pollInput()
  {
    // Each kind of input is read only when its counter reaches its period and is reported as 0 on
    // the frames between, so a period of 0 or 1 reads every frame and a period of 3 reads every
    // third.
    this.keyStateCounter += 1;
    if (this.keyStateCounter >= this.keyStatePeriod)
    {
      this.keyStateCounter = 0;
      this.keyState = this.bufferCanvas.takeHeldKeys();
    }
    else
    {
      this.keyState = 0;
    }
    this.keyPressCounter += 1;
    if (this.keyPressCounter >= this.keyPressPeriod)
    {
      this.keyPressCounter = 0;
      this.keyPress = this.bufferCanvas.takeLastKey();
    }
    else
    {
      this.keyPress = 0;
    }
  }

  private void initGame()
  {
    loadResources();
    this.nextScene = 1;
  }

  public final void unpause()
  {
    if (this.paused)
      resume();
  }

  public final int getGameAction(int keyCode)
  {
    int action = 0;
    try
    {
      if (this.bufferCanvas != null)
        action = this.bufferCanvas.getGameAction(keyCode);
      // The -6 and -7 key codes are never reported as game actions.
      if ((keyCode == -6) || (keyCode == -7))
        action = 0;
    }
    catch (IllegalArgumentException e)
    {
      // An IllegalArgumentException from the lookup also yields 0.
      action = 0;
    }
    return action;
  }

  public final void requestExit()
  {
    // The loop ends after its current frame, and run then calls notifyDestroyed.
    this.running = false;
    this.exitRequested = true;
  }

  private static int toFrames(int millis)
  {
    // Integer division, so 450 ms becomes 2 frames and anything under 200 ms becomes 0.
    return millis / 200;
  }

  private void loadResources()
  {
    // The sprite map must load first, since images, sequences and glyph tables are resolved
    // through its ids and frames.
    this.spriteBank = new SpriteBank();
    this.spriteBank.loadMap("/slgmap.bid", true);
    this.spriteBank.loadAllImages();
    this.spriteBank.loadSequences("/smt.smt");
    this.spriteBank.loadGlyphTables();
    this.floorData = new FloorData();
    this.floorData.loadFloors("/Floor_data.fld");
    this.byteGrid = new ByteGrid();
    this.byteGrid.load("fldAtTable.ini");
    this.mapData = new MapData();
    this.mapData.load("/unit_info.unt");
    this.tileGrid = new TileGrid();
    this.tileGrid.load("/AtTable.ini");
    loadSave();
  }

  public final void loadSave()
  {
    RecordStore store = null;
    // The default byte 1 gives progress 1 when no record exists or reading fails.
    byte[] data = new byte[] { 1 };
    try
    {
      store = RecordStore.openRecordStore("GameSave", true);
      int count = store.getNumRecords();
      if (count >= 1)
      {
        data = store.getRecord(1);
        this.saved = true;
      }
      store.closeRecordStore();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    this.progress = data[0];
  }

  public final void saveGame()
  {
    this.saved = true;
    RecordStore store = null;
    // Progress is stored as a single byte in record 1, added on the first save and overwritten
    // afterwards.
    byte[] data = new byte[] { (byte)this.progress };
    try
    {
      store = RecordStore.openRecordStore("GameSave", true);
      int count = store.getNumRecords();
      if (count < 1)
        store.addRecord(data, 0, data.length);
      else
        store.setRecord(1, data, 0, data.length);
      store.closeRecordStore();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
