import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Every field is static, so all instances of this canvas share one set of game state.
 */
public class GameScreen extends GameCanvas implements Runnable {
    protected static final int PLAYER_SLOTS = 2;
    /**
     * Static ints start at 0, which matches none of the state, file, mode, flag, action, option or
     * key constants in this class, since each set starts at 1.
     */
    protected static int gameState;
    protected static final int STATE_PAUSE = 1;
    protected static final int STATE_OVER = 2;
    protected static int loadState;
    protected static final int FILE_ONE = 1;
    protected static final int FILE_TWO = 2;
    protected static final int FILE_THREE = 3;
    protected static final int FILE_FOUR = 4;
    protected static int readPos;
    protected static final int READ_ONE = 1;
    protected static int playMode;
    protected static final int MODE_OPTIONS = 1;
    protected static final int MODE_TWO_PLAYER = 2;
    protected static final int ITEM_ONE = 1;
    protected static final int ITEM_TWO = 2;
    protected static final int ITEM_THREE = 3;
    protected static final int ITEM_FOUR = 4;
    protected static final int ITEM_FIVE = 5;
    protected static int flagState;
    protected static final int FLAG_ONE = 1;
    /**
     * A static final array must be assigned exactly once while the class initializes, but its
     * elements can still be written afterwards.
     */
    protected static final int[][] colorTable;
    protected static final int[][] bannerColors;
    protected static int[] countersA;
    protected static int[] countersB;
    private static int attackCount;
    private static int menuIndex;
    private static int selectedItem;
    private static int bossHp;
    private static int paletteSelect;
    private static int cursorIndex;
    private static int counter;
    private static int bonusCount;
    private static int[] attackerStats;
    private static int bonusIndex;
    private static int fightLeft;
    protected static int[] enemyStats;
    protected static int[] damageTotals;
    private static int fightTop;
    private static boolean isDirty;
    private static boolean[] visitedFlags;
    private static boolean[] markedFlags;
    private static boolean ready;
    private static int posXB;
    private static int posYB;
    protected static final int[][] dirTable;
    protected static final int[][] barTints;
    /**
     * direction starts at 0, which is none of the DIR_ constants. Those go up in steps of two,
     * from 2 to 8.
     */
    protected static int direction;
    protected static final int DIR_DOWN = 2;
    protected static final int DIR_TWO = 4;
    protected static final int DIR_THREE = 6;
    protected static final int DIR_FOUR = 8;
    private static int cursorY2;
    protected static final byte[][] eventScript;
    protected static int actionState;
    protected static final int ACTION_ONE = 1;
    protected static final int ACTION_TWO = 2;
    protected static final int ACTION_THREE = 3;
    protected static final int ACTION_FOUR = 4;
    protected static final int ACTION_FIVE = 5;
    protected static final int ACTION_SIX = 6;
    protected static final int ACTION_SEVEN = 7;
    protected static final int ACTION_EIGHT = 8;
    protected static final int ACTION_NINE = 9;
    private static int baseIndex;
    private static int attackerUnit;
    private static int cursorPixelX;
    private static boolean failed;
    private static int cursorPixelY;
    private static int cursorOffsetY;
    private static int lastSelected;
    private static int listStart;
    private static boolean finished;
    private static int listEnd;
    private static int cursorBoxX;
    /**
     * These are compile-time constants and do not follow the device's actual canvas size.
     */
    protected static final int SCREEN_WIDTH = 153;
    protected static final int SCREEN_HEIGHT = 135;
    private static int cursorBoxY;
    private static int clipX;
    private static int clipY;
    protected static int softKey;
    protected static final int KEY_SOFT_LEFT = 1;
    protected static final int KEY_SOFT_RIGHT = 2;
    private static int clipW;
    private static int clipH;
    private static String[] briefings;
    protected static int option;
    protected static final int OPT_ONE = 1;
    protected static final int OPT_TWO = 2;
    protected static final int OPT_THREE = 3;
    protected static final int OPT_FOUR = 4;
    protected static final int OPT_FIVE = 5;
    protected static final int OPT_SIX = 6;
    protected static final int OPT_SEVEN = 7;
    protected static final int OPT_EIGHT = 8;
    protected static final int OPT_NINE = 9;
    protected static final int OPT_TEN = 10;
    protected static final int OPT_ELEVEN = 11;
    protected static final int OPT_TWELVE = 12;
    protected static final int OPT_THIRTEEN = 13;
    protected static final int OPT_FOURTEEN = 14;
    protected static int keyCode;
    protected static final int KEY_ONE = 1;
    protected static final int KEY_TWO = 2;
    protected static final int KEY_THREE = 3;
    protected static final int KEY_FOUR = 4;
    protected static final int KEY_FIVE = 5;
    protected static final int KEY_SIX = 6;
    protected static final int KEY_SEVEN = 7;
    protected static final int KEY_EIGHT = 8;
    protected static final int KEY_NINE = 9;
    protected static final int KEY_TEN = 10;
    protected static final int KEY_ELEVEN = 11;
    protected static final int KEY_TWELVE = 12;
    protected static final int KEY_THIRTEEN = 13;
    protected static final int KEY_FOURTEEN = 14;
    protected static final int KEY_FIFTEEN = 15;
    protected static final int KEY_SIXTEEN = 16;
    protected static final int KEY_SEVENTEEN = 17;
    protected static final int KEY_EIGHTEEN = 18;
    protected static final int KEY_NINETEEN = 19;
    protected static final int KEY_TWENTY = 20;
    protected static final int KEY_TWENTY_ONE = 21;
    protected static final int KEY_TWENTY_TWO = 22;
    protected static final int KEY_TWENTY_THREE = 23;
    private static byte headerByte;
    private static int encodeIndex;
    private static byte trailerByte;
    private static int[] headerOffsets;
    /**
     * These sizes are in bytes. A MAX_RECORD_LENGTH of 1100 is more than two BLOCK_SIZE blocks
     * (1024) but fits within three (1536).
     */
    protected static final int BLOCK_SIZE = 512;
    protected static final int MAX_RECORD_LENGTH = 1100;
    protected static final int HEADER_SIZE = 16;
    private static byte[] actionData;
    private static byte[] bufferA;
    private static byte[] bufferC;
    protected static int levelState;
    protected static final int LEVEL_ONE = 1;
    protected static final int LEVEL_TWO = 2;
    protected static final int LEVEL_THREE = 3;
    protected static final int LEVEL_FOUR = 4;
    private static byte[][] chunkData;
    private static String[] messages;
    protected static int bufferState;
    protected static final int BUFFER_ONE = 1;
    private static int actionIndex2;
    private static int fadeTicks;
    protected static int chunkState;
    protected static final int CHUNK_ONE = 1;
    private static int selectedItem2;
    private static boolean confirmPending;
    private static boolean effectActive;
    private static boolean paused;
    private static boolean redrawNeeded;
    private static int shopSide;
    private static int shopSelection;
    private static int soundVolume;
    private static int brightness;
    /**
     * 14336 bytes is exactly 28 blocks of BLOCK_SIZE, or 14 of RECORD_BLOCK.
     */
    protected static final int MAX_BUFFER_SIZE = 14336;
    private static byte[] readBuffer;
    protected static int memoryState;
    protected static final int MEM_ONE = 1;
    protected static final int MEM_TWO = 2;
    protected static final int MEM_THREE = 3;
    private static int[] bufferB;
    private static byte[][] frameData;
    private static byte[][] tileData;
    private static int difficulty2;
    private static int effectType;
    private static int pressedKey;
    /**
     * soundOn and dialogOpen start false and volumeLevel starts at 0 until something assigns them,
     * and any class can read or change them.
     */
    public static boolean soundOn;
    public static boolean dialogOpen;
    public static int volumeLevel;
    /**
     * RECORD_BLOCK is twice BLOCK_SIZE: 2 × 512 = 1024.
     */
    protected static final int RECORD_BLOCK = 1024;
    /**
     * A RecordStore numbers its records from 1, so this ID is the first record added to an empty
     * store.
     */
    protected static final int RECORD_ID = 1;
    private static RecordStore recordStore;
    private static int bufPos;

    /**
     * These are public and not final, so any class can overwrite them while the game runs.
     */
    public static int guardKey0 = 63281, guardKey1 = 39817, guardKey2 = 11507, guardKey3 = 47260;
    public static int guardKey4 = 51374, guardKey5 = 20631, guardKey6 = 17082, guardKey7 = 14423;
}
