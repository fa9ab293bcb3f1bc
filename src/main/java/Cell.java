/*
 * Reads one map cell from a packed record, counts down a per-kind timer, draws the cell and can
 * place a new Unit on a free neighbouring tile. load decodes the position, an active and an idle
 * sprite/frame pair, and kind/state bits, then fills the timer to its maximum. updateProgress
 * turns the timer into a single digit that draw shows beside a kind letter. trySpawn and
 * hasFreeNeighbor act only for kinds 2 and 3 while the timer is positive, and both read and test
 * the shared occupied grid.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Cell {

	public byte column;
	public byte row;
	public byte offsetX;
	public byte offsetY;
	/**
	 * The active pair is drawn while timer is above zero and the idle pair once it reaches zero.
	 */
	public short activeSprite;
	public short activeFrame;
	public short idleSprite;
	public short idleFrame;
	public byte kind;
	public byte state;
	public short timer;
	public short timerMax;
	/**
	 * Single digit 0-9 derived from timer by updateProgress, shown by draw for kinds 2 and 3.
	 */
	public int progress;

	/**
	 * Packed short: bits 0-4 column, 5-9 row, 10-12 and 13-15 negated offsets; 0x0C23 gives column 3,
	 * row 1, offsetX -3, offsetY 0.
	 */
	public final boolean load(DataReader reader, SpriteBank sprites) {
		try {
			short encoded = reader.readLeShort();
			column = (byte) (encoded & 31);
			row = (byte) ((encoded >> 5) & 31);
			offsetX = (byte) -((encoded >> 10) & 7);
			offsetY = (byte) -((encoded >> 13) & 7);
			activeSprite = (short) sprites.indexOfId(reader.readOctet());
			activeFrame = (short) sprites.findFrame(activeSprite, reader.readOctet());
			idleSprite = (short) sprites.indexOfId(reader.readOctet());
			idleFrame = (short) sprites.findFrame(idleSprite, reader.readOctet());
			// Low three bits give kind and the next two give state, so 0x0B yields kind 3 and
			// state 1.
			byte bits = reader.readSignedByte();
			kind = (byte) (bits & 7);
			state = (byte) ((bits >> 3) & 3);
			// timerMax is copied from this value, so isReady is true straight after a successful
			// load.
			if (kind == 3) timer = 1000;
			else if (kind == 2) timer = 500;
			else timer = 100;
			timerMax = timer;
			updateProgress();
			return true;
		} catch (IOException e) {
			// Fields already decoded before the failure keep their new values.
			return false;
		}
	}

	public final void updateProgress() {
		// Scales the timer to tenths of its maximum, so 250 of 500 gives 5; a full timer gives 10,
		// which is clamped to 9 to keep one digit.
		progress = timer * 10 / timerMax;
		if (progress >= 10) progress = 9;
	}

	public final void draw(SpriteBank images, DirectGraphics g, Graphics screen, Viewport map) {
		// Cells outside the visible part of the map are not drawn at all.
		if (!map.containsTile(column, row)) return;
		if (timer > 0) images.drawFrameDirect(activeSprite, activeFrame, screen, map.tileToScreenX(column) + offsetX, map.tileToScreenY(row) + offsetY);
		else images.drawFrameDirect(idleSprite, idleFrame, screen, map.tileToScreenX(column) + offsetX, map.tileToScreenY(row) + offsetY);
		// Kinds outside 0-3 keep the empty label.
		String label = "";
		if (kind == 3) label = "b";
		else if (kind == 2) label = "f";
		else if (kind == 0) label = "g";
		else if (kind == 1) label = "v";
		// State 0 draws no label, and state selects the last drawText argument.
		if (state == 2) images.drawText(label, screen, map.tileToScreenX(column) + 9, map.tileToScreenY(row) + 9, 0);
		else if (state == 1) images.drawText(label, screen, map.tileToScreenX(column) + 9, map.tileToScreenY(row) + 9, 1);

		// The progress digit sits at the tile's left edge on the same line as the label.
		if (kind == 3 || kind == 2) {
			if (state == 2) images.drawText(String.valueOf(progress), screen, map.tileToScreenX(column), map.tileToScreenY(row) + 9, 0);
			else if (state == 1) images.drawText(String.valueOf(progress), screen, map.tileToScreenX(column), map.tileToScreenY(row) + 9, 1);
		}
	}

	public final Unit trySpawn(byte type, byte level, Level currentLevel, byte[][] occupied, MapData mapRef, SpriteBank sprites) {
		if (kind != 2 && kind != 3) return null;
		if (timer <= 0) return null;
		int targetColumn = -1;
		int targetRow = -1;
		//pick a free neighbouring tile whose code the unit type can enter (last match wins)
		if (row != 0 && occupied[column][row - 1] == -1 && mapRef.getMovePoints(type, level) >= currentLevel.getMoveCost(column, row - 1)) {
			targetColumn = column;
			targetRow = row - 1;
		}
		if (row != currentLevel.tileRows - 1 && occupied[column][row + 1] == -1 && mapRef.getMovePoints(type, level) >= currentLevel.getMoveCost(column, row + 1)) {
			targetColumn = column;
			targetRow = row + 1;
		}
		if (column != 0 && occupied[column - 1][row] == -1 && mapRef.getMovePoints(type, level) >= currentLevel.getMoveCost(column - 1, row)) {
			targetColumn = column - 1;
			targetRow = row;
		}
		if (column != currentLevel.tileCols - 1 && occupied[column + 1][row] == -1 && mapRef.getMovePoints(type, level) >= currentLevel.getMoveCost(column + 1, row)) {
			targetColumn = column + 1;
			targetRow = row;
		}

		// A tile is written into occupied here, so later calls working on the same grid treat it
		// as taken; state picks both the unit kind and the code stored.
		if (targetColumn != -1 && targetRow != -1) {
			Unit spawn = new Unit();
			spawn.column = (byte) targetColumn;
			spawn.row = (byte) targetRow;
			switch (state) {
				case 0:
					spawn.kind = 0;
					occupied[targetColumn][targetRow] = 0;
					break;
				case 1:
					spawn.kind = 1;
					occupied[targetColumn][targetRow] = 1;
					break;
				case 2:
					spawn.kind = 2;
					occupied[targetColumn][targetRow] = 2;
					break;
			}
			spawn.moveType = type;
			spawn.level = level;
			spawn.initialize(sprites, mapRef);
			spawn.marked = true;
			return spawn;
		} else return null;
	}

	public final int distanceTo(Unit u) {
		// Manhattan distance in tiles, so (2,3) to (5,1) gives 5.
		return Math.abs(column - u.column) + Math.abs(row - u.row);
	}
	public final int distanceTo(Cell c) {
		return Math.abs(column - c.column) + Math.abs(row - c.row);
	}

	/**
	 * Each neighbour inside the map is tested; tiles count as free only with code below 5.
	 */
	public final boolean hasFreeNeighbor(byte[][] occupied, Level currentLevel) {
		if (kind != 2 && kind != 3) return false;
		if (timer <= 0) return false;
		if (row > 0 && occupied[column][row - 1] == -1 && currentLevel.getMoveCost(column, row - 1) < 5) return true;
		// The lower and right edge tests use a fixed bound of 19, whereas trySpawn uses the
		// level's tileRows and tileCols.
		if (row < 19 && occupied[column][row + 1] == -1 && currentLevel.getMoveCost(column, row + 1) < 5) return true;
		if (column > 0 && occupied[column - 1][row] == -1 && currentLevel.getMoveCost(column - 1, row) < 5) return true;
		if (column < 19 && occupied[column + 1][row] == -1 && currentLevel.getMoveCost(column + 1, row) < 5) return true;
		return false;
	}

	public final boolean isReady() {
		// Only true once timer is back at or above its maximum.
		if (timer >= timerMax) {
			return true;
		} else {
			return false;
		}
	}
}
