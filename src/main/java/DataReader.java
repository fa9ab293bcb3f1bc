/*
 * Extends DataInputStream with little-endian integer reads and line reading for UTF-16LE text.
 * readTextLine collects 16-bit units up to '\r', countNewlines reads to the end of the stream, and
 * splitString cuts a returned line into fields.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class DataReader extends DataInputStream {

	public DataReader(InputStream in) {
		super(in);
	}

	public final byte readSignedByte() throws IOException {
		return readByte();
	}

	public final int readOctet() throws IOException {
		// Returns 0-255, or -1 at end of stream without throwing.
		return read();
	}

	public final short readLeShort() throws IOException {
		byte[] bytes = new byte[2];
		readFully(bytes, 0, 2);
		// The masks drop sign extension, so bytes 0x23 then 0x0C give 0x0C23.
		return (short) (bytes[0] & 255 | bytes[1] << 8 & '\uff00');
	}

	public final int readLeInt() throws IOException {
		byte[] bytes = new byte[4];
		readFully(bytes, 0, 4);
		return (
			(bytes[0] & 255) |
			((bytes[1] << 8) & '\uff00') |
			((bytes[2] << 16) & 16711680) |
			((bytes[3] << 24) & -16777216)
		);
	}

	public final String readTextLine() throws IOException {
		StringBuffer buffer = new StringBuffer();
		try {
			char c;
			while ((c = (char) readLeShort()) != '\r') {
				// U+FEFF byte-order marks are skipped wherever they appear.
				if (c == 65279) continue;
				else buffer.append(c);
			}
			// Discards the unit after '\r' without checking what it is.
			readLeShort();
		} catch (EOFException ex) {
			// At end of stream, partial text is returned, or null when nothing was read, so
			// callers can detect the end.
			return buffer.toString().equals("") ? null : buffer.toString();
		}
		return buffer.toString();
	}

	/**
	 * Consumes the stream to its end, counting '\n' units, and returns -1 on any other I/O error.
	 */
	public final int countNewlines() {
		int result = 0;
		try {
			while (true) {
				if ((char) readLeShort() == '\n') result++;
			}
		} catch (EOFException ex) {
			return result;
		} catch (IOException ex) {
			return -1;
		}
	}

	/**
	 * Empty fields are kept: "a,,b" with ',' gives "a", "" and "b", and an empty string gives one
	 * empty field.
	 */
	public static String[] splitString(String text, char separator) {
		if (text == null) return null;
		Vector parts = new Vector();
		StringBuffer buffer = new StringBuffer();
		for (int j = 0; j < text.length(); j++) {
			char c = text.charAt(j);
			if (separator == c) {
				parts.addElement(buffer.toString());
				buffer = new StringBuffer();
			} else {
				buffer.append(c);
			}
		}
		parts.addElement(buffer.toString());

		String[] result = new String[parts.size()];
		for (int k = 0; k < result.length; k++) {
			result[k] = (String) parts.elementAt(k);
		}
		return result;
	}
}
