import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {

	protected static final int KEY_CODE_C = 16;
	
	protected static final int KEY_CODE_GOTO = 24;
	
	protected static String[] labels;	
	
	public int chapter = 2;
	public byte firstScenario = 1;
	public byte lastScenario = 1;
	public boolean canContinue = false; 
	
	public int pageIndex = 0;
     
    public static final int KEY_RIGHT = -4;
	 
	public boolean busy = false;
	
	public Image[] cmdImages;
    public String[] endingLines = null;	  
    
    public byte bannerOffset;	  
	
	private int cursorRow;
	private int auxIndex;
	private int cursorCol;
	public boolean commanderDead;
	
	private static int		lineHeight;
	
	protected static final int ACTION_ATTACK_FLAG = 2;
	
	private static int		state;
	private static int		subState;
	
    private static InputStream			resourceStream;

	public static int		scrollOffset;
	
	protected static final int stateMenu = 21;
	
	protected static final int COLS = 23;
	
	protected static final int MAX_ROW = 84;
	protected static final int MAX_COL = 85;
	
	protected static final int CODE_MAIN = 87;
	
	protected static final int CODE_LIMIT = 91;
	
	private static long		currentTick;
	
	private static int		actionCount;
	private static int		cursorCol2;
	private static int		actionIndex;
	private static byte[][] unitStats;
	private static byte[][] lookupTable;
	private static byte[][] tileTypes;
	private static int[]	costs;
	
	private static boolean 	hasBonus;		
	private static boolean	attackFlag;
	
	int paintCount = 0;
	
    protected static int menuState;
	
	protected static final int ACTION_MOVE = 2;

	private static boolean	isPlayingBgm;
	
	private static int lastMode;

	private static byte difficulty;
	
	protected static byte[]		configBytes;
	
	private static int sceneX;
	private static int animTick;
	
	private static int mapWidth2;
	private static int mapHeight2;
	protected static byte[][] mapOverlay;
	private static int cursorX3;
	private static int cursorY4;
	private static int cursorX;
	private static int cursorY;
	private static boolean needsRedraw;
	protected static final int INDEX_SECOND = 3;
	private static int[][] ownUnits;
	private static int[][] enemyUnits;
	private static int activeUnit2;
	protected static byte[] flagsA2;
	protected static byte[] flagsB;
	private static int ownCount;
	private static int baseLine;
	private static int commanderId;
	private static int fireDamage;
	
	private static int enemyCount;
	private static boolean endTurn;
	protected static int[][] occupancy;
	private static int turnSide;
	private static int goldAmount;
	
	private static int dialogIndex;
	
	private static int[] cooldownTimers;
	private static int costSlot;
	private static int confirmIndex;
	private static int attackCount;
	private static int activeSide;
	private static int baseIndex;
	
	private static int attackerUnit;
	protected static int[] attackerStats;
	protected static int[] enemyStats;
	private static int counter;
	
	private static int difficulty2;
	private static byte chapter2;
	private static byte actionType;
	private static int[] headerOffsets;
	
	private static byte[] bufferA;
	private static byte[] actionData;
	private static byte[] bufferC;
	private static byte[][] chunkData;
	private static String[] briefings;
	
	private static int chunkIndex;
	private static int chunkSize;
	
	private static int actionIndex2;
	
	private static boolean ready;
	private static boolean failed;
	private static boolean finished;
	
	private static int cursorPixelX;
	private static int cursorPixelY;
	
	private static byte[]   readBuffer;
	
	private static byte[][] moveList;
	
	private static byte[][] challengeData;
	private static int listEnd;
    
	public static boolean soundOn;
	
	  public static int guardKey0 = 63281;
	  public static int guardKey1 = 39817;
	  public static int guardKey2 = 11507;
	  public static int guardKey3 = 47260;
	  public static int guardKey5 = 20631;
	  public static int guardKey6 = 17082;
	  public static int guardKey7 = 14423;
	  
	private void drawBriefing(Graphics graphics)
	  {
	    if (this.guardKey2 != Checksums.values[2]) {
	      return;
	    }
	    // Vertically centres the panel on a 320-pixel height. Example: lineHeight 16 gives (320 -
	    // 144) / 2 + 1 = 89.
	    int i = (320 - lineHeight * 9 >> 1) + 1;
	    drawFramedPanel(graphics, 56, i, 134, lineHeight * 11, 0);

	    i += 5;

	    graphics.setColor(16767744);
	    // Anchor 17 is HCENTER | TOP, so x = 120 is the text centre.
	    graphics.drawString(labels[42], 120, i - scrollOffset, 17);
	    graphics.drawLine(80, i + lineHeight + 6, 160, i + lineHeight + 6);

	    // 16777215 is white.
	    graphics.setColor(16777215);
	    i += lineHeight + 10;

	    graphics.drawString(briefings[0], 120, i - scrollOffset, 17);
	    i += lineHeight + 12;

	    graphics.drawString(briefings[1], 120, i - scrollOffset, 17);
	    i += lineHeight + 4;

	    graphics.setColor(16767744);
	    graphics.drawString(labels[62], 120, i - scrollOffset, 17);
	    graphics.drawLine(80, i + lineHeight + 6, 160, i + lineHeight + 6);

	    graphics.setColor(16777215);
	    i += lineHeight + 10;

	    graphics.drawString(briefings[2], 120, i - scrollOffset, 17);
	    i += lineHeight + 12;

	    graphics.drawString(briefings[3], 120, i - scrollOffset, 17);

	    graphics.drawImage(this.cmdImages[2], 106, i + 21, 20);
	  }
	  
	private final void loadScenario()
	  {
	    if (this.guardKey5 != Checksums.values[5]) {
	      return;
	    }
	    try {
	      GameScreen.resourceStream = getClass().getResourceAsStream(new StringBuffer().append("/scenario").append(this.chapter2).append(".mss").toString());
	      
	      // Skips 1 byte, then reads a 56-byte header holding 14 ints.
	      readChunk(1); GameScreen.resourceStream.read(GameScreen.readBuffer, 0, 56);
	      for (int i = 0; i < 14; i++) {
	        headerOffsets[i] = readInt(GameScreen.readBuffer, i);
	      }

	      
	      // 57 bytes are already consumed (1 + 56), so this skip lands exactly on
	      // headerOffsets[0].
	      readChunk(this.headerOffsets[0] - 57); GameScreen.resourceStream.read(GameScreen.bufferA, 0, this.headerOffsets[12] - this.headerOffsets[11]);

	      
	      // 17 fixed setting bytes. Each group starts with a tag byte whose low 5 bits name it.
	      // Five challenge pairs fill bytes 7 to 16.
	      GameScreen.resourceStream.read(GameScreen.readBuffer, 0, 17);
	      if ((GameScreen.readBuffer[0] & 0x1F) == 18) {
	        GameScreen.baseLine = GameScreen.readBuffer[1];
	        GameScreen.fireDamage = GameScreen.readBuffer[2];
	      }
	      if ((GameScreen.readBuffer[3] & 0x1F) == 22) {
	        GameScreen.chunkIndex = GameScreen.readBuffer[4];
	        GameScreen.chunkSize = GameScreen.readBuffer[5];
	      }
	      if ((GameScreen.readBuffer[6] & 0x1F) == 23) {
	        for (int i = 0; i < 5; i++) {
	          GameScreen.challengeData[i][0] = GameScreen.readBuffer[7 + (i << 1)];
	          GameScreen.challengeData[i][1] = GameScreen.readBuffer[8 + (i << 1)];
	        }
	      }
	      // The 17 setting bytes count toward this section's length, so they are subtracted.
	      GameScreen.resourceStream.read(GameScreen.actionData, 0, this.headerOffsets[13] - this.headerOffsets[12] - 17);

	      
	      GameScreen.resourceStream.read(GameScreen.bufferC, 0, this.headerOffsets[1] - this.headerOffsets[13]);

	      GameScreen.resourceStream.close();
	      GameScreen.resourceStream = null;
	    }
	    catch (Exception localException)
	    {
	    }
	  }
	  
	  /**
	   * Skips paramInt bytes by reading them into readBuffer, so readBuffer must hold at least
	   * min(paramInt, 14336) bytes. Larger skips go in steps of up to 14336 bytes, at most 1024
	   * reads.
	   */
	  private static final void readChunk(int paramInt)
	  {
	    if (guardKey7 != Checksums.values[7]) {
	      return;
	    }
	    try {
	      if (paramInt > 14336) {
	        int i = 0;
	        for (int j = 0; j < 1024; j++) {
	          if (paramInt <= i) {
	            break;
	          }

	          int k = paramInt - i < 14336 ? paramInt - i : 14336;

	          i += GameScreen.resourceStream.read(GameScreen.readBuffer, 0, k);
	        }

	      } else {
	        GameScreen.resourceStream.read(GameScreen.readBuffer, 0, paramInt);
	      }
	    }
	    catch (Exception localException) {
	    }
	  }

	/**
	 * Strings are stored as a 2-byte big-endian length followed by that many UTF-8 bytes. Example:
	 * 00 05 plus 5 bytes, and the next string starts 7 bytes later. Any exception stops loading
	 * and leaves the remaining entries as they were.
	 */
	private final void loadTexts(String[] outputArray, int mode, int itemCount, int dataLength, int startOffset)
	  {
	    if (this.guardKey1 != Checksums.values[1]) {
	      return;
	    }
	    int i = 0;
	    try {
	      if (mode == 1) {
	        // Up to chapter 10 the number is zero-padded to two digits: chapter2 = 3 opens
	        // scenario02.kr, and chapter2 = 11 opens scenario10.kr.
	        if (this.chapter2 <= 10)
	          GameScreen.resourceStream = getClass().getResourceAsStream(new StringBuffer().append("/scenario0").append(this.chapter2 - 1).append(".kr").toString());
	        else {
	          GameScreen.resourceStream = getClass().getResourceAsStream(new StringBuffer().append("/scenario").append(this.chapter2 - 1).append(".kr").toString());
	        }
	        // -1 means read whatever the stream reports as available.
	        if (dataLength == -1) {
	          dataLength = GameScreen.resourceStream.available();
	        }
	        readChunk(startOffset); GameScreen.resourceStream.read(GameScreen.readBuffer, 0, dataLength);
	      }
	      for (int i2 = 0; i2 < itemCount; i2++)
	      {
	        int strLength = (GameScreen.readBuffer[i] & 0xFF) << 8 | GameScreen.readBuffer[(i + 1)] & 0xFF;

	        i += 2;
	        outputArray[i2] = decodeUtf8(GameScreen.readBuffer, i, strLength);

	        i += strLength;
	      }
	      GameScreen.resourceStream.close();
	      GameScreen.resourceStream = null;
	    }
	    catch (Exception localException)
	    {
	    }
	  }

	  /**
	   * Copies the bytes, then decodes them. Returns null if the guard fails or decoding throws.
	   */
	  private String decodeUtf8(byte[] data, int offset, int length)
	  {
	    if (this.guardKey6 != Checksums.values[6]) {
	      return null;
	    }
	    byte[] arrayOfByte = new byte[length];

	    System.arraycopy(data, offset, arrayOfByte, 0, length);

	    String str = null;
	    try {
	      str = new String(arrayOfByte, "UTF-8");
	    }
	    catch (Exception localException) {
	      localException.printStackTrace();
	    }
	    return str;
	  }

	  /**
	   * Unit fields 3 and 4 hold column and row. If the cell is taken, the 3x3 block around it is
	   * searched row by row from the top-left. A cell is free when occupancy is negative and
	   * mapOverlay is non-zero. The first free cell becomes both the unit's position and the
	   * cursor. If none is found, neither changes.
	   */
	  private final void moveToEmptyCell(int[] paramArrayOfInt)
	  {
	    if (this.guardKey5 != Checksums.values[5]) {
	      return;
	    }
	    int i = paramArrayOfInt[3];
	    int j = paramArrayOfInt[4];
	    if (occupancy[j][i] >= 0) {
	      // look for a free, walkable cell around the occupied one
	      for (int k = -1; k < 2; k++) {
	        int row = j + k;
	        if ((row >= 0) && (row < mapHeight2)) {
	          for (int m = -1; m < 2; m++) {
	            int col = i + m;
	            if ((col >= 0) && (col < mapWidth2) && (occupancy[row][col] < 0) && (mapOverlay[row][col] != 0)) {
	              cursorX3 = col;
	              cursorY4 = row;
	              paramArrayOfInt[3] = col;
	              paramArrayOfInt[4] = row;

	              return;
	            }
	          }
	        }
	      }
	    } else {
	      cursorX3 = paramArrayOfInt[3];
	      cursorY4 = paramArrayOfInt[4];
	    }
	  }
	  
	  /**
	   * Only the low 5 bits of the byte select the step type. Argument bytes follow at paramInt +
	   * 1 onward.
	   */
	  private final void executeScript(int paramInt) {
	    if (this.guardKey2 != Checksums.values[2]) {
	      return;
	    }
	    actionType = (byte)(actionData[paramInt] & 0x1F);

	    switch (actionType) {
	    case 10:
	      applySetting(actionData[(this.actionIndex2 + 2)]);
	      focusUnitById(actionData[(paramInt + 3)] == 0 ? actionData[(paramInt + 4)] : actionData[(paramInt + 5)]);
	      if (GameScreen.endTurn) {
	        centerView();
	      }
	      break;
	    case 11:
	      addPendingEvent(actionData[(paramInt + 1)], actionData[(paramInt + 2)], actionData[(paramInt + 3)], actionData[(paramInt + 4)]);

	      GameScreen.cursorX3 = actionData[(paramInt + 3)];
	      GameScreen.cursorY4 = actionData[(paramInt + 4)];
	      centerView();
	      GameScreen.dialogIndex = 0;
	      setMenuAction(17);
	      break;
	    case 12:
	      if (this.actionData[(paramInt + 2)] == 0)
	        GameScreen.cooldownTimers[(this.actionData[(paramInt + 1)] - 1)] += this.actionData[(paramInt + 3)];
	      else {
	        GameScreen.cooldownTimers[(this.actionData[(paramInt + 1)] - 1)] -= this.actionData[(paramInt + 3)];
	      }
	      // Message id is 19 + direction + 2 * (slot - 1). Example: slot 2 with direction 1 gives
	      // 22.
	      showMessage(19 + this.actionData[(paramInt + 2)] + (this.actionData[(paramInt + 1)] - 1 << 1));
	      break;
	    case 13:
	      GameScreen.cursorX3 = actionData[(paramInt + 3)];
	      GameScreen.cursorY4 = actionData[(paramInt + 4)];
	      centerView();
	      GameScreen.dialogIndex = 0;
	      setMenuAction(17);
	      break;
	    case 14:
	      if (actionData[(paramInt + 1)] == 1)
	      {
	        // moveToEmptyCell sets cursorX3/cursorY4, so it must run before the occupancy write
	        // below.
	        moveToEmptyCell(GameScreen.ownUnits[GameScreen.ownCount]);

	        GameScreen.occupancy[GameScreen.cursorY4][GameScreen.cursorX3] = GameScreen.ownCount;
	        GameScreen.ownCount += 1;
	      } else {
	        moveToEmptyCell(GameScreen.enemyUnits[GameScreen.enemyCount]);

	        // Enemy entries are written as 5 + index. Own entries are written as their plain
	        // index, and negative means empty.
	        GameScreen.occupancy[GameScreen.cursorY4][GameScreen.cursorX3] = (5 + GameScreen.enemyCount);
	        GameScreen.enemyCount += 1;
	      }
	      centerView();
	      GameScreen.dialogIndex = 0;
	      setMenuAction(17);
	      break;
	    case 15:
	      if (actionData[(paramInt + 1)] == 1) {
	        GameScreen.cursorX3 = ownUnits[actionData[(paramInt + 2)]][3];
	        GameScreen.cursorY4 = ownUnits[actionData[(paramInt + 2)]][4];
	      } else {
	        GameScreen.cursorX3 = enemyUnits[actionData[(paramInt + 2)]][3];
	        GameScreen.cursorY4 = enemyUnits[actionData[(paramInt + 2)]][4];
	      }
	      centerView();
	      GameScreen.dialogIndex = 0;
	      setMenuAction(17);
	      break;
	    case 16:
	      paintCount = 1;
	      difficulty = 0;
	      this.endingLines = getChapterText();

	      goldAmount = 1;
	      setInBattle(true);
	      GameScreen.dialogIndex = 0;
	      ready = true;

	      if (this.chapter2 == this.lastScenario) {
	        actionIndex2 = 1;
	        sceneX = 320;

	        animTick = 0;

	        loadTexts(briefings, 1, headerOffsets[9], headerOffsets[10], headerOffsets[8]);
	        currentTick = (System.currentTimeMillis() + 2000L);
	        changeState(16);
	        paintCount = 2;
	      }
	      else
	      {
	        showMessage(16);
	      }

	      // Advances to the next scenario while below lastScenario for chapters 1 to 4. Otherwise
	      // it wraps to firstScenario and sets canContinue.
	      if (((chapter == 1) && (this.chapter2 < this.lastScenario)) || ((chapter == 2) && (this.chapter2 < this.lastScenario)) || ((chapter == 3) && (this.chapter2 < this.lastScenario)) || ((chapter == 4) && (this.chapter2 < this.lastScenario)))
      {
	        this.chapter2 = (byte)(this.chapter2 + 1);
	      } else {
	        this.chapter2 = this.firstScenario;
	        this.canContinue = true;
	      }
	      this.busy = false;

	      break;
	    case 17:
	      GameScreen.dialogIndex = 0;
	      showMessage(17);
	      break;
	    case 20:
	      flagsA2[actionData[(paramInt + 1)]] = actionData[(paramInt + 2)];
	      flagsB[actionData[(paramInt + 1)]] = actionData[(paramInt + 3)];
	      break;
	    case 21:
	      // Byte +3 equal to 0 adds the amount at +4; any other value subtracts it.
	      int i = actionData[(paramInt + 3)] == 0 ? actionData[(paramInt + 4)] : actionData[(paramInt + 4)] * -1;

	      if (actionData[(paramInt + 1)] == 1)
	        addEnergy(GameScreen.ownUnits[actionData[(paramInt + 2)]], i);
	      else
	        addEnergy(GameScreen.enemyUnits[actionData[(paramInt + 2)]], i);
	    }
	  }
	  
	/**
	 * Each width below must equal the argument count of that step type. After adding it,
	 * actionIndex2 sits on the next type byte.
	 */
	private final void advanceScript(int type) {
	    if (guardKey3 != Checksums.values[3]) {
	      return;
	    }
	    switch (type) {
	    case 10:
	      actionIndex2 += 7;
	      break;
	    case 11:
	    case 13:
	    case 21:
	      actionIndex2 += 4;
	      break;
	    case 12:
	    case 20:
	      actionIndex2 += 3;
	      break;
	    case 14:
	    case 15:
	    case 19:
	      actionIndex2 += 2;
	    }

	    executeScript(actionIndex2);
	    if ((actionType % 2 != 0) && (actionType < 10)) {
	      failed = false;
	      needsRedraw = true;
	      handleAction();

	      if (ready) {
	        actionIndex2 = 1;
	        sceneX = 320;
	        animTick = 0;

	        loadTexts(briefings, 1, 
	          headerOffsets[9], 
	          headerOffsets[10], 
	          headerOffsets[8]);

	        currentTick = (System.currentTimeMillis() + 

	          2000L);

	        changeState(16);
	        setMenuAction(4);
	      }
	    } else {
	      // Steps past the type byte so argument reads start at actionIndex2.
	      actionIndex2 += 1;
	    }
	  }
	  
	  /**
	   * Scans actionData as records: one type byte, a 4-byte big-endian length that counts the
	   * whole record including these 5 bytes, then the payload. Only type bytes whose top three
	   * bits are zero are tested. A length of 0 ends the scan, so the last record must carry 0.
	   */
	  private final boolean checkEvents() {
	    if (this.guardKey3 != Checksums.values[3]) {
	      return false;
	    }
	    int i = 0;

	    isPlayingBgm = false;
	    failed = false;
	    while (!failed) {
	      int j = actionData[i];

	      int k = (actionData[(i + 1)] & 0xFF) << 24 | (actionData[
	        (i + 2)] & 0xFF) << 16 | (actionData[
	        (i + 3)] & 0xFF) << 8 | actionData[
	        (i + 4)] & 0xFF;
	      i += 5;

	      // A record that fires has its type byte set to -1. Since -1 >> 5 is not zero, it never
	      // fires again.
	      if (j >> 5 == 0) {
	        switch (j & 0x1F) {
	        case 0:
	          if ((turnSide + 1 == actionData[i]) && (goldAmount == actionData[(
	            i + 1)])) {
	            actionIndex2 = (i + 2);
	            failed = true;

	            actionData[(i - 5)] = -1;
	          }

	          break;
	        case 2:
	          // Inclusive area test: cursorX between payload bytes 3 and 5, cursorY between bytes
	          // 4 and 6. Byte 2 equal to 0 matches any goldAmount, and byte 1 equal to 99 matches
	          // any unit.
	          if ((turnSide + 1 == actionData[i]) && (cursorX >= actionData[(
	            i + 3)]) && (cursorX <= actionData[(
	            i + 5)]) && (cursorY >= actionData[(
	            i + 4)]) && (cursorY <= actionData[(
	            i + 6)]) && ((goldAmount == actionData[(
	            i + 2)]) || (actionData[(i + 2)] == 0)) && ((activeUnit2 == actionData[(
	            i + 1)]) || (actionData[(i + 1)] == 99)))
	          {
	            actionIndex2 = (i + 7);
	            failed = true;

	            finished = false;

	            actionData[(i - 5)] = -1;
	          }

	          break;
	        case 4:
	          // 1 - activeSide + 1 gives 2 for side 0 and 1 for side 1.
	          if ((1 - activeSide + 1 == actionData[i]) && (commanderId == 
	            actionData[(i + 1)])) {
	            if (actionData[i] == 1) {
	              this.commanderDead = true;
	              playMidi(cursorCol, cursorRow);
	            }

	            actionIndex2 = (i + 2);
	            commanderId = -1;

	            failed = true;

	            actionData[(i - 5)] = -1;

	            System.out.println(new StringBuffer().append("----commander dead - player : ").append(actionData[i]).append(", commander : ").append(actionData[(i + 1)]).toString());
	          }
	          break;

	        case 6:
	          if (countAlive(1) <= 0) {
	            actionIndex2 = i;
	            actionData[(i - 5)] = -1;

	            failed = true;
	          }

	          break;
	        default:
	          break;
	        }
	      }
	      if (k == 0) {
	        break;
	      }

	      // Moves from the payload start to the next record, a net step of k. Example: a record at
	      // 0 with k = 12 puts the next one at 12.
	      i += k - 5;
	    }

	    // Runs the first step at actionIndex2, then steps past its type byte so its arguments
	    // start at actionIndex2.
	    if (failed) {
	      executeScript(actionIndex2);
	      actionIndex2 += 1;
	    }

	    return failed;
	  }
	  
	  /**
	   * dialogIndex counts calls, so "> 5" advances on the sixth call and "> 2" on the third.
	   */
	  private final void checkStepCondition() {
	    if (GameScreen.guardKey7 != Checksums.values[7]) {
	      return;
	    }
	    switch (actionType) {
	    case 11:
	    case 14:
	      dialogIndex += 1;
	      if (dialogIndex > 5)
	        advanceScript(actionType);
	      break;
	    case 13:
	      dialogIndex += 1;
	      if (dialogIndex > 2) {
	        removePendingEvent(cursorX3, cursorY4);

	        advanceScript(actionType);
	      }
	      break;
	    case 15:
	      dialogIndex += 1;
	      if (dialogIndex > 2) {
	        if (actionData[actionIndex2] == 1) {
	          if (ownUnits[actionData[(actionIndex2 + 1)]][5] > 0) {
	            ownUnits[actionData[(actionIndex2 + 1)]][5] = 0;

	            occupancy[cursorY4][cursorX3] = -1;
	          }

	        } else if (enemyUnits[actionData[(actionIndex2 + 1)]][5] > 0) {
	          enemyUnits[actionData[(actionIndex2 + 1)]][5] = 0;

	          occupancy[cursorY4][cursorX3] = -1;
	        }

	        advanceScript(actionType);
	      }

	      break;
	    case 12:
	    case 20:
	    case 21:
	      advanceScript(actionType);
	      break;
	    case 16:
	      dialogIndex += 1;
	      if (dialogIndex > 3) {
	        advanceScript(actionType);
	      }
	      break;
	    // On the fourth call it ends the battle and switches to state 5.
	    case 17:
	      dialogIndex += 1;
	      if (dialogIndex > 3) {
	        endBattle();
	        lastMode = 1;
	        changeState(5);
	      }
	      break;
	    case 19:
	      cursorPixelX = actionData[actionIndex2];
	      cursorPixelY = actionData[(actionIndex2 + 1)];
	      finished = true;
	      advanceScript(actionType);
	      break;
	    }
	  }
	  
	  /**
	   * Dispatches on subState. Field 5 of a unit array is tested as its remaining strength.
	   */
	  private final void handleAction() {
	    if (this.guardKey5 != Checksums.values[5]) {
	      return;
	    }
	    switch (subState) {
	    case 6:

	      // The attack proceeds only while both sides have field 5 above zero. Otherwise the
	      // attacker gets field 13 set to 11 and play moves on.
	      if ((attackerStats[5] > 0) && (enemyStats[5] > 0)) {
	        if (confirmIndex == 1) {
	          hasBonus = true;
	        }
	        attackCount = (this.actionIndex = this.actionCount = 0);

	        if (GameScreen.this.configBytes[2] == 1)
	        {
	          if (attackFlag) {
	            int i = lookupTable[(attackerStats[0] - 1)][costSlot];

	            // The cost taken from field 22 is unitStats[i][11] * 100.
	            attackerStats[22] -= unitStats[i][11] * 100;
	          }

	          cursorCol2 = costs[5];
	        }
	        else {
	          if (attackFlag) {
	            int i;
	            // At difficulty2 == 1, entries 15 and above load the chunk three further on.
	            // Example: 15 loads 18.
	            if (((i = lookupTable[(attackerStats[0] - 1)][costSlot]) >= 15) && (GameScreen.difficulty2 == 1)) {
	              loadChunk(i + 3);
	            }
	            else {
	              loadChunk(i);
	            }

	            attackerStats[22] -= unitStats[i][11] * 100;
	            cursorCol2 = costs[6];
	          }
	          else
	          {
	            cursorCol2 = costs[(attackerStats[2] == 1 ? 3 : 2)];
	          }

	        }

	        setPhase(8);
	        break;
	      }
	      // Turn side 0 picks the next own unit; any other side hands control to planTurn.
	      if (this.turnSide == 0) {
	        ownUnits[baseIndex][13] = 11;
	        selectNextUnit2(); centerView();
	        setPhase(0);
	        return;
	      }
	      enemyUnits[attackerUnit][13] = 11;
	      planTurn();
	      break;

	    case 10:
	      if (this.turnSide == 0) {
	        if (goldAmount == 1) {
	          dialogIndex = 0;
	          setPhase(18);
	          selectNextUnit2();
	          centerView();
	        } else {
	          setPhase(0);

	          selectNextUnit2();
	          centerView();
	        }
	      }
	      else {
	        planTurn();
	      }
	      break;
	    case 4:
	      ownUnits[activeUnit2][13] = 11;
	      setPhase(0);
	      selectNextUnit2();
	      centerView(); break;
	    case 12:
	      if (this.turnSide == 0) {
	        if (countAlive(0) <= 0) {
	          System.out.println("*****************GR_REMAIN_DAYS_2*************");
	          showMessage(17);
	          setPhase(14);
	          return;
	        }

	        ownUnits[baseIndex][13] = 11;
	        selectNextUnit2(); centerView();
	        setPhase(0);
	      } else {
	        enemyUnits[attackerUnit][13] = 11;
	        planTurn();
	      }
	      break;
	    case 0: selectNextUnit2();
	      centerView();
	    }
	  }
	  
	  /**
	   * Eight slots; a slot is free when byte 0 is 0. Kind is stored minus 1. If every slot is
	   * taken, nothing is stored and the cursor stays put.
	   */
	  private final void addPendingEvent(int kind, int arg, int col, int row) {
	    if (this.guardKey7 != Checksums.values[7]) {
	      return;
	    }
	    for (int i = 0; i < 8; i++)
	      if (chunkData[i][0] == 0) {
	        chunkData[i][0] = 1;
	        chunkData[i][1] = ((byte)(kind - 1));
	        chunkData[i][2] = ((byte)arg);
	        chunkData[i][3] = ((byte)col);
	        chunkData[i][4] = ((byte)row);

	        GameScreen.cursorX3 = col;
	        GameScreen.cursorY4 = row;
	        return;
	      }
	  }
	  
	/**
	 * Clears the first slot at this position whether or not it is in use.
	 */
	private final void removePendingEvent(int col, int row)
	  {
	    if (this.guardKey2 != Checksums.values[2]) {
	      return;
	    }
	    for (int i = 0; i < 8; i++)
	      if ((chunkData[i][3] != col) || (chunkData[i][4] != row))
	        continue;
	      else
	      {
	        chunkData[i][0] = 0;
	        break;
	      }
	  }

	  /**
	   * Collects the table columns of own units whose tileTypes entry equals the selector. Unit
	   * ids are 1-based into the tables, and only ids below 38 are checked. moveList needs room
	   * for up to ownCount * 6 rows.
	   */
	  private final void buildMoveList()
	  {
	    if (this.guardKey0 != Checksums.values[0]) {
	      return;
	    }
	    int i = 0;

	    // When canContinue is set, the selector is fixed per chapter; otherwise it is the current
	    // chapter2.
	    if ((this.chapter == 1) && (canContinue)) i = 7;
	    else if ((this.chapter == 2) && (canContinue)) i = 13;
	    else if ((this.chapter == 3) && (canContinue)) i = 19;
	    else if ((this.chapter == 4) && (canContinue)) i = 25; else {
	      i = chapter2;
	    }
	    listEnd = 0;

	    for (int j = 0; j < ownCount; j++)
	      for (int k = 0; k < 6; k++)
	        if ((ownUnits[j][0] < 38) && (tileTypes[(ownUnits[j][0] - 1)][k] == i))
	        {
	          moveList[listEnd][0] = ((byte)ownUnits[j][0]);
	          // Columns 0 to 2 map to 0, and columns 3 to 5 map to 1.
	          moveList[listEnd][1] = (k < 3 ? (byte) 0 : (byte) 1);
	          moveList[listEnd][2] = lookupTable[(ownUnits[j][0] - 1)][k];

	          listEnd += 1;
	        }
	  }
}
