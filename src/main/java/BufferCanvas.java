/*
 * Keeps an off-screen image of the size given at construction, which callers draw into through the
 * public graphics and directGraphics. flush repaints the canvas so paint copies that image to the
 * screen. Key events are folded into bit masks indexed by game action, and the raw code of the
 * last key is kept too; the game reads both once per frame through the take methods. Every key
 * press also calls unpause on the listener.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BufferCanvas extends FullCanvas
{
    private int heldKeys;
    private int pressedKeys;
    private int lastKey;
    private boolean keyDown;
    public Graphics graphics;
    public DirectGraphics directGraphics;
    private Image buffer;
    private GameCanvas listener;

    public BufferCanvas(int w, int h, GameCanvas l)
    {
        heldKeys = 0;
        pressedKeys = 0;
        lastKey = 0;
        buffer = Image.createImage(w, h);
        graphics = buffer.getGraphics();
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        listener = l;
    }

    public final void paint(Graphics g)
    {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public final void flush()
    {
        repaint();
        serviceRepaints();
    }

    public final void keyPressed(int key)
    {
        try
        {
            // The bit position is the game-action number, so an action of 1 sets bit 1 (value 2).
            // A code that getGameAction rejects clears both masks instead.
            heldKeys |= 1 << getGameAction(key);
            pressedKeys |= 1 << getGameAction(key);
        }
        catch(IllegalArgumentException e)
        {
            heldKeys = 0;
            pressedKeys = 0;
        }
        lastKey = key;
        keyDown = true;
        listener.unpause();
    }

    public final void keyReleased(int key)
    {
        try
        {
            pressedKeys &= ~(1 << getGameAction(key));
        }
        catch(IllegalArgumentException e)
        {
            pressedKeys = 0;
        }
        keyDown = false;
    }

    /**
     * Returns every key seen since the previous call, then reseeds with the keys still down, so a
     * press and release between two calls is still reported once.
     */
    public final int takeHeldKeys()
    {
        int keys = heldKeys;
        heldKeys = pressedKeys;
        return keys;
    }

    public final int takeLastKey()
    {
        int key = lastKey;
        // While the key is down the code is kept for repeated reads; after release it is returned
        // once more and then cleared.
        if(!keyDown)
            lastKey = 0;
        return key;
    }

    private void clearInput()
    {
        heldKeys = 0;
        pressedKeys = 0;
        lastKey = 0;
        keyDown = false;
    }

    public final void hideNotify()
    {
        clearInput();
    }

    public final void showNotify()
    {
        clearInput();
    }
}
