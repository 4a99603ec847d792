import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
    public int nextPart = 2;
    public static final int KEY_RIGHT = -4;
    public int mode;
    public Image[] spriteImages;
    public Image[] uiImages;
    public int menuIndex;
    public byte panelX;
    private int frameTick;
    private int delay;
    protected static final int SIDE_ENEMY = 2;
    private static int phase;
    public static int fontOffset;
    protected static final int MINIMAP_SCALE = 4;
    protected static final int LIMIT_LOW = 90;
    protected static final int LIMIT_HIGH = 91;
    protected static String[] texts;
    private static Image[] unitSheets;
    protected static final int SIDE_COUNT = 2;
    protected static final int FLAG_ON = 1;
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
    private static int viewShiftX;
    private static int viewShiftY;
    private static boolean doubleDraw;
    protected Image mapImage;
    public int creditsPage;
    private static int castleIndex;
    private static int castleCount;
    protected static int[][] castles;
    private static int rosterCount;
    private static int rosterSelection;
    protected static final int PLAYER_UNIT_COUNT = 5;
    protected static final int ENEMY_INDEX_OFFSET = 5;
    private static int moveDirection;
    private static int directionIndex;
    private static int moveState;
    private static int[][] playerUnits;
    private static int[][] enemyUnits;
    private static int[] directionTable;
    private static int moveScreenX;
    private static int moveScreenY;
    private static int id;
    private static int previousId;
    protected static final byte[] moveRanges;
    private static int playerUnitCount;
    private static int stepFrame;
    protected static int[][] reachMap;
    private static int enemyUnitCount;
    protected static int[][] unitGrid;
    private static int activeSide;
    private static final byte[][] classTable;
    private static int moveModifier;
    private static String[] unitNames;
    protected static final int STEP = 1;
    private static byte[][] effects;
    private static boolean drawAllUnits;
    private static boolean forcedTarget;
    private static int forcedX;
    private static int forcedY;
    private static int turnSide;
    public static boolean active;
    // Integrity keys; each routine returns early unless its key matches IntegrityTable.keys.
    public static int check0 = 63281;
    public static int check1 = 39817;
    public static int check2 = 11507;
    public static int check3 = 47260;
    public static int check4 = 51374;
    public static int check5 = 20631;
    public static int check6 = 17082;
    public static int check7 = 14423;

    /**
     * Near the right or bottom map edge, drawing is shifted by a fixed number of pixels. drawMap
     * and screenX/screenY both use the same shift, so tiles and sprites stay aligned.
     */
    private final void updateViewShift() {
        if (check3 != IntegrityTable.keys[3]) {
            return;
        }
        viewShiftX = 0;
        viewShiftY = 0;
        if (viewX + viewCols >= mapWidth) {
            viewShiftX = -12;
        }
        if (viewY + viewRows >= mapHeight) {
            viewShiftY = -4;
        }
    }

    public void drawCredits(Graphics graphics) {
        if (check4 != IntegrityTable.keys[4]) {
            return;
        }
        drawBackground(graphics, 0);
        drawPanel(graphics, 30, 75, 180, 70, 2368512);
        graphics.setColor(16777215);
        String partNumber = "";
        // Part values other than 1..3 leave the suffix empty.
        if (nextPart == 1) {
            partNumber = "\u4e8c";
        } else if (nextPart == 2) {
            partNumber = "\u4e09";
        } else if (nextPart == 3) {
            partNumber = "\u56db";
        }
        graphics.drawString("\u656c\u8bf7\u671f\u5f85", 80, 89, 0);
        graphics.drawString(new StringBuffer().append("\u300a\u4e09\u56fd\u5fd7\u300b\u7b2c").append(partNumber)
                .append("\u90e8").toString(), 37, 114, 0);
        // Pages 0..7 each add their own lines; other values draw only the header.
        switch (creditsPage) {
            case 0:
                graphics.drawString("\u672c\u5730\u5236\u4f5c\u7ec4", 90, 170, 0);
                return;
            case 1:
                graphics.drawString("\u7a0b\u5e8f", 100, 170, 0);
                graphics.drawString("\u738b\u660e", 90, 200, 0);
                return;
            case 2:
                graphics.drawString("\u7f8e\u672f", 100, 170, 0);
                graphics.drawString("\u5218\u82b3", 90, 200, 0);
                graphics.drawString("\u8d75\u5e73", 90, 223, 0);
                return;
            case 3:
                graphics.drawString("\u97f3\u4e50", 100, 170, 0);
                graphics.drawString("\u8d75\u5e73", 90, 200, 0);
                return;
            case 4:
                graphics.drawString("\u6d4b\u8bd5", 100, 170, 0);
                graphics.drawString("\u5b59\u6d9b", 90, 200, 0);
                graphics.drawString("\u5468\u7acb\u65b0", 90, 223, 0);
                return;
            case 5:
                graphics.drawString("\u7b56\u5212", 100, 170, 0);
                graphics.drawString("\u5434\u9759", 90, 200, 0);
                return;
            case 6:
                graphics.drawString("\u9879\u76ee\u7ba1\u7406", 90, 170, 0);
                graphics.drawString("\u738b\u660e", 90, 200, 0);
                return;
            case 7:
                graphics.drawString("\u9879\u76ee\u603b\u76d1", 90, 170, 0);
                graphics.drawString("\u90d1\u56fd\u534e", 90, 190, 0);
                break;
            default:
                break;
        }
    }

    private final void drawMap(Graphics graphics) {
        if (check1 != IntegrityTable.keys[1]) {
            return;
        }
        // Subtracting a negative shift moves the source window further into the map image,
        // matching the shift screenX/screenY add.
        drawImageRegion(graphics, mapImage, 0, 0, viewX * 18 - viewShiftX, viewY * 18 - viewShiftY, 240, 320);
        drawCastles(graphics);
    }

    private final void drawMinimap(Graphics graphics) {
        if (check4 != IntegrityTable.keys[4]) {
            return;
        }
        // Subtraction binds tighter than the shift, so this is (240 - width * 4) / 2, which
        // centres a 4 px-per-tile map. A 40-tile width gives 40.
        int left = 240 - (mapWidth << 2) >> 1;
        int top = 320 - (mapHeight << 2) >> 1;
        graphics.setColor(0);
        // Two black rectangles offset by 1 and 2 px form a drop shadow; the white border sits one
        // pixel outside the map.
        graphics.drawRect(left + 2, top + 2, mapWidth << 2, mapHeight << 2);
        graphics.drawRect(left + 1, top + 1, mapWidth << 2, mapHeight << 2);
        graphics.setColor(16777215);
        graphics.drawRect(left - 1, top - 1, (mapWidth << 2) + 1, (mapHeight << 2) + 1);
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                // Terrain values outside 0..4 keep the previous colour.
                switch (terrain[row][col]) {
                    case 0:
                        graphics.setColor(11918335);
                        break;
                    case 1:
                        graphics.setColor(11983701);
                        break;
                    case 2:
                        graphics.setColor(9746002);
                        break;
                    case 3:
                        graphics.setColor(14399061);
                        break;
                    case 4:
                        graphics.setColor(9736786);
                        break;
                    default:
                        break;
                }
                graphics.fillRect(left + (col << 2), top + (row << 2), 4, 4);
            }
        }
        for (int i = 0; i < castleCount; i++) {
            graphics.setColor(castles[i][3] == 0 ? 9301 : 7143424);
            graphics.fillRect(left + (castles[i][0] << 2), top + (castles[i][1] << 2), 4, 4);
        }
        graphics.setColor(18943);
        // Only units with troops above 0 are plotted.
        for (int i = 0; i < playerUnitCount; i++) {
            if (playerUnits[i][5] > 0) {
                graphics.fillRect(left + (playerUnits[i][3] << 2), top + (playerUnits[i][4] << 2), 4, 4);
            }
        }
        graphics.setColor(16711680);
        for (int i = 0; i < enemyUnitCount; i++) {
            if (enemyUnits[i][5] > 0) {
                graphics.fillRect(left + (enemyUnits[i][3] << 2), top + (enemyUnits[i][4] << 2), 4, 4);
            }
        }
    }

    private final void drawUnitInfo(Graphics graphics, int unitIndex) {
        if (check5 != IntegrityTable.keys[5]) {
            return;
        }
        int nameIndex;
        int troops;
        int experience;
        // Indices below 5 are player units; the rest map to enemyUnits[unitIndex - 5].
        if (unitIndex < 5) {
            nameIndex = playerUnits[unitIndex][0];
            troops = playerUnits[unitIndex][5];
            experience = playerUnits[unitIndex][22];
        } else {
            nameIndex = enemyUnits[unitIndex - 5][0];
            troops = enemyUnits[unitIndex - 5][5];
            experience = enemyUnits[unitIndex - 5][22];
        }
        drawPanel(graphics, 0, 0, 100, 29, 2368512);
        graphics.drawImage(uiImages[0], 70, 2, 0);
        drawDigits(graphics, 93, 15, troops, 3, 0, 1);
        graphics.setColor(16777215);
        // Two-character names get a wider indent.
        if (unitNames[nameIndex].length() == 2) {
            graphics.drawString(unitNames[nameIndex], 19, 3 - fontOffset, 0);
        } else {
            graphics.drawString(unitNames[nameIndex], 9, 3 - fontOffset, 0);
        }
        if (experience > 0) {
            graphics.setColor(37631);
            // The bar shows progress within the current hundred, up to 24 px. Experience 150 gives
            // 12 px and level 1.
            graphics.drawLine(73, 3, 73 + experience % 100 * 24 / 100, 3);
            graphics.setColor(9471);
            graphics.drawLine(73, 4, 73 + experience % 100 * 24 / 100, 4);
        }
        drawNumber(graphics, experience / 100, 71, 0, false);
    }

    private final void drawCastleInfo(Graphics graphics) {
        if (check3 != IntegrityTable.keys[3]) {
            return;
        }
        drawPanel(graphics, 0, 0, 90, 28, 2368512);
        graphics.drawImage(uiImages[0], 60, 2, 0);
        drawDigits(graphics, 83, 15, castles[castleIndex][5], 3, 0, 1);
        graphics.setColor(16777215);
        // Anchor 17 is TOP|HCENTER.
        graphics.drawString(texts[28], 30, 3 - fontOffset, 17);
    }

    private final void drawCastles(Graphics graphics) {
        if (check3 != IntegrityTable.keys[3]) {
            return;
        }
        for (int i = 0; i < castleCount; i++) {
            // +5 cancels screenX's -5; the vertical net offset is -2. Castles are drawn only while
            // some part lies on the 240x320 screen. Anchor 20 is TOP|LEFT.
            int px = screenX(castles[i][0]) + 5;
            int py = screenY(castles[i][1]) + 10 - 2;
            if (px > -18 && px < 240 && py > -21 && py < 320) {
                if (castles[i][3] == 0) {
                    graphics.drawImage(uiImages[2], px, py, 20);
                } else {
                    graphics.drawImage(uiImages[3], px, py, 20);
                }
            }
        }
    }

    private final int findCastleAt(int x, int y) {
        if (check5 != IntegrityTable.keys[5]) {
            return 0;
        }
        for (int i = 0; i < castleCount; i++) {
            // Only castles whose fourth entry is 0 match; -1 means none.
            if (castles[i][0] == x && castles[i][1] == y && castles[i][3] == 0) {
                return i;
            }
        }
        return -1;
    }

    private final void drawRoster(Graphics graphics) {
        if (check2 != IntegrityTable.keys[2]) {
            return;
        }
        // rosterSelection counts only rows of living units, not playerUnits indices.
        int height = rosterCount * 17 + 64;
        int left = 69;
        int top = (320 - height) / 2;
        drawPanel(graphics, 69 - 18, top, 151, height, 4802901);
        graphics.setColor(16777215);
        graphics.drawString(texts[27], 69 - 10, top + 4 - fontOffset, 20);
        graphics.setColor(16767744);
        graphics.drawString(Integer.toString(castles[castleIndex][5]), 69 + 97, top + 5 - fontOffset, 17);
        drawUnitSprite(graphics, panelX, 69 - 4, top + 26, 121, 3);
        int row = 0;
        for (int i = 0; i < playerUnitCount; i++) {
            if (playerUnits[i][5] > 0) {
                if (rosterSelection == row) {
                    graphics.setColor(11974314);
                    graphics.fillRect(left - 14, top + 32 + row * 23, 143, 23);
                }
                if (unitNames[playerUnits[i][0]].length() == 2) {
                    drawName(graphics, playerUnits[i][0], left + 10, top + 33 + row * 23 - fontOffset, 0, 0);
                } else {
                    drawName(graphics, playerUnits[i][0], left, top + 33 + row * 23 - fontOffset, 0, 0);
                }
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(left + 68, top + 38 + row * 23, 36, 11);
                drawDigits(graphics, left + 86, top + 41 + row * 23, playerUnits[i][5], 4, rosterSelection == row ? 2 : 3, 0);
                row++;
            }
        }
    }

    private final int unitAt(int x, int y) {
        if (check5 != IntegrityTable.keys[5]) {
            return 0;
        }
        return unitGrid[y][x];
    }

    private final void selectFirstUnit() {
        if (check3 != IntegrityTable.keys[3]) {
            return;
        }
        // Prefer a living unit whose frame is not 11, else any living unit. With no living unit,
        // the cursor and id are left unchanged.
        for (int i = 0; i < playerUnitCount; i++) {
            if (playerUnits[i][5] > 0 && playerUnits[i][13] != 11) {
                cursorX = playerUnits[i][3];
                cursorY = playerUnits[i][4];
                previousId = id;
                id = i;
                return;
            }
        }
        for (int i = 0; i < playerUnitCount; i++) {
            if (playerUnits[i][5] > 0) {
                cursorX = playerUnits[i][3];
                cursorY = playerUnits[i][4];
                previousId = id;
                id = i;
                return;
            }
        }
    }

    private final void toggleIdleFrame() {
        if (check0 != IntegrityTable.keys[0]) {
            return;
        }
        // Only idle frames 0 and 1 alternate; walking or other frames are left as they are.
        // turnSide flips between 0 and 1.
        for (int i = 0; i < playerUnitCount; i++) {
            if (playerUnits[i][13] == 0) {
                playerUnits[i][13] = 1;
            } else if (playerUnits[i][13] == 1) {
                playerUnits[i][13] = 0;
            }
        }
        for (int i = 0; i < enemyUnitCount; i++) {
            if (enemyUnits[i][13] == 0) {
                enemyUnits[i][13] = 1;
            } else if (enemyUnits[i][13] == 1) {
                enemyUnits[i][13] = 0;
            }
        }
        turnSide = 1 - turnSide;
    }

    private final void startMove() {
        if (check5 != IntegrityTable.keys[5]) {
            return;
        }
        stepFrame = 0;
        // A target on the cursor means no walk: state 2, direction 6.
        if (targetX == cursorX && targetY == cursorY) {
            moveState = 2;
            moveDirection = 6;
        } else {
            moveState = 0;
            moveDirection = 6 - directionIndex;
            if (activeSide == 0) {
                // Each direction owns two walk frames from 2 * table value + 3; a table value of 2
                // gives frames 7 and 8, which stepMoveFrame alternates.
                playerUnits[id][13] = (directionTable[moveDirection] << 1) + 3;
            } else {
                enemyUnits[id][13] = (directionTable[moveDirection] << 1) + 3;
            }
        }
        moveScreenX = screenX(cursorX);
        moveScreenY = screenY(cursorY);
    }

    private static final void stepMoveFrame() {
        if (check5 != IntegrityTable.keys[5]) {
            return;
        }
        // The frame alternates between base and base + 1. startMove resets stepFrame to 0 so each
        // walk begins on the base frame.
        if (stepFrame == 0) {
            if (activeSide == 0) {
                playerUnits[id][13]++;
            } else {
                enemyUnits[id][13]++;
            }
            stepFrame = 1;
            return;
        }
        if (activeSide == 0) {
            playerUnits[id][13]--;
        } else {
            enemyUnits[id][13]--;
        }
        stepFrame = 0;
    }

    private static final int screenX(int tileX) {
        if (check0 != IntegrityTable.keys[0]) {
            return 0;
        }
        // Tiles are 18 px and sprites 28 px, so -5 centres a sprite across its tile. Tile 3 with
        // viewX 0 and no shift gives 49.
        return (tileX - viewX) * 18 + viewShiftX - 5;
    }

    private static final int screenY(int tileY) {
        if (check3 != IntegrityTable.keys[3]) {
            return 0;
        }
        // -10 lines the 28 px sprite's bottom up with the 18 px tile's bottom.
        return (tileY - viewY) * 18 + viewShiftY - 10;
    }

    private static final void drawUnitSprite(Graphics graphics, int x, int y, int sheet, int frame, int direction) {
        if (check2 != IntegrityTable.keys[2]) {
            return;
        }
        // Sheet cells are 28x28: frame picks the column, direction the row.
        drawClipped(graphics, x, y, unitSheets[0 + sheet], frame * 28, direction * 28, 28, 28);
    }

    private static final void drawUnit(Graphics graphics, int[] unit, int sheet) {
        if (check6 != IntegrityTable.keys[6]) {
            return;
        }
        drawUnitSprite(graphics, screenX(unit[3]), screenY(unit[4]), sheet, unit[13], unit[2]);
    }

    private final void drawUnitsLayer(Graphics graphics) {
        if (check2 != IntegrityTable.keys[2]) {
            return;
        }
        if (drawAllUnits) {
            drawVisibleUnits(graphics);
            return;
        }
        // Only these phases show units. drawAllUnits overrides the phase, and doubleDraw paints
        // the same layer a second time.
        switch (phase) {
            case 0:
            case 1:
            case 3:
            case 4:
            case 7:
            case 9:
            case 10:
            case 12:
            case 13:
            case 16:
                drawVisibleUnits(graphics);
                if (doubleDraw) {
                    drawVisibleUnits(graphics);
                }
                return;
            default:
                return;
        }
    }

    private static final void drawVisibleUnits(Graphics graphics) {
        if (check4 != IntegrityTable.keys[4]) {
            return;
        }
        int row = viewY;
        for (int rowsLeft = viewRows; rowsLeft > 0; rowsLeft--) {
            int col = viewX;
            for (int colsLeft = viewCols; colsLeft > 0; colsLeft--) {
                // Grid values: -1 empty, 0..4 player units, 5..22 enemy units (index minus 5);
                // anything larger is not drawn. viewY + viewRows and viewX + viewCols must stay
                // inside the map.
                int unitIndex = unitGrid[row][col];
                // While a unit is moving (phase 3) it is drawn separately, so skip it here.
                if ((phase != 3 || (activeSide != 1 || unitIndex != id + 5) && (activeSide != 0 || unitIndex != id)) && unitIndex >= 0) {
                    if (unitIndex < 5) {
                        drawUnit(graphics, playerUnits[unitIndex], 0);
                    } else if (unitIndex < 23) {
                        drawUnit(graphics, enemyUnits[unitIndex - 5], 1);
                    }
                }
                col++;
            }
            row++;
        }
        // Eight effect slots; only slots whose first entry is 1 are drawn, always with frame 2 and
        // direction 0.
        for (int i = 0; i < 8; i++) {
            if (effects[i][0] == 1) {
                drawUnitSprite(graphics, screenX(effects[i][3]), screenY(effects[i][4]), effects[i][1], 2, 0);
            }
        }
    }

    private final void drawReachOverlay(Graphics graphics) {
        if (check5 != IntegrityTable.keys[5]) {
            return;
        }
        // Reach index 6 is the cursor tile, so originCol is the screen column of reach column 12.
        // Both counters step down together: with the cursor at view column 3, reach columns 12..0
        // map to screen columns 9..-3.
        int originCol = cursorX - viewX + 6;
        int originRow = cursorY - viewY + 6;
        int reachRow = 12;
        int tileRow = originRow;
        while (reachRow >= 0) {
            int reachCol = 12;
            int tileCol = originCol;
            while (reachCol >= 0) {
                if (reachMap[reachRow][reachCol] >= 0) {
                    graphics.drawImage(uiImages[5], tileCol * 18 + viewShiftX, tileRow * 18 + viewShiftY, 20);
                }
                reachCol--;
                tileCol--;
            }
            reachRow--;
            tileRow--;
        }
    }

    private final void drawMovingUnit(Graphics graphics) {
        if (check7 != IntegrityTable.keys[7]) {
            return;
        }
        // The sheet index equals activeSide, matching sheet 0 for player units and 1 for enemy
        // units in drawVisibleUnits.
        if (activeSide == 0) {
            drawUnitSprite(graphics, moveScreenX, moveScreenY, activeSide, playerUnits[id][13], playerUnits[id][2]);
            return;
        }
        drawUnitSprite(graphics, moveScreenX, moveScreenY, activeSide, enemyUnits[id][13], enemyUnits[id][2]);
    }

    private final void clearReachMap() {
        if (check7 != IntegrityTable.keys[7]) {
            return;
        }
        // -1 marks every tile unreachable; the overlay and canMoveTo test for >= 0.
        for (int row = 0; row < 13; row++) {
            for (int col = 0; col < 13; col++) {
                reachMap[row][col] = -1;
            }
        }
        // The centre stays 0 so the unit's own tile always passes the >= 0 reach test.
        reachMap[6][6] = 0;
    }

    /**
     * dx/dy index the reach table, but occupancy is read at targetX/targetY, so callers must pass
     * the offset of the target from the unit the table was built for.
     */
    private final boolean canMoveTo(int dx, int dy) {
        if (check3 != IntegrityTable.keys[3]) {
            return false;
        }
        if (!forcedTarget && dx == 0 && dy == 0) {
            return true;
        }
        // Keeping |dx| and |dy| below 7 holds the index inside 0..12. The tile must also be
        // reachable and hold no unit (-1).
        if (Math.abs(dx) < 7 && Math.abs(dy) < 7 && reachMap[6 + dy][6 + dx] >= 0 && unitGrid[targetY][targetX] == -1) {
            // With a forced target, only that exact tile passes, including when dx and dy are both
            // 0.
            if (!forcedTarget) {
                return true;
            }
            if (forcedX == targetX && forcedY == targetY) {
                return true;
            }
        }
        return false;
    }

    // Fills the 13x13 reach table centred on the unit with the move points left on each tile.
    private final void computeReach(int[] unit) {
        if (check1 != IntegrityTable.keys[1]) {
            return;
        }
        boolean plainRange = false;
        int unitX = unit[3];
        int unitY = unit[4];
        int range;
        // unit[21] selects the range rule. -1 uses the plain range for class unit[2] and tells
        // moveCost so; -2 fixes the range at 1; any other value is added to the base range (base 5
        // with unit[21] = 2 gives 7).
        if (unit[21] == -1) {
            range = moveRanges[unit[2]];
            plainRange = true;
        } else if (unit[21] == -2) {
            range = 1;
        } else {
            range = moveRanges[unit[2]] + unit[21];
        }
        if (moveModifier == 1 || moveModifier == 2) {
            range--;
        }
        reachMap[6][6] = range;
        // First pass fills the four straight arms outward from the centre, so each tile can
        // subtract its own cost from the one already written before it. Tiles beyond the map edge
        // are not written.
        for (int step = 1; step < 7; step++) {
            if (unitX + step < mapWidth) {
                reachMap[6][6 + step] = reachMap[6][6 + step - 1] - moveCost(unitX + step, unitY, plainRange, unit[2]);
            }
            if (unitX - step >= 0) {
                reachMap[6][6 - step] = reachMap[6][6 - step + 1] - moveCost(unitX - step, unitY, plainRange, unit[2]);
            }
            if (unitY - step >= 0) {
                reachMap[6 - step][6] = reachMap[6 - step + 1][6] - moveCost(unitX, unitY - step, plainRange, unit[2]);
            }
            if (unitY + step < mapHeight) {
                reachMap[6 + step][6] = reachMap[6 + step - 1][6] - moveCost(unitX, unitY + step, plainRange, unit[2]);
            }
        }
        // Quadrant pass: dx < 7 - dy keeps dx + dy <= 6, a diamond of radius 6. Each tile takes
        // the larger of its vertical and horizontal inner neighbours, minus its own cost; on a tie
        // the horizontal one wins (neighbours 4 and 3 with cost 1 give 3). dy and dx both ascend,
        // so both neighbours are filled before they are read.
        for (int dy = 1; dy < 6; dy++) {
            if (unitY - dy >= 0) {
                for (int dx = 1; dx < 7 - dy; dx++) {
                    if (unitX + dx < mapWidth) {
                        if (reachMap[6 - dy + 1][6 + dx] > reachMap[6 - dy][6 + dx - 1]) {
                            reachMap[6 - dy][6 + dx] = reachMap[6 - dy + 1][6 + dx] - moveCost(unitX + dx, unitY - dy, plainRange, unit[2]);
                        } else {
                            reachMap[6 - dy][6 + dx] = reachMap[6 - dy][6 + dx - 1] - moveCost(unitX + dx, unitY - dy, plainRange, unit[2]);
                        }
                    }
                }
                for (int dx = 1; dx < 7 - dy; dx++) {
                    if (unitX - dx >= 0) {
                        if (reachMap[6 - dy + 1][6 - dx] > reachMap[6 - dy][6 - dx + 1]) {
                            reachMap[6 - dy][6 - dx] = reachMap[6 - dy + 1][6 - dx] - moveCost(unitX - dx, unitY - dy, plainRange, unit[2]);
                        } else {
                            reachMap[6 - dy][6 - dx] = reachMap[6 - dy][6 - dx + 1] - moveCost(unitX - dx, unitY - dy, plainRange, unit[2]);
                        }
                    }
                }
            }
            if (unitY + dy < mapHeight) {
                for (int dx = 1; dx < 7 - dy; dx++) {
                    if (unitX - dx >= 0) {
                        if (reachMap[6 + dy - 1][6 - dx] > reachMap[6 + dy][6 - dx + 1]) {
                            reachMap[6 + dy][6 - dx] = reachMap[6 + dy - 1][6 - dx] - moveCost(unitX - dx, unitY + dy, plainRange, unit[2]);
                        } else {
                            reachMap[6 + dy][6 - dx] = reachMap[6 + dy][6 - dx + 1] - moveCost(unitX - dx, unitY + dy, plainRange, unit[2]);
                        }
                    }
                }
                for (int dx = 1; dx < 7 - dy; dx++) {
                    if (unitX + dx < mapWidth) {
                        if (reachMap[6 + dy - 1][6 + dx] > reachMap[6 + dy][6 + dx - 1]) {
                            reachMap[6 + dy][6 + dx] = reachMap[6 + dy - 1][6 + dx] - moveCost(unitX + dx, unitY + dy, plainRange, unit[2]);
                        } else {
                            reachMap[6 + dy][6 + dx] = reachMap[6 + dy][6 + dx - 1] - moveCost(unitX + dx, unitY + dy, plainRange, unit[2]);
                        }
                    }
                }
            }
        }
    }
}
