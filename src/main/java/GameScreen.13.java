import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
    public int pageIndex = 0;
	public final static int KEY_RIGHT = -4;
    public boolean busy;
	public Image[] iconImages;
	public Image[] cachedImages;
	public Image[] panelImages;
    public static Image[] digitImages;
	public Image[] effectImages;
	public byte bannerOffset;
	public byte portraitIndex;
	public Image[] arrowImages;
    protected final static int MAX_SLOTS = 13;
    protected final static int COLUMN_COUNT = 6;
    private static int state;
    public static int scrollOffset;
    protected final static int CODE_C = 99;
    protected static String[] labels;

	protected final static int[] colors;
	protected final static int[][] buttonRects;
    
	private static int[] imageX;
    private static int[] imageY;
	
	private static boolean drawing;
	private static int drawPos;
	private static int animFrame;
	private static int actionIndex;
	private static byte[][] unitStats;
	private static byte[][] lookupTable;
	private static Image[] cachedImages2;
	protected final static int ACTION_MOVE = 2;
	private static byte[] eventData;
    private static boolean attackFlag;
    private static int cursorRow2;
	protected final static int ACTION_SELECT = 4;
    private static boolean isPlayingBgm;
    protected final static int MAP_TILE_SIZE = 72;
    private static byte difficulty;
	private static int mapCode;
	protected static byte[][] mapOverlay;
	private static int cursorX3;
    private static int cursorY4;
    private static int cursorX;
    private static int cursorY;
	private static int activeIndex;
	private static int blockCount;
	protected static int[][] armyStats;
	private static int armyCountA;
	private static int armyCountB;
    protected final static int INDEX_SECOND = 3;
    private static int[][] ownUnits;
	private static int[][] enemyUnits;
    private static int id;
	private static int ownCount;
	private static int commanderId;
	private static int enemyCount;
	private static boolean actionReady;
	private static int barX;
	private static int barWidth;
	protected static int[][] occupancy;
	private static int turnSide;
	private static int dialogIndex;
	private static int oddsLeft;
	private static int enemyEnergy;
	private static int costSlot;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
	private static int targetX;
	private static int targetY;
	protected static int cursorIndex;
	protected final static int[][] colorTable;
	protected final static int[][] bannerColors;
	protected static int[] countersA;
	private static int attackCount;
	private static int fightLeft;
	private static int fightTop;
	private static int posXB;
	private static int posYB;
	private static int activeSide;
	private static int cursorY2;
	private static int[] cellValues;
	private static int baseIndex;
	private static int attackerUnit;
	protected static int[] attackerStats;
	protected static int[] enemyStats;
    private static boolean confirmPending;
	private static boolean[] flagsA;
	private static boolean[] flagsB2;
	private static boolean effectActive;
	private static int cursorBoxX;
	private static int cursorBoxY;
	protected final static int[][] dirTable;
	protected final static int[][] barTints;
	protected final static byte[][] eventScript;
	private static int bonusCount;
	private static int bonusIndex;
	private static boolean bossAlive;
	private static int shopSide;
	private static int soundVolume;
	private static int themeIndex;
	private static String[] unitNames;
	protected static int tick;
	private static boolean finished;
	private static int cursorPixelX;
	private static int cursorPixelY;
	public static boolean enabled;

    public static int guardKey0 = 63281;
    public static int guardKey1 = 39817;
    public static int guardKey2 = 11507;
    public static int guardKey3 = 47260;
    public static int guardKey4 = 51374;
    public static int guardKey5 = 20631;
    public static int guardKey6 = 17082;

    /**
     * Draws v right to left, one glyph per digit, each w wide and 5 tall and spaced w+1 apart. A
     * value of 0 or below shows a single 0. With anchor 0 the number is centred on x: for v=345
     * and w=5, k=3, so x moves right by (3*6)>>1 = 9, and the digits land at x-6, x-12 and x-18.
     */
    private static final void drawNumber(Graphics g, int x, int y, int v, int w, int palette, int anchor)
    {
      // each method returns early unless its guard key matches the stored checksum
      if (guardKey2 != Checksums.values[2]) return;
	    if (v<=0) v=0;
		int k=1;
	    if(anchor==0)
		{
		// Digit count for centring, capped at 6 to match the drawing loop below.
		if(v>99999) k=6; else if(v>9999) k=5; else if(v>999) k=4; else if(v>99) k=3;
		else if(v>9) k=2;
		x+=k*(w+1)>>1;
		}
		// Six glyphs at most, so only the lowest six digits of a larger value show. The break
		// after the first pass means zero still draws one glyph.
		for(k=1;k<7;k++)
		{
		// The source x of (v%10)*w picks that digit's column in the palette's digit strip.
		drawImageClipped(g,x-k*(w+1),y,digitImages[palette],(v%10)*w,0,w,5);
		v/=10;
		if(v==0) break;
		}
    
    }
	
	/**
	 * Settles the exchange. The defender is the enemy unit when activeSide is 0 and the own unit
	 * otherwise. Field 5 at or below zero counts as fallen, the same test countAlive uses.
	 * distributeEnergy gets codes 0/2 when a unit falls and 1/3 when it survives.
	 */
	private final void resolveTurn() {
        if (guardKey2 != Checksums.values[2]) return;
        confirmPending = false;
		// -1 means no unit fell this turn. Otherwise commanderId holds the index of the fallen
		// unit.
		commanderId = -1;
		if (activeSide == 0) {
			if(enemyUnits[attackerUnit][5]<=0)
			{
				// occupancy is indexed [field 4][field 3], so field 4 is the row. Freeing the cell
				// lets other units enter it.
				occupancy[enemyUnits[attackerUnit][4]][enemyUnits[attackerUnit][3]]=-1;
				confirmPending=true;
				dialogIndex=0;
				commanderId=attackerUnit;
				distributeEnergy(0,0,baseIndex);
				distributeEnergy(2,1,attackerUnit);
			}
			else
			{
				enemyUnits[attackerUnit][14]=1;
				distributeEnergy(1,0,baseIndex);
				distributeEnergy(3,1,attackerUnit);
			}
		} else {
			if(ownUnits[baseIndex][5]<=0)
			{
				occupancy[ownUnits[baseIndex][4]][ownUnits[baseIndex][3]]=-1;
				confirmPending=true;
				dialogIndex=0;
				commanderId=baseIndex;
				enemyUnits[attackerUnit][14]=0;
				distributeEnergy(2,0,baseIndex);
				distributeEnergy(0,1,attackerUnit);
			}
			else
			{
				enemyUnits[attackerUnit][14]=1;
				distributeEnergy(3,0,baseIndex);
				distributeEnergy(1,1,attackerUnit);
			}
		}
	}

    /**
     * When the guard fails this returns 0, which looks the same as having no living units.
     */
    private final int countAlive(int side) {
        // counts alive units for a side (0 = own units, else enemy units)
        if (guardKey1 != Checksums.values[1]) return 0;
		int count = 0;
		if (side == 0) {
            for (int i = 0; i < ownCount; i++) {
				if (ownUnits[i][5] > 0)
					count++;
			}
			return count;
		}
        for (int i = 0; i < enemyCount; i++) {
			if (enemyUnits[i][5] > 0)
				count++;
		}
		return count;
	}

    /**
     * Each side's value is a weighted average of its power and 100 minus the opponent's field 9,
     * with each unit's field 11 as its weight. For power 60, own weight 2, opponent field 9 of 20
     * and opponent weight 2, the value is (60*2 + 80*2)/4 = 70. The two field-11 values must not
     * add up to zero.
     */
    private final void computeOdds() {
        if (guardKey0 != Checksums.values[0]) return;
        cursorY2 = turnSide;
		activeSide = turnSide;
		if (activeSide == 0) {
			attackerStats = ownUnits[baseIndex];
			enemyStats = enemyUnits[attackerUnit];
            int attackPower = attackerStats[10] + attackerStats[20];
            int defensePower = enemyStats[10] + enemyStats[20];
			// The bonus row comes from lookupTable by unit type minus one, so type (field 0) must
			// be 1 or more.
			if (attackFlag)
				attackPower += unitStats[lookupTable[attackerStats[0] - 1][costSlot]][1];
			oddsLeft = ((attackPower * attackerStats[11] + (100 - enemyStats[9]) * enemyStats[11]) / (attackerStats[11] + enemyStats[11]));
			enemyEnergy = (((enemyStats[10] + enemyStats[20]) * enemyStats[11] + (100 - attackerStats[9]) * attackerStats[11]) / (enemyStats[11] + attackerStats[11]));
		} else {
			attackerStats = enemyUnits[attackerUnit];
			enemyStats = ownUnits[baseIndex];
            int attackPower = enemyStats[10] + enemyStats[20];
            int defensePower = attackerStats[10] + attackerStats[20];
			// On the enemy's turn the roles swap, so the bonus goes to the enemy-side power kept
			// in defensePower.
			if (attackFlag)
				defensePower += unitStats[lookupTable[attackerStats[0] - 1][costSlot]][1];
			enemyEnergy = ((defensePower * attackerStats[11] + (100 - enemyStats[9]) * enemyStats[11]) / (attackerStats[11] + enemyStats[11]));
			oddsLeft = ((attackPower * enemyStats[11] + (100 - attackerStats[9]) * attackerStats[11]) / (enemyStats[11] + attackerStats[11]));
		}
		flagsB2[0] = false;
		flagsB2[1] = false;
		// Values are capped at 99 before the random rolls below.
		if (oddsLeft > 99)
			oddsLeft = 99;
		if (enemyEnergy > 99)
			enemyEnergy = 99;
		// flagsB2[1] follows oddsLeft and flagsB2[0] follows enemyEnergy. Both flags are cleared
		// first, so stale results never carry over.
		if (randomBelow(99) > oddsLeft)
			flagsB2[1] = true;
		if (randomBelow(99) > enemyEnergy)
			flagsB2[0] = true;
		actionReady = canReach(activeSide);
		// When canReach fails, the side that is not acting has its value forced to 0.
		if (!actionReady) {
			if (activeSide == 0)
				enemyEnergy = 0;
			else
				oddsLeft = 0;
		}
		updateTileColors();
		cellValues[0] = ownUnits[baseIndex][2];
		cellValues[1] = enemyUnits[attackerUnit][2];
	}
	

    /**
     * Reads opcodes from eventData at actionIndex+drawPos. Each case skips its operands: 1 byte
     * for 5, 12, 14, 15, 16 and 17; 2 for 10; 3 for 8 and 9; 4 for 6, 7 and 11; 5 for 19. Bytes 4,
     * 24 and any unknown byte end the pass, so every script must reach one of them. pos is local,
     * so each frame replays from drawPos.
     */
    private final void drawBattleScreen(Graphics g) {
        // battle screen, driven by the opcodes in eventData
        if (guardKey6 != Checksums.values[6]) return;
        int top = menuY;
        int left = menuX;
		
		int k;
		drawPanel(g, countersA[cursorY2], themeIndex, left, top + 1);
		g.setColor(0x00494955);
		g.fillRect(left + 3, top + 149, menuWidth - 1, 67);
        drawFramedPanel(g, 11, top, 218, menuHeight, -1);
		drawTile(g, bannerOffset, left + 3, top + 146, menuWidth, 3);
		drawTile(g, bannerOffset, left + 3, top + 169, menuWidth, 3);
		g.setColor(0x00494955);
		g.fillRect(left + 3, top + 171, menuWidth - 1, 34);
		drawTile(g, portraitIndex, left + 110, top + 173, 3, 44);
		drawLabel(g, ownUnits[baseIndex][0], left + 66, top + 185 - scrollOffset, 0x11, 0x00ffffff);
		drawLabel(g, enemyUnits[attackerUnit][0], left + 151, top + 185 - scrollOffset, 0x11, 0x00ffffff);
		drawHpBars(g, left + 6, top + 146, baseIndex, attackerUnit, true);
        k = menuY;
		int attackerAttr = attackerStats[16];
		int enemyAttr = enemyStats[16];
		int attackerType = attackerStats[0];
		int enemyType = enemyStats[0];
		drawing = true;
		int pos = drawPos;
		while (drawing) {
			switch (eventData[actionIndex + pos]) {
            case 4:
            case 24:
				drawing = false;
				break;
			case 5:
				++pos;
				break;
			case 6:
                if (eventData[actionIndex + pos + 1] == ACTION_MOVE)
					drawTile(g, fightLeft, fightTop, activeSide, eventData[actionIndex + pos + 1], cellValues[activeSide]);
				else
					drawTile(g, fightLeft, fightTop, activeSide, eventData[actionIndex + pos + 1] + ((activeSide << 1) + (animFrame % 2)), cellValues[activeSide]);
				pos += 4;
				break;
            case 7:
				// The defender sprite is replaced by an icon when either flag is set for it. The
				// icon's source x of 12*side picks that side's image.
				if (!flagsB2[1 - activeSide] && !flagsA[1 - activeSide])
					drawTile(g, posXB, posYB, 1 - activeSide, eventData[actionIndex + pos + 1], cellValues[(1 - activeSide)]);
				else
					drawImageClipped(g, posXB, posYB + 5, iconImages[16], 12 * (1 - activeSide), 0, 13, 20);
				pos += 4;
				break;
			case 8:
			case 9:
				// The second clip stays in effect for the rest of this frame's drawing.
				g.setClip(left, k + 98, 240, 48);
				g.drawImage(arrowImages[0], left, k + 103, 20);
				g.setClip(left + 20, k + 98, 240, 48);
				g.drawImage(arrowImages[1], left + 154, k + 103, 20);
				pos += 3;
				break;
            case 10:
				g.setColor(colors[eventData[actionIndex + pos + 1]]);
				g.fillRect(left, k, menuWidth, menuHeight - 26);
				pos += 2;
				break;
			case 11:
				g.setColor(colors[eventData[actionIndex + pos + 3]]);
                if (eventData[actionIndex + pos + 1] == 0) {
					g.drawLine(left, fightTop + eventData[actionIndex + pos + 2], left + menuWidth, fightTop + eventData[actionIndex + pos + 2]);
                } else {
					// Any operand other than 0 draws a slanted line from the posYB row to the
					// fightTop row.
					g.drawLine(left, posYB + eventData[actionIndex + pos + 2], left + menuWidth, fightTop + eventData[actionIndex + pos + 2]);
				}
				pos += 4;
				break;
			case 12:
				++pos;
				break;
			case 14:
                // Two-character names get a narrower frame and different text positions.
                if (unitNames[attackerType].length() == 2) {
                    drawFramedPanel(g, 57, k + 8, 116, 30, 0x00494955);
					drawLabel(g, attackerType, 90, k + 12 - scrollOffset, 0x11, 0x00ffdb00);
					g.setColor(0x00ffdb00);
					g.drawString(labels[1], 146, k + 12 - scrollOffset, 0x11);
                } else {
                    drawFramedPanel(g, 52, k + 8, 121, 30, 0x00494955);
					drawLabel(g, attackerType, 89, k + 12 - scrollOffset, 0x11, 0x00ffdb00);
					g.setColor(0x00ffdb00);
					g.drawString(labels[1], 149, k + 12 - scrollOffset, 0x11);
				}
				++pos;
				break;
			case 15:
				++pos;
				break;
			case 16:
                if (unitNames[attackerType].length() == 2) {
                    drawFramedPanel(g, 57, k + 8, 116, 30, 0x00494955);
					drawLabel(g, attackerType, 90, k + 12 - scrollOffset, 0x11, 0x00ffdb00);
					g.setColor(0x00ffdb00);
					g.drawString(labels[1], 146, k + 12 - scrollOffset, 0x11);
                } else {
                    drawFramedPanel(g, 52, k + 8, 121, 30, 0x00494955);
					drawLabel(g, attackerType, 89, k + 12 - scrollOffset, 0x11, 0x00ffdb00);
					g.setColor(0x00ffdb00);
					g.drawString(labels[1], 149, k + 12 - scrollOffset, 0x11);
				}
				++pos;
				break;
			case 17:
				++pos;
				break;
			case 19:
                // Indices from 10 up come from cachedImages2[index-10]. Lower indices go through
                // mapKeyAction, and the result is centred using half of the width stored in
                // buttonRects. shift = activeSide*4 selects that side's group of four entries.
                if (eventData[actionIndex + pos + 2] >= 10) {
					g.drawImage(cachedImages2[eventData[actionIndex + pos + 2] - 10], imageX[eventData[actionIndex + pos + 1]], imageY[eventData[actionIndex + pos + 1]], 17);
                } else {
					int shift = (activeSide << 2);
					int frame = mapKeyAction(eventData[actionIndex + pos + 2], shift);
					g.drawImage(effectImages[frame], imageX[eventData[actionIndex + pos + 1]] - (buttonRects[eventData[actionIndex + pos + 2]][shift + 2] >> 1), imageY[eventData[actionIndex + pos + 1]], 20);
				}
				pos += 5;
				break;
			default:
				drawing = false;
				break;
			}
		}
		if (effectActive) {
			g.setColor(0);
			g.drawRect(cursorBoxX - 4, cursorBoxY + 2, 4, 2);
			g.setColor(0x00ffffff);
			g.drawLine(cursorBoxX - 3, cursorBoxY + 3, cursorBoxX - 1, cursorBoxY + 3);
            drawCounter(g, cursorBoxX + 2, cursorBoxY, barX - barWidth, true);
		}
        if (attackCount == 1 && dialogIndex != 0) {
            if (dialogIndex == 1)
				g.drawImage(iconImages[19], posXB, posYB, 20);
            else
				g.drawImage(iconImages[20], posXB, posYB, 20);
        }
        // The frame is drawn again last so it covers anything drawn past the panel edges.
        drawFramedPanel(g, 11, k, 218, menuHeight, -1);
    }
   
    /**
     * Starts from the overlay value at each unit's tile (row field 4, column field 3). The value
     * becomes 5 when any of the first blockCount armyStats entries sits on that tile, matching
     * entry [0] to column and [1] to row.
     */
    private final void updateTileColors() {
        if (guardKey4 != Checksums.values[4]) return;
        countersA[0] = mapOverlay[ownUnits[baseIndex][4]][ownUnits[baseIndex][3]];
        countersA[1] = mapOverlay[enemyUnits[attackerUnit][4]][enemyUnits[attackerUnit][3]];
		for (int i = 0; i < blockCount; i++) {
            if (armyStats[i][0] == ownUnits[baseIndex][3] && armyStats[i][1] == ownUnits[baseIndex][4])
				countersA[0] = 5;
            if (armyStats[i][0] == enemyUnits[attackerUnit][3] && armyStats[i][1] == enemyUnits[attackerUnit][4])
				countersA[1] = 5;
		}
 
	}
	private final int getPanelY() {
        if (guardKey6 != Checksums.values[6]) return 0;
        // Panel type 4 sits 4 pixels lower than the others.
        return menuY + (countersA[cursorY2] == 4 ? 84 : 80);
	}

	private final void drawPanel(Graphics g, int type, int palette, int x, int y) {
        if (guardKey5 != Checksums.values[5]) return;
		int i, j;
		drawBackdrop(g, x, y, palette);
		// type picks the layout, and unknown types get only the backdrop. Tile counts of
		// width/44+1 cover the width with an extra partial tile: a menuWidth of 218 gives 5 tiles.
		// Only type 1 skips tiles that would start past the width.
		switch (type) {
		case 1:
			j = 0;
			y += 47;
			int count= menuWidth / 44 + 1;
			for (i = 0; i < count; i++) {
					if (i * 44 < menuWidth)
						g.drawImage(cachedImages[0], x + j + i * 44, y + 2, 20);
			}
			y += 33;
			g.setColor(dirTable[palette][0]);
			g.fillRect(x, y, menuWidth, 18);
			g.setColor(dirTable[palette][1]);
			g.drawLine(x, y + 8, x + menuWidth, y + 8);
			g.drawLine(x, y + 11, x + menuWidth, y + 11);
			g.drawLine(x, y + 13, x + menuWidth, y + 13);
			g.fillRect(x, y + 15, menuWidth, 2);
			g.fillRect(x, y + 18, menuWidth, 30);
			g.setColor(dirTable[palette][2]);
			g.drawLine(x, y + 33, x + menuWidth, y + 33);
			g.drawLine(x, y + 36, x + menuWidth, y + 36);
			g.drawLine(x, y + 38, x + menuWidth, y + 38);
			g.fillRect(x, y + 40, menuWidth, 2);
			g.fillRect(x, y + 43, menuWidth, 4);
			g.fillRect(x, y + 48, menuWidth, 18);
			break;
		case 2:
			j = 0;
			count= menuWidth / 44 + 1;
			for (i = 0; i < count; i++) {
					g.drawImage(cachedImages[1], x + j + i * 44, y + 34, 20);
			}
			g.setColor(bannerColors[1][palette]);
			g.fillRect(x, y + 93, menuWidth, 54);
			break;
		case 3:
			drawBanner(g, x + 14, y + 44, 145);
			j = 0;
			count= menuWidth / 40 + 1;
			for (i = 0; i < count; i++) {
					g.drawImage(cachedImages[2], x + j + i * 40, y + 59, 20);
			}
			break;
		case 4:
			j = 0;
			// Always five tiles 43 apart, whatever menuWidth is.
			for (i = 0; i < 5; i++) {
					g.drawImage(cachedImages[3], x + j + i * 43, y + 105, 20);
			}
			break;
		case 5:
			g.drawImage(cachedImages[4], x, y + 58, 20);
			g.drawImage(cachedImages[4], x + menuWidth - 44, y + 58, 20);
			g.drawImage(cachedImages[6], x + 92, y + 19, 20);
			g.drawImage(cachedImages[5], x + 25, y + 37, 20);
			y += 83;
			g.setColor(barTints[palette][0]);
			g.fillRect(x, y, menuWidth, 4);
			g.setColor(barTints[palette][1]);
			g.drawLine(x, y + 2, x + menuWidth, y + 2);
			g.fillRect(x, y + 4, menuWidth, 9);
			g.setColor(barTints[palette][2]);
			g.drawLine(x, y + 9, x + menuWidth, y + 9);
			g.drawLine(x, y + 11, x + menuWidth, y + 11);
			g.fillRect(x, y + 13, menuWidth, 27);
			g.setColor(barTints[palette][3]);
			g.drawLine(x, y + 30, x + menuWidth, y + 30);
			g.drawLine(x, y + 33, x + menuWidth, y + 33);
			g.drawLine(x, y + 35, x + menuWidth, y + 35);
			g.fillRect(x, y + 37, menuWidth, 2);
			g.fillRect(x, y + 40, menuWidth, 23);
			break;
		default:
			break;
		}
	}


	private final void drawBanner(Graphics g, int x, int y, int w) {
        if (guardKey6 != Checksums.values[6]) return;
		g.drawImage(cachedImages[8], x, y, 20);
		g.drawImage(cachedImages[7], x + w, y + 6, 20);
	}

	/**
	 * type indexes colorTable and must be a valid row. The middle band starts at y+24, so it
	 * covers the last 6 pixels of the first band.
	 */
	private final void drawBackdrop(Graphics g, int x, int y, int type) {
        // background bands and decorations behind a panel
        if (guardKey3 != Checksums.values[3]) return;
        g.setColor(colorTable[type][0]);
        g.fillRect(x, y, menuWidth, 30);
		g.setColor(colorTable[type][1]);
        g.fillRect(x, y + 24, menuWidth, 23);
		g.setColor(colorTable[type][2]);
        g.fillRect(x, y + 47, menuWidth, 70);
		if (type == 2)
			g.drawImage(panelImages[4], x + 30, y + 4, 20);
		g.drawImage(panelImages[2], x - 24, y + 24, 20);
		g.drawImage(panelImages[2], x + 73, y + 9, 20);
		g.drawImage(panelImages[2], x + 157, y + 5, 20);
		g.drawImage(panelImages[3], x + 31, y + 37, 20);
		g.drawImage(panelImages[3], x + 115, y + 21, 20);
	}

	/**
	 * The opcode is the byte after bonusIndex in script row bonusCount.
	 */
	private final void handleEvent() {
        // runs the script event at the current script position
        if (guardKey2 != Checksums.values[2]) return;
        bossAlive = false;
		switch (eventScript[bonusCount][bonusIndex + 1]) {
		case 0:
			setPhase(1);
			clearRangeMap();
			computeRange(ownUnits[id]);
			return;
		case 1:
			cursorX = cursorX3;
			cursorY = cursorY4;
			costSlot = 0;
			attackFlag = false;
			int target = findAttackTarget(cursorX, cursorY, -1);
			targetX = enemyUnits[target][3];
			targetY = enemyUnits[target][4];
			setPhase(7);
			return;
        case 2:
			handleState();
			return;
        case 5:
			if (!checkEvents()) {
				isPlayingBgm = true;
				handleAction();
			}
            // Returns early and clears finished only once the cursor has reached the pixel target.
            if (finished && cursorPixelX == cursorX && cursorPixelY == cursorY) {
				finished = false;
				return;
			}
			break;
        case 6:
            // Unit types 38 and up skip phase 5 and only set bossAlive.
            if (ownUnits[id][0] < 38) {
				cursorRow2 = 0;
				costSlot = 0;
                setPhase(5);
                return;
            }
            bossAlive = true;
			return;
        case 7:
			if (!finished)
				nextTurn();
			return;
        case 8:
			shopSide = 0;
            moveShopSelection(2);
			soundVolume = countItems(shopSide);
			setPhase(17);
			return;
        case 9:
			difficulty = 1;
			setInBattle(true);
			busy = true;
			showMessage(34);
			return;
        case 10:
			if (armyStats[activeIndex][5] > 0) {
				setPhase(13);
				armyCountA = countAlive(0);
				armyCountB = 0;
            } else {
                showMessage(13);
            }
            bossAlive = false;
            break;
		default:
			break;
        }
    }
	/**
	 * Script rows 0, 1, 4 and 5 step the cursor and enter phase 1. Rows 2, 3, 6 and 7 enter phase
	 * 0 and clear field 13 of the current unit. Row 8 does nothing, and row 9 only enters phase 0.
	 */
	private final void handleState() {
        if (guardKey5 != Checksums.values[5]) return;
        bossAlive = false;
		switch (bonusCount) {
		case 0:
		case 1:
		case 4:
		case 5:
            stepCursor(ownUnits[id], true);
            setPhase(1);
			break;
		case 2:
		case 3:
		case 6:
		case 7:
			setPhase(0);
			ownUnits[id][13] = 0;
			return;
		case 8:
			return;
		case 9:
			setPhase(0);
			return;
		default:
			break;
		}
	}
}
