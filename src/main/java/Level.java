/*
 * Loads one map from a binary resource and draws it: a grid of tiles, each naming a sprite, a
 * frame and a terrain slot, followed by animated decorations, objects and units. load must succeed
 * before tick, draw or the lookups are used, because they all index the arrays it fills. draw
 * picks its layers by bit. The terrain slot links each tile to rows in the floor data and the
 * attribute grid, which supply move cost, defence and attack bonuses.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Level
{
    private SpriteBank owner;
    public int tileCols;
    public int tileRows;
    public FloorData tileset;
    public ByteGrid attributes;
    public byte[][][] tileIndex;
    public short[][] spritePositions;
    public Animation[] sprites;
    public Cell[] objects;
    public Unit[] actors;

    public Level(SpriteBank sb, FloorData floor, ByteGrid attr)
    {
        owner = sb;
        tileset = floor;
        attributes = attr;
    }

    public final boolean load(String fileName, MapData map)
    {
        InputStream is;
        if((is = getClass().getResourceAsStream(fileName)) == null)
            return false;
        DataReader rd = new DataReader(is);
        try
        {
            // A leading four-byte value is read and not kept.
            rd.readLeInt();
            tileCols = rd.readSignedByte();
            tileRows = rd.readSignedByte();
            // Indexed [column][row]; each cell holds the sprite index, the frame index and the
            // terrain slot, in that order.
            tileIndex = new byte[tileCols][][];
            for(int i = 0; i < tileCols; i++)
                tileIndex[i] = new byte[tileRows][];

            // The file stores tiles row by row, so the outer loop runs over rows while the array
            // is addressed column first.
            for(int j = 0; j < tileRows; j++)
            {
                for(int i = 0; i < tileCols; i++)
                {
                    tileIndex[i][j] = new byte[3];
                    tileIndex[i][j][0] = (byte)owner.indexOfId(rd.readOctet());
                    tileIndex[i][j][1] = (byte)owner.findFrame(tileIndex[i][j][0], rd.readOctet());
                    short id = (short)rd.readOctet();
                    // Only the low four bits are kept, so slots range from 0 to 15; a byte of 0x23
                    // gives slot 3.
                    tileIndex[i][j][2] = (byte)(id & 0xF);
                }

            }

            byte count = rd.readSignedByte();
            spritePositions = new short[count][];
            sprites = new Animation[count];
            for(int i = 0; i < count; i++)
            {
                spritePositions[i] = new short[2];
                // Positions are stored halved, so a byte of 40 places the sprite at world pixel
                // 80.
                spritePositions[i][0] = (short)(rd.readOctet() * 2);
                spritePositions[i][1] = (short)(rd.readOctet() * 2);
                sprites[i] = new Animation(rd.readOctet(), owner);
            }

            count = rd.readSignedByte();
            objects = new Cell[count];
            for(int i = 0; i < count; i++)
            {
                Cell obj = new Cell();
                // A failed read returns false at once and leaves the later entries null. The
                // finally block still closes the reader.
                if(!obj.load(rd, owner)) return false;
                objects[i] = obj;
            }

            count = rd.readSignedByte();
            // This block is passed over at four bytes per entry.
            rd.skip(4 * count);

            count = rd.readSignedByte();
            actors = new Unit[count];
            for(int i = 0; i < count; i++)
            {
                Unit unit = new Unit();
                if(!unit.load(rd, owner, map)) return false;
                actors[i] = unit;
            }

        }
        catch(IOException e)
        {
            return false;
        }
        finally
        {
            try
            {
                rd.close();
            }
            catch(IOException e)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Only steps every decoration animation by one frame; the coordinates are not read.
     */
    public final void tick(int cx, int cy)
    {
        updateSprites();
    }

    public final void draw(DirectGraphics dg, Graphics g, int opacity, Viewport vp, int layers)
    {
        // Bit 1 draws tiles and bit 2 draws decorations, so a value of 3 draws both, with the
        // tiles underneath.
        if((layers & 1) != 0)
            drawTiles(dg, g, opacity, vp);
        if((layers & 2) != 0)
            drawSprites(dg, g, opacity, vp);
    }

    private void updateSprites()
    {
        for(int i = 0; i < spritePositions.length; i++)
            sprites[i].advance();
    }

    private void drawTiles(DirectGraphics dg, Graphics g, int opacity, Viewport vp)
    {
        // The bounds are inclusive and come from the viewport's visible tile range, which it
        // clamps to the map size.
        for(int col = vp.tileLeft; col <= vp.tileRight; col++)
            for(int row = vp.tileTop; row <= vp.tileBottom; row++)
                owner.drawFrameDirect(tileIndex[col][row][0], tileIndex[col][row][1], g, vp.tileToScreenX(col), vp.tileToScreenY(row));

    }

    private void drawSprites(DirectGraphics dg, Graphics g, int opacity, Viewport vp)
    {
        for(int i = 0; i < spritePositions.length; i++)
        {
            // Skips any sprite whose box misses the view; the size comes from the sprite's
            // animation.
            if(vp.intersects(spritePositions[i][0], spritePositions[i][1], sprites[i].getWidth(), sprites[i].getHeight()))
                sprites[i].paint(owner, dg, g, vp.toScreenX(spritePositions[i][0]), vp.toScreenY(spritePositions[i][1]), opacity);
        }
    }

    public final byte getMoveCost(int col, int row)
    {
        // Column 0 of the floor row chosen by the terrain slot is the move cost; column 1 is the
        // defence bonus.
        return tileset.attributes[tileIndex[col][row][2]][0];
    }

    public final byte getDefenseBonus(int col, int row)
    {
        return tileset.attributes[tileIndex[col][row][2]][1];
    }

    public final byte getAttackBonus(Unit unit)
    {
        // The row is the terrain slot under the unit and the column is its move type.
        return attributes.get(tileIndex[unit.column][unit.row][2], unit.moveType);
    }

    public final byte getTileSlot(int col, int row)
    {
        return tileIndex[col][row][2];
    }

    public final byte getTileSprite(int col, int row)
    {
        return tileIndex[col][row][0];
    }

    public final byte getTileFrame(int col, int row)
    {
        return tileIndex[col][row][1];
    }
}
