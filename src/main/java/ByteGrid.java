import java.io.IOException;
import java.io.InputStream;

/**
 * Byte table read from a text resource. The first line is "rows,cols", followed by rows lines of
 * exactly cols comma-separated values.
 */
public final class ByteGrid
{

    public ByteGrid() {}

    /**
     * Returns false if the resource is missing, a row is missing, the header or a row has the
     * wrong field count, or reading fails. Number format errors are not caught here. The arrays
     * already filled are kept.
     */
    public final boolean load(String s)
    {
        InputStream inputstream;
        if((inputstream = getClass().getResourceAsStream(s)) == null)
            return false;
        DataReader reader = new DataReader(inputstream);
        try
        {
            String s1;
            String as1[];
            if((as1 = DataReader.splitString(s1 = reader.readTextLine(), ',')).length != 2)
                return false;
            rows = Integer.parseInt(as1[0]);
            cols = Integer.parseInt(as1[1]);
            cells = new byte[rows][];
            for(int i1 = 0; i1 < rows; i1++)
            {
                cells[i1] = new byte[cols];
                if((as1 = DataReader.splitString(s1 = reader.readTextLine(), ',')) == null || as1.length != cols)
                    return false;
                for(int j1 = 0; j1 < cols; j1++)
                    cells[i1][j1] = Byte.parseByte(as1[j1]);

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
            catch(IOException ioexception1)
            {
                // Returning from finally replaces the true result when close fails.
                return false;
            }
        }
        return true;
    }

    /**
     * i is the row and j is the column.
     */
    public final byte get(int i, int j)
    {
        return cells[i][j];
    }

    public int rows;
    public int cols;
    public byte cells[][];
}
