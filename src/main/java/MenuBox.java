/*
 * Draws a tiled frame box with a background fill, a vertical list of text items and an animated
 * cursor, and moves the selection on key codes while stepping over one disabled item. Frame pairs
 * are converted to sprite-bank indices once in the constructor, and paint relies on that converted
 * form. Key code -6 hands the box to its listener.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MenuBox
{
  public boolean visible;
  private int[][] frames;
  public int x;
  public int y;
  private int columns;
  private int rows;
  private int tileWidth;
  private int tileHeight;
  private Animation cursor;
  private Vector items;
  public MenuListener listener;
  private int selected;
  public int textOffsetX;
  public int textOffsetY;
  public int lineHeight;
  public int backgroundColor;
  public int disabledColor = 9342864;
  public int disabledIndex = -1;

  public MenuBox(SpriteBank spriteBank, int[][] frames, int x, int y, int columns, int rows, int cursorId, int backgroundColor)
  {
    this.visible = true;
    this.frames = frames;
    // turn sprite ids and frame ids into indices of the sprite bank
    for (int i = 0; i < this.frames.length; i++)
    {
      // The array passed in is rewritten in place, so it must hold raw ids on entry.
      this.frames[i][0] = spriteBank.indexOfId(this.frames[i][0]);
      this.frames[i][1] = spriteBank.findFrame(this.frames[i][0], this.frames[i][1]);
    }
    this.x = x;
    this.y = y;
    this.columns = columns;
    this.rows = rows;
    // Edge tiles set the grid step: width from the top edge frame and height from the left edge
    // frame.
    this.tileWidth = spriteBank.getFrameWidth(frames[4][0], frames[4][1]);
    this.tileHeight = spriteBank.getFrameHeight(frames[5][0], frames[5][1]);
    this.cursor = new Animation(cursorId, spriteBank);
    // -1 means there are no items yet; addItem sets it to 0.
    this.selected = -1;
    this.textOffsetX = 5;
    this.textOffsetY = 5;
    this.lineHeight = 12;
    this.items = new Vector();
    this.backgroundColor = backgroundColor;
  }

  public final void handleKey(int keyCode)
  {
    // Keys are ignored while there are no items or the box is hidden.
    if ((this.selected == -1) || (!this.visible))
      return;
    this.cursor.advance();
    if (keyCode == -6)
    {
      this.listener.onMenuAction(this);
    }
    else if (keyCode == -1)
    {
      // Moving up steps over the disabled item and wraps to the last one; with three items and
      // item 1 disabled, up from 0 gives -1 and wraps to 2, and up from 2 lands on 1 and skips to
      // 0.
      this.selected -= 1;
      if (this.selected == this.disabledIndex)
        this.selected -= 1;
      if (this.selected < 0)
      {
        this.selected = (this.items.size() - 1);
        if (this.selected == this.disabledIndex)
          this.selected -= 1;
        return;
      }
    }
    else
    {
      if (keyCode == -2)
      {
        // Moving down also steps over the disabled item and wraps to item 0, or to item 1 when
        // item 0 is disabled; with item 1 disabled, down from 0 gives 2.
        this.selected += 1;
        if (this.selected == this.disabledIndex)
          this.selected += 1;
        if (this.selected > this.items.size() - 1)
          this.selected = (this.disabledIndex == 0) ? 1 : 0;
        return;
      }
    }
  }

  public final void paint(SpriteBank spriteBank, DirectGraphics directGraphics, Graphics graphics)
  {
    if (!this.visible)
      return;
    graphics.setClip(0, 0, 176, 208);
    graphics.setColor(this.backgroundColor);
    // The fill covers the tile grid plus 16 pixels, room for the 8-pixel border on each side that
    // the edge offsets below assume.
    graphics.fillRect(this.x, this.y, 16 + this.columns * this.tileWidth, 16 + this.rows * this.tileHeight);
    // top edge
    int drawX = this.x;
    int drawY = this.y;
    spriteBank.drawFrame(this.frames[0][0], this.frames[0][1], graphics, drawX, drawY);
    for (int i = 0; i < this.columns; i++)
    {
      drawX += this.tileWidth;
      spriteBank.drawFrame(this.frames[4][0], this.frames[4][1], graphics, drawX, drawY);
    }
    drawX += this.tileWidth;
    spriteBank.drawFrameDirect(this.frames[1][0], this.frames[1][1], graphics, drawX, drawY);
    // bottom edge
    drawX = this.x;
    drawY = this.y + 8 + this.rows * this.tileHeight;
    spriteBank.drawFrame(this.frames[2][0], this.frames[2][1], graphics, drawX, drawY);
    for (int i = 0; i < this.columns; i++)
    {
      drawX += this.tileWidth;
      spriteBank.drawFrame(this.frames[6][0], this.frames[6][1], graphics, drawX, drawY);
    }
    drawX += this.tileWidth;
    spriteBank.drawFrameDirect(this.frames[3][0], this.frames[3][1], graphics, drawX, drawY);
    // left edge
    drawX = this.x;
    drawY = this.y + 8;
    for (int i = 0; i < this.rows; i++)
    {
      spriteBank.drawFrame(this.frames[5][0], this.frames[5][1], graphics, drawX, drawY);
      drawY += this.tileHeight;
    }
    // right edge
    drawX = this.x + 8 + this.columns * this.tileWidth;
    drawY = this.y + 8;
    for (int i = 0; i < this.rows; i++)
    {
      spriteBank.drawFrameDirect(this.frames[7][0], this.frames[7][1], graphics, drawX, drawY);
      drawY += this.tileHeight;
    }
    graphics.setClip(0, 0, 176, 208);
    graphics.setColor(0);
    // Line height is recomputed from the current font on every paint, replacing any value set from
    // outside.
    this.lineHeight = (graphics.getFont().getHeight() + 1);
    drawX = this.x + 8 + this.textOffsetX;
    drawY = this.y + 8 + this.textOffsetY;
    for (int i = 0; i < this.items.size(); i++)
    {
      if (i == this.disabledIndex)
        graphics.setColor(this.disabledColor);
      else
        graphics.setColor(0);
      graphics.drawString((String)this.items.elementAt(i), drawX, drawY, Graphics.TOP | Graphics.LEFT);
      drawY += this.lineHeight;
    }
    if (this.selected == -1)
      return;
    // The cursor is drawn at the box's left edge on the selected item's text line.
    drawY = this.y + 8 + this.textOffsetY;
    drawY += this.lineHeight * this.selected;
    this.cursor.paint(spriteBank, directGraphics, graphics, this.x, drawY, 0);
  }

  public final void addItem(String item)
  {
    // Every added item resets the selection to the first item.
    this.selected = 0;
    this.items.addElement(item);
  }

  public final String getSelected()
  {
    if ((this.selected >= 0) && (this.selected <= this.items.size() - 1))
      return (String)this.items.elementAt(this.selected);
    // An empty string stands for no valid selection.
    return "";
  }

  public final int setSelected(int index)
  {
    // Out-of-range indices are clamped, so with three items 5 becomes 2 and -3 becomes 0; the
    // disabled item is not skipped here.
    if (this.selected == -1)
      return -1;
    this.selected = index;
    if (index < 0)
      this.selected = 0;
    if (index > this.items.size() - 1)
      this.selected = (this.items.size() - 1);
    return this.selected;
  }
}
