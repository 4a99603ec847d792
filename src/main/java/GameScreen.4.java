import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
  public int settingLevel = 2;
  public int selectedOption = 0;
  public static final int KEY_SOFT_RIGHT = -7;
  public static final int KEY_RIGHT = -4;
  public int[] pendingIds;
  public int pendingCount;
  public int optionFlag;
  public Image[] iconImages;
  public int extraValue;
  private int tickCount;
  private static final Font font;
  protected static final int UNIT_DIR = 13;
  private static int state;
  private static int subState;
  private static InputStream resourceStream;
  public static int scrollOffset;
  protected static final int UNIT_SIZE = 21;
  protected static final int MSG_84 = 84;
  protected static final int MSG_85 = 85;
  protected static final int MSG_86 = 86;
  protected static final int MSG_87 = 87;
  protected static final int MSG_88 = 88;
  protected static final int MSG_90 = 90;
  protected static final int MSG_166 = 166;
  protected static String[] labels;
  private static long frameTimeMs;
  private static long lastStepMillis;
  protected static final int MOVE_STEPS = 6;
  protected static final int MIN_COUNT = 1;
  private static int[] imageX;
  private static int[] imageY;
  private static boolean drawing;
  private static int actionCount;
  private static int drawPos;
  private static int actionIndex;
  private static int repeatCount;
  private static int[] costs;
  private static Image[] cachedImages2;
  private static byte[] eventData;
  private static boolean hasBonus;
  private static boolean attackFlag;
  int paintCount;
  private static int frameCounter;
  protected static int turnCount;
  protected static final int PAIR_SIZE = 2;
  protected static final int STEP_SIZE = 1;
  protected static byte[] configBytes;
  private static int cursorX3;
  private static int cursorY4;
  private static int cursorX;
  private static int cursorY;
  private static boolean needsRedraw;
  protected static final int HP_INDEX = 5;
  protected static final int MAX_LEVEL = 3;
  private static int stepIndex;
  private static int stepTicks;
  private static int[][] ownUnits;
  private static int[][] enemyUnits;
  private static int[] pathDirs;
  private static int moveDeltaY;
  private static int moveDeltaX;
  private static int activeUnit2;
  private static int activeUnit;
  private static int animFrame;
  private static int attackFlag2;
  private static boolean actionReady;
  private static int barX;
  private static int barWidth;
  private static int turnSide;
  private static int dialogIndex;
  private static int costSlot;
  private static int confirmIndex;
  private static int panelWidth;
  private static int panelHeight;
  private static int boxX;
  private static int boxY;
  private static int menuX;
  private static int menuY;
  private static int menuWidth;
  private static int menuHeight;
  private static int targetX;
  private static int targetY;
  protected static int stageNumber;
  protected static final int MAX_RETRY = 3;
  protected static int[] countersB;
  private static int attackCount;
  private static int sprY;
  private static int fightLeft;
  private static int fightTop;
  private static int posXB;
  private static int posYB;
  private static int activeSide;
  private static int cursorY2;
  private static int baseIndex;
  private static int attackerUnit;
  protected static int[] attackerStats;
  protected static int[] enemyStats;
  private static int selectIndex;
  private static boolean confirmPending;
  private static boolean[] flagsA;
  private static boolean[] flagsB2;
  private static boolean effectActive;
  private static int cursorBoxX;
  private static int cursorBoxY;
  private static int effectType;
  private static int bonusCount;
  private static boolean bossAlive;
  private static int clipX;
  private static int clipY;
  private static int clipW;
  private static int clipH;
  private static boolean fadeActive;
  private static int fadeTicks;
  protected static int bonusScore;
  protected static final int SIDE_ENEMY = 1;
  private static boolean failedFlag;
  private static byte[] readBuffer;
  private static int[] damageTotals;
  public static boolean soundOn;
  public static int _DD1 = 39817;
  public static int _DD2 = 11507;
  public static int _DD4 = 51374;
  public static int _DD5 = 20631;
  public static int _DD6 = 17082;
  public static int _DD7 = 14423;

/**
 * 戦闘処理の1ステップ
 */
