/*
 * Holds sprite data loaded from resources: a map of sprite ids to image paths, each sprite's table
 * of frames, the images themselves, animation sequences, and glyph lookups for drawing text. Most
 * methods work on array indices found by linear search of the id list, so loadMap must run before
 * any other loader or lookup. Drawing a frame clips to the frame's size and shifts the whole image
 * so only that frame's region shows.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteBank
{
  /**
   * ids, imagePaths, images and frames are parallel arrays indexed by a sprite's position in the
   * map.
   */
  private short[] ids;
  private String[] imagePaths;
  private Image[] images;
  /**
   * Per sprite, a list of frames, each {frame id, source x, source y, width, height}.
   */
  private short[][][] frames;
  /**
   * Per sequence, a list of steps, each {sprite index, frame index, and three values read by
   * readByte}.
   */
  private short[][][] sequences;
  /**
   * Per sequence, {id, and two values read by readOctet}; its index matches sequences.
   */
  private short[][] sequenceInfo;
  private byte[][][] letterGlyphs;
  private byte[][] symbolGlyphs;

  public final void loadGlyphTables()
  {
    // two fonts of 26 letters and 10 digits each, followed by four symbols
    int offset = 0;
    this.letterGlyphs = new byte[2][][];
    for (int k = 0; k < 2; k++)
    {
      this.letterGlyphs[k] = new byte[36][];
      for (int i = 0; i < 36; i++)
      {
        this.letterGlyphs[k][i] = new byte[2];
        // All glyphs live in sprite id 0; font k uses frame ids 36k to 36k+35, so font 1's letter
        // a is frame id 36.
        this.letterGlyphs[k][i][0] = ((byte)indexOfId(0));
        this.letterGlyphs[k][i][1] = ((byte)findFrame(this.letterGlyphs[k][i][0], offset + i));
      }
      offset += 36;
    }
    // The four symbols follow both fonts, at frame ids 72 to 75.
    this.symbolGlyphs = new byte[4][];
    for (int k = 0; k < 4; k++)
    {
      this.symbolGlyphs[k] = new byte[2];
      this.symbolGlyphs[k][0] = ((byte)indexOfId(0));
      this.symbolGlyphs[k][1] = ((byte)findFrame(this.symbolGlyphs[k][0], offset + k));
    }
  }

  public final boolean loadMap(String path, boolean withFrames)
  {
    InputStream input;
    if ((input = getClass().getResourceAsStream(path)) == null)
      return false;
    DataReader countReader = new DataReader(input);
    DataInputStream countStream = countReader;
    // The resource is read once for its line count, then reopened to parse; a count of 0 or less
    // fails.
    int count = countReader.countNewlines();
    DataReader reader;
    try
    {
      if (count <= 0)
      {
        countStream.close();
        return false;
      }
      countStream.close();
      reader = new DataReader(getClass().getResourceAsStream(path));
    }
    catch (IOException e)
    {
      return false;
    }
    this.ids = new short[count];
    this.imagePaths = new String[count];
    this.images = new Image[count];
    this.frames = new short[count][][];
    String[] parts = new String[2];
    int i = 0;
    try
    {
      String line;
      // each line is "id, image path"
      while (((line = reader.readTextLine()) != null) && (!line.equals("")))
      {
        int comma = line.indexOf(',');
        parts[0] = line.substring(0, comma).trim();
        parts[1] = line.substring(comma + 1).trim();
        this.ids[i] = ((short)Integer.parseInt(parts[0]));
        this.imagePaths[i] = parts[1];
        i++;
        if (line == null)
          break;
      }
    }
    catch (IOException e)
    {
      return false;
    }
    catch (NumberFormatException e)
    {
      return false;
    }
    finally
    {
      try
      {
        reader.close();
      }
      catch (IOException e)
      {
        return false;
      }
    }
    if (withFrames)
    {
      // Frame files sit beside the map, named by id: for "/slgmap.bid" and id 12 the path is
      // "/12.sid".
      String dir = path.substring(0, path.lastIndexOf('/') + 1);
      for (int n = 0; n < this.ids.length; n++)
      {
        String framePath = dir + this.ids[n] + ".sid";
        // A sprite with no frame file is skipped and keeps a null frame table, so findFrame must
        // not be used on it; a frame file that fails to load fails the whole call.
        InputStream frameInput = getClass().getResourceAsStream(framePath);
        if (frameInput == null)
          continue;
        try
        {
          frameInput.close();
        }
        catch (IOException e)
        {
        }
        if (!loadFrames(this.ids[n], dir + this.ids[n] + ".sid"))
          return false;
      }
    }
    return true;
  }

  public final int indexOfId(int id)
  {
    int length = this.ids.length;
    for (int k = 0; k < length; k++)
      if (this.ids[k] == id)
        return k;
    // Returns -1 for an unknown id; loadImage and unloadImage need an id present in the map.
    return -1;
  }

  public final void loadImage(int id)
  {
    int index = indexOfId(id);
    try
    {
      // A failed load leaves the slot as it was.
      this.images[index] = Image.createImage(this.imagePaths[index]);
    }
    catch (IOException e)
    {
    }
  }

  public final void loadAllImages()
  {
    for (int i = 0; i < this.ids.length; i++)
      try
      {
        this.images[i] = Image.createImage(this.imagePaths[i]);
      }
      catch (IOException e)
      {
      }
  }

  public final void unloadImage(int id)
  {
    int index = indexOfId(id);
    // Dropping the reference and then requesting a collection lets the image's memory be reclaimed
    // before the next scene allocates.
    this.images[index] = null;
    System.gc();
    Thread.yield();
  }

  private boolean loadFrames(int id, String path)
  {
    int index = indexOfId(id);
    if (index == -1)
      return false;
    InputStream input;
    if ((input = getClass().getResourceAsStream(path)) == null)
      return false;
    DataReader reader = new DataReader(input);
    try
    {
      // Frame file layout: a count read by read(), then per frame an id read by read() and four
      // readLeShort values.
      int count = reader.read();
      this.frames[index] = new short[count][];
      for (int k = 0; k < count; k++)
      {
        // frame id, source x, source y, width, height
        this.frames[index][k] = new short[5];
        this.frames[index][k][0] = ((short)reader.read());
        this.frames[index][k][1] = reader.readLeShort();
        this.frames[index][k][2] = reader.readLeShort();
        this.frames[index][k][3] = reader.readLeShort();
        this.frames[index][k][4] = reader.readLeShort();
      }
    }
    catch (IOException e)
    {
      return false;
    }
    finally
    {
      try
      {
        reader.close();
      }
      catch (IOException e)
      {
        return false;
      }
    }
    return true;
  }

  public final int findFrame(int spriteIndex, int frameId)
  {
    // Maps a frame id to its position in the sprite's table, or -1 when absent.
    for (int j = 0; j < this.frames[spriteIndex].length; j++)
      if (this.frames[spriteIndex][j][0] == frameId)
        return j;
    return -1;
  }

  public final int getFrameWidth(int spriteIndex, int frameIndex)
  {
    return this.frames[spriteIndex][frameIndex][3];
  }

  public final int getFrameHeight(int spriteIndex, int frameIndex)
  {
    return this.frames[spriteIndex][frameIndex][4];
  }

  public final void drawFrame(int spriteIndex, int frameIndex, Graphics graphics, int x, int y)
  {
    // For example, a frame at source (16, 8) sized 8 by 8 drawn at (40, 50) clips to (40, 50, 8,
    // 8) and draws the image at (24, 42); the clip is left set, so later drawing must reset it.
    graphics.setClip(x, y, this.frames[spriteIndex][frameIndex][3], this.frames[spriteIndex][frameIndex][4]);
    graphics.drawImage(this.images[spriteIndex], x - this.frames[spriteIndex][frameIndex][1], y - this.frames[spriteIndex][frameIndex][2], Graphics.TOP | Graphics.LEFT);
  }

  public final void drawSprite(int id, int frameId, Graphics graphics, int x, int y)
  {
    int index = indexOfId(id);
    drawFrame(index, findFrame(index, frameId), graphics, x, y);
  }

  public final void drawFrameDirect(int spriteIndex, int frameIndex, Graphics graphics, int x, int y)
  {
    drawFrame(spriteIndex, frameIndex, graphics, x, y);
  }

  public final void drawText(String text, Graphics graphics, int x, int y, int font)
  {
    char[] chars = text.toCharArray();
    int drawX = x;
    int drawY = y;
    for (int i = 0; i < chars.length; i++)
    {
      drawChar(chars[i], graphics, drawX, drawY, font);
      // Every character advances 8 pixels, including ones with no glyph, which leave a gap.
      drawX += 8;
    }
  }

  private void drawChar(char c, Graphics graphics, int x, int y, int font)
  {
    // Only lowercase a to z (glyphs 0 to 25) and digits (26 to 35) use the font tables, so '7'
    // becomes 55 - 48 + 26 = 33; uppercase and other unlisted characters draw nothing.
    int code = c & 0xFF;
    int glyph = 0;
    boolean letterOrDigit = false;
    if ((code >= 97) && (code <= 122))
    {
      glyph = code - 97;
      letterOrDigit = true;
    }
    else if ((code >= 48) && (code <= 57))
    {
      glyph = code - 48 + 26;
      letterOrDigit = true;
    }
    else if (c == '+')
    {
      letterOrDigit = false;
      glyph = 0;
    }
    else if (c == '-')
    {
      letterOrDigit = false;
      glyph = 1;
    }
    else if (c == '$')
    {
      letterOrDigit = false;
      glyph = 2;
    }
    else if (c == '/')
    {
      letterOrDigit = false;
      glyph = 3;
    }
    else
    {
      return;
    }
    if (letterOrDigit)
    {
      drawFrame(this.letterGlyphs[font][glyph][0], this.letterGlyphs[font][glyph][1], graphics, x, y);
    }
    else
    {
      drawFrame(this.symbolGlyphs[glyph][0], this.symbolGlyphs[glyph][1], graphics, x, y);
      return;
    }
  }

  public final boolean loadSequences(String path)
  {
    InputStream input;
    if ((input = getClass().getResourceAsStream(path)) == null)
      return false;
    DataReader reader = new DataReader(input);
    try
    {
      // the first value of the header is skipped
      reader.readLeInt();
      int count = reader.readLeInt();
      this.sequences = new short[count][][];
      this.sequenceInfo = new short[count][];
      for (int i = 0; i < count; i++)
      {
        // Each sequence holds an id and step count read by read(), two readOctet values, then per
        // step a sprite id and frame id resolved to indices at load time, so frame tables must
        // already be loaded.
        short id = (short)reader.read();
        int length = reader.read();
        this.sequences[i] = new short[length][];
        this.sequenceInfo[i] = new short[3];
        this.sequenceInfo[i][0] = id;
        this.sequenceInfo[i][1] = ((short)reader.readOctet());
        this.sequenceInfo[i][2] = ((short)reader.readOctet());
        for (int k = 0; k < length; k++)
        {
          this.sequences[i][k] = new short[5];
          int spriteIndex = indexOfId(reader.read());
          this.sequences[i][k][0] = ((short)spriteIndex);
          this.sequences[i][k][1] = ((short)findFrame(spriteIndex, reader.read()));
          this.sequences[i][k][2] = reader.readByte();
          this.sequences[i][k][3] = reader.readByte();
          this.sequences[i][k][4] = reader.readByte();
        }
      }
    }
    catch (IOException e)
    {
      return false;
    }
    finally
    {
      try
      {
        reader.close();
      }
      catch (IOException e)
      {
        return false;
      }
    }
    return true;
  }

  public final short[][] getSequence(int id)
  {
    // Linear search by id; the first match wins and null means no such sequence.
    int length = this.sequenceInfo.length;
    for (int k = 0; k < length; k++)
      if (this.sequenceInfo[k][0] == id)
        return this.sequences[k];
    return null;
  }

  public final short[] getSequenceInfo(int id)
  {
    // Same search as getSequence, returning the three-value header instead of the steps.
    int length = this.sequenceInfo.length;
    for (int j = 0; j < length; j++)
      if (this.sequenceInfo[j][0] == id)
        return this.sequenceInfo[j];
    return null;
  }
}
