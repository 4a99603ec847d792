import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Drawing assumes a fixed 240x320 screen throughout. Each method returns early, doing nothing or
 * returning 0, when its guardKey field differs from the matching Checksums.values entry.
 */
public class GameScreen extends GameCanvas implements Runnable {
	public static int guardKey0 = 63281;
	public static int guardKey1 = 39817;
	public static int guardKey3 = 47260;
	public static int guardKey4 = 51374;
	public static int guardKey6 = 17082;
	public static int guardKey7 = 14423;
	public static final int CANCEL_STATE = -7;
	public static final int KEY_RIGHT = -4;
	public int cursorShift;
	public Image[] commandImages;
	public Image[] cmdImages;
	public String[] endingLines;
	public Image[] iconImages;
	public Image[] boxImages;
	public byte bannerOffset;
	private static final Font font;
	private static int lineHeight;
	private static int state;
	private static InputStream resourceStream;
	public static int scrollOffset;
	protected static final int MAX_COL = 85;
	protected static final int CODE_C = 99;
	protected static String[] labels;
	protected static int menuState;
	protected static final int ACTION_MOVE = 2;
	private static boolean battleFlag;
	private static int cornerVariant;
	protected static final int ACTION_WAIT = 1;
	protected static final int MODE_SHOP = 1;
	private static int mapWidth2;
	private static int mapHeight2;
	protected static byte[][] mapTiles;
	protected static byte[][] mapOverlay;
	private static int cursorX3;
	private static int cursorY4;
	private static boolean needsRedraw;
	private static int blockCount;
	protected static int[][] armyStats;
	private static int[][] ownUnits;
	private static int[][] enemyUnits;
	protected static byte[] flagsA2;
	protected static byte[] flagsB;
	private static int flagCount;
	private static int ownCount;
	private static int placedOwnCount;
	private static int fireDamage;
	private static int enemyCount;
	protected static int[][] occupancy;
	private static int goldAmount;
	protected static final byte[][] eventScript;
	private static int bossHp;
	private static int bonusCount;
	private static int bonusIndex;
	private static boolean bossAlive;
	private static int clipX;
	private static int clipY;
	private static int clipW;
	private static int clipH;
	private static boolean fadeActive;
	private static int colorStep;
	private static int fadeTicks;
	private static int shopSide;
	private static int shopSelection;
	private static int difficulty2;
	private static String[] unitNames;
	protected static int STATE_MENU2;
	private static byte chapter2;
	private static byte[] readBuffer;

	private final void layoutMenu(int i) {
		if (guardKey7 != Checksums.values[7]) return;
		int width = 0;
		// Before chapter 3, menus 0-3 are swapped for their counterparts 4-7.
		if (chapter2 < 0x3 && i < 0x4) {
			i += 0x4;
		}
		// Menus 1 and 5 open with the second entry selected. All others open with the first.
		if (i == 0x1 || i == 0x5) {
			bonusIndex = 0x1;
		} else {
			bonusIndex = 0x0;
		}
		bonusCount = i;
		// eventScript[i][0] is the entry count, and the next entries are label indexes.
		byte byte0 = eventScript[i][0];
		for (int i1 = 0; i1 < byte0; i1++) {
			int j1;
			if ((j1 = font.stringWidth(labels[eventScript[i][i1 + 1]])) > width) {
				width = j1;
			}
		}
		// The panel is as wide as the widest label plus 3 px padding on each side. Rows are bossHp
		// tall, so 3 rows at 20 give clipH = 63.
		clipX = menuX(toScreenX(cursorX3), width);
		clipY = menuY(toScreenY(cursorY4), byte0 * bossHp);
		clipW = width + 6;
		clipH = byte0 * bossHp + 3;
		bossAlive = true;
	}
	
	private final void drawMenu(Graphics graphics) {
		if (guardKey1 != Checksums.values[1]) return;
		byte byte0 = eventScript[bonusCount][0];
		graphics.setColor(0x0);
		graphics.fillRect(clipX, clipY, clipW, clipH);
		for (int i = 0; i < byte0; i++) {
			if (bonusIndex == i) {
				graphics.setColor(0xffffff);
			} else {
				graphics.setColor(0x404040);
			}
            graphics.drawString(labels[eventScript[bonusCount][i + 1]], clipX + 3, clipY + i * bossHp + 3 - scrollOffset, 20);
		}
	}

