/*
 * Moves a sprite one tile at a time across a grid in response to key events. handleKey starts a
 * move only while idle, and startMove asks the viewport to scroll when the tile beyond the
 * destination is off screen. advanceMove slides the pixel offset until a whole tile is covered,
 * then commits the new tile. paint draws at the tile's screen position plus that offset.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Mover {

	public int tileX;
	public int tileY;
	private int gridWidth;
	private int gridHeight;
	/**
	 * Pixels per step against 16-pixel tiles, so each move takes two advanceMove calls.
	 */
	private int speed = 8;
	private int moveDx;
	private int moveDy;
	private int pixelX;
	private int pixelY;
	public Animation animator;
	private Viewport map;
	private boolean moving;

	public Mover(int id, SpriteBank animations, Viewport map, int tilesX, int tilesY) {
		animator = new Animation(id, animations);
		this.map = map;
		gridWidth = tilesX;
		gridHeight = tilesY;
	}

	public final void handleKey(int keyCode, boolean state) {
		// On release the animation still advances, but the sprite does not move.
		if (!state) {
			animator.advance();
			return;
		}
		animator.advance();

		if (!moving) {
			int dx = 0;
			int dy = 0;

			// At the grid edge the delta stays
			// zero.
			if (keyCode == Canvas.LEFT) {
				if (tileX > 0) dx = -1;
			} else if (keyCode == Canvas.RIGHT) {
				if (tileX < gridWidth - 1) dx = 1;
			}

			if (keyCode == Canvas.UP) {
				if (tileY > 0) dy = -1;
			} else if (keyCode == Canvas.DOWN) {
				if (tileY < gridHeight - 1) dy = 1;
			}

			startMove(dx, dy);
		}
		// Runs on every press, including the one that started the move.
		advanceMove();
	}

	private void startMove(int dx, int dy) {
		if (!moving) {
			moving = true;
			moveDx = dx;
			moveDy = dy;

			// Посылаем события в карту для скроллинга
			int moveH = 0, moveV = 0;
			if (moveDx < 0) {
				// Tests the tile beyond the destination: at tileX 5 moving left it checks column
				// 3.
				if (!map.containsTile(tileX + moveDx - 1, tileY)) moveH = -1;
			} else if (moveDx > 0) {
				if (!map.containsTile(tileX + moveDx + 1, tileY)) moveH = 1;
			}

			if (moveDy < 0) {
				if (!map.containsTile(tileX, tileY + moveDy - 1)) moveV = -1;
			} else if (moveDy > 0) {
				if (!map.containsTile(tileX, tileY + moveDy + 1)) moveV = 1;
			}
			map.startScroll(moveH, moveV);
		}
	}

	private void advanceMove() {
		if (!moving) return;
		if (moveDx < 0) {
			pixelX -= speed;
			// Moving right, pixelX goes 8 then 16; at 16 the tile index changes and the offset
			// resets to zero.
			if (pixelX <= moveDx * 16) {
				pixelX = 0;
				tileX += moveDx;
				moveDx = 0;
			}
		} else if (moveDx > 0) {
			pixelX += speed;
			if (pixelX >= moveDx * 16) {
				pixelX = 0;
				tileX += moveDx;
				moveDx = 0;
			}
		}

		if (moveDy < 0) {
			pixelY -= speed;
			if (pixelY <= moveDy * 16) {
				pixelY = 0;
				tileY += moveDy;
				moveDy = 0;
			}
		} else if (moveDy > 0) {
			pixelY += speed;
			if (pixelY >= moveDy * 16) {
				pixelY = 0;
				tileY += moveDy;
				moveDy = 0;
			}
		}

		// A move ends only when both axes have finished.
		if (moveDx == 0 && moveDy == 0) moving = false;
	}

	public final void paint(SpriteBank images, DirectGraphics g, Graphics screen) {
		animator.paint(images, g, screen, map.tileToScreenX(tileX) + pixelX, map.tileToScreenY(tileY) + pixelY, 0);
	}
}
