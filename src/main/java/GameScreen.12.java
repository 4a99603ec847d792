import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Every method here first compares one of the guardKey fields with the matching Checksums.keys
 * entry and, on a mismatch, returns at once: nothing is drawn or changed, computeDamage yields 0
 * and canPlaceAt yields false.
 */
public class GameScreen extends GameCanvas implements Runnable {
 public static final int KEY_RIGHT=-4;
 
 
 public int state;
 public Image[] iconImages, battleInfoImages;
 public static Image[] digitImages;
 public byte bannerOffset, portraitIndex;
 public Image[] arrowImages;
 private static int lineHeight;
 
 protected static final int MAX_SLOTS = 13;
 public static int scrollOffset;
 protected static final int CODE_A = 65, CODE_B = 89, CODE_C = 99;
 protected static String[] labels;
 private static int drawPos;
 private static byte[][] unitStats;
 private static byte[][] costTable;
 private static byte[][] lookupTable;
 private static byte[][] tileTypes;
 private static boolean hasBonus, attackFlag;
 private static int cursorRow2;
 protected static final int ACTION_MOVE = 2;
 protected static byte[][] mapOverlay;
     
 private static int cursorX, cursorY, viewX, viewY, gridX, gridY;
 private static int[][] ownUnits;
 private static int[][] enemyUnits;
 private static int activeUnit2, ownCount, enemyCount;
 protected static int[][] mapCostTable;
 protected static int[][] occupancy;
 private static int turnSide;
 private static final byte[][] advantageTable;
 private static final byte[] elementBonus;
 private static int[] cooldownTimers;
 private static int oddsLeft;
 private static int enemyEnergy;
    private static int costSlot;
    private static int confirmIndex;
    public static int guardKey0 = 63281;
    private static int panelWidth, panelHeight;
    private static int boxX, boxY, menuWidth, menuHeight;
    private static int targetX, targetY;
    protected static final byte[][] bonusTable;
    protected static int[] countersA;
    public static int guardKey2 = 11507;
    private static int activeSide;
    private static int[] cellValues;
    private static int baseIndex, attackerUnit;
    protected static int[] attackerStats;
    private static int difficulty2;
    private static byte chapter2;
    public static int guardKey3 = 47260;
    public static int guardKey4 = 51374;
    public static int guardKey5 = 20631;
    public static int guardKey6 = 17082;
    public static int guardKey7 = 14423;
private final void resetHitFlags() {
  if (guardKey6!= Checksums.keys[6]) { return; }
  if (turnSide== 0) {
   for (int k= 0; k< ownCount; k++) {
     if (ownUnits[k][5]> 0) ownUnits[k][13]= 0;
   }
  } else {
   for (int k= 0; k< enemyCount; k++) {
    if (enemyUnits[k][5]> 0) enemyUnits[k][13]= 0;
   }
  }
 }
private final int computeDamage(int[] attacker, int[] defender, int slot) {
    if (guardKey5!= Checksums.keys[5]) { return 0; }
    int defBase= defender[8];
    // Raises the defence base by half, rounding down, so 15 becomes 22.
    if (hasBonus) { defBase+= defBase*5/10; }
    // attacker[17] and defender[18] are percentage boosts on the base stat, so 40 with 25 becomes
    // 50. drawBattleWindow repeats these formulas and must stay in step.
    int atkPower= attacker[7]+attacker[17]*attacker[7]/100;
    int defPower= defBase+defender[18]*defender[8]/100;
    // The extra attack percentage comes from unitStats row 0 of the type picked by the active
    // unit's costSlot.
    if (attackFlag) { atkPower+= atkPower*unitStats[lookupTable[attacker[0]-1][costSlot]][0]/100; }
    // Integer maths, evaluated left to right, so the order of factors changes the result. For
    // example, attacker[5]=300 gives 100; attacker[11]=10 and atkPower=50 give 100*30*50=150000;
    // defender[11]=10 and defPower=40 give a divisor of 30*40*150/100=1800, so the result is 83.
    // Equal cooldown timers leave it at 83, and a bonus sum of 100 keeps it at 83. slot must be 0
    // or 1 because 1-slot also indexes cooldownTimers. A zero divisor throws ArithmeticException.
    return attacker[5]/3*((attacker[11]+20)*atkPower)/((defender[11]+20)*defPower*150/100)*(cooldownTimers[slot]+50)/(cooldownTimers[1-slot]+50)*(elementBonus[attacker[2]]+advantageTable[difficulty2][countersA[activeSide]<<1]-advantageTable[difficulty2][(countersA[1-activeSide]<<1)+1])/100;
   }
 private final boolean canPlaceAt(int col, int row) {
    if (guardKey5!= Checksums.keys[5]) { return false; }
    // The grid is 11 by 11, so col and row must be 0..10. The occupancy test reads
    // targetX/targetY, not col/row.
    if (col>= 0&&row>= 0&&col< 11&&row< 11&&mapCostTable[row][col]== 0&&occupancy[targetY][targetX]>= 5) {
      if (attackFlag) {
        byte occupantType= lookupTable[ownUnits[activeUnit2][0]-1][costSlot];
        // When attackFlag is set, a zero in unitStats column 4 plus the target's overlay value
        // refuses the cell after showing message 66.
        if (unitStats[occupantType][4+mapOverlay[targetY][targetX]]== 0) {
          showMessage(66);
          return false;
        }
      }
      return true;
    }
    return false;
  }
  /**
   * The chosen unit is credited twice: once with bonusTable[type][0] and again inside the loop
   * with [type][1], since the loop covers every unit on that side. Both amounts scale by the
   * unit's stats[6].
   */
  private final void distributeEnergy(int type, int side, int unit) {
    if (guardKey6!= Checksums.keys[6]) { return; }
    if (side== 0) {
      addEnergy(ownUnits[unit], bonusTable[type][0]*ownUnits[unit][6]);
      for (int k= 0; k< ownCount; k++) { addEnergy(ownUnits[k], bonusTable[type][1]*ownUnits[k][6]); }
    } else {
      addEnergy(enemyUnits[unit], bonusTable[type][0]*enemyUnits[unit][6]);
      for (int k= 0; k< enemyCount; k++) { addEnergy(enemyUnits[k], bonusTable[type][1]*enemyUnits[k][6]); }
    }
  }
 /**
  * Energy in stats[22] is capped at 300. Negative amounts are applied with no lower bound.
  */
 private final void addEnergy(int[] stats, int amount) {
  if (guardKey0!= Checksums.keys[0]) { return; }
    stats[22]+= amount;
    if (stats[22]> 300) { stats[22]= 300; }
 }
 /**
  * Walks the 11 by 11 cost grid from the last cell back to the first. Screen cells are 18 pixels,
  * offset so the cursor cell sits at grid position 5. Anchor 20 is TOP|LEFT.
  */
 private final void drawEmptyCells(Graphics graphics) {
    if (guardKey5!= Checksums.keys[5]) { return; }
    int startX= cursorX-viewX+5;
    int startY= cursorY-viewY+5;
    int row= 10;
    int drawY=startY;
    while (row>= 0) {
      int col= 10;
      int drawX= startX;
      while (col>= 0) {
        if (mapCostTable[row][col]== 0) {
          graphics.drawImage(iconImages[6], drawX*18+gridX, drawY*18+gridY, 20);
        }
        col--;
        drawX--;
      }
      row--;
      drawY--;
    }
  }
 private final void drawUnitDetail(Graphics graphics) {
    if (guardKey2!= Checksums.keys[2]) { return; }
    int unitIndex= ownUnits[activeUnit2][0]-1;
    byte costType= lookupTable[unitIndex][costSlot];
    // Slots 0..2 index the upper row of options and slots 3..5 the lower row, hence the +3.
    byte altType= lookupTable[unitIndex][costSlot+3];
    drawFramedPanel(graphics, boxX-10, boxY-10, panelWidth+23, panelHeight+53, 0);
    for (int slot=0;slot< 3;slot++) {
      graphics.setColor(146, 0, 85);
      graphics.fillRect(boxX-4+slot*44, boxY-4, 42, 22);
      graphics.setColor(36, 73, 170);
      graphics.fillRect(boxX-4+slot*44, boxY+20, 42, 22);
    }
    for (int slot=0;slot< 3;slot++) {
      graphics.setColor(16777215);
      // Entries whose tileTypes value exceeds chapter2 are shown as a placeholder instead of their
      // label (84+ upper, 102+ lower). Anchor 17 is TOP|HCENTER.
      graphics.drawString(tileTypes[unitIndex][slot]<=chapter2?labels[84+lookupTable[unitIndex][slot]]: "未知",boxX+17+slot*44, boxY-5-scrollOffset, 17);
      graphics.drawString(tileTypes[unitIndex][slot+3]<=chapter2?labels[102+lookupTable[unitIndex][slot+3]]: "未知",boxX+17+slot*44, boxY+19-scrollOffset, 17);
    }
    graphics.setColor(255, 219, 0);
    graphics.drawRect(boxX-4+costSlot*44, boxY-5+cursorRow2*25, 42, 22);
    int rowY= boxY+44;
    if (cursorRow2== 0) {
      // A locked upper entry shows only labels 69 and 70 and returns, leaving the stat rows
      // undrawn.
      if (tileTypes[unitIndex][costSlot]> chapter2) {
        graphics.setColor(16777215);
        for (int line= 0; line< 2; line++) {
          graphics.drawString(labels[69+line], boxX+12, rowY+20+(lineHeight+8)*line, 20);
        }
        return;
      }
      graphics.setColor(109, 109, 85);
      graphics.fillRect(boxX-4, rowY, 130, 23);
      graphics.setColor(16777215);
      graphics.drawString("消耗", boxX+11, rowY-scrollOffset, 20);
      graphics.setColor(0);
      graphics.fillRect(boxX+65, rowY+6, 44, 11);
      drawImageRow(graphics, unitStats[costType][11], boxX+88, rowY+7, true);
      rowY+= 13;
      graphics.setColor(73, 73, 85);
      graphics.fillRect(boxX-4, rowY+10, 130, 23);
      graphics.setColor(16777215);
      graphics.drawString("强度", boxX+11, rowY+10-scrollOffset, 20);
      graphics.setColor(0);
      graphics.fillRect(boxX+65, rowY+16, 44, 11);
      drawCounter(graphics, boxX+93, rowY+18, unitStats[costType][0], false);
      graphics.drawImage(iconImages[23], boxX+94, rowY+18, 20);
      graphics.setColor(16777215);
      graphics.drawLine(boxX+76, rowY+21, boxX+78, rowY+21);
      graphics.drawLine(boxX+77, rowY+20, boxX+77, rowY+22);
      rowY+= 13;
      graphics.setColor(109, 109, 85);
      graphics.fillRect(boxX-4, rowY+20, 130, 23);
      graphics.setColor(16777215);
      graphics.drawString("范围", boxX+11, rowY+20-scrollOffset, 20);
      graphics.setColor(0);
      graphics.fillRect(boxX+65, rowY+27, 44, 11);
      drawCounter(graphics, boxX+83, rowY+29, unitStats[costType][9], false);
      drawCounter(graphics, boxX+101, rowY+29, unitStats[costType][10], false);
      graphics.setColor(16777215);
      graphics.drawLine(boxX+86, rowY+32, boxX+91, rowY+32);
      rowY+= 13;
      graphics.setColor(73, 73, 85);
      graphics.fillRect(boxX-4, rowY+30, 130, 23);
      graphics.setColor(16777215);
      graphics.drawString("气候", boxX+11, rowY+30-scrollOffset, 20);
      graphics.setColor(0);
      int iconCount=0;
      // Columns 2..4 and 5..8 of unitStats are 0/1 flags. Each set flag adds a 12-pixel icon,
      // placed leftward from boxX+95 in 15-pixel steps.
      for (int k=0;k< 3;k++) {
        if (unitStats[costType][2+k]== 1) {
          graphics.drawRect(boxX+95-iconCount*15, rowY+34, 13, 13);
          drawImageClipped(graphics, boxX+96-iconCount*15, rowY+35, iconImages[13], 0, 12*k, 12, 12);
          iconCount++;
        }
      }
      rowY+= 16;
      graphics.setColor(109, 109, 85);
      graphics.fillRect(boxX-4, rowY+37, 130, 23);
      graphics.setColor(16777215);
      graphics.drawString("地形", boxX+11, rowY+37-scrollOffset, 20);
      graphics.setColor(0);
      int terrainCount=0;
      for (int k=0;k< 4;k++) {
        if (unitStats[costType][5+k]== 1) {
          graphics.drawRect(boxX+95-terrainCount*15, rowY+42, 13, 13);
          drawImageClipped(graphics, boxX+96-terrainCount*15, rowY+43, iconImages[14], 12*k, 0, 12, 12);
          terrainCount++;
        }
      }
    } else {
      if (tileTypes[unitIndex][costSlot+3]> chapter2) {
        graphics.setColor(16777215);
        for (int line= 0; line< 2; line++) {
          graphics.drawString(labels[69+line], boxX+12, rowY+20+(lineHeight+8)*line, 20);
        }
        return;
      }
      graphics.setColor(109, 109, 85);
      graphics.fillRect(boxX-3, rowY, 128, 13);
      graphics.setColor(109, 109, 85);
      graphics.fillRect(boxX-3, rowY+12, 128, 83);
      graphics.setColor(0);
      graphics.fillRect(boxX-2, rowY+23, 126, 71);
      graphics.setColor(16777215);
      graphics.drawString("消耗", boxX+11, rowY+2-scrollOffset, 20);
      graphics.setColor(0);
      graphics.fillRect(boxX+65, rowY+6, 44, 11);
      drawImageRow(graphics, costTable[altType][5], boxX+88, rowY+7, true);
      graphics.setColor(16777215);
      for (int line= 0; line< 3; line++) {
        // Each lower-row type owns three consecutive labels starting at 124+altType*3.
        graphics.drawString(labels[124+altType*3+line], boxX-1, rowY+26+(lineHeight+6)*line, 20);
      }
    }
  }
 private final void drawBattleWindow(Graphics graphics, int originX, int originY) {
    if (guardKey7!= Checksums.keys[7]) { return; }
    int ownAtk= ownUnits[baseIndex][7]+ownUnits[baseIndex][17]*ownUnits[baseIndex][7]/100;
    int ownDef= ownUnits[baseIndex][8]+ownUnits[baseIndex][18]*ownUnits[baseIndex][8]/100;
    int enemyAtk= enemyUnits[attackerUnit][7]+enemyUnits[attackerUnit][17]*enemyUnits[attackerUnit][7]/100;
    int enemyDef= enemyUnits[attackerUnit][8]+enemyUnits[attackerUnit][18]*enemyUnits[attackerUnit][8]/100;
    int labelA= 1;
    int labelB= 1;
    // The attackFlag boost goes only to the side whose turn it is, matching computeDamage.
    if (attackFlag) {
      if (turnSide== 0) {
        labelA= 84+lookupTable[attackerStats[0]-1][costSlot];
        ownAtk+= ownAtk*unitStats[lookupTable[attackerStats[0]-1][costSlot]][0]/100;
      } else {
        labelB= 84+ lookupTable[attackerStats[0]-1][costSlot];
        enemyAtk+= enemyAtk*unitStats[lookupTable[attackerStats[0]-1][costSlot]][0]/100;
      }
    }
    // A counter value of 4 lifts the panel 20 pixels higher.
    drawPanel(graphics, countersA[0], difficulty2, originX, countersA[0]==4?originY-50:originY-30);
    drawPanel(graphics, countersA[1], difficulty2, originX+110, countersA[1]==4?originY-50:originY-30);
    graphics.setColor(4802901);
    graphics.fillRect(originX+2, originY+4, menuWidth-5, 14);
    graphics.fillRect(originX+107, originY+17, 2, 76);
    graphics.fillRect(originX+2, originY+103, menuWidth-5, 55);
    drawHpBars(graphics, originX+6, originY+3, baseIndex, attackerUnit, false);
    graphics.setColor(7171413);
    graphics.drawImage(battleInfoImages[0], originX+10, originY+105, 20);
    graphics.drawImage(battleInfoImages[1], originX+32, originY+105, 20);
    graphics.drawImage(battleInfoImages[2], originX+64, originY+105, 20);
    graphics.drawImage(battleInfoImages[3], originX+27, originY+126, 20);
    graphics.drawImage(battleInfoImages[0], originX+130, originY+105, 20);
    graphics.drawImage(battleInfoImages[1], originX+152, originY+105, 20);
    graphics.drawImage(battleInfoImages[2], originX+179, originY+105, 20);
    graphics.drawImage(battleInfoImages[3], originX+169, originY+126, 20);
    graphics.setColor(11974314);
    for (int k=0;k< 3;k++) {
      graphics.fillRect(originX+6+k*28, originY+115, 27, 9);
      graphics.fillRect(originX+126+k*28, originY+115, 27, 9);
    }
    int slotX= originX+13;
    int slotY= originY+116;
    drawNumber(graphics, slotX+10, slotY, ownUnits[baseIndex][11], 2, 0);
    drawNumber(graphics, slotX+33, slotY, ownAtk, 2, 0);
    drawNumber(graphics, slotX+61, slotY, ownDef, 2, 0);
    int enemyX= originX+149;
    drawNumber(graphics, enemyX-5, slotY, enemyUnits[attackerUnit][11], 2, 0);
    drawNumber(graphics, enemyX+20, slotY, enemyAtk, 2, 0);
    drawNumber(graphics, enemyX+43, slotY, enemyDef, 2, 0);
    graphics.setColor(0);
    graphics.fillRect(originX+51, originY+127, 59, 9);
    graphics.fillRect(originX+107, originY+127, 59, 9);
    int barY= originY+127;
    drawNumber(graphics, originX+72, barY+1, oddsLeft, 1, 1);
    drawNumber(graphics, originX+149, barY+1, enemyEnergy, 1, 1);
    graphics.drawImage(iconImages[24], originX+75, barY+1, 20);
    graphics.drawImage(iconImages[24], originX+152, barY+1, 20);
    drawTile(graphics, originX+49, countersA[0]==4?originY+40:originY+46, 0, 2, cellValues[0]);
    drawTile(graphics, originX+139, countersA[1]==4?originY+40:originY+46, 1, 2, cellValues[1]);
    graphics.setColor(14408618);
    graphics.drawRect(originX+88, originY+93, 43, 41);
    graphics.setColor(0);
    graphics.fillRect(originX+89, originY+94, 42, 40);
    for (int j=0;j< 2;j++) {
      graphics.setColor(j==confirmIndex?16767744:9605717);
      // Own turn shows labels 1 and 2, and the other side shows 35 and 36. The entry equal to
      // confirmIndex is highlighted.
      graphics.drawString(labels[(turnSide==0?1:35)+j], originX+91, originY+94+j*(lineHeight+4)-scrollOffset, 20);
    }
    graphics.setColor(2368512);
    graphics.fillRect(originX+3, originY+140, 235, 21);
    drawLabel(graphics, ownUnits[baseIndex][0], originX+55, originY+140-scrollOffset, 17,0xffffff);
    drawLabel(graphics, enemyUnits[attackerUnit][0], originX+160, originY+140-scrollOffset, 17, 0xffffff);
    graphics.setColor(0);
    graphics.drawRect(originX, originY, menuWidth-1, menuHeight-1);
    drawTiledStrip(graphics, bannerOffset, originX+3, originY+138, 235, 2);
    graphics.drawImage(iconImages[11], originX+93, originY+140, 20);
    drawTiledStrip(graphics, bannerOffset, originX+3, originY+161, 235, 2);
    graphics.setColor(0);
    graphics.fillRect(originX+3, originY+163, 235, 55);
    drawFramedPanel(graphics, originX+21, originY+166, 45, 46, 0);
    drawFramedPanel(graphics, originX+151, originY+166, 45, 46, 0);
    graphics.setClip(originX+20, originY+170, 46, 38);
    graphics.drawImage(arrowImages[0], originX+15, originY+165, 20);
    graphics.setClip(originX+154, originY+170, 38, 38);
    graphics.drawImage(arrowImages[1], originX+146, originY+165, 20);
    // Restores a full 240 by 320 clip after the portrait clips.
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(16767744);
    drawTiledStrip(graphics, bannerOffset, originX+64, originY+176, 89, 2);
    drawTiledStrip(graphics, portraitIndex, originX+108, originY+178, 3, 24);
    drawTiledStrip(graphics, bannerOffset, originX+64, originY+200, 89, 2);
    graphics.drawString(labels[labelA], originX+67, originY+179-scrollOffset, 20);
    graphics.drawString(labels[labelB], originX+113, originY+179-scrollOffset, 20);
    drawFramedPanel(graphics, 11, originY, 218, menuHeight, -1);
  }
	private void drawHpBars(Graphics graphics, int originX, int originY, int ownIdx, int enemyIdx, boolean compact) {
		if (guardKey6!= Checksums.keys[6]) { return; }
		// HP is clamped to 10000, so hp/200 gives a bar of at most 50 pixels.
		int ownHp = ownUnits[ownIdx][5] > 10000 ? 10000 : ownUnits[ownIdx][5];
		int enemyHp = enemyUnits[enemyIdx][5] > 10000 ? 10000 : enemyUnits[enemyIdx][5];
		
		graphics.setColor(0);
		graphics.fillRect(originX + (50 - (ownUnits[ownIdx][15] >> 1)) + 44, originY + 4, ownUnits[ownIdx][15] >> 1, 7);
		graphics.fillRect(originX + 110, originY + 4, (enemyUnits[enemyIdx][15] >> 1) + 1, 7);
		graphics.drawImage(iconImages[10], originX + 88, originY, 20);
		graphics.setColor(16711680);
		// The own bar is right-aligned to end at originX+94 and grows leftward. The enemy bar
		// starts at originX+110 and grows rightward.
		graphics.fillRect(originX + (50 - ownHp / 200) + 44, originY + 5, ownHp / 200, 5);
		graphics.fillRect(originX + 110, originY + 5, enemyHp / 200, 5);
		
		if (compact) {
			graphics.setColor(0);
			graphics.fillRect(originX + 45, originY + 12, 42, 9);
			graphics.fillRect(originX + 117, originY + 12, 42, 9);
			drawNumber(graphics, originX + 66, originY + 13, ownUnits[baseIndex][5], 0, 0);
			drawNumber(graphics, originX + 138, originY + 13, enemyUnits[attackerUnit][5], 0, 0);
		} else {
			graphics.setColor(0);
			graphics.fillRect(originX + 17, originY + 3, 42, 9);
			graphics.fillRect(originX + 152, originY + 3, 42, 9);
			drawNumber(graphics, originX + 38, originY + 4, ownUnits[baseIndex][5], 0, 0);
			drawNumber(graphics, originX + 173, originY + 4, enemyUnits[attackerUnit][5], 0, 0);
		}
		
	}
	private static final void drawNumber(Graphics graphics, int x, int y, int value, int font,int mode) {
		if (guardKey4!= Checksums.keys[4]) { return; }
		// Zero and negatives draw as a single 0.
		if (value <= 0) {
			value = 0;
		}
		if (mode==0) {
			int digitCount;
			if (value> 99999) {
				digitCount= 6;
			} else if (value> 9999) {
				digitCount= 5;
			} else if (value> 999) {
				digitCount= 4;
			} else if (value> 99) {
				digitCount= 3;
			} else if (value> 9) {
				digitCount= 2;
			} else {
				digitCount= 1;
			}
			// In mode 0, shifts x right by half the printed width so the number is centred. For
			// 345 that is 3 digits, so x moves by 10.
			x+= digitCount * 7 >> 1;
		}
		// Digits are drawn right to left, 7 pixels apart, and at most six are drawn. Higher digits
		// of larger values are dropped. The glyph strip is digitImages[font+7].
		for (int digit= 1;digit<7;digit++) {
			drawImageClipped(graphics, x-digit*7,y, digitImages[font+7], value%10* 6, 0, 6, 7);
			value/= 10;
			if (value== 0) {
				break;
			}
		}
	}

