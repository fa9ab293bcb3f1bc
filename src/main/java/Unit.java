/*
 * Holds one map unit's tile position, side, movement class, level, hit points and experience, and
 * runs its per-frame animation, its sliding movement along a queued path, and its drawing relative
 * to a Viewport. Movement planning runs in a fixed order. First computeDistances (or
 * findDistances) fills the static distances table with the movement points left on each tile. Then
 * setPathTo or planPath traces a path back through that table, and update moves along the path one
 * tile per step. Because distances is static, all units share it, so a path must be traced from
 * the table filled for that same unit. The combat methods apply or score damage against other
 * units and against Cell bases.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// 由Frontier算法计算

public final class Unit
{
	/**
	 * Tile coordinates. load reads each from 5 bits, so loaded values are 0..31, and draw
	 * multiplies them by 16 to get world pixels.
	 */
	public byte column, row;
	/**
	 * kind is the side: the path search treats cells whose unit-map value equals kind as passable,
	 * and kinds 1 and 2 pick the text style and base ownership. moveType 8 makes every step cost
	 * 1, and moveType 0 can claim and repair bases.
	 */
	public byte kind, moveType, level;

	public Animation sprite;
	public short hp, xp;

	/**
	 * Pixel offset from the tile corner while sliding to a neighbour; it is reset to 0 when the
	 * step completes.
	 */
	public int offsetX, offsetY;
	/**
	 * Tiles still to move on each axis in the current step. startMove sets them, and each is
	 * cleared to 0 once its offset reaches moveDx*16 or moveDy*16.
	 */
	public int moveDx, moveDy;
	public boolean moving;
	/**
	 * Pixels advanced per frame; at 16, a one-tile step of 16 pixels finishes in a single frame.
	 */
	public int speed = 16;

	/**
	 * Points from the unit's own tile to the destination; advance removes them from the front and
	 * nextStep reads the back.
	 */
	public Vector path = new Vector();

	/**
	 * When set, draw puts an "e" beside the unit for kinds 1 and 2.
	 */
	public boolean marked;
	public int healthDigit;

	/**
	 * Set by strikeUnit when hp drops to 0 or below, which starts the blink in update. isDead
	 * tests hp directly instead.
	 */
	public boolean dead = false;

	public boolean visible = true;
	/**
	 * Counts frames since death; once it passes blinkPeriod, visible flips every frame, because
	 * the timer is never reset.
	 */
	public int blinkTimer = 0;
	public int blinkPeriod = 1;


	public Unit ()
	{
		marked = false;
	}

	/**
	 * Two units are equal when they stand on the same tile, whatever their other fields hold.
	 */
	public final boolean equals(Object other)
	{
		if (!(other instanceof Unit))
			{
				return false;
			}
		
		Unit o = (Unit)other;
		if (column == o.column && row == o.row)
			{
				return true;
			}
		return false;
	}

	//载入已知单位数据
	public final boolean load(DataReader in, SpriteBank sprites, MapData simdata)
	{
		try
			{
				// Packed little-endian short: bits 0-4 are the column, bits 5-9 the row and bits
				// 10-12 the kind. For 2115 this gives column 3, row 2 (2115>>5 = 66, 66&31 = 2)
				// and kind 2 (2115>>10 = 2).
				short s0 = in.readLeShort();
				column = (byte)(s0 & 0x1f);
				row = (byte)((s0 >> 5) & 0x1f);
				kind = (byte)((s0 >> 10) & 0x7);

				// Next byte: bits 0-2 are the movement class and bits 3-4 the level (0..3).
				byte b0 = in.readSignedByte();
				moveType = (byte)(b0 & 0x7); 
				level = (byte)((b0 >> 3) & 0x3);
				
				initialize(sprites,simdata);
				return true;
			}
		catch (IOException ex) 
			{ 
			}

		// A read failure returns false; fields decoded before the failure keep their new values,
		// and initialize is skipped.
		return false;
	}

	//配置精灵和HP
	public final void initialize(SpriteBank sprites,MapData simdata)
	{
		// The sprite sequence and the full hp both come from MapData for the current moveType and
		// level, so calling this again, as levelUp does, also restores hp to the maximum.
		sprite = new Animation(simdata.getSequenceId(moveType,level),sprites);
		hp = simdata.getMaxHp(this);
	}

	//帧运算
	public final void update(MapData simdata, Viewport viewport)
	{
		if (dead)
			{
				// On the first frame after death the timer becomes 1, which is not above
				// blinkPeriod 1; from the second frame on, visibility toggles every frame.
				blinkTimer ++;
				if (blinkTimer > blinkPeriod)
					{
						visible = !visible;
					}
			}

		sprite.advance();
		// The sprite frame advances every frame, even while dead, before the position step.
		advance(viewport);

		// Health as a digit 0-9: hp 45 of 50 gives 9, full hp gives 10 and is capped to 9.
		// getMaxHp must not be 0.
		healthDigit = hp * 10 / simdata.getMaxHp(this);
		if (healthDigit > 9)
			{
				healthDigit = 9;
			}
	}

	public final void draw(SpriteBank sprites, DirectGraphics dg, Graphics graphs, Viewport viewport)
	{
		if (!visible)
			{
				return;
			}

		// World pixel position: 16-pixel tiles plus the slide offset within the current step.
		int x = column * 16 + offsetX;
		int y = row * 16 + offsetY;

		//只绘制视口内单位
		if (!viewport.intersects(x, y, sprite.getWidth(), sprite.getHeight()))
			{
				return;
			}

		x = viewport.toScreenX(x);
		y = viewport.toScreenY(y);

		//绘制
		switch (kind)
			{
				case 0:
					sprite.paint(sprites, dg, graphs, x, y, 0);
					break;
				// 8192 is DirectGraphics.FLIP_HORIZONTAL, so side 1 is drawn mirrored; other kinds
				// are drawn unflipped, and a kind above 2 draws no sprite.
				case 1:
					sprite.paint(sprites, dg, graphs, x, y, 8192);
					break;
				case 2:
					sprite.paint(sprites, dg, graphs, x, y, 0);
					break;
			}
		// Sets the clip to a 176 by 208 rectangle at the origin before the text is drawn, whatever
		// clip the sprite painting left behind.
		graphs.setClip(0,0,176,208);

		//生命比例文本
		if (!isDead())
			{
				// The health digit sits 9 pixels below the sprite's top-left corner; the last
				// drawText argument differs by side, and kind 0 shows no digit.
				if (kind == 2)
					{
						sprites.drawText(String.valueOf(healthDigit),graphs, x, y + 9, 0);
					}
				else if (kind == 1)
					{
						sprites.drawText(String.valueOf(healthDigit),graphs, x, y + 9, 1);
					}
			}

		//文字标记
		if (marked)
			{
				if (kind == 2)
					{
						sprites.drawText("e", graphs, x + 9, y + 9, 0);
					}
				else if (kind == 1)
					{
						sprites.drawText("e", graphs, x + 9, y + 9, 1);				
					}
			}
	}

	//原地绘图
	public final void drawAt(SpriteBank sprites, DirectGraphics dg, Graphics graphs, int x, int y)
	{
		sprite.paint(sprites, dg, graphs, x, y, 0);
	}

	//维持请求中的移动
	private void startMove(int dx, int dy)
	{
		// A request made during a step, or one with zero distance, is ignored.
		if (moving)
			{
				return;
			}

		if (dx == 0 && dy == 0)
			{
				return;
			}

		moving = true;
		moveDx = dx;
		moveDy = dy;
	}

	//从该列,行移动栅格
	private void moveTowards(int x, int y)
	{
		// Deltas are relative to the current tile, so adjacent path points give ±1 on one axis.
		startMove(x - column, y - row);
	}


	//沿距离表追踪路径,不裁剪
	public final void setPathTo(int column, int row, Level mapdata,byte [][] moveable)
	{
		// Needs distances filled for this unit by computeDistances. An unreached or occupied
		// target leaves the current path untouched, and the path is not cut to the move allowance.
		Vector path = tracePath(column,row,mapdata,moveable);
		if (path == null)
			{
				return;
			}

		this.path = path; 
	}

	//使用帧表启发法寻路
	public final void planPath(int x, int y, Level mapdata, MapData simdata, int algorithm,byte [][] moveable)
	{
		// Stays null for an algorithm other than 0 or 1, so the current path is kept.
		Vector path = null;

		switch (algorithm)
			{
				//最大帧路径点
				case 0:
					// Case 0 looks at the four neighbours of (x, y) that are empty in moveable,
					// picks the one with the most movement left, then traces to it. Ties keep the
					// first in north, south, west, east order, and unreached cells (-1) never beat
					// the starting value of -1.
					int fi = -1, fj = -1;
					short fmax = -1;
					//North
					if (y > 0)
						{
							// The bound of 19 assumes a 20 by 20 grid, matching the size of the
							// distances table.
							if (distances[x][y - 1] > fmax)
								{
									if (moveable[x][y - 1] == -1)
										{
											fi = x;
											fj = y - 1;
											fmax = distances[fi][fj];
										}
								}
						}
					//South
					if (y < 19)
						{
							if (distances[x][y + 1] > fmax)
								{
									if (moveable[x][y + 1] == -1)
										{
											fi = x;
											fj = y + 1;
											fmax = distances[fi][fj];
										}
								}
						}
					//West
					if (x > 0)
						{
							if (distances[x - 1][y] > fmax)
								{
									if (moveable[x - 1][y] == -1)
										{
											fi = x - 1;
											fj = y;
											fmax = distances[fi][fj];
										}
								}
					
						}
					//East
					if (x < 19)
						{
							if (distances[x + 1][y] > fmax)
								{
									if (moveable[x + 1][y] == -1)
										{
											fi = x + 1;
											fj = y;
											fmax = distances[fi][fj];
										}
								}
						}
					//Trace a least-cost path to the extremum
					if (fi != -1 && fj != -1)
						{
							path = tracePath(fi, fj, mapdata,moveable);
						}
					break;
				//最大范围内帧路径点
				case 1:
					//Get the value of this cell
					if (distances[x][y] == -1)  
						{ //不在最小图上
							int iStart = -1, jStart = -1;
							int iEnd = -1, jEnd = -1;
							int imax = -1, jmax = -1;
							short localMax = -1;

							//Failsafe - Choose nearby space to warp to
							iStart = x - 1;
							jStart = y - 1;
							iEnd = x + 1;
							jEnd = y + 1;
							if (iStart < 0) iStart = 0;
							if (jStart < 0) jStart = 0;
							if (iEnd > 19) iEnd = 19;
							if (jEnd > 19) jEnd = 19;

							// For target (0,5) the box covers columns 0..1 and rows 4..6.
							for (int j = jStart; j <= jEnd; j ++)
								{
									for (int i = iStart; i <= iEnd; i ++)
										{
											if (distances[i][j] > localMax)
												{
													if (moveable[i][j] == -1)
														{
															localMax = distances[i][j];
															imax = i;
															jmax = j;
														}
												}
										}
								}

							if (imax != -1 && jmax != -1)
								{
									path = tracePath(imax, jmax, mapdata,moveable);
								}
						}
					else
						{ 
							//朝最大帧移动
							path = tracePath(x, y, mapdata,moveable);
						}//end if()
					break;
			}//end switch()
	
		//Trim the path
		path = trimPath(path,simdata,moveable);
		if (path == null)
			{
				return;
			}
		this.path = path; 
	}

	//页面中的下一个点
	public final Point nextStep()
	{
		// The last element is the path's destination, not the tile the unit moves to next.
		if (path.isEmpty())
			{
				return null;
			}

		return (Point)path.lastElement();
	}

	//管理运动和视口翻滚
	private void advance(Viewport viewport)
	{
		//移动到下一路径节点
		if (!moving)
			{
				if (path.isEmpty())
					{
						return;
					}

				// The first point of a traced path is the unit's own tile. moveTowards ignores it
				// as a zero step and it is still removed, so the real move starts on the following
				// frame.
				Point next = (Point)path.firstElement();
				moveTowards(next.x, next.y);

				path.removeElementAt(0);

					//视角滚动
				
				if (!viewport.containsTile(column, row))
					{  //当前点不在视图内
						// If the unit is off screen, the view jumps to centre on it rather than
						// scrolling.
						viewport.centerOnTile(column, row);
					}
				else
					{	//进行滚动
						// Otherwise the view scrolls one tile toward the move when the tile beyond
						// the next one is out of view, which keeps a one-tile margin ahead. Each
						// check keeps the other axis at the current row or column.
						int dx = 0, dy = 0;
						if (next.x < column)
							{
								if (!viewport.containsTile(next.x - 1,row))
									dx = -1;
							}
						else if (next.x > column)
							{
								if (!viewport.containsTile(next.x + 1, row))
									dx = 1;
							}
						if (next.y < row)
							{
								if (!viewport.containsTile(column, next.y - 1))
									dy = -1;
							}
						else if (next.y > row)
							{
								if (!viewport.containsTile(column, next.y + 1))
									dy = 1;
							}
						viewport.startScroll(dx, dy);
					}
			}

		//执行横向移动
		if (moveDx < 0)
			{
				// The offset grows by speed until it covers the full step of moveDx*16 pixels;
				// then the tile coordinate is updated and the offset reset. At speed 16, a step of
				// -1 finishes on the first frame (offset -16 <= -16).
				offsetX -= speed;
				if (offsetX <= moveDx * 16)
					{
						offsetX = 0;
						column += moveDx;
						moveDx  = 0;
					}
			}
		else if (moveDx > 0)
			{
				offsetX += speed;
				if (offsetX >= moveDx * 16)
					{
						offsetX = 0;
						column += moveDx;
						moveDx  = 0;
					}
			}

		//执行纵向移动
		if (moveDy < 0)
			{
				// Vertical movement runs in the same frame as horizontal movement, so a step with
				// both deltas moves diagonally.
				offsetY -= speed;
				if (offsetY <= moveDy * 16)
					{
						offsetY = 0;
						row += moveDy;
						moveDy = 0;
					}
			}
		else if (moveDy > 0)
			{
				offsetY += speed;
				if (offsetY >= moveDy * 16)
					{
						offsetY = 0;
						row += moveDy;
						moveDy  = 0;
					}
			}

		//判断移动结束

		if (moveDx == 0 && moveDy == 0)
			{
				// Only now can advance take the next waypoint, which happens on the following
				// frame.
				moving = false;
			}
	}

	/**
	 * Shared by all units and indexed [column][row]. Each entry holds the movement points left on
	 * arrival, or -1 if the tile was not reached. computeDistances fills it, and tracePath,
	 * trimPath and planPath read it.
	 */
	private static short[][] distances = new short[20][20];

	private static void resetDistances()
	{
		for (int j = 0; j < distances.length; j ++)
			{
				for (int i = 0; i < distances[j].length; i ++)
					{
						distances[j][i] = -1;
					}
			}
	}

	//使用Frontier算法,主要负责计算移动力

	public final Vector computeDistances(short maxDistance, 
																			 Level mapdata,byte [][] unitmap)
	{
		// Clears the shared table, discarding the previous unit's results.
		resetDistances();

		// Marks cells already queued in the next layer so that each appears there once per round;
		// the marks are cleared after every round.
		byte[][] edged = new byte[mapdata.tileCols][mapdata.tileRows];
		int px, py;
		for (py = 0; py < edged.length; py ++)
			{
				for (px = 0; px < edged[py].length; px ++)
					{
						edged[py][px] = 0;
					}
			}

		
		Vector frontier = new Vector();
		Vector backLayer = new Vector();
		Vector reachable = new Vector();

		Point here = null;

		Point home = new Point(column, row);
		frontier.addElement(home);
		reachable.addElement(home);
		// Home starts with the full budget, and each step subtracts the cost of the tile entered,
		// so higher values mean a cheaper route from home.
		distances[column][row] = maxDistance;
		while (frontier.size() != 0)
			{
				Enumeration e = frontier.elements();
				while (e.hasMoreElements())
					{
						here = (Point)e.nextElement();

						//North
						//（北面）空格或同阵营单位所在格可以通过
						
						if (here.y > 0 && 
								(unitmap[here.x][here.y - 1] ==  -1 ||
								 unitmap[here.x][here.y - 1] == kind)
								)
							{
								// A neighbour is passable if it is empty (-1) or holds a unit of
								// the same kind. moveType 8 pays 1 per tile whatever the terrain.
								short newDis;
								if (moveType != 8)
										newDis = (short)(distances[here.x][here.y] -mapdata.getMoveCost(here.x, here.y -1));
								else 
									newDis =(short)(distances[here.x][here.y]-1);

								// A cell is updated only if this route leaves more points than any
								// earlier one. Since cells start at -1, only results of 0 or more
								// are stored: with budget 4 and cost 2 per tile the values run 4,
								// 2, 0, and a third tile (-2) is never reached.
								if (newDis > distances[here.x][here.y -1])
									{
										distances[here.x][here.y -1] = newDis;
										// An improved cell is queued for the next round even if it
										// was expanded before, so a cheaper route found later
										// still spreads. The loop ends when a round improves
										// nothing.
										if (edged[here.x][here.y -1] == 0)
											{
												backLayer.addElement(new Point(here.x, here.y -1));
												edged[here.x][here.y -1] = 1;
											}
									}
							}
						

						//South
						if (here.y < mapdata.tileRows -1  && 
								(unitmap[here.x][here.y + 1] ==  -1 ||
								 unitmap[here.x][here.y + 1] == kind)
								)
							{
								short newDis;
								if (moveType != 8)
										newDis = (short)(distances[here.x][here.y] - mapdata.getMoveCost(here.x, here.y +1));
								else 
									newDis = (short)(distances[here.x][here.y] - 1);
								if (newDis > distances[here.x][here.y +1])
									{
										distances[here.x][here.y +1] = newDis;
										if (edged[here.x][here.y +1] == 0)
											{
												backLayer.addElement(new Point(here.x, here.y + 1));
												edged[here.x][here.y +1] = 1;
											}
									}
							}
						

						//West
						if (here.x > 0 && 
								(unitmap[here.x-1][here.y] ==  -1 ||
								 unitmap[here.x-1][here.y] == kind)
								)
							{
								short newDis;
								if (moveType != 8)
										newDis = (short)(distances[here.x][here.y] - mapdata.getMoveCost(here.x -1, here.y));
								else 
									newDis = (short)(distances[here.x][here.y] - 1);
								if (newDis > distances[here.x -1][here.y])
									{
										distances[here.x -1][here.y] = newDis;
										if (edged[here.x -1][here.y] == 0)
											{
												backLayer.addElement(new Point(here.x - 1, here.y));
												edged[here.x -1][here.y] = 1;
											}
									}
							}

						//East
						if (here.x < mapdata.tileCols- 1 && 
								(unitmap[here.x+1][here.y] ==  -1 ||
								 unitmap[here.x+1][here.y] == kind)
								)
							{
								short newDis;
								if (moveType != 8)
										newDis = (short)(distances[here.x][here.y] -mapdata.getMoveCost(here.x +1, here.y));
								else 
									newDis =(short)(distances[here.x][here.y]-1);

								if (newDis > distances[here.x +1][here.y])
									{
										distances[here.x +1][here.y] = newDis;
										if (edged[here.x +1][here.y] == 0)
											{
												backLayer.addElement(new Point(here.x + 1, here.y));
												edged[here.x +1][here.y] = 1;
											}
									}
							}
					}

				// Clears the queue marks for the next round.
				for (int i = 0; i < backLayer.size(); i ++)
					{
						here = (Point)backLayer.elementAt(i);
						edged[here.x][here.y] =  0;
					}

				//Flip Flop
				Vector swap = frontier;
				// The newly built layer becomes the frontier, and the old frontier, now processed,
				// is emptied so it can collect the next layer.
				frontier = backLayer;
				backLayer = swap;
				//Clear the Stack
				swap.removeAllElements();
			}
	
		// Walks the whole 20 by 20 table, so unitmap must be at least that size.
		for (int i = 0; i < distances.length; i ++ )
			{
				for (int j = 0; j < distances[i].length; j ++)
					{
						// Reached cells that are occupied, such as friendly units passed through,
						// are left out; home was added at the start.
						if (distances[i][j] != -1 && unitmap[i][j] ==  -1) 
							{ // 可到达
								reachable.addElement(new Point(i, j));
							}
					}
			}

		return reachable;
	}

	//使用CPA算法,只负责计算移动力

	public final Vector findDistances(Level mapdata,MapData simdata, byte[][] moveable)
	{
		// The unit's movement points are the budget. moveable is the unit map, with -1 for empty
		// cells and a side's kind otherwise.
		short maxdistance = simdata.getMovePoints(this);
		return computeDistances(maxdistance,mapdata,moveable);
	}


	//计算由Frontier算法提供的路径
	private Vector tracePath(int column, int row, Level mapdata,byte [][] unitmap)
	{
		// The target must have been reached in the last computeDistances and must be empty;
		// otherwise the result is null.
		if (distances[column][row] == -1  || unitmap[column][row] != -1)
			{
				return null;
			}

		Vector path = new Vector();
		Point dest = new Point(column, row);
		Point source = new Point(this.column, this.row);
		Point here = new Point(dest.x, dest.y);
		Vector stack = new Vector();
		short maxPremium;
		int i;

		stack.addElement(here);
		i = 0;

		// Walks back from the target, each time to the neighbour with the most points left, which
		// leads toward home where the value is highest. Ties keep the first of north, south, west,
		// east.
		while (!dest.equals(source))
			{
				maxPremium = -1;

				if (dest.y > 0)
					{	//north
						maxPremium = distances[dest.x][dest.y - 1];
						i = 0; /* north */
					}
				if (dest.y < mapdata.tileRows -1 && 
						distances[dest.x][dest.y + 1] > maxPremium)
					{ //south
						maxPremium = distances[dest.x][dest.y + 1];
						i = 1; /* south */
					}

				if (dest.x > 0 && distances[dest.x - 1][dest.y] > maxPremium)
					{ //west
						maxPremium = distances[dest.x - 1][dest.y];
						i = 2; /* west */
					}
				if (dest.x < mapdata.tileCols - 1 && 
						distances[dest.x + 1][dest.y] > maxPremium)
					{ //east
						i = 3; /* east */
					}

				// Each visited tile is pushed, so the stack runs from the target to home.
				switch (i)
					{
						case 0:  //北上
							dest.y --;
							here = new Point(dest.x, dest.y);
							break;
						case 1:  //南下
							dest.y ++;
							here = new Point(dest.x, dest.y);
							break;
						case 2:  //西移
							dest.x --;
							here = new Point(dest.x, dest.y);
							break;
						case 3:  //东移
							dest.x ++;
							here = new Point(dest.x, dest.y);
							break;
					}
				stack.addElement(here);
			}  //computed the path

		// Popping reverses the order: with the unit at (2,2) and target (2,4), the stack
		// [(2,4),(2,3),(2,2)] gives the path [(2,2),(2,3),(2,4)].
		while (!stack.isEmpty())
			{
				path.addElement(stack.lastElement());
				stack.removeElementAt(stack.size() - 1);
			}

		return path;
	}

	//去除路径缓冲区无效的点
	private Vector trimPath(Vector path, MapData simdata, byte[][] unitmap)
	{
		if (path == null) 
			return null;

		// The cost of reaching a point is the home value minus the point's value, and the kept
		// prefix stops at the first point costing more than the allowance. With home at 5 and
		// allowance 3, a point at 1 costs 4, so it and every later point are cut.
		short allowance = simdata.getMovePoints(this);
		int i = 0,j = 0;
		Point last = null;

		for (i = 0; i < path.size(); i ++)
			{
				last = (Point)path.elementAt(i);

				if (allowance <	distances[column][row] - distances[last.x][last.y])
					{
						break;
					}
				j ++;
			}

		//此刻,J 是 PATH缓冲区之中的可达点的个数
		Vector trimmed = new Vector();
		// Copies the first j points, so the input Vector is not changed.
		for (i = 0; i < j; i ++)
			{
				trimmed.addElement(path.elementAt(i));
			}

		// Then drops trailing points on occupied tiles so the unit never stops on another unit. At
		// most j points are removed, which can leave the Vector empty.
		for (i = 0; i < j; i ++)
			{
				last = (Point)trimmed.lastElement();
				if (unitmap[last.x][last.y] == -1)
					{ //空单位
						break;
					}
				trimmed.removeElementAt(trimmed.size() - 1);
			}

		//此刻, PATH缓冲区是去除无效的点的集合

		return trimmed;
	}

	//攻击单位并结算经验
	private static void strikeUnit(Unit attacker, Unit defended, MapData simdata, Level mapdata, TileGrid pool)
	{
		// Subtracting an int from the short hp narrows the result back to short.
		defended.hp -= computeDamage(attacker, defended, simdata, mapdata, pool);
		if (defended.hp <= 0)
			{
				defended.dead = true;
				//获得经验
				if (attacker.level < simdata.maxLevel - 1)
					{
						// XP is granted only for a kill, and only while the attacker's level is
						// below maxLevel - 1.
						attacker.xp += simdata.getXpGiven(defended);
					}
			}
	}

	//伤害计算
	private static int computeDamage(Unit attacker, Unit defended, MapData simdata, Level mapdata, TileGrid pool)
	{
		int attackFactor;
		int damage = 0;
		// A relation code of 2 from the TileGrid adds 100 percent to the damage multiplier; any
		// other code adds nothing.
		switch (pool.get(attacker, defended))
			{
				case 2:
					attackFactor = 100;
					break;
				default:
					attackFactor = 0;
			}
		short attack = simdata.getAttack(attacker);
		short defense = simdata.getDefense(defended);
		byte cellBonus = mapdata.getAttackBonus(attacker);
		// Attack minus defence and the defender's tile bonus, scaled by the multiplier in percent
		// with integer division. For attack 12, defence 5, tile bonus 2, code 2 and cell bonus 10:
		// 5 * 210 / 100 = 10.
		damage = (attack - defense - mapdata.getDefenseBonus(defended.column, defended.row)) * (100 + attackFactor + cellBonus) / 100;
		// Negative results clamp to 0, so a hit never heals.
		if (damage < 0)
			{
				damage = 0;
			}
		return damage;
	}

	//计算攻击力
	private static int attackPower(Unit attacker, MapData simdata)
	{
		int power = 0;
		power += simdata.getAttack(attacker);
	
		// Narrows the attack value to short range.
		power = ((short)power);
		return power;
	}

	//敌人攻击行为
	private static void strikeBase(Unit attacker, Cell defended, MapData simdata)
	{
		// Damage to a base ignores defence and lowers its timer by the raw attack value.
		defended.timer -= attackPower(attacker, simdata);
	}

	//攻击单位
	public final void attackUnit(Unit defended, MapData simdata, Level mapdata, TileGrid pool)
	{
		strikeUnit(this, defended, simdata, mapdata, pool);
	}

	//攻击神龛
	public final void attackBase(Cell defended, MapData simdata)
	{
		strikeBase(this, defended, simdata);
	}
	
	//获取移动范围
	public static Vector reachableTiles(int column, int row, int maxdistance, Level mapdata)
	{
		byte[][] edged = new byte[mapdata.tileCols][mapdata.tileRows];
		int px, py;
		for (py = 0; py < edged.length; py ++)
			{
				for (px = 0; px < edged[py].length; px ++)
					{
						edged[py][px] = 0;
					}
			}
		
		Vector frontier = new Vector();
		Vector backLayer = new Vector();
		Vector reachable = new Vector();

		Point here = null;

		Point home = new Point(column, row);
		// Home is marked as visited, so it is never added to the result.
		edged[home.x][home.y] = 0x1;

		frontier.addElement(home);

		// A plain flood by step count, one ring per pass, that ignores terrain cost and units.
		// Marks are never cleared, so each tile is listed once. In open ground, budget 1 gives 4
		// tiles, budget 2 gives 12, and a budget of 0 or less gives none.
		while (maxdistance > 0)
			{
				Enumeration e = frontier.elements();
				while (e.hasMoreElements())
					{
						here = (Point)e.nextElement();

						//North
						if (here.y > 0 && 
								edged[here.x][here.y - 1] == 0)
							{
								Point p = new Point(here.x, here.y -1);
								backLayer.addElement(p);
								edged[here.x][here.y -1] = 1;
								reachable.addElement(p);
							}

						//South
						if (here.y < mapdata.tileRows -1  && 
								edged[here.x][here.y + 1] == 0)
							{
								Point p =	new Point(here.x, here.y + 1);
								backLayer.addElement(p);
								edged[here.x][here.y +1] = 1;
								reachable.addElement(p);
							}

						//West
						if (here.x > 0 && 
								edged[here.x -1][here.y] == 0)
							{
								Point p = new Point(here.x -1, here.y);
								backLayer.addElement(p);
								edged[here.x -1][here.y] = 1;
								reachable.addElement(p);
							}

						//East
						if (here.x < mapdata.tileCols- 1 && 
								edged[here.x+1][here.y] == 0)
							{
								Point p = new Point(here.x + 1, here.y);
								backLayer.addElement(p);
								edged[here.x +1][here.y] = 1;
								reachable.addElement(p);
							}
					}
	
				//翻转
				Vector swap = frontier;
				frontier = backLayer;
				backLayer = swap;

				swap.removeAllElements();

				maxdistance --;
			}

		return reachable;
	}

	//使用CPA算法来准备获得最大移动单位
	public final Vector getReachable(Level mapdata, MapData simdata)
	{
		// Uses the attack range, not movement points, so the result is the set of tiles within
		// attack reach.
		short allowance = simdata.getAttackRange(this);
		return reachableTiles(column, row,allowance, mapdata);
	}

	//升级
	public final void levelUp(MapData simdata, SpriteBank sprites)
	{
		// The level stops at maxLevel; initialize then reloads the sprite and resets hp to the new
		// maximum. xp is not changed here.
		if (level < simdata.maxLevel) 
			{
				level ++;
			}
		initialize(sprites,simdata);
	}

	//看看单位会打出多少伤害
	public final int damageTo(Unit defended, MapData simdata, Level mapdata, TileGrid pool)
	{
		int mod, damage, maxhp, side, levelFactor, killFactor;
		damage = computeDamage(this, defended, simdata, mapdata, pool);

		maxhp = simdata.getMaxHp(defended);
		side = simdata.getCost(defended);
		mod = 3;
		// Scores a target: damage times the defender's cost, times 5 for moveType 0 or 3
		// otherwise, times level + 1, doubled for a kill, over its max hp. For damage 10, cost 20,
		// level 0, no kill and max hp 50: 10*20*3*1*1/50 = 12.
		if (defended.moveType == 0) 
			{
				mod = 5;
			}
		levelFactor = defended.level + 1;
		killFactor = 1;
		if (defended.hp - damage <= 0)
			{
				killFactor = 2;
			}
		return damage * side * mod * levelFactor * killFactor / maxhp;
	}

	//估算对神龛的攻击价值
	public final int damageBase(Cell defended, MapData simdata)
	{
		short maxhp;
		int side;
		// Scores a base the same way: 1000 times attack over timerMax, doubled if the hit empties
		// the timer. With attack 10 and timerMax 100 the score is 100, or 200 when the timer is 10
		// or less.
		maxhp = defended.timerMax;
		side = attackPower(this, simdata);
		int killFactor = 1;
		if (defended.timer - side <= 0)
			{
				killFactor = 2;
			}
		return 1000 * side * killFactor / maxhp;
	}

	public final int distanceTo(Unit m2)
	{
		// Manhattan distance in tiles.
		return Math.abs(column - m2.column) + Math.abs(row - m2.row);
	}

	public final int distanceTo(Cell c2)
	{
		return Math.abs(column - c2.column) + Math.abs(row - c2.row);
	}

	//mark base as our own
	public final void markBase(Cell base)
	{
		//看看是否是步兵
		if (moveType != 0)
			{
				// Units other than moveType 0 cannot claim bases.
				return;
			}

		//标记	
		if (kind == 2)
			{
				// The base takes the unit's kind as its state; a kind 0 unit changes nothing.
				if (base.state != 2)
					{
						base.state = 2;
					}
			}
		else if (kind == 1)
			{
				if (base.state != 1)
					{
						base.state = 1;
					}
			}
	}

	//修复神龛
	public final void repairBase(Cell base)
	{
		//步兵
		if (moveType != 0)
			{
				return;
			}
		// Only base kinds 2 and 3 can be repaired, and only by a moveType 0 unit of the side that
		// owns the base; a kind 0 unit skips the ownership check.
		if (base.kind != 3 && base.kind != 2)
			{
				return;
			}

		//看看神龛,敌人？盟军？
		if (kind == 2)
			{
				if (base.state != 2)
					{
						return;
					}
			}
		else if (kind == 1)
			{
				if (base.state != 1)
					{
						return;
					}
			}

		//修复
		base.timer += base.timerMax / 2;
		// Adds half the maximum and caps the result: with timerMax 100, a timer of 70 becomes 120
		// and is then capped to 100.
		if (base.timer >= base.timerMax)
			{
				base.timer = base.timerMax;
			}
	}

	//看看单位是否有经验等级
	public final boolean canUpgrade(MapData simdata)
	{
		// Only reports readiness; levelUp must be called separately.
		if (xp >= simdata.getXpNeeded(this))
			{
				return true;
			}
		return false;
	}

	//单位是否已经死亡
	public final boolean isDead()
	{
		// Based on hp alone, independent of the dead flag, which only strikeUnit sets.
		if (hp <= 0)
			{
				return true;
			}

		return false;
	}

	//自动恢复
	public final void heal(MapData simdata)
	{
		short maxHp = simdata.getMaxHp(this);
		if (hp < maxHp)
			{
				// Regains a fifth of the maximum, capped: with max 50, hp 42 becomes 52 and is
				// then capped to 50. A maximum below 5 gives no gain.
				hp += maxHp / 5;
				if (hp > maxHp)
					{
						hp = maxHp;
					}
			}
	}
}
