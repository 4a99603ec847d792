import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
    public Image[] spriteImages;
    public Image[] iconImages;
    public byte bannerOffset;
    protected static final int MODE_OPTIONS = 2;
    protected static final int MAX_SLOTS = 13;
    private static int cursorMode;
    protected static final int MAX_MAP_SCROLL = 85;
    protected static final int MENU_HEIGHT = 90;
    protected static final int SCREEN_WIDTH2 = 163;
    private static int stepCount;
    private static byte[][] skillTable;
    private static byte[][] unitSkillIndex;
    private static boolean skillActive;
    protected static final int ACTION_ATTACK_FLAG = 2;
    public int screenState;
    protected static final int ACTION_SELECT = 4;
    protected static final int MODE_TAKE = 1;
    private static int mapWidth;
    private static int mapHeight;
    private static int viewCols;
    private static int viewRows;
    protected static byte[][] terrain;
    private static int cursorX;
    private static int cursorY;
    private static int targetX;
    private static int targetY;
    private static int viewX;
    private static int viewY;
    private static boolean viewDirty;
    private static int selectedCity;
    private static int cityCount;
    protected static int[][] cities;
    protected static final int DIR_COUNT = 5;
    protected static final int MODE_BATTLE = 3;
    private static int pathLength;
    private static int[][] playerUnits;
    private static int[][] enemyUnits;
    private static int[] pathDirs;
    private static int currentUnit;
    private static int lastUnit;
    protected static byte[] groupTargetX;
    protected static byte[] groupTargetY;
    private static int playerUnitCount;
    /**
     * A 13x13 grid centred on the moving unit at [6][6]; negative values are unreachable.
     */
    protected static int[][] moveRange;
    private static int prevX;
    private static int prevY;
    private static int aiUnit;
    private static int reinforceIndex;
    private static int enemyUnitCount;
    private static int animFrame;
    /**
     * An 11x11 grid centred at [5][5]; 0 marks cells in range and -1 marks the rest.
     */
    protected static int[][] attackRange;
    private static boolean unitFound;
    /**
     * -1 is an empty cell, 0 to 4 is a player unit index, and 5 and above is an enemy index plus
     * 5.
     */
    protected static int[][] occupancy;
    private static int bestX;
    private static int bestY;
    /**
     * 0 is the player side and 1 is the enemy side.
     */
    private static int currentSide;
    private static int turnNumber;
    private static int phaseTimer;
    private static int actionStep;
    private static int attackX;
    private static int attackY;
    protected static final int ACTION_MOVE = 2;
    private static int attackTarget;
    protected static int[] attacker;
    protected static int[] defender;
    private static boolean[] turnFlags;
    private static int fieldCondition;
    protected static int tickCount;
    private static byte[][] specialUnits;
    private static int[] sideStats;
    public static boolean soundOn;
    // Integrity guard values; each method bails out when its guard does not match.
    public static int guardKey0 = 63281;
    public static int guardKey1 = 39817;
    public static int guardKey2 = 11507;
    public static int guardKey3 = 47260;
    public static int guardKey4 = 51374;
    public static int guardKey5 = 20631;
    public static int guardKey6 = 17082;
    public static int guardKey7 = 14423;

    // Movement cost of a map cell for the given unit class; 10 means blocked.
    private static final int terrainCost(int x, int y, boolean flying, int unitClass) {
        if (guardKey1 != Checksums.guardValues[1]) {
            return 0;
        }
        int cost;
        if (!flying) {
            switch (terrain[y][x]) {
                case 1:
                case 3:
                    cost = 1;
                    break;
                case 2:
                    cost = unitClass == 3 ? 3 : 2;
                    break;
                case 4:
                    switch (unitClass) {
                        case 0:
                            cost = 2;
                            break;
                        case 3:
                            cost = 6;
                            break;
                        default:
                            cost = 3;
                            break;
                    }
                    break;
                default:
                    cost = 10;
                    break;
            }
        } else {
            cost = 1;
        }
        // Cells held by the other side cost 10 (blocked), even for flyers; a side's own units can
        // be passed through.
        if (currentSide == 0) {
            if (occupancy[y][x] >= 5) {
                cost = 10;
            }
        } else if (occupancy[y][x] >= 0 && occupancy[y][x] < 5) {
            cost = 10;
        }
        return cost;
    }

    /**
     * With revert false, the unit moves from the cursor to the target and the cursor is saved as
     * prev. With revert true, it moves back to prev and the target is saved instead, so an undo
     * swaps the two positions.
     */
    private final void placeUnit(int[] unit, boolean revert) {
        if (guardKey2 != Checksums.guardValues[2]) {
            return;
        }
        int newX;
        int newY;
        if (revert) {
            newX = prevX;
            newY = prevY;
            prevX = targetX;
            prevY = targetY;
        } else {
            newX = targetX;
            newY = targetY;
            prevX = cursorX;
            prevY = cursorY;
        }
        // The new cell is written first, and the old cell is cleared only when it differs, so a
        // unit that stays in place stays on the map.
        occupancy[newY][newX] = currentSide == 0 ? currentUnit : currentUnit + 5;
        if (newX != prevX || newY != prevY) {
            occupancy[prevY][prevX] = -1;
        }
        unit[3] = newX;
        unit[4] = newY;
        unit[13] = 2;
        cursorX = newX;
        cursorY = newY;
    }

    /**
     * Runs one enemy unit's action: a skill target, else a normal target, else a move toward the
     * group leader or group goal. It then starts the move and switches to state 3.
     */
    private final void aiTurnStep() {
        if (guardKey5 != Checksums.guardValues[5]) {
            return;
        }
        aiUnit = nextActiveEnemy();
        // nextActiveEnemy returns 50 when no enemy can act, which ends the enemy turn.
        if (aiUnit >= enemyUnitCount) {
            endTurn();
            return;
        }
        actionStep = 0;
        currentUnit = aiUnit;
        cursorX = enemyUnits[aiUnit][3];
        cursorY = enemyUnits[aiUnit][4];
        clearMoveRange();
        computeMoveRange(enemyUnits[aiUnit]);
        attackTarget = -1;
        // Only unit ids below 38 have an entry in unitSkillIndex, which is indexed by id - 1.
        if (enemyUnits[currentUnit][0] < 38) {
            byte skill = unitSkillIndex[enemyUnits[currentUnit][0] - 1][0];
            // The skill is used when field 22 reaches the skill's column 11 times 100 and the
            // skill's column for the current fieldCondition is 1.
            if (enemyUnits[currentUnit][22] >= skillTable[skill][11] * 100 && skillTable[skill][2 + fieldCondition] == 1) {
                buildRange(skillTable[skill][9], skillTable[skill][10]);
                attackTarget = findBestTarget(cursorX, cursorY, currentUnit, true);
            }
        }
        if (attackTarget < 0) {
            skillActive = false;
            int range = rangeForClass(enemyUnits[currentUnit][2]);
            buildRange(range, range);
            attackTarget = findBestTarget(cursorX, cursorY, currentUnit, false);
        } else {
            skillActive = true;
            actionStep = 0;
        }
        centerView();
        if (attackTarget < 0) {
            int leader;
            if ((leader = findGroupLeader(enemyUnits[aiUnit][12], aiUnit)) >= 0) {
                findClosestCell(cursorX, cursorY, enemyUnits[leader][3], enemyUnits[leader][4]);
                // When no free cell is closer, findClosestCell leaves bestX/bestY at the start
                // cell, which here means the unit stays put.
                if (cursorX == bestX && cursorY == bestY) {
                    targetX = cursorX;
                    targetY = cursorY;
                } else {
                    buildPath(bestX, bestY);
                    // The grid centre 6 is the unit's own cell, which maps a grid index to a map
                    // coordinate: bestX 8 at cursorX 10 gives targetX 12.
                    targetX = cursorX - (6 - bestX);
                    targetY = cursorY - (6 - bestY);
                }
            } else if (groupTargetX[enemyUnits[aiUnit][12]] == -1 && groupTargetY[enemyUnits[aiUnit][12]] == -1) {
                targetX = cursorX;
                targetY = cursorY;
            } else {
                findClosestCell(cursorX, cursorY, groupTargetX[enemyUnits[aiUnit][12]], groupTargetY[enemyUnits[aiUnit][12]]);
                if (cursorX == bestX && cursorY == bestY) {
                    targetX = cursorX;
                    targetY = cursorY;
                } else {
                    buildPath(bestX, bestY);
                    targetX = cursorX - (6 - bestX);
                    targetY = cursorY - (6 - bestY);
                }
            }
        } else {
            buildPath(bestX, bestY);
            targetX = cursorX - (6 - bestX);
            targetY = cursorY - (6 - bestY);
            attackX = playerUnits[attackTarget][3];
            attackY = playerUnits[attackTarget][4];
            animFrame = 0;
        }
        startAiMove();
        setState(3);
        aiUnit = nextActiveEnemy();
    }

    // Another living enemy of the same group that acts as its leader, or -1.
    private static final int findGroupLeader(int group, int exclude) {
        if (guardKey1 != Checksums.guardValues[1]) {
            return 0;
        }
        for (int index = 0; index < enemyUnitCount; index++) {
            if (index != exclude && enemyUnits[index][5] > 0 && enemyUnits[index][12] == group && enemyUnits[index][14] == 1) {
                return index;
            }
        }
        return -1;
    }

    private final int nextActiveEnemy() {
        if (guardKey3 != Checksums.guardValues[3]) {
            return 0;
        }
        for (int index = 0; index < enemyUnitCount; index++) {
            if (enemyUnits[index][5] > 0 && enemyUnits[index][13] != 11) {
                return index;
            }
        }
        return 50;
    }

    // Marks cells of the 11x11 range grid whose distance from the centre lies in [minRange, maxRange] with 0, others with -1.
    private final void buildRange(int minRange, int maxRange) {
        if (guardKey1 != Checksums.guardValues[1]) {
            return;
        }
        // minRange -1 (class 2) marks the 3x3 block around the centre, including the diagonals and
        // the centre itself.
        if (minRange == -1) {
            for (int row = 0; row < 11; row++) {
                for (int col = 0; col < 11; col++) {
                    attackRange[row][col] = -1;
                }
            }
            for (int row = 4; row < 7; row++) {
                for (int col = 4; col < 7; col++) {
                    attackRange[row][col] = 0;
                }
            }
            return;
        }
        // These four passes write the Manhattan distance from the centre [5][5] into every cell of
        // the radius-5 diamond; for example, [3][6] gets 3.
        for (int row = 5; row >= 0; row--) {
            int col = 5 - row;
            int distance = 5;
            while (col < 6) {
                attackRange[row][col] = distance;
                col++;
                distance--;
            }
        }
        for (int row = 6; row < 11; row++) {
            int col = row - 5;
            int distance = 5;
            while (col < 6) {
                attackRange[row][col] = distance;
                col++;
                distance--;
            }
        }
        for (int row = 5; row > 0; row--) {
            int col = 5 + row;
            int distance = 5;
            while (col > 5) {
                attackRange[row][col] = distance;
                col--;
                distance--;
            }
        }
        for (int row = 6; row < 10; row++) {
            int col = 15 - row;
            int distance = 5;
            while (col > 5) {
                attackRange[row][col] = distance;
                col--;
                distance--;
            }
        }
        // Example: buildRange(2, 3) keeps only the cells at distance 2 and 3, so an adjacent
        // target is out of reach.
        for (int row = 0; row < 11; row++) {
            for (int col = 0; col < 11; col++) {
                if (attackRange[row][col] >= minRange && attackRange[row][col] <= maxRange) {
                    attackRange[row][col] = 0;
                } else {
                    attackRange[row][col] = -1;
                }
            }
        }
    }

    /**
     * Class 1 attacks at distance 2, class 2 returns -1 (the 3x3 block in buildRange), and every
     * other class attacks at distance 1.
     */
    private final int rangeForClass(int unitClass) {
        if (guardKey1 != Checksums.guardValues[1]) {
            return 0;
        }
        switch (unitClass) {
            case 1:
                return 2;
            case 2:
                return -1;
            default:
                return 1;
        }
    }

    /**
     * The cell (x, y) must hold a player unit. Returns the first enemy index found, in row-major
     * order, within its skill or class range, or -1.
     */
    private final int findEnemyInRange(int x, int y, int skill) {
        if (guardKey2 != Checksums.guardValues[2]) {
            return 0;
        }
        if (skill >= 0) {
            buildRange(skillTable[skill][9], skillTable[skill][10]);
        } else {
            int range = rangeForClass(playerUnits[occupancy[y][x]][2]);
            buildRange(range, terrain[y][x] == 4 && playerUnits[occupancy[y][x]][2] == 1 ? range + 1 : range);
        }
        for (int row = 0; row < 11; row++) {
            for (int col = 0; col < 11; col++) {
                if (attackRange[row][col] == 0) {
                    int mapX = x - 5 + col;
                    int mapY = y - 5 + row;
                    int occupant;
                    // Grid cell (col, row) lies at map (x - 5 + col, y - 5 + row); cells off the
                    // map are skipped.
                    if (mapX >= 0 && mapX < mapWidth && mapY >= 0 && mapY < mapHeight && (occupant = occupancy[y - 5 + row][x - 5 + col]) >= 5) {
                        return occupant - 5;
                    }
                }
            }
        }
        return -1;
    }

    private final int findBestTarget(int x, int y, int unit, boolean useSkill) {
        if (guardKey2 != Checksums.guardValues[2]) {
            return 0;
        }
        int bestScore = 0;
        int target = -1;
        int standX = -1;
        int standY = -1;
        int range = rangeForClass(enemyUnits[unit][2]);
        int row = 0;
        while (true) {
            if (row >= 13) {
                // Class 1 rebuilt attackRange for each standing cell it tried. It is rebuilt once
                // more for the chosen cell, so later code sees that cell's range instead of the
                // last one scanned.
                if (!useSkill && standX >= 0 && standY >= 0 && enemyUnits[unit][2] == 1) {
                    buildRange(range, terrain[standY][standX] == 4 ? range + 1 : range);
                }
                return target;
            }
            int mapY;
            if ((mapY = y - (6 - row)) >= 0 && mapY < mapHeight) {
                for (int col = 0; col < 13; col++) {
                    int mapX;
                    // A standing cell must be reachable in the 13x13 move grid and either empty or
                    // held by this unit itself (occupancy unit + 5).
                    if (moveRange[row][col] >= 0 && (mapX = x - (6 - col)) >= 0 && mapX < mapWidth
                            && (occupancy[mapY][mapX] < 0 || occupancy[mapY][mapX] == unit + 5)) {
                        if (useSkill) {
                            // A skill needs column 4 + terrain to be non-zero, so standing cells
                            // on terrain barred for it are skipped.
                            if (skillTable[unitSkillIndex[enemyUnits[unit][0] - 1][0]][4 + terrain[mapY][mapX]] == 0) {
                                continue;
                            }
                        } else if (enemyUnits[unit][2] == 1) {
                            // Class 1 reaches one cell further from terrain 4, so its range
                            // depends on the standing cell.
                            buildRange(range, terrain[mapY][mapX] == 4 ? range + 1 : range);
                        }
                        for (int rangeRow = 0; rangeRow < 11; rangeRow++) {
                            int checkY;
                            if ((checkY = mapY - 5 + rangeRow) >= 0 && checkY < mapHeight) {
                                for (int rangeCol = 0; rangeCol < 11; rangeCol++) {
                                    int checkX;
                                    int occupant;
                                    int score;
                                    if (attackRange[rangeRow][rangeCol] == 0 && (checkX = mapX - 5 + rangeCol) >= 0 && checkX < mapWidth
                                            && (occupant = occupancy[mapY - 5 + rangeRow][mapX - 5 + rangeCol]) >= 0 && occupant < 5
                                            && (score = evaluateAttack(enemyUnits[unit], playerUnits[occupant], 1)) > bestScore) {
                                        target = occupant;
                                        bestScore = score;
                                        bestX = col;
                                        bestY = row;
                                        standX = mapX;
                                        standY = mapY;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            row++;
        }
    }

    /**
     * Tests whether the defender's own range, given its cell's terrain, covers the attacker. Both
     * units must be within 5 cells of each other on each axis, or the grid index leaves 0..10.
     */
    private final boolean isInRange(int index) {
        if (guardKey5 != Checksums.guardValues[5]) {
            return false;
        }
        int range = rangeForClass(defender[2]);
        int maxRange = terrain[defender[4]][defender[3]] == 4 && defender[2] == 1 ? range + 1 : range;
        int dx = defender[3] - attacker[3];
        int dy = defender[4] - attacker[4];
        buildRange(range, maxRange);
        // Example: a defender at (4, 4) and an attacker at (5, 4) give dx -1, so grid column 6,
        // one cell right of the centre.
        if (attackRange[5 - dy][5 - dx] == 0) {
            return true;
        }
        return false;
    }

    private final void centerView() {
        if (guardKey4 != Checksums.guardValues[4]) {
            return;
        }
        // The view is clamped to the map: with mapWidth 20, viewCols 8 and cursorX 18, viewX
        // becomes 14 and is clamped to 12.
        viewY = cursorY - viewRows / 2;
        viewX = cursorX - viewCols / 2;
        if (viewY < 0) {
            viewY = 0;
        } else if (viewY + viewRows >= mapHeight) {
            viewY = mapHeight - viewRows;
        }
        if (viewX < 0) {
            viewX = 0;
        } else if (viewX + viewCols >= mapWidth) {
            viewX = mapWidth - viewCols;
        }
        viewDirty = true;
        updateView();
    }

    /**
     * Searches the 8 special units first, without an alive check, then living player units, then
     * living enemy units.
     */
    private final void locateUnit(int unitId) {
        if (guardKey0 != Checksums.guardValues[0]) {
            return;
        }
        for (int index = 0; index < 8; index++) {
            if (specialUnits[index][2] == unitId) {
                cursorX = specialUnits[index][3];
                cursorY = specialUnits[index][4];
                unitFound = true;
                return;
            }
        }
        for (int index = 0; index < playerUnitCount; index++) {
            if (playerUnits[index][0] == unitId && playerUnits[index][5] > 0) {
                cursorX = playerUnits[index][3];
                cursorY = playerUnits[index][4];
                unitFound = true;
                return;
            }
        }
        for (int index = 0; index < enemyUnitCount; index++) {
            if (enemyUnits[index][0] == unitId && enemyUnits[index][5] > 0) {
                cursorX = enemyUnits[index][3];
                cursorY = enemyUnits[index][4];
                unitFound = true;
                return;
            }
        }
        unitFound = false;
    }

    /**
     * Key codes -4/-3 move x right/left and -2/-1 move y down/up, within the map. The result goes
     * to the cursor, target or attack point for cursorMode 0, 1 or 7; other modes only scroll.
     */
    private static final void moveCursor(int x, int y, int key) {
        if (guardKey1 != Checksums.guardValues[1]) {
            return;
        }
        switch (key) {
            case -4:
                if (x < mapWidth - 1) {
                    x++;
                    // The view scrolls once the cursor enters the last two visible columns or
                    // rows, but to the left and up only on the first one.
                    if (x - viewX + 3 > viewCols) {
                        viewX = viewX + viewCols < mapWidth ? viewX + 1 : mapWidth - viewCols;
                    }
                }
                break;
            case -3:
                if (x > 0) {
                    x--;
                    if (x <= viewX) {
                        viewX = viewX > 0 ? viewX - 1 : 0;
                    }
                }
                break;
            case -2:
                if (y < mapHeight - 1) {
                    y++;
                    if (y - viewY + 3 > viewRows) {
                        viewY = viewY + viewRows < mapHeight ? viewY + 1 : mapHeight - viewRows;
                    }
                }
                break;
            case -1:
                if (y > 0) {
                    y--;
                    if (y <= viewY) {
                        viewY = viewY > 0 ? viewY - 1 : 0;
                    }
                }
                break;
            default:
                break;
        }
        switch (cursorMode) {
            case 0:
                cursorX = x;
                cursorY = y;
                return;
            case 1:
                targetX = x;
                targetY = y;
                return;
            case 7:
                attackX = x;
                attackY = y;
                break;
            default:
                break;
        }
    }

    /**
     * Canvas key codes 50, 52, 54 and 56 (keys 2, 4, 6, 8) page the view by 3 cells, clamped to
     * the map. Key 5 snaps the target or attack point to the cursor and recentres the view.
     */
    private final void scrollView(int key) {
        if (guardKey3 != Checksums.guardValues[3]) {
            return;
        }
        switch (key) {
            case 50:
                viewY = viewY < 3 ? 0 : viewY - 3;
                return;
            case 52:
                viewX = viewX < 3 ? 0 : viewX - 3;
                return;
            case 53:
                if (cursorMode == 1) {
                    targetX = cursorX;
                    targetY = cursorY;
                } else if (cursorMode == 7) {
                    attackX = cursorX;
                    attackY = cursorY;
                }
                centerView();
                break;
            case 54:
                viewX = viewX > mapWidth - viewCols - 3 ? mapWidth - viewCols : viewX + 3;
                return;
            case 56:
                viewY = viewY > mapHeight - viewRows - 3 ? mapHeight - viewRows : viewY + 3;
                return;
            default:
                break;
        }
    }

    private static final void selectNextUnit() {
        if (guardKey6 != Checksums.guardValues[6]) {
            return;
        }
        // Cycles forward with wrap-around to the next living player unit; at least one must be
        // alive or the loop does not end.
        int unit = currentUnit;
        do {
            unit = unit < playerUnitCount - 1 ? unit + 1 : 0;
        } while (playerUnits[unit][5] <= 0);
        currentUnit = unit;
        selectedCity = -1;
        cursorX = playerUnits[unit][3];
        cursorY = playerUnits[unit][4];
    }

    private static final void selectNextCity() {
        if (guardKey3 != Checksums.guardValues[3]) {
            return;
        }
        // Allows cityCount + 1 steps so that a start at -1 still visits every city. Only cities
        // owned by side 0 are chosen; if there are none, the selection is unchanged.
        int tries = 0;
        int city = selectedCity;
        if (cityCount > 0) {
            do {
                city = city < cityCount - 1 ? city + 1 : 0;
                if (cities[city][3] == 0) {
                    currentUnit = -1;
                    selectedCity = city;
                    cursorX = cities[city][0];
                    cursorY = cities[city][1];
                    return;
                }
                tries++;
            } while (tries <= cityCount);
        }
    }

    private final void drawMarker(Graphics graphics, int x, int y) {
        if (guardKey2 != Checksums.guardValues[2]) {
            return;
        }
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        graphics.drawImage(iconImages[4], tileToScreenX(x) + 1, tileToScreenY(y) + 6, 20);
    }

    // Picks the free reachable cell of the 13x13 move grid closest to the goal.
    private final void findClosestCell(int startX, int startY, int goalX, int goalY) {
        if (guardKey3 != Checksums.guardValues[3]) {
            return;
        }
        int bestDistance = 100;
        bestX = startX;
        bestY = startY;
        // Rows 6 to 0 hold 2*row+1 cells each and rows 7 to 12 hold 2*(12-row)+1, covering the
        // radius-6 diamond of the move grid.
        for (int row = 6; row >= 0; row--) {
            int mapY;
            if ((mapY = cursorY - (6 - row)) >= 0 && mapY < mapHeight) {
                int dy = Math.abs(goalY - (startY + (row - 6)));
                int cells = (row << 1) + 1;
                int col = 6 - row;
                while (cells > 0) {
                    int mapX;
                    int distance;
                    // Only empty cells qualify, so the unit's own cell never does, and strict
                    // less-than keeps the first of equal distances. Map positions come from
                    // cursorX/cursorY but distances from startX/startY, so the start must equal
                    // the cursor. Example: with the cursor at (10, 10) and the goal at (14, 10),
                    // cell [6][9] is map (13, 10) at distance 1.
                    if ((mapX = cursorX - (6 - col)) >= 0 && mapX < mapWidth && moveRange[row][col] >= 0 && occupancy[mapY][mapX] == -1
                            && (distance = Math.abs(goalX - (startX + (col - 6))) + dy) < bestDistance) {
                        bestDistance = distance;
                        bestX = col;
                        bestY = row;
                    }
                    cells--;
                    col++;
                }
            }
        }
        for (int row = 7; row < 13; row++) {
            int mapY;
            if ((mapY = cursorY - (6 - row)) >= 0 && mapY < mapHeight) {
                int dy = Math.abs(goalY - (startY + (row - 6)));
                int cells = (12 - row << 1) + 1;
                int col = row - 6;
                while (cells > 0) {
                    int mapX;
                    int distance;
                    if ((mapX = cursorX - (6 - col)) >= 0 && mapX < mapWidth && moveRange[row][col] >= 0 && occupancy[mapY][mapX] == -1
                            && (distance = Math.abs(goalX - (startX + (col - 6))) + dy) < bestDistance) {
                        bestDistance = distance;
                        bestX = col;
                        bestY = row;
                    }
                    cells--;
                    col++;
                }
            }
        }
    }

    // Walks back from the target cell along rising move-range values and records the directions.
    private final void buildPath(int col, int row) {
        if (guardKey7 != Checksums.guardValues[7]) {
            return;
        }
        pathLength = 0;
        for (int step = moveRange[row][col] + 1; step < 7; step++) {
            // Walks back from the target cell's value up to 6, each step moving to the neighbour
            // that holds the next value. Example: a target value of 4 looks for 5 and then 6,
            // giving two steps.
            int remaining = step + 1;
            for (int attempt = 0; attempt < 2; attempt++) {
                // Ties resolve in this order: below, above, right, left.
                if (row < 12 && moveRange[row + 1][col] == step) {
                    // Directions are stored from index 5 downward, so the first move sits at
                    // pathDirs[6 - pathLength]. Code 2 means the previous cell lies below, so that
                    // step goes up; 3 means above (down), 1 means to the right (left), and 0 means
                    // to the left (right).
                    pathDirs[5 - pathLength] = 2;
                    pathLength++;
                    row++;
                    break;
                }
                if (row > 0 && moveRange[row - 1][col] == step) {
                    pathDirs[5 - pathLength] = 3;
                    pathLength++;
                    row--;
                    break;
                }
                if (col < 12 && moveRange[row][col + 1] == step) {
                    pathDirs[5 - pathLength] = 1;
                    pathLength++;
                    col++;
                    break;
                }
                if (col > 0 && moveRange[row][col - 1] == step) {
                    pathDirs[5 - pathLength] = 0;
                    pathLength++;
                    col--;
                    break;
                }
                remaining--;
            }
        }
    }

    private final void endTurn() {
        if (guardKey6 != Checksums.guardValues[6]) {
            return;
        }
        // finishPhase runs before the side flips, so it still sees the side that just acted.
        finishPhase();
        targetX = -1;
        targetY = -1;
        currentSide = 1 - currentSide;
        sideStats[3] = 0;
        for (int city = 0; city < cityCount; city++) {
            int cityX = cities[city][0];
            int cityY = cities[city][1];
            cities[city][4] = 0;
            // A city belongs to whoever stands on it, with 0 for the player side and 1 for the
            // enemy; an empty city keeps its owner.
            if (occupancy[cityY][cityX] >= 0) {
                if (occupancy[cityY][cityX] < 5) {
                    cities[city][3] = 0;
                } else {
                    cities[city][3] = 1;
                }
            }
            if (cities[city][3] == 0) {
                sideStats[3]++;
            }
        }
        skillActive = false;
        turnFlags[0] = false;
        turnFlags[1] = false;
        for (int unit = 0; unit < playerUnitCount; unit++) {
            for (int field = 17; field < 22; field++) {
                playerUnits[unit][field] = 0;
            }
        }
        for (int unit = 0; unit < enemyUnitCount; unit++) {
            for (int field = 17; field < 22; field++) {
                enemyUnits[unit][field] = 0;
            }
        }
        // Returning to side 0 completes a round, so the turn counter and city income apply only
        // here.
        if (currentSide == 0) {
            turnNumber++;
            for (int city = 0; city < cityCount; city++) {
                if (cities[city][3] == 0) {
                    // A city whose field 5 is already positive earns 50 extra, so 0 becomes 300
                    // and 300 becomes 650.
                    if (cities[city][5] > 0) {
                        cities[city][5] += 50;
                    }
                    cities[city][5] += 300;
                }
            }
            lastUnit = currentUnit;
        } else if (countAlive(1) > 0) {
            int city = 0;
            while (city < cityCount) {
                if (cities[city][3] == 1) {
                    // Each enemy-owned city tops up one living enemy. The enemy is picked by
                    // walking reinforceIndex downward, wrapping to the last enemy, so the bonus
                    // rotates between units over turns.
                    int unit = reinforceIndex;
                    while (unit >= 0) {
                        reinforceIndex--;
                        if (enemyUnits[unit][5] <= 0) {
                            unit--;
                            continue;
                        }
                        // Field 15 gains 3, capped at 100.
                        enemyUnits[unit][5] += 300;
                        enemyUnits[unit][15] += 3;
                        if (enemyUnits[unit][15] > 100) {
                            enemyUnits[unit][15] = 100;
                        }
                        city++;
                        break;
                    }
                    if (reinforceIndex < 0) {
                        reinforceIndex = enemyUnitCount - 1;
                    }
                } else {
                    city++;
                }
            }
        }
        showMessage(4, 1 - currentSide, 0);
        phaseTimer = 0;
        setState(10);
    }
}
