/*
 * Runs one mission of a turn-based battle on tiles, drawn on a 176 by 208 screen. The constructor
 * loads the mission's map and sorts its units into three side lists. It also builds the menus,
 * loads an intro script and starts in state 26. Each handleInput call filters the key, runs one
 * step of the frame state machine, then checks for a win or loss; paint draws the screen that
 * matches the same frame value. onMenuAction is called back by the MenuBox objects and moves
 * between states. The occupancy grid, the range vectors, activeUnit, selectedUnit, targetBuilding
 * and the funds and gold counters are shared by player input, the computer turn (states 13 to 18)
 * and the spell states 29 to 31.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Battle screen for one mission. Keys drive the units in playerUnits (kind 2) and buildings of
 * state 2. runAiTurn drives computerUnits and buildings of state 1. The frame value selects what
 * update does and what paint draws.
 */
public final class MissionCanvas extends Sprite implements MenuListener {

    public MissionCanvas(GameCanvas gameCanvas, SpriteBank spriteBank, FloorData floorData, ByteGrid attackTable, MapData mapData, TileGrid tileGrid, int missionIndex) {
        super(gameCanvas);
        active = false;
        this.spriteBank = spriteBank;
        this.floorData = floorData;
        this.attackTable = attackTable;
        missionNumber = missionIndex;

        level = new Level(spriteBank, floorData, attackTable);
        level.load(new StringBuffer("/mission").append(missionIndex).append("_1.map").toString(), mapData);

        int tile_cols;
        int tile_rows = tile_cols = 0;
        // occupancy is indexed [column][row] and sized from the loaded level. Every entry must
        // start at -1 (free) before placeUnits writes the loaded units into it, so this fill has
        // to come first.
        occupancy = new byte[level.tileCols][];
        for (int i = 0; i < occupancy.length; i++) {
            occupancy[i] = new byte[level.tileRows];
            for (int j = 0; j < level.tileRows; j++)
                occupancy[i][j] = -1;

        }

        this.mapData = mapData;
        this.tileGrid = tileGrid;
        // buildings is the Level's own object array, not a copy, so ownership and timer changes
        // made through it are the ones the Level holds.
        buildings = level.objects;
        computerUnits = new Vector(20);
        playerUnits = new Vector(20);
        neutralUnits = new Vector(20);
        // placeUnits also marks occupancy, so it relies on the grid built just above.
        placeUnits(level.actors);
        view = new Viewport(level.tileCols, level.tileRows);
        mover = new Mover(24, spriteBank, view, level.tileCols, level.tileRows);
        // funds is the computer's purse and gold is the player's. The player starts with 1000 and
        // the computer with 100.
        funds = 100;
        gold = 1000;
        // These starting caps never survive. The two updateCap calls right after always overwrite
        // them from the kind-1 buildings on the loaded map.
        computerCap = 16;
        playerCap = 8;
        updateCap(2);
        updateCap(1);
        moveRange = new Vector();
        attackRange = new Vector();
        // The move highlight and the attack highlight are frames 0 and 1 of the sprite with id 3.
        moveCursorId = spriteBank.indexOfId(3);
        moveCursorFrame = spriteBank.findFrame(moveCursorId, 0);
        attackCursorId = spriteBank.indexOfId(3);
        attackCursorFrame = spriteBank.findFrame(attackCursorId, 1);
        unitCandidates = new Vector();
        buildingCandidates = new Vector();
        selectedUnit = null;
        activeUnit = null;
        hoverTerrain = -1;
        moveOrigin = new Point(0, 0);
        moveTarget = new Point(0, 0);
        createMenus();
        hudX = 30;
        hudY = 20;
        listX = 20;
        listY = 40;
        shopCursor = 0;
        shopTop = 0;
        shopRows = 4;
        cursorAnim = new Animation(19, spriteBank);
        shopRowHeight = 10;
        savedMode = 0;
        fundsIconId = (short) spriteBank.indexOfId(3);
        fundsIconFrame = (short) spriteBank.findFrame(fundsIconId, 6);
        fundsPos = new Point(10, 191);
        goldIconId = (short) spriteBank.indexOfId(3);
        goldIconFrame = (short) spriteBank.findFrame(fundsIconId, 7);
        // The gold icon is right-aligned so that its right edge lands at x 166, whatever its frame
        // width is.
        goldPos = new Point(166 - spriteBank.getFrameWidth(goldIconId, goldIconFrame), 191);
        arrowDown = new Animation(20, spriteBank);
        arrowUp = new Animation(21, spriteBank);
        // Starting at 208, the bottom edge of the screen, makes the first script line scroll up
        // into view from below.
        scrollY = 208;
        scrollLine = 0;
        charsPerLine = 10;
        scrollSpeed = 4;
        lineHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight();
        // One line more than fits in 208 pixels, so a line partly scrolled off the top and one
        // partly in at the bottom are both drawn. For example, a 16-pixel font gives 208 / 16 + 1
        // = 14 lines.
        visibleLines = 208 / lineHeight + 1;

        try {
            // A missing script file is only logged here, and construction goes on.
            loadScript("/scripts.txt", missionIndex);
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
        turnCount = 1;
        waitCounter = 0;
        // State 28 waits until waitCounter passes this limit, which is 21 calls with this value.
        waitLimit = 20;
        // Radius 1 around the cursor tile, plus the centre tile that states 29 and onMenuAction
        // append, makes up the spell area.
        spellRadius = 1;
        spellEffectId = 23;
        spellCenter = new Point(0, 0);
        spellEffects = new Vector();
        attackAnim = new Animation(22, spriteBank, 2);
        levelUpOffset = 0;
        // The "lv up" text rises 2 pixels per call during states 21 and 22.
        levelUpStep = 2;
        parent.setKeyStatePeriod(1);
        parent.setKeyPressPeriod(1);
        parent.paused = false;

        keyBusy = false;
        frame = 26;
        // startTurn sets frame to 26 again and puts the cursor on the player's HQ, so the mission
        // opens with the scrolling script.
        startTurn();
    }

    /**
     * i is passed on to level.tick unchanged. j is a key code that the first switch may zero
     * before the state machine sees it, so a held key does not fire on every call.
     */
    public final void handleInput(int i, int j) {
        switch (frame) {
            case 1:
            case 4:
            case 8:
            case 29:
                // In cursor states, keys other than -6 and -7 pass every call and arm keyBusy, so
                // the cursor moves while a key is held. A -6 or -7 press passes only if keyBusy
                // was armed, then disarms it. For example, holding -6 fires once, then reads as 0
                // until some other input, or no key, re-arms it.
                if (j != -6 && j != -7) {
                    keyBusy = true;
                    break;
                }
                if (keyBusy) {
                    keyBusy = false;
                } else {
                        j = 0;
                }
                break;

            default:
                // In the other states a key passes only on the call after keyBusy was armed, and a
                // no-key call arms it. A held non-soft key is swallowed on one call, then re-armed
                // because repeatLimit is 0, so it acts on every second call. A held -6 or -7 acts
                // once.
                if (j != 0) {
                    if (keyBusy) {
                        keyBusy = false;
                        break;
                    }
                    if (j != -6 && j != -7) {
                        repeatCount++;
                        if (repeatCount > repeatLimit) {
                            repeatCount = 0;
                            keyBusy = true;
                        }
                    }
                    j = 0;
                } else {
                    keyBusy = true;
                }
                break;
        }

        Cell cell, cell1, cell2;
        Unit unit, unit2, unit3;
        // The state machine. 1 is the free cursor. 2, 3, 6, 7 and 12 are menus. 4 picks a move
        // tile, 5 walks, 8 picks a target and 10 plays an attack. 11 is the shop. 13 to 18 are the
        // turn of computerUnits and its hand-offs. 21 to 24 are death and level-up pauses. 25 is
        // info, 26 and 32 scroll the script, 27 shows the result, 28 waits, and 29 to 31 cast the
        // spell.
        switch (frame) {
            case 1:
                // keyToAction turns the key code into a game action for the Mover, which owns
                // tileX and tileY. view.update then follows the cursor.
                mover.handleKey(keyToAction(j), true);
                view.update();
                level.tick(i, j);
                updateUnits();
                updateBuildings();
                // The checks run in order. A state-2 unit on a state-2 building gets the
                // unit-or-building menu. Otherwise an unmarked unit gets actionMenu, or an owned
                // building of kind 2 or 3 gets buildMenu, and an empty tile gets endMenu. A unit
                // that already acted does nothing.
                if (j == -6) {
                    if (hasGarrison(mover.tileX, mover.tileY)) {
                        unitMenu.visible = true;
                        unitMenu.setSelected(0);
                        frame = 2;
                    } else
                    if ((activeUnit = findUnit(mover.tileX, mover.tileY, 2))
                            != null) {
                        if (!activeUnit.marked) {
                            actionMenu.visible = true;
                            actionMenu.setSelected(0);
                            frame = 3;
                        }
                    } else if ((selectedBuilding = findCellOfState(
									mover.tileX, mover.tileY, 2)) != null) {
                        if (selectedBuilding.kind == 3
                                || selectedBuilding.kind == 2) {
                            buildMenu.visible = true;
                            buildMenu.setSelected(0);
                            frame = 7;
                        }
                    } else {
                        endMenu.visible = true;
                        endMenu.setSelected(0);
                        frame = 12;
                    }
                } else if (j == 42) {
                    activeUnit = findTarget(mover.tileX, mover.tileY);
                    selectedBuilding = findCell(mover.tileX, mover.tileY);
                    hoverTerrain = level.getTileSlot(mover.tileX, mover.tileY);
                    hoverX = mover.tileX;
                    hoverY = mover.tileY;
                    frame = 25;
                } else if (j == 35) {
                    // jump the cursor to the first unit that has not acted yet
                    unit = null;
                    int i1 = 0;
                    do {
                        if (i1 >= playerUnits.size()
                                || !(unit = (Unit) playerUnits
										.elementAt(i1)).marked) {
                            break;
                        }
                        i1++;
                    } while (true);
                    // If every unit has acted, unit still holds the last one tested, so the cursor
                    // goes to the last unit. Only an empty list leaves the cursor where it is.
                    if (unit != null) {
                        mover.tileX = unit.column;
                        mover.tileY = unit.row;
                        view.centerOnTile(mover.tileX, mover.tileY);
                    }
                }
                break;

            case 2:
                level.tick(i, j);
                updateUnits();
                updateBuildings();
                // The menu consumes the key. A -6 choice comes back through onMenuAction, which
                // sets the next state.
                unitMenu.handleKey(j);
                if (j == -7) {
                    unitMenu.visible = false;
                    frame = 1;
                }
                break;

            case 3:
                level.tick(i, j);
                updateUnits();
                updateBuildings();
                actionMenu.handleKey(j);
                if (j == -7) {
                    unitMenu.visible = false;
                    frame = 1;
                }
                break;

            case 4:
                mover.handleKey(keyToAction(j), true);
                view.update();
                level.tick(i, j);
                updateUnits();
                updateBuildings();
                // Only a tile inside moveRange is accepted; onMenuAction filled it from
                // findDistances. The origin is saved so that cancelling in state 6 can put the
                // unit back.
                if (j == -6) {
                    if (inMoveRange(mover.tileX, mover.tileY)) {
                        moveOrigin.x = activeUnit.column;
                        moveOrigin.y = activeUnit.row;
                        moveTarget.x = mover.tileX;
                        moveTarget.y = mover.tileY;
                        // setPathTo only plans the walk. The unit moves during updateUnits, and
                        // state 5 waits for it to arrive.
                        activeUnit.setPathTo(mover.tileX, mover.tileY, level,
                                occupancy);
                        frame = 5;
                    }
                } else if (j == -7) {
                    actionMenu.visible = true;
                    frame = 3;
                }
                // blinkCounter counts 1, then 2, then resets, so blinkOn flips every second call.
                // The range highlights are drawn only while it is on.
                blinkCounter++;
                if (blinkCounter > 1) {
                    blinkCounter = 0;
                    blinkOn = !blinkOn;
                }
                break;

            case 5:
                level.tick(i, j);
                view.update();
                updateUnits();
                updateBuildings();
                // Arrival needs an exact match on both column and row. Only then does the attack
                // menu open.
                if (activeUnit.column == moveTarget.x
                        && activeUnit.row == moveTarget.y) {
                    attackMenu.visible = true;
                    attackMenu.setSelected(0);
                    frame = 6;
                }
                break;

            case 6:
                level.tick(i, j);
                view.update();
                updateUnits();
                updateBuildings();
                attackMenu.handleKey(j);
                if (j == -7) {
                    // Cancel puts the unit straight back at moveOrigin without walking. Neither
                    // the walk nor this undo rebuilds occupancy, so the grid still marks the
                    // origin tile.
                    activeUnit.column = (byte) moveOrigin.x;
                    activeUnit.row = (byte) moveOrigin.y;
                    attackMenu.visible = false;
                    frame = 4;
                }
                break;

            case 7:
                level.tick(i, j);
                view.update();
                updateUnits();
                updateBuildings();
                buildMenu.handleKey(j);
                if (j == -7) {
                    unitMenu.visible = false;
                    buildMenu.visible = false;
                    frame = 1;
                }
                break;

            case 8:
                mover.handleKey(keyToAction(j), true);
                view.update();
                level.tick(i, j);
                updateUnits();
                updateBuildings();
                if (j == -6) {
                    // findTarget prefers a state-2 unit on a shared tile. That unit is then
                    // refused because its kind is 2, so no other target on that tile is tried.
                    if ((unit3 = findTarget(mover.tileX, mover.tileY)) != null) {
                        if (unit3.kind != 2 && inAttackRange(unit3)) {
                            selectedUnit = unit3;
                            targetBuilding = null;
                            clearAttackPreview();
                            frame = 10;
                        }
                    } else if ((cell2 = findCell(mover.tileX, mover.tileY)) != null
                            && cell2.state != 2
                            && (cell2.kind == 2 || cell2.kind == 3)
                            && cellInAttackRange(cell2)) {
                        targetBuilding = cell2;
                        selectedUnit = null;
                        clearAttackPreview();
                        frame = 10;
                    }
                } else if (j == -7) {
                    // savedMode was recorded by onMenuAction when targeting began, so cancel
                    // returns to the menu that opened it: 3 for actionMenu or 6 for attackMenu.
                    if (savedMode == 3) {
                        actionMenu.visible = true;
                        frame = 3;
                    } else if (savedMode == 6) {
                        attackMenu.visible = true;
                        frame = 6;
                    }
                }
                blinkCounter++;
                if (blinkCounter > 1) {
                    blinkCounter = 0;
                    blinkOn = !blinkOn;
                }
                break;

            case 10:
                view.update();
                level.tick(i, j);
                updateUnits();
                updateBuildings();
                // Damage is applied only once the animation has finished, so the state stays at 10
                // for the whole animation.
                attackAnim.advance();
                if (attackAnim.finished) {
                    if (selectedUnit != null) {
                        activeUnit.attackUnit(selectedUnit, mapData, level, tileGrid);
                        activeUnit.marked = true;
                        // The grid is rebuilt after the attack so that later path and spawn checks
                        // see the current positions.
                        rebuildOccupancy();
                        // A dead target is not removed yet. State 23 removes it from computerUnits
                        // after a short pause.
                        if (selectedUnit.isDead()) {
                            timer = 0;
                            frame = 23;
                        } else {
                            frame = 1;
                        }
                    } else if (targetBuilding != null) {
                        activeUnit.attackBase(targetBuilding, mapData);
                        activeUnit.marked = true;
                        rebuildOccupancy();
                        frame = 1;
                    }
                }
                break;

            case 11:
                view.update();
                // The shop skips level.tick and unit updates, so the map is frozen while it is
                // open.
                handleShopKey(j);
                break;

            case 12:
                level.tick(i, j);
                view.update();
                updateUnits();
                updateBuildings();
                endMenu.handleKey(j);
                if (j == -7) {
                    endMenu.visible = false;
                    frame = 1;
                }
                break;

            case 13:
                level.tick(i, j);
                view.update();
                updateUnits();
                updateBuildings();
                // The turn message stays up for 10 ticks before the turn of computerUnits begins.
                endTurnTimer++;
                if (endTurnTimer >= 10) {
                    endTurnTimer = 0;
                    // Clears the acted marks on computerUnits, heals them on their own territory,
                    // and pays funds, in that order, before recruiting in state 17.
                    resetAttacked(1);
                    healUnits(1);
                    addIncome(1);
                    frame = 17;
                }
                break;

            case 14:
                view.update();
                level.tick(i, j);
                updateUnits();
                updateBuildings();
                // Each call lets one computer unit act, or ends the computer turn when none is
                // left idle.
                runAiTurn();
                break;

            case 15:
                view.update();
                level.tick(i, j);
                updateUnits();
                updateBuildings();
                // The AI walks only one step, which runAiTurn stored in moveTarget, so this waits
                // for that single tile.
                if (activeUnit.column == moveTarget.x
                        && activeUnit.row == moveTarget.y) {
                    rebuildOccupancy();
                    mover.tileX = activeUnit.column;
                    mover.tileY = activeUnit.row;
                    // Units with moveType 0 capture or repair the building they now stand on. A
                    // capture can change the number of kind-1 buildings, so computerCap is
                    // recomputed.
                    if (activeUnit.moveType == 0) {
                        if ((cell1 = findCell(activeUnit.column,
									activeUnit.row)) != null) {
                            if (cell1.state == 1) {
                                activeUnit.repairBase(cell1);
                            } else {
                                activeUnit.markBase(cell1);
                                updateCap(1);
                            }
                        }
                        activeUnit.marked = true;
                        frame = 14;
                    } else {
                        // Units that can attack look for a target again from their new tile. A
                        // unit first, then a building; if neither is found, the unit is marked
                        // done.
                        selectedUnit = findEnemyTarget();
                        if (selectedUnit != null) {
                            view.centerOnTile(selectedUnit.column, selectedUnit.row);
                            clearAttackPreview();
                            frame = 16;
                        } else {
                            targetBuilding = findEnemyBuilding();
                            if (targetBuilding != null) {
                                view.centerOnTile(targetBuilding.column, targetBuilding.row);
                                clearAttackPreview();
                                frame = 16;
                            } else {
                                activeUnit.marked = true;
                                frame = 14;
                            }
                        }
                    }
                }
                break;

            case 16:
                view.update();
                level.tick(i, j);
                // Unlike state 10, this does not update units or buildings while the animation
                // plays. A dead target goes through state 24 instead of 23.
                attackAnim.advance();
                if (attackAnim.finished) {
                    if (selectedUnit != null) {
                        activeUnit.attackUnit(selectedUnit, mapData, level, tileGrid);
                        activeUnit.marked = true;
                        rebuildOccupancy();
                        if (selectedUnit.isDead()) {
                            frame = 24;
                        } else {
                            frame = 14;
                        }
                    } else if (targetBuilding != null) {
                        activeUnit.attackBase(targetBuilding, mapData);
                        activeUnit.marked = true;
                        rebuildOccupancy();
                        frame = 14;
                    }
                }
                break;

            case 17:
                view.update();
                level.tick(i, j);
                updateUnits();
                updateBuildings();
                // Recruiting needs at least the cost of type 0 in funds and room under computerCap.
                // It then spawns random types from one building until a spawn fails or the money
                // or cap runs out.
                if (funds >= mapData.getCost(0, 0)
                        && computerUnits.size() < computerCap) {
                    if ((cell = pickRecruitBuilding()) != null) {
                        view.centerOnTile(cell.column, cell.row);
                        mover.tileX = cell.column;
                        mover.tileY = cell.row;
                        // The computer's share of all buildings chooses which probability table
                        // randomUnitType uses on every spawn in this loop.
                        int j1 = ownershipPercent(1);
                        do {
                            unit2 = null;
                            int k1 = randomUnitType(j1, random);
                            if (funds >= mapData.getCost(k1, 0)
                                    && computerUnits.size() < computerCap) {
                                // On a failed spawn, unit2 stays null and the loop ends. A unit
                                // type it cannot afford also ends the loop. The state is then set
                                // back to 17 whatever happened, so recruiting retries next call
                                // and leaves only through the checks above.
                                if ((unit2 = cell.trySpawn((byte) k1,
												(byte) 0, level, occupancy, mapData, spriteBank)) != null) {
                                    funds -= mapData.getCost(k1, 0);
                                    computerUnits.addElement(unit2);
                                } else {
                                    frame = 14;
                                }
                            }
                            // The grid is rebuilt after each spawn attempt so that the next
                            // trySpawn sees the unit just placed.
                            rebuildOccupancy();
                        } while (unit2 != null);
                        frame = 17;
                    } else {
                        frame = 14;
                    }
                } else {
                    frame = 14;
                }
                break;

            case 18:
                level.tick(i, j);
                view.update();
                updateUnits();
                updateBuildings();
                endTurnTimer++;
                if (endTurnTimer >= 10) {
                    endTurnTimer = 0;
                    // turnCount grows only when the turn comes back to the player, so it counts
                    // full rounds.
                    turnCount++;
                    resetAttacked(2);
                    healUnits(2);
                    addIncome(2);
                    // Puts the cursor on the first unit in playerUnits, or on the state-2 HQ when
                    // that list is empty.
                    if ((unit = firstEnemy(2)) != null) {
                        view.centerOnTile(unit.column, unit.row);
                        mover.tileX = unit.column;
                        mover.tileY = unit.row;
                    } else {
                        cell = findHq(2);
                        view.centerOnTile(cell.column, cell.row);
                        mover.tileX = cell.column;
                        mover.tileY = cell.row;
                    }
                    frame = 1;
                }
                break;

            case 21:
                view.update();
                level.tick(i, j);
                updateUnits();
                updateBuildings();
                // The text rises levelUpStep pixels per call. After 11 calls, when stepTimer
                // passes 10, it has risen 22 pixels and the level-up is applied.
                levelUpOffset += levelUpStep;
                stepTimer++;
                if (stepTimer > 10) {
                    stepTimer = 0;
                    // levelUp runs before initialize, so the unit is set up again with its new
                    // level.
                    activeUnit.levelUp(mapData, spriteBank);
                    activeUnit.initialize(spriteBank, mapData);
                    frame = 1;
                }
                break;

            case 22:
                view.update();
                level.tick(i, j);
                updateUnits();
                updateBuildings();
                stepTimer++;
                if (stepTimer > 10) {
                    stepTimer = 0;
                    activeUnit.levelUp(mapData, spriteBank);
                    activeUnit.initialize(spriteBank, mapData);
                    frame = 14;
                }
                break;

            case 23:
                view.update();
                level.tick(i, j);
                updateUnits();
                updateBuildings();
                timer++;
                // The dead unit stays on screen for 11 calls before it is removed.
                if (timer > 10) {
                    timer = 0;
                    // After a 10-tick pause, the dead target is removed from computerUnits. The
                    // attacker may then level up in state 21.
                    computerUnits.removeElement(selectedUnit);
                    rebuildOccupancy();
                    if (activeUnit.canUpgrade(mapData)) {
                        levelUpOffset = 0;
                        stepTimer = 0;
                        frame = 21;
                    } else {
                        frame = 1;
                    }
                }
                break;

            case 24:
                view.update();
                level.tick(i, j);
                updateUnits();
                updateBuildings();
                timer++;
                if (timer > 10) {
                    timer = 0;
                    // The AI counterpart of state 23: the dead unit leaves playerUnits and play
                    // resumes in state 14 or 22.
                    playerUnits.removeElement(selectedUnit);
                    rebuildOccupancy();
                    if (activeUnit.canUpgrade(mapData)) {
                        levelUpOffset = 0;
                        stepTimer = 0;
                        frame = 22;
                    } else {
                        frame = 14;
                    }
                }
                break;

            case 25:
                arrowDown.advance();
                arrowUp.advance();
                // Only -7 leaves the info screen. The two arrow animations advance every call
                // while it is shown.
                if (j == -7) {
                    frame = 1;
                }
                break;

            case 26:
                // scrollY falls 4 pixels per call. When a whole line has left the top, scrollY
                // resets to 0 and the next line moves to the top. For example, with 16-pixel lines
                // the first line needs (208 + 16) / 4 = 56 calls, and each later line needs 4.
                scrollY -= scrollSpeed;
                if (scrollY <= -lineHeight) {
                    scrollY = 0;
                    scrollLine++;
                    // When the last line has scrolled away, or a key gets through the filter, the
                    // script is freed and the free cursor state begins.
                    if (scrollLine > scriptLines.length - 1) {
                        frame = 1;
                        clearScript();
                    }
                }
                if (j != 0) {
                    frame = 1;
                    clearScript();
                }
                break;

            case 27:
                messageTimer++;
                // The result stays up for 21 ticks. Only a win in mission 6 loads script line 7
                // and scrolls it in state 32. Other wins set parent.nextScene to 3, and a loss sets
                // it to 1.
                if (messageTimer > 20) {
                    messageTimer = 0;
                    if (messageKind == 1) {
                        if (victory) {
                            try {
                                loadScript("/scripts.txt", 7);
                            } catch (IOException ioexception1) {
                                ioexception1.printStackTrace();
                            }
                            frame = 32;
                        } else {
							parent.nextScene = 3;
                        }
                    } else if (messageKind == 2) {
						parent.nextScene = 1;
                    }
                }
                break;

            case 28:
                waitCounter++;
                // The wait ends after waitLimit + 1 calls and returns to the state held in
                // savedMode.
                if (waitCounter > waitLimit) {
                    waitCounter = 0;
                    frame = savedMode;
                }
                break;

            case 29:
                mover.handleKey(keyToAction(j), true);
                view.update();
                level.tick(i, j);
                updateUnits();
                updateBuildings();
                blinkCounter++;
                if (blinkCounter > 1) {
                    blinkCounter = 0;
                    blinkOn = !blinkOn;
                }
                // The area is recomputed only when the cursor has moved. reachableTiles gives the
                // tiles within spellRadius, and the centre tile is then appended.
                if (mover.tileX != spellCenter.x
                        || mover.tileY != spellCenter.y) {
                    spellCenter.x = mover.tileX;
                    spellCenter.y = mover.tileY;
                    spellArea = Unit.reachableTiles(mover.tileX,
                            mover.tileY, spellRadius, level);
                    spellArea.addElement(new Point(mover.tileX, mover.tileY));
                }
                if (j == -6) {
                    // The 2000 gold is taken as soon as the spell is confirmed. onMenuAction only
                    // let the spell start when gold was at least 2000.
                    gold -= 2000;
                    spellTick = 0;
                    frame = 30;
                } else if (j == -7) {
                    frame = 1;
                }
                break;

            case 30:
                // One effect animation starts every 6 calls, when spellTick passes 5, for each
                // tile of spellArea in order. drawSpells pairs effect k with tile k.
                if (spellIndex < spellArea.size()) {
                    spellTick++;
                    if (spellTick > 5) {
                        spellTick = 0;
                        spellEffects.addElement(new Animation(spellEffectId,
                                spriteBank, 2));
                        spellIndex++;
                    }
                }
                for (int k2 = 0; k2 < spellEffects.size(); k2++)
                    ((Animation) spellEffects.elementAt(k2)).advance();

                // After every effect has started and finished, units of both sides and kind 2 or 3
                // buildings inside the area lose 80 percent, rounded down. For example, hp 37
                // loses 37 * 80 / 100 = 29 and keeps 8. Neutral units are not touched.
                if (spellEffectsDone()) {
                    for (int i2 = 0; i2 < playerUnits.size(); i2++) {
                        Unit unit4 = (Unit) playerUnits.elementAt(i2);
                        if (spellArea.contains(new Point(unit4.column,
                                unit4.row))) {
                            unit4.hp -= (unit4.hp * 80) / 100;
                        }
                    }
                    for (int j2 = 0; j2 < computerUnits.size(); j2++) {
                        Unit unit5 = (Unit) computerUnits.elementAt(j2);
                        if (spellArea.contains(new Point(unit5.column,
                                unit5.row))) {
                            unit5.hp -= (unit5.hp * 80) / 100;
                        }
                    }
                    for (int k1 = 0; k1 < buildings.length; k1++) {
                        Cell cell4 = buildings[k1];
                        if ((cell4.kind == 3 || cell4.kind == 2)
                                && spellArea.contains(new Point(cell4.column,
                                        cell4.row))) {
                            cell4.timer -= (cell4.timer * 80) / 100;
                        }
                    }
                    timer = 0;
                    frame = 31;
                }
                break;

            case 31:
                view.update();
                level.tick(i, j);
                updateUnits();
                updateBuildings();
                timer++;
                // After an 11-call pause, units whose hp is 0 or less are removed from both lists
                // before play goes back to the free cursor.
                if (timer > 10) {
                    timer = 0;
                    removeDeadUnits();
                    rebuildOccupancy();
                    frame = 1;
                }
                break;

            case 32:
                // This is the same scroll as state 26, but its end or a key sets parent.nextScene
                // to 1 instead of returning to play.
                scrollY -= scrollSpeed;
                if (scrollY <= -lineHeight) {
                    scrollY = 0;
                    scrollLine++;
                    if (scrollLine > scriptLines.length - 1) {
						parent.nextScene = 1;
                    }
                }
                if (j != 0) {
					parent.nextScene = 1;
                }
                break;
        }
        // States 27 and 32 are skipped so the result is not triggered again. isDefeated(2) is true
        // when the state-1 HQ is missing or its timer is at 0 or below, and this is shown as the
        // win. Because the win is checked first, it is the result shown when both HQs fall in the
        // same step.
        if (frame != 27 && frame != 32) {
            if (isDefeated(2)) {
                messageText = new String[1];
                messageBox.visible = true;
                messageColor = 0;
                // Only mission 6 sets victory, which makes state 27 load and scroll the closing
                // script line.
                if (missionNumber == 6) {
                    messageText[0] = "恭喜通关";
                    victory = true;
                } else {
                    messageText[0] = "恭喜过关";
                    victory = false;
                }
                frame = 27;
                messageKind = 1;
            } else if (isDefeated(1)) {
                messageText = new String[1];
                messageBox.visible = true;
                messageColor = 0;
                messageText[0] = "游戏失败";
                victory = false;
                frame = 27;
                messageKind = 2;
            }
        }
    }

    /**
     * Draws the screen for the current frame value. Map states draw terrain, then buildings, then
     * overlays such as range highlights, then units, then the menu or cursor, with the HUD mostly
     * last.
     */
    public final void paint(Graphics gr, DirectGraphics dgr) {
        switch (frame) {
            case 1:
                level.draw(dgr, gr, 0, view,
                        3);
                paintBuildings(gr, dgr);
                paintUnits(gr, dgr);
                mover.paint(spriteBank, dgr, gr);
                paintHud(gr);
                break;

            case 2:
                level.draw(dgr, gr, 0, view,
                        3);
                paintBuildings(gr, dgr);
                paintUnits(gr, dgr);
                unitMenu.paint(spriteBank, dgr, gr);
                paintHud(gr);
                break;

            case 3:
                level.draw(dgr, gr, 0, view,
                        3);
                paintBuildings(gr, dgr);
                paintUnits(gr, dgr);
                actionMenu.paint(spriteBank, dgr, gr);
                paintHud(gr);
                break;

            case 4:
                level.draw(dgr, gr, 0, view,
                        3);
                paintBuildings(gr, dgr);
                // The move range is drawn after the buildings and before the units, so the
                // highlight sits under the units.
                drawMoveRange(gr);
                paintUnits(gr, dgr);
                mover.paint(spriteBank, dgr, gr);
                paintHud(gr);
                break;

            case 5:
                level.draw(dgr, gr, 0, view,
                        3);
                paintBuildings(gr, dgr);
                drawMoveRange(gr);
                paintUnits(gr, dgr);
                paintHud(gr);
                break;

            case 6:
                level.draw(dgr, gr, 0, view,
                        3);
                paintBuildings(gr, dgr);
                paintUnits(gr, dgr);
                attackMenu.paint(spriteBank, dgr, gr);
                paintHud(gr);
                break;

            case 7:
                level.draw(dgr, gr, 0, view,
                        3);
                paintBuildings(gr, dgr);
                paintUnits(gr, dgr);
                buildMenu.paint(spriteBank, dgr, gr);
                paintHud(gr);
                break;

            case 8:
                level.draw(dgr, gr, 0, view,
                        3);
                paintBuildings(gr, dgr);
                drawAttackRange(gr);
                paintUnits(gr, dgr);
                mover.paint(spriteBank, dgr, gr);
                paintHud(gr);
                break;

            case 10:
                level.draw(dgr, gr, 0, view,
                        3);
                paintBuildings(gr, dgr);
                paintUnits(gr, dgr);
                paintAttackAnim(gr, dgr);
                paintHud(gr);
                break;

            case 11:
                paintShop(dgr, gr);
                break;

            case 12:
                level.draw(dgr, gr, 0, view,
                        3);
                paintBuildings(gr, dgr);
                paintUnits(gr, dgr);
                endMenu.paint(spriteBank, dgr, gr);
                paintHud(gr);
                break;

            case 13:
                level.draw(dgr, gr, 0, view,
                        3);
                paintBuildings(gr, dgr);
                paintUnits(gr, dgr);
                drawMessage(gr, dgr);
                paintHud(gr);
                break;

            case 14:
                level.draw(dgr, gr, 0, view,
                        3);
                paintBuildings(gr, dgr);
                paintUnits(gr, dgr);
                paintHud(gr);
                break;

            // During the AI walk the HUD is left out.
            case 15:
                level.draw(dgr, gr, 0, view,
                        3);
                paintBuildings(gr, dgr);
                paintUnits(gr, dgr);
                break;

            case 16:
                level.draw(dgr, gr, 0, view,
                        3);
                paintBuildings(gr, dgr);
                paintUnits(gr, dgr);
                paintAttackAnim(gr, dgr);
                paintHud(gr);
                break;

            case 17:
                level.draw(dgr, gr, 0, view,
                        3);
                paintBuildings(gr, dgr);
                paintUnits(gr, dgr);
                paintHud(gr);
                break;

            case 18:
                level.draw(dgr, gr, 0, view,
                        3);
                paintBuildings(gr, dgr);
                paintUnits(gr, dgr);
                drawMessage(gr, dgr);
                paintHud(gr);
                // fall through

            case 19:
            case 20:
            default:
                break;

            case 21:
            case 22:
                level.draw(dgr, gr, 0, view,
                        3);
                paintBuildings(gr, dgr);
                paintUnits(gr, dgr);
                if (activeUnit != null) {
                    spriteBank.drawText("lv up", gr,
                            view.tileToScreenX(activeUnit.column) - 12,
                            view.tileToScreenY(activeUnit.row) - levelUpOffset, 0);
                }
                paintHud(gr);
                break;

            case 23:
            case 24:
                level.draw(dgr, gr, 0, view,
                        3);
                paintBuildings(gr, dgr);
                paintUnits(gr, dgr);
                paintHud(gr);
                break;

            case 25:
                drawUnitInfo(dgr, gr);
                break;

            case 26:
                drawScript(gr);
                break;

            case 27:
                drawScene(gr, dgr);
                break;

            case 28:
                level.draw(dgr, gr, 0, view,
                        3);
                paintBuildings(gr, dgr);
                paintUnits(gr, dgr);
                paintHud(gr);
                drawMessage(gr, dgr);
                break;

            case 29:
                level.draw(dgr, gr, 0, view,
                        3);
                paintBuildings(gr, dgr);
                drawSpellArea(gr);
                paintUnits(gr, dgr);
                mover.paint(spriteBank, dgr, gr);
                paintHud(gr);
                break;

            case 30:
                // The spell screen blanks the whole display to black instead of drawing the map,
                // so only buildings, units and effects show.
                gr.setClip(0, 0, 176, 208);
                gr.setColor(0);
                gr.fillRect(0, 0, 176, 208);
                paintBuildings(gr, dgr);
                paintUnits(gr, dgr);
                drawSpells(gr, dgr);
                break;

            case 31:
                level.draw(dgr, gr, 0, view,
                        3);
                paintBuildings(gr, dgr);
                paintUnits(gr, dgr);
                paintHud(gr);
                break;

            case 32:
                drawScript(gr);
                break;
        }
        // The funds and gold icons go on top of every screen except the info screen and the two
        // script states.
        if (frame != 25 && frame != 26 && frame != 32) {
            paintFunds(dgr, gr);
        }
    }

    /**
     * Units update in the order neutral, computerUnits, playerUnits.
     */
    private void updateUnits() {
        for (int j = 0; j < neutralUnits.size(); j++)
            ((Unit) neutralUnits.elementAt(j)).update(mapData, view);

        for (int k = 0; k < computerUnits.size(); k++)
            ((Unit) computerUnits.elementAt(k)).update(mapData, view);

        for (int l = 0; l < playerUnits.size(); l++)
            ((Unit) playerUnits.elementAt(l)).update(mapData, view);

    }

    /**
     * Each building's progress advances on every call in which the map is live, which excludes the
     * shop and the info and script states.
     */
    private void updateBuildings() {
        for (int j = 0; j < buildings.length; j++)
            buildings[j].updateProgress();

    }

    /**
     * Shop keys. -6 buys, -2 moves down, -1 moves up and -7 leaves. The cursor stays within 0 to
     * typeCount - 1.
     */
    private void handleShopKey(int i) {
        // The cursor and arrow animations advance on every call, even when no key got through.
        cursorAnim.advance();
        arrowDown.advance();
        arrowUp.advance();
        switch (i) {
            case -6:
                Unit unit = null;
                // A purchase needs room under playerCap, a building of kind 2 or 3, enough gold and
                // a successful spawn. Gold is taken only after trySpawn returns a unit.
                if (playerUnits.size() < playerCap
                        && (selectedBuilding.kind == 2 || selectedBuilding.kind == 3)
                        && gold >= mapData.getCost(shopCursor, 0)
                        && (unit = selectedBuilding.trySpawn(
								(byte) shopCursor, (byte) 0, level, occupancy, mapData, spriteBank)) != null) {
                    playerUnits.addElement(unit);
                    gold -= mapData.getCost(shopCursor, 0);
                    buildMenu.visible = true;
                    frame = 7;
                }
                break;

            case -2:
                if (shopCursor < mapData.typeCount - 1) {
                    // The visible window is shopTop to shopTop + shopRows - 1. Moving down from
                    // its last row shifts the window by one. For example, with shopRows 4, shopTop
                    // 0 and the cursor on 3, pressing down gives shopTop 1 and cursor 4.
                    if (shopCursor == shopTop + shopRows - 1) {
                        shopTop++;
                    }
                    shopCursor++;
                }
                break;

            case -1:
                if (shopCursor > 0) {
                    // Moving up from the first visible row shifts the window back by one, the
                    // mirror of the down case.
                    if (shopCursor == shopTop) {
                        shopTop--;
                    }
                    shopCursor--;
                }
                break;

            case -7:
                buildMenu.visible = true;
                frame = 7;
                break;
        }
    }

    private void paintBuildings(Graphics gr, DirectGraphics dgr) {
        for (int j = 0; j < buildings.length; j++)
            buildings[j].draw(spriteBank, dgr, gr, view);

    }

    /**
     * Drawing order matches updateUnits, so units in playerUnits are drawn over the others.
     */
    private void paintUnits(Graphics gr, DirectGraphics dgr) {
        for (int j = 0; j < neutralUnits.size(); j++)
            ((Unit) neutralUnits.elementAt(j)).draw(spriteBank, dgr, gr, view);

        for (int k = 0; k < computerUnits.size(); k++)
            ((Unit) computerUnits.elementAt(k)).draw(spriteBank, dgr, gr, view);

        for (int l = 0; l < playerUnits.size(); l++)
            ((Unit) playerUnits.elementAt(l)).draw(spriteBank, dgr, gr, view);

    }

    private void drawMoveRange(Graphics gr) {
        // Highlights appear only on blink-on calls, and tiles outside the viewport are skipped.
        if (!blinkOn) {
            return;
        }
        Point point = null;
        Enumeration enumeration = moveRange.elements();
        do {
            if (!enumeration.hasMoreElements()) {
                break;
            }
            point = (Point) enumeration.nextElement();
            if (view.containsTile(point.x, point.y)) {
                spriteBank.drawFrame(moveCursorId, moveCursorFrame, gr,
                        view.tileToScreenX(point.x), view.tileToScreenY(point.y));
            }
        } while (true);
    }

    /**
     * Draws on a white background. Unit stats go in rows one font height apart, starting at y 79,
     * with the level shown as level + 1. The terrain column appears only when hoverTerrain was
     * found.
     */
    private void drawUnitInfo(DirectGraphics dgr, Graphics gr) {
        gr.setClip(0, 0, 176, 208);
        gr.setColor(0xffffff);
        gr.fillRect(0, 0, 176, 208);
        unitInfoBox.visible = true;
        unitInfoBox.paint(spriteBank, dgr, gr);
        terrainInfoBox.visible = true;
        terrainInfoBox.paint(spriteBank, dgr, gr);
        int i = gr.getFont().getHeight();
        if (activeUnit != null) {
            activeUnit.drawAt(spriteBank, dgr, gr, 36, 52);
            spriteBank.drawText(String.valueOf(activeUnit.hp),
                    gr, 59, 64, 0);
            gr.setClip(0, 0, 176, 208);
            gr.setColor(0);
            gr.drawString(
				new StringBuffer("等级 ").append(activeUnit.level + 1).toString(),
				34, 79, Graphics.TOP | Graphics.LEFT);
            gr.drawString(new StringBuffer("经验 ").append(activeUnit.xp)
                    .toString(), 34,
                    79 + i * 1, Graphics.TOP | Graphics.LEFT);
            gr.drawString(new StringBuffer("攻击 ")
                    .append(mapData.getAttack(activeUnit)).toString(), 34,
                    79 + i * 2, Graphics.TOP | Graphics.LEFT);
            gr.drawString(new StringBuffer("防御 ")
                    .append(mapData.getDefense(activeUnit)).toString(), 34,
                    79 + i * 3, Graphics.TOP | Graphics.LEFT);
            gr.drawString(new StringBuffer("移动 ")
                    .append(mapData.getMovePoints(activeUnit)).toString(), 34,
                    79 + i * 4, Graphics.TOP | Graphics.LEFT);
        }
        if (hoverTerrain != -1) {
            spriteBank.drawFrameDirect(
					level.getTileSprite(hoverX, hoverY),
					level.getTileFrame(hoverX, hoverY), gr, 120, 56);
            gr.setClip(0, 0, 176, 208);
            gr.setColor(0);
            // The defence bonus comes from column 1 of floorData.attributes for the tile's slot.
            // The attack bonus is looked up in attackTable by terrain and the unit's moveType, so
            // it appears only when a unit is on the tile.
            gr.drawString(
				new StringBuffer("防+").append(
					floorData.attributes[hoverTerrain][1])
					.toString(), 113, 79, 0);
            if (activeUnit != null) {
                gr.drawString(
					new StringBuffer("攻+").append(
						attackTable.get(hoverTerrain,
							activeUnit.moveType)).toString(),
					113, 79 + i * 1, 0);
            }
        }
        arrowUp.paint(spriteBank, dgr, gr, 134, 143, 0);
        arrowDown.paint(spriteBank, dgr, gr, 135, 158, 0);
    }

    private void drawAttackRange(Graphics gr) {
        if (!blinkOn) {
            return;
        }
        Point point = null;
        Enumeration enumeration = attackRange.elements();
        do {
            if (!enumeration.hasMoreElements()) {
                break;
            }
            point = (Point) enumeration.nextElement();
            if (view.containsTile(point.x, point.y)) {
                spriteBank.drawFrame(attackCursorId, attackCursorFrame, gr,
                        view.tileToScreenX(point.x), view.tileToScreenY(point.y));
            }
        } while (true);
    }

    private void drawSpellArea(Graphics gr) {
        // spellArea is null until the first spell is opened from the build menu.
        if (spellArea == null || !blinkOn) {
            return;
        }
        for (int j = 0; j < spellArea.size(); j++) {
            Point point = (Point) spellArea.elementAt(j);
            spriteBank.drawFrame(attackCursorId, attackCursorFrame, gr,
                    view.tileToScreenX(point.x), view.tileToScreenY(point.y));
        }
    }

    private void drawSpells(Graphics gr, DirectGraphics dgr) {
        Animation animation = null;
        for (int j = 0; j < spellEffects.size(); j++) {
            animation = (Animation) spellEffects.elementAt(j);
            // Effect j is drawn on tile j of spellArea. State 30 adds effects in tile order and
            // never more than there are tiles, so the index always exists.
            Point point = (Point) spellArea.elementAt(j);
            animation.paint(spriteBank, dgr, gr, view.tileToScreenX(point.x), view.tileToScreenY(point.y), 0);
        }
    }

    private void paintShop(DirectGraphics dgr, Graphics gr) {
        gr.setClip(0, 0, 176, 208);
        gr.setColor(0);
        gr.fillRect(0, 0, 176, 208);
        goldBox.visible = true;
        goldBox.paint(spriteBank, dgr, gr);
        gr.setColor(0);
        gr.setClip(0, 0, 176, 208);
        gr.drawString(new StringBuffer("G ").append(gold).toString(), hudX + 24, hudY + 40, Graphics.TOP | Graphics.LEFT);
        int x = listX;
        int y = listY;
        // The row height is taken from the current font on each paint. handleShopKey does not use
        // it, so only drawing depends on it.
        shopRowHeight = gr.getFont().getHeight();
        for (int k = 0; k < shopRows; k++) {
            gr.drawString(mapData.getLabel(shopTop + k, 0), x + 24, y + 40, Graphics.TOP | Graphics.LEFT);
            // Each row draws the label and cost of entry shopTop + k. The cursor below uses the
            // same 40-pixel offset and row height, so it lines up with the row shopCursor -
            // shopTop.
            gr.drawString(String.valueOf(mapData.getCost(shopTop + k, 0)), x + 50 + 24, y + 40, Graphics.TOP | Graphics.LEFT);
            y += shopRowHeight;
        }
        int cursorX = goldBox.x;
        int cursorY = listY + (shopCursor - shopTop) * shopRowHeight;
        cursorAnim.paint(spriteBank, dgr, gr, cursorX, cursorY + 40, 0);
        // scroll arrows only while more entries remain below
        if (shopTop < mapData.typeCount - shopRows) {
            arrowUp.paint(spriteBank, dgr, gr, 126, 130, 0);
            arrowDown.paint(spriteBank, dgr, gr, 127, 145, 0);
        }
    }

    private void paintHud(Graphics gr) {
        // Shows gold and the size of playerUnits against playerCap.
        spriteBank.drawText(new StringBuffer("$").append(gold).append(" ").append(
			playerUnits.size()).append("/").append(playerCap).toString(),
			gr, 5, 5, 0);
        // The turn counter goes under the gold line, 10 pixels lower.
        spriteBank.drawText(new StringBuffer("t-").append(turnCount).toString(),
                gr, 5, 15, 0);
    }

    private void paintFunds(DirectGraphics dgr, Graphics gr) {
        // Both icons use positions fixed in the constructor, with gold right-aligned to x 166.
        spriteBank.drawFrameDirect(fundsIconId, fundsIconFrame, gr, fundsPos.x, fundsPos.y);
        spriteBank.drawFrameDirect(goldIconId, goldIconFrame, gr, goldPos.x, goldPos.y);
    }

    private void drawScript(Graphics gr) {
        gr.setClip(0, 0, 176, 208);
        gr.setColor(0xffffff);
        gr.fillRect(0, 0, 176, 208);
        gr.setColor(0);
        // Drawing starts at scrollLine, placed at scrollY, and covers at most visibleLines lines.
        // Each line is centred on x 88, the middle of the 176-pixel width.
        int i = scrollLine;
        int j = scrollY;
        for (int k = 0; k < visibleLines; k++) {
            if (i > scriptLines.length - 1) {
                break;
            }
            gr.drawString(scriptLines[i], 88, j, Graphics.TOP | Graphics.HCENTER);
            i++;
            j += lineHeight;
        }
    }

    /**
     * Rewrites the whole grid from the three lists: -1 free, 0 neutral, 1 computerUnits, 2
     * playerUnits. If two units share a tile, the later list wins. Call it after anything that
     * moves, adds or removes a unit, so path and spawn checks see current positions.
     */
    private void rebuildOccupancy() {
        // The grid is cleared first so that tiles left by moved or removed units go back to -1.
        clearOccupancy();
        Unit unit = null;
        for (int j = 0; j < neutralUnits.size(); j++) {
            unit = (Unit) neutralUnits.elementAt(j);
            occupancy[unit.column][unit.row] = 0;
        }

        for (int k = 0; k < computerUnits.size(); k++) {
            unit = (Unit) computerUnits.elementAt(k);
            occupancy[unit.column][unit.row] = 1;
        }

        for (int l = 0; l < playerUnits.size(); l++) {
            unit = (Unit) playerUnits.elementAt(l);
            occupancy[unit.column][unit.row] = 2;
        }

    }

    /**
     * The result screen is the live map with the message box over it.
     */
    private void drawScene(Graphics gr, DirectGraphics dgr) {
        level.draw(dgr, gr, 0, view, 3);
        paintBuildings(gr, dgr);
        paintUnits(gr, dgr);
        paintHud(gr);
        drawMessage(gr, dgr);
    }

    private void drawMessage(Graphics gr, DirectGraphics dgr) {
        messageBox.paint(spriteBank, dgr, gr);
        gr.setClip(0, 0, 176, 208);
        gr.setColor(messageColor);
        // Only messageText[0] is drawn, centred at x 88 and y 100, in messageColor.
        gr.drawString(messageText[0], 88, 100, Graphics.TOP | Graphics.HCENTER);
    }

    private void clearOccupancy() {
        for (int k = 0; k < occupancy.length; k++) {
            for (int l = 0; l < occupancy[k].length; l++) {
                occupancy[k][l] = -1;
            }

        }

    }

    private void removeDeadUnits() {
        int i = 0;
        Unit unit = null;
        do {
            // The index advances only when nothing is removed, because removeElementAt moves later
            // units down one place. For example, dead units at 0 and 1 are both removed while the
            // index stays at 0.
            if (i >= playerUnits.size()) {
                break;
            }
            unit = (Unit) playerUnits.elementAt(i);
            if (unit.hp <= 0) {
                playerUnits.removeElementAt(i);
            } else {
                i++;
            }
        } while (true);
        i = 0;
        do {
            if (i >= computerUnits.size()) {
                break;
            }
            unit = (Unit) computerUnits.elementAt(i);
            if (unit.hp <= 0) {
                computerUnits.removeElementAt(i);
            } else {
                i++;
            }
        } while (true);
    }

    private boolean spellEffectsDone() {
        // The spell is done only when every tile has its effect and every effect has finished.
        if (spellIndex < spellArea.size()) {
            return false;
        }
        int i = 0;
        for (i = 0; i < spellEffects.size(); i++) {
            Animation animation = (Animation) spellEffects.elementAt(i);
            if (animation.finished) {
                continue;
            }
            return false;
        }

        return true;
    }

    private void placeUnits(Unit aunit[]) {
        Unit unit = null;
        for (int j = 0; j < aunit.length; j++) {
            unit = aunit[j];
            // A unit whose kind is not 0, 1 or 2 is put in no list and is not marked on the grid.
            switch (unit.kind) {
                case 0:
                    neutralUnits.addElement(unit);
                    occupancy[unit.column][unit.row] = 0;
                    break;

                case 1:
                    computerUnits.addElement(unit);
                    occupancy[unit.column][unit.row] = 1;
                    break;

                case 2:
                    playerUnits.addElement(unit);
                    occupancy[unit.column][unit.row] = 2;
                    break;
            }
        }

    }

    private void clearAttackPreview() {
        // Restarting attackAnim matters because states 10 and 16 wait on its finished flag.
        attackAnim.reset();
    }

    private void paintAttackAnim(Graphics gr, DirectGraphics dgr) {
        // When both are set, selectedUnit wins. Callers set the other one to null before an
        // attack, so only one target is drawn.
        if (selectedUnit != null) {
            attackAnim.paint(spriteBank, dgr, gr,
                    view.tileToScreenX(selectedUnit.column),
                    view.tileToScreenY(selectedUnit.row), 0);
        } else if (targetBuilding != null) {
            attackAnim.paint(spriteBank, dgr, gr,
                    view.tileToScreenX(targetBuilding.column),
                    view.tileToScreenY(targetBuilding.row), 0);
        }
    }

    private boolean inAttackRange(Unit unit) {
        // Vector.contains compares with equals, so this match on a new Point depends on Point's
        // equals comparing coordinates.
        return attackRange.contains(new Point(unit.column, unit.row));
    }

    private boolean cellInAttackRange(Cell cell) {
        return attackRange.contains(new Point(cell.column, cell.row));
    }

    private boolean inMoveRange(int i, int j) {
        return moveRange.contains(new Point(i, j));
    }

    /**
     * Fills unitCandidates with units from list i (0 neutral, 1 computerUnits, 2 playerUnits) that
     * lie inside attackRange. attackRange must already be set.
     */
    private void collectUnits(int i) {
        unitCandidates.removeAllElements();
        int j = 0;
        Unit unit = null;
        switch (i) {
            case 0:
                for (j = 0; j < neutralUnits.size(); j++) {
                    unit = (Unit) neutralUnits.elementAt(j);
                    if (inAttackRange(unit)) {
                        unitCandidates.addElement(unit);
                    }
                }

                break;

            case 1:
                for (j = 0; j < computerUnits.size(); j++) {
                    unit = (Unit) computerUnits.elementAt(j);
                    if (inAttackRange(unit)) {
                        unitCandidates.addElement(unit);
                    }
                }

                break;

            case 2:
                for (int k = 0; k < playerUnits.size(); k++) {
                    unit = (Unit) playerUnits.elementAt(k);
                    if (inAttackRange(unit)) {
                        unitCandidates.addElement(unit);

                    }
                }
                break;
        }
    }

    /**
     * Side k is 0 for neutral, 1 for computerUnits and 2 for playerUnits. Any other k, or no unit on
     * the tile, gives null.
     */
    private Unit findUnit(int i, int j, int k) {
        Unit unit = null;
        int l = 0;
        switch (k) {
            case 0:
                for (l = 0; l < neutralUnits.size(); l++) {
                    unit = (Unit) neutralUnits.elementAt(l);
                    if (unit.column == i && unit.row == j) {
                        return unit;
                    }
                }

                break;

            case 1:
                for (l = 0; l < computerUnits.size(); l++) {
                    unit = (Unit) computerUnits.elementAt(l);
                    if (unit.column == i && unit.row == j) {
                        return unit;
                    }
                }

                break;

            case 2:
                for (l = 0; l < playerUnits.size(); l++) {
                    unit = (Unit) playerUnits.elementAt(l);
                    if (unit.column == i && unit.row == j) {
                        return unit;
                    }
                }

                break;
        }
        return null;
    }

    /**
     * The search order is playerUnits, computerUnits, neutral, so the first list wins when a tile is
     * shared.
     */
    private Unit findTarget(int i, int j) {
        Unit unit = null;
        if ((unit = findUnit(i, j, 2)) != null) {
            return unit;
        }
        if ((unit = findUnit(i, j, 1)) != null) {
            return unit;
        }
        if ((unit = findUnit(i, j, 0)) != null) {
            return unit;
        } else {
            return null;
        }
    }

    private Unit firstEnemy(int i) {
        Unit unit = null;
        switch (i) {
            case 2:
                // Only side 2 is handled. Any other value, or an empty playerUnits, gives null.
                if (!playerUnits.isEmpty()) {
                    unit = (Unit) playerUnits.firstElement();
                    break;
                }
        }
        return unit;
    }

    /**
     * Cell.column is matched against the tile x and Cell.row against the tile y. The same pairing is
     * used in every Cell lookup, range check and centerOn call in this class.
     */
    private Cell findCell(int i, int j) {
        Cell cell = null;
        for (int l = 0; l < buildings.length; l++) {
            cell = buildings[l];
            if (cell.column == i && cell.row == j) {
                return cell;
            }
        }

        return null;
    }

    private Cell findCellOfState(int i, int j, int k) {
        Cell cell = null;
        for (int i1 = 0; i1 < buildings.length; i1++) {
            cell = buildings[i1];
            // This matches like findCell but also requires the building's state to equal k.
            if (cell.state == k && cell.column == i && cell.row == j) {
                return cell;
            }
        }

        return null;
    }

    private boolean hasGarrison(int i, int j) {
        // True when a state-2 unit stands on a state-2 building. That is the case in which state 1
        // offers the choice between unit and building.
        if (findUnit(i, j, 2) != null && findCellOfState(i, j, 2) != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the first unmarked unit in computerUnits, so the AI moves its units in list order.
     */
    private Unit nextIdleUnit() {
        Unit unit = null;
        for (int j = 0; j < computerUnits.size(); j++) {
            unit = (Unit) computerUnits.elementAt(j);
            if (!unit.marked) {
                return unit;
            }
        }

        return null;
    }

    private Unit findEnemyTarget() {
        // This overwrites the shared attackRange with the AI unit's reach. The candidate with the
        // highest damageTo wins; on a tie the earlier one stays. A candidate with 0 damage is
        // never picked, so null can come back even with units in range.
        attackRange = activeUnit.getReachable(level, mapData);
        collectUnits(2);
        if (unitCandidates.isEmpty()) {
            return null;
        }
        Unit unit, unit2;
        int j = 0;
        unit = null;
        for (int i1 = 0; i1 < unitCandidates.size(); i1++) {
            unit2 = (Unit) unitCandidates.elementAt(i1);
            int l1;
            if ((l1 = activeUnit.damageTo(unit2, mapData,
					level, tileGrid)) > j) {
                j = l1;
                unit = unit2;
            }
        }

        return unit;
    }

    private Cell findEnemyBuilding() {
        // As with unit targets, the building with the highest damageBase is chosen, and a building
        // that would take 0 damage is never picked.
        attackRange = activeUnit.getReachable(level, mapData);
        collectBuildings(2);
        Cell cell, cell2;
        int i = 0;
        cell = null;
        for (int i1 = 0; i1 < buildingCandidates.size(); i1++) {
            cell2 = (Cell) buildingCandidates.elementAt(i1);
            int l1;
            if ((cell2.kind == 2 || cell2.kind == 3)
                    && (l1 = activeUnit.damageBase(cell2, mapData)) > i) {
                i = l1;
                cell = cell2;
            }
        }

        return cell;
    }

    private void collectBuildings(int i) {
        buildingCandidates.removeAllElements();
        Cell cell = null;
        for (int k = 0; k < buildings.length; k++) {
            cell = buildings[k];
            if (cell.state == i && cellInAttackRange(cell)
                    && (cell.kind == 2 || cell.kind == 3)) {
                buildingCandidates.addElement(cell);
            }
        }

    }

    private Cell findFreeBuilding() {
        Cell cell = null;
        Vector vector = new Vector();
        Vector vector1 = new Vector();
        int i = 0;
        Cell cell2 = null;
        do {
            if (i >= buildings.length) {
                break;
            }
            cell2 = buildings[i];
            // Only buildings with no unit on them count, including the acting unit itself.
            // Buildings of state 2 or 0 go into the preferred list, the rest into the fallback
            // list. The nearest one from the list in use is chosen, and distances of 100 or more
            // never are.
            if (findTarget(cell2.column, cell2.row) == null) {
                if (cell2.state == 2 || cell2.state == 0) {
                    vector.addElement(cell2);
                } else {
                    vector1.addElement(cell2);
                }
            }
            i++;
        } while (true);
        Vector vector2 = null;
        if (!vector.isEmpty()) {
            vector2 = vector;
        } else {
            vector2 = vector1;
        }
        int k = 100;
        for (int l = 0; l < vector2.size(); l++) {
            cell2 = (Cell) vector2.elementAt(l);
            int k1;
            if ((k1 = cell2.distanceTo(activeUnit)) < k) {
                k = k1;
                cell = cell2;
            }
        }

        return cell;
    }

    private void resetAttacked(int i) {
        Unit unit = null;
        // Clears the acted mark on every unit of side i so it can act again this turn. Any other i
        // changes nothing.
        if (i == 2) {
            for (int k = 0; k < playerUnits.size(); k++) {
                unit = (Unit) playerUnits.elementAt(k);
                unit.marked = false;
            }

            return;
        }
        if (i == 1) {
            for (int l = 0; l < computerUnits.size(); l++) {
                unit = (Unit) computerUnits.elementAt(l);
                unit.marked = false;
            }

            return;
        } else {
            return;
        }
    }

    private void healUnits(int i) {
        Unit unit = null;
        switch (i) {
            case 1:
                for (int k = 0; k < computerUnits.size(); k++) {
                    unit = (Unit) computerUnits.elementAt(k);
                    // A unit heals only while it stands on a kind-1 building that its own side
                    // owns.
                    if (isTerritory(unit.column, unit.row, 1)) {
                        unit.heal(mapData);
                    }
                }

                break;

            case 2:
                for (int l = 0; l < playerUnits.size(); l++) {
                    unit = (Unit) playerUnits.elementAt(l);
                    if (isTerritory(unit.column, unit.row, 2)) {
                        unit.heal(mapData);
                    }
                }

                break;
        }
    }

    private void addIncome(int i) {
        int k = 0;
        Cell cell = null;
        for (int l = 0; l < buildings.length; l++) {
            cell = buildings[l];
            if (cell.state == i && cell.kind == 0) {
                k++;
            }
        }

        // Income is 100 plus 200 for each kind-0 building the side owns. For example, 3 such
        // buildings give 700. Side 2 adds it to gold, side 1 to funds.
        if (i == 2) {
            gold += k * 200 + 100;
        } else if (i == 1) {
            funds += k * 200 + 100;
        }
    }

    private boolean isTerritory(int i, int j, int k) {
        Cell cell = null;
        // findCellOfState already matches the state, so the check below reduces to the building
        // being of kind 1.
        if ((cell = findCellOfState(i, j, k)) == null) {
            return false;
        }
        if (cell.kind == 1 && cell.state == k) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Nearest unit in playerUnits to activeUnit. Distances of 100 or more are never chosen.
     */
    private Unit findNearestEnemy() {
        int j = 100;
        Unit unit = null;
        for (int k = 0; k < playerUnits.size(); k++) {
            Unit unit2 = (Unit) playerUnits.elementAt(k);
            int l;
            if ((l = activeUnit.distanceTo(unit2)) < j) {
                j = l;
                unit = unit2;
            }
        }

        return unit;
    }

    /**
     * Cap is 6 plus 2 for each kind-1 building owned by side i. For example, 2 such buildings give
     * 10. Side 2 sets playerCap and side 1 sets computerCap; other values change nothing.
     */
    private void updateCap(int i) {
        int k = 0;
        for (int l = 0; l < buildings.length; l++) {
            if (buildings[l].state == i && buildings[l].kind == 1) {
                k++;
            }
        }

        if (i == 2) {
            playerCap = 6 + 2 * k;
        } else if (i == 1) {
            computerCap = 6 + 2 * k;
        }
    }

    private Cell findNearestBuilding() {
        int j = 100;
        Cell cell = null;
        for (int k = 0; k < buildings.length; k++) {
            Cell cell2 = buildings[k];
            int l;
            // Only player buildings of kind 2 or 3 count, and distances of 100 or more are never
            // chosen.
            if (cell2.state == 2 && (cell2.kind == 2 || cell2.kind == 3)
                    && (l = activeUnit.distanceTo(cell2)) < j) {
                j = l;
                cell = cell2;
            }
        }

        return cell;
    }

    private int ownershipPercent(int i) {
        int j = buildings.length;
        int i1 = 0;
        for (int k1 = 0; k1 < j; k1++) {
            if (buildings[k1].state == i) {
                i1++;
            }
        }

        // An integer percentage of all buildings that side i owns. For example, 3 of 8 gives 37.
        return i1 * 100 / j;
    }

    private Cell findHq(int i) {
        int j = 0;
        for (j = 0; j < buildings.length; j++) {
            // Returns the first kind-3 building owned by side i, or null when that side has none.
            if (buildings[j].kind == 3 && buildings[j].state == i) {
                return buildings[j];
            }
        }

        return null;
    }

    private Cell pickRecruitBuilding() {
        Vector vector = new Vector();
        for (int j = 0; j < buildings.length; j++) {
            Cell cell = buildings[j];
            // A candidate is any computer-owned building, of any kind, with a free neighbouring
            // tile. The one closest to the player's HQ is chosen, with distances of 100 or more
            // never chosen.
            if (cell.state == 1 && cell.hasFreeNeighbor(occupancy, level)) {
                vector.addElement(cell);
            }
        }

        if (vector.isEmpty()) {
            return null;
        }
        int l = 100;
        Cell cell2 = null;
        Cell cell1 = findHq(2);
        for (int i1 = 0; i1 < vector.size(); i1++) {
            Cell cell3 = (Cell) vector.elementAt(i1);
            int j1;
            if ((j1 = cell3.distanceTo(cell1)) < l) {
                l = j1;
                cell2 = cell3;
            }
        }

        return cell2;
    }

    private boolean isDefeated(int i) {
        Cell cell = null;
        // Side 2 is checked against the state-1 HQ and side 1 against the state-2 HQ. A missing
        // HQ, or one whose timer is 0 or less, counts.
        if (i == 2) {
            if ((cell = findHq(1)) == null) {
                return true;
            }
            if (cell.timer <= 0) {
                return true;
            } else {
                return false;
            }
        }
        if (i == 1) {
            if ((cell = findHq(2)) == null) {
                return true;
            }
            if (cell.timer <= 0) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private static int randomUnitType(int i, Random random) {
        byte byte0 = 0;
        int j = 0;
        byte byte1;
        // The ownership share picks a table: below 20, 20 to 49, or 50 to 100. The roll is 0 to
        // 100, 101 values in all. For example, share 37 and roll 72 use the middle table and give
        // type 5, since 72 is below 75.
        if (i < 20) {
            byte1 = 0;
        } else if (i < 50) {
            byte1 = 1;
        } else if (i <= 100) {
            byte1 = 2;
        } else {
            byte1 = 0;
        }
        j = Math.abs(random.nextInt()) % 101;
        switch (byte1) {
            case 0:
                // The low-share table never gives types 5, 6 or 8. Type 0 takes rolls 0 to 29 and
                // type 7 takes rolls 90 to 100.
                if (j < 30) {
                    byte0 = 0;
                } else if (j < 45) {
                    byte0 = 1;
                } else if (j < 55) {
                    byte0 = 2;
                } else if (j < 65) {
                    byte0 = 3;
                } else if (j < 90) {
                    byte0 = 4;
                } else {
                    byte0 = 7;
                }
                break;

            case 1:
                if (j < 10) {
                    byte0 = 0;
                } else if (j < 25) {
                    byte0 = 1;
                } else if (j < 40) {
                    byte0 = 2;
                } else if (j < 50) {
                    byte0 = 3;
                } else if (j < 70) {
                    byte0 = 4;
                } else if (j < 75) {
                    byte0 = 5;
                } else if (j < 80) {
                    byte0 = 6;
                } else if (j < 95) {
                    byte0 = 7;
                } else {
                    byte0 = 8;
                }
                break;

            case 2:
                if (j < 5) {
                    byte0 = 0;
                } else if (j < 20) {
                    byte0 = 1;
                } else if (j < 30) {
                    byte0 = 2;
                } else if (j < 45) {
                    byte0 = 3;
                } else if (j < 60) {
                    byte0 = 4;
                } else if (j < 68) {
                    byte0 = 5;
                } else if (j < 76) {
                    byte0 = 6;
                } else if (j < 90) {
                    byte0 = 7;
                } else {
                    byte0 = 8;
                }
                break;
        }
        return byte0;
    }

    /**
     * Handles one unit from computerUnits per call. Units with moveType 0 head for buildings and
     * capture or repair them. The others attack the best target in range. Failing that, they step
     * toward the nearest unit in playerUnits, and failing that toward the nearest state-2 building.
     * Only the first step of a found path is walked this turn.
     */
    private void runAiTurn() {
        // When every computer unit is marked, nextIdleUnit gives null and the else branch shows
        // the turn message and hands over in state 18.
        activeUnit = nextIdleUnit();
        if (activeUnit != null) {
            view.centerOnTile(activeUnit.column, activeUnit.row);
            mover.tileX = activeUnit.column;
            mover.tileY = activeUnit.row;
            if (activeUnit.moveType != 0) {
                selectedUnit = findEnemyTarget();
                if (selectedUnit != null) {
                    targetBuilding = null;
                    view.centerOnTile(selectedUnit.column, selectedUnit.row);
                    clearAttackPreview();
                    frame = 16;
                } else {
                    targetBuilding = findEnemyBuilding();
                    if (targetBuilding != null) {
                        selectedUnit = null;
                        view.centerOnTile(targetBuilding.column, targetBuilding.row);
                        clearAttackPreview();
                        frame = 16;
                    } else {
                        Unit unit;
                        if ((unit = findNearestEnemy()) != null) {
                            // computeDistances runs before planPath each time. Attackers plan with
                            // mode 0 and builders with mode 1.
                            activeUnit.computeDistances((short) 1000, level, occupancy);
                            activeUnit.planPath(unit.column, unit.row,
                                    level, mapData, 0, occupancy);
                            Point point;
                            if ((point = activeUnit
									.nextStep()) != null) {
                                moveTarget.x = point.x;
                                moveTarget.y = point.y;
                                frame = 15;
                            } else {
                                // With no step available the unit is marked. Otherwise
                                // nextIdleUnit would return the same unit on every call and the
                                // turn could not end.
                                activeUnit.marked = true;
                            }
                        } else {
                            Cell cell;
                            if ((cell = findNearestBuilding()) != null) {
                                activeUnit.computeDistances((short) 1000,
                                        level, occupancy);
                                activeUnit.planPath(cell.column, cell.row,
                                        level, mapData, 0, occupancy);
                                Point point1;
                                if ((point1 = activeUnit
										.nextStep()) != null) {
                                    moveTarget.x = point1.x;
                                    moveTarget.y = point1.y;
                                    frame = 15;
                                } else {
                                    activeUnit.marked = true;
                                }
                            } else {
                                activeUnit.marked = true;
                            }
                        }
                    }
                }
            } else {
                Cell cell1;
                // A builder with no free building to go to acts on the building under it without
                // moving, capturing or repairing it, and then ends.
                if ((cell1 = findFreeBuilding()) != null) {
                    activeUnit.computeDistances((short) 1000, level,
                            occupancy);
                    activeUnit.planPath(cell1.column, cell1.row,
                            level, mapData, 1, occupancy);
                    Point point2;
                    if ((point2 = activeUnit.nextStep()) != null) {
                        moveTarget.x = point2.x;
                        moveTarget.y = point2.y;
                        frame = 15;
                    } else {
                        activeUnit.marked = true;
                    }
                } else {
                    Cell cell2;
                    if ((cell2 = findCell(activeUnit.column,
                            activeUnit.row)) != null) {
                        if (cell2.state == 1) {
                            activeUnit.repairBase(cell2);
                        } else {
                            activeUnit.markBase(cell2);
                        }
                        rebuildOccupancy();
                    }
                    activeUnit.marked = true;
                }
            }
        } else {
            messageText = new String[1];
            messageText[0] = "我方回合";
            messageBox.visible = true;
            messageColor = 0;
            frame = 18;
        }
    }

    private void createMenus() {
        // onMenuAction dispatches on the exact item text, so any label changed here must also be
        // changed in the matching branch there.
        unitMenu = new MenuBox(spriteBank, GameCanvas.MENU_BOX_FRAMES, 5, 25, 5,
                7, 19, 0xd5c5af);
        unitMenu.addItem("单位");
        unitMenu.addItem("建筑");
        unitMenu.listener = this;
        actionMenu = new MenuBox(spriteBank, GameCanvas.MENU_BOX_FRAMES, 5, 25, 5,
                11, 19, 0xd5c5af);
        actionMenu.addItem("移动");
        actionMenu.addItem("攻击");
        actionMenu.addItem("占领");
        actionMenu.addItem("修理");
        actionMenu.listener = this;
        attackMenu = new MenuBox(spriteBank, GameCanvas.MENU_BOX_FRAMES, 5, 25, 5,
                11, 19, 0xd5c5af);
        attackMenu.addItem("攻击");
        attackMenu.addItem("占领");
        attackMenu.addItem("修复");
        attackMenu.addItem("待机");
        attackMenu.listener = this;
        buildMenu = new MenuBox(spriteBank, GameCanvas.MENU_BOX_FRAMES, 5, 25, 5,
                8, 19, 0xd5c5af);
        buildMenu.addItem("建造");
        buildMenu.addItem("魔法");
        buildMenu.listener = this;
        goldBox = new MenuBox(spriteBank, GameCanvas.MENU_BOX_FRAMES, 29, 45, 13, 13,
                19, 0xd5c5af);
        goldBox.listener = this;
        goldBox.visible = true;
        endMenu = new MenuBox(spriteBank, GameCanvas.MENU_BOX_FRAMES, 5, 25, 7,
                11, 19, 0xd5c5af);
        endMenu.listener = this;
        endMenu.addItem("结束");
        endMenu.addItem("保存");
        endMenu.addItem("主菜单");
        endMenu.visible = true;
        unitInfoBox = new MenuBox(spriteBank, GameCanvas.MENU_BOX_FRAMES, 24, 40, 8, 16,
                19, 0xd5c5af);
        unitInfoBox.listener = this;
        unitInfoBox.visible = true;
        terrainInfoBox = new MenuBox(spriteBank, GameCanvas.MENU_BOX_FRAMES, 104, 40, 4, 16,
                19, 0xd5c5af);
        terrainInfoBox.listener = this;
        terrainInfoBox.visible = true;
        messageBox = new MenuBox(spriteBank, GameCanvas.MENU_BOX_FRAMES, 29, 90, 13, 3,
                19, 0xd5c5af);
    }

    public final void onMenuAction(MenuBox menuBox) {
        String s;
        // The menu is told apart by object identity and the item by its text. When a branch's
        // condition fails, nothing changes and the menu stays in its state.
        s = menuBox.getSelected();
        Cell cell;
        if (menuBox == actionMenu) {
            if (s.equals("移动")) {
                if (activeUnit.kind == 2 && !activeUnit.marked) {
                    // The reachable tiles become moveRange, and state 4 then accepts only those
                    // tiles.
                    moveRange = activeUnit.findDistances(
                            level, mapData, occupancy);
                    menuBox.visible = false;
                    frame = 4;
                    return;
                }
            } else if (s.equals("攻击")) {
                // Attacking needs a player unit that has not acted and whose moveType is not 0;
                // moveType 0 units capture and repair instead. savedMode remembers this menu so
                // that cancel in state 8 returns to it.
                if (activeUnit.kind == 2 && !activeUnit.marked
                        && activeUnit.moveType != 0) {
                    attackRange = activeUnit.getReachable(level, mapData);
                    collectUnits(1);
                    savedMode = frame;
                    frame = 8;
                    return;
                }
            } else if (s.equals("占领")) {
				// Capture works on any building under the unit that side 2 does not already own.
				// playerCap is recomputed because a captured kind-1 building raises it.
				if (activeUnit.moveType == 0
						&& (cell = findCell(activeUnit.column,
								activeUnit.row)) != null && cell.state != 2) {
					rebuildOccupancy();
					activeUnit.markBase(cell);
                    activeUnit.marked = true;
                    updateCap(2);
                    menuBox.visible = false;
                    frame = 1;
                    return;
                }
            } else if (s.equals("修理") && activeUnit.moveType == 0
                    && (cell = findCellOfState(activeUnit.column,
                            activeUnit.row, 2)) != null) {
                rebuildOccupancy();
                // Repair is offered only on the player's own building, and only while isReady is
                // false.
                if (!cell.isReady()) {
                    activeUnit.repairBase(cell);
                    activeUnit.marked = true;
                    menuBox.visible = false;
                    frame = 1;
                    return;
                }
            }
        } else if (menuBox == unitMenu) {
            if (s.equals("单位")) {
                // This menu opens only from hasGarrison in state 1, so a state-2 unit is on the
                // cursor tile.
                activeUnit = findUnit(mover.tileX, mover.tileY, 2);
                if (!activeUnit.marked) {
                    actionMenu.visible = true;
                    actionMenu.setSelected(0);
                    frame = 3;
                    return;
                }
            } else if (s.equals("建筑")) {
                selectedBuilding = findCellOfState(
                        mover.tileX, mover.tileY, 2);
                if (selectedBuilding.kind == 3
                        || selectedBuilding.kind == 2) {
                    buildMenu.visible = true;
                    buildMenu.setSelected(0);
                    frame = 7;
                    return;
                }
            }
        } else if (menuBox == attackMenu) {
            if (s.equals("攻击")) {
                if (activeUnit.kind == 2 && !activeUnit.marked
                        && activeUnit.moveType != 0) {
                    attackRange = activeUnit.getReachable(level, mapData);
                    collectUnits(1);
                    savedMode = frame;
                    frame = 8;
                    return;
                }
            } else if (s.equals("占领")) {
                if (activeUnit.moveType == 0
						&& (cell = findCell(activeUnit.column,
								activeUnit.row)) != null && cell.state != 2) {
					rebuildOccupancy();
					activeUnit.markBase(cell);
					activeUnit.marked = true;
					updateCap(2);
                    menuBox.visible = false;
                    frame = 1;
                    return;
                }
            } else if (s.equals("修复")) {
				if (activeUnit.moveType == 0
						&& (cell = findCellOfState(activeUnit.column,
								activeUnit.row, 2)) != null) {
					rebuildOccupancy();
                    if (!cell.isReady()) {
                        activeUnit.repairBase(cell);
                        activeUnit.marked = true;
                        menuBox.visible = false;
                        frame = 1;
                        return;
                    }
                }
            } else if (s.equals("待机")) {
                // Waiting ends the unit's action without an attack, so it is marked and skipped
                // until the next turn.
                rebuildOccupancy();
                activeUnit.marked = true;
                attackMenu.visible = false;
                frame = 1;
                return;
            }
        } else if (menuBox == buildMenu) {
            if (s.equals("建造")) {
                if (selectedBuilding.kind == 3
                        || selectedBuilding.kind == 2) {
                    buildMenu.visible = false;
                    frame = 11;
                    return;
                }
            } else if (s.equals("魔法")
                    && gold >= 2000) {
                spellEffects.removeAllElements();
                spellIndex = 0;
                spellCenter.x = mover.tileX;
                spellCenter.y = mover.tileY;
                spellArea = Unit.reachableTiles(
                        mover.tileX, mover.tileY,
                        spellRadius, level);
                spellArea
                        .addElement(new Point(mover.tileX,
                                mover.tileY));
                frame = 29;
                return;
            }
        } else if (menuBox == endMenu) {
            // Ending the turn hides the menu and shows the turn message. State 13 then passes the
            // turn to the computer.
            if (s.equals("结束")) {
                messageText = new String[1];
                messageText[0] = "敌方回合";
                messageBox.visible = true;
                messageColor = 0;
                endMenu.visible = false;
                // State 13 shows the turn message, then hands the turn to computerUnits.
                frame = 13;
                return;
            }

            if (s.equals("保存")) {
                parent.saveGame();
                endMenu.visible = false;
                frame = 1;
            } else if (s.equals("主菜单")) {
				parent.nextScene = 1;
            } else if (s.equals("下一关")) {
				parent.nextScene = 3;
			}

        }
    }

    private void loadScript(String s, int i)
            throws IOException {
        // The scroll is reset before reading, so each loaded script starts again at the bottom of
        // the screen.
        scrollY = 208;
        scrollLine = 0;
        int j = 0;
        int k = 0;
        DataReader datareader = null;
        InputStream inputstream;
        if ((inputstream = getClass().getResourceAsStream(s)) == null) {
            throw new IOException(new StringBuffer("file not found:")
					.append(s).toString());
        }
        datareader = new DataReader(inputstream);
        // Skips i - 1 lines, so i counts from 1 and names the line that is read.
        for (j = 0; j < i - 1; j++) {
            datareader.readTextLine();
        }

        String s1;
        s1 = datareader.readTextLine();
        datareader.close();
        // The line is cut into ceil(length / charsPerLine) pieces. For example, 23 characters with
        // 10 per line give three pieces: 0 to 10, 10 to 20 and 20 to 23.
        if (s1.length() % charsPerLine == 0) {
            j = s1.length() / charsPerLine;
        } else {
            j = s1.length() / charsPerLine + 1;
		}
        scriptLines = new String[j];
        // split the script into fixed-width lines, clamping the end index
        for (j = charsPerLine; j > s1.length(); j = s1.length())
            ;
        k = 0;
        for (int l = 0; l < scriptLines.length; l++) {
            scriptLines[l] = s1.substring(k, j);
            k += charsPerLine;
            for (j += charsPerLine; j > s1.length(); j = s1
					.length()) {
            }
        }

    }

    private void clearScript() {
        // Dropping the lines lets the memory be reclaimed, and System.gc asks the VM to collect
        // it.
        scriptLines = null;
        System.gc();
    }

    private void startTurn() {
        Cell cell;
        // With no state-2 HQ the cursor stays where it is.
        if ((cell = findHq(2)) != null) {
            view.centerOnTile(cell.column, cell.row);
            mover.tileX = cell.column;
            mover.tileY = cell.row;
        }
        frame = 26;
    }

    private int keyToAction(int i) {
		return parent.getGameAction(i);
    }

    /**
     * Seeded from the clock, so the computer's recruiting differs from run to run.
     */
    private Random random = new Random(System.currentTimeMillis());
    private int repeatCount = 0;
    /**
     * With a limit of 0, a held non-soft key re-arms keyBusy on every swallowed call, as traced in
     * handleInput.
     */
    private int repeatLimit = 0;
    private int endTurnTimer;
    private int stepTimer;
    private int timer;
    private int messageTimer;
    private int missionNumber;
    private int blinkCounter;
    private boolean blinkOn;
    private ByteGrid attackTable;
    private short fundsIconId;
    private short fundsIconFrame;
    private Point fundsPos;
    private short goldIconId;
    private short goldIconFrame;
    private Point goldPos;
    private MenuBox unitInfoBox;
    private MenuBox terrainInfoBox;
    private Point spellCenter;
    private Animation arrowDown;
    private Animation arrowUp;
    private String scriptLines[];
    private int scrollY;
    private int scrollLine;
    private int charsPerLine;
    private int visibleLines;
    private int scrollSpeed;
    private int lineHeight;
    /**
     * 1 marks a win and 2 a loss. State 27 reads it to choose the next scene.
     */
    private int messageKind;
    private boolean victory;
    private int turnCount;
    private MenuBox messageBox;
    private int messageColor;
    private String messageText[];
    private int waitCounter;
    private int waitLimit;
    private Vector spellArea;
    private int spellRadius;
    /**
     * The number of spell effects started so far. It runs up to spellArea.size() in state 30.
     */
    private int spellIndex;
    private Vector spellEffects;
    private int spellEffectId;
    private int spellTick;

    private SpriteBank spriteBank;
    private Viewport view;
    private Level level;
    private Cell buildings[]; // 建筑
    private Vector computerUnits;
    private Vector playerUnits;
    private Vector neutralUnits; // 中立单位
    private MapData mapData;
    private TileGrid tileGrid;
    private Mover mover;
    /**
     * funds pays for recruiting by computerUnits, and gold pays for the shop and the spell.
     */
    private int funds;
    private int gold;
    private int computerCap;
    private int playerCap;
    /**
     * Holds -1 for a free tile, or 0, 1 or 2 for the side of the unit standing there. trySpawn,
     * setPathTo and path planning read it.
     */
    private byte[][] occupancy;
    private Vector moveRange;
    /**
     * Shared between player targeting in state 8 and the AI's target search, which overwrites it.
     */
    private Vector attackRange;
    private int moveCursorId;
    private int moveCursorFrame;
    private int attackCursorId;
    private int attackCursorFrame;
    private Vector unitCandidates;
    private Vector buildingCandidates;
    /**
     * The target of the attack in progress; its death decides whether state 23 or 24 follows.
     */
    private Unit selectedUnit;
    /**
     * The unit acting now: chosen by the player from a menu, or by nextIdleUnit on the computer's
     * turn.
     */
    private Unit activeUnit;
    private Point moveOrigin; // 起点
    private Point moveTarget; // 终点
    private Cell selectedBuilding;
    private Cell targetBuilding; // 目标建筑
    /**
     * -1 means the info screen shows no terrain column.
     */
    private int hoverTerrain;
    private int hoverX, hoverY;
    private MenuBox unitMenu;
    private MenuBox actionMenu;
    private MenuBox attackMenu;
    private MenuBox buildMenu;
    private MenuBox endMenu;
    private MenuBox goldBox;
    private int hudX, hudY;
    private int listX, listY;
    private int shopCursor;
    private int shopTop;
    private int shopRows;
    private Animation cursorAnim;
    private int shopRowHeight;
    /**
     * Holds the menu state that cancel returns to from state 8, and the state that state 28
     * returns to.
     */
    private int savedMode;
    /**
     * Armed and disarmed by the key filter at the top of handleInput, so a held key does not
     * repeat every call.
     */
    private boolean keyBusy;
    private Animation attackAnim;
    private FloorData floorData;
    private int levelUpOffset;
    private int levelUpStep;
}