	private final int menuX(int i, int j) {
		if (guardKey7 != Checksums.values[7]) return 0;
		// When the cursor is on the right half, the menu goes to its left. For example, i=150 and
		// j=60 give 64. Otherwise it sits 36 px to the right.
		if (i > 120) {
			return i - j - 18 - 8;
		} else {
			return i + 18 + 18;
		}
	}

	private final int menuY(int i, int n) {
		if (guardKey0 != Checksums.values[0]) return 0;
		int j;
		// If the bottom edge would pass 315, the menu is raised by the overflow. For example,
		// i=300 and n=40 give j=-25, so the result is 275. A negative top is only nudged down by
		// 15, not clamped.
		if ((j = 320 - i - n - 5) < 0) {
			return i + j;
		}
		if (i < 0) {
			return i + 15;
		} else {
			return i;
		}
	}

	private final void showMessage(int i) {
		if (guardKey6 != Checksums.values[6]) return;
		fadeActive = true;
		// colorStep is the labels index shown by drawMessage.
		colorStep = i;
		needsRedraw = true;
		fadeTicks = 0;
	}

	private void drawMessage(Graphics graphics) {
		if (guardKey6 != Checksums.values[6]) return;
		// The frame is 18 px wider than the text and centred on the 240 px width. Anchor 17 is
		// TOP|HCENTER.
		drawFramedPanel(graphics, (240 - font.stringWidth(labels[colorStep]) - 18) / 2, 147, font.stringWidth(labels[colorStep]) + 18, 30, 0);
		graphics.setColor(0xffffff);
		graphics.drawString(labels[colorStep], 120, 151 - scrollOffset, 17);
	}

	private void drawFramedPanel(Graphics graphics, int x, int y, int w, int h, int color) {
		if (guardKey3 != Checksums.values[3]) return;
		// A negative color skips the fill and draws only the frame.
		if (color >= 0) {
			graphics.setColor(color);
			graphics.fillRect(x + 4, y + 4, w - 8, h - 8);
		}
		int wCnt = 240 / boxImages[4].getWidth();
		int hCnt = 320 / boxImages[5].getHeight();
		int wAmari = w - (wCnt * boxImages[4].getWidth());
		int hAmari = w - (wCnt * boxImages[5].getHeight());
		graphics.drawImage(boxImages[0], x, y, 20);
		graphics.drawImage(boxImages[1], x + w - 15, y, 20);
		graphics.drawImage(boxImages[2], x, y + h - 13, 20);
		graphics.drawImage(boxImages[3], x + w - 15, y + h - 13, 20);
		// Edge tiles are repeated across the whole screen width and clipped to the panel span, so
		// the overdraw never shows.
		for (int i = 0; i < wCnt + 1; i++) {
			graphics.setClip(x + boxImages[0].getWidth(), y + 1, w - 2 * boxImages[1].getWidth(), boxImages[4].getHeight());
			graphics.drawImage(boxImages[4],
				x + boxImages[0].getWidth() + i * boxImages[4].getWidth(),
				y + 1, 20);

			graphics.setClip(x + boxImages[2].getWidth(), y + h - 4, w - 2 * boxImages[3].getWidth(), boxImages[4].getHeight());
			graphics.drawImage(boxImages[4],
				x + boxImages[0].getWidth() + i * boxImages[4].getWidth(),
				y + h - 4, 20);
		}
		for (int i = 0; i < hCnt + 1; i++) {
			graphics.setClip(x + 1, y + boxImages[0].getHeight(), boxImages[5].getWidth(), h - 2 * boxImages[2].getHeight());
			graphics.drawImage(boxImages[5],
				x + 1,
				y + boxImages[0].getHeight() + i * boxImages[5].getHeight(), 20);

			graphics.setClip(x + w - 4, y + 13, boxImages[5].getWidth(), h - 2 * boxImages[3].getHeight());
			graphics.drawImage(boxImages[5],
				x + w - 4,
				y + boxImages[3].getHeight() + i * boxImages[5].getHeight(), 20);
		}
		// Resets the clip to the full screen, discarding any clip the caller had set.
		graphics.setClip(0, 0, 240, 320);
	}