private final void updateBattle() {
  // Returns without doing anything unless _DD7 equals _B_B._BB[7]. Each method here opens with the
  // same kind of check against its own entry.
  if (_DD7 != _B_B._BB[7]) {
    return;
  }

  // While soundOn is set, no battle logic advances.
  if (!soundOn) {

    // The fade stays up until fadeTicks passes 15, and it takes priority over failedFlag and every
    // subState.
    if (fadeActive) {
      // 一定フレーム経過で表示を消す
      fadeTicks++;
      if (fadeTicks > 15) {
        fadeActive = false;
        needsRedraw = true;
      }
     return;
    } else if (failedFlag) {
      checkStepCondition();
      return;
    }

    switch (subState) {
      case 7:
        if (frameCounter != 3) {
          needsRedraw = true;
        }
        break;

      case 0:
        pendingCount = 0;
        if ((!bossAlive) && (frameCounter != 3)) {
          activeUnit = activeUnit2;
          toggleUnitFacing();

          needsRedraw = true;
        }
        break;

      case 3: // ユニット移動
        // Path directions are 0 down, 1 up, 2 left and 3 right. A step lasts three calls
        // (stepTicks 0, 1, 2) of 6 px each, so it moves 18 px, and a path has at most 6 steps.
        if (stepIndex < 6) {
          switch (pathDirs[stepIndex]) {
            case 0:
              moveDeltaY += 6;
              break;
            case 1:
              moveDeltaY -= 6;
              break;
            case 2:
              moveDeltaX -= 6;
              break;
            case 3:
              moveDeltaX += 6;
              break;
            default:
              break;
          }
        }

        if (stepTicks == 2) {
          stepIndex++;
          if (stepIndex < 6) {
            // 次の移動方向に向きを合わせる
            if (turnSide == 0) {
              // Facing is dir × 2 + 3, giving 3, 5, 7 or 9; 11 is set when a unit's turn ends.
              ownUnits[activeUnit2][13] = (pathDirs[stepIndex] << 1) + 3;
            } else {
              enemyUnits[activeUnit2][13] = (pathDirs[stepIndex] << 1) + 3;
            }
            animFrame = 0;
            stepTicks = 0;
            return;
          }

          if (turnSide == 0) {
            placeUnit(ownUnits[activeUnit2], false);
            setPhase(4);
            attackerUnit = findUnitAt(cursorX, cursorY, -1);
            layoutMenu(attackerUnit < 0 ? 0 : 1);
            return;
          }

          // An enemy is placed on the call that finishes its path. It decides what to do only on
          // the next call, when stepIndex passes 6 because stepTicks is still 2.
          if (stepIndex == 6) {
            placeUnit(enemyUnits[activeUnit2], false);
            return;
          }

          // A non-negative baseIndex makes the enemy attack through phase 9; otherwise its turn
          // ends here.
          if (baseIndex >= 0) {
            attackerUnit = activeUnit2;
            setPhase(9);
            return;
          }

          checkEvents();
          enemyUnits[activeUnit2][13] = 11;
          planTurn();
          return;
        }

        advanceAnimation();
        stepTicks++;
        return;

      case 18:

        if (dialogIndex < 7) {
          dialogIndex++;
        }
        break;

      case 9:

        if (attackFlag2 > 15) {
          computeOdds();
          confirmIndex = 0;

          setPhase(6);
          loadCharacterParts(ownUnits[baseIndex][0], enemyUnits[attackerUnit][0]);
        }
        attackFlag2++;
        break;

      case 12:
        needsRedraw = true;

        dialogIndex++;
        if ((dialogIndex > 4) && (!checkEvents())) {
          handleAction();
        }
        break;

      case 16:
        dialogIndex++;
        if (dialogIndex > 2) {
          layoutMenu(bonusCount);
          setPhase(bonusCount <= 1 ? 4 : 0);
        }
        break;

      case 10:

        if (dialogIndex >= 6) {
          if (!checkEvents()) {
            handleAction();
          }
        }
        dialogIndex++;
        break;

      case 8:

        // ウェイトチェック
        if (configBytes[2] == 0) {
          // When configBytes[2] is 0, the script advances at most once per configBytes[0] × 40 ms;
          // for example, 3 gives 120 ms. With any other value it steps every tick.
          if (frameTimeMs < (lastStepMillis + (configBytes[0] * 40))) {
            break; // まだ処理しない
          }
          lastStepMillis = System.currentTimeMillis();
        }

        cursorBoxY -= 3;
        drawing = true;
        // drawPos marks where the current frame began, and opcode 24 rewinds to it. Opcodes 25,
        // 22, 21, 20 and 18 also add to drawPos, which moves the rewind point past them so a
        // repeat does not replay them. This holds only while every earlier op in the frame also
        // moved drawPos.
        drawPos = actionCount;
        while (drawing) {
          // Every opcode reached must have a case here. There is no default, so an unknown byte
          // leaves actionCount unchanged and the loop reads it again. Each case advances
          // actionCount by its own length, the opcode plus its operands. Opcodes 0, 2, 4 and 24
          // end this tick's frame.
          switch (eventData[actionIndex + actionCount]) {

            case 0: // 00
              attackFlag = false;
              drawing = false;
              advanceTurn();
              break;

            case 2: // 02

              costSlot = 0;
              attackFlag = false;
              drawing = false;
              // A second script runs only when the defender can answer and no bonus action is
              // pending. It restarts the script position and swaps attacker and defender stats for
              // the new side.
              if (actionReady && !hasBonus) {

                actionCount = 0;
                drawPos = 0;

                // fightLeft must use the side that just finished, before activeSide switches to
                // cursorY2. Side 0 gives 120 and side 1 gives 92.
                fightLeft = 120 - (activeSide * 28);
                activeSide = cursorY2;

                if (activeSide == 0) {

                  attackerStats = ownUnits[baseIndex];
                  enemyStats = enemyUnits[attackerUnit];

                } else {

                  attackerStats = enemyUnits[attackerUnit];

                  enemyStats = ownUnits[baseIndex];
                }

                // When configBytes[2] is 1, section 4 is always used. Otherwise section 1 is used
                // when attackerStats[2] is 1, and section 0 if not.
                if (configBytes[2] == 1) {
                  actionIndex = costs[4];
                } else {
                  actionIndex = costs[attackerStats[2] == 1 ? 1 : 0];
                }

              } else {
                hasBonus = false;
                advanceTurn();
              }
              break;

            case 19: // 13キャラ移動

              // Horizontal offsets go through readSignedByte so they mirror for side 1, while
              // vertical ones are read raw. Both are scaled by 160/100, truncating toward zero: 5
              // gives 8 and -3 gives -4.
              imageX[eventData[actionIndex + actionCount + 1]] += readSignedByte(3) * 160 / 100;
              imageY[eventData[actionIndex + actionCount + 1]] += eventData[actionIndex + actionCount + 4] * 160 / 100;

              actionCount += 5;
              break;

            case 25: // 19画像読み込み

              // Image slot ids in the script start at 10. The picture id comes from byte 2 for
              // side 0 and from byte 3 for side 1.
              cachedImages2[eventData[actionIndex + actionCount + 1] - 10] = drawLabel("e", eventData[actionIndex + actionCount + 2 + activeSide], 51, ".png", 0, cachedImages2[eventData[actionIndex + actionCount + 1] - 10]);

              if (pendingCount < 10) {
                // Only the first 10 ids are recorded; later images still load but are not listed.
                pendingIds[pendingCount] = eventData[actionIndex + actionCount + 2 + activeSide];
                pendingCount++;
              }

              actionCount += 4;
              drawPos += 4;
              break;

            case 5: // 05キャラ出現

              // The two fighters take opposite slots: fightLeft follows the other side and posXB
              // follows this side.
              fightLeft = 120 - ((1 - activeSide) * 28);
              fightTop = getPanelY();

              posXB = 120 - (activeSide * 28);
              posYB = fightTop;

              effectType = attackFlag ? 2 : 0;

              sprY = countersB[cursorY2];

              actionReady = true;

              actionCount++;
              break;

            case 7: // 07攻撃画面キャラ移動

              posXB += readSignedByte(2) * 160 / 100;
              posYB += eventData[actionIndex + actionCount + 3] * 160 / 100;

              actionCount += 4;
              break;

            case 6: // 06攻撃画面キャラ移動

              fightLeft += readSignedByte(2) * 160 / 100;
              fightTop +=eventData[actionIndex + actionCount + 3] * 160 / 100;

              actionCount += 4;
              break;

            case 8: // 08

              sprY += readSignedByte(1);

              actionCount += 3;
              break;
            case 9: // 09

              sprY += readSignedByte(1);

              actionCount += 3;
              break;

            case 10: // 0a

              actionCount += 2;
              break;

            case 11: // 0b
              actionCount += 4;
              break;

            case 12: // 0c反転

              cursorY2 = 1 - cursorY2;

              fightLeft = (activeSide == 0) ? menuX - 28 : menuX + menuWidth;
              fightTop = getPanelY();

              posXB = 120 - (activeSide * (28));
              posYB = fightTop;

              sprY = countersB[cursorY2];

              effectType = 4;

              actionCount++;
              break;

            case 17: // 11

              actionCount++;
              break;

            case 14: // 0e
            case 15: // 0f

            case 16: // 10

              actionCount++;
              break;

            case 24: // 18繰り返し

              drawing = false;

              repeatCount++;
              // The frame plays as many times as the count byte says: 3 plays it three times, and
              // 0 or 1 plays it once. repeatCount is reset for the next 24.
              if (repeatCount < eventData[actionIndex + actionCount + 1]) {
                actionCount = drawPos;
              } else {
                repeatCount = 0;
                actionCount += 2;
              }
              break;

            case 22: // 16

              effectActive = false;

              if (confirmPending) {
                attackCount = 1;
                confirmPending = false;
              } else {
                // Outside a confirm, actionReady decides whether opcode 2 starts the counter
                // script. When configBytes[2] is 0, an out-of-reach defender gets effect 8.
                actionReady = canReach(cursorY2);

                if ((configBytes[2] == 0) && (!actionReady)) {
                  effectType = 8;
                }
              }

              actionCount++;
              drawPos++;
              break;

            case 21: // 15ダメージ
              // Damage is skipped when either flag is set for the defending side, but resolveTurn
              // still runs.
              if (!flagsB2[1 - activeSide]) {
                if (!flagsA[1 - activeSide]) {

                  cursorBoxX = posXB - 2;
                  cursorBoxY = posYB - 15;
                  effectActive = true;
                  barX = enemyStats[5];

                  enemyStats[5] -= computeDamage(attackerStats, enemyStats, activeSide);

                  barWidth = enemyStats[5];

                  if (barWidth < 0) {
                    barWidth = 0;
                  }

                  // The total adds the clamped loss, so overkill is not counted. A 300 HP target
                  // hit for 500 adds 300 and shows an empty bar, while enemyStats[5] itself holds
                  // -200.
                  damageTotals[0 + activeSide] += (barX - barWidth);

                  if (configBytes[2] == 0) {

                    // Effect 4 is chosen when the target survives having lost no more than 2000
                    // and no more than half its HP. For example, 5000 to 3000 gives 4, and 5000 to
                    // 2400 gives 6.
                    if ((barWidth > 0) && (((barX - 2000) <= barWidth)
                      && ((barX / 2) <= barWidth))) {

                      effectType = 4;
                    } else {
                      effectType = 6;
                    }
                  }
                }
              }

              resolveTurn();

              actionCount ++;
              drawPos ++;
              break;

            case 20: // 14座標

              imageX[eventData[actionIndex + actionCount + 1]] = activeSide == 0 ? (menuX - 20) : (menuX + menuWidth);

              actionCount += 3;
              drawPos += 3;
              break;

            case 18: // 12座標にエフェクト

              // Byte 3 chooses the anchor: 0 means the fighter at fightLeft, and any other value
              // means the one at posXB.
              if (eventData[actionIndex + actionCount + 3] == 0) {
                imageX[eventData[actionIndex + actionCount + 1]] = fightLeft + 20 + readSignedByte(4);
                imageY[eventData[actionIndex + actionCount + 1]] = fightTop + eventData[actionIndex + actionCount + 5];
              } else {
                imageX[eventData[actionIndex + actionCount + 1]] = posXB + 20 + readSignedByte(4);
                imageY[eventData[actionIndex + actionCount + 1]] = posYB + eventData[actionIndex + actionCount + 5];
              }

              actionCount += 6;
              drawPos += 6;
              break;

            case 4: // 04

              drawing = false;

              actionCount++;
              break;

          }
        }

        if (attackCount == 1) {
          dialogIndex++;
          if (dialogIndex > 2) {
            attackFlag = false;
            setPhase(12);
            dialogIndex = 0;
          }
        }
        break;
    }

  }
}



