/*
 * Loads per-type, per-level unit statistics from a comma-separated text resource and serves them
 * through accessors keyed either by type and level or by a Unit's moveType and level. load must
 * succeed before any accessor is called, since the arrays are only created there.
 */
import java.io.IOException;
import java.io.InputStream;

public final class MapData {
	public short[][][] attributes;
	public String[][][] labels;
	public int maxLevel;
	public int typeCount;

	public final boolean load(final String resourceName) {
		final InputStream resourceAsStream;
		if ((resourceAsStream = this.getClass().getResourceAsStream(resourceName)) == null) {
			return false;
		}
		final DataReader dataReader = new DataReader(resourceAsStream);
		try {
			// The header line holds the type count, then the level count; "3,2" gives typeCount 3,
			// maxLevel 1 and six record lines to follow. Both counts must fit in a byte.
			final String textLine = dataReader.readTextLine();
			final String[] splitString = DataReader.splitString(textLine, ',');
			final byte typeCount;
			this.typeCount = (typeCount = Byte.parseByte(splitString[0]));
			final byte levelCount = Byte.parseByte(splitString[1]);
			this.maxLevel = levelCount - 1;
			this.attributes = new short[typeCount][][];
			this.labels = new String[typeCount][][];
			for (int i = 0; i < typeCount; ++i) {
				this.attributes[i] = new short[levelCount][];
				this.labels[i] = new String[levelCount][];
			}
			// Records are read level by level, with every type of one level before the next level.
			for (int level = 0; level < levelCount; ++level) {
				for (int type = 0; type < typeCount; ++type) {
					final String line;
					final String[] array = DataReader.splitString(line = dataReader.readTextLine(), ',');
					// each record: value, label, then 14 more values
					if (array == null || array.length != 16) {
						// On a record without exactly 16 fields, load returns false with the
						// arrays partly filled; a non-numeric field throws NumberFormatException,
						// which is not caught here.
						return false;
					}
					this.attributes[type][level] = new short[15];
					this.labels[type][level] = new String[1];
					final short[] row = this.attributes[type][level];
					// Field 0 is the value getSequenceId returns; fields 2 to 15 shift down one
					// slot to fill row[1] to row[14].
					row[0] = Short.parseShort(array[0]);
					this.labels[type][level][0] = array[1];
					row[1] = Short.parseShort(array[2]);
					row[2] = Short.parseShort(array[3]);
					row[3] = Short.parseShort(array[4]);
					row[4] = Short.parseShort(array[5]);
					row[5] = Short.parseShort(array[6]);
					row[6] = Short.parseShort(array[7]);
					row[7] = Short.parseShort(array[8]);
					row[8] = Short.parseShort(array[9]);
					row[9] = Short.parseShort(array[10]);
					row[10] = Short.parseShort(array[11]);
					row[11] = Short.parseShort(array[12]);
					row[12] = Short.parseShort(array[13]);
					row[13] = Short.parseShort(array[14]);
					row[14] = Short.parseShort(array[15]);
				}
			}
			return true;
		}
		catch (IOException ex) {
			return false;
		}
		finally {
			try {
				// Runs on every exit path, including a parse exception, so the stream is closed.
				dataReader.close();
			}
			catch (IOException ex2) {}
		}
	}

	public final short getMovePoints(final Unit unit) {
		// Row slot 4; the other accessors read slots 3, 7, 9, 10, 11, 13 and 14 in the same way.
		return this.attributes[unit.moveType][unit.level][4];
	}

	public final short getMovePoints(final int type, final int level) {
		return this.attributes[type][level][4];
	}

	public final short getAttack(final Unit unit) {
		return this.attributes[unit.moveType][unit.level][10];
	}

	public final short getDefense(final Unit unit) {
		return this.attributes[unit.moveType][unit.level][11];
	}

	public final short getAttackRange(final Unit unit) {
		return this.attributes[unit.moveType][unit.level][7];
	}

	public final short getMaxHp(final Unit unit) {
		return this.attributes[unit.moveType][unit.level][9];
	}

	public final String getLabel(final int type, final int level) {
		return this.labels[type][level][0];
	}

	public final short getCost(final int type, final int level) {
		return this.attributes[type][level][3];
	}

	public final short getCost(final Unit unit) {
		return this.attributes[unit.moveType][unit.level][3];
	}

	public final short getXpGiven(final Unit unit) {
		return this.attributes[unit.moveType][unit.level][13];
	}

	public final short getXpNeeded(final Unit unit) {
		return this.attributes[unit.moveType][unit.level][14];
	}

	public final short getSequenceId(final int type, final int level) {
		return this.attributes[type][level][0];
	}
}