	private void drawTiledStrip(Graphics graphics, byte banner, int x, int y, int w, int h) {
		if (guardKey3 != Checksums.values[3]) return;
		int wCnt = 240 / boxImages[banner].getWidth();
		int hCnt = 320 / boxImages[banner].getHeight();
		graphics.setClip(x, y, w, h);
		// The bannerOffset image tiles horizontally. Any other image tiles vertically.
		if (banner == bannerOffset) {
			for (int i = 0; i < wCnt + 1; i++) {
				graphics.drawImage(boxImages[banner],
					x + i * boxImages[banner].getWidth(), y, 20);
			}
		} else {
			for (int i = 0; i < hCnt + 1; i++) {
				graphics.drawImage(boxImages[banner], x,
					y + i * boxImages[banner].getHeight(), 20);
			}
		}
		graphics.setClip(0, 0, 240, 320);
	}

   private static final int countItems(int side) {
      if(guardKey4 != Checksums.values[4])
         return 0;
      int count = 0;
      if(side == 0) {
         for(int i = 0; i < ownCount; i++) {
            // Only units with [5] > 0 are counted. Side 0 is own units, and any other side is
            // enemy units.
            if(ownUnits[i][5] > 0) {
               count++;
            }
         }
      
      } else {
         for(int j = 0; j < enemyCount; j++) {
            if(enemyUnits[j][5] > 0) {
               count++;
            }
         }
      
      }
      return count;
   }

	private final void moveShopSelection(int direction) {
		if (guardKey3 != Checksums.values[3]) return;
		int count = 0;
		int total = shopSide == 0 ? ownCount : enemyCount;
		switch (direction) {
			case 0: //prev
				// Steps back exactly one index, and only if some living unit lies before the
				// selection.
				for (int i = shopSelection - 1; i >= 0; i--) {
					if ((shopSide == 0 && ownUnits[i][5] > 0) || (shopSide == 1 && enemyUnits[i][5] > 0)) {
						shopSelection--;
						break;
					}
				}
				break;
			case 1: //next
				for (int i = shopSelection + 1; i < total; i++) {
					if ((shopSide == 0 && ownUnits[i][5] > 0) || (shopSide == 1 && enemyUnits[i][5] > 0)) {
						count++;
						// Advances only while at least three living units follow the selection, so
						// the three-row list stays full.
						if (count >= 3) {
							shopSelection++;
							break;
						}
					}
				}
				break;
			case 2: //top
				// Jumps to the first living unit. The selection is unchanged if there is none.
				for (int i = 0; i < total; i++) {
					if ((shopSide == 0 && ownUnits[i][5] > 0) || (shopSide == 1 && enemyUnits[i][5] > 0)) {
						shopSelection = i;
						break;
					}
				}
				break;
		}
	}