/**
 * リソース処理
 */
private final void loadResources() {
if (_DD6 != _B_B._BB[6]) {
return;
}
  try {

    resourceStream = getClass().getResourceAsStream("/ub.scr");

    resourceStream.read(readBuffer, 0, 1024); // 先頭1024バイトまで読み込む

    // The header starts with a big-endian word giving where the data begins, followed by seven
    // big-endian section offsets. For example, bytes 0x01 0x00 give dataStart 256.
    int dataStart = (readBuffer[0] & 0xff) << 8 | (readBuffer[1] & 0xff);

    for (int i = 0; i < 7; i++) { // sectionは 7
      // Section offsets are stored relative to dataStart, so costs[i] indexes eventData directly.
      // costs[6] is the length of the common block. For example, a raw 0x0140 with dataStart 256
      // gives 64.
      costs[i] = ((readBuffer[(i + 1) << 1] & 0xff) << 8 | (readBuffer[((i + 1) << 1) + 1] & 0xff)) - dataStart;
    }

    copyBytes(readBuffer, dataStart, eventData, 0, costs[6]);

    resourceStream.close();
    resourceStream = null;

  } catch (Exception e) {
  }
}


/**
 * リソース処理2(データを部分読み込み)
 */
private final void loadChunk(int number) {
if (_DD4 != _B_B._BB[4]) {
return;
}

  number += 7;

  try {

    resourceStream = getClass().getResourceAsStream("/ub.scr");

    resourceStream.read(readBuffer, 0, 7224);

    // Header entry k sits at bytes 2k and 2k+1, big-endian. Adding 7 skips the dataStart word and
    // the first six section entries, so chunk 0 spans entries 7 to 8 (bytes 14 to 17). These
    // offsets index readBuffer directly and are not reduced by dataStart, so dataEnd must stay
    // within the 7224 bytes read.
    int dataStart = (readBuffer[number << 1] & 0xff) << 8 | (readBuffer[(number << 1) + 1] & 0xff);
    int dataEnd = (readBuffer[(number + 1) << 1] & 0xff) << 8 | (readBuffer[((number + 1) << 1) + 1] & 0xff);
    // Chunks are copied in right after the common block at costs[6], so each call overwrites the
    // chunk loaded before it.
    copyBytes(readBuffer, dataStart, eventData, costs[6], (dataEnd - dataStart));

    resourceStream.close();
    resourceStream = null;

  } catch (Exception e) {
  }
}

