/*
 * Reads a comma-separated resource into parallel arrays, one entry per line: a name in names and
 * three parsed bytes in attributes at the same index. The resource is opened twice, first to size
 * the arrays from its line count and then to parse it.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FloorData
{
  public byte[][] attributes;
  public String[] names;

  public final boolean loadFloors(String path)
  {
    InputStream input;
    if ((input = getClass().getResourceAsStream(path)) == null)
      return false;
    DataReader countReader = new DataReader(input);
    DataInputStream countStream = countReader;
    // A count of -1 means the counting pass failed, so nothing is allocated.
    int i = countReader.countNewlines();
    if (i == -1)
      try
      {
        countStream.close();
        return false;
      }
      catch (IOException e)
      {
        return false;
      }
    InputStream lineInput = getClass().getResourceAsStream(path);
    DataReader reader = new DataReader(lineInput);
    this.attributes = new byte[i][];
    this.names = new String[i];
    String line = null;
    i = 0;
    try
    {
      // each line is "name, value, value, value"
      while ((line = reader.readTextLine()) != null)
      {
        String[] parts;
        // A line without exactly four fields ends the load with false, leaving the arrays filled
        // only up to the previous line.
        if ((parts = DataReader.splitString(line, ',')).length != 4)
          return false;
        this.names[i] = parts[0];
        this.attributes[i] = new byte[3];
        this.attributes[i][0] = Byte.parseByte(parts[1]);
        this.attributes[i][1] = Byte.parseByte(parts[2]);
        this.attributes[i][2] = Byte.parseByte(parts[3]);
        i++;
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
        countStream.close();
      }
      catch (IOException e)
      {
        return false;
      }
    }
    return true;
  }
}
