/*
 * Reads a square byte table from a text resource and looks up an entry by the move types of two
 * units. The first line of the resource is the size and each following line is one comma-separated
 * row. load must succeed before get, and it returns false for a missing resource, a short row or a
 * read error.
 */
import java.io.IOException;
import java.io.InputStream;

public final class TileGrid
{

    public TileGrid() {}

    public final boolean load(String s)
    {
        InputStream inputstream;
        if((inputstream = getClass().getResourceAsStream(s)) == null)
            return false;
        DataReader reader = new DataReader(inputstream);
        try
        {
            String s1 = null;
            size = Integer.parseInt(reader.readTextLine());
            cells = new byte[size][];
            for(int k1 = 0; k1 < size; k1++)
                cells[k1] = new byte[size];

            for(int l1 = 0; l1 < size; l1++)
            {
                String as[];
                if((as = DataReader.splitString(s1 = reader.readTextLine(), ',')) == null || as.length != size)
                    return false;
                for(int i2 = 0; i2 < size; i2++)
                    cells[l1][i2] = Byte.parseByte(as[i2]);

            }

        }
        catch(IOException ioexception)
        {
            return false;
        }
        finally
        {
            try
            {
                reader.close();
            }
            catch(IOException ioexception1) { }
        }
        return true;
    }

    public final byte get(Unit unit1, Unit unit2)
    {
        // The row is the first unit's move type and the column is the second's; both must be below
        // size.
        return cells[unit1.moveType][unit2.moveType];
    }

    private int size;
    private byte cells[][];
}