/**
 * 現在位置からのオフセットのデータを読む（activeSideが0以外なら符号反転）
 */
private final int readSignedByte(int offset) {

if (_DD5 != _B_B._BB[5]) {
return 0;
}

  // Side 1 fights from the mirrored slot, so its horizontal script offsets are negated; a stored
  // 10 reads as -10.
  if (activeSide == 0) {
    return eventData[actionIndex + actionCount + offset];
  } else {
    return eventData[actionIndex + actionCount + offset] * -1;
  }
}

private final void advanceTurn() {

if (_DD2 != _B_B._BB[2]) {
return;
}


  // With no own units left, the game shows message 17 and goes to phase 14 before any facing is
  // reset.
  if (countAlive(0) <= 0) {

System.out.println("*****************GR_REMAIN_DAYS_1*************");

    showMessage(17);
    setPhase(14);
    return;
  }

  if (turnSide == 0) {
    ownUnits[baseIndex][13] = 11;
    selectNextUnit2();
    centerView();
    setPhase(0);
  } else {
    enemyUnits[attackerUnit][13] = 11;
    planTurn();
  }

  setMenuAction(turnSide == 0 ? 2 : 8);
}

private final void drawImageRow(Graphics g, int count, int x, int y, boolean centered) {
if (_DD1 != _B_B._BB[1]) {
return;
}

  int x1 = x;
  if (centered) {
    // Icons are 9 px apart, and centring shifts the row left by half its width. For example, 5
    // icons at x 120 start at 98.
    x1 = x - (count * 9) / 2;
  }
  for (int i = 0; i < count; i++) {
    g.drawImage(iconImages[15], x1 + i * 9, y, Graphics.TOP | Graphics.LEFT);
  }
}