	private final void drawShopPanel(Graphics graphics) {
		if (guardKey0 != Checksums.values[0]) return;
		int h4 = 126;
		int shopX = 60;
		// With h4 fixed at 126, shopY is 97, and the header below always draws.
		int shopY = (320 - h4) >> 1;
		int n = 0;
		int n2 = 0;
		int n3 = 0;
		if (shopSide == 0) {
			for (int i = 0; i < ownCount; i++) {
				if (ownUnits[i][5] > 0) {
					// [5] holds the scaled value, 100 per file unit.
					n += ownUnits[i][5];
				}
			}
		} else {
			for (int i = 0; i < enemyCount; i++) {
				if (enemyUnits[i][5] > 0) {
					n += enemyUnits[i][5];
				}
			}
		}
		for (int i = 0; i < blockCount; i++) {
			// armyStats[i][3] is compared with the side to pick that side's blocks.
			if (armyStats[i][3] == shopSide) {
				n2 += armyStats[i][5];
				n3++;
			}
		}
		graphics.setColor(0x0);
		graphics.fillRect(shopX + 2 - 10, shopY + 2, 142, h4 - 75);
		graphics.setColor(0x6d6d55);
		graphics.fillRect(shopX + 4 - 10, shopY + h4 - 75, 138, 98);
		drawFramedPanel(graphics, shopX - 10, shopY, 146, h4 + 27, -1);
		if (h4 == 126) {
			graphics.setColor(0xffdb00);
			graphics.drawString(labels[14], shopX + 12, shopY + 6 - scrollOffset, 20);
			graphics.drawString(Integer.toString(goldAmount), shopX + 85, shopY + 6 - scrollOffset, 17);
			graphics.drawString(labels[4], shopX + 95, shopY + 6 - scrollOffset, 20);
			shopY += 14;
		}
		// side tabs
		graphics.setColor(0x6d6d55);
		graphics.fillRect(shopX - 6 + shopSide * 70, shopY + 13, 68, 24);
		graphics.setColor(shopSide == 0 ? 0xffffff : 0x6d6d55);
		graphics.drawString(labels[43], shopX + 9, shopY + 14 + (14 - lineHeight) / 2 - scrollOffset, 20);
		graphics.setColor(shopSide == 1 ? 0xffffff : 0x6d6d55);
		graphics.drawString(labels[44], shopX + 77, shopY + 14 + (14 - lineHeight) / 2 - scrollOffset, 20);
      graphics.setColor(0x0);
      graphics.fillRect(shopX + 6, shopY + 40, 63, 16);
      graphics.fillRect(shopX + 71, shopY + 40, 56, 16);
      graphics.drawImage(iconImages[18], shopX + 8, shopY + 42, 20);
      drawImageClipped(graphics, shopX + 73, shopY + 41,
		iconImages[17], shopSide * 12, 0, 12, 14);
      drawNumber(graphics, shopX + 65, shopY + 42, n + n2, 3, 0, 1);
      drawCounter(graphics, shopX + 64, shopY + 48, n, false);
      drawNumber(graphics, shopX + 111, shopY + 42, n2, 3, 0, 1);
      drawCounter(graphics, shopX + 96, shopY + 48, n3, false);
      graphics.drawImage(iconImages[25], shopX + 97, shopY + 51, 20);
      drawCounter(graphics, shopX + 111, shopY + 48, blockCount, false);
      // The stripe colours follow the parity of shopSelection, so each stripe stays with its unit
      // as the list scrolls.
      graphics.setColor(shopSelection % 2 == 0 ? 0xb6b6aa : 0x929255);
      graphics.fillRect(shopX - 6, shopY + 58, 138, 26);
      graphics.setColor(shopSelection % 2 == 0 ? 0x929255 : 0xb6b6aa);
      graphics.fillRect(shopX - 6, shopY + 83, 138, 26);
      graphics.setColor(shopSelection % 2 == 0 ? 0xb6b6aa : 0x929255);
      graphics.fillRect(shopX - 6, shopY + 109, 138, 25);
      int y1 = 0;
      int k = shopSelection;
		// up to three rows of living units, starting at the selection
		switch(shopSide) {
			case 0: //our
				for (int i1 = k; i1 < ownCount; i1++) {
					if (ownUnits[i1][5] <= 0) continue;
					drawLabel(graphics, ownUnits[i1][0],
						unitNames[ownUnits[i1][0]].length() == 2 ? shopX + 8 : shopX - 5,
						shopY + 60 + y1 * 26 - scrollOffset, 0, 0);
					drawImageClipped(graphics, shopX + 59, shopY + 65 + y1 * 25,
						iconImages[12], 0, ownUnits[i1][2] * 13, 13, 13);
					graphics.setColor(0x0);
					graphics.fillRect(shopX + 74, shopY + 66 + y1 * 25, 28, 11);
					drawNumber(graphics, shopX + 88, shopY + 69 + y1 * 25,
						ownUnits[i1][5], 4, 2, 0);
					drawImageRow(graphics, ownUnits[i1][22] / 100, shopX + 117, shopY + 67 + y1 * 25, true);
					y1++;
					if (y1 >= 3) break;
				}
			break;
			default: //enemy
				for (int i1 = k; i1 < enemyCount; i1++) {
					if (enemyUnits[i1][5] <= 0) continue;
					drawLabel(graphics, enemyUnits[i1][0], 
						unitNames[enemyUnits[i1][0]].length() == 2 ? shopX + 8 : shopX - 5,
						shopY + 60 + y1 * 26 - scrollOffset, 0, 0);
					drawImageClipped(graphics, shopX + 59, shopY + 65 + y1 * 25,
						iconImages[12], 0, enemyUnits[i1][2] * 13, 13, 13);
					graphics.setColor(0x0);
					graphics.fillRect(shopX + 74, shopY + 66 + y1 * 25, 28, 11);
					drawNumber(graphics, shopX + 88, shopY + 69 + y1 * 25,
						enemyUnits[i1][5], 4, 2, 0);
					drawImageRow(graphics, enemyUnits[i1][22] / 100, shopX + 117, shopY + 67 + y1 * 25, true);
					y1++;
					if (y1 >= 3) break;
				}
			break;
		}
	}

private final void loadStage(int stage) {
    if(guardKey0 != Checksums.values[0])
        return;
    for(int y = 0; y < 20; y++) {
        for(int x = 0; x < 20; x++) {
            // The 20x20 grid is cleared before the file is opened, so it is empty (-1 everywhere)
            // even if loading fails.
            occupancy[y][x] = -1;
        }

    }

    try {
        resourceStream = getClass().getResourceAsStream(
					new StringBuffer()
					.append("/stageall")
					.append(stage)
					.append(".sad")
					.toString());
				readChunk(1);
				// The header is a 4-byte size1 followed by the 2-byte record length used for the
				// final read.
				resourceStream.read(readBuffer, 0, 6);
        int size1 = readInt(readBuffer, 0);
        // big-endian 16-bit length of the stage record
        int size2 = (readBuffer[4] & 0xFF) << 8 | readBuffer[5] & 0xFF;
        // The 7 is the 1 + 6 bytes already read.
        readChunk(size1 - 7);
        // readBuffer must hold at least size2 bytes.
        resourceStream.read(readBuffer, 0, size2);
        resourceStream.close();
        resourceStream = null;
        int idx = 0;
        // Header bytes are signed, so a value above 127 reads as negative.
        mapWidth2 = readBuffer[idx++];
        mapHeight2 = readBuffer[idx++];
        blockCount = readBuffer[idx++];
        ownCount = readBuffer[idx++];
        enemyCount = readBuffer[idx++];
        difficulty2 = readBuffer[idx++];
        flagCount = readBuffer[idx++];
        // The tile layer and then the overlay layer follow, each as mapHeight2 rows of mapWidth2
        // bytes.
        for(int i = 0; i < mapHeight2; i++) {
            copyBytes(readBuffer, idx, mapTiles[i], 0, mapWidth2);
            idx += mapWidth2;
        }

        for(int j = 0; j < mapHeight2; j++) {
            copyBytes(readBuffer, idx, mapOverlay[j], 0, mapWidth2);
            idx += mapWidth2;
        }

        for(int k = 0; k < blockCount; k++) {
            armyStats[k][0] = readBuffer[idx++];
            armyStats[k][1] = readBuffer[idx++];
            armyStats[k][2] = readBuffer[idx++];
            armyStats[k][3] = readBuffer[idx++];
            armyStats[k][4] = 0;
            armyStats[k][5] = 0;
        }

		  // While battleFlag is set, only the map and armyStats are reloaded. Units and flags keep
		  // their current values.
		  if(!battleFlag) {
			  for(int l = 0; l < ownCount; l++) {
					for(int k1 = 0; k1 < 12; k1++) {
						 ownUnits[l][k1] = readBuffer[idx++];
					}
					ownUnits[l][13] = 0;
					ownUnits[l][14] = 0;
					// [15] keeps the file value before [5] is scaled. For example, 7 gives [15]=7
					// and [5]=700. Swapping these two lines would store 700 in both.
					ownUnits[l][15] = ownUnits[l][5];
					ownUnits[l][5] *= 100;
					for(int k2 = 17; k2 <= 22; k2++) {
						ownUnits[l][k2] = 0;
					}
					// Only the first placedOwnCount own units go on the grid. Occupancy is indexed
					// [row][column], with [4] as the row and [3] as the column.
					if(l < placedOwnCount) {
						occupancy[ownUnits[l][4]][ownUnits[l][3]] = l;
					}
				}

for(int i1 = 0; i1 < enemyCount; i1++) {
	// Enemy records are 13 bytes, one more than own records.
	for(int l1 = 0; l1 < 13; l1++) {
		enemyUnits[i1][l1] = readBuffer[idx++];
	}

	enemyUnits[i1][15] = enemyUnits[i1][5];
	enemyUnits[i1][5] *= 100;
	enemyUnits[i1][13] = 0;
	enemyUnits[i1][14] = 0;
	for(int l2 = 17; l2 <= 22; l2++) {
		enemyUnits[i1][l2] = 0;
	}

	if(i1 < fireDamage) {
		// Enemy cells store 5 + index so they stay distinct from own indexes. That holds only
		// while placedOwnCount is at most 5.
		occupancy[enemyUnits[i1][4]][enemyUnits[i1][3]] = 5 + i1;
	}
}

// Flags fill indexes 1..flagCount, so both arrays need flagCount + 1 entries. Index 0 is left
// untouched.
for(int j1 = 1; j1 <= flagCount; j1++) {
	flagsA2[j1] = readBuffer[idx++];
	flagsB[j1] = readBuffer[idx++];
}

} 
} catch(Exception exception) {
    System.out.println(
		new StringBuffer()
		.append("LoadMapdata ")
		.append(exception)
		.toString());
}
}

private static void drawOutlinedText(Graphics graphics, String s, int i, int j, int k, int l) {
	if (guardKey4 != Checksums.values[4]) return;
	graphics.setColor(0x0);
	// Eight black copies, offset by one pixel in every direction, form a 1-pixel outline under the
	// final coloured string.
	graphics.drawString(s, i - 1, j, k);
	graphics.drawString(s, i + 1, j, k);
	graphics.drawString(s, i, j - 1, k);
	graphics.drawString(s, i, j + 1, k);
	graphics.drawString(s, i - 1, j - 1, k);
	graphics.drawString(s, i + 1, j + 1, k);
	graphics.drawString(s, i - 1, j + 1, k);
	graphics.drawString(s, i + 1, j - 1, k);
	graphics.setColor(l);
	graphics.drawString(s, i, j, k);
}

private static final void drawLabel(Graphics graphics, int unit, int x, int y, int anchor, int color) {
	if (guardKey6 != Checksums.values[6]) return;
	// Unit 0 draws nothing.
	if (unit > 0) {
		graphics.setColor(color);
		graphics.drawString(unitNames[unit], x, y, anchor);
	}
}

public void drawCornerImages(Graphics graphics) {
	if (guardKey7 != Checksums.values[7]) return;
	// Draws the corner command images for each state: commandImages[1] bottom-right, and [2] or
	// [3] bottom-left. Anchor 0 is treated as TOP|LEFT.
	switch(state) {
	case 3:
		graphics.drawImage(commandImages[1],
				240 - commandImages[1].getWidth(),
				320 - commandImages[1].getHeight(), 0);
		graphics.drawImage(commandImages[2], 0,
				320 - commandImages[2].getHeight(), 0);
		break;
	case 6:
		switch (cornerVariant) {
			case 0:
				graphics.drawImage(commandImages[1],
						240 - commandImages[1].getWidth(),
						320 - commandImages[1].getHeight(), 0);
				graphics.drawImage(commandImages[2], 0,
						320 - commandImages[2].getHeight(), 0);
				break;
			case 2:
			// Variants 1-3 draw only the right-hand image.
			case 1:
			case 3:
				graphics.drawImage(commandImages[1],
						240 - commandImages[1].getWidth(),
						320 - commandImages[2].getHeight(), 0);
				break;
		}
		break;
	case 4:
	case 7:
	case 8:
	case 9:
		graphics.drawImage(commandImages[1],
				240 - commandImages[1].getWidth(),
				320 - commandImages[1].getHeight(), 0);
	break;
	case 18:
		graphics.drawImage(commandImages[1],
				240 - commandImages[1].getWidth(),
				320 - commandImages[1].getHeight(), 0);
		break;
	case 13:
		graphics.drawImage(commandImages[1],
				240 - commandImages[1].getWidth(),
				320 - commandImages[1].getHeight(), 0);
		graphics.drawImage(commandImages[3], 0,
				320 - commandImages[3].getHeight(), 0);
		break;
	case 5:
		graphics.drawImage(commandImages[1],
				240 - commandImages[1].getWidth(),
				320 - commandImages[1].getHeight(), 0);

		graphics.drawImage(commandImages[2], 0,
				320 - commandImages[2].getHeight(), 0);
	break;
	case 16:
	case 17:
			graphics.drawImage(cmdImages[1], 0,
					320 - cmdImages[1].getHeight(), 0);
			break;
	case 14:
	case 15:
			graphics.drawImage(cmdImages[0],
					240 - cmdImages[0].getWidth(),
					320 - cmdImages[0].getHeight(), 0);
			graphics.drawImage(cmdImages[1], 0,
					320 - cmdImages[1].getHeight(), 0);
	break;
	}
}
}
