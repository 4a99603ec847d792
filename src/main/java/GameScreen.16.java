import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameScreen extends GameCanvas implements Runnable
{

  public boolean running;
  public Image[] commandImages;
  public Image[] iconImages;
  public byte stateCode;

  private static boolean needsRedraw;
  protected static int[][] occupancy;
  private static int[][] ownUnits;
  private static int[][] enemyUnits;
  private static int[] damageTotals;
  private static byte[][] chunkData;
  protected static byte[] flagsB;
  private static boolean[] flagsA;
  private static int ownCount; // 自軍の数
  private static int enemyCount; // 敵軍の数
  private static int blockCount; // ブロック数
  private static int goldAmount; // 資金

  public static int scrollOffset;

  protected static final int LINE_GAP = 15;
  protected static final int COLS = 23;

  protected final static int MAX_LEVEL = 77;
  protected final static int MAX_PARTY = 5;
  protected final static int MAX_ROW = 84;

  public static boolean dialogOpen;
  private static int listStart;
  private static int listEnd;
  protected static int turnCounter;
  public static final int CANCEL_STATE = -7;
  public static final int KEY_SOFT_LEFT2 = -6;
  private static int[] cooldownTimers;
  protected static final int COLUMN_COUNT = 6;
  protected final static int KEY_THIRTEEN = 13;
  protected final static int ACTION_WAIT = 1;
  protected final static int ACTION_MOVE = 2;
  protected final static int ACTION_ATTACK_FLAG = 2;
  protected final static int GRID_SIZE = 16;
  private static byte chapter2;
  protected static int[][] armyStats;
  private static byte[][] challengerStats;
  private static byte[][] challengerMoves;
  private static byte[] chunkData1;
  private static byte difficulty;
  private static byte trailerB;
  private static int paletteSelect;
  private static int bufPos; // 保存・復帰用バッファ位置
  protected static byte[] flagsA2;
  private static int baseLine;

  private static int lineHeight; // テキストの行高さ

  protected static String[] labels;

  protected final static int MODE_ONE = 1;
  public static boolean soundOn;
  public static int volumeLevel;
  private static String[] unitNames;
  private static Image[] imageCache;
  protected static byte[] configBytes;
  private static byte[] readBuffer;

  private static RecordStore recordStore;

  // Checksums.expectedKeys と一致しない場合、各メソッドは何もしない
  public static int guardKey0 = 0xf731;
  public static int guardKey1 = 0x9b89;
  public static int guardKey2 = 0x2cf3;
  public static int guardKey3 = 0xb89c;
  public static int guardKey4 = 0xc8ae;
  public static int guardKey5 = 0x5097;
  public static int guardKey6 = 0x42ba;
  public static int guardKey7 = 0x3857;

  /**
   * タブ切替式のステータス画面を描画する
   */
  private final void drawStatusPanel(Graphics g) 
  {
    if (guardKey4 != Checksums.expectedKeys[4]) return;

    int offset = 60;

    int subY = 104;

    // Integer division truncates. For example, with totals {10, 5, 3, 2} the result is 15 - 5 + 3
    // + 2000 = 2013, and 7*15/10 gives 10.
    int damagePercent = (damageTotals[0] * 15/10) - damageTotals[1] + damageTotals[2] + damageTotals[3] * 1000;
    final int SUB_W = 160, SUB_H = 172;

    fillBackground(g, 0);

    // Window Frame for Sub Status
    drawFramedPanel(g, offset-20, subY-30, SUB_W, SUB_H, 0x494955);

    g.setColor(0xFFDB00);
    // paletteSelect picks the tab, and its title is labels[47 + paletteSelect]. Only values 0..2
    // draw a body.
    g.drawString(labels[47+paletteSelect], 123, subY-18-scrollOffset, Graphics.TOP|Graphics.HCENTER);
    g.setColor(0x000000);
    g.drawLine(offset+6, subY+7, offset+117, subY+7);
    g.setColor(0x6D6D55);
    g.drawLine(offset+6, subY+8, offset+117, subY+8);

    switch(paletteSelect) 
    {
      // ---------------------------------------------------------------------
      // Tab 0
      // ---------------------------------------------------------------------
      case 0:

      int ix = offset;

      g.setColor(0x000000);
      g.fillRect(ix+76, subY+20, 60, 18);
      g.setColor(0xFFFFFF);
      g.drawString(labels[50+0], ix-9, subY+18-scrollOffset, Graphics.LEFT|Graphics.TOP);
      g.drawString(Integer.toString(damageTotals[0]), ix+134, subY+18-scrollOffset, Graphics.RIGHT|Graphics.TOP);

      g.setColor(0x000000);
      g.fillRect(ix+76, subY+20+22, 60, 18);
      g.setColor(0xFFFFFF);
      g.drawString(labels[50+1], ix-9, subY+18+22-scrollOffset, Graphics.LEFT|Graphics.TOP);
      g.drawString(Integer.toString(damageTotals[1]), ix+134, subY+18+22-scrollOffset, Graphics.RIGHT|Graphics.TOP);

      g.setColor(0x000000);
      g.fillRect(ix+76, subY+20+22*2, 60, 18);
      g.setColor(0xFFFFFF);
      g.drawString(labels[50+2], ix-9, subY+18+22*2-scrollOffset, Graphics.LEFT|Graphics.TOP);
      g.drawString(Integer.toString(damageTotals[2]), ix+134, subY+18+22*2-scrollOffset, Graphics.RIGHT|Graphics.TOP);

      g.setColor(0x000000);
      g.fillRect(ix+76, subY+20+22*3, 60, 18);
      g.setColor(0xFFFFFF);
      g.drawString(labels[50+3], ix-9, subY+18+22*3-scrollOffset, Graphics.LEFT|Graphics.TOP);
      g.drawString(Integer.toString(damageTotals[3]), ix+134, subY+18+22*3-scrollOffset, Graphics.RIGHT|Graphics.TOP);
      
      // 合計値
      g.setColor(0x000000);
      g.fillRect(ix+5,subY+110,113,23);
      g.setColor(0xFFDB00);
      g.drawString(labels[57], ix+7, subY+111-scrollOffset, Graphics.LEFT|Graphics.TOP);
      g.drawString(Integer.toString(damagePercent), ix+117, subY+111-scrollOffset, Graphics.RIGHT|Graphics.TOP);

        break;
      // ---------------------------------------------------------------------
      // Tab 1
      // ---------------------------------------------------------------------
      case 1:
        for(int i=0; i<5; i++){
          // A negative first entry marks an empty slot, which is skipped.
          if(challengerStats[i][0] < 0) continue;

          // Two-character names are drawn at a different x than longer ones.
          if(unitNames[challengerMoves[i][0]].length() == 2) {
            drawLabel(g, ownUnits[challengerStats[i][0]][0], offset+20, subY+24+i*24-scrollOffset, Graphics.TOP|Graphics.HCENTER, 0xFFFFFF);
          } else {
            drawLabel(g, ownUnits[challengerStats[i][0]][0], offset+15, subY+24+i*24-scrollOffset, Graphics.TOP|Graphics.HCENTER, 0xFFFFFF);
          }
          
          // The icon strip is cut into 13x13 cells, and column 2 picks the row: value 3 starts at
          // y = 39.
          drawImageClipped(g, offset+49, subY+24+i*26, iconImages[12], 0, ownUnits[challengerStats[i][0]][2]*13, 13,13);
          
          g.setColor(0x000000);
          g.fillRect(offset+64, subY+25+i*24, 66, 22);
          g.setColor(0xFFFFFF);
          g.drawString(labels[75], offset+69, subY+24+i*24-scrollOffset, Graphics.LEFT|Graphics.TOP);
          g.drawString(Integer.toString(challengerStats[i][1]), offset+109, subY+24+i*24-scrollOffset, Graphics.LEFT|Graphics.TOP);
        }
      break;
      // ---------------------------------------------------------------------
      // Tab 2: 一覧 (2件ずつ表示)
      // ---------------------------------------------------------------------
      case 2:
        // At most two entries are shown, starting at listStart, and the loop stops at listEnd even
        // if fewer remain.
        for(int i=0, j=listStart; i<2; i++,j++){
          if(j >= listEnd) break;
          // Window Frame
          g.setColor(0x000000);
          g.fillRect(offset-5, subY+28+i*53, 124, 47);
          if(unitNames[challengerMoves[j][0]].length() == 2) {
            drawLabel(g, challengerMoves[j][0], offset+40, subY+31+i*53-scrollOffset, Graphics.RIGHT|Graphics.TOP, 0xFFFFFF);
          } else {
            drawLabel(g, challengerMoves[j][0], offset+58, subY+31+i*53-scrollOffset, Graphics.RIGHT|Graphics.TOP, 0xFFFFFF);
          }
          g.setColor(0xFFFFFF);
          g.drawString(labels[74], offset+60, subY+31+i*53-scrollOffset, Graphics.TOP|Graphics.LEFT);
          // Zero draws in red and any other value in blue.
          g.setColor(challengerMoves[j][1] == 0 ?0xFF0000:0x0000FF);
          g.drawString(labels[72+challengerMoves[j][1]], offset+59, subY+38+i*53+lineHeight-scrollOffset, Graphics.RIGHT|Graphics.TOP);
          // The label base is 84 when column 1 is zero and 102 otherwise, plus column 2.
          int tmp = (challengerMoves[j][1] == 0 ?84:102) + challengerMoves[j][2];
          g.drawString(labels[tmp], offset+67, subY+38+i*53+lineHeight-scrollOffset, Graphics.LEFT|Graphics.TOP);
        }
        break;
        
    }
  }

  /**
   * メニュー画面用の画像を準備し、メニュー状態を初期化する
   */
  private final void initMenuScreen() {
    if (guardKey4 != Checksums.expectedKeys[4]) return;
    imageCache[1] = mirrorImage(imageCache[1]);
    imageCache[7] = loadImage("menu",0,0,".png",0,imageCache[7]);

    stopMidi();
    soundOn = true;
    
    needsRedraw = true;

    // Resets the menu cursor to the first row.
    volumeLevel = 0; // 初期値
  }

  // メニュー（またはダイアログ表示中はその内容）を描画
  private final void drawMenu2(Graphics g) 
  {
    if (guardKey1 != Checksums.expectedKeys[1]) return;
    if (dialogOpen) {
      // In a dialog, volumeLevel picks the page, and only 1..3 draw anything.
      switch(volumeLevel) {
        case 1:
          drawBriefing(g);
          break;
        case 2:
          paintSettingsPanel(g);
          // With anchor 0 (top-left), the image is placed at the bottom-right of a 240x320 screen
          // by subtracting its own size.
          g.drawImage(commandImages[1], 240-commandImages[1].getWidth(), 320-commandImages[1].getHeight(), 0);
          break;
        case 3:
          paintHelpPage(g);
          g.drawImage(commandImages[1], 240-commandImages[1].getWidth(), 320-commandImages[1].getHeight(), 0);
          break;
      }
    } 
    else 
    {
      drawFramedPanel(g, 74, 115, 92, 122, 0x494955);
      g.setColor(0xFFFFFF);
      for(int i = 0; i < 5; i++) 
      {
        // Outside a dialog, volumeLevel is the cursor over the five menu rows, 0..4.
        g.setColor(volumeLevel == i ? 0xFFFFFF : 0x926D00);
        g.drawString(labels[37+i], 120, 115+i*(lineHeight+6)+9-scrollOffset, Graphics.TOP|Graphics.HCENTER);
      }
    }
  }

  // ===========================================================================
  // 記録読み込み＆保存
  // ===========================================================================

  private final boolean hasSaveRecords() {
    if (guardKey3 != Checksums.expectedKeys[3]) return false;
    try {
      // If opening fails, recordStore keeps whatever value it had before.
      recordStore = RecordStore.openRecordStore("samkukgi2", true);
      // When fewer than 2 records exist, the store stays open and false is returned. loadGame then
      // writes its default records into that same open store.
      if (recordStore.getNumRecords() < 2) return false;
      return true;
    } catch (RecordStoreNotFoundException e) { return false; }
    catch (Exception e) { return false; }
  }

  // セーブデータを読み込む。無ければ初期データを作成して保存する
  private final void loadGame() 
  {
    
    if (guardKey1 != Checksums.expectedKeys[1]) return;
    if (hasSaveRecords()) {
      readRecord(recordStore, 1, configBytes);
      readRecord(recordStore, 2, readBuffer);
      
      unpackGameState();
    } 
    else 
    {
      
      // configBytes[2] becomes 1 only when the clock has moved more than 150 ms between the two
      // reads. Otherwise it is 0.
      long startTime = System.currentTimeMillis(); // 現在時刻を取得

      configBytes[0] = 0;
      configBytes[1] = 0;
      configBytes[2] = (startTime < System.currentTimeMillis()-150) ? (byte)1 : 0;
      configBytes[3] = 1;
      configBytes[4] = 1;
      configBytes[5] = 0;
      configBytes[6] = 0;
      configBytes[7] = 0;
      // In a newly created store these are the first two records added, so they get ids 1 and 2.
      // loadGame and setInBattle rely on those ids.
      addRecord(recordStore, configBytes, 8);

      packGameState();
      addRecord(recordStore, readBuffer, bufPos);
    }

    closeStore();
  }

  private final void setInBattle(boolean disposeAfter) 
  {
    if (guardKey6 != Checksums.expectedKeys[6]) return;
    // With fewer than 2 records nothing is written and closeStore is never called.
    if (hasSaveRecords()) {

      configBytes[4] = chapter2;
      setRecord(recordStore, 1, configBytes, 8);

      // The packed state record is rewritten only when disposeAfter is set. Record 1 is always
      // rewritten to carry chapter2.
      if (disposeAfter) {
        packGameState();
        setRecord(recordStore, 2, readBuffer, bufPos);
      }

      closeStore();
    }
  }

  // ===========================================================================
  // RecordStore ヘルパー
  // ===========================================================================

  private final boolean addRecord(RecordStore rs, byte[] data, int len) {
    if (guardKey0 != Checksums.expectedKeys[0]) return false;
    // A null store throws inside the try and is caught. The method returns false only for a null
    // store, and a write that fails is still reported as true.
    try { rs.addRecord(data, 0, len); } catch (Exception e) {}
    if (rs == null) return false; return true;
  }

  private final boolean setRecord(RecordStore rs, int id, byte[] data, int len) {
    if (guardKey3 != Checksums.expectedKeys[3]) return false;
    try { rs.setRecord(id, data, 0, len); } catch (RecordStoreException e) {}
    if (rs == null) return false; return true;
  }

  private final void readRecord(RecordStore rs, int id, byte[] buf) {
    if (guardKey0 != Checksums.expectedKeys[0]) return;
    // getRecord copies into buf from index 0, so buf must be at least as long as the record.
    // ArrayIndexOutOfBoundsException is not a RecordStoreException and escapes this catch.
    try { rs.getRecord(id, buf, 0); } catch (RecordStoreException e) {}
  }

  private final void closeStore() {
    if (guardKey2 != Checksums.expectedKeys[2]) return;
    // The reference is not cleared after closing.
    try { if (recordStore != null) recordStore.closeRecordStore(); }
    catch (RecordStoreException e) {}
  }

  private static final int readInt(byte[] buf, int offset) {
    if (guardKey2 != Checksums.expectedKeys[2]) return 0;
    // offset counts 4-byte ints, not bytes, so offset 3 reads bytes 12..15, high byte first.
    return (buf[offset << 2] & 0xFF) << 24|
          (buf[(offset << 2) + 1] & 0xFF) << 16|
          (buf[(offset << 2) + 2] & 0xFF) << 8|
          (buf[(offset << 2) + 3] & 0xFF);
  }

  private static final void writeByte(int value) {
    if (guardKey7 != Checksums.expectedKeys[7]) return; readBuffer[bufPos++] = (byte) value;
  }

  private static final void writeInt(int value) {
    if (guardKey4 != Checksums.expectedKeys[4]) return;
    readBuffer[bufPos++] = (byte) (value >> 24 & 0xFF);
    readBuffer[bufPos++] = (byte) (value >> 16 & 0xFF);
    readBuffer[bufPos++] = (byte) (value >> 8 & 0xFF);
    readBuffer[bufPos++] = (byte) (value >> 0 & 0xFF);
  }

  private static final int readBufInt() {
    if (guardKey2 != Checksums.expectedKeys[2]) return 0;
    // This is a big-endian read that advances bufPos by 4. It throws
    // ArrayIndexOutOfBoundsException when fewer than 4 bytes remain.
    int result = (readBuffer[bufPos] & 0xFF) << 24|(readBuffer[bufPos+1] & 0xFF) << 16|(readBuffer[bufPos+2] & 0xFF) << 8|(readBuffer[bufPos+3] & 0xFF);
    bufPos += 4;
    return result;
  }

  private static final byte readBufByte() {
    if (guardKey2 != Checksums.expectedKeys[2]) return 0; return readBuffer[bufPos++];
  }

  private static final void copyBytes(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
    if (guardKey1 != Checksums.expectedKeys[1]) return;
    // System.arraycopy copies correctly even when src and dst are the same array and the ranges
    // overlap.
    System.arraycopy(src, srcOff, dst, dstOff, len);
  }

  /**
   * ゲーム状態をバイトバッファにパック（保存用）
   */
  private final void packGameState() 
  {
    if (guardKey3 != Checksums.expectedKeys[3]) return;
    bufPos = 0;
    // writeByte keeps only the low 8 bits, and readBufByte sign-extends them. Any field stored as
    // a byte therefore survives a save and load only within -128..127.
    writeByte(chapter2);
    writeByte(goldAmount);
    writeByte(ownCount);
    writeByte(enemyCount);
    writeByte(blockCount);

    for (int i = 0; i < MAX_PARTY; i++) for (int j = 0; j < COLS; j++) {
      if (j == 5 || j == 22) {
        writeInt(ownUnits[i][j]);
      } else {
        writeByte(ownUnits[i][j]);
      }
    }
    for (int i = 0; i < 18; i++) for (int j = 0; j < COLS; j++) {
      if (j == 5 || j == 22) {
        writeInt(enemyUnits[i][j]);
      } else {
        writeByte(enemyUnits[i][j]);
      }
    }

    for (int i = 0; i < 10; i++) {
      for (int j = 3; j < 5; j++) writeByte(armyStats[i][j]);
      writeInt(armyStats[i][5]);
    }
    for (int i = 0; i < 8; i++) for (int j = 0; j < 5; j++) writeByte(chunkData[i][j]);
    for (int i = 0; i < 4; i++) writeInt(damageTotals[i]);
    for (int i = 0; i < 2; i++) writeByte(cooldownTimers[i]);
    for (int i = 0; i < 10; i++) {
      writeByte(flagsA2[i]);
      writeByte(flagsB[i]);
    }
    for (int i = 0; i < 2; i++) writeByte(flagsA[i] ? 1 : 0);
    // 各チャンク: 先頭1バイト + 続く4バイトの長さで次の位置へ進む
    for (int i = 0, j = 0; j < 32; j++) 
    {
      writeByte(chunkData1[i]);
      int len = (chunkData1[i+1] & 0xFF) << 24|(chunkData1[i+2] & 0xFF) << 16|(chunkData1[i+3] & 0xFF) << 8|chunkData1[i+4] & 0xFF;
      if (len > 2048) len = 0;
      if (len == 0) { for (int n = j+1; n < 32; n++) { i++; writeByte(chunkData1[i]); } break; }
      i += len;
    }
    writeByte(difficulty);
    writeByte(trailerB);

  }

  /**
   * バイトバッファからゲーム状態を復元（読込用）
   */
  private final void unpackGameState() {
    if (guardKey5 != Checksums.expectedKeys[5]) return; bufPos = 0;
    chapter2 = readBufByte();
    goldAmount = readBufByte();
    ownCount = readBufByte();
    enemyCount = readBufByte();
    blockCount = readBufByte();

    for (int i = 0; i < MAX_PARTY; i++) 
    {
      for (int j = 0; j < COLS; j++) {
        if (j == 5 || j == 22) {
          ownUnits[i][j] = readBufInt();
        } else {
          ownUnits[i][j] = readBufByte();
        }
      }
      // occupancy更新
      if (i < ownCount && ownUnits[i][5] > 0) {
        occupancy[ownUnits[i][4]][ownUnits[i][3]] = i;
      }
    }
    for (int i = 0; i < 18; i++) 
    {
      for (int j = 0; j < COLS; j++) {
        if (j == 5 || j == 22) {
          enemyUnits[i][j] = readBufInt();
        } else {
          enemyUnits[i][j] = readBufByte();
        }
      }
      // occupancy更新
      if (i < enemyCount && enemyUnits[i][5] > 0) {
        occupancy[enemyUnits[i][4]][enemyUnits[i][3]] = MAX_PARTY + i;
      }
    }

    for (int i = 0; i < 10; i++) {
      for (int j = 3; j < 5; j++) armyStats[i][j] = readBufByte();
      armyStats[i][5] = readBufInt();
    }
    for (int i = 0; i < 8; i++) for (int j = 0; j < 5; j++) chunkData[i][j] = readBufByte();
    for (int i = 0; i < 4; i++) damageTotals[i] = readBufInt();
    for (int i = 0; i < 2; i++) cooldownTimers[i] = readBufByte();
    for (int i = 0; i < 10; i++) {
      flagsA2[i] = readBufByte();
      flagsB[i] = readBufByte();
    }
    for (int i = 0; i < 2; i++) 
    {
      byte flag = readBufByte();
      flagsA[i] = (flag == 1);
    }
    // Only the first byte of each chunk is read from the buffer. The length bytes at i+1..i+4 come
    // from what chunkData1 already holds, so the restore is correct only if those bytes match what
    // they were at save time.
    for (int i = 0, j = 0; j < 32; j++) 
    {
      chunkData1[i] = readBufByte();
      int len = (chunkData1[i+1] & 0xFF) << 24|(chunkData1[i+2] & 0xFF) << 16|(chunkData1[i+3] & 0xFF) << 8|chunkData1[i+4] & 0xFF;
      if (len > 2048) len = 0;
      if (len == 0) { for (int n = j+1; n < 32; n++) { i++; chunkData1[i] = readBufByte(); } break; }
      i += len;
    }
    difficulty = readBufByte();
    trailerB = readBufByte();
  }

}