public void paint(Graphics g) {
if (_DD7 != _B_B._BB[7]) {
return;
}
  paintCount ++;

  g.setFont(font);

  drawByState(g);

  g.setColor(255, 255, 255);
}

/**
 * 現在の状態に応じて描画を行う
 */
private final void drawByState(Graphics g) {
if (_DD4 != _B_B._BB[4]) {
return;
}

  switch (state) {
    case 0:
      drawSplash(g);
      break;
    case 5:
      drawTitlePanel(g);
      break;
    case 17:
      drawStatusPanel(g);
      break;
    case 8:

      paintDialog(g);
      break;

    case 13:
      paintMainMenu(g);
      break;
    case 15:
      drawDialogPanel(g);
      break;
    case 16:
      drawEventScreen(g);
      break;

    case 12:
      paintScreen(g);
      break;

    case 14:
      drawTextLines(g);
      break;

    case 18:
      drawCredits(g);
      break;

    case 4:

      drawHelpText(g);

      break;

    case 2:
      drawTitleScreen(g);
      break;

    case 6:
      paintHelpPage(g);
      break;

    case 7:
      paintSettingsPanel(g);
      break;

    case 1:
fillBackground(g,0);
      drawFramedPanel(g, 67, 147, 106, 34, 4802901);

      g.setColor(16767744);

      g.drawString(labels[63], 120, 153 - scrollOffset, Graphics.HCENTER | Graphics.TOP);


      break;

    case 3:
      drawMenuList2(g);

      break;

  }

  // Corner images are drawn last for every state; states without a case above draw only these.
  drawCornerImages(g);
}

