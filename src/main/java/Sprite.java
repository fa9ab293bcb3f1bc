/*
 * Abstract base for on-screen elements owned by a GameCanvas: each starts inactive at frame 0, and
 * subclasses supply input handling and painting.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite {
   public GameCanvas parent;
   public int frame;
   public boolean active;

   public Sprite(GameCanvas parent) {
      this.parent = parent;
      this.frame = 0;
      this.active = false;
   }

   public abstract void handleInput(int code, int state);

   public abstract void paint(Graphics graphics, DirectGraphics directGraphics);
}