 	private final void drawDigits(Graphics graphics, int x, int y, int value) {
	  if (guardKey6!= Checksums.keys[6]) { return; }
	  // Uses 8 by 10 glyphs with a 10-pixel advance, at most five digits, and the last digit ends
	  // at x.
	  for (int digit= 1; digit< 6; digit++) {
	    drawImageClipped(graphics, x-digit*10, y, digitImages[6], value%10<< 3, 0, 8, 10);
	    value/= 10;
	    if (value==0) { break; }
	  }
	}
 	private static final void drawCounter(Graphics graphics, int x, int y, int value, boolean alignRight) {
  if (guardKey3!= Checksums.keys[3]) { return; }
  int digitCount;
  if (value> 99999) {
    digitCount= 6;
  } else if (value> 9999) {
    digitCount= 5;
  } else if (value> 999) {
    digitCount= 4;
  } else if (value> 99) {
    digitCount= 3;
  } else if (value> 9) {
    digitCount= 2;
  } else {
    digitCount= 1;
  }
  for (int digit= 1;digit<7;digit++) {
 	// With alignRight true, the leading digit lands at x and the number extends right: 42 puts 4
 	// at x and 2 at x+6. With false, the last digit starts at x-6. The 7-pixel glyphs on a 6-pixel
 	// advance overlap by one pixel.
 	drawImageClipped(graphics, alignRight?x-digit*6+digitCount*6: x-digit*6, y, digitImages[5],value%10*7, 0, 7, 7);
	value/= 10;
    if (value==0) { break; }
  }
 }
}