private void requestRedraw() {
if (_DD2 != _B_B._BB[2]) {
return;
}


  if (soundOn) {
    repaintRegion(0, 0, 240, 320);
    return;
  }

  // Checks run in order: soundOn, then a pending full redraw (cleared here), then bossAlive's
  // clip. The fade strip (y 140 to 180) does not return, so the state switch still runs after it.
  if ((needsRedraw) || (failedFlag)) {
    repaintRegion(0, 0, 240, 320);

    needsRedraw = false;
    return;
  }

  if (bossAlive) {
    repaintRegion(clipX, clipY, clipW, clipH);
    return;
  }

  if (fadeActive) {
    repaintRegion(0, 140, 240, 40);
  }

  switch (state) {
    case 2:
    case 0:
    case 13:

    case 3:
    case 5:
    case 4:
    case 9:
    case 8:
    case 14:
    case 16:
      repaintRegion(0, 0, 240, 320);
      break;

    case 12:

      switch (subState) {
        case 1:
          repaintRegion(toScreenX(cursorX) - 18, toScreenY(cursorY) - 18, 64, 74);
          break;
        case 6:
          repaintRegion(menuX, menuY, menuWidth, menuHeight);
          break;
        case 3:
          repaintRegion(0, 0, 240, 320);
          break;
        case 8:
          repaintRegion(menuX, menuY, menuWidth, menuHeight);
          break;
        case 5:
          repaintRegion(boxX, boxY, panelWidth, panelHeight);
          break;

        case 0:
          // frameCounter 3 asks for a single repaint of the 64×74 area around the cursor, and
          // setting it to 4 marks that repaint as done.
          if (frameCounter == 3) {
            frameCounter = 4;
            repaintRegion(toScreenX(cursorX3) - 18, toScreenY(cursorY4) - 18, 64, 74);
          } else {
            repaintRegion(0, 0, 240, 320);
          }
          break;

        case 7:
          if (frameCounter == 3) {
            frameCounter = 4;
            repaintRegion(toScreenX(targetX) - 18, toScreenY(targetY) - 18, 64, 74);
          } else {
            repaintRegion(0, 0, 240, 320);
          }
          break;

        default:
          repaintRegion(0, 0, 240, 320);
      }
      break;

  }

}

private void repaintRegion(int x, int y, int w, int h) {
if (_DD6 != _B_B._BB[6]) {
return;
}

  repaint(x, y, w, h);
  // serviceRepaints blocks until the pending paint has finished.
  serviceRepaints();
}



}
