import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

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
    protected static final int MODE_OPTIONS = 1;
    protected static final int MODE_TWO_PLAYER = 2;
    protected static final int ITEM_ONE = 1;
    protected static final int ITEM_TWO = 2;
    protected static final int ITEM_THREE = 3;
    protected static final int ITEM_FOUR = 4;
    protected static final int ITEM_FIVE = 5;
    protected static int flagState;
    protected static final int FLAG_ONE = 1;
    private static int attackCount;
    private static int selectedItem;
    private static int cursorIndex;
    private static int attackerX;
    private static int attackerY;
    private static boolean[] visitedFlags;
    private static boolean[] markedFlags;
    private static boolean ready;
    private static int defenderX;
    private static int defenderY;
    /**
     * direction starts at 0, which is none of the DIR_ constants. Those go up in steps of two,
     * from 2 to 8.
     */
    protected static int direction;
    protected static final int DIR_DOWN = 2;
    protected static final int DIR_TWO = 4;
    protected static final int DIR_THREE = 6;
    protected static final int DIR_FOUR = 8;
    private static int sceneSide;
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
    private static int cursorPixelY;
    private static int listEnd;
    /**
     * These are compile-time constants and do not follow the device's actual canvas size.
     */
    protected static final int SCREEN_WIDTH = 153;
    protected static final int SCREEN_HEIGHT = 135;
    protected static int softKey;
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
    private static byte trailerByte;
    /**
     * These sizes are in bytes. A MAX_RECORD_LENGTH of 1100 is more than two BLOCK_SIZE blocks
     * (1024) but fits within three (1536).
     */
    protected static final int BLOCK_SIZE = 512;
    protected static final int MAX_RECORD_LENGTH = 1100;
    protected static final int HEADER_SIZE = 16;
    protected static int levelState;
    protected static final int LEVEL_ONE = 1;
    protected static final int LEVEL_TWO = 2;
    protected static final int LEVEL_THREE = 3;
    protected static final int LEVEL_FOUR = 4;
    private static String[] messages;
    protected static int bufferState;
    protected static final int BUFFER_ONE = 1;
    private static int fadeTicks;
    protected static int chunkState;
    protected static final int CHUNK_ONE = 1;
    private static int selectedItem2;
    private static boolean paused;
    private static boolean redrawNeeded;
    /**
     * 14336 bytes is exactly 28 blocks of BLOCK_SIZE, or 14 of RECORD_BLOCK.
     */
    protected static final int MAX_BUFFER_SIZE = 14336;
    protected static int memoryState;
    protected static final int MEM_ONE = 1;
    protected static final int MEM_TWO = 2;
    protected static final int MEM_THREE = 3;
    private static int[] bufferB;
    private static byte[][] frameData;
    private static byte[][] tileData;
    private static int pressedKey;
    /**
     * RECORD_BLOCK is twice BLOCK_SIZE: 2 × 512 = 1024.
     */
    protected static final int RECORD_BLOCK = 1024;
    /**
     * A RecordStore numbers its records from 1, so this ID is the first record added to an empty
     * store.
     */
    protected static final int RECORD_ID = 1;
    private static int bufPos;

    /**
     * These are public and not final, so any class can overwrite them while the game runs.
     */
    public static int guardKey0 = 63281, guardKey1 = 39817, guardKey2 = 11507, guardKey3 = 47260;
    public static int guardKey4 = 51374, guardKey5 = 20631, guardKey6 = 17082, guardKey7 = 14423;

    // 未設定時は -1
    public static long startTime = -1L;
    /**
     * Like startTime, -1 means unset, so a stored -1 cannot be told apart from a value that was
     * never set.
     */
    public static long lastTime = -1L;

    /**
     * digitImages is sized from this count only when the class loads; changing the count later does
     * not resize the array.
     */
    public static int imageSlotCount = 10;
    public static Image[] digitImages = new Image[imageSlotCount];

    // 版本の情報を格納するための配列
    protected static final byte[] versionBytes = new byte[]
    {
        '1', '.', '0', '.', '0', 0
    };

    /**
     * In the MIDP Font constants, 0, 0 and 8 are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
     */
    private static final Font font = Font.getFont(0, 0, 8);

    private static InputStream resourceStream = null;
    private static boolean isLoadingData = false;
    private static boolean isSaving = false;

    private static String pendingMessage = null;

    // 乱数生成
    private static Random random = new Random();

    public static int scrollOffset = 0;

    // 画面表示用の文字列
    protected static String[] labels = new String[]
    {
        "移动", "进攻", "取消", "战壕", "天", "等待", "技巧",
        "回合完", "战况", "保存", "支援", "战场", "确认", "没有增援兵力",
        "已战斗", "兵力支援结束", "战斗胜利", "战斗失败", "还想挑战吗？",
        "我军士气大增", "我军士气低落", "敌军士气大增", "敌军士气低落",
        "要删除以前的", "数据，重新开", "始吗？", "1、是    2、否", "现有兵力：",
        "村庄", "根据网络使用量，", "除了基本通信费之外", "每1个信息包（512byte)",
        "加收0元的补充", "信息使用费", "储存完毕", "反击", "防御", "继续游戏",
        "胜败条件", "设定环境", "帮助", "游戏结束", "胜利的条件", "我军", "敌军",
        "开始", "游戏中", "战斗结果", "武将等级提高", "武将技巧习得", "击退敌军",
        "我军损失", "追加分数", "占领村庄", "使用时会", "追加使用费", "要连接吗？",
        "得分：", "现进行情况", "ＪＥ", "火", "点数", "战败条件", "正在读取…",
        "是否退出游戏", "", "不能使用的地区", "不能使用的天气", "精力值不足",
        "目前还不能", "使用的技术", "GA", "攻击技", "策略技", "掌握了", "等级",
        "1、长寿升级", "2、VERSUS下载", "正在连接…", "更新完毕",
        "数据储存完毕", "数据恢复完毕", "服务器连接障碍", "看结尾", "火焰",
        "火把", "火矢", "新弓", "狙击", "连射", "乱击", "连击", "强风", "台风",
        "激流", "海啸", "雷击", "天诛", "害虫", "落石", "事态", "发石", "嘲讽",
        "混乱", "诱惑", "疲敌", "搅乱", "音乐", "激励", "奖惩", "聚集", "回避",
        "幸运", "天运", "必中", "防御", "铁壁", "进军", "速行", "强行", "献身",
        "支援", "用兵", "复活", "减少敌军部队", "全体10点的士", "气", "一次减少全体",
        "敌军20%的防", "御能力", "一次减少全体", "敌军50%的防", "御能力", "一次旋转减少",
        "全体敌军30%", "的攻击能力", "一次旋转减少", "全体敌军30%", "的命中率", "增大我军部队",
        "全体10点的士", "气", "一次提高我军", "全体的攻击力", "10%", "一次提高我军",
        "全体的攻击力", "20%", "一次提高我军", "全体的防御能", "力20%", "使相应的武将",
        "的回避率达到", "100%", "增加相关将帅", "命中率、回避", "率50%", "增加将帅的防",
        "御力，命中，", "回避50%", "提高相关将帅", "的命中率达到", "100%", "一次提高相关",
        "将帅的回避率", "50%", "一次提高相关", "将帅的防御能", "力100%", "一次增加一格",
        "对应武将的移", "动范围", "一次增加相关", "将帅的移动范", "围两格", "在山地，树林",
        "等地区像平地", "一样移动", "为我军全体部", "队分别增加100", "的战斗力", "为我军全体部",
        "队分别增加", "500名的兵力", "为我军全体部", "队分别增加", "1000名兵力",
        "为我军全体部", "队分别增加", "1500名兵力"
    };

    private static long currentTick = 0L;

    /**
     * Each row holds two groups of four values. In the third row both groups are the same.
     */
    protected static final int[][] buttonRects =
    {
        {
            242, 21, 27, 25, 269, 21, 27, 25
        },
        {
            269, 97, 19, 5, 269, 102, 19, 5
        },
        {
            296, 87, 15, 16, 296, 87, 15, 16
        }
    };

    /**
     * Entries are packed 24-bit RGB with the top byte zero. Index 0 is black.
     */
    protected static final int[] colors =
    {
        0, 0x00FFFFFF, 0x00FF0000, 0x0000B5FF, 0x00006EFF, 0x000024FF
    };

    /**
     * imageX and imageY have a fixed length of 10, matching the starting imageSlotCount, and they
     * do not follow later changes to it.
     */
    private static int[] imageX = new int[10];
    private static int[] imageY = new int[10];

    private static boolean drawing = false;

    private static int actionCount = 0;
    private static int drawPos = 0;
    private static int actionIndex = 0;

    /**
     * There are 18 rows of 12 bytes. Any entry must fit in -128..127, and column 1 is negative in
     * some rows.
     */
    private static byte[][] attackSkills = new byte[][]
    {
        {60, 15, 1, 0, 1, 0, 1, 0, 0, 1, 2, 3},
        {30, 10, 1, 0, 1, 0, 1, 0, 0, 1, 2, 2},
        {30, 10, 1, 0, 1, 1, 1, 1, 0, 2, 2, 2},
        {50, 20, 1, 1, 1, 1, 1, 1, 0, 2, 4, 3},
        {40, -10, 1, 1, 1, 1, 1, 1, 0, 3, 5, 2},
        {30, 10, 1, 1, 1, 1, 1, 1, 0, 2, 2, 1},
        {50, 10, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2},
        {20, 5, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
        {10, 15, 1, 1, 1, 1, 0, 0, 0, 1, 3, 2},
        {20, 20, 1, 1, 1, 1, 0, 0, 0, 1, 3, 3},
        {20, 30, 1, 0, 1, 0, 0, 1, 0, 1, 3, 2},
        {50, 40, 1, 0, 1, 0, 0, 1, 0, 1, 3, 3},
        {40, -20, 0, 1, 1, 1, 0, 1, 1, 3, 4, 2},
        {70, -10, 0, 1, 1, 1, 0, 1, 1, 3, 4, 3},
        {10, 5, 1, 0, 1, 1, 1, 1, 0, 1, 2, 1},
        {30, 10, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1},
        {60, 20, 1, 1, 1, 1, 1, 1, 0, 1, 1, 2},
        {10, -10, 1, 1, 1, 1, 1, 1, 0, 3, 4, 3}
    };

    /**
     * There are 22 rows of 6 bytes. The last column is 1, 2 or 3 in every row.
     */
    private static byte[][] strategySkills = new byte[][]
    {
        {0, 0, 0, 0, -10, 1},
        {0, -20, 0, 0, 0, 1},
        {0, -50, 0, 0, 0, 2},
        {-30, 0, 0, 0, 0, 2},
        {0, 0, 0, -20, 0, 1},
        {0, 0, 0, 0, 10, 1},
        {10, 0, 0, 0, 0, 1},
        {20, 0, 0, 0, 0, 2},
        {0, 20, 0, 0, 0, 2},
        {0, 0, 100, 0, 0, 2},
        {0, 0, 50, 50, 0, 2},
        {50, 50, 50, 50, 0, 3},
        {0, 0, 0, 0, 0, 1},
        {0, 50, 0, 0, 0, 1},
        {0, 100, 0, 0, 0, 2},
        {1, 0, 0, 0, 0, 1},
        {2, 0, 0, 0, 0, 2},
        {-1, 0, 0, 0, 0, 1},
        {-2, 0, 0, 0, 0, 2},
        {1, 0, 0, 0, 0, 1},
        {2, 0, 0, 0, 0, 2},
        {3, 0, 0, 0, 0, 3}
    };

    /**
     * There are 37 rows of 6. Many rows are -1 after the first entry and some are -1 throughout,
     * and a -1 entry throws if it is used directly as an array index.
     */
    private static byte[][] unitSkillIds = new byte[][]
    {
        {15, 17, 13, 0, 9, 11},
        {6, 8, 11, 6, 10, 21},
        {7, 10, 12, 15, 7, 14},
        {5, 2, 4, 19, 9, 3},
        {14, 9, 13, 19, 3, 7},
        {5, 4, 3, 6, 3, 21},
        {6, 10, 12, 13, 3, 12},
        {17, -1, -1, -1, -1, -1},
        {0, -1, -1, -1, -1, -1},
        {11, -1, -1, -1, -1, -1},
        {16, -1, -1, -1, -1, -1},
        {10, 6, 0, 12, 9, 17},
        {4, -1, -1, -1, -1, -1},
        {9, -1, -1, -1, -1, -1},
        {6, -1, -1, -1, -1, -1},
        {9, -1, -1, -1, -1, -1},
        {2, -1, -1, -1, -1, -1},
        {4, -1, -1, -1, -1, -1},
        {5, 4, 14, 19, 5, 2},
        {1, 16, 13, 1, 9, 18},
        {7, -1, -1, 13, -1, -1},
        {-1, -1, -1, -1, -1, -1},
        {-1, -1, -1, -1, -1, -1},
        {15, -1, -1, -1, -1, -1},
        {-1, -1, -1, -1, -1, -1},
        {7, -1, -1, -1, -1, -1},
        {12, -1, -1, -1, -1, -1},
        {-1, -1, -1, -1, -1, -1},
        {5, 1, 4, 5, 0, 3},
        {0, -1, -1, -1, -1, -1},
        {8, -1, -1, -1, -1, -1},
        {7, -1, -1, 13, -1, -1},
        {17, -1, -1, -1, -1, -1},
        {8, -1, -1, -1, -1, -1},
        {16, -1, -1, -1, -1, -1},
        {5, 8, 15, 12, 16, 13},
        {7, 11, 16, 1, 8, 20}
    };

    /**
     * Same shape as unitSkillIds, 37 rows of 6. Every entry lies in 1..25.
     */
    private static byte[][] skillUnlockScenarios = new byte[][]
    {
        {3, 14, 16, 4, 6, 14},
        {3, 5, 13, 4, 9, 11},
        {3, 6, 15, 4, 7, 14},
        {3, 6, 15, 4, 10, 15},
        {13, 13, 13, 13, 13, 13},
        {17, 17, 21, 17, 17, 19},
        {18, 18, 19, 18, 18, 19},
        {1, 1, 15, 1, 1, 15},
        {1, 1, 15, 1, 7, 15},
        {1, 1, 15, 1, 1, 15},
        {1, 1, 15, 1, 1, 15},
        {1, 1, 14, 1, 11, 14},
        {1, 1, 17, 1, 1, 15},
        {1, 1, 1, 1, 1, 1},
        {1, 1, 25, 1, 10, 25},
        {1, 10, 10, 1, 10, 10},
        {1, 5, 25, 1, 5, 25},
        {1, 1, 1, 1, 1, 1},
        {1, 1, 22, 1, 1, 23},
        {1, 1, 23, 1, 1, 22},
        {10, 25, 25, 10, 25, 25},
        {25, 25, 25, 25, 25, 25},
        {25, 25, 25, 25, 25, 25},
        {1, 1, 25, 1, 1, 25},
        {25, 25, 25, 25, 25, 25},
        {1, 25, 25, 25, 25, 25},
        {1, 1, 25, 1, 1, 25},
        {25, 25, 25, 25, 25, 25},
        {6, 8, 9, 6, 6, 9},
        {1, 1, 25, 1, 1, 25},
        {1, 1, 25, 1, 1, 25},
        {1, 25, 25, 1, 25, 25},
        {1, 1, 1, 1, 1, 1},
        {1, 1, 20, 1, 1, 20},
        {1, 1, 1, 1, 1, 1},
        {12, 12, 13, 12, 13, 17},
        {11, 12, 17, 11, 11, 13}
    };

    private static int[] sectionOffsets = new int[7];

    private static Image[] scriptImages = new Image[8];

    private static byte[] eventData = new byte[1088];

    private static boolean defending = false;

    private static boolean skillAttack = false;

    private static int skillRow = 1;

    private static int keyCode = 0;

    private static int frameCounter = 0;

    private static Image[] imageCache = new Image[8];

    protected static final int SIDE_COUNT = 2;

    private static boolean isPlayingBgm = false;

    private static int requestedMusic = -1;

    protected static int frameRate = 5;

    private static boolean battleFlag = false;

    private static byte battleSaved = 0;

    private static byte trailerB = 0;

    private static int helpScreen = 0;

    private static int stateTimer = 0;

    protected static byte[] configBytes = new byte[8];

    private static int settingIndex = 0;

    private static int dialogState = 0;

    private static int mapOffsetX2 = 0;

    private static StreamConnection connection = null;
    private static DataInputStream dataInput = null;
    private static DataOutputStream dataOutput = null;

    private static boolean isConnecting = false;

    private static int bytesRead = 0;

    /**
     * Any read into this buffer must stop at 1024 bytes, or it throws
     * ArrayIndexOutOfBoundsException.
     */
    private static byte[] receiveBuffer = new byte[1024];

    private static String startLine = null;
    private static String continueLine = null;

    private static boolean isRegistered = false;

    private static int mapCode = 0;

    private static boolean isFirstRun = true;

    /**
     * viewCols and viewRows are clamped to mapWidth and mapHeight, which must stay at or below 20, or indexing mapTiles, mapOverlay and
     * occupancy with them throws.
     */
    private static int viewCols = 14;
    private static int viewRows = 18;

    protected static byte[][] mapTiles = new byte[20][20];

    protected static byte[][] mapOverlay = new byte[20][20];

    private static int cursorX2 = 0;
    private static int cursorY3 = 0;

    /**
     * Starts at -1, which is not a valid index into any grid.
     */
    private static int cursorX = -1;
    private static int cursorY = -1;

    private static int lastTouchX = 0;
    private static int lastTouchY = 0;

    private static int viewX = 0;
    private static int viewY = 0;

    private static boolean needsRedraw = true;

    private static boolean isVibrating = false;

    /**
     * Starts at -1, which is not a valid array index.
     */
    private static int selectedVillage = -1;

    private static int villageCount = 0;

    protected static int[][] villages = new int[10][6];

    private static int moraleA = 0;
    private static int moraleB = 0;

    private static int moveResult = 0;

    private static int[][] ownUnits = new int[5][23];
    private static int[][] enemyUnits = new int[18][23];

    private static int[] pathDirs = new int[6];

    private static int drawX = 0;
    private static int drawY = 0;
    /**
     * Both start at -1, which is not a valid array index.
     */
    private static int selectedUnit = -1;
    private static int activeUnit = -1;

    protected static final byte[] moveRanges = new byte[]
    {
        5, 4, 4, 6
    };

    protected static byte[] groupTargetX = new byte[10];
    protected static byte[] groupTargetY = new byte[10];

    private static int groupCount = 0;
    private static int ownCount = 0;

    private static int placedOwnCount = 0;

    private static int attackToggle = 0;

    /**
     * This grid is 13 by 13, smaller than the 20-by-20 map arrays, so map coordinates cannot be
     * used on it unchecked.
     */
    protected static int[][] reachMap = new int[13][13];

    private static int attackBonus = 0;
    private static int defenseBonus = 0;
    private static int evasionBonus = 0;

    private static int placedEnemyCount = 0;

    private static int enemyCount = 0;

    /**
     * This grid is 11 by 11, so map coordinates cannot be used on it unchecked.
     */
    protected static int[][] attackRange = new int[11][11];

    private static boolean unitFound = true;

    protected static int[][] occupancy = new int[20][20];

    private static int bestX = 0;
    private static int bestY = 0;

    private static int turnSide = 0;

    private static int dayCount = 1;

    /**
     * All three rows have 12 entries and each must fit in a byte.
     */
    private static final byte[][] advantageTable = new byte[][]
    {
        {0, 0, 3, 3, 5, 10, 10, 15, 10, 20, 10, 5},
        {0, 0, -10, -10, 0, 5, -20, -30, -5, -10, 10, 5},
        {0, 0, -5, -5, 0, 5, 20, 10, 8, 10, 5, -5}
    };

    private static final byte[] elementBonus = new byte[]
    {
        100, 80, 90, 110
    };

    private static int[] morale = new int[SIDE_COUNT];

    private static boolean isTutorialDone = false;

    protected static final byte[][] bonusTable = new byte[][]
    {
        {3, 2},
        {1, 0},
        {0, 4},
        {1, 1},
        {0, 3}
    };

    /**
     * Values are written in decimal. Each one stays at or below 16777215, which is 0xFFFFFF.
     */
    protected static final int[][] colorTable = new int[][]
    {
        {4821759, 7190271, 9624575},
        {4868863, 4812287, 7181055},
        {0, 86, 2368598}
    };

    /**
     * 16777215, used in every row, equals 0xFFFFFF.
     */
    protected static final int[][] bannerColors = new int[][]
    {
        {9746002, 16777215, 7180970},
        {14398806, 16777215, 9605802},
        {14398805, 16777215, 7180970}
    };

    protected static int[] fighterTerrain = new int[SIDE_COUNT];
    protected static int[] countersB = new int[SIDE_COUNT];
    private static int[] fighterClasses = new int[SIDE_COUNT];

    protected static int[] attackerStats = null;
    protected static int[] enemyStats = null;

    private static int counter = 0;

    private static boolean defenderFell = false;

    private static boolean[] evasionActive = new boolean[SIDE_COUNT];
    private static boolean[] dodged = new boolean[SIDE_COUNT];

    private static boolean damagePopupShown = false;

    private static int damagePopupX = 0;
    private static int damagePopupY = 0;

    /**
     * Values are written in decimal. 16777215 equals 0xFFFFFF.
     */
    protected static final int[][] dirTable =
    {
        {
            7180800, 9746002, 11983701
        },
        {
            14408703, 16777215, 16777215
        },
        {
            4812117, 7180885, 9614933
        }
    };

    protected static final int[][] barTints = new int[][]
    {
        {9596245, 11965013, 14398806, 16767829},
        {9605887, 14408703, 16777215, 16777215},
        {2378326, 4877910, 7180970, 9615018}
    };

    private static int effectType = 0;

    /**
     * In every row the first entry is between 1 and 4. Every position past that many following
     * entries is 0. For example, {3, 0, 1, 6, 0} has three entries after the first, then one
     * trailing 0.
     */
    protected static final byte[][] commandMenus = new byte[][]
    {
        {3, 5, 6, 2, 0},
        {4, 5, 1, 6, 2},
        {3, 0, 1, 6, 0},
        {2, 0, 6, 0, 0},
        {2, 5, 2, 0, 0},
        {3, 5, 1, 2, 0},
        {2, 0, 1, 0, 0},
        {1, 0, 0, 0, 0},
        {3, 7, 8, 9, 0},
        {2, 10, 2, 0, 0}
    };

    private static int commandMenuId = 0;
    private static int commandMenuIndex = 0;

    private static boolean commandMenuOpen = false;

    private static int clipX = 0;
    private static int clipY = 0;
    private static int clipW = 0;
    private static int clipH = 0;

    private static boolean fadeActive = false;

    private static int armyListSide = 0;

    private static int armyListTop = 0;

    private static int loadedWeather = 0;

    private static int weather = 0;

    // ゲーム内に登場するユニットのユニット名称を格納するための配列
    private static String[] unitNames = new String[]
    {
        "绝澜", "刘备", "关羽", "张飞", "赵云", "诸葛亮", "黄忠", "马超", "曹操", "夏侯敦",
        "典韦", "倾历", "张辽", "张合", "司马懿", "吕布", "张角", "貂蝉", "祝融", "篮捍",
        "\u5398\u5668", "邓茂", "卢植", "袁绍", "袁术", "公孙瓒", "华雄", "董卓", "陶谦", "太史慈",
        "颜良", "文丑", "\u508d\u8350", "孙权", "腊颊", "孟获", "关平", "周仓", "黄巾军", "刘备军",
        "曹操军", "董卓军", "\u5de2\u7236\u7119", "\u5777\u7119", "袁绍军", "吕布军", "袁术军", "民女"
    };

    private static byte currentScenario = 7;

    private static int encodeIndex = 1;

    private static int[] headerOffsets = new int[14];

    private static byte[] storyScript = new byte[512];
    private static byte[] actionData = new byte[1100];
    private static byte[] bufferC = new byte[16];
    private static byte[][] arrivalMarkers = new byte[8][5];

    private static String[] briefings = new String[256];

    private static int chunkIndex = 0;
    private static int chunkSize = 0;
    private static int scriptPos = 0;

    private static boolean isDirty = false;

    private static boolean scriptRunning = false;
    private static boolean finished = false;

    private static int cursorOffsetY = 0;

    private static int lastSelected = -1;

    /**
     * 14336 bytes is 14 × 1024, which is 14 KiB.
     */
    private static byte[] readBuffer = new byte[MAX_BUFFER_SIZE];

    private static int[] damageTotals = new int[4];

    private static byte[][] learnedSkills = new byte[4][3];

    private static byte[][] levelUps = new byte[5][2];

    private static int listStart = 0;

    private static int resultTab = 0;

    public static boolean pauseMenuOpen = false;

    public static boolean pauseSubmenuOpen = false;

    public static int pauseMenuIndex = 0;

    private static RecordStore recordStore = null;
    //j2me使用
    private Midlet midlet;

    /** 关卡 **/
    public int chapter=2;
    public byte firstScenario=1;
    public byte lastScenario=1;
    public boolean canContinue=false;

    // 加载图片组
    public int introImageGroup=0;
    public int titleImageGroup=1;
    public int splashImageGroup=3;
    public int subImageGroup=4;
    public int tileImageGroup=5;

    protected static final int CODE_B = 89;
    protected static final int CODE_LIMIT=91;
    protected static final int KEY_CODE_GOTO=24;
    protected static final int CODE_MAIN=87;

    public final int slotCount=6;
    public static final int CANCEL_STATE = -7;

    public int[] pendingIds=new int[]{0,0,0,0,0,0,0,0,0,0};
    public int pendingCount=0;
    public boolean busy=false;
    
    /** 该画面需要图片 **/
    public Image splashImage=null;
    public Image introImage=null;
    public int bigImageCount=5;
    public Image[] titleImages=new Image[bigImageCount];
    public int menuBgCount=8;
    public Image[] menuBgImages=new Image[menuBgCount];
    public int buttonCount=13;
    public Image[] buttons=new Image[buttonCount];
    public int arrowCount=4;
    public Image[] arrowImages=new Image[arrowCount];
    public int subCount=1;
    public Image[] subImages=new Image[subCount];
    public int introCount=2;
    public Image[] tileImages=new Image[introCount];
    public int commandCount=4;
    public Image[] commandImages=new Image[commandCount];
    public int cmdCount=3;
    public Image[] cmdImages=new Image[cmdCount];
    public int paintDelay=0;
    public String[] endingLines=null;
    public static long stateStartMs = -1L;
    public int animCount = 12;
    public Image animations[] = new Image[animCount];
    public int etcCount = 26;
    public Image iconImages[] = new Image[etcCount];
    public int boxCount = 6;
    public Image boxImages[] = new Image[boxCount];
    public int battleInfoCount = 4;
    public Image battleInfoImages[] = new Image[battleInfoCount];
    public static long elapsedStartMs;
    public int cachedCount = 9;
    public Image cachedImages[] = new Image[cachedCount];
    public int skyCount=5;
    public Image skyImages[] = new Image[skyCount];
    public int intro2Count=2;
    public Image cardImages[] = new Image[intro2Count];
    public int currentScene=0;
    public int effectCount = 5;
    public Image effectImages[] = new Image[effectCount];
    public byte horizontalStripIndex=4;
    public byte verticalStripIndex=5;
    private Player midiPlayer = null;
    private int currentMidiId = -1;
    private int loopForever = -1;
    private int playOnce=1;
    private int scenarioCardTrack=0;
    private int storyTextTrack = 1;
    private int storyTalkTrack = 2;
    private int battleMapTrack = 3;
    private int briefingTrack = 4;
    private int trailCount = 5;
    private int commanderDeadTrack = 6;
    public int loadingCount = 3;
    public Image loadingImages[] = new Image[loadingCount];
    public int blinkPhase=0;
    public int introStep=0;
    public boolean commanderDead=false;
    public Image[] portraitImages=new Image[2];

    public boolean redrawPending=false;
    public boolean infoVisible = false;
    int paintCount = 0;
    int keyHeld = 0;
    
    protected static final int ACTION_ATTACK_FLAG = 2;
    protected static final int MODE_PAUSE = 88;
    // 状态
    private static int state;
    // 次状态
    private static int subState;
    public int savedPauseMenuIndex = -1;
    protected static int displayMode;
    public int phase = 11;
    int phaseLimit = 6;

    int arrowIndex=0;

    public int gaugeValue = 0;

    /**
     * Per-frame arrow offsets, indexed by arrowIndex 0..phase.
     */
    public int[] arrowOffsetX= {0,2,12,22,33,43,55,67,79,92,104,118};
    public int[] arrowOffsetY= {-5,-5,-3,3,-9,-9,-9,-4,-6,-6,-1,22};

    public int[] frameDelays= {50,50,50,60,70,80,90,100,50,50,50,50};

    public boolean fieldReady=true;
    // 进入新状态时置为true
    private static boolean stateEntered;

    protected static final int stateTitleBack = 7;
    protected static final int stateMenu = 21;

    protected static final int MAX_ROW = 84;
    protected static final int STATE_DIALOG_CONFIRM = 86;

    private int confirmChoice = 0;
    private int menuCursor = 0;

    protected static final int ACTION_ROLLBACK = 1;
    protected static final int ACTION_TYPEII = 2;

    public int creditIndex=0;
    private static int textScrollY=0;
    private static int lineCount=0;
    private static int animTick=0;

    private static int speedDelay=0;
    private static boolean quitting=false;

    // 各种尺寸（top、left、width、height)
    private static int battleBoxX=0, battleBoxY=0;
    private static int battleBoxWidth=0, battleBoxHeight=0;
    private static int boxX=0, boxY=0;
    private static int panelWidth=0, panelHeight=0;
    private static int dialogIndex=0;
    private static int boardX=0, boardY=0;
    private static int boardWidth=0, boardHeight=0;
    private static int rowHeight=0;
    private static int mapCursor = 0;
    private static int commandRowHeight = 0;

    private static int lastMode = 0;

    protected static final int LAYOUT_MARGIN = 4;

    private static int lineHeight=0;

	protected Image backBuffer;

    private Thread gameThread;
    public Display display;

    /**
     * super(false) keeps key events flowing to the key handlers. display must be assigned before
     * startGame(), which calls display.setCurrent(this).
     */
    public GameScreen(Midlet midlet)
    {
        super(false);
        this.setFullScreenMode(true);
        this.midlet=midlet;
        display=Display.getDisplay(midlet);
        startGame();
    }

    /**
     * 每帧的画面处理
     */
    protected final void renderFrame() {
        // Each frame does nothing unless Checksums.keys[2] matches guardKey2. Otherwise it replays
        // requestedMusic while the pause menu is closed, restarts state music, and repaints the whole 240x320
        // screen.
        if (Checksums.keys[2] != guardKey2) return;
        if(!pauseMenuOpen && requestedMusic >= 0){
            requestMusic(requestedMusic);
        }
        if (state == 12)
        {
            switch (subState)
            {
                case 6:
                case 8:
                    break;
                default:
                    // In state 12, the menu screen is rebuilt every frame except in sub-states 6
                    // and 8, or once the commander is dead.
                    if(!commanderDead){
                        openPauseMenu();
                    }
                    break;
            }

            if(pauseSubmenuOpen){
                pauseMenuIndex = savedPauseMenuIndex;
            }
            if (commanderDead)
            {
                playMidi(commanderDeadTrack,playOnce);
            }
        }
        if (state == 14) {
            playMidi(storyTextTrack, loopForever);
        }
        if (state == 13) {
            playMidi(scenarioCardTrack, playOnce);
        }
        if (state == 15) {
            playMidi(storyTalkTrack, loopForever);
        }

        repaint(0, 0, 240, 320);
    }

    public void quit(boolean bDestHis)
    {
        // quitting is set so the run loop stops ticking. MIDI is stopped before notifyDestroyed().
        if (Checksums.keys[5] != guardKey5) return;
    	stopMidi();
        quitting=true;
        midlet.notifyDestroyed();
    }

    /**
     * 游戏初始化
     */
	public void startGame() {
		if (Checksums.keys[5] != guardKey5) return;
		initLayout();
		display.setCurrent(this);
		// Only one game thread is ever started, even if startGame() runs again.
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	/**
	 * 游戏初始化
	 */
	private final void initLayout() {
    	if (Checksums.keys[7]!=guardKey7) return;
		// Each chapter covers six scenarios, chapter n giving 6n-5..6n (chapter 2 gives 7..12).
		// Any chapter outside 1..4 keeps the field defaults 1..1.
		if(chapter==1){
			firstScenario = 1;
			lastScenario = 6;
		}
		if(chapter==2){
			firstScenario = 7;
			lastScenario = 12;
		}
		if(chapter==3){
			firstScenario = 13;
			lastScenario = 18;
		}
		if(chapter==4){
			firstScenario = 19;
			lastScenario = 24;
		}
		quitting = false;
		lineHeight = 15;
		panelWidth = 118;
		panelHeight = 122;
		// Boxes are centred on a 240x320 screen: panel at (61,99), menu at (12,50), board at
		// (3,3).
		boxX = (240 - panelWidth) / 2;
		boxY = (320 - panelHeight) / 2;
		battleBoxWidth = 216;
		battleBoxHeight = 220;
		battleBoxX = (240 - battleBoxWidth) / 2;
		battleBoxY = (320 - battleBoxHeight) / 2;
		// countersB needs at least two elements here. With battleBoxX=12 and battleBoxWidth=216 this gives
		// -38 and 218.
		countersB[0] = battleBoxX - 50;
		countersB[1] = battleBoxX + battleBoxWidth - 10;
		rowHeight = 21;
		boardWidth = 234;
		boardHeight = 314;
		boardX = (240 - boardWidth) / 2;
		boardY = (320 - boardHeight) / 2;
		loadLoadingImages();
		// The back buffer is 360x360, larger than the 240x320 screen.
		backBuffer = createBuffer(backBuffer, 360, 360);
		loadGame();
		commandRowHeight = lineHeight + 7;
		loadedWeather = weather;
		dialogIndex = 0;
		// speedDelay is the minimum gap in ms between ticks. configBytes[0]=2 gives 100 ms, so at
		// most ten updates per second.
		speedDelay = configBytes[0] * 20 + 60;
		// Timed scrolling in states 14 and 16 cannot step until at least 4 s from here.
		currentTick = System.currentTimeMillis() + 4000;
		changeState(0);
	}

    /**
     * ゲームの状態の変更
     */
	private final void changeState(int newState)
    {
    	if(Checksums.keys[0]!=guardKey0) return;
        state=newState;

		// Entering any state sets stateEntered and zeroes dialogIndex, so per-state tick counters
		// start again from 0.
		stateEntered = true;
        dialogIndex = 0;
        
        System.out.println("state = "+newState);

        switch(newState)
        {
            case 12:
                commanderDead=false;
	            initPlayState();
	            playMidi(battleMapTrack, loopForever);
                break;
            case 5:
                stopMidi();
                // Once currentScenario is past lastScenario, progress resets to the first scenario of the
                // chapter with both text lines blanked.
                if(currentScenario > lastScenario) {
                    battleSaved = 0;
                    currentScenario = firstScenario;
                    startLine = " ";
                    continueLine = " ";
                    break;
                }
                startLine = "   \u7b2c"+Integer.toString(currentScenario)+"\u5173\uff1a";
                startLine+=labels[45];
                // The second line is built only when battleSaved is 1. Otherwise it is blanked and
                // confirmChoice is cleared.
                if(battleSaved == 1) {
                    continueLine = "   \u7b2c"+Integer.toString(currentScenario)+"\u5173\uff1a";
                    continueLine+=labels[46];
                }else{
                    continueLine = " ";
                    confirmChoice = 0;
                }
                break;
            case 6:
                helpScreen = 0;
                break;
            case 8:
	            try {
		            splashImage= Image.createImage("/about.png");
	            } catch (Exception e) {
	            }
                break;
            case 9:
	            stopMidi();
				quit(false);
				break;
            case 13:
                playMidi(scenarioCardTrack, playOnce);
                break;
            case 14:
				unloadImages(subImageGroup);
	            playMidi(storyTextTrack,loopForever);
                break;
            case 15:
	            unloadImages(tileImageGroup);
	            playMidi(storyTalkTrack, loopForever);
                break;
            case 16:
	            stopMidi();
				loadIntroImages();
                break;
            case 17:
				stopMidi();
                break;
            case 3:
                stopMidi();
				unloadImages(titleImageGroup);
				unloadImages(subImageGroup);
				unloadImages(splashImageGroup);
				loadArrowImages();
				loadMenuImages();
				loadCommandImages();
                break;
			case 18:
				creditIndex = 0;
				// Setting stateStartMs to -1 restarts the credit page timer used by state 18.
				stateStartMs = -1;
				canContinue = false;
				battleSaved = 0;
				currentScenario = firstScenario;
				playMidi(battleMapTrack, loopForever);
				break;
			case 0:
				try {
					introImage = Image.createImage("/com2us.png");
				} catch (Exception ex) {

				}
				break;
            case 1:
	            stopMidi();
				loadMapImages();
                loadBoxImages();
    			iconImages[14]=null;
                loadGameImages();
                try
                {
                    cmdImages[2]= Image.createImage("/cmd2.png");
					loadBattleInfoImages();
                    // Battle backgrounds 1..5 are loaded. An exception skips whatever remains in
                    // this block, but the state change still completes.
                    for (int i = 1; i < 6; i++) {
                        loadUnitBattleBackground(i);
                    }
                }
                catch(Exception e)
                {
                    System.out.println("loadIntroImages(): " + e);
                }

                break;
            case 2:
	            stopMidi();
				unloadImages(introImageGroup);
                gaugeValue = 0;
                arrowIndex = 0;

                loadTitleImages();
                loadMenuImages();
                loadCommandImages();
				requestMusic(1);
				break;
			case 4:
                stopMidi();
                // initGameState() runs only at the very start of a run: battleSaved 0 and the
                // chapter's first scenario.
                if(battleSaved == 0 && currentScenario == firstScenario) {
                    currentScenario = firstScenario;
                    initGameState();
                }
                break;
		}
	}

    private static long frameTimeMs=0;
    private static long lastTickMs=0;

    /**
     * メインループ。フレーム管理。
     */
    public void run()
    {
        if (Checksums.keys[2]!=guardKey2) return;
        while(true)
        {
            if(!quitting)
            {
				frameTimeMs = System.currentTimeMillis();
                // The loop yields instead of sleeping and updates only after more than speedDelay
                // ms have passed since the last update.
                if(frameTimeMs > lastTickMs + speedDelay){
                    lastTickMs = frameTimeMs;
                    tick();
                }

                Thread.yield();
            }
        }
    }

    /**
     * 状態の更新と再描画
     */
    private final void tick()
    {
    	if(Checksums.keys[7]!=guardKey7) return;

        updateState();
        requestRedraw();
    }

    /** @return 返回當前画面的活动時間 */
    public static int stateElapsedMs()
    {
        if (Checksums.keys[1]!=guardKey1) return 0;
        // A negative stateStartMs means "restart timing". The first call after a reset returns 0
        // and stamps the start. Callers set -1 to begin a new interval.
        if (stateStartMs < 0) stateStartMs = System.currentTimeMillis();
        return (int)(System.currentTimeMillis() - stateStartMs);
    }
    public static int elapsedMs() {
        if (Checksums.keys[7]!=guardKey7) return 0;
        // Uses the same negative-means-restart rule as stateElapsedMs(), with elapsedStartMs.
        if(elapsedStartMs < 0)
            elapsedStartMs = System.currentTimeMillis();
        return (int)(System.currentTimeMillis() - elapsedStartMs);
    }
    
    private final void updateState()
    {
    	if(Checksums.keys[7]!=guardKey7) return;
        switch(state)
        {
            case 0:
            {
                // blinkPhase flips between 0 and 1 on every tick of the intro.
                if(blinkPhase == 0){
                    blinkPhase = 1;
                }else{
                    blinkPhase = 0;
                }

                // Step 0 loads title images and step 2 loads resources. Steps 3..7 each wait over
                // 1000 ms, resetting the timer for the next step, so the intro takes at least 5 s.
                // It leaves for state 2 at step 10.
                switch (introStep){
                    case 0:
                        loadTitleImages();
                        introStep++;
                        break;
                    case 1:
                        introStep++;
                        break;
                    case 2:
                        loadResources();
                        introStep++;
                        break;
                    case 3:
                        if (stateElapsedMs() > 1000){
                            introStep++;
                            stateStartMs=-1L;
                        }
                        break;
                    case 4:
                        if (stateElapsedMs() > 1000){
                            introStep++;
                            stateStartMs=-1L;
                        }
                        break;
                    case 5:
                        if (stateElapsedMs() > 1000){
                            introStep++;
                            stateStartMs=-1L;
                        }
                        break;
                    case 6:
                        if (stateElapsedMs() > 1000){
                            introStep++;
                            stateStartMs=-1L;
                        }
                        break;
                    case 7:
                        if (stateElapsedMs() > 1000){
                            introStep++;
                            stateStartMs=-1L;
                        }
                        break;
                    case 8:
                        introStep++;
                        break;
                    case 9:
                        introStep++;
                        break;
                }
                dialogIndex++;
                if(introStep == 10){
                    changeState(2);
                }
                break;
            }
            case 1:
            {
                dialogIndex++;
                // startBattleMap() runs once, on the second tick after entering state 1, because
                // dialogIndex was zeroed on entry.
                if (dialogIndex == 2)
                {
                    startBattleMap();
                    if(battleFlag)
                        loadGame();
                }
                break;
            }
            case 2:
                // Each time frameDelays[arrowIndex] ms pass, the gauge first rises from 0 to 11,
                // then arrowIndex advances.
                if (stateElapsedMs() > frameDelays[arrowIndex])
                {
                    stateStartMs=-1;

                    if (gaugeValue <= 10){
                        gaugeValue++;
                    }else{
                        arrowIndex++;
                    }
                }
                // arrowIndex wraps after phase (11), so it stays within 0..11. This matches the
                // 12-entry frameDelays, arrowOffsetX and arrowOffsetY tables, so phase must stay below their
                // length.
                if (arrowIndex > phase)
                {
                    arrowIndex = 0;
                }
                break;
			case 12:
			{
				updateBattle();
			}
			break;
            case 14:
            {
                // Every 1500 ms the text scrolls up by lineHeight+2 (17 px). At 0, animTick counts
                // held steps until it exceeds byte 6 of the current 8-byte record in storyScript, then
                // moves to the next record.
                if(frameTimeMs >= currentTick && isFirstRun){
	                textScrollY -= lineHeight+2;
                    if(textScrollY<=0){
                        textScrollY = 0;
                        animTick++;
                        if(storyScript[scriptPos+6]<animTick){
                            scriptPos+=8;
                            animTick = 0;
                            advanceStory();
                        }
                    }
	                // Visible line count for the remaining height, e.g. textScrollY=0 gives
	                // (320-0-32)/17 = 16.
	                lineCount = (320 -textScrollY -32) / (lineHeight+2);
                    currentTick = System.currentTimeMillis() + 1500;
                }
                break;
            }
            case 16:
            {
                if(frameTimeMs >= currentTick){
    	            // endingLines must be non-null while in state 16.
    	            int len = endingLines.length;
    	            textScrollY -= lineHeight+2;
	                // Scrolling stops once half the text height has passed, e.g. 20 lines end at
	                // -170, then jumps to the full height -340.
	                if(textScrollY<=-len*(lineHeight+2)/2){
	                    textScrollY = -len*(lineHeight+2);
	                    animTick++;
                        // With dayCount 25 this stores (40-25)*1000 = 15000.
                        damageTotals[2]=(40-dayCount)*1000;
						buildLearnedSkills();
                        resultTab = 0;
                        // State 17 is entered before menu action 8 is set. lineCount below is
                        // still updated after the state change.
                        changeState(17);
                        requestMusic(8);
	                }
    	            lineCount = (320 -textScrollY) / (lineHeight+2);
                    currentTick = System.currentTimeMillis() + 2000;
                }
                break;
            }
			case 18:
			{
				// Each credit page shows for over 3000 ms. creditIndex cycles 0..7.
				if (stateElapsedMs() > 3000) {
					creditIndex++;
					stateStartMs = -1;
					if (creditIndex > 7) {
						creditIndex = 0;
					}
				}
				repaint(0,0,240,320);
				break;
			}
        }
    }
  public int settingLevel = 2;
  public int selectedOption = 0;
  public static final int KEY_SOFT_RIGHT = -7;
  public static final int KEY_RIGHT = -4;
  public int optionFlag;
  public int extraValue;
  protected static final int UNIT_DIR = 13;
  protected static final int UNIT_SIZE = 21;
  protected static final int MSG_84 = 84;
  protected static final int MSG_85 = 85;
  protected static final int MSG_86 = 86;
  protected static final int MSG_87 = 87;
  protected static final int MSG_88 = 88;
  protected static final int MSG_90 = 90;
  protected static final int MSG_166 = 166;
  private static long lastStepMillis;
  protected static final int MOVE_STEPS = 6;
  protected static final int MIN_COUNT = 1;
  private static int repeatCount;
  protected static int turnCount;
  protected static final int PAIR_SIZE = 2;
  protected static final int STEP_SIZE = 1;
  protected static final int HP_INDEX = 5;
  protected static final int MAX_LEVEL = 3;
  private static int stepIndex;
  private static int stepTicks;
  private static int moveScreenY;
  private static int moveScreenX;
  private static int stepFrame;
  private static int attackWaitTicks;
  private static boolean actionReady;
  private static int troopsBefore;
  private static int troopsAfter;
  private static int skillSlot;
  private static int confirmIndex;
  private static int targetX;
  private static int targetY;
  protected static int stageNumber;
  protected static final int MAX_RETRY = 3;
  private static int sprY;
  private static int activeSide;
  private static int selectIndex;
  protected static int bonusScore;
  protected static final int SIDE_ENEMY = 1;

/**
 * 戦闘処理の1ステップ
 */
private final void updateBattle() {
  // Returns without doing anything unless guardKey7 equals Checksums.keys[7]. Each method here
  // opens with the same kind of check against its own entry.
  if (guardKey7 != Checksums.keys[7]) {
    return;
  }

  // While pauseMenuOpen is set, no battle logic advances.
  if (!pauseMenuOpen) {

    // The fade stays up until fadeTicks passes 15, and it takes priority over scriptRunning and every
    // subState.
    if (fadeActive) {
      // 一定フレーム経過で表示を消す
      fadeTicks++;
      if (fadeTicks > 15) {
        fadeActive = false;
        needsRedraw = true;
      }
     return;
    } else if (scriptRunning) {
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
        if ((!commandMenuOpen) && (frameCounter != 3)) {
          activeUnit = selectedUnit;
          toggleIdleFrame();

          needsRedraw = true;
        }
        break;

      case 3: // ユニット移動
        // Path directions (buildPath) are 0 right, 1 left, 2 up and 3 down. A step lasts three calls
        // (stepTicks 0, 1, 2) of 6 px each, so it moves 18 px, and a path has at most 6 steps.
        if (stepIndex < MOVE_STEPS) {
          switch (pathDirs[stepIndex]) {
            case 0:
              moveScreenX += 6;
              break;
            case 1:
              moveScreenX -= 6;
              break;
            case 2:
              moveScreenY -= 6;
              break;
            case 3:
              moveScreenY += 6;
              break;
            default:
              break;
          }
        }

        if (stepTicks == 2) {
          stepIndex++;
          if (stepIndex < MOVE_STEPS) {
            // 次の移動方向に向きを合わせる
            if (turnSide == 0) {
              // Facing is dir × 2 + 3, giving 3, 5, 7 or 9; 11 is set when a unit's turn ends.
              ownUnits[selectedUnit][13] = (pathDirs[stepIndex] << 1) + 3;
            } else {
              enemyUnits[selectedUnit][13] = (pathDirs[stepIndex] << 1) + 3;
            }
            stepFrame = 0;
            stepTicks = 0;
            return;
          }

          if (turnSide == 0) {
            placeUnit(ownUnits[selectedUnit], false);
            setPhase(4);
            attackerUnit = findEnemyInRange(cursorX, cursorY, -1);
            layoutMenu(attackerUnit < 0 ? 0 : 1);
            return;
          }

          // An enemy is placed on the call that finishes its path. It decides what to do only on
          // the next call, when stepIndex passes 6 because stepTicks is still 2.
          if (stepIndex == MOVE_STEPS) {
            placeUnit(enemyUnits[selectedUnit], false);
            return;
          }

          // A non-negative baseIndex makes the enemy attack through phase 9; otherwise its turn
          // ends here.
          if (baseIndex >= 0) {
            attackerUnit = selectedUnit;
            setPhase(9);
            return;
          }

          checkEvents();
          enemyUnits[selectedUnit][13] = 11;
          aiTurnStep();
          return;
        }

        stepMoveFrame();
        stepTicks++;
        return;

      case 18:

        if (dialogIndex < 7) {
          dialogIndex++;
        }
        break;

      case 9:

        if (attackWaitTicks > 15) {
          computeOdds();
          confirmIndex = 0;

          setPhase(6);
          loadPortraits(ownUnits[baseIndex][0], enemyUnits[attackerUnit][0]);
        }
        attackWaitTicks++;
        break;

      case 12:
        needsRedraw = true;

        dialogIndex++;
        if ((dialogIndex > 4) && (!checkEvents())) {
          continueAfterEvents();
        }
        break;

      case 16:
        dialogIndex++;
        if (dialogIndex > 2) {
          layoutMenu(commandMenuId);
          setPhase(commandMenuId <= 1 ? 4 : 0);
        }
        break;

      case 10:

        if (dialogIndex >= 6) {
          if (!checkEvents()) {
            continueAfterEvents();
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

        damagePopupY -= 3;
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
              skillAttack = false;
              drawing = false;
              advanceTurn();
              break;

            case 2: // 02

              skillSlot = 0;
              skillAttack = false;
              drawing = false;
              // A second script runs only when the defender can answer and no bonus action is
              // pending. It restarts the script position and swaps attacker and defender stats for
              // the new side.
              if (actionReady && !defending) {

                actionCount = 0;
                drawPos = 0;

                // attackerX must use the side that just finished, before activeSide switches to
                // sceneSide. Side 0 gives 120 and side 1 gives 92.
                attackerX = 120 - (activeSide * 28);
                activeSide = sceneSide;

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
                  actionIndex = sectionOffsets[4];
                } else {
                  actionIndex = sectionOffsets[attackerStats[2] == 1 ? 1 : 0];
                }

              } else {
                defending = false;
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
              scriptImages[eventData[actionIndex + actionCount + 1] - 10] = loadImageResource("e", eventData[actionIndex + actionCount + 2 + activeSide], 51, ".png", 0, scriptImages[eventData[actionIndex + actionCount + 1] - 10]);

              if (pendingCount < 10) {
                // Only the first 10 ids are recorded; later images still load but are not listed.
                pendingIds[pendingCount] = eventData[actionIndex + actionCount + 2 + activeSide];
                pendingCount++;
              }

              actionCount += 4;
              drawPos += 4;
              break;

            case 5: // 05キャラ出現

              // The two fighters take opposite slots: attackerX follows the other side and defenderX
              // follows this side.
              attackerX = 120 - ((1 - activeSide) * 28);
              attackerY = getPanelY();

              defenderX = 120 - (activeSide * 28);
              defenderY = attackerY;

              effectType = skillAttack ? 2 : 0;

              sprY = countersB[sceneSide];

              actionReady = true;

              actionCount++;
              break;

            case 7: // 07攻撃画面キャラ移動

              defenderX += readSignedByte(2) * 160 / 100;
              defenderY += eventData[actionIndex + actionCount + 3] * 160 / 100;

              actionCount += 4;
              break;

            case 6: // 06攻撃画面キャラ移動

              attackerX += readSignedByte(2) * 160 / 100;
              attackerY +=eventData[actionIndex + actionCount + 3] * 160 / 100;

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

              sceneSide = 1 - sceneSide;

              attackerX = (activeSide == 0) ? battleBoxX - 28 : battleBoxX + battleBoxWidth;
              attackerY = getPanelY();

              defenderX = 120 - (activeSide * (28));
              defenderY = attackerY;

              sprY = countersB[sceneSide];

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

              damagePopupShown = false;

              if (defenderFell) {
                attackCount = 1;
                defenderFell = false;
              } else {
                // Outside a confirm, actionReady decides whether opcode 2 starts the counter
                // script. When configBytes[2] is 0, an out-of-reach defender gets effect 8.
                actionReady = isInRange(sceneSide);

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
              if (!dodged[1 - activeSide]) {
                if (!evasionActive[1 - activeSide]) {

                  damagePopupX = defenderX - 2;
                  damagePopupY = defenderY - 15;
                  damagePopupShown = true;
                  troopsBefore = enemyStats[HP_INDEX];

                  enemyStats[HP_INDEX] -= computeDamage(attackerStats, enemyStats, activeSide);

                  troopsAfter = enemyStats[HP_INDEX];

                  if (troopsAfter < 0) {
                    troopsAfter = 0;
                  }

                  // The total adds the clamped loss, so overkill is not counted. A 300 HP target
                  // hit for 500 adds 300 and shows an empty bar, while enemyStats[5] itself holds
                  // -200.
                  damageTotals[0 + activeSide] += (troopsBefore - troopsAfter);

                  if (configBytes[2] == 0) {

                    // Effect 4 is chosen when the target survives having lost no more than 2000
                    // and no more than half its HP. For example, 5000 to 3000 gives 4, and 5000 to
                    // 2400 gives 6.
                    if ((troopsAfter > 0) && (((troopsBefore - 2000) <= troopsAfter)
                      && ((troopsBefore / 2) <= troopsAfter))) {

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

              imageX[eventData[actionIndex + actionCount + 1]] = activeSide == 0 ? (battleBoxX - 20) : (battleBoxX + battleBoxWidth);

              actionCount += 3;
              drawPos += 3;
              break;

            case 18: // 12座標にエフェクト

              // Byte 3 chooses the anchor: 0 means the fighter at attackerX, and any other value
              // means the one at defenderX.
              if (eventData[actionIndex + actionCount + 3] == 0) {
                imageX[eventData[actionIndex + actionCount + 1]] = attackerX + 20 + readSignedByte(4);
                imageY[eventData[actionIndex + actionCount + 1]] = attackerY + eventData[actionIndex + actionCount + 5];
              } else {
                imageX[eventData[actionIndex + actionCount + 1]] = defenderX + 20 + readSignedByte(4);
                imageY[eventData[actionIndex + actionCount + 1]] = defenderY + eventData[actionIndex + actionCount + 5];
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
            skillAttack = false;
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
if (guardKey6 != Checksums.keys[6]) {
return;
}
  try {

    resourceStream = getClass().getResourceAsStream("/ub.scr");

    readFully(resourceStream, readBuffer, 0, 1024); // 先頭1024バイトまで読み込む

    // The header starts with a big-endian word giving where the data begins, followed by seven
    // big-endian section offsets. For example, bytes 0x01 0x00 give dataStart 256.
    int dataStart = (readBuffer[0] & 0xff) << 8 | (readBuffer[1] & 0xff);

    for (int i = 0; i < 7; i++) { // sectionは 7
      // Section offsets are stored relative to dataStart, so sectionOffsets[i] indexes eventData directly.
      // sectionOffsets[6] is the length of the common block. For example, a raw 0x0140 with dataStart 256
      // gives 64.
      sectionOffsets[i] = ((readBuffer[(i + 1) << 1] & 0xff) << 8 | (readBuffer[((i + 1) << 1) + 1] & 0xff)) - dataStart;
    }

    copyBytes(readBuffer, dataStart, eventData, 0, sectionOffsets[6]);

    resourceStream.close();
    resourceStream = null;

  } catch (Exception e) {
  }
}


/**
 * リソース処理2(データを部分読み込み)
 */
private final void loadChunk(int number) {
if (guardKey4 != Checksums.keys[4]) {
return;
}

  number += 7;

  try {

    resourceStream = getClass().getResourceAsStream("/ub.scr");

    readFully(resourceStream, readBuffer, 0, 7224);

    // Header entry k sits at bytes 2k and 2k+1, big-endian. Adding 7 skips the dataStart word and
    // the first six section entries, so chunk 0 spans entries 7 to 8 (bytes 14 to 17). These
    // offsets index readBuffer directly and are not reduced by dataStart, so dataEnd must stay
    // within the 7224 bytes read.
    int dataStart = (readBuffer[number << 1] & 0xff) << 8 | (readBuffer[(number << 1) + 1] & 0xff);
    int dataEnd = (readBuffer[(number + 1) << 1] & 0xff) << 8 | (readBuffer[((number + 1) << 1) + 1] & 0xff);
    // Chunks are copied in right after the common block at sectionOffsets[6], so each call overwrites the
    // chunk loaded before it.
    copyBytes(readBuffer, dataStart, eventData, sectionOffsets[6], (dataEnd - dataStart));

    resourceStream.close();
    resourceStream = null;

  } catch (Exception e) {
  }
}

/**
 * 現在位置からのオフセットのデータを読む（activeSideが0以外なら符号反転）
 */
private final int readSignedByte(int offset) {

if (guardKey5 != Checksums.keys[5]) {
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

if (guardKey2 != Checksums.keys[2]) {
return;
}


  // With no own units left, the game shows message 17 and ends the battle as a defeat step (17)
  // does, before any facing is reset.
  if (countAlive(0) <= 0) {

System.out.println("*****************GR_REMAIN_DAYS_1*************");

    showMessage(17);
    actionType = 17;
    dialogIndex = 0;
    scriptRunning = true;
    return;
  }

  if (turnSide == 0) {
    ownUnits[baseIndex][13] = 11;
    selectFirstUnit();
    centerView();
    setPhase(0);
  } else {
    enemyUnits[attackerUnit][13] = 11;
    aiTurnStep();
  }

  requestMusic(turnSide == 0 ? 2 : 8);
}

private final void drawImageRow(Graphics g, int count, int x, int y, boolean centered) {
if (guardKey1 != Checksums.keys[1]) {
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
if (guardKey7 != Checksums.keys[7]) {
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
if (guardKey4 != Checksums.keys[4]) {
return;
}

  switch (state) {
    case 0:
      drawSplash(g);
      break;
    case 5:
      drawContinueChoice(g);
      break;
    case 17:
      drawStatusPanel(g);
      break;
    case 8:

      paintAboutPage(g);
      break;

    case 13:
      paintScenarioCard(g);
      break;
    case 15:
      drawDialogPanel(g);
      break;
    case 16:
      drawEpilogue(g);
      break;

    case 12:
      paintGame(g);
      break;

    case 14:
      drawTextLines(g);
      break;

    case 18:
      drawCredits(g);
      break;

    case 4:

      drawNewGameQuestion(g);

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
      drawMainMenu(g);

      break;

  }

  // Corner images are drawn last for every state; states without a case above draw only these.
  drawCornerImages(g);
}

private void requestRedraw() {
if (guardKey2 != Checksums.keys[2]) {
return;
}


  if (pauseMenuOpen) {
    repaintRegion(0, 0, 240, 320);
    return;
  }

  // Checks run in order: pauseMenuOpen, then a pending full redraw (cleared here), then commandMenuOpen's
  // clip. The fade strip (y 140 to 180) does not return, so the state switch still runs after it.
  if ((needsRedraw) || (scriptRunning)) {
    repaintRegion(0, 0, 240, 320);

    needsRedraw = false;
    return;
  }

  if (commandMenuOpen) {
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
          repaintRegion(screenX(cursorX) - 18, screenY(cursorY) - 18, 64, 74);
          break;
        case 6:
          repaintRegion(battleBoxX, battleBoxY, battleBoxWidth, battleBoxHeight);
          break;
        case 3:
          repaintRegion(0, 0, 240, 320);
          break;
        case 8:
          repaintRegion(battleBoxX, battleBoxY, battleBoxWidth, battleBoxHeight);
          break;
        case 5:
          repaintRegion(boxX, boxY, panelWidth, panelHeight);
          break;

        case 0:
          // frameCounter 3 asks for a single repaint of the 64×74 area around the cursor, and
          // setting it to 4 marks that repaint as done.
          if (frameCounter == 3) {
            frameCounter = 4;
            repaintRegion(screenX(cursorX) - 18, screenY(cursorY) - 18, 64, 74);
          } else {
            repaintRegion(0, 0, 240, 320);
          }
          break;

        case 7:
          if (frameCounter == 3) {
            frameCounter = 4;
            repaintRegion(screenX(targetX) - 18, screenY(targetY) - 18, 64, 74);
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
if (guardKey6 != Checksums.keys[6]) {
return;
}

  repaint(x, y, w, h);
  // serviceRepaints blocks until the pending paint has finished.
  serviceRepaints();
}
	public int itemIndex = 0;
    public static final int KEY_SOFT_LEFT = -6;
    protected static final int defaultPad = 16;
    protected static final int OFFSET_SMALL = 21;
    protected static final int OFFSET_MEDIUM = 43;
    protected static final int CODE_A = 'A';
    protected static final int STATE_ASK = 16 * 5 + 6;
    protected static final int STATE_BATTLE = 16 * 5 + 11;
    protected static final int STATE_OPTIONS_PANEL = 16 * 8 + 1;
    protected static final int STATE_CONFIRM_PANEL = 16 * 8 + 15;
    protected static final int MODE_END = 16 * 10 + 6;
    protected static final int ROW_OFFSET = 24;
    protected static final int ACTION_MOVE = 2;
    private static int leftPortraitId;
    private static int rightPortraitId;
    protected static final int MAX_PARTY = 5; // 5 parties
    protected static final int INDEX_SECOND = 3;
    private static int tilesetColumns;
    protected static final int padMedium = 1 * 3;
    private static int messageId;
    private static int randomStep;

    /**
     * Maps a touch to a key code using fixed 240x320 screen coordinates. Returns 0 when nothing is
     * hit. Every value returned is above -100, so pointerPressed forwards all of them, including
     * 0. All bounds are strict, so a touch on an edge pixel misses.
     */
    protected int mapPointerToKey(int pointerX, int pointerY) {
        if (guardKey3 != Checksums.keys[3]) {
            return 0;
        }
        switch (state) {
            case 2:
                // Any key leaves the title (handleTitleKey), so the tap is passed on as key 0.
                return 0;
            case 3:
                {
                    int baseX = 84;
                    // Centres a five-row block vertically. With rowHeight 40 this gives (320 -
                    // 200) / 2 = 60, so row 0 is hit from y 66 up to 64 + the button height.
                    int baseY = (320 - 5 * rowHeight) / 2;
                    if (pointerX > baseX + 17 && pointerX < baseX + 17 + buttons[0].getWidth()
                            && pointerY > baseY + 5 && pointerY < baseY + 5 + buttons[0].getHeight()) {
                        // lastMode records which row was touched. Every row then returns the same
                        // soft key, so the key handler must read lastMode to tell the rows apart.
                        lastMode = 0;
                        return KEY_SOFT_LEFT;
                    }
                    if (pointerX > baseX + 17 && pointerX < baseX + 17 + buttons[0].getWidth()
                            && pointerY > baseY + 5 + 1 * rowHeight && pointerY < baseY + 5 + 1 * rowHeight + buttons[0].getHeight()) {
                        lastMode = 1;
                        return KEY_SOFT_LEFT;
                    }
                    if (pointerX > baseX + 17 && pointerX < baseX + 17 + buttons[0].getWidth()
                            && pointerY > baseY + 5 + 2 * rowHeight && pointerY < baseY + 5 + 2 * rowHeight + buttons[0].getHeight()) {
                        lastMode = 2;
                        return KEY_SOFT_LEFT;
                    }
                    if (pointerX > baseX + 17 && pointerX < baseX + 17 + buttons[0].getWidth()
                            && pointerY > baseY + 5 + 3 * rowHeight && pointerY < baseY + 5 + 3 * rowHeight + buttons[0].getHeight()) {
                        lastMode = 3;
                        return KEY_SOFT_LEFT;
                    }
                    if (pointerX > baseX + 17 && pointerX < baseX + 17 + buttons[0].getWidth()
                            && pointerY > baseY + 5 + 4 * rowHeight && pointerY < baseY + 5 + 4 * rowHeight + buttons[0].getHeight()) {
                        lastMode = 4;
                        return KEY_SOFT_LEFT;
                    }
                    if (pointerX > baseX + 17 && pointerX < baseX + 17 + buttons[0].getWidth()
                            && pointerY > baseY + 5 + 5 * rowHeight && pointerY < baseY + 5 + 5 * rowHeight + buttons[0].getHeight()) {
                        lastMode = 5;
                        return KEY_SOFT_LEFT;
                    }
                    break;
                }
            case 4:
                // lineHeight << 1 is twice lineHeight. With lineHeight 14 the band runs from y 199
                // to 227.
                if (pointerX > 80 && pointerX < 110 && pointerY > 160 + (lineHeight << 1) + 10 && pointerY < 160 + (lineHeight << 1) + 40)
                {
                    return '1';
                }
                if (pointerX > 130 && pointerX < 165 && pointerY > 160 + (lineHeight << 1) + 10 && pointerY < 160 + (lineHeight << 1) + 40)
                {
                    return '2';
                }
                break;
            case 5:
                if (pointerX > 25 && pointerX < 145 && pointerY > 160 - (lineHeight + 2) && pointerY < 160 - (lineHeight + 2) + 15)
                {
                    confirmChoice = 0;
                    return KEY_SOFT_LEFT;
                }
                if (pointerX > 25 && pointerX < 145 && pointerY > 160 - (lineHeight + 2) + 20 && pointerY < 160 - (lineHeight + 2) + 40
                        && continueLine != " ")
                {
                    confirmChoice = 1;
                    return KEY_SOFT_LEFT;
                }
                if (pointerX > 0 && pointerX < commandImages[2].getWidth() && pointerY > 320 - commandImages[2].getHeight() - 10)
                {
                    return KEY_SOFT_LEFT;
                }
                break;
            default:
                break;
        }
        // The first switch only catches taps on content areas. This second switch checks the
        // command buttons along the bottom edge.
        switch (state) {
            case 3:
                if (pointerX > 0 && pointerX < commandImages[2].getWidth()
                && pointerY > 320 - commandImages[2].getHeight() - 10
                && pointerY < 320) {
                    return KEY_SOFT_LEFT;
                }
                if (pointerX > 240 - commandImages[1].getWidth() - 10
                && pointerX < 240 && pointerY > 320 - commandImages[1].getHeight() - 10 && pointerY < 320) {
                    return KEY_SOFT_RIGHT;
                }
                break;
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 18:
                if (pointerX > 240 - commandImages[1].getWidth() - 10 && pointerX < 240
                && pointerY > 320 - commandImages[1].getHeight() - 10
                && pointerY < 320) {
                    return KEY_SOFT_RIGHT;
                }
                break;
            case 6:
                switch (helpScreen) {
                    case 0:
                    if (pointerX > 75 && pointerX < 155
                    && pointerY > 160 - ((lineHeight + 2) << 1) - 5 + 15
                    && pointerY < 160 - ((lineHeight + 2) << 1) - 5 + 20 + 15) {
                    return '1';
                    }
                    if (pointerX > 75 && pointerX < 155
                        && pointerY > 160 - ((lineHeight + 2) << 1) - 5 + (lineHeight + 12) + 15
                        && pointerY < 160 - ((lineHeight + 2) << 1) - 5 + 20 + (lineHeight + 12) + 15) {
                        return '2';
                    }
                    break;
                    case 2:
                    // '6' is only produced while itemIndex < 3, and '4' only while itemIndex > 0.
                    if (itemIndex < 3 && pointerX > 146 && pointerX < 146 + arrowImages[3].getWidth() + 10
                        && pointerY > boardY + boardHeight - 37
                        && pointerY < boardY + boardHeight - 37 + arrowImages[3].getHeight() + 10) {
                        return '6';
                    }
                    if (itemIndex > 0 && pointerX > 65 && pointerX < 65 + arrowImages[3].getWidth() + 10
                        && pointerY > boardY + boardHeight - 37
                        && pointerY < boardY + boardHeight - 37 + arrowImages[3].getHeight() + 10) {
                        return '4';
                    }
                    break;
                    default:
                    break;
                }
                if (pointerX > 0 && pointerX < commandImages[2].getWidth()
                && pointerY > 320 - commandImages[2].getHeight() - 10
                && pointerY < 320) {
                    return KEY_SOFT_LEFT;
                }
                if (pointerX > 240 - commandImages[1].getWidth() - 10
                && pointerX < 240 && pointerY > 320 - commandImages[1].getHeight() - 10 && pointerY < 320) {
                    return KEY_SOFT_RIGHT;
                }
                break;
        case 12:
            if ((pauseMenuOpen) && (pauseSubmenuOpen)) {
                switch (pauseMenuIndex) {
                    case 1:
                    // (320 - lineHeight * 9) >> 1 centres a nine-line panel. With lineHeight 14
                    // the OK button band starts below y 97 + 1 + 151 = 249.
                    if (pointerX > 106 && pointerX < 106 + cmdImages[2].getWidth()
                    && pointerY > ((320 - lineHeight * 9) >> 1) + 1 + 151
                    && pointerY < ((320 - lineHeight * 9) >> 1) + 1 + 151 + cmdImages[2].getHeight())
                    {
                            // OK
                            pauseSubmenuOpen = false;
                        }
                        break;
                    case 2:
                    case 3:
                        // The settings and help pages draw their back button bottom-right
                        // (drawPauseMenu); a tap on it is their -7.
                        if (pointerX > 240 - commandImages[1].getWidth() - 10 && pointerX < 240
                        && pointerY > 320 - commandImages[1].getHeight() - 10
                        && pointerY < 320) {
                            return KEY_SOFT_RIGHT;
                        }
                        break;
                    default:
                        break;
                }
            }
            // Every branch of this switch returns, so case 12 never falls into case 13.
            switch (subState) {
                case 0:
                    // A tap on this area flips infoVisible. The checks after it can still change
                    // the result for the same tap.
                    if (pointerX > 240 - arrowImages[2].getWidth() - 10
                    && pointerX < 240 - arrowImages[2].getWidth() + arrowImages[2].getWidth()
                    && pointerY > 160 - arrowImages[2].getHeight() - 10
                    && pointerY < 160 - arrowImages[2].getHeight() + 30) {
                        if(!infoVisible)
                        {
                            infoVisible = true;
                        }
                        else{
                            infoVisible = false;
                        }
                    }
                    // Any tap in the left 160 pixels hides the info panel. This check runs after
                    // the toggle above.
                    if (pointerX > 0 && pointerX < 160
                    && pointerY > 0
                    && pointerY < 320) {
                            infoVisible = false;
                    }
                    if(infoVisible)
                    {
                        // While the panel is shown, its right column is split into 22-pixel bands
                        // that return '5', '*', '#' and '0' from top to bottom.
                        if (pointerX > 163 && pointerX < 240
                            && pointerY > 107 && pointerY < 129) {
                          return '5';
                      }
                      else if (pointerX > 163 && pointerX < 240
                      && pointerY > 129 && pointerY < 151) {
                          return '*';
                      }
                      else if (pointerX > 163 && pointerX < 240
                      && pointerY > 151 && pointerY < 173) {
                          return '#';
                      }
                      else if (pointerX > 163 && pointerX < 240
                      && pointerY > 173 && pointerY < 195) {
                          return '0';
                      }
                    }
                    return 0;
                case 18:
                    if (pointerX > 106 && pointerX < 106 + cmdImages[2].getWidth()
                    && pointerY > ((320 - lineHeight * 9) >> 1) + 1 + 151
                    && pointerY < ((320 - lineHeight * 9) >> 1) + 1 + 151 + cmdImages[2].getHeight()) {
                        // OK
                        setPhase(0);
                        playMidi(battleMapTrack, loopForever);
                    }
                    return 0;
                default:
                    return 0;
            }
            case 13:
            if (pointerX > 0 && pointerX < commandImages[3].getWidth()
            && pointerY > 320 - commandImages[3].getHeight() - 10
            && pointerY < 320) {
                return KEY_SOFT_LEFT;
            }
            if (pointerX > 240 - commandImages[1].getWidth() - 10
            && pointerX < 240 && pointerY > 320 - commandImages[1].getHeight() - 10 && pointerY < 320)
            {
                return KEY_SOFT_RIGHT;
            }
            break;
            case 14:
            case 15:
            // As on the other screens, the button drawn bottom-left is the left soft key's (next)
            // and the one drawn bottom-right the right soft key's (skip).
            if (pointerX > 0 && pointerX < cmdImages[1].getWidth()
            && pointerY > 320 - cmdImages[1].getHeight() - 10
            && pointerY < 320) {
                return KEY_SOFT_LEFT;
            }
            if (pointerX > 240 - cmdImages[1].getWidth() - 10
            && pointerX < 240 && pointerY > 320 - cmdImages[1].getHeight() - 10 && pointerY < 320) {
                return KEY_SOFT_RIGHT;
            }
            break;
            case 16:
            case 17:
            // Only x is tested here, so a tap at any height in the left-hand strip, where
            // cmdImages[1] is drawn, counts.
            if (pointerX > 0
            && pointerX < cmdImages[1].getWidth() + 10) {
                return KEY_SOFT_LEFT;
            }
            break;
            default:
            break;
        }
        return 0;
    }
    
  
    /**
     * Binding with keyPressed and pointerPressed
     */
    protected void pointerPressed(int pointerX, int pointerY) {
        if (guardKey5 != Checksums.keys[5]) {
            return;
        }
        int key;
        // A tap is passed to keyPressed as the key it maps to, so touches behave like key presses.
        if ((key = mapPointerToKey(pointerX, pointerY)) > -100) {
            keyPressed(key);
        }
    }
    
    protected void keyPressed(int code) {
        if (guardKey5 != Checksums.keys[5]) {
            return;
        }
        // counter is reset to 0 before dispatch, so the counter < 3 gate in handleKey always
        // passes for a real key press.
        keyCode = code;
        counter = 0;
        handleKey(keyCode);
    }

    protected void keyReleased(int code) {
        if (guardKey4 != Checksums.keys[4]) {
            return;
        }
        keyHeld = 0;
    }

    /**
    * Xu ly key.
    *
    * @param code KEY code
    */
    private final void handleKey(int code) {
        // Dispatches one key to the handler for the current state. State 9 and any unlisted state
        // ignore keys.
        if (guardKey6 != Checksums.keys[6]) {
            return;
        }
        if (counter < 3) {
            // Raising counter to 3 blocks further dispatch until something resets it to 0.
            counter = 3;
            switch (state) {
                case 2:
                handleTitleKey(code);
                break;
                case 3:
                handleMainMenuKey(code);
                break;
                case 4:
                handleNewGameKey(code);
                break;
                case 5:
                handleContinueKey(code);
                break;
                case 6:
                handleHelpKey(code);
                break;
                case 7:
                handleSettingsKey(code);
                break;
                case 8:
                handleAboutKey(code);
                break;
                case 9:
                break;
                case 12:
                handleGameKey(code);
                break;
                case 13:
                handleScenarioCardKey(code);
                break;
                case 14:
                handleStoryTextKey(code);
                break;
                case 15:
                handleStoryKey(code);
                break;
                case 16:
                {
                    // Only -5, KEY_NUM5 and the left soft key advance the credits. Other keys are
                    // ignored.
                    if (code != -5 && code != KEY_NUM5 && code != KEY_SOFT_LEFT) {
                        return;
                    }
                    // Each press scrolls one line of lineHeight + 2 pixels. Once every credit line
                    // has passed, animTick moves on instead. With lineHeight 14 and 10 lines that
                    // happens at textScrollY -160.
                    if (textScrollY <= -endingLines.length * (lineHeight + 2)) {
                        animTick += 3;
                    } else {
                        textScrollY -= lineHeight + 2;
                        // Lines now on screen or above it. With lineHeight 14 and textScrollY -16 this
                        // is 336 / 16 = 21.
                        lineCount = (320 - textScrollY) / (lineHeight + 2);
                    }
                    // The scroll timer restarts from the current tick, so a key press and the
                    // timed scroll do not step twice at once.
                    frameTimeMs = currentTick;
                    break;
                }
                case 17:
                if (code != -5 && code != KEY_NUM5 && code != KEY_SOFT_LEFT) {
                    return;
                }
                // Steps 0, 1 and 2 are taken one per key press. needsRedraw is set afterwards in
                // every case.
                switch (resultTab) {
                    case 0:
                    if (levelUps[0][0] < 0) {
                        if (canContinue) {
                            changeState(18);
                        } else {
                            initGameState();
                        }
                    } else {
                        resultTab = 1;
                    }
                    // damageTotals must have at least 4 entries.
                    for (int i = 0; i < 4; i++) {
                        damageTotals[i] = 0;
                    }
                    dayCount = 1;
                    saveGame(true);
                    break;
                    case 1:
                    // An empty list (listEnd 0) skips paging and goes straight on, as the last page does.
                    if (listEnd > 0) {
                        listStart = 0;
                        resultTab = 2;
                    } else if (canContinue) {
                        changeState(18);
                    } else {
                        initGameState();
                    }
                    break;
                    case 2:
                    // Pages show two entries each. With listEnd 5, listStart goes 0, 2, 4, and the
                    // press at 4 finishes because 6 >= 5.
                    if (listStart + 2 >= listEnd) {
                        if (canContinue) {
                            changeState(18);
                        } else {
                            initGameState();
                        }
                    } else {
                        listStart += 2;
                    }
                    break;
                    default:
                    break;
                }
                needsRedraw = true;
                break;
                case 18:
                handleCreditsKey(code);
                break;
                default:
                break;
            }
        }
    }
    
    private final void fillBackground(Graphics g, int color) {
        if (guardKey0 != Checksums.keys[0]) {
            return;
        }
        // The clip is reset first, so a clip left by earlier drawing cannot limit the fill.
        g.setClip(0, 0, 240, 320);
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
    }

    private static final void drawImageClipped(Graphics g, int clipX, int clipY, Image img, int srcX, int srcY, int w, int h) {
        if (guardKey6 != Checksums.keys[6]) {
            return;
        }
        // Draws the w x h region at (srcX, srcY) of img to (clipX, clipY). With srcX 36 and clipX
        // 10 the image is placed at x -26, so column 36 lands at x 10. The full-screen clip is
        // restored afterwards.
        g.setClip(clipX, clipY, w, h);
        g.drawImage(img, clipX - srcX, clipY - srcY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 240, 320);
    }

    private static int randomBelow(int bound) {
        if (guardKey3 != Checksums.keys[3]) {
            return 0;
        }
        // bound must not be 0, or % throws ArithmeticException.
        return Math.abs(random.nextInt()) % bound;
    }

    private void loadMapImages() {
        if (guardKey1 != Checksums.keys[1]) {
            return;
        }
        // releaseImage returns null, so these lines drop the cached images. loadImageResource only decodes
        // a .dat image when it is passed null, so clearing first forces a fresh load.
        imageCache[1] = releaseImage(imageCache[1]);
        imageCache[4] = releaseImage(imageCache[4]);
        loadUnitImages(1);
        imageCache[4] = loadImageResource("map", weather, 2, ".dat", 0, imageCache[4]);
        // Map width divided by 18. A 360-pixel image gives 20.
        tilesetColumns = imageCache[4].getWidth() / 18;
        // loadedWeather holds the last loaded weather. Slot 6 is dropped only when that changes.
        if (loadedWeather != weather) {
            imageCache[6] = releaseImage(imageCache[6]);
            loadedWeather = weather;
        }
    }

    private final void loadPortraits(int leftId, int rightId) {
        if (guardKey1 != Checksums.keys[1]) {
            return;
        }
        // Portraits reload only when the index changes. A failed load is swallowed and leaves the
        // slot null. The index is still recorded, so the same index is not tried again.
        if (leftPortraitId != leftId) {
            imageCache[2] = releaseImage(imageCache[2]);
            portraitImages[0] = null;
            try {
                portraitImages[0] = loadImage("c" + leftId, 0, 1, null);
            } catch (Exception e) {}
        }
        if (rightPortraitId != rightId) {
            // 45 and 46 reuse the images of 41 and 44
            if (rightId == 45) {
                rightId = 41;
            } else if (rightId == 46) {
                rightId = 44;
            }
            imageCache[3] = releaseImage(imageCache[3]);
            portraitImages[1] = null;
            try {
                portraitImages[1] = loadImage("c" + rightId, 0, 1, null);
            } catch (Exception e) {}
        }
        leftPortraitId = leftId;
        // rightPortraitId stores the remapped number, so 45 is stored as 41 and 46 as 44.
        rightPortraitId = rightId;
    }

    private final void loadUnitImages(int which) {
        if (guardKey2 != Checksums.keys[2]) {
            return;
        }
        // Slot 0 is loaded once and kept. Slot 1 is reloaded on every call, for enemyUnits[0][1].
        if (which == 0) {
            if (imageCache[0] == null) {
                imageCache[0] = loadImageResource("u", 0, 6, ".dat", 0, imageCache[0]);
                return;
            }
        } else {
            imageCache[1] = loadImageResource("u", enemyUnits[0][1], 6, ".dat", 0, imageCache[1]);
        }
    }

    private final Image loadImageResource(String name, int index, int numbered, String ext, int reserved, Image image) {
        if (guardKey6 != Checksums.keys[6]) {
            return null;
        }
        // Frees memory before reading a whole resource into a new buffer.
        System.gc();
        try {
            if (ext.equals(".dat")) {
                // .dat resources start with a 5-character length header
                InputStream in = getClass().getResourceAsStream("/" + name + index + ".dat");
                // Integer.parseInt accepts leading zeros, so a header of "01234" means 1234 data
                // bytes.
                byte[] header = new byte[5];
                readFully(in, header, 0, 5);
                int size;
                byte[] data = new byte[size = Integer.parseInt(new String(header))];
                readFully(in, data, 0, size);
                // A non-null image is returned as passed. The data is read but not decoded.
                if (image == null) {
                    image = Image.createImage(data, 0, size);
                }
                in.close();
                System.gc();
                return image;
            }
            // numbered <= 0 loads the bare name without the index.
            if (numbered <= 0) {
                resourceStream = getClass().getResourceAsStream("/" + name + ext);
            } else {
                resourceStream = getClass().getResourceAsStream("/" + name + index + ext);
            }
            int available = resourceStream.available();
            // readBuffer is shared and must be at least as large as the biggest resource loaded
            // this way.
            readFully(resourceStream, readBuffer, 0, available);
            Image loaded = Image.createImage(readBuffer, 0, available);
            resourceStream.close();
            resourceStream = null;
            return loaded;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Releases an image reference; always returns null.
     *
     * @param image Image
     */
    private static final Image releaseImage(Image image) {
        if (guardKey6 != Checksums.keys[6]) {
            return null;
        }
        return null;
    }

    /**
     * Setting.
     */
    private final void requestScriptMusic(int setting) {
        if (guardKey5 != Checksums.keys[5]) {
            return;
        }
        // 0 and 100 leave requestedMusic unchanged.
        if (setting != 0 && setting != 100) {
            requestMusic(setting);
        }
    }

    private final void requestMusic(int action) {
        if (guardKey5 != Checksums.keys[5]) {
            return;
        }
        // requestedMusic only changes while configBytes[1] (music off) is not 1.
        if (configBytes[1] != 1) {
            requestedMusic = action;
            switch (action) {
                default:
                    break;
            }
        }
    }

    private void drawLoadingProgress(Graphics g) {
        if (guardKey4 != Checksums.keys[4]) {
            return;
        }
        // Each step is 20 pixels to the right. With introStep 3 the icon is at x 80, the value (3
        // + 1) * 10 = 40 is drawn at x 93, and loadingImages[2] at x 103.
        if (blinkPhase == 0) {
            g.drawImage(loadingImages[0], 20 + introStep * 20, 270, Graphics.TOP |
            Graphics.LEFT);
        } else {
            g.drawImage(loadingImages[1], 20 + introStep * 20, 270, Graphics.TOP |
                Graphics.LEFT);
        }
        g.setColor(0x000000);
        drawNumber(g, 20 + introStep * 20 + 13, 260, (introStep + 1) * 10, 2, 0);
        g.drawImage(loadingImages[2], 20 + introStep * 20 + 23, 260, Graphics.TOP |
            Graphics.LEFT);
    }

    private final void drawSplash(Graphics g) {
        if (guardKey7 != Checksums.keys[7]) {
            return;
        }
        fillBackground(g, 0xFFFFFF);
        // Centres introImage on the 240x320 screen at (120, 160).
        g.drawImage(introImage, 120 - introImage.getWidth() / 2,
            160 - introImage.getHeight() / 2, Graphics.TOP |
            Graphics.LEFT);
        drawLoadingProgress(g);
    }

    private void unloadImages(int type) {
        if (guardKey2 != Checksums.keys[2]) {
            return;
        }
        try {
            System.out.println("unload: " + type);
            // The counts bound each loop, so each array must be at least as long as its count.
            switch (type) {
                case 0:
                    introImage = null;
                    break;
                case 1:
                    for (int i = 0; i < bigImageCount; i++) {
                        titleImages[i] = null;
                    }
                    for (int i = 0; i < animCount; i++) {
                        animations[i] = null;
                    }
                    break;
                case 2:
                    for (int i = 0; i < menuBgCount; i++) {
                        menuBgImages[i] = null;
                    }
                    for (int i = 0; i < buttonCount; i++) {
                        buttons[i] = null;
                    }
                    break;
                case 3:
                    splashImage = null;
                    break;
                case 4:
                    for (int i = 0; i < subCount; i++) {
                        subImages[i] = null;
                    }
                    break;
                case 5:
                    for (int i = 0; i < introCount; i++) {
                        tileImages[i] = null;
                    }
                    break;
                case 6:
                    for (int i = 0; i < cachedCount; i++) {
                        if (cachedImages[i] != null) {
                            cachedImages[i] = null;
                        }
                    }
                    break;
                default:
                    break;
            }
            System.gc();
            // After each unload the thread sleeps 50 ms following System.gc. An interrupt is
            // caught and logged like any other error.
            Thread.sleep(50L);
        } catch (Exception e) {
            System.out.println("Error on unload: " + e);
        }
    }

    public void hideNotify() {
        if (guardKey5 != Checksums.keys[5]) {
            return;
        }
        // Music stops while hidden. An open dialog's pauseMenuIndex is kept in savedPauseMenuIndex so
        // showNotify can restore it.
        stopMidi();
        if(pauseSubmenuOpen){
           savedPauseMenuIndex = pauseMenuIndex; 
       }
    }

    public void showNotify() {
        if (guardKey0 != Checksums.keys[0]) {
            return;
        }
        if (state == 12) {
            // Sub-states 6 and 8 keep their screen. Other sub-states rebuild the menu unless
            // commanderDead is set.
            switch (subState) {
                case 6:
                case 8:
                break;
                default:
                if (!commanderDead) {
                    openPauseMenu();
                }
                break;
            }
            if(pauseSubmenuOpen){
             pauseMenuIndex = savedPauseMenuIndex;
         }
         if (commanderDead) {
            playMidi(commanderDeadTrack, playOnce);
        }
    }
    // Each of these states restarts its own music when the screen is shown again.
    if (state == 14) {
        playMidi(storyTextTrack, loopForever);
    }
    if (state == 13) {
        playMidi(scenarioCardTrack, playOnce);
    }
    if (state == 15) {
        playMidi(storyTalkTrack, loopForever);
    }
    // Repaints the whole 240x320 screen after showing.
    repaint(0, 0, 240, 320);
}


	public byte defaultScenario = 1;
	protected static final int  MODE_TITLE = 1;
	protected static final int  COLUMN_COUNT = 6;
	protected static final int  cursorMax                = 6;
	private static int    reinforceIndex;


	/**
	 * Track 3 reads "/3.mid". Failures are ignored and midiPlayer keeps its previous value.
	 */
	public void loadMidi(int trackId){
		if(guardKey4!= Checksums.keys[4])return;
		try
		{
			InputStream in = getClass().getResourceAsStream("/"+trackId+".mid");
			
			midiPlayer = Manager.createPlayer(in,"audio/midi");	
			midiPlayer.realize();	
			}
		catch (Exception e)
		{
		}	
	}
	/**
	 * Nothing plays while configBytes[1] is 1. A request for the track already playing is ignored
	 * so it does not restart.
	 */
	public void playMidi(int trackId,int loopCount){
		
		 if(guardKey1!= Checksums.keys[1])return;
		try
		{
			
			if (configBytes[1] == 1 || currentMidiId == trackId)
			{
				return;
			}
			stopMidi();
			loadMidi(trackId);

			midiPlayer.setLoopCount(loopCount);			
			if (midiPlayer.getMediaTime() > 0)
			{
				midiPlayer.setMediaTime(0);
			}	
			midiPlayer.start();		
			// Set only after start() succeeds, so a failed load leaves the id unchanged and a
			// later call retries.
			currentMidiId = trackId;
		}
		catch (Exception e) { }
	}
	/**
	 * An id of -1 means no player is open; resetting it lets playMidi start the same track again.
	 */
	public void stopMidi(){
		
		 if(guardKey4!= Checksums.keys[4])return;
		try
		{		
			if (currentMidiId > -1)
			{

				midiPlayer.stop();
				midiPlayer.close();
				currentMidiId = -1;
			}
		}
		catch (Exception e) {}
	}
	/**
	 * Maps (0,4) to 3, (0,0) to 0, (1,4) to 4, (1,0) to 1, and keycode 2 to 2 for any action;
	 * every other pair gives 0.
	 */
	private int effectImageIndex(int imageId, int sideShift){
		
		 if(guardKey3!= Checksums.keys[3])return 0;
	
		int effectFrame = 0;
		
		switch (imageId)
		{
			case 0:
				switch (sideShift)
				{
					case 4:
						effectFrame = 3;
						break;
					case 0:
						effectFrame = 0;
						break;
				}
				break;
			case 1:
				switch (sideShift)
				{
					case 4:
						effectFrame = 4;
						break;
					case 0:
						effectFrame = 1;
						break;
				}
				break;
			case 2:
				effectFrame = 2;
				break;
			default:break;
		}
		return effectFrame;
	}
	private final void loadTitleImages(){
		
		if(guardKey1!= Checksums.keys[1])return;
		imageCache[0]=releaseImage(imageCache[0]); 
		imageCache[1]=releaseImage(imageCache[1]); 
		try
		{
			loadImages(titleImages, "title", 0, bigImageCount, null);
			loadImages(animations, "san", 0, animCount, null);
		}
		catch (Exception e)
		{
			System.out.println("LoadTitle: "+e);
		}		
	}
	private final void loadMenuImages(){
		
		if(guardKey1!= Checksums.keys[1])return;
		imageCache[0]=releaseImage(imageCache[0]); 
		imageCache[1]=releaseImage(imageCache[1]); 
		try
		{
			loadImages(menuBgImages, "menubg", 0, menuBgCount, null);
			loadImages(buttons, "menu", 0, buttonCount, null);
		}
		catch (Exception e)
		{
			System.out.println("loadMenuImages(): "+e);
		}		
	}

	private void loadBoxImages(){
	
		if(guardKey7!= Checksums.keys[7])return;
		try
		{
			loadImages(boxImages, "box", 0, boxCount, null);
		}
		catch (Exception e)
		{
			System.out.println("loadArrowImages(): "+e);
		}
	}

	// A .dat file holds its images one after another, each preceded by its byte length as 5 ASCII digits.
	public void loadImages(Image[] images, String baseName, int begin, int end, byte[] keepIndices) {
		try 
		{
			if(guardKey0!= Checksums.keys[0])return;
							InputStream in = getClass().getResourceAsStream("/"+ baseName+".dat");

			for (int slot = begin; slot < end; slot++)
			{
				boolean keep = false;
				// A null list keeps every record; otherwise only indices in the list are kept, and
				// the scan stops at the first negative entry.
				if(keepIndices!=null)
				{
					for (int i = 0; 	i < keepIndices.length && keepIndices[i] >= 0; i++)
						{
							if (keepIndices[i] == slot) 
							{
								keep=true;
							}
						}						
				}
				else if (keepIndices==null) 
				{
					keep = true;
				}

								
				

				byte[] headerData = new byte[5];
				readFully(in, headerData, 0, 5);
				byte[] data = new byte[Integer.parseInt(new String(headerData))];
				readFully(in, data, 0, data.length);
				
				
				
				if (keep) 
				{
					// A slot that already holds an image is kept, so calling this again only fills
					// empty slots.
					if (images[slot] == null)
					{
						images[slot] = Image.createImage(data, 0, data.length);
						System.out.println("loading: "+baseName+" :"+slot);
					}

				}
			}
			
			in.close();
			System.gc();
		}
		catch (Throwable rethrown) {
			// Any failure, including a non-numeric header or a missing file, leaves earlier slots
			// filled and propagates to the caller.
			throw rethrow(rethrown);
		}
	}
	/**
	 * Decodes only the first record of the .dat file; the range and list arguments are not used.
	 */
	public Image loadImage(String baseName, int begin, int end, byte[] keepIndices) {
		try 
		{
			if(guardKey7!= Checksums.keys[7])return null;
			Image image = null;
					InputStream in = getClass().getResourceAsStream("/"+ baseName+".dat");
					System.out.println("rename: "+baseName);

									byte[] headerData = new byte[5];
									readFully(in, headerData, 0, 5);
									byte[] data = new byte[Integer.parseInt(new String(headerData))];
									readFully(in, data, 0, data.length);

								 if (image == null)
								 {
									image = Image.createImage(data, 0, data.length);
								 }

			in.close();
			System.gc();
			
			return image;			
		}
		catch (Throwable rethrown) {
			throw rethrow(rethrown);
		}
	}
	private final void loadArrowImages(){
		
		if(guardKey2!= Checksums.keys[2])return;
		try
		{
			loadImages(arrowImages, "arrow", 0, arrowCount, null);
		}
		catch (Exception e)
		{
			System.out.println("loadArrowImages(): "+e);
		}
	}
	private final void loadSubImages(){
		
		 if(guardKey2!= Checksums.keys[2])return;
		try
		{
			// Only the first record of sub.dat is loaded.
			loadImages(subImages, "sub", 0, 1, null);
		}
		catch (Exception e)
		{
			System.out.println("loadSubmages(): "+e);
		}
	}
	private void loadGameImages(){
	
		if(guardKey0!= Checksums.keys[0])return;
		try
		{
			loadImages(iconImages, "etc", 0, etcCount, null);
			// Slot 14 is always replaced after the set loads, even if etc.dat filled it.
			iconImages[14] = loadImage(new String("etcdiff"+weather), 0, 1, null);
			loadBoxImages();
			

		}
		catch (Exception e)
		{
			System.out.println("loadGameImage(): "+e);
		}
    }

	private final void loadIntroImages () {
		
		if(guardKey3!= Checksums.keys[3])return;
		try
		{				
			loadImages(tileImages,  "intro", 0, introCount, null);
			for (int i = 0; i < cmdCount; i++)
			{

					if (cmdImages[i] == null) {
						// Each command image is its own PNG, "/cmd0.png" onward; slots already
						// loaded are kept.
						cmdImages[i] = Image.createImage("/cmd" + i + ".png");
					}
	
			}

		}
		catch (Exception e)
		{
			System.out.println("loadIntroImages(): "+e);
		}
    }

	private void loadIntro2Images(){
		
		 if(guardKey5!= Checksums.keys[5])return;
		try
		{						
			for (int i = 0; i < intro2Count; i++)
			{
						
				if (cardImages[i] == null) {
					cardImages[i] = Image.createImage("/intro2_" + i + ".png");
				}
				
			}
		}
		catch (Exception e)
		{
			System.out.println("loadIntroImages(): "+e);
		}
    }

	private final void loadCommandImages () {
		 if(guardKey3!= Checksums.keys[3])return;
		try
		{				
			loadImages(commandImages, "command", 0, commandCount, null);
		}
		catch (Exception e)
		{
			System.out.println("loadCmdImages(): "+e);
		}
    }  	

	private void loadEffectImages(){
		
		 if(guardKey2!= Checksums.keys[2])return;
		try
		{						
			loadImages(effectImages, "attackeffect", 0, effectCount, null);
		}
		catch (Exception e)
		{
			System.out.println("loadAttackEffect(): "+e);
		}

	}
	private void loadLoadingImages(){
		
		 if(guardKey6!= Checksums.keys[6])return;
		try
		{						
					loadImages(loadingImages, "loading", 0, 3, null);
					
			// Filled here, slot 9 is skipped by a later loadNumImages call because occupied slots
			// are kept.
			digitImages[9] = loadImage("num9", 0, 1, null);					
		}
		catch (Exception e)
		{
			System.out.println("error loadLoading(): "+e);
		}

	}
	private void loadBattleInfoImages () {
		 if(guardKey6!= Checksums.keys[6])return;
		try
		{						

					loadImages(battleInfoImages, "battleinfo", 0, battleInfoCount, null);
		}
		 catch (Exception e)
		{
		}
	}

	/**
	 * File names join weather and a slot digit: weather 2 with mode 3 loads
	 * unitbattleBG23, 27 and 28.
	 */
	private void loadUnitBattleBackground (int mode) {
		 if(guardKey0!= Checksums.keys[0])return;
		 System.out.println("loadUnitBattleBackGround "+mode);
			try
			{					
				switch (mode)
				{
					case 1:
						// The old image is dropped before the new one decodes, so both are not
						// referenced at the same time.
						cachedImages[0] = null;
						cachedImages[0] = loadImage(new String("unitbattleBG" + weather + "1"), 0, 1, null);
						break;
					case 2:
						cachedImages[1] = null;
						cachedImages[1] = loadImage(new String("unitbattleBG" + weather + "2"), 0, 1, null);
						break;
					case 3:
						cachedImages[2] = null;
						cachedImages[7] = null;
						cachedImages[8] = null;
						cachedImages[2] = loadImage(new String("unitbattleBG" + weather + "3"), 0, 1, null);
						cachedImages[7] = loadImage(new String("unitbattleBG" + weather + "7"), 0, 1, null);
						cachedImages[8] = loadImage(new String("unitbattleBG" + weather + "8"), 0, 1, null);
						break;
					case 4:
						cachedImages[3] = null;
						cachedImages[3] = loadImage(new String("unitbattleBG" + weather + "4"), 0, 1, null);
						break;
					case 5:
						cachedImages[4] = null;
						cachedImages[5] = null;
						cachedImages[6] = null;
						// Slot 4 uses the same file as slot 0.
						cachedImages[4] = loadImage(new String("unitbattleBG" + weather + "1"), 0, 1, null);
						cachedImages[5] = loadImage(new String("unitbattleBG" + weather + "5"), 0, 1, null);
						cachedImages[6] = loadImage(new String("unitbattleBG" + weather + "6"), 0, 1, null);
						break;
				} 
				// Runs for every mode, including values outside 1 to 5, but fills only empty sky
				// slots.
				loadSkyImages();
				
			}
			catch (Exception e)
			{
				System.out.println("loadUnitBattleBackGround():"+e);
			}
    }  

	private void loadSkyImages(){
		
		 if(guardKey4!= Checksums.keys[4])return;
		try
		{						
			loadImages(skyImages, "ubsky", 0, skyCount, null);
		}
		catch (Exception e)
		{
			System.out.println("Error loadSkyImage(): "+e);
		}
	}  

	private void loadNumImages(){
		
		
		 if(guardKey7!= Checksums.keys[7])return;
		try
		{						
					loadImages(digitImages, "num", 0, imageSlotCount, null);	
		}
		catch (Exception e)
		{
			System.out.println("Error loadNumImage(): "+e);
		}
	}  

	/**
	 * Preselects row 0 only for the first scenario at battleSaved 0, otherwise row 1.
	 */
	private final void handleTitleKey(int keyCode){
		
		 if(guardKey6!= Checksums.keys[6])return;
		lastMode = currentScenario == firstScenario
			&& battleSaved == 0 ? 0 : 1; 

		changeState(3); 
	}

	private final void handleCreditsKey(int keyCode){
		
		 if(guardKey2!= Checksums.keys[2])return;
		// Only key -7 reacts on the title screen.
		if(keyCode==KEY_SOFT_RIGHT)
		{
			loadTitleImages();
			changeState(2);
		}
	    

	}  
	
	private void drawCenteredArrow(Graphics g){
       
		 if(guardKey1!= Checksums.keys[1])return;
		g.setClip(0, 0, 240, 320);
		// Placed where title image 0 is centred on the 240x320 screen, shifted by the current
		// frame's offset pair.
		g.drawImage (animations [arrowIndex], 120 - (titleImages [0].getWidth () / 2)+arrowOffsetX[arrowIndex], (160 - (titleImages [0].getHeight () / 2))+arrowOffsetY[arrowIndex], 0);
	}  

	
	private void drawGauge(Graphics g){
		
		 if(guardKey4!= Checksums.keys[4])return;
		int gaugeHeightScaled = 7;
		// Right-aligned with a 6 px margin; anchor 0 draws from the top-left corner.
		int x = 240 - titleImages[3].getWidth() - 6; 
		int y = 40; 
		// The image is revealed 7 px per step from the top: a value of 3 shows 21 px, and above 7
		// the whole image shows.
		if (gaugeValue <= 7) 
		{
			g.setClip(x, y, titleImages[3].getWidth(), gaugeValue * gaugeHeightScaled);
		}
		else 
		{
			// The clip is reset to the full 240x320 screen so later drawing is not cut.
			g.setClip(0, 0, 240, 320);
		}

		g.drawImage(titleImages[3], x, y, 0);
		
	}  

	private final void drawTitleScreen (Graphics g) {	
		
		if(guardKey6!= Checksums.keys[6])return;

				fillBackground(g, 0);				
				g.drawImage(titleImages[1], 120 - (titleImages[1].getWidth () / 2), 160 - (titleImages[1].getHeight () / 2)-10, 0);
				g.drawImage (titleImages [0], 120 - (titleImages [0].getWidth () / 2), (160 - (titleImages [0].getHeight () / 2))-10, 0);
				
				g.drawImage (titleImages [2], 67, 245, 20);				
				g.drawImage(titleImages[4], 120 - (titleImages[4].getWidth() / 2), 320-20, 0);
				drawGauge(g);			
				// The arrow appears only after the gauge passes 10.
				if(gaugeValue>10)drawCenteredArrow(g);

		
	}  

	private final void handleMainMenuKey(int keyCode){
		 if(guardKey4!= Checksums.keys[4])return;
		
		switch(keyCode){
		  case KEY_SOFT_RIGHT:changeState(2);break;
		  case -1: case Canvas.KEY_NUM2: 

			  // The six menu rows 0 to 5 wrap around in both directions.
			  lastMode = lastMode > 0 ? lastMode - 1 : 5;
			break;
		  case -2: case Canvas.KEY_NUM8:

			  lastMode = lastMode < 5 ? lastMode + 1 : 0; 
			break;
		  case KEY_SOFT_LEFT: case -5: case Canvas.KEY_NUM5:

			  // On the first scenario at battleSaved 0, row 1 leads to state 4, the same state as
			  // row 0.
			  if (battleSaved==0)
			    {
			  		if(lastMode==1)
			  		{
		  				if(currentScenario==firstScenario)
		  				{
		  					changeState(4);

			  				
			  		  		return;
			  		  	
		  					
		  				}
			  				
			  		}

			    }

			// Row n leads to state 4 + n, so row 2 gives state 6.
			changeState(4 + lastMode);

			break;
		  default: break;
		  
		}	

	}  

	/**
	 * Paints black everything outside the board rectangle, then the bevel lines and the eight
	 * corner and edge pieces.
	 */
	private final void drawMenuFrame (Graphics g) {
		
		 if(guardKey4!= Checksums.keys[4])return;
		fillBackground(g, 0);
		g.setColor(0);
		g.fillRect(0, 0, 240, boardY);
		g.fillRect(0, boardY + boardHeight + 1, 240, 320 - (boardY + boardHeight));
		g.fillRect(0, boardY, boardX + 7, boardHeight + 1);
		g.fillRect(boardX + boardWidth - 7, boardY, 240 - (boardX + boardWidth - 7), boardHeight + 1);
		drawVerticalBorder(g, boardX + 9, boardY + 109, boardY + boardHeight - 78, true);
		drawVerticalBorder(g, boardX + boardWidth - 13, boardY + 109, boardY + boardHeight - 78, false);
		drawHorizontalBorder(g, boardX + 81, boardY + 8, boardX + boardWidth - 81, true);
		drawHorizontalBorder(g, boardX + 70, boardY + boardHeight - 11, boardX + boardWidth - 70, false);
		g.drawImage(menuBgImages[0], boardX, boardY + 1, 20);
		g.drawImage(menuBgImages[4], boardX + 2, boardY + 65, 20);
		g.drawImage(menuBgImages[6], boardX, boardY + boardHeight - 77, 20);
		g.drawImage(menuBgImages[2], boardX + 1, boardY + boardHeight - 30, 20);
		g.drawImage(menuBgImages[1], boardX + boardWidth -81, boardY + 1, 20);
		g.drawImage(menuBgImages[5], boardX + boardWidth - 34, boardY + 65, 20);
		g.drawImage(menuBgImages[7], boardX + boardWidth - 25, boardY + boardHeight - 77, 20);
		g.drawImage(menuBgImages[3], boardX + boardWidth - 71, boardY + boardHeight - 30, 20);
	}  

	/**
	 * A 4 px bevel with dark outer lines; highlight swaps the two middle colours so one side looks
	 * lit and the other shaded.
	 */
	private final void drawVerticalBorder(Graphics g, int x, int y1, int y2, boolean highlight) {
		
		 if(guardKey3!= Checksums.keys[3])return;
		g.setColor(0x242400);
		g.drawLine(x, y1, x, y2);
		g.setColor(highlight ? 0x6D6D55 : 0x494955);
		g.drawLine(x + 1, y1, x + 1, y2);
		g.setColor(highlight ? 0x494955 : 0x6D6D55);
		g.drawLine(x + 2, y1, x + 2, y2);
		g.setColor(0x242400);
		g.drawLine(x + 3, y1, x + 3, y2);
	}  

	private final void drawHorizontalBorder(Graphics g, int x1, int y, int x2, boolean highlight) {

		 if(guardKey5!= Checksums.keys[5])return;
		g.setColor(0x242400);
		g.drawLine(x1, y, x2, y);
		g.setColor(highlight ? 0x6D6D55 : 0x494955);
		g.drawLine(x1, y + 1, x2, y + 1);
		g.setColor(highlight ? 0x494955 : 0x6D6D55);
		g.drawLine(x1, y + 2, x2, y + 2);
		g.setColor(0x242400);
		g.drawLine(x1, y + 3, x2, y + 3);
	}  

	private final void drawMainMenu(Graphics g){
		
		
		 if(guardKey3!= Checksums.keys[3])return;

		int baseX = 84;				
		int offsetY = 5;
		// Centres five rows of rowHeight in 320 px; a rowHeight of 40 gives top 60.
		int top = (320 - rowHeight * 5) / 2;

		
		drawMenuFrame(g);
		

		for(int i=0;i<6;i++){

			g.drawImage (buttons[i], baseX+17, top + offsetY + rowHeight * i, 20);

		}
		// Buttons 6 to 11 are the highlighted forms of buttons 0 to 5, drawn over the selected
		// row.
		g.drawImage(buttons[lastMode+6], baseX+17, top + offsetY + rowHeight*lastMode, 20);
		
		// Button 12 is drawn on both sides of the selected row, 4 px higher.
		g.drawImage (buttons[12], baseX - 5-17, (top+offsetY+rowHeight*lastMode-4), 20);
		
		g.drawImage (buttons[12], baseX + 72-3, (top+offsetY+rowHeight*lastMode-4), 20);
		
		
		
	}  

	private final void handleNewGameKey(int keyCode) {
		
		 if(guardKey4!= Checksums.keys[4])return;
		switch(keyCode){
			 // Key 1 starts the first scenario at battleSaved 0.
			 case Canvas.KEY_NUM1: 
			 currentScenario=firstScenario;
			 battleSaved=0;
			 saveGame(true);
			 initGameState();
			 break;
		     case KEY_SOFT_RIGHT: case Canvas.KEY_NUM2:
			 changeState(3);break;
			 default:break;
		}

	}  

	private final void drawNewGameQuestion(Graphics g){
		
		
		 if(guardKey6!= Checksums.keys[6])return;
			drawMenuFrame(g);
			g.setColor(0xFFFFFF);
			for(int i=0;i<3;i++){
				
				
				// Lines labels[23] to labels[25] end at y 166; a lineHeight of 13 puts them at
				// 126, 146 and 166.
				g.drawString(labels[23+i], 61, 160 - (lineHeight + 7) * (2 - i) + 6, 0);
			}
			
			// Drawn centred at x 120, using TOP so y is its top edge.
			g.drawString(labels[26], 120, 160 + (lineHeight << 1) + 20, Graphics.TOP | Graphics.HCENTER);  


	}  

	private final void handleContinueKey(int keyCode){
		
		 if(guardKey5!= Checksums.keys[5])return;
		switch(keyCode) {
	        case KEY_SOFT_RIGHT:case Canvas.KEY_NUM0:changeState(3);break;
	        case KEY_SOFT_LEFT: case -5:
		        
		        // Choice 0 starts a new game; choice 1 loads the scenario and switches to state 1.
		        if (confirmChoice == 0) {        
		          initGameState();
		        }
		        else {
		          
			        
				    requestMusic(turnSide == 0 ? 2 : 8);   
				    imageCache[7] = releaseImage(imageCache[7]);
				    imageCache[5] = releaseImage(imageCache[5]);
			        loadUnitImages(0);
			        battleFlag = true;        
				    loadScenario();		            
				    changeState(1);
		            // Set after changeState(1), so the state change runs before reinforceIndex
		            // takes its new value.
		            reinforceIndex = enemyCount-1;            
		          
		        }
		        
	        break;
	        // Choice 1 can be selected only when continueLine != " "; otherwise both keys keep
	        // choice 0.
	        case -2: confirmChoice = confirmChoice == 0 && continueLine != " " ? 1 : 0;break;
	        case -1: if (confirmChoice == 1)
	        {confirmChoice = 0;}
	        else
	          if (continueLine != " ") confirmChoice = 1;
	        break;
	        default: break;
	    }          
	  }
    public int pageIndex = 0;
    protected static final int MAX_MONSTER = 86;
    protected static final int MAX_FRAME = 87;
    protected static final int MAX_SCENE = 88;
    protected static final int MAX_EP = 89;
    protected static final int STATE_DIALOG_SETTINGS = 143;
    private static int level2;
    protected static int STATE_MENU2;

    /**
     * Draws two choice lines and puts the arrow beside the one confirmChoice selects. With
     * lineHeight 14 the first line sits at y 144 and its arrow at 149. Any nonzero confirmChoice
     * puts the arrow at the fixed y 180.
     */
    private final void drawContinueChoice(Graphics g) {
        if (guardKey1 != Checksums.keys[1]) {
            return;
        }
        drawMenuFrame(g);
        g.setColor(16777215);
        g.drawString(startLine, 25, 160 - (lineHeight + 2), 20);
        g.drawString(continueLine, 25, 175, 20);
        if (confirmChoice == 0) {
            g.drawImage(arrowImages[1], 20, 160 - (lineHeight + 2) + 5, 20);
        } else {
            g.drawImage(arrowImages[1], 20, 180, 20);
        }
    }

    /**
     * helpScreen picks the help screen: 0 is the three-entry menu, 1 and 2 are text pages, and
     * 3 is the last entry. The first switch handles keys for each screen, and the second handles
     * -7 on every screen.
     */
    private final void handleHelpKey(int keyCode) {
        if (guardKey1 != Checksums.keys[1]) {
            return;
        }
        switch (helpScreen) {
            case 0:
                switch (keyCode) {
                    // Both fire keys open the entry under menuCursor, so cursor 2 opens screen 3.
                    // stateTimer restarts on every screen change.
                    case KEY_SOFT_LEFT:
                    case -5:
                        if (menuCursor == 0) {
                            stateTimer = 0;
                            helpScreen = 1;
                        } else if (menuCursor == 1) {
                            stateTimer = 0;
                            helpScreen = 2;
                        } else {
                            stateTimer = 0;
                            helpScreen = 3;
                        }
                        break;

                    // The cursor wraps over 0..2 in both directions.
                    case -2:
                        if (menuCursor < 2) menuCursor++;
                        else menuCursor = 0;
                        break;

                    case -1:
                        if (menuCursor > 0) menuCursor--;
                        else menuCursor = 2;
                        break;

                    // '1' and '2' jump straight to screens 1 and 2 (KEY_NUM1 - KEY_NUM0 = 1). No digit reaches
                    // screen 3.
                    case KEY_NUM1:
                    case KEY_NUM2:
                        stateTimer = 0;
                        helpScreen = keyCode - KEY_NUM0;
                        break;
                }
                break;

            case 1:
            case 2:
                switch (keyCode) {
                    // These indexes clamp instead of wrapping. pageIndex stays in 0..1 and
                    // itemIndex in 0..3, matching the four pages paintHelpPage draws for screen 2.
                    case -4:
                    case KEY_NUM6:
                        if (pageIndex < 1) pageIndex++;
                        if (itemIndex < 3) itemIndex++;
                        break;

                    case -3:
                    case KEY_NUM4:
                        if (pageIndex > 0) pageIndex--;
                        if (itemIndex > 0) itemIndex--;
                        break;

                    default:
                        break;
                }
                break;
        }
        switch (keyCode) {
            // On the menu itself, -7 leaves help: it closes the dialog when pauseMenuOpen is set,
            // otherwise it goes to state 3. On an inner screen it resets the page indexes and
            // returns to the menu, so reopening starts at the first page.
            case KEY_SOFT_RIGHT:
                if (helpScreen == 0) {
                    if (pauseMenuOpen) {
                        pauseSubmenuOpen = false;
                    } else {
                        changeState(3);
                    }
                } else {
                    stateTimer = 0;
                    pageIndex = 0;
                    itemIndex = 0;
                    helpScreen = 0;
                }
            default:
                break;
        }
        needsRedraw = true;
    }

    private final void paintHelpPage(Graphics g) {
        if (guardKey2 != Checksums.keys[2]) {
            return;
        }
        // Shift binds weaker than +, so top = 160 - (lineHeight + 2) * 2 - 5. For example,
        // lineHeight 14 gives 123.
        int top = 160 - (lineHeight + 2 << 1) - 5;
        int left = 50;
        int offset = -35;
        int lineGap = 22;
        drawMenuFrame(g);
        g.setColor(0xffffff);
        switch (helpScreen) {
            case 0:
                g.drawString("\u57FA\u672C\u64CD\u4F5C", 75, top + 0 * (lineHeight + 12) + 15, 20);
                g.drawString("\u6218\u6597\u8BF4\u660E", 75, top + 1 * (lineHeight + 12) + 15, 20);
                g.drawString("\u7248\u672C\u4ECB\u7ECD", 75, top + 2 * (lineHeight + 12) + 15, 20);
                if (menuCursor == 0) {
                    g.drawImage(arrowImages[1], 75 - 10, top + 0 * (lineHeight + 12) + 20, 20);
                } else if (menuCursor == 1) {
                    g.drawImage(arrowImages[1], 75 - 10, top + 1 * (lineHeight + 12) + 20 - 2, 20);
                } else {
                    g.drawImage(arrowImages[1], 75 - 10, top + 2 * (lineHeight + 12) + 20 - 2, 20);
                }
                break;
            case 1:
                // Text lines start 35 px above top and step 22 px. With top 123, the nine lines
                // run from y 88 to 264.
                g.drawString("\u65B9\u5411\u952E\uFF1A\u79FB\u52A8", left, top + 0 * lineGap + offset, 20);
                g.drawString("\u4E2D\u95F4\u952E\uFF1A\u9009\u62E9", left, top + 1 * lineGap + offset, 20);
                g.drawString("2,4,6,8\uFF1A\u5377\u5730\u56FE", left, top + 2 * lineGap + offset, 20);
                g.drawString("5\u952E\uFF1A\u56FA\u5B9A\u5730\u56FE", left, top + 3 * lineGap + offset, 20);
                g.drawString("\u53F3\u8F6F\u952E\uFF1A\u83DC\u5355", left, top + 4 * lineGap + offset, 20);
                g.drawString("\u5DE6\u8F6F\u952E\uFF1A\u786E\u5B9A", left, top + 5 * lineGap + offset, 20);
                g.drawString("*\u952E\uFF1A\u8F6C\u79FB\u90E8\u961F", left, top + 6 * lineGap + offset, 20);
                g.drawString("#\u952E\uFF1A\u8F6C\u79FB\u6751\u5E84", left, top + 7 * lineGap + offset, 20);
                g.drawString("0\u952E\uFF1A\u5C0F\u5730\u56FE", left, top + 8 * lineGap + offset, 20);
                break;
            case 2:
                // Only itemIndex picks the page here; pageIndex is not read.
                switch (itemIndex) {
                    case 0:
                        g.drawString("\u90E8\u961F\u6839\u636E\u6211\u519B\u654C", left, top + 0 * lineGap + offset, 20);
                        g.drawString("\u519B\u6240\u5904\u5730\u5F62\u53D8\u5316", left, top + 1 * lineGap + offset, 20);
                        g.drawString("\u653B\u51FB\u529B\u3001\u9632\u5FA1\u529B", left, top + 2 * lineGap + offset, 20);
                        g.drawString("\u3001\u547D\u4E2D\u7387\u3001\u56DE\u907F", left, top + 3 * lineGap + offset, 20);
                        g.drawString("\u7387\u3002\u53EF\u901A\u8FC7\u5360\u9886", left, top + 4 * lineGap + offset, 20);
                        g.drawString("\u6751\u5E84\u83B7\u5F97\u5175\u529B\u3002", left, top + 5 * lineGap + offset, 20);
                        g.drawString("\u9009\u62E9\u5360\u9886\u7684\u6751\u5E84", left, top + 6 * lineGap + offset, 20);
                        g.drawString("\u53EF\u4EE5\u7ED9\u5C06\u5E05\u9001\u53BB", left, top + 7 * lineGap + offset, 20);
                        g.drawString("\u5175\u529B\u3002", left, top + 8 * lineGap + offset, 20);
                        break;
                    case 1:
                        g.drawString("\u6211\u519B\u7684\u6751\u5E84\u7B2C\u4E00", left, top + 0 * lineGap + offset, 20);
                        g.drawString("\u5929\u751F\u4EA7300\u540D\u7684", left, top + 1 * lineGap + offset, 20);
                        g.drawString("\u5175\u529B\uFF0C\u7B2C\u4E8C\u5929\u5F00", left, top + 2 * lineGap + offset, 20);
                        g.drawString("\u59CB\u751F\u4EA7350\u540D\u7684", left, top + 3 * lineGap + offset, 20);
                        g.drawString("\u5175\u529B\u3002\u6218\u6597\u8FC7\u7A0B", left, top + 4 * lineGap + offset, 20);
                        g.drawString("\u4E2D\u53EF\u4EE5\u53D1\u73B0\u5C06\u5E05", left, top + 5 * lineGap + offset, 20);
                        g.drawString("\u540D\u5B57\u65c1\u7684\u91CF\u8868\u6162", left, top + 6 * lineGap + offset, 20);
                        g.drawString("\u6162\u7684\u589E\u52A0\uFF0C\u8FD9\u4E2A", left, top + 7 * lineGap + offset, 20);
                        g.drawString("\u5C31\u662F\u7CBE\u529B\u503C\u6761\uFF0C", left, top + 8 * lineGap + offset, 20);
                        break;
                    case 2:
                        g.drawString("\u8FBE100%\u5C06\u5E05\u7684", left, top + 0 * lineGap + offset, 20);
                        g.drawString("\u540D\u5B57\u65c1\u4F1A\u51FA\u73B0\u4E00", left, top + 1 * lineGap + offset, 20);
                        g.drawString("\u9897\u661F\uFF0C\u53EF\u4EE5\u5229\u7528", left, top + 2 * lineGap + offset, 20);
                        g.drawString("\u8FD9\u9897\u661F\u4F7F\u7528\u6BCF\u4E2A", left, top + 3 * lineGap + offset, 20);
                        g.drawString("\u5C06\u5E05\u7684\u7279\u6B8A\u6280\uFF0C", left, top + 4 * lineGap + offset, 20);
                        g.drawString("\u79EF\u7D2F\u661F\u53EF\u4F7F\u7528\u66F4", left, top + 5 * lineGap + offset, 20);
                        g.drawString("\u5F3A\u5927\u7684\u6280\u80FD\uFF0C\u6280", left, top + 6 * lineGap + offset, 20);
                        g.drawString("\u80FD\u5206\u5FC5\u6740\u6280\u548C\u7B56", left, top + 7 * lineGap + offset, 20);
                        g.drawString("\u7565\u6280\uFF0C\u5FC5\u6740\u6280\u53EF", left, top + 8 * lineGap + offset, 20);
                        break;
                    case 3:
                        g.drawString("\u5F3A\u529B\u653B\u51FB\uFF0C\u7B56\u7565", left, top + 0 * lineGap + offset, 20);
                        g.drawString("\u6280\u53EF\u8FDB\u884C\u7B56\u7565\uFF0C", left, top + 1 * lineGap + offset, 20);
                        g.drawString("\u6B64\u5916\u8BE6\u7EC6\u7684\u6E38\u620F", left, top + 2 * lineGap + offset, 20);
                        g.drawString("\u65B9\u6CD5\u53EF\u901A\u8FC7\u6218\u6597", left, top + 3 * lineGap + offset, 20);
                        g.drawString("\u5728\u6E38\u620F\u4E2D\u719F\u6089\u3002", left, top + 4 * lineGap + offset, 20);
                        break;
                }
                // Arrows appear only toward pages that exist: right while itemIndex < 3, left
                // while itemIndex > 0.
                if (itemIndex < 3) g.drawImage(arrowImages[3], 120 + 36, boardY + boardHeight - 27, 20);
                if (itemIndex > 0) g.drawImage(arrowImages[2], 75, boardY + boardHeight - 27, 20);
                break;
            case 3:
                g.drawString("\u7248\u672C\u4ECB\u7ECD\uFF1A\u6B64\u7248", left, top + 0 * lineGap + offset, 20);
                g.drawString("\u4E3A\u300A\u4E09\u56FD\u5FD7\u300B\u7CFB", left, top + 1 * lineGap + offset, 20);
                g.drawString("\u5217\u7684\u7B2C\u4E8C\u90E8\uFF0C\u4ECE", left, top + 2 * lineGap + offset, 20);
                g.drawString("\u7B2C7\u5173\u5F00\u59CB\u6E38\u620F\u3002", left, top + 3 * lineGap + offset, 20);
                g.drawString("\u7B2C\u4E00\u90E8\u53EF\u4EE5\u5728\u201C", left, top + 4 * lineGap + offset, 20);
                g.drawString("\u79FB\u52A8\u68A6\u7F51\u767E\u5B9D\u7BB1", left, top + 5 * lineGap + offset, 20);
                g.drawString("\u201D\u4E2D\u641C\u7D22\u754C\u9762\u8F93", left, top + 6 * lineGap + offset, 20);
                g.drawString("\u5165\u201Cc2s\u201D\uFF0C\u4E0B\u8F7D", left, top + 7 * lineGap + offset, 20);
                g.drawString("\u201Cc2s-\u4E09\u56FD\u5FD7\u201D", left, top + 8 * lineGap + offset, 20);
                break;
        }
    }


    /**
     * Up/down moves between rows with wrap, and left/right changes the value on the current row.
     * Rows 1 and 2 flip via 1 - value, which stays in 0..1 only if the value started there.
     */
    private final void handleSettingsKey(int keyCode) {
        if (guardKey4 != Checksums.keys[4]) {
            return;
        }
        System.out.println("g_nSettingIndex = " + settingIndex);
        switch (keyCode) {
            case KEY_SOFT_RIGHT:
            case KEY_NUM5:
                if (pauseMenuOpen) {
                    pauseSubmenuOpen = false;
                } else {
                    changeState(3);
                }
                // Runs on both exit paths.
                saveGame(false);
                break;
            case -4:
            case KEY_NUM6:
                if (settingIndex == 0) {
                    // Right steps the speed down, with 0 wrapping to 2. Left steps it up, with 2
                    // wrapping to 0. speedDelay is recomputed at once, so the new speed applies
                    // without leaving the screen.
                    configBytes[0] = configBytes[0] <= 0 ? (byte) 2 : (byte) (configBytes[0] - 1);
                    speedDelay = 60 + configBytes[0] * 20;
                    System.out.println("g_bySettings[SETTING_SPEED] = " + configBytes[0]);
                } else {
                    configBytes[settingIndex] = (byte) (1 - configBytes[settingIndex]);
                }
                break;

            case -3:
            case KEY_NUM4:
                if (settingIndex == 0) {
                    configBytes[0] = configBytes[0] >= 2 ? (byte) 0 : (byte) (configBytes[0] + 1);
                    speedDelay = 60 + configBytes[0] * 20;
                } else {
                    configBytes[settingIndex] = (byte) (1 - configBytes[settingIndex]);
                }
                break;

            case -2:
            case KEY_NUM8:
                if (settingIndex < 2) settingIndex++;
                else settingIndex = 0;
                break;

            case -1:
            case KEY_NUM2:
                if (settingIndex > 0) settingIndex--;
                else settingIndex = 2;
                break;

            default:
                break;
        }
        // This runs after the toggle above, so it sees the new configBytes[1]. Any value other
        // than 1 calls requestMusic: 17 when pauseMenuOpen is set, otherwise 1.
        if (settingIndex == 1) {
            switch (keyCode) {
                case -4:
                case -3:
                case KEY_NUM4:
                case KEY_NUM6:
                    if (configBytes[1] != 1) {
                        if (pauseMenuOpen) {
                            requestMusic(17);
                        } else {
                            requestMusic(1);
                        }
                    }
                    break;
            }
        }
        needsRedraw = true;
    }

    /**
     * Draws three rows 33 px apart at y 129, 162 and 195, and the selected row gets the light
     * outer border. The labels use fixed y values shifted by scrollOffset, not the loop's y, so
     * moving the boxes means moving both.
     */
    private final void paintSettingsPanel(Graphics g) {
        if (guardKey0 != Checksums.keys[0]) {
            return;
        }
        int x = 75;
        int y = 129;
        drawMenuFrame(g);
        for (int row = 0; row < 3; row++) {
            g.setColor(settingIndex == row ? 0xffdb55 : 2368512);
            g.fillRoundRect(x - 1, y - 1, 90 + 2, 29 + 2, 5, 5);
            g.setColor(4802901);
            g.fillRoundRect(x, y, 90, 29, 5, 5);
            g.setColor(0);
            g.fillRoundRect(x + 46, y + 2, 39 + 2, 23 + 2, 5, 5);
            g.drawImage(arrowImages[0], x + 46 + 2, y + 6 + 3, 20);
            g.drawImage(arrowImages[1], x + 46 + 2 + 32, y + 6 + 3, 20);
            y += 33;
        }
        g.setColor(0xffffff);
        g.drawString("\u901F\u5EA6", x + 5, 132 - scrollOffset, 0);
        g.drawString("\u97F3\u4E50", x + 5, 165 - scrollOffset, 0);
        g.drawString("\u52A8\u753B", x + 5, 199 - scrollOffset, 0);
        // Values outside 0..2 for speed, or outside 0..1 for the toggles, draw no text.
        if (configBytes[0] == 0) {
            g.drawString("\u5FEB", x + 46 + 4 + 9, 132 - scrollOffset, 0);
        } else if (configBytes[0] == 1) {
            g.drawString("\u4E2D", x + 46 + 4 + 9, 132 - scrollOffset, 0);
        } else if (configBytes[0] == 2) {
            g.drawString("\u6162", x + 46 + 4 + 9, 132 - scrollOffset, 0);
        }
        if (configBytes[1] == 0) {
            g.drawString("\u5F00", x + 46 + 4 + 9, 165 - scrollOffset, 0);
        }
        if (configBytes[1] == 1) {
            g.drawString("\u5173", x + 46 + 4 + 9, 165 - scrollOffset, 0);
        }
        if (configBytes[2] == 0) {
            g.drawString("\u5F00", x + 46 + 4 + 9, 199 - scrollOffset, 0);
        }
        if (configBytes[2] == 1) {
            g.drawString("\u5173", x + 46 + 4 + 9, 199 - scrollOffset, 0);
        }
    }

    /**
     * -7 on the splash page (dialogState 0) leaves via state 3. From any other page it returns to
     * the splash page.
     */
    private final void handleAboutKey(int keyCode) {
        if (guardKey1 != Checksums.keys[1]) {
            return;
        }
        switch (keyCode) {
            case KEY_SOFT_RIGHT:
                if (dialogState == 0) {
                    changeState(3);
                } else {
                    dialogState = 0;
                }
            default:
                break;
        }
    }

    /**
     * Anchor 17 is TOP|HCENTER, so text is centered on x 120, the middle of the 240-wide layout
     * used here. labels needs at least 83 entries.
     */
    private final void paintAboutPage(Graphics g) {
        if (guardKey4 != Checksums.keys[4]) {
            return;
        }
        int top = 160 - (lineHeight + 2 << 1) - 3;
        drawMenuFrame(g);
        g.setColor(16777215);
        switch (dialogState) {
            case 0:
                // Centers the splash image on (120, 160).
                g.drawImage(splashImage, 120 - splashImage.getWidth() / 2, 160 - splashImage.getHeight() / 2, 0);
                break;
            case 1:
                // Draws labels 54..56 one line apart, then labels[26] a further 5 px down.
                int line = 0;
                while (line < 3) {
                    g.drawString(labels[54 + (line++)], 120, top, 17);
                    top += lineHeight + 2;
                }
                g.drawString(labels[26], 120, top + 5, 17);
                break;
            case 2:
                g.drawString(labels[78], 120, 140, 17);
                break;
            case 3:
                g.drawString(labels[79], 120, 140, 17);
                break;
            case 4:
                g.drawString(labels[82], 120, 140, 17);
                break;
        }
    }


    /**
     * Clears the first 512 bytes of storyScript and the 8x5 block of arrivalMarkers, so both must be at
     * least that large. loadScenario runs before loadTexts reads headerOffsets[2..4].
     */
    private final void initGameState() {
        if (guardKey4 != Checksums.keys[4]) {
            return;
        }
        for (int i = 0; i < 512; ++i) {
            storyScript[i] = 0;
        }
        for (int i = 0; i < 8; ++i) {
            for (int j = 0; j < 5; ++j) {
                arrivalMarkers[i][j] = 0;
            }
        }
        imageCache[0] = releaseImage(imageCache[0]);
        imageCache[1] = releaseImage(imageCache[1]);
        loadIntroImages();
        loadSubImages();
        loadBoxImages();
        dialogIndex = 0;
        loadScenario();
        loadTexts(briefings, 1, headerOffsets[3], headerOffsets[4], headerOffsets[2]);
        changeState(13);
        requestMusic(11);
    }

    private final void handleScenarioCardKey(int keyCode) {
        if (guardKey1 != Checksums.keys[1]) {
            return;
        }
        // Only the two soft keys act: -6 advances and -7 returns to state 3. All other keys are
        // ignored.
        if (keyCode == KEY_SOFT_LEFT) {
            startStory();
        } else if (keyCode == KEY_SOFT_RIGHT) {
            changeState(3);
        }
    }

    private final void paintScenarioCard(Graphics g) {
        if (guardKey1 != Checksums.keys[1]) {
            return;
        }
        fillBackground(g, 0);
        g.drawImage(subImages[0], 33, 93, 20);
        // The panel is centered: (240 - 126) / 2 = 57. briefings must hold at least three strings.
        drawFramedPanel(g, ((240 - 126)) / 2, 5, 126, 31, 4802901);
        g.setColor(0xffffff);
        drawOutlinedText(g, briefings[0], 240 / 2, 9 - scrollOffset, 17, 0xffffff);
        drawOutlinedText(g, briefings[1], 240 / 2, 130, 17, 0xffffff);
        drawOutlinedText(g, briefings[2], 240 / 2, 150, 17, 0xffffff);
    }

    private final void handleStoryTextKey(int keyCode) {
        if (guardKey2 != Checksums.keys[2]) {
            return;
        }
        switch (keyCode) {
            // -7 and '*' skip 8 bytes ahead in storyScript and restart the tick. This is the same step
            // handleStoryKey takes to the next record (7, then 1).
            case KEY_SOFT_RIGHT:
                scriptPos += 8;
                animTick = 0;
                advanceStory();
                break;
            case KEY_SOFT_LEFT:
            case -5:
            case KEY_NUM5:
                // While textScrollY > 0, fire scrolls the text by one line; only after that does it
                // speed up the tick. For example, with lineHeight 14, textScrollY 100 becomes 84 and
                // lineCount = (320 - 84 - 32) / 16 = 12.
                if (textScrollY <= 0) {
                    animTick += 3;
                } else {
                    textScrollY -= lineHeight + 2;
                    lineCount = (320 - textScrollY - 32) / (lineHeight + 2);
                }
                break;
            case KEY_STAR:
                scriptPos += 8;
                animTick = 0;
                advanceStory();
        }
    }

    /**
     * -7 and '*' end the story at once, while fire steps through the storyScript records. Both end
     * paths act alike. Below chapter 24 they return to state 1. Otherwise they reset to
     * firstScenario with battleSaved 0 and dayCount 1, reload, and go to state 3 with lastMode 5.
     */
    private final void handleStoryKey(int keyCode) {
        if (guardKey2 != Checksums.keys[2]) {
            return;
        }
        switch (keyCode) {
            case KEY_SOFT_RIGHT:
            case KEY_STAR:
                if (currentScenario < 24) {
                    battleFlag = false;
                    changeState(1);
                } else {
                    battleSaved = 0;
                    currentScenario = firstScenario;
                    dayCount = 1;
                    loadScenario();
                    saveGame(true);
                    loadTitleImages();
                    lastMode = 5;
                    changeState(3);
                }
                break;
            case KEY_SOFT_LEFT:
            case -5:
            case KEY_NUM5:
                animTick += 2;
                // storyScript[scriptPos + 6] is the number of ticks this record lasts, and each
                // fire press adds 2.
                if (storyScript[scriptPos + 6] <= animTick) {
                    if (storyScript[scriptPos + 6] <= animTick - 1) {
                        --animTick;
                    }
                    animTick = 0;
                    // Moves to the next record's code byte. Only a low-5-bit code of 10 continues
                    // the story; any other code ends it. The script must end this way before the
                    // indexes run past storyScript's 512 bytes.
                    if ((storyScript[(scriptPos += 7)] & 0x1F) != 10) {
                        if (currentScenario < 24) {
                            battleFlag = false;
                            changeState(1);
                        } else {
                            battleSaved = 0;
                            currentScenario = firstScenario;
                            dayCount = 1;
                            loadScenario();
                            saveGame(true);
                            loadTitleImages();
                            lastMode = 5;
                            changeState(3);
                        }
                    } else {
                        // A continuing record moves 8 bytes in total and passes the byte two past
                        // the code byte to requestScriptMusic.
                        ++scriptPos;
                        requestScriptMusic(storyScript[scriptPos + 1]);
                    }
                }
                needsRedraw = true;
        }
    }
    public int menuImageGroup = 2;
    public int mode;
    protected static final int KEY_CODE_84 = 84;
    protected static final int KEY_CODE_88 = 88;
    protected static final int KEY_CODE_89 = 89;
    protected static final int KEY_CODE_91 = 91;
    protected static final int KEY_CODE_166 = 166;
    protected static final int KEY_CODE_1 = 1;
    protected static final int KEY_CODE_24 = 24;
    protected static final int KEY_CODE_16 = 16;
    protected static final int KEY_CODE_2 = 2;
    private static int panelX;
    private static int panelY;
    private static int lineStep;
    private static int scriptToggle;
    private static int mapWidth;
    private static int mapHeight;
    private static int fallenUnit;
    protected static final int KEY_CODE_2_ALT = 2;
    private static int stepCounter;
    public static boolean isRunning;

    private final void startStory() {
        if (guardKey4 != Checksums.keys[4]) {
            return;
        }
        this.panelX = 56;
        this.panelY = 82;
        this.animTick = 4;
        // Text starts at y 288, the bottom edge of the clip used in drawTextLines, so it enters
        // from below.
        this.textScrollY = 288;
        this.scriptPos = 1;
        // This counts how many text rows fit in the 288-pixel text area. For example, lineHeight
        // 16 gives 288 / 18 = 16.
        lineStep = 288 / (lineHeight + 2);
        // This gives a 1.5 second delay from now before currentTick is reached.
        currentTick = System.currentTimeMillis() + 1500;
        isFirstRun = true;
        this.changeState(14);
        this.requestMusic(2);
    }

    private final void advanceStory() {
        if (guardKey7 != Checksums.keys[7]) {
            return;
        }
        imageCache[5] = releaseImage(imageCache[5]);
        this.loadUnitImages(0);
        this.loadStage(currentScenario);
        this.unloadImages(menuImageGroup);
        this.loadIntro2Images();
        this.loadUnitBattleBackground(5);
        // loadedWeather records the last weather applied, so imageCache[6] is released once per
        // change, not on every call. imageCache[5] goes through releaseImage on every call.
        if (loadedWeather != weather) {
            imageCache[6] = releaseImage(imageCache[6]);
            loadedWeather = weather;
        }
        // The byte at offset 1 is passed as a signed value, with no 256 correction.
        this.requestScriptMusic(storyScript[scriptPos + 1]);
        this.changeState(15);
    }

    private final void drawTextLines(final Graphics g) {
        if (guardKey4 != Checksums.keys[4]) {
            return;
        }
        this.fillBackground(g, 0);
        g.drawImage(tileImages[0], 0, 288, 20);
        g.drawImage(tileImages[0], 129, 288, 20);
        g.drawImage(tileImages[0], 175, 288, 20);
        g.drawImage(tileImages[0], 304, 288, 20);
        // The clip stops text at y 288, above the tile strip drawn there. It is widened back to
        // the full 240x320 screen afterwards.
        g.setClip(0, 0, 240, 288);
        g.setColor(16777215);
        int row = 0;
        int j = 0;
        // The counter row advances only for lines that exist, so lines pack upward with no gaps.
        // Lines at or past the segment length at offset 6 are skipped, not drawn empty. The base
        // index at offset 5 is unsigned, as in drawDialogPanel.
        while (j < lineCount) {
            final int textIndex = (storyScript[scriptPos + 5] & 0xFF) + j + animTick;
            if (j + animTick < storyScript[scriptPos + 6]) {
                g.drawString(briefings[textIndex], 60, textScrollY + row * (lineHeight + 7), 20);
                ++row;
            }
            ++j;
        }
        g.setClip(0, 0, 240, 320);
    }

    private final void drawDialogPanel(final Graphics g) {
        if (guardKey5 != Checksums.keys[5]) {
            return;
        }
        this.fillBackground(g, 0);
        g.setColor(colorTable[weather][0]);
        g.fillRect(0, panelY, 240, 20);
        this.drawBattleBackground(g, 5, weather, 0, panelY + 20);
        this.drawBattleBackground(g, 5, weather, 216, panelY + 20);
        this.drawFramedPanel(g, 55, 2, 130, 30, 4802901);
        g.setColor(16767744);
        g.drawString(briefings[3], 120, 8 - scrollOffset, 17);
        g.setColor(0);
        // The black fill runs from panelY + 120 down to the bottom edge. With panelY 82 that is 118
        // pixels high.
        g.fillRect(0, panelY + 120, 240, 320 - panelY - 120);
        this.drawCardBox(g, panelY + 22, storyScript[scriptPos + 2]);
        this.drawFramedPanel(g, 57, panelY + 120, 126, 31, 0);
        this.drawTiledStrip(g, this.verticalStripIndex, 119, panelY + 123, 3, 25);
        this.drawUnitName(g, storyScript[scriptPos + 3], this.panelX + 34, panelY + 126 - scrollOffset, 17, 16777215);
        this.drawUnitName(g, storyScript[scriptPos + 4], this.panelX + 94, panelY + 126 - scrollOffset, 17, 16777215);
        this.drawPortraits(g, storyScript[scriptPos + 3], this.panelX - 10, panelY + 72, storyScript[scriptPos + 4], this.panelX + 78, panelY + 72);
        // storyScript holds signed bytes, so stored indices 128..255 read back negative and adding 256
        // restores them. For example, a stored 200 reads as -56; with animTick 4 that gives -52,
        // then 204.
        int textIndex = storyScript[scriptPos + 5] + this.animTick;
        if (textIndex < 0) {
            textIndex += 256;
        }
        g.setColor(0);
        g.drawString(briefings[textIndex], this.panelX - 11, panelY + 20 - scrollOffset, 20);
        // The second briefing line is drawn only while the segment length at offset 6 exceeds
        // animTick + 1, so at least two lines remain.
        if (storyScript[scriptPos + 6] > this.animTick + 1) {
            ++textIndex;
            g.drawString(briefings[textIndex], this.panelX - 11, panelY + (lineHeight + 4) + 26 - scrollOffset, 20);
        }
    }

    private final void drawPortraits(final Graphics g, final int leftId, final int leftX, final int leftY, final int rightId, final int rightX, final int rightY) {
        if (guardKey6 != Checksums.keys[6]) {
            return;
        }
        // Both ids are always passed to loadPortraits. An arrow is drawn only for a nonzero
        // id, so 0 means no character on that side.
        this.loadPortraits(leftId, rightId);
        if (leftId != 0) {
            g.drawImage(portraitImages[0], leftX, leftY, 20);
        }
        if (rightId != 0) {
            g.drawImage(portraitImages[1], rightX, rightY, 20);
        }
    }

    private void drawCardBox(final Graphics g, int y, final int cardIndex) {
        if (guardKey4 != Checksums.keys[4]) {
            return;
        }
        g.setColor(16777215);
        g.fillRoundRect(33, y - 5, 172, 57, 5, 5);
        // Each card index shifts the image 50 pixels right. For example, index 1 is drawn at x
        // 138.
        g.drawImage(cardImages[cardIndex], 88 + cardIndex * 50, y + 52, 20);
    }

    private final void drawSubtitleBar(final Graphics g) {
        if (guardKey3 != Checksums.keys[3]) {
            return;
        }
        final int baseY = 290;
        // Same signed-byte correction as in drawDialogPanel: a negative sum is shifted up by 256
        // to recover an unsigned index into briefings.
        int textIndex = actionData[scriptPos + 5] + this.animTick;
        if (textIndex < 0) {
            textIndex += 256;
        }
        g.setColor(0);
        // The black band runs from y 274 to the bottom edge at 320.
        g.fillRect(0, baseY - 16, 240, 46);
        // 16 tiles of 16 pixels cover 256 pixels, wider than the 240-pixel screen. They are drawn
        // in two overlapping rows, 6 pixels apart.
        for (int j = 0; j < 16; ++j) {
            g.drawImage(iconImages[7], j * 16, baseY - 28, 20);
            g.drawImage(iconImages[7], j * 16, baseY - 34, 20);
        }
        if (actionData[scriptPos + 3] > 0) {
            this.drawOutlinedText(g, unitNames[actionData[scriptPos + 3]], 120, baseY - 34 - scrollOffset, 17, 16767744);
        }
        if (actionData[scriptPos + 4] > 0) {
            this.drawOutlinedText(g, unitNames[actionData[scriptPos + 4]], 120, baseY - 34 - scrollOffset, 17, 16767744);
        }
        final int baseX = 60;
        final int portraitY = 272;
        // Offset 2 picks the side: 0 draws the left character at x -10, anything else draws the
        // right one at x 190.
        if (actionData[scriptPos + 2] == 0) {
            this.drawPortraits(g, actionData[scriptPos + 3], -10, portraitY, 0, 0, 0);
        } else {
            this.drawPortraits(g, 0, 0, 0, actionData[scriptPos + 4], 190, portraitY);
        }
        g.setColor(16777215);
        // In chapter 4 with dayCount 31, scriptToggle 0 or 1 selects a fixed two-line message
        // instead of the briefing lines.
        if (((this.currentScenario == 4) && (this.dayCount == 31)) && (scriptToggle == 0)) {
            g.drawString("\u8fd9\u53ef\u600e\u4e48\u529e\u2026\u6ca1", baseX - 10, baseY - 13 - scrollOffset, 20);
            g.drawString("\u6709\u519b\u7cae\u4e86\uff01\u64a4\uff01", baseX - 10, baseY - 9 + (lineHeight + 2) - scrollOffset, 20);
        } else if (((this.currentScenario == 4) && (this.dayCount == 31)) && (scriptToggle == 1)) {
            g.drawString("\u8d85\u8fc730\u5929", baseX - 10, baseY - 13 - scrollOffset, 20);
            g.drawString("\u4efb\u52a1\u5931\u8d25\u3002", baseX - 10, baseY - 9 + (lineHeight + 2) - scrollOffset, 20);
        } else {
            g.drawString(briefings[textIndex], baseX - 10, baseY - 13 - scrollOffset, 20);
            // The second line needs at least two lines left in the segment, counted from animTick.
            if (actionData[scriptPos + 6] > this.animTick + 1) {
                ++textIndex;
                g.drawString(briefings[textIndex], baseX - 10, baseY - 9 + (lineHeight + 2) - scrollOffset, 20);
            }
        }
    }

    /**
     * Only chapters 7 to 12 have text here. Every other chapter returns null, as does a failed key
     * check, so callers must handle null. A new array is built on each call.
     */
    public String[] getChapterText() {
        if (guardKey4 != Checksums.keys[4]) {
            return null;
        }
        if (this.currentScenario == 7) {
            return (new String[]{"\u5415\u5e03\u7684\u80cc\u53db\u3002\u4e00", "\u76f4\u4ee5\u6765\uff0c\u4ee5\u670b\u53cb", "\u7684\u4e49\u6c14\u5bf9\u5f85\u5415\u5e03", "\u7684\u5218\u5907\uff0c\u5931\u53bb\u4e86", "\u5f90\u5dde\u57ce\uff0c\u53c8\u5f00\u59cb", "\u4e86\u98a0\u6c9b\u6d41\u79bb\u7684\u751f", "\u6d3b\u3002\u867d\u7136\u662f\u56e0\u5f20", "\u98de\u7684\u8fc7\u9519\u800c\u9020\u6210", "\u73b0\u5728\u5c40\u9762\uff0c\u4f46\u662f", "\u5218\u5907\u5e76\u6ca1\u6709\u602a\u4ed6", "\u3002\u56e0\u4e3a\u4ed6\u4e86\u89e3\u5f20", "\u98de\u5fc3\u91cc\u7684\u60b2\u6124\uff0c", "\u4e5f\u4e3a\u4e86\u4ee5\u540e\u66f4\u5927", "\u7684\u8ba1\u5212\u3002"});
        }
        if (this.currentScenario == 8) {
            return (new String[]{"\u6587\u8fdc\u5f20\u8fbd\u3002\u66fe\u7ecf", "\u662f\u8463\u5353\u548c\u5415\u5e03\u624b", "\u4e0b\u7684\u5c06\u519b\uff0c\u6000\u624d", "\u4e0d\u9047\u7684\u4ed6\uff0c\u7ec8\u4e8e", "\u9047\u5230\u5173\u7fbd\u548c\u66f9\u64cd", "\u4e24\u4f4d\u82f1\u96c4\u3002\u5f20\u8fbd", "\u88ab\u5173\u7fbd\u7684\u4fe1\u4efb\u548c", "\u66f9\u64cd\u91cd\u7528\u4eba\u624d\u7684", "\u5ea6\u91cf\u6240\u611f\u5316\uff0c\u4e3a", "\u4e86\u62a5\u7b54\u77e5\u9047\u4e4b\u6069", "\uff0c\u5f20\u8fbd\u53d1\u8a93\u4f59\u751f", "\u8ddf\u7740\u4ed6\u4eec\u51fa\u751f\u5165", "\u6b7b\u3002\u8fd9\u4e00\u6218\u4e4b\u540e", "\uff0c\u5b50\u4e49\u592a\u53f2\u6148\u544a", "\u8f9e\u8fd8\u4e61..\u4ed6\u4eec\u6325", "\u6cea\u544a\u522b\uff0c\u7ea6\u5b9a\u65e5", "\u540e\u76f8\u89c1\u4e4b\u671f\u3002\u4f46", "\u662f\u8c01\u4e5f\u6ca1\u6709\u6599\u5230", "\uff0c\u65e5\u540e\u592a\u53f2\u6148\u548c", "\u5f20\u8fbd\u89c1\u5230\u5218\u5907\u5144", "\u5f1f\u65f6\u4f1a\u662f\u4ec0\u4e48\u6837", "\u5b50\u3002"});
        }
        if (this.currentScenario == 9) {
            return (new String[]{"\u6446\u8131\u66f9\u64cd\u76d1\u89c6\u7684", "\u5218\u5907\u957f\u51fa\u4e86\u4e00\u53e3", "\u6c14\uff0c\u4e3a\u5b9e\u73b0\u90a3\u5b8f", "\u5927\u7684\u68a6\u60f3\uff0c\u81ea\u5df1", "\u8fc8\u51fa\u4e86\u4e00\u5927\u6b65\u3002", "\u60f3\u5230\u4ece\u4eca\u5f80\u540e\u4e0d", "\u80fd\u7b11\u5bf9\u66f9\u64cd\uff0c\u5218", "\u5907\u7684\u8138\u4e0a\u95ea\u8fc7\u4e00", "\u4e1d\u82e6\u7b11\u3002\u4f46\u662f\uff0c", "\u5929\u4e0b\u5c40\u9762\u5f00\u59cb\u53d8", "\u4e86\uff0c\u5218\u5907\u7684\u8eab\u8fb9", "\u6709\u5173\u7fbd\u3001\u5f20\u98de\u3001", "\u8d75\u4e91\u3002\u662f\u7684\u3002\u73b0", "\u5728\u8be5\u51fa\u624b\u4e86\u3002\u5218", "\u5907\u7684\u5fc3\u53c8\u5f00\u59cb\u81a8", "\u80c0\u8d77\u6765\u3002"});
        }
        if (this.currentScenario == 10) {
            return (new String[]{"\u4e0b\u90b3\u57ce\u3002\u5173\u7fbd\u4e3a", "\u4e86\u4fdd\u62a4\u5218\u5907\u7684\u4e24", "\u4f4d\u592b\u4eba\uff0c\u72ec\u81ea\u4e00", "\u4eba\u5728\u4e0b\u90b3\u57ce\u4e0e\u66f9", "\u64cd\u5927\u519b\u505a\u6b8a\u6b7b\u640f", "\u6597\u3002"});
        }
        if (this.currentScenario == 11) {
            return (new String[]{"\u548c\u4e49\u5f1f\u4eec\u5931\u6563\u540e", "\uff0c\u6295\u9760\u8881\u7ecd\u7684\u5218", "\u5907\uff0c\u542c\u5230\u5173\u7fbd\u7684", "\u6d88\u606f\uff0c\u6015\u8881\u7ecd\u62a5", "\u590d\uff0c\u518d\u6b21\u4e0a\u8def\u3002", "\u597d\u4e0d\u5bb9\u6613\u6253\u542c\u5230", "\u4e49\u5f1f\u7684\u6d88\u606f\uff0c\u5374", "\u4e0d\u5f97\u4e0d\u79bb\u5f00\uff0c\u5218", "\u5907\u7684\u773c\u91cc\u5659\u6ee1\u4e86", "\u6cea\u6c34\u3002"});
        }
        if (this.currentScenario == 12) {
            return new String[]{"\u4e3a\u4e86\u5bfb\u627e\u5927\u54e5\u5218", "\u5907\uff0c\u4e3a\u4e86\u5144\u5f1f\u4e4b", "\u4e49\u800c\u8fdc\u884c\u7684\u5173\u7fbd", "\uff0c\u7ec8\u4e8e\u5230\u8fbe\u5218\u5907", "\u548c\u5f20\u98de\u6240\u5728\u7684\u6cb3", "\u5317\u5730\u754c\u3002\u4e0d\u77e5\u9053", "\u5bf9\u65b9\u7684\u751f\u6b7b\u800c\u5ea6", "\u65e5\u5982\u5e74\u7684\u4e09\u5144\u5f1f", "\u559c\u6781\u800c\u6ce3\uff0c\u53d1\u8a93", "\u4eca\u751f\u518d\u4e5f\u4e0d\u5206\u5f00", "\u3002\u653e\u5f03\u8363\u534e\u5bcc\u8d35", "\uff0c\u53bb\u627e\u5144\u5f1f\u800c\u8fc7", "\u4e94\u5173\u7684\u5173\u7fbd\uff0c\u540e", "\u4e16\u4eba\u5bf9\u5176\u82f1\u52c7\u5fe0", "\u4e49\u7684\u6545\u4e8b\u79f0\u9053\uff1a", "\u5929\u795e\u5173\u7fbd\u7834\u4e94\u5173", "\uff0c\u5e76\u4ee3\u4ee3\u76f8\u4f20\u3002", "\u53e6\u5916\uff0c\u5173\u7fbd\u5c06\u8fd9", "\u4e00\u8def\u4e0a\u9047\u89c1\u7684\u5173", "\u5e73\u6536\u4e3a\u4e49\u5b50\uff0c\u4e00", "\u751f\u90fd\u5728\u4e00\u8d77\u9a70\u9a8b", "\u6740\u573a\u3002"};
        }
        return null;
    }

    private final void drawEpilogue(Graphics g) {
        if (guardKey6 != Checksums.keys[6]) {
            return;
        }
        // endingLines must be non-null, because its length is read before the try.
        final int length = this.endingLines.length;
        try {
            this.drawBattleBackground(g, 5, weather, 0, 0);
            this.drawBattleBackground(g, 5, weather, 216, 0);
            g.setColor(0);
            g.fillRect(0, 100, 240, 220);
            g.setColor(16777215);
            for (int i = 0; i < length; ++i) {
                // The clip starts at y 100, so credit lines scrolled above the black area are
                // hidden.
                g.setClip(0, 100, 240, 320);
                g.drawString(this.endingLines[i], 60, textScrollY + i * (lineHeight + 6), 20);
            }
        } catch (final Exception ex) {
            System.out.println("error drawEnding: " + ex);
        }
    }

    private final void startBattleMap() {
        if (guardKey6 != Checksums.keys[6]) {
            return;
        }
        loadTexts(briefings, 1, headerOffsets[6], headerOffsets[7], headerOffsets[5]);
        loadStage(currentScenario);
        // These counts are copied from placedOwnCount and placedEnemyCount only after loadStage has run.
        ownCount = placedOwnCount;
        enemyCount = placedEnemyCount;
        loadMapImages();
        buildMapBuffer();
        lastTouchX = -1;
        lastTouchY = -1;
        // The visible map size is clamped to the loaded map size in each axis.
        if (viewCols > mapWidth) {
            viewCols = mapWidth;
        }
        if (viewRows > mapHeight) {
            viewRows = mapHeight;
        }
        dialogIndex = 0;
        dayCount = 1;
        turnSide = 0;
        // This is one less than the enemy count. For example, 5 enemies give 4, and 0 enemies give
        // -1.
        reinforceIndex = enemyCount - 1;
        for (int j = 0; j < 4; ++j) {
            damageTotals[j] = 0;
        }
        morale[0] = 50;
        morale[1] = 50;
        // The state is set before the phase; setPhase 10 uses the default branch, which starts
        // music and requests a redraw.
        this.changeState(12);
        this.setPhase(10);
        // -1 marks no commander, no cursor cell and no selected unit.
        fallenUnit = -1;
        ready = false;
        finished = false;
        scriptRunning = false;
        commandMenuOpen = false;
        cursorX = -1;
        cursorY = -1;
        selectedUnit = -1;
        selectedVillage = -1;
    }

    private final void setPhase(int phaseId) {
        if (guardKey2 != Checksums.keys[2]) {
            return;
        }
        // Every phase change restarts frameCounter at 4, whatever the phase.
        frameCounter = 4;
        subState = phaseId;
        switch (subState) {
            // Phase 8 loads the parts for the selected own unit and the attacking enemy unit. Both
            // indices must be valid rows.
            case 8: {
                this.loadPortraits(ownUnits[baseIndex][0], enemyUnits[attackerUnit][0]);
                break;
            }
            // Phase 6 neither plays music nor requests a redraw.
            case 6: {
                needsRedraw = false;
                break;
            }
            case 18: {
                this.playMidi(briefingTrack, playOnce);
                break;
            }
            // All other phases play music from battleMapTrack and loopForever, then request a redraw.
            default: {
                this.playMidi(battleMapTrack, loopForever);
                needsRedraw = true;
                break;
            }
        }
    }
	public String[] textLines;
	public boolean resultShown;
	protected static final int STATE_VILLAGE = 13;
	protected static final int MODE_FLAT = 4;
	protected static final int COLS = 23;
	protected static final int MAX_COL = 85;
	protected static final int MENU_HEIGHT = 90;
	protected static final int STATE_CONFIRM = 6;
	protected static final int KEY_GOTO = 24;
	protected static final int KEY_UNIT = 16;
	private static int scrollFrames;
	protected static final int MAP_TILE_SIZE = 72;
	protected static final int ACTION_WAIT = 1;
	protected static final int MODE_SHOP = 1;
	private static int lastCursorX;
	private static int lastCursorY;
	private static int selectedX;
	private static int selectedY;
	private static int lastViewX;
	private static int lastViewY;
	private static int viewShiftX;
	private static int viewShiftY;
	protected Graphics backGraphics;
	private static boolean minimapShown;
	private static int aliveUnitCount;
	private static int villageChoice;
	private static int previousUnit;
	private static int battleResult;
	private static int listSize;
	protected static int pendingState;
	private static byte actionType;
	private static boolean markerShown;
	private static int markerX;
	private static int markerY;
	private static int markerBounce;

	private final void handleGameKey(int keyCode)
	{
		// Nothing is handled unless guardKey7 still equals Checksums.keys[7].
		if ( guardKey7 != Checksums.keys[7] )
			return;
		// pause menu
		if ( pauseMenuOpen )
		{
			if ( pauseSubmenuOpen )
			{
				switch ( pauseMenuIndex )
				{
					case 1:
						// In submenu 1, only -5, 53 and -7 close it; every other key is ignored.
						if ( keyCode != -5 && keyCode != KEY_NUM5 && keyCode != KEY_SOFT_RIGHT )
						{
							break;
						}
						pauseSubmenuOpen = false;
						return;
					case 2:
						handleSettingsKey( keyCode );
						return;
					case 3:
						handleHelpKey( keyCode );
						break;
					default:
						break;
				}
				return;
			}
			// Each digit key is paired with a negative device code for the same action.
			switch ( keyCode )
			{
				case KEY_SOFT_RIGHT:
					playMidi( battleMapTrack , loopForever );
					imageCache[7] = releaseImage( imageCache[7] );
					loadUnitImages( 1 );
					// Substates 6 and 8 resume with track 7. Otherwise the track depends on whose
					// turn it is.
					if ( subState != 8 && subState != 6 )
					{
						requestMusic( turnSide == 0 ? 2 : 8 );
					}
					else
					{
						requestMusic( 7 );
					}
					pauseMenuOpen = false;
					needsRedraw = true;
					break;
				case KEY_SOFT_LEFT:
				case -5:
				case KEY_NUM5:
					switch ( pauseMenuIndex )
					{
						case 0:
							imageCache[7] = releaseImage( imageCache[7] );
							loadUnitImages( 1 );
							playMidi( battleMapTrack , loopForever );
							pauseMenuOpen = false;
							needsRedraw = true;
							return;
						case 1:
							pauseSubmenuOpen = true;
							return;
						case 2:
						case 3:
							// If the background images fail to load, the error is only logged and
							// the submenu still opens.
							try
							{
								loadImages( menuBgImages , "menubg" , 0 , menuBgCount , null );
							}
							catch ( Exception ex )
							{
								System.out.println( "Gaming loadMenuImages(): " + ex );
							}
							lastMode = pauseMenuIndex;
							pauseSubmenuOpen = true;
							return;
						case 4:
							minimapShown = false;
							fadeActive = false;
							pauseMenuOpen = false;
							commandMenuOpen = false;
							// battleSaved 1 returns to menu page 1; any other battleSaved returns to
							// page 0.
							lastMode = battleSaved == 1 ? 1 : 0;
							changeState( 3 );
							requestMusic( 1 );
							break;
						default:
							break;
					}
					return;
				case -2:
				case KEY_NUM8:
					// The index wraps across entries 0 to 4: down from 4 goes to 0, and up from 0
					// goes to 4.
					pauseMenuIndex = pauseMenuIndex < 4 ? pauseMenuIndex + 1 : 0;
					return;
				case -1:
				case KEY_NUM2:
					pauseMenuIndex = pauseMenuIndex > 0 ? pauseMenuIndex - 1 : 4;
					return;
				default:
					break;
			}
			return;
		}
		// command list menu
		if ( commandMenuOpen )
		{
			switch ( keyCode )
			{
				case KEY_SOFT_RIGHT:
				case KEY_NUM0:
					cancelCommandMenu();
					break;
				case KEY_SOFT_LEFT:
				case -5:
				case KEY_NUM5:
					confirmCommandMenu();
					return;
				case -2:
				case KEY_NUM8:
					// Entry 0 of a commandMenus row holds its item count. With 3 items, index 2 wraps
					// to 0.
					commandMenuIndex = commandMenuIndex < commandMenus[commandMenuId][0] - 1 ? commandMenuIndex + 1 : 0;
					return;
				case -1:
				case KEY_NUM2:
					commandMenuIndex = commandMenuIndex > 0 ? commandMenuIndex - 1 : commandMenus[commandMenuId][0] - 1;
					return;
				default:
					break;
			}
			return;
		}
		// scripted event
		if ( scriptRunning )
		{
			switch ( actionType )
			{
				case 10:
					if ( currentScenario == 4 && dayCount == 31 )
					{
						if ( scriptToggle == 0 )
						{
							scriptToggle = 1;
						}
						else
						{
							scriptToggle = 0;
						}
					}
					animTick += 2;
					// Byte 6 of the command holds the step limit, and each key advances 2 steps.
					// With a limit of 5, the third key ends the command and the step is reset to
					// 0.
					if ( actionData[scriptPos + 6] <= animTick )
					{
						if ( actionData[scriptPos + 6] <= animTick - 1 )
						{
							animTick--;
						}
						animTick = 0;
						advanceScript( actionType );
					}
					break;
				default:
					break;
			}
			return;
		}
		if ( !fadeActive )
		{
			// The view and cursor are saved before the key is handled, so the check at the end can
			// tell whether the view scrolled.
			lastViewX = viewX;
			lastViewY = viewY;
			lastCursorX = cursorX;
			lastCursorY = cursorY;
			if ( minimapShown )
			{
				minimapShown = false;
				return;
			}
			switch ( subState )
			{
				case 0:
					switch ( keyCode )
					{
						case KEY_SOFT_RIGHT:
							openPauseMenu();
							return;
						case -5:
							// The view holds columns viewX to viewX + viewCols - 1 (rows likewise).
							// A cursor outside the view only scrolls to it.
							if ( cursorX >= viewX && cursorY >= viewY && cursorX < viewX + viewCols && cursorY < viewY + viewRows )
							{
								// Column 13 at 1 or below means the unit can still act. Setting it
								// to 2 marks the unit as taken; cancelling in substate 1 resets it
								// to 0.
								if ( selectedUnit >= 0 && selectedUnit < ENEMY_INDEX_OFFSET && ownUnits[selectedUnit][13] <= 1 )
								{
									selectedVillage = -1;
									selectedX = cursorX;
									selectedY = cursorY;
									ownUnits[selectedUnit][13] = 2;
									attackerUnit = findEnemyInRange( cursorX , cursorY , -1 );
									if ( attackerUnit < 0 )
									{
										layoutMenu( 3 );
										break;
									}
									layoutMenu( 2 );
									break;
								}
								if ( selectedUnit >= ENEMY_INDEX_OFFSET )
								{
									layoutMenu( 8 );
									break;
								}
								if ( selectedVillage >= 0 && villages[selectedVillage][4] == 0 )
								{
									layoutMenu( 9 );
									break;
								}
								if ( !markerShown )
								{
									layoutMenu( 8 );
								}
								break;
							}
							centerView();
							break;
						case KEY_POUND:
							selectNextVillage();
							centerView();
							break;
						case KEY_STAR:
							selectNextUnit();
							centerView();
							break;
						case KEY_NUM0:
							needsRedraw = true;
							minimapShown = !minimapShown;
							return;
						default:
							moveCursor( cursorX , cursorY , keyCode );
							previousUnit = selectedUnit;
							selectedUnit = unitAt( cursorX , cursorY );
							selectedVillage = findVillageAt( cursorX , cursorY );
							break;
					}
					break;
				case 1:
					switch ( keyCode )
					{
						case KEY_SOFT_RIGHT:
							ownUnits[selectedUnit][13] = 0;
							setPhase( 0 );
							break;
						case KEY_SOFT_LEFT:
						case -5:
							if ( canMoveTo( selectedX - cursorX , selectedY - cursorY ) )
							{
								// canMoveTo takes the raw offset from the cursor, while buildPath
								// gets it shifted by 6, so a unit standing on the cursor passes
								// (6, 6).
								buildPath( 6 + selectedX - cursorX , 6 + selectedY - cursorY );
								startMove();
								setPhase( 3 );
							}
							break;
						default:
							moveCursor( selectedX , selectedY , keyCode );
							break;
					}
					break;
				case 3:
					return;
				case 5:
					switch ( keyCode )
					{
						case KEY_SOFT_RIGHT:
						case KEY_NUM0:
							setPhase( 4 );
							layoutMenu( commandMenuId );
							break;
						case KEY_SOFT_LEFT:
						case -5:
						case KEY_NUM5:
							if ( skillRow == 0 )
							{
								// The skill row is ownUnits[][0] - 1. Row 0 uses columns 0 to 2,
								// row 1 uses the same columns plus 3. A skill is usable once its
								// level value is at or below the chapter.
								if ( skillUnlockScenarios[ownUnits[selectedUnit][0] - 1][skillSlot] <= currentScenario )
								{
									byte skillId = unitSkillIds[ownUnits[selectedUnit][0] - 1][skillSlot];
									if ( attackSkills[skillId][2 + weather] == 0 )
									{
										showMessage( 67 );
										return;
									}
									// Costs are stored divided by 100, so a cost byte of 3 needs
									// 300 in column 22.
									if ( ownUnits[selectedUnit][22] < attackSkills[skillId][11] * 100 )
									{
										showMessage( 68 );
										return;
									}
									skillAttack = true;
									int target;
									// The skill cursor starts on the enemy found by findEnemyInRange, or
									// on the caster if none is found.
									if ( ( target = findEnemyInRange( selectedX , selectedY , skillId ) ) >= 0 )
									{
										targetX = enemyUnits[target][3];
										targetY = enemyUnits[target][4];
									}
									else
									{
										targetX = selectedX;
										targetY = selectedY;
									}
									setPhase( 7 );
									return;
								}
								break;
							}
							if ( skillUnlockScenarios[ownUnits[selectedUnit][0] - 1][skillSlot + 3] <= currentScenario )
							{
								byte skillId = unitSkillIds[ownUnits[selectedUnit][0] - 1][skillSlot + 3];
								if ( ownUnits[selectedUnit][22] < strategySkills[skillId][5] * 100 )
								{
									showMessage( 68 );
									return;
								}
								// Skill ids 0 to 4 write their four modifiers to every enemy and
								// add to morale[1]. Ids 5 to 8 do the same for own units and
								// morale[0]. Id 9 sets the current side's flag. Ids 10 to 14
								// affect only the caster, and ids 15 to 17 fall through to the
								// last two branches.
								if ( skillId <= 4 )
								{
									for ( int i = 0; i < enemyCount; i++ )
									{
										for ( int j = 0; j < 4; j++ )
										{
											enemyUnits[i][17 + j] = strategySkills[skillId][j];
										}
									}
									morale[1] += strategySkills[skillId][4];
								}
								else if ( skillId <= 8 )
								{
									for ( int i = 0; i < ownCount; i++ )
									{
										for ( int j = 0; j < 4; j++ )
										{
											ownUnits[i][17 + j] = strategySkills[skillId][j];
										}
									}
									morale[0] += strategySkills[skillId][4];
								}
								else if ( skillId == 9 )
								{
									evasionActive[turnSide] = true;
								}
								else if ( skillId <= 14 )
								{
									for ( int i = 0; i < 4; i++ )
									{
										ownUnits[selectedUnit][17 + i] = strategySkills[skillId][i];
									}
								}
								else if ( skillId > 17 )
								{
									if ( skillId == 18 )
									{
										for ( int i = 0; i < ownCount; i++ )
										{
											if ( selectedUnit != i && ownUnits[i][HP_INDEX] > 0 )
											{
												addEnergy( ownUnits[i] , 100 );
											}
										}
									}
									else
									{
										// An effect value of 2 adds 1000 to column 5 and 10 to
										// column 15, and column 15 is capped at 100. Only living
										// units, with column 5 above 0, are affected.
										for ( int i = 0; i < ownCount; i++ )
										{
											if ( ownUnits[i][HP_INDEX] > 0 )
											{
												ownUnits[i][HP_INDEX] += strategySkills[skillId][0] * 500;
												ownUnits[i][15] += strategySkills[skillId][0] * 5;
												if ( ownUnits[i][15] > 100 )
												{
													ownUnits[i][15] = 100;
												}
											}
										}
									}
								}
								else if ( strategySkills[skillId][0] == -2 )
								{
									enemyUnits[selectedUnit][21] = strategySkills[skillId][0];
								}
								else
								{
									ownUnits[selectedUnit][21] = strategySkills[skillId][0];
								}
								// The cost is deducted only after the effect is applied and only
								// on success. The early returns above leave column 22 untouched.
								ownUnits[selectedUnit][22] -= strategySkills[skillId][5] * 100;
								dialogIndex = 0;
								setPhase( 16 );
								return;
							}
							break;
						case -4:
						case KEY_NUM6:
							// The skill column is clamped to 0 to 2 and does not wrap.
							skillSlot = skillSlot < 2 ? skillSlot + 1 : 2;
							repaintRegion( 0 , 0 , 240 , 320 );
							return;
						case -3:
						case KEY_NUM4:
							skillSlot = skillSlot > 0 ? skillSlot - 1 : 0;
							repaintRegion( 0 , 0 , 240 , 320 );
							return;
						case -2:
						case KEY_NUM8:
							skillRow = 1;
							repaintRegion( 0 , 0 , 240 , 320 );
							return;
						case -1:
						case KEY_NUM2:
							skillRow = 0;
							repaintRegion( 0 , 0 , 240 , 320 );
							return;
						default:
							break;
					}
					return;
				case 6:
					switch ( keyCode )
					{
						case KEY_SOFT_RIGHT:
							if ( turnSide == 0 )
							{
								setPhase( 4 );
								layoutMenu( commandMenuId );
								requestMusic( turnSide == 0 ? 2 : 8 );
							}
							break;
						case KEY_SOFT_LEFT:
						case -5:
						case KEY_NUM5:
							if ( confirmIndex == 1 && turnSide == 0 )
							{
								if ( turnSide == 0 )
								{
									setPhase( 4 );
									layoutMenu( commandMenuId );
									requestMusic( turnSide == 0 ? 2 : 8 );
									return;
								}
								break;
							}
							// Before a battle starts, battleResult and the fallen-unit index
							// fallenUnit are reset to -1. No battle starts if checkEvents
							// reports true.
							battleResult = -1;
							fallenUnit = -1;
							if ( !checkEvents() )
							{
								continueAfterEvents();
								return;
							}
							break;
						case -2:
						case -1:
						case KEY_NUM2:
						case KEY_NUM8:
							confirmIndex = 1 - confirmIndex;
							return;
						default:
							break;
					}
					return;
				case 7:
					switch ( keyCode )
					{
						case KEY_SOFT_RIGHT:
							skillAttack = false;
							setPhase( 4 );
							layoutMenu( commandMenuId );
							break;
						case KEY_SOFT_LEFT:
						case -5:
							// The range check uses the target offset shifted by 5.
							if ( canTargetAt( targetX - selectedX + 5 , targetY - selectedY + 5 ) )
							{
								confirmIndex = 0;
								baseIndex = selectedUnit;
								// Occupancy is indexed [y][x]. Values from 5 up stand for enemies,
								// so subtracting 5 gives the enemyUnits index. Values 0 to 4 are
								// own units, matching the selectedUnit < 5 checks.
								attackerUnit = occupancy[targetY][targetX] - ENEMY_INDEX_OFFSET;
								computeOdds();
								setPhase( 6 );
								loadPortraits( ownUnits[baseIndex][0] , enemyUnits[attackerUnit][0] );
							}
							break;
						default:
							moveCursor( targetX , targetY , keyCode );
							break;
					}
					break;
				case 13:
					switch ( keyCode )
					{
						case KEY_SOFT_RIGHT:
							setPhase( 0 );
							layoutMenu( 9 );
							break;
						case KEY_SOFT_LEFT:
						case -5:
							{
								setPhase( 0 );
								showMessage( 15 );
								// the village supplies go to the chosen living unit
								int alive = 0;
								for ( int i = 0; i < ownCount; i++ )
								{
									if ( ownUnits[i][HP_INDEX] > 0 )
									{
										if ( villageChoice == alive )
										{
											ownUnits[i][HP_INDEX] += villages[selectedVillage][5];
											// Column 15 gains one point per 100 supplied, capped
											// at 100; 350 supplied gives 3.
											ownUnits[i][15] += villages[selectedVillage][5] / 100;
											if ( ownUnits[i][15] > 100 )
											{
												ownUnits[i][15] = 100;
											}
											villages[selectedVillage][5] = 0;
											villages[selectedVillage][4] = 1;
											return;
										}
										alive++;
									}
								}
								return;
							}
						case -2:
							villageChoice = villageChoice < aliveUnitCount - 1 ? villageChoice + 1 : 0;
							return;
						case -1:
							villageChoice = villageChoice > 0 ? villageChoice - 1 : aliveUnitCount - 1;
							return;
						default:
							break;
					}
					return;
				case 17:
					switch ( keyCode )
					{
						case KEY_SOFT_RIGHT:
						case KEY_SOFT_LEFT:
						case -5:
						case KEY_NUM5:
							setPhase( 0 );
							break;
						case -4:
						case -3:
						case KEY_NUM4:
						case KEY_NUM6:
							armyListSide = 1 - armyListSide;
							moveArmyListSelection( 2 );
							listSize = countArmyListUnits( armyListSide );
							return;
						case -2:
						case KEY_NUM8:
							moveArmyListSelection( 1 );
							return;
						case -1:
						case KEY_NUM2:
							moveArmyListSelection( 0 );
							return;
						default:
							break;
					}
					return;
				case 18:
					// Requiring dialogIndex above 5 keeps a key that was already held from
					// dismissing the result screen at once.
					if ( dialogIndex > 5 && ( keyCode == -5 || keyCode == KEY_NUM5 ) )
					{
						setPhase( 0 );
						playMidi( battleMapTrack , loopForever );
					}
					return;
				default:
					break;
			}
			scrollView( keyCode );
			if ( viewX < 0 )
			{
				viewX = 0;
			}
			else if ( viewY < 0 )
			{
				viewY = 0;
			}
			updateViewShift();
			// Any scroll starts a 4-frame scroll and forces a full map redraw.
			if ( lastViewX != viewX || lastViewY != viewY )
			{
				scrollFrames = 4;
				needsRedraw = true;
			}
		}
	}

	private final void paintGame(Graphics graphics)
	{
		if ( guardKey0 != Checksums.keys[0] )
			return;
		// The pause menu is drawn over the map, and nothing else is drawn.
		if ( pauseMenuOpen )
		{
			drawMap( graphics );
			drawPauseMenu( graphics );
			return;
		}
		if ( needsRedraw )
		{
			drawMap( graphics );
		}
		else
		{
			if ( fadeActive )
			{
				drawMessage( graphics );
				return;
			}
			if ( scriptRunning )
			{
				drawMap( graphics );
			}
			else
			{
				if ( commandMenuOpen )
				{
					drawMap( graphics );
					drawUnitsLayer( graphics );
					drawCommandMenu( graphics );
					return;
				}
				drawMap( graphics );
			}
		}
		if ( !scriptRunning )
		{
			switch ( subState )
			{
				case 1:
					drawReachOverlay( graphics );
					break;
				case 5:
					drawSkillMenu( graphics );
					break;
				case 6:
					drawBattleWindow( graphics , battleBoxX , battleBoxY );
					// restore the map around the battle box from the back buffer
					drawImageRegion( graphics , backBuffer , 0 , 0 , viewX * 18 - viewShiftX , viewY * 18 - viewShiftY , 240 , battleBoxY );
					drawImageRegion( graphics , backBuffer , 0 , 0 , viewX * 18 - viewShiftX , viewY * 18 - viewShiftY , battleBoxX , 320 );
					drawImageRegion( graphics , backBuffer , battleBoxX + battleBoxWidth , 0 , viewX * 18 + battleBoxX + battleBoxWidth - viewShiftX , viewY * 18 - viewShiftY , 240 - battleBoxX - battleBoxWidth , 320 );
					break;
				case 7:
				case 9:
					drawAttackRange( graphics );
					break;
				case 8:
					drawBattleScreen( graphics );
					drawImageRegion( graphics , backBuffer , 0 , 0 , viewX * 18 - viewShiftX , viewY * 18 - viewShiftY , battleBoxX , 320 );
					drawImageRegion( graphics , backBuffer , battleBoxX + battleBoxWidth , 0 , viewX * 18 + battleBoxX + battleBoxWidth - viewShiftX , viewY * 18 - viewShiftY , 240 - battleBoxX - battleBoxWidth , 320 );
					break;
				case 12:
					// In frame 0 only the unit is drawn. Frames 1 and 2 overlay icons 19 and 20 on
					// it.
					if ( dialogIndex < 3 )
					{
						drawUnit( graphics , enemyStats , 1 - activeSide );
						if ( dialogIndex != 0 )
						{
							if ( dialogIndex == 1 )
							{
								graphics.drawImage( iconImages[19] , screenX( enemyStats[3] ) , screenY( enemyStats[4] ) , 20 );
								break;
							}
							graphics.drawImage( iconImages[20] , screenX( enemyStats[3] ) , screenY( enemyStats[4] ) , 20 );
						}
					}
					break;
				default:
					break;
			}
		}
		drawUnitsLayer( graphics );
		if ( scriptRunning )
		{
			switch ( actionType )
			{
				case 10:
					if ( unitFound )
					{
						drawCursor( graphics , cursorX , cursorY );
					}
					drawSubtitleBar( graphics );
					break;
				case 11:
				case 13:
				case 14:
				case 15:
					if ( dialogIndex > 0 && dialogIndex < 3 )
					{
						if ( dialogIndex == 1 )
						{
							graphics.drawImage( iconImages[19] , screenX( cursorX ) , screenY( cursorY ) , 20 );
							break;
						}
						graphics.drawImage( iconImages[20] , screenX( cursorX ) , screenY( cursorY ) , 20 );
					}
					break;
				default:
					break;
			}
		}
		else
		{
			switch ( subState )
			{
				case 0:
					drawCursor( graphics , cursorX , cursorY );
					if ( infoVisible )
					{
						drawFramedPanel( graphics , 160 , 100 , 73 , 100 , 0 );
						graphics.setColor( 16777215 );
						graphics.drawString( "\u56fa\u5b9a\u5730\u56fe" , 163 , 107 , 0 );
						graphics.drawString( "\u5207\u6362\u90e8\u961f" , 163 , 129 , 0 );
						graphics.drawString( "\u5207\u6362\u6751\u5e84" , 163 , 151 , 0 );
						graphics.drawString( "\u5c0f\u5730\u56fe" , 163 , 173 , 0 );
					}
					if ( markerShown )
					{
						// markerBounce moves the upper icon vertically while the lower one stays
						// put.
						graphics.drawImage( iconImages[9] , screenX( markerX ) + 5 + 4 , screenY( markerY ) + 10 - 9 + markerBounce , 20 );
						graphics.drawImage( iconImages[8] , screenX( markerX ) + 5 , screenY( markerY ) + 10 , 20 );
					}
					// If the cursor is more than 3 rows below the view top, or there is no
					// previous unit, info is drawn only on a full redraw. Otherwise the previous
					// unit's info is shown.
					if ( cursorY - viewY > 3 )
					{
						if ( needsRedraw )
						{
							if ( selectedUnit >= 0 )
							{
								drawUnitInfo( graphics , selectedUnit );
								break;
							}
							if ( selectedVillage >= 0 )
							{
								drawVillageInfo( graphics );
							}
						}
						break;
					}
					if ( previousUnit < 0 )
					{
						if ( needsRedraw )
						{
							if ( selectedUnit >= 0 )
							{
								drawUnitInfo( graphics , selectedUnit );
								break;
							}
							if ( selectedVillage >= 0 )
							{
								drawVillageInfo( graphics );
							}
						}
						break;
					}
					drawUnitInfo( graphics , previousUnit );
					break;
				case 1:
					drawCursor( graphics , selectedX , selectedY );
					if ( markerShown )
					{
						graphics.drawImage( iconImages[8] , screenX( markerX ) + 5 , screenY( markerY ) + 10 , 20 );
					}
					break;
				case 3:
					drawMovingUnit( graphics );
					break;
				case 7:
					drawCursor( graphics , targetX , targetY );
					if ( occupancy[targetY][targetX] >= 0 )
					{
						drawUnitInfo( graphics , occupancy[targetY][targetX] );
					}
					break;
				case 9:
					drawCursor( graphics , targetX , targetY );
					break;
				case 10:
					if ( turnSide == 0 )
					{
						drawFramedPanel( graphics , 80 , 147 , 80 , 26 , 0 );
						drawDigits( graphics , dayCount > 9 ? 145 : 140 , 155 , dayCount );
						graphics.drawImage( iconImages[1] , 95 , 155 , 20 );
					}
					break;
				case 13:
					drawRoster( graphics );
					break;
				case 16:
					if ( dialogIndex == 1 )
					{
						graphics.drawImage( iconImages[21] , screenX( cursorX ) + 2 , screenY( cursorY ) + 2 , 20 );
						break;
					}
					if ( dialogIndex == 2 )
					{
						graphics.drawImage( iconImages[22] , screenX( cursorX ) , screenY( cursorY ) + 2 , 20 );
					}
					break;
				case 17:
					drawArmyList( graphics );
					break;
				case 18:
					resultShown = true;
					drawBriefing( graphics );
					break;
				default:
					break;
			}
		}
		if ( minimapShown )
		{
			drawMinimap( graphics );
		}
	}

	private final void buildMapBuffer()
	{
		if ( guardKey7 != Checksums.keys[7] )
			return;
		backGraphics = graphicsOf( backBuffer );
		backGraphics.setColor( 0 );
		backGraphics.fillRect( 0 , 0 , mapWidth * 18 , mapHeight * 18 );
		// draw every map tile from the tileset into the back buffer
		int row = mapHeight - 1;
		int tileRow = mapHeight - 1;
		while ( row >= 0 )
		{
			int col = mapWidth - 1;
			int tileCol = mapWidth - 1;
			while ( col >= 0 )
			{
				// Tile index t maps to source (t % tilesetColumns * 18, t / tilesetColumns * 18);
				// with 8 columns, tile 19 is read from (54, 36). Tiles are 18 px and never
				// overlap, so the backward loop order does not change the result.
				drawImageClipped( backGraphics , col * 18 , row * 18 , imageCache[4] , mapTiles[tileRow][tileCol] % tilesetColumns * 18 , mapTiles[tileRow][tileCol] / tilesetColumns * 18 , 18 , 18 );
				col--;
				tileCol--;
			}
			row--;
			tileRow--;
		}
		// The tileset is released once the buffer is drawn, so imageCache[4] must be loaded again
		// before this method can run a second time.
		imageCache[4] = releaseImage( imageCache[4] );
		System.gc();
		afterMapBuilt();
	}

	private final Image createBuffer(Image image, int width, int height)
	{
		// Returns null on a guard mismatch or if createImage throws, so callers must handle null.
		if ( guardKey0 != Checksums.keys[0] )
			return null;
		try
		{
			return Image.createImage( width , height );
		}
		catch ( Exception ex )
		{
			System.out.println( "Image initBackBuffer" + ex );
			return null;
		}
	}

	private final Graphics graphicsOf(Image image)
	{
		// Returns null on a guard mismatch.
		if ( guardKey3 != Checksums.keys[3] )
			return null;
		return image.getGraphics();
	}

	private final void afterMapBuilt()
	{
		if ( guardKey4 != Checksums.keys[4] )
			return;
	}

	private static final void drawImageRegion(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height)
	{
		if ( guardKey3 != Checksums.keys[3] )
			return;
		// The clip limits drawing to the destination rectangle, and the whole image is shifted by
		// (-srcX, -srcY), so only the source region lands there. The clip is then reset to the
		// full 240x320 screen. Anchor 20 is TOP|LEFT.
		graphics.setClip( x , y , width , height );
		graphics.drawImage( image , x - srcX , y - srcY , 20 );
		graphics.setClip( 0 , 0 , 240 , 320 );
	}
    public Image[] spriteImages;
    private int frameTick;
    private int delay;
    protected static final int MINIMAP_SCALE = 4;
    protected static final int LIMIT_LOW = 90;
    protected static final int LIMIT_HIGH = 91;
    protected static final int FLAG_ON = 1;
    private static boolean doubleDraw;
    protected static final int PLAYER_UNIT_COUNT = 5;
    protected static final int ENEMY_INDEX_OFFSET = 5;
    private static int pathLength;
    protected static final int STEP = 1;
    private static boolean drawAllUnits;
    private static boolean forcedTarget;
    private static int forcedX;
    private static int forcedY;
    private static int idleBlink;
    public static boolean active;

    /**
     * Near the right or bottom map edge, drawing is shifted by a fixed number of pixels. drawMap
     * and screenX/screenY both use the same shift, so tiles and sprites stay aligned.
     */
    private final void updateViewShift() {
        if (guardKey3 != Checksums.keys[3]) {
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
        if (guardKey4 != Checksums.keys[4]) {
            return;
        }
        fillBackground(graphics, 0);
        drawFramedPanel(graphics, 30, 75, 180, 70, 2368512);
        graphics.setColor(16777215);
        String partNumber = "";
        // Part values other than 1..3 leave the suffix empty.
        if (chapter == 1) {
            partNumber = "\u4e8c";
        } else if (chapter == 2) {
            partNumber = "\u4e09";
        } else if (chapter == 3) {
            partNumber = "\u56db";
        }
        graphics.drawString("\u656c\u8bf7\u671f\u5f85", 80, 89, 0);
        graphics.drawString(new StringBuffer().append("\u300a\u4e09\u56fd\u5fd7\u300b\u7b2c").append(partNumber)
                .append("\u90e8").toString(), 37, 114, 0);
        // Pages 0..7 each add their own lines; other values draw only the header.
        switch (creditIndex) {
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
        if (guardKey1 != Checksums.keys[1]) {
            return;
        }
        // Subtracting a negative shift moves the source window further into the map image,
        // matching the shift screenX/screenY add.
        drawImageRegion(graphics, backBuffer, 0, 0, viewX * 18 - viewShiftX, viewY * 18 - viewShiftY, 240, 320);
        drawVillages(graphics);
    }

    private final void drawMinimap(Graphics graphics) {
        if (guardKey4 != Checksums.keys[4]) {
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
                switch (mapOverlay[row][col]) {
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
        for (int i = 0; i < villageCount; i++) {
            graphics.setColor(villages[i][3] == 0 ? 9301 : 7143424);
            graphics.fillRect(left + (villages[i][0] << 2), top + (villages[i][1] << 2), 4, 4);
        }
        graphics.setColor(18943);
        // Only units with troops above 0 are plotted.
        for (int i = 0; i < ownCount; i++) {
            if (ownUnits[i][HP_INDEX] > 0) {
                graphics.fillRect(left + (ownUnits[i][3] << 2), top + (ownUnits[i][4] << 2), 4, 4);
            }
        }
        graphics.setColor(16711680);
        for (int i = 0; i < enemyCount; i++) {
            if (enemyUnits[i][HP_INDEX] > 0) {
                graphics.fillRect(left + (enemyUnits[i][3] << 2), top + (enemyUnits[i][4] << 2), 4, 4);
            }
        }
    }

    private final void drawUnitInfo(Graphics graphics, int unitIndex) {
        if (guardKey5 != Checksums.keys[5]) {
            return;
        }
        int nameIndex;
        int troops;
        int energy;
        // Indices below 5 are player units; the rest map to enemyUnits[unitIndex - 5].
        if (unitIndex < ENEMY_INDEX_OFFSET) {
            nameIndex = ownUnits[unitIndex][0];
            troops = ownUnits[unitIndex][HP_INDEX];
            energy = ownUnits[unitIndex][22];
        } else {
            nameIndex = enemyUnits[unitIndex - ENEMY_INDEX_OFFSET][0];
            troops = enemyUnits[unitIndex - ENEMY_INDEX_OFFSET][HP_INDEX];
            energy = enemyUnits[unitIndex - ENEMY_INDEX_OFFSET][22];
        }
        drawFramedPanel(graphics, 0, 0, 100, 29, 2368512);
        graphics.drawImage(iconImages[0], 70, 2, 0);
        drawNumber(graphics, 93, 15, troops, 3, 0, 1);
        graphics.setColor(16777215);
        // Two-character names get a wider indent.
        if (unitNames[nameIndex].length() == 2) {
            graphics.drawString(unitNames[nameIndex], 19, 3 - scrollOffset, 0);
        } else {
            graphics.drawString(unitNames[nameIndex], 9, 3 - scrollOffset, 0);
        }
        if (energy > 0) {
            graphics.setColor(37631);
            // The bar shows progress within the current hundred, up to 24 px. Experience 150 gives
            // 12 px and level 1.
            graphics.drawLine(73, 3, 73 + energy % 100 * 24 / 100, 3);
            graphics.setColor(9471);
            graphics.drawLine(73, 4, 73 + energy % 100 * 24 / 100, 4);
        }
        drawCounter(graphics, 71, 0, energy / 100, false);
    }

    private final void drawVillageInfo(Graphics graphics) {
        if (guardKey3 != Checksums.keys[3]) {
            return;
        }
        drawFramedPanel(graphics, 0, 0, 90, 28, 2368512);
        graphics.drawImage(iconImages[0], 60, 2, 0);
        drawNumber(graphics, 83, 15, villages[selectedVillage][5], 3, 0, 1);
        graphics.setColor(16777215);
        // Anchor 17 is TOP|HCENTER.
        graphics.drawString(labels[28], 30, 3 - scrollOffset, 17);
    }

    private final void drawVillages(Graphics graphics) {
        if (guardKey3 != Checksums.keys[3]) {
            return;
        }
        for (int i = 0; i < villageCount; i++) {
            // +5 cancels screenX's -5; the vertical net offset is -2. Villages are drawn only while
            // some part lies on the 240x320 screen. Anchor 20 is TOP|LEFT.
            int px = screenX(villages[i][0]) + 5;
            int py = screenY(villages[i][1]) + 10 - 2;
            if (px > -18 && px < 240 && py > -21 && py < 320) {
                if (villages[i][3] == 0) {
                    graphics.drawImage(iconImages[2], px, py, 20);
                } else {
                    graphics.drawImage(iconImages[3], px, py, 20);
                }
            }
        }
    }

    private final int findVillageAt(int x, int y) {
        if (guardKey5 != Checksums.keys[5]) {
            return 0;
        }
        for (int i = 0; i < villageCount; i++) {
            // Only villages whose fourth entry is 0 match; -1 means none.
            if (villages[i][0] == x && villages[i][1] == y && villages[i][3] == 0) {
                return i;
            }
        }
        return -1;
    }

    private final void drawRoster(Graphics graphics) {
        if (guardKey2 != Checksums.keys[2]) {
            return;
        }
        // villageChoice counts only rows of living units, not ownUnits indices.
        int height = aliveUnitCount * 17 + 64;
        int left = 69;
        int top = (320 - height) / 2;
        drawFramedPanel(graphics, left - 18, top, 151, height, 4802901);
        graphics.setColor(16777215);
        graphics.drawString(labels[27], left - 10, top + 4 - scrollOffset, 20);
        graphics.setColor(16767744);
        graphics.drawString(Integer.toString(villages[selectedVillage][5]), left + 97, top + 5 - scrollOffset, 17);
        drawTiledStrip(graphics, horizontalStripIndex, left - 4, top + 26, 121, 3);
        int row = 0;
        for (int i = 0; i < ownCount; i++) {
            if (ownUnits[i][HP_INDEX] > 0) {
                if (villageChoice == row) {
                    graphics.setColor(11974314);
                    graphics.fillRect(left - 14, top + 32 + row * 23, 143, 23);
                }
                if (unitNames[ownUnits[i][0]].length() == 2) {
                    drawUnitName(graphics, ownUnits[i][0], left + 10, top + 33 + row * 23 - scrollOffset, 0, 0);
                } else {
                    drawUnitName(graphics, ownUnits[i][0], left, top + 33 + row * 23 - scrollOffset, 0, 0);
                }
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(left + 68, top + 38 + row * 23, 36, 11);
                drawNumber(graphics, left + 86, top + 41 + row * 23, ownUnits[i][HP_INDEX], 4, villageChoice == row ? 2 : 3, 0);
                row++;
            }
        }
    }

    private final int unitAt(int x, int y) {
        if (guardKey5 != Checksums.keys[5]) {
            return 0;
        }
        return occupancy[y][x];
    }

    private final void selectFirstUnit() {
        if (guardKey3 != Checksums.keys[3]) {
            return;
        }
        // Prefer a living unit whose frame is not 11, else any living unit. With no living unit,
        // the cursor and id are left unchanged.
        for (int i = 0; i < ownCount; i++) {
            if (ownUnits[i][HP_INDEX] > 0 && ownUnits[i][13] != 11) {
                cursorX = ownUnits[i][3];
                cursorY = ownUnits[i][4];
                previousUnit = selectedUnit;
                selectedUnit = i;
                return;
            }
        }
        for (int i = 0; i < ownCount; i++) {
            if (ownUnits[i][HP_INDEX] > 0) {
                cursorX = ownUnits[i][3];
                cursorY = ownUnits[i][4];
                previousUnit = selectedUnit;
                selectedUnit = i;
                return;
            }
        }
    }

    private final void toggleIdleFrame() {
        if (guardKey0 != Checksums.keys[0]) {
            return;
        }
        // Only idle frames 0 and 1 alternate; walking or other frames are left as they are.
        // turnSide flips between 0 and 1.
        for (int i = 0; i < ownCount; i++) {
            if (ownUnits[i][13] == 0) {
                ownUnits[i][13] = 1;
            } else if (ownUnits[i][13] == 1) {
                ownUnits[i][13] = 0;
            }
        }
        for (int i = 0; i < enemyCount; i++) {
            if (enemyUnits[i][13] == 0) {
                enemyUnits[i][13] = 1;
            } else if (enemyUnits[i][13] == 1) {
                enemyUnits[i][13] = 0;
            }
        }
        idleBlink = 1 - idleBlink;
    }

    private final void startMove() {
        if (guardKey5 != Checksums.keys[5]) {
            return;
        }
        stepFrame = 0;
        // A target on the cursor means no walk: stepTicks 2, stepIndex MOVE_STEPS.
        if (selectedX == cursorX && selectedY == cursorY) {
            stepTicks = 2;
            stepIndex = MOVE_STEPS;
        } else {
            stepTicks = 0;
            stepIndex = MOVE_STEPS - pathLength;
            if (turnSide == 0) {
                // Each direction owns two walk frames from 2 * table value + 3; a table value of 2
                // gives frames 7 and 8, which stepMoveFrame alternates.
                ownUnits[selectedUnit][13] = (pathDirs[stepIndex] << 1) + 3;
            } else {
                enemyUnits[selectedUnit][13] = (pathDirs[stepIndex] << 1) + 3;
            }
        }
        moveScreenX = screenX(cursorX);
        moveScreenY = screenY(cursorY);
    }

    private static final void stepMoveFrame() {
        if (guardKey5 != Checksums.keys[5]) {
            return;
        }
        // The frame alternates between base and base + 1. startMove resets stepFrame to 0 so each
        // walk begins on the base frame.
        if (stepFrame == 0) {
            if (turnSide == 0) {
                ownUnits[selectedUnit][13]++;
            } else {
                enemyUnits[selectedUnit][13]++;
            }
            stepFrame = 1;
            return;
        }
        if (turnSide == 0) {
            ownUnits[selectedUnit][13]--;
        } else {
            enemyUnits[selectedUnit][13]--;
        }
        stepFrame = 0;
    }

    private static final int screenX(int tileX) {
        if (guardKey0 != Checksums.keys[0]) {
            return 0;
        }
        // Tiles are 18 px and sprites 28 px, so -5 centres a sprite across its tile. Tile 3 with
        // viewX 0 and no shift gives 49.
        return (tileX - viewX) * 18 + viewShiftX - 5;
    }

    private static final int screenY(int tileY) {
        if (guardKey3 != Checksums.keys[3]) {
            return 0;
        }
        // -10 lines the 28 px sprite's bottom up with the 18 px tile's bottom.
        return (tileY - viewY) * 18 + viewShiftY - 10;
    }

    private static final void drawUnitSprite(Graphics graphics, int x, int y, int sheet, int frame, int direction) {
        if (guardKey2 != Checksums.keys[2]) {
            return;
        }
        // Sheet cells are 28x28: frame picks the column, direction the row.
        drawImageClipped(graphics, x, y, imageCache[0 + sheet], frame * 28, direction * 28, 28, 28);
    }

    private static final void drawUnit(Graphics graphics, int[] unit, int sheet) {
        if (guardKey6 != Checksums.keys[6]) {
            return;
        }
        drawUnitSprite(graphics, screenX(unit[3]), screenY(unit[4]), sheet, unit[13], unit[2]);
    }

    private final void drawUnitsLayer(Graphics graphics) {
        if (guardKey2 != Checksums.keys[2]) {
            return;
        }
        if (drawAllUnits) {
            drawVisibleUnits(graphics);
            return;
        }
        // Only these phases show units. drawAllUnits overrides the phase, and doubleDraw paints
        // the same layer a second time.
        switch (subState) {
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
        if (guardKey4 != Checksums.keys[4]) {
            return;
        }
        int row = viewY;
        for (int rowsLeft = viewRows; rowsLeft > 0; rowsLeft--) {
            int col = viewX;
            for (int colsLeft = viewCols; colsLeft > 0; colsLeft--) {
                // Grid values: -1 empty, 0..4 player units, 5..22 enemy units (index minus 5);
                // anything larger is not drawn. viewY + viewRows and viewX + viewCols must stay
                // inside the map.
                int unitIndex = occupancy[row][col];
                // While a unit is moving (phase 3) it is drawn separately, so skip it here.
                if ((subState != 3 || (turnSide != 1 || unitIndex != selectedUnit + ENEMY_INDEX_OFFSET) && (turnSide != 0 || unitIndex != selectedUnit)) && unitIndex >= 0) {
                    if (unitIndex < ENEMY_INDEX_OFFSET) {
                        drawUnit(graphics, ownUnits[unitIndex], 0);
                    } else if (unitIndex < 23) {
                        drawUnit(graphics, enemyUnits[unitIndex - ENEMY_INDEX_OFFSET], 1);
                    }
                }
                col++;
            }
            row++;
        }
        // Eight effect slots; only slots whose first entry is 1 are drawn, always with frame 2 and
        // direction 0.
        for (int i = 0; i < 8; i++) {
            if (arrivalMarkers[i][0] == 1) {
                drawUnitSprite(graphics, screenX(arrivalMarkers[i][3]), screenY(arrivalMarkers[i][4]), arrivalMarkers[i][1], 2, 0);
            }
        }
    }

    private final void drawReachOverlay(Graphics graphics) {
        if (guardKey5 != Checksums.keys[5]) {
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
                    graphics.drawImage(iconImages[5], tileCol * 18 + viewShiftX, tileRow * 18 + viewShiftY, 20);
                }
                reachCol--;
                tileCol--;
            }
            reachRow--;
            tileRow--;
        }
    }

    private final void drawMovingUnit(Graphics graphics) {
        if (guardKey7 != Checksums.keys[7]) {
            return;
        }
        // The sheet index equals turnSide, matching sheet 0 for player units and 1 for enemy
        // units in drawVisibleUnits.
        if (turnSide == 0) {
            drawUnitSprite(graphics, moveScreenX, moveScreenY, turnSide, ownUnits[selectedUnit][13], ownUnits[selectedUnit][2]);
            return;
        }
        drawUnitSprite(graphics, moveScreenX, moveScreenY, turnSide, enemyUnits[selectedUnit][13], enemyUnits[selectedUnit][2]);
    }

    private final void clearReachMap() {
        if (guardKey7 != Checksums.keys[7]) {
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
     * dx/dy index the reach table, but occupancy is read at selectedX/selectedY, so callers must pass
     * the offset of the target from the unit the table was built for.
     */
    private final boolean canMoveTo(int dx, int dy) {
        if (guardKey3 != Checksums.keys[3]) {
            return false;
        }
        if (!forcedTarget && dx == 0 && dy == 0) {
            return true;
        }
        // Keeping |dx| and |dy| below 7 holds the index inside 0..12. The tile must also be
        // reachable and hold no unit (-1).
        if (Math.abs(dx) < 7 && Math.abs(dy) < 7 && reachMap[6 + dy][6 + dx] >= 0 && occupancy[selectedY][selectedX] == -1) {
            // With a forced target, only that exact tile passes, including when dx and dy are both
            // 0.
            if (!forcedTarget) {
                return true;
            }
            if (forcedX == selectedX && forcedY == selectedY) {
                return true;
            }
        }
        return false;
    }

    // Fills the 13x13 reach table centred on the unit with the move points left on each tile.
    private final void computeReach(int[] unit) {
        if (guardKey1 != Checksums.keys[1]) {
            return;
        }
        boolean plainRange = false;
        int unitX = unit[3];
        int unitY = unit[4];
        int range;
        // unit[21] selects the range rule. -1 uses the plain range for class unit[2] and tells
        // terrainCost so; -2 fixes the range at 1; any other value is added to the base range (base 5
        // with unit[21] = 2 gives 7).
        if (unit[21] == -1) {
            range = moveRanges[unit[2]];
            plainRange = true;
        } else if (unit[21] == -2) {
            range = 1;
        } else {
            range = moveRanges[unit[2]] + unit[21];
        }
        if (weather == 1 || weather == 2) {
            range--;
        }
        reachMap[6][6] = range;
        // First pass fills the four straight arms outward from the centre, so each tile can
        // subtract its own cost from the one already written before it. Tiles beyond the map edge
        // are not written.
        for (int step = 1; step < 7; step++) {
            if (unitX + step < mapWidth) {
                reachMap[6][6 + step] = reachMap[6][6 + step - 1] - terrainCost(unitX + step, unitY, plainRange, unit[2]);
            }
            if (unitX - step >= 0) {
                reachMap[6][6 - step] = reachMap[6][6 - step + 1] - terrainCost(unitX - step, unitY, plainRange, unit[2]);
            }
            if (unitY - step >= 0) {
                reachMap[6 - step][6] = reachMap[6 - step + 1][6] - terrainCost(unitX, unitY - step, plainRange, unit[2]);
            }
            if (unitY + step < mapHeight) {
                reachMap[6 + step][6] = reachMap[6 + step - 1][6] - terrainCost(unitX, unitY + step, plainRange, unit[2]);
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
                            reachMap[6 - dy][6 + dx] = reachMap[6 - dy + 1][6 + dx] - terrainCost(unitX + dx, unitY - dy, plainRange, unit[2]);
                        } else {
                            reachMap[6 - dy][6 + dx] = reachMap[6 - dy][6 + dx - 1] - terrainCost(unitX + dx, unitY - dy, plainRange, unit[2]);
                        }
                    }
                }
                for (int dx = 1; dx < 7 - dy; dx++) {
                    if (unitX - dx >= 0) {
                        if (reachMap[6 - dy + 1][6 - dx] > reachMap[6 - dy][6 - dx + 1]) {
                            reachMap[6 - dy][6 - dx] = reachMap[6 - dy + 1][6 - dx] - terrainCost(unitX - dx, unitY - dy, plainRange, unit[2]);
                        } else {
                            reachMap[6 - dy][6 - dx] = reachMap[6 - dy][6 - dx + 1] - terrainCost(unitX - dx, unitY - dy, plainRange, unit[2]);
                        }
                    }
                }
            }
            if (unitY + dy < mapHeight) {
                for (int dx = 1; dx < 7 - dy; dx++) {
                    if (unitX - dx >= 0) {
                        if (reachMap[6 + dy - 1][6 - dx] > reachMap[6 + dy][6 - dx + 1]) {
                            reachMap[6 + dy][6 - dx] = reachMap[6 + dy - 1][6 - dx] - terrainCost(unitX - dx, unitY + dy, plainRange, unit[2]);
                        } else {
                            reachMap[6 + dy][6 - dx] = reachMap[6 + dy][6 - dx + 1] - terrainCost(unitX - dx, unitY + dy, plainRange, unit[2]);
                        }
                    }
                }
                for (int dx = 1; dx < 7 - dy; dx++) {
                    if (unitX + dx < mapWidth) {
                        if (reachMap[6 + dy - 1][6 + dx] > reachMap[6 + dy][6 + dx - 1]) {
                            reachMap[6 + dy][6 + dx] = reachMap[6 + dy - 1][6 + dx] - terrainCost(unitX + dx, unitY + dy, plainRange, unit[2]);
                        } else {
                            reachMap[6 + dy][6 + dx] = reachMap[6 + dy][6 + dx - 1] - terrainCost(unitX + dx, unitY + dy, plainRange, unit[2]);
                        }
                    }
                }
            }
        }
    }
    protected static final int MAX_SLOTS = 13;
    protected static final int MAX_MAP_SCROLL = 85;
    protected static final int SCREEN_WIDTH2 = 163;
    private static int stepCount;
    public int screenState;
    protected static final int ACTION_SELECT = 4;
    protected static final int MODE_TAKE = 1;
    protected static final int DIR_COUNT = 5;
    protected static final int MODE_BATTLE = 3;
    private static int lastUnit;
    private static int prevX;
    private static int prevY;
    private static int aiUnit;
    private static int actionStep;

    // Movement cost of a map cell for the given unit class; 10 means blocked.
    private static final int terrainCost(int x, int y, boolean flying, int unitClass) {
        if (guardKey1 != Checksums.keys[1]) {
            return 0;
        }
        int cost;
        if (!flying) {
            switch (mapOverlay[y][x]) {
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
        if (turnSide == 0) {
            if (occupancy[y][x] >= ENEMY_INDEX_OFFSET) {
                cost = 10;
            }
        } else if (occupancy[y][x] >= 0 && occupancy[y][x] < ENEMY_INDEX_OFFSET) {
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
        if (guardKey2 != Checksums.keys[2]) {
            return;
        }
        int newX;
        int newY;
        if (revert) {
            newX = prevX;
            newY = prevY;
            prevX = selectedX;
            prevY = selectedY;
        } else {
            newX = selectedX;
            newY = selectedY;
            prevX = cursorX;
            prevY = cursorY;
        }
        // The new cell is written first, and the old cell is cleared only when it differs, so a
        // unit that stays in place stays on the map.
        occupancy[newY][newX] = turnSide == 0 ? selectedUnit : selectedUnit + ENEMY_INDEX_OFFSET;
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
        if (guardKey5 != Checksums.keys[5]) {
            return;
        }
        aiUnit = nextActiveEnemy();
        // nextActiveEnemy returns 50 when no enemy can act, which ends the enemy turn.
        if (aiUnit >= enemyCount) {
            endTurn();
            return;
        }
        actionStep = 0;
        selectedUnit = aiUnit;
        cursorX = enemyUnits[aiUnit][3];
        cursorY = enemyUnits[aiUnit][4];
        clearReachMap();
        computeReach(enemyUnits[aiUnit]);
        baseIndex = -1;
        // Only unit ids below 38 have an entry in unitSkillIds, which is indexed by id - 1.
        if (enemyUnits[selectedUnit][0] < 38) {
            byte skill = unitSkillIds[enemyUnits[selectedUnit][0] - 1][0];
            // The skill is used when field 22 reaches the skill's column 11 times 100 and the
            // skill's column for the current weather is 1.
            if (enemyUnits[selectedUnit][22] >= attackSkills[skill][11] * 100 && attackSkills[skill][2 + weather] == 1) {
                buildRange(attackSkills[skill][9], attackSkills[skill][10]);
                baseIndex = findBestTarget(cursorX, cursorY, selectedUnit, true);
            }
        }
        if (baseIndex < 0) {
            skillAttack = false;
            int range = rangeForClass(enemyUnits[selectedUnit][2]);
            buildRange(range, range);
            baseIndex = findBestTarget(cursorX, cursorY, selectedUnit, false);
        } else {
            skillAttack = true;
            actionStep = 0;
        }
        centerView();
        if (baseIndex < 0) {
            int leader;
            if ((leader = findGroupLeader(enemyUnits[aiUnit][12], aiUnit)) >= 0) {
                findClosestCell(cursorX, cursorY, enemyUnits[leader][3], enemyUnits[leader][4]);
                // When no free cell is closer, findClosestCell leaves bestX/bestY at the grid
                // centre (6, 6), the start cell, which here means the unit stays put.
                if (bestX == 6 && bestY == 6) {
                    selectedX = cursorX;
                    selectedY = cursorY;
                } else {
                    buildPath(bestX, bestY);
                    // The grid centre 6 is the unit's own cell, which maps a grid index to a map
                    // coordinate: bestX 8 at cursorX 10 gives targetX 12.
                    selectedX = cursorX - (6 - bestX);
                    selectedY = cursorY - (6 - bestY);
                }
            } else if (groupTargetX[enemyUnits[aiUnit][12]] == -1 && groupTargetY[enemyUnits[aiUnit][12]] == -1) {
                selectedX = cursorX;
                selectedY = cursorY;
            } else {
                findClosestCell(cursorX, cursorY, groupTargetX[enemyUnits[aiUnit][12]], groupTargetY[enemyUnits[aiUnit][12]]);
                if (bestX == 6 && bestY == 6) {
                    selectedX = cursorX;
                    selectedY = cursorY;
                } else {
                    buildPath(bestX, bestY);
                    selectedX = cursorX - (6 - bestX);
                    selectedY = cursorY - (6 - bestY);
                }
            }
        } else {
            buildPath(bestX, bestY);
            selectedX = cursorX - (6 - bestX);
            selectedY = cursorY - (6 - bestY);
            targetX = ownUnits[baseIndex][3];
            targetY = ownUnits[baseIndex][4];
            attackWaitTicks = 0;
        }
        startMove();
        setPhase(3);
        aiUnit = nextActiveEnemy();
    }

    // Another living enemy of the same group that acts as its leader, or -1.
    private static final int findGroupLeader(int group, int exclude) {
        if (guardKey1 != Checksums.keys[1]) {
            return 0;
        }
        for (int index = 0; index < enemyCount; index++) {
            if (index != exclude && enemyUnits[index][HP_INDEX] > 0 && enemyUnits[index][12] == group && enemyUnits[index][14] == 1) {
                return index;
            }
        }
        return -1;
    }

    private final int nextActiveEnemy() {
        if (guardKey3 != Checksums.keys[3]) {
            return 0;
        }
        for (int index = 0; index < enemyCount; index++) {
            if (enemyUnits[index][HP_INDEX] > 0 && enemyUnits[index][13] != 11) {
                return index;
            }
        }
        return 50;
    }

    // Marks cells of the 11x11 range grid whose distance from the centre lies in [minRange, maxRange] with 0, others with -1.
    private final void buildRange(int minRange, int maxRange) {
        if (guardKey1 != Checksums.keys[1]) {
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
        if (guardKey1 != Checksums.keys[1]) {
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
        if (guardKey2 != Checksums.keys[2]) {
            return 0;
        }
        if (skill >= 0) {
            buildRange(attackSkills[skill][9], attackSkills[skill][10]);
        } else {
            int range = rangeForClass(ownUnits[occupancy[y][x]][2]);
            buildRange(range, mapOverlay[y][x] == 4 && ownUnits[occupancy[y][x]][2] == 1 ? range + 1 : range);
        }
        for (int row = 0; row < 11; row++) {
            for (int col = 0; col < 11; col++) {
                if (attackRange[row][col] == 0) {
                    int mapX = x - 5 + col;
                    int mapY = y - 5 + row;
                    int occupant;
                    // Grid cell (col, row) lies at map (x - 5 + col, y - 5 + row); cells off the
                    // map are skipped.
                    if (mapX >= 0 && mapX < mapWidth && mapY >= 0 && mapY < mapHeight && (occupant = occupancy[y - 5 + row][x - 5 + col]) >= ENEMY_INDEX_OFFSET) {
                        return occupant - ENEMY_INDEX_OFFSET;
                    }
                }
            }
        }
        return -1;
    }

    private final int findBestTarget(int x, int y, int unit, boolean useSkill) {
        if (guardKey2 != Checksums.keys[2]) {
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
                    buildRange(range, mapOverlay[standY][standX] == 4 ? range + 1 : range);
                }
                return target;
            }
            int mapY;
            if ((mapY = y - (6 - row)) >= 0 && mapY < mapHeight) {
                for (int col = 0; col < 13; col++) {
                    int mapX;
                    // A standing cell must be reachable in the 13x13 move grid and either empty or
                    // held by this unit itself (occupancy unit + 5).
                    if (reachMap[row][col] >= 0 && (mapX = x - (6 - col)) >= 0 && mapX < mapWidth
                            && (occupancy[mapY][mapX] < 0 || occupancy[mapY][mapX] == unit + ENEMY_INDEX_OFFSET)) {
                        if (useSkill) {
                            // A skill needs column 4 + terrain to be non-zero, so standing cells
                            // on terrain barred for it are skipped.
                            if (attackSkills[unitSkillIds[enemyUnits[unit][0] - 1][0]][4 + mapOverlay[mapY][mapX]] == 0) {
                                continue;
                            }
                        } else if (enemyUnits[unit][2] == 1) {
                            // Class 1 reaches one cell further from terrain 4, so its range
                            // depends on the standing cell.
                            buildRange(range, mapOverlay[mapY][mapX] == 4 ? range + 1 : range);
                        }
                        for (int rangeRow = 0; rangeRow < 11; rangeRow++) {
                            int checkY;
                            if ((checkY = mapY - 5 + rangeRow) >= 0 && checkY < mapHeight) {
                                for (int rangeCol = 0; rangeCol < 11; rangeCol++) {
                                    int checkX;
                                    int occupant;
                                    int score;
                                    if (attackRange[rangeRow][rangeCol] == 0 && (checkX = mapX - 5 + rangeCol) >= 0 && checkX < mapWidth
                                            && (occupant = occupancy[mapY - 5 + rangeRow][mapX - 5 + rangeCol]) >= 0 && occupant < ENEMY_INDEX_OFFSET
                                            && (score = computeDamage(enemyUnits[unit], ownUnits[occupant], 1)) > bestScore) {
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
        if (guardKey5 != Checksums.keys[5]) {
            return false;
        }
        int range = rangeForClass(enemyStats[2]);
        int maxRange = mapOverlay[enemyStats[4]][enemyStats[3]] == 4 && enemyStats[2] == 1 ? range + 1 : range;
        int dx = enemyStats[3] - attackerStats[3];
        int dy = enemyStats[4] - attackerStats[4];
        buildRange(range, maxRange);
        // Example: a defender at (4, 4) and an attacker at (5, 4) give dx -1, so grid column 6,
        // one cell right of the centre.
        if (attackRange[5 - dy][5 - dx] == 0) {
            return true;
        }
        return false;
    }

    private final void centerView() {
        if (guardKey4 != Checksums.keys[4]) {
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
        needsRedraw = true;
        updateViewShift();
    }

    /**
     * Searches the 8 special units first, without an alive check, then living player units, then
     * living enemy units.
     */
    private final void locateUnit(int unitId) {
        if (guardKey0 != Checksums.keys[0]) {
            return;
        }
        for (int index = 0; index < 8; index++) {
            if (arrivalMarkers[index][2] == unitId) {
                cursorX = arrivalMarkers[index][3];
                cursorY = arrivalMarkers[index][4];
                unitFound = true;
                return;
            }
        }
        for (int index = 0; index < ownCount; index++) {
            if (ownUnits[index][0] == unitId && ownUnits[index][HP_INDEX] > 0) {
                cursorX = ownUnits[index][3];
                cursorY = ownUnits[index][4];
                unitFound = true;
                return;
            }
        }
        for (int index = 0; index < enemyCount; index++) {
            if (enemyUnits[index][0] == unitId && enemyUnits[index][HP_INDEX] > 0) {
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
     * to the cursor, target or attack point for subState 0, 1 or 7; other sub-states only scroll.
     */
    private static final void moveCursor(int x, int y, int key) {
        if (guardKey1 != Checksums.keys[1]) {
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
        switch (subState) {
            case 0:
                cursorX = x;
                cursorY = y;
                return;
            case 1:
                selectedX = x;
                selectedY = y;
                return;
            case 7:
                targetX = x;
                targetY = y;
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
        if (guardKey3 != Checksums.keys[3]) {
            return;
        }
        switch (key) {
            case KEY_NUM2:
                viewY = viewY < 3 ? 0 : viewY - 3;
                return;
            case KEY_NUM4:
                viewX = viewX < 3 ? 0 : viewX - 3;
                return;
            case KEY_NUM5:
                if (subState == 1) {
                    selectedX = cursorX;
                    selectedY = cursorY;
                } else if (subState == 7) {
                    targetX = cursorX;
                    targetY = cursorY;
                }
                centerView();
                break;
            case KEY_NUM6:
                viewX = viewX > mapWidth - viewCols - 3 ? mapWidth - viewCols : viewX + 3;
                return;
            case KEY_NUM8:
                viewY = viewY > mapHeight - viewRows - 3 ? mapHeight - viewRows : viewY + 3;
                return;
            default:
                break;
        }
    }

    private static final void selectNextUnit() {
        if (guardKey6 != Checksums.keys[6]) {
            return;
        }
        // Cycles forward with wrap-around to the next living player unit; at least one must be
        // alive or the loop does not end.
        int unit = selectedUnit;
        do {
            unit = unit < ownCount - 1 ? unit + 1 : 0;
        } while (ownUnits[unit][HP_INDEX] <= 0);
        selectedUnit = unit;
        selectedVillage = -1;
        cursorX = ownUnits[unit][3];
        cursorY = ownUnits[unit][4];
    }

    private static final void selectNextVillage() {
        if (guardKey3 != Checksums.keys[3]) {
            return;
        }
        // Allows villageCount + 1 steps so that a start at -1 still visits every village. Only villages
        // owned by side 0 are chosen; if there are none, the selection is unchanged.
        int tries = 0;
        int village = selectedVillage;
        if (villageCount > 0) {
            do {
                village = village < villageCount - 1 ? village + 1 : 0;
                if (villages[village][3] == 0) {
                    selectedUnit = -1;
                    selectedVillage = village;
                    cursorX = villages[village][0];
                    cursorY = villages[village][1];
                    return;
                }
                tries++;
            } while (tries <= villageCount);
        }
    }

    private final void drawCursor(Graphics graphics, int x, int y) {
        if (guardKey2 != Checksums.keys[2]) {
            return;
        }
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        graphics.drawImage(iconImages[4], screenX(x) + 1, screenY(y) + 6, 20);
    }

    // Picks the free reachable cell of the 13x13 move grid closest to the goal.
    private final void findClosestCell(int startX, int startY, int goalX, int goalY) {
        if (guardKey3 != Checksums.keys[3]) {
            return;
        }
        int bestDistance = 100;
        bestX = 6;
        bestY = 6;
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
                    if ((mapX = cursorX - (6 - col)) >= 0 && mapX < mapWidth && reachMap[row][col] >= 0 && occupancy[mapY][mapX] == -1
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
                    if ((mapX = cursorX - (6 - col)) >= 0 && mapX < mapWidth && reachMap[row][col] >= 0 && occupancy[mapY][mapX] == -1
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
        if (guardKey7 != Checksums.keys[7]) {
            return;
        }
        pathLength = 0;
        for (int step = reachMap[row][col] + 1; step < 7; step++) {
            // Walks back from the target cell's value up to 6, each step moving to the neighbour
            // that holds the next value. Example: a target value of 4 looks for 5 and then 6,
            // giving two steps.
            for (int attempt = 0; attempt < 2; attempt++) {
                // Ties resolve in this order: below, above, right, left.
                if (row < 12 && reachMap[row + 1][col] == step) {
                    // Directions are stored from index 5 downward, so the first move sits at
                    // pathDirs[6 - pathLength]. Code 2 means the previous cell lies below, so that
                    // step goes up; 3 means above (down), 1 means to the right (left), and 0 means
                    // to the left (right).
                    pathDirs[5 - pathLength] = 2;
                    pathLength++;
                    row++;
                    break;
                }
                if (row > 0 && reachMap[row - 1][col] == step) {
                    pathDirs[5 - pathLength] = 3;
                    pathLength++;
                    row--;
                    break;
                }
                if (col < 12 && reachMap[row][col + 1] == step) {
                    pathDirs[5 - pathLength] = 1;
                    pathLength++;
                    col++;
                    break;
                }
                if (col > 0 && reachMap[row][col - 1] == step) {
                    pathDirs[5 - pathLength] = 0;
                    pathLength++;
                    col--;
                    break;
                }
            }
        }
    }

    private final void endTurn() {
        if (guardKey6 != Checksums.keys[6]) {
            return;
        }
        // resetUnitFrames runs before the side flips, so it still sees the side that just acted.
        resetUnitFrames();
        selectedX = -1;
        selectedY = -1;
        turnSide = 1 - turnSide;
        damageTotals[3] = 0;
        for (int village = 0; village < villageCount; village++) {
            int villageX = villages[village][0];
            int villageY = villages[village][1];
            villages[village][4] = 0;
            // A village belongs to whoever stands on it, with 0 for the player side and 1 for the
            // enemy; an empty village keeps its owner.
            if (occupancy[villageY][villageX] >= 0) {
                if (occupancy[villageY][villageX] < ENEMY_INDEX_OFFSET) {
                    villages[village][3] = 0;
                } else {
                    villages[village][3] = 1;
                }
            }
            if (villages[village][3] == 0) {
                damageTotals[3]++;
            }
        }
        skillAttack = false;
        evasionActive[0] = false;
        evasionActive[1] = false;
        for (int unit = 0; unit < ownCount; unit++) {
            for (int field = 17; field < 22; field++) {
                ownUnits[unit][field] = 0;
            }
        }
        for (int unit = 0; unit < enemyCount; unit++) {
            for (int field = 17; field < 22; field++) {
                enemyUnits[unit][field] = 0;
            }
        }
        // Returning to side 0 completes a round, so the turn counter and village income apply only
        // here.
        if (turnSide == 0) {
            dayCount++;
            for (int village = 0; village < villageCount; village++) {
                if (villages[village][3] == 0) {
                    // A village whose field 5 is already positive earns 50 extra, so 0 becomes 300
                    // and 300 becomes 650.
                    if (villages[village][5] > 0) {
                        villages[village][5] += 50;
                    }
                    villages[village][5] += 300;
                }
            }
            lastUnit = selectedUnit;
        } else if (countAlive(1) > 0) {
            int village = 0;
            while (village < villageCount) {
                if (villages[village][3] == 1) {
                    // Each enemy-owned village tops up one living enemy. The enemy is picked by
                    // walking reinforceIndex downward, wrapping to the last enemy, so the bonus
                    // rotates between units over turns.
                    int unit = reinforceIndex;
                    while (unit >= 0) {
                        reinforceIndex--;
                        if (enemyUnits[unit][HP_INDEX] <= 0) {
                            unit--;
                            continue;
                        }
                        // Field 15 gains 3, capped at 100.
                        enemyUnits[unit][HP_INDEX] += 300;
                        enemyUnits[unit][15] += 3;
                        if (enemyUnits[unit][15] > 100) {
                            enemyUnits[unit][15] = 100;
                        }
                        village++;
                        break;
                    }
                    if (reinforceIndex < 0) {
                        reinforceIndex = enemyCount - 1;
                    }
                } else {
                    village++;
                }
            }
        }
        distributeEnergy(4, 1 - turnSide, 0);
        dialogIndex = 0;
        setPhase(10);
    }
 protected static final int CODE_C = 99;
 private static int ownHitChance;
 private static int enemyHitChance;
private final void resetUnitFrames() {
  if (guardKey6!= Checksums.keys[6]) { return; }
  if (turnSide== 0) {
   for (int k= 0; k< ownCount; k++) {
     if (ownUnits[k][HP_INDEX]> 0) ownUnits[k][13]= 0;
   }
  } else {
   for (int k= 0; k< enemyCount; k++) {
    if (enemyUnits[k][HP_INDEX]> 0) enemyUnits[k][13]= 0;
   }
  }
 }
private final int computeDamage(int[] attacker, int[] defender, int slot) {
    if (guardKey5!= Checksums.keys[5]) { return 0; }
    int defBase= defender[8];
    // Raises the defence base by half, rounding down, so 15 becomes 22.
    if (defending) { defBase+= defBase*5/10; }
    // attacker[17] and defender[18] are percentage boosts on the base stat, so 40 with 25 becomes
    // 50. drawBattleWindow repeats these formulas and must stay in step.
    int atkPower= attacker[7]+attacker[17]*attacker[7]/100;
    int defPower= defBase+defender[18]*defender[8]/100;
    // The extra attack percentage comes from attackSkills row 0 of the type picked by the active
    // unit's skillSlot.
    if (skillAttack) { atkPower+= atkPower*attackSkills[unitSkillIds[attacker[0]-1][skillSlot]][0]/100; }
    // Integer maths, evaluated left to right, so the order of factors changes the result. For
    // example, attacker[5]=300 gives 100; attacker[11]=10 and atkPower=50 give 100*30*50=150000;
    // defender[11]=10 and defPower=40 give a divisor of 30*40*150/100=1800, so the result is 83.
    // Equal cooldown timers leave it at 83, and a bonus sum of 100 keeps it at 83. slot must be 0
    // or 1 because 1-slot also indexes morale. A zero divisor throws ArithmeticException.
    return attacker[HP_INDEX]/3*((attacker[11]+20)*atkPower)/((defender[11]+20)*defPower*150/100)*(morale[slot]+50)/(morale[1-slot]+50)*(elementBonus[attacker[2]]+advantageTable[weather][fighterTerrain[activeSide]<<1]-advantageTable[weather][(fighterTerrain[1-activeSide]<<1)+1])/100;
   }
 private final boolean canTargetAt(int col, int row) {
    if (guardKey5!= Checksums.keys[5]) { return false; }
    // The grid is 11 by 11, so col and row must be 0..10. The occupancy test reads
    // targetX/targetY, not col/row.
    if (col>= 0&&row>= 0&&col< 11&&row< 11&&attackRange[row][col]== 0&&occupancy[targetY][targetX]>= ENEMY_INDEX_OFFSET) {
      if (skillAttack) {
        byte skillId= unitSkillIds[ownUnits[selectedUnit][0]-1][skillSlot];
        // When skillAttack is set, a zero in attackSkills column 4 plus the target's overlay value
        // refuses the cell after showing message 66.
        if (attackSkills[skillId][4+mapOverlay[targetY][targetX]]== 0) {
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
 private final void drawAttackRange(Graphics graphics) {
    if (guardKey5!= Checksums.keys[5]) { return; }
    int startX= cursorX-viewX+5;
    int startY= cursorY-viewY+5;
    int row= 10;
    int drawY=startY;
    while (row>= 0) {
      int col= 10;
      int drawX= startX;
      while (col>= 0) {
        if (attackRange[row][col]== 0) {
          graphics.drawImage(iconImages[6], drawX*18+viewShiftX, drawY*18+viewShiftY, 20);
        }
        col--;
        drawX--;
      }
      row--;
      drawY--;
    }
  }
 private final void drawSkillMenu(Graphics graphics) {
    if (guardKey2!= Checksums.keys[2]) { return; }
    int unitIndex= ownUnits[selectedUnit][0]-1;
    byte upperSkillId= unitSkillIds[unitIndex][skillSlot];
    // Slots 0..2 index the upper row of options and slots 3..5 the lower row, hence the +3.
    byte lowerSkillId= unitSkillIds[unitIndex][skillSlot+3];
    drawFramedPanel(graphics, boxX-10, boxY-10, panelWidth+23, panelHeight+53, 0);
    for (int slot=0;slot< 3;slot++) {
      graphics.setColor(146, 0, 85);
      graphics.fillRect(boxX-4+slot*44, boxY-4, 42, 22);
      graphics.setColor(36, 73, 170);
      graphics.fillRect(boxX-4+slot*44, boxY+20, 42, 22);
    }
    for (int slot=0;slot< 3;slot++) {
      graphics.setColor(16777215);
      // Entries whose skillUnlockScenarios value exceeds currentScenario are shown as a placeholder instead of their
      // label (84+ upper, 102+ lower). Anchor 17 is TOP|HCENTER.
      graphics.drawString(skillUnlockScenarios[unitIndex][slot]<=currentScenario?labels[84+unitSkillIds[unitIndex][slot]]: "未知",boxX+17+slot*44, boxY-5-scrollOffset, 17);
      graphics.drawString(skillUnlockScenarios[unitIndex][slot+3]<=currentScenario?labels[102+unitSkillIds[unitIndex][slot+3]]: "未知",boxX+17+slot*44, boxY+19-scrollOffset, 17);
    }
    graphics.setColor(255, 219, 0);
    graphics.drawRect(boxX-4+skillSlot*44, boxY-5+skillRow*25, 42, 22);
    int rowY= boxY+44;
    if (skillRow== 0) {
      // A locked upper entry shows only labels 69 and 70 and returns, leaving the stat rows
      // undrawn.
      if (skillUnlockScenarios[unitIndex][skillSlot]> currentScenario) {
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
      drawImageRow(graphics, attackSkills[upperSkillId][11], boxX+88, rowY+7, true);
      rowY+= 13;
      graphics.setColor(73, 73, 85);
      graphics.fillRect(boxX-4, rowY+10, 130, 23);
      graphics.setColor(16777215);
      graphics.drawString("强度", boxX+11, rowY+10-scrollOffset, 20);
      graphics.setColor(0);
      graphics.fillRect(boxX+65, rowY+16, 44, 11);
      drawCounter(graphics, boxX+93, rowY+18, attackSkills[upperSkillId][0], false);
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
      drawCounter(graphics, boxX+83, rowY+29, attackSkills[upperSkillId][9], false);
      drawCounter(graphics, boxX+101, rowY+29, attackSkills[upperSkillId][10], false);
      graphics.setColor(16777215);
      graphics.drawLine(boxX+86, rowY+32, boxX+91, rowY+32);
      rowY+= 13;
      graphics.setColor(73, 73, 85);
      graphics.fillRect(boxX-4, rowY+30, 130, 23);
      graphics.setColor(16777215);
      graphics.drawString("气候", boxX+11, rowY+30-scrollOffset, 20);
      graphics.setColor(0);
      int iconCount=0;
      // Columns 2..4 and 5..8 of attackSkills are 0/1 flags. Each set flag adds a 12-pixel icon,
      // placed leftward from boxX+95 in 15-pixel steps.
      for (int k=0;k< 3;k++) {
        if (attackSkills[upperSkillId][2+k]== 1) {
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
        if (attackSkills[upperSkillId][5+k]== 1) {
          graphics.drawRect(boxX+95-terrainCount*15, rowY+42, 13, 13);
          drawImageClipped(graphics, boxX+96-terrainCount*15, rowY+43, iconImages[14], 12*k, 0, 12, 12);
          terrainCount++;
        }
      }
    } else {
      if (skillUnlockScenarios[unitIndex][skillSlot+3]> currentScenario) {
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
      drawImageRow(graphics, strategySkills[lowerSkillId][5], boxX+88, rowY+7, true);
      graphics.setColor(16777215);
      for (int line= 0; line< 3; line++) {
        // Each lower-row type owns three consecutive labels starting at 124+lowerSkillId*3.
        graphics.drawString(labels[124+lowerSkillId*3+line], boxX-1, rowY+26+(lineHeight+6)*line, 20);
      }
    }
  }
 private final void drawBattleWindow(Graphics graphics, int originX, int originY) {
    if (guardKey7!= Checksums.keys[7]) { return; }
    int ownAtk= ownUnits[baseIndex][7]+ownUnits[baseIndex][17]*ownUnits[baseIndex][7]/100;
    int ownDef= ownUnits[baseIndex][8]+ownUnits[baseIndex][18]*ownUnits[baseIndex][8]/100;
    int enemyAtk= enemyUnits[attackerUnit][7]+enemyUnits[attackerUnit][17]*enemyUnits[attackerUnit][7]/100;
    int enemyDef= enemyUnits[attackerUnit][8]+enemyUnits[attackerUnit][18]*enemyUnits[attackerUnit][8]/100;
    int ownLabel= 1;
    int enemyLabel= 1;
    // The skillAttack boost goes only to the side whose turn it is, matching computeDamage.
    if (skillAttack) {
      if (turnSide== 0) {
        ownLabel= 84+unitSkillIds[attackerStats[0]-1][skillSlot];
        ownAtk+= ownAtk*attackSkills[unitSkillIds[attackerStats[0]-1][skillSlot]][0]/100;
      } else {
        enemyLabel= 84+ unitSkillIds[attackerStats[0]-1][skillSlot];
        enemyAtk+= enemyAtk*attackSkills[unitSkillIds[attackerStats[0]-1][skillSlot]][0]/100;
      }
    }
    // A counter value of 4 lifts the panel 20 pixels higher.
    drawBattleBackground(graphics, fighterTerrain[0], weather, originX, fighterTerrain[0]==4?originY-50:originY-30);
    drawBattleBackground(graphics, fighterTerrain[1], weather, originX+110, fighterTerrain[1]==4?originY-50:originY-30);
    graphics.setColor(4802901);
    graphics.fillRect(originX+2, originY+4, battleBoxWidth-5, 14);
    graphics.fillRect(originX+107, originY+17, 2, 76);
    graphics.fillRect(originX+2, originY+103, battleBoxWidth-5, 55);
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
    drawNumber(graphics, originX+72, barY+1, ownHitChance, 1, 1);
    drawNumber(graphics, originX+149, barY+1, enemyHitChance, 1, 1);
    graphics.drawImage(iconImages[24], originX+75, barY+1, 20);
    graphics.drawImage(iconImages[24], originX+152, barY+1, 20);
    drawUnitSprite(graphics, originX+49, fighterTerrain[0]==4?originY+40:originY+46, 0, 2, fighterClasses[0]);
    drawUnitSprite(graphics, originX+139, fighterTerrain[1]==4?originY+40:originY+46, 1, 2, fighterClasses[1]);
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
    drawUnitName(graphics, ownUnits[baseIndex][0], originX+55, originY+140-scrollOffset, 17,0xffffff);
    drawUnitName(graphics, enemyUnits[attackerUnit][0], originX+160, originY+140-scrollOffset, 17, 0xffffff);
    graphics.setColor(0);
    graphics.drawRect(originX, originY, battleBoxWidth-1, battleBoxHeight-1);
    drawTiledStrip(graphics, horizontalStripIndex, originX+3, originY+138, 235, 2);
    graphics.drawImage(iconImages[11], originX+93, originY+140, 20);
    drawTiledStrip(graphics, horizontalStripIndex, originX+3, originY+161, 235, 2);
    graphics.setColor(0);
    graphics.fillRect(originX+3, originY+163, 235, 55);
    drawFramedPanel(graphics, originX+21, originY+166, 45, 46, 0);
    drawFramedPanel(graphics, originX+151, originY+166, 45, 46, 0);
    graphics.setClip(originX+20, originY+170, 46, 38);
    graphics.drawImage(portraitImages[0], originX+15, originY+165, 20);
    graphics.setClip(originX+154, originY+170, 38, 38);
    graphics.drawImage(portraitImages[1], originX+146, originY+165, 20);
    // Restores a full 240 by 320 clip after the portrait clips.
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(16767744);
    drawTiledStrip(graphics, horizontalStripIndex, originX+64, originY+176, 89, 2);
    drawTiledStrip(graphics, verticalStripIndex, originX+108, originY+178, 3, 24);
    drawTiledStrip(graphics, horizontalStripIndex, originX+64, originY+200, 89, 2);
    graphics.drawString(labels[ownLabel], originX+67, originY+179-scrollOffset, 20);
    graphics.drawString(labels[enemyLabel], originX+113, originY+179-scrollOffset, 20);
    drawFramedPanel(graphics, 11, originY, 218, battleBoxHeight, -1);
  }
	private void drawHpBars(Graphics graphics, int originX, int originY, int ownIdx, int enemyIdx, boolean compact) {
		if (guardKey6!= Checksums.keys[6]) { return; }
		// HP is clamped to 10000, so hp/200 gives a bar of at most 50 pixels.
		int ownHp = ownUnits[ownIdx][HP_INDEX] > 10000 ? 10000 : ownUnits[ownIdx][HP_INDEX];
		int enemyHp = enemyUnits[enemyIdx][HP_INDEX] > 10000 ? 10000 : enemyUnits[enemyIdx][HP_INDEX];
		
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
			drawNumber(graphics, originX + 66, originY + 13, ownUnits[baseIndex][HP_INDEX], 0, 0);
			drawNumber(graphics, originX + 138, originY + 13, enemyUnits[attackerUnit][HP_INDEX], 0, 0);
		} else {
			graphics.setColor(0);
			graphics.fillRect(originX + 17, originY + 3, 42, 9);
			graphics.fillRect(originX + 152, originY + 3, 42, 9);
			drawNumber(graphics, originX + 38, originY + 4, ownUnits[baseIndex][HP_INDEX], 0, 0);
			drawNumber(graphics, originX + 173, originY + 4, enemyUnits[attackerUnit][HP_INDEX], 0, 0);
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
	protected static int tick;
	public static boolean enabled;

    /**
     * Draws value right to left, one glyph per digit, each digitWidth wide and 5 tall and spaced digitWidth+1 apart. A
     * value of 0 or below shows a single 0. With anchor 0 the number is centred on x: for value=345
     * and digitWidth=5, k=3, so x moves right by (3*6)>>1 = 9, and the digits land at x-6, x-12 and x-18.
     */
    private static final void drawNumber(Graphics g, int x, int y, int value, int digitWidth, int palette, int anchor)
    {
      // each method returns early unless its guard key matches the stored checksum
      if (guardKey2 != Checksums.keys[2]) return;
	    if (value<=0) value=0;
		int k=1;
	    if(anchor==0)
		{
		// Digit count for centring, capped at 6 to match the drawing loop below.
		if(value>99999) k=6; else if(value>9999) k=5; else if(value>999) k=4; else if(value>99) k=3;
		else if(value>9) k=2;
		x+=k*(digitWidth+1)>>1;
		}
		// Six glyphs at most, so only the lowest six digits of a larger value show. The break
		// after the first pass means zero still draws one glyph.
		for(k=1;k<7;k++)
		{
		// The source x of (value%10)*digitWidth picks that digit's column in the palette's digit strip.
		drawImageClipped(g,x-k*(digitWidth+1),y,digitImages[palette],(value%10)*digitWidth,0,digitWidth,5);
		value/=10;
		if(value==0) break;
		}
    
    }
	
	/**
	 * Settles the exchange. The defender is the enemy unit when activeSide is 0 and the own unit
	 * otherwise. Field 5 at or below zero counts as fallen, the same test countAlive uses.
	 * distributeEnergy gets codes 0/2 when a unit falls and 1/3 when it survives.
	 */
	private final void resolveTurn() {
        if (guardKey2 != Checksums.keys[2]) return;
        defenderFell = false;
		// -1 means no unit fell in this fight. Otherwise fallenUnit holds the index of the fallen
		// unit until the next fight starts.
		fallenUnit = -1;
		if (activeSide == 0) {
			if(enemyUnits[attackerUnit][HP_INDEX]<=0)
			{
				// occupancy is indexed [field 4][field 3], so field 4 is the row. Freeing the cell
				// lets other units enter it.
				occupancy[enemyUnits[attackerUnit][4]][enemyUnits[attackerUnit][3]]=-1;
				defenderFell=true;
				dialogIndex=0;
				fallenUnit=attackerUnit;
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
			if(ownUnits[baseIndex][HP_INDEX]<=0)
			{
				occupancy[ownUnits[baseIndex][4]][ownUnits[baseIndex][3]]=-1;
				defenderFell=true;
				dialogIndex=0;
				fallenUnit=baseIndex;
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
        if (guardKey1 != Checksums.keys[1]) return 0;
		int count = 0;
		if (side == 0) {
            for (int i = 0; i < ownCount; i++) {
				if (ownUnits[i][HP_INDEX] > 0)
					count++;
			}
			return count;
		}
        for (int i = 0; i < enemyCount; i++) {
			if (enemyUnits[i][HP_INDEX] > 0)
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
        if (guardKey0 != Checksums.keys[0]) return;
        sceneSide = turnSide;
		activeSide = turnSide;
		if (activeSide == 0) {
			attackerStats = ownUnits[baseIndex];
			enemyStats = enemyUnits[attackerUnit];
            int ownPower = attackerStats[10] + attackerStats[20];
			// The bonus row comes from unitSkillIds by unit type minus one, so type (field 0) must
			// be 1 or more.
			if (skillAttack)
				ownPower += attackSkills[unitSkillIds[attackerStats[0] - 1][skillSlot]][1];
			ownHitChance = ((ownPower * attackerStats[11] + (100 - enemyStats[9]) * enemyStats[11]) / (attackerStats[11] + enemyStats[11]));
			enemyHitChance = (((enemyStats[10] + enemyStats[20]) * enemyStats[11] + (100 - attackerStats[9]) * attackerStats[11]) / (enemyStats[11] + attackerStats[11]));
		} else {
			attackerStats = enemyUnits[attackerUnit];
			enemyStats = ownUnits[baseIndex];
            int ownPower = enemyStats[10] + enemyStats[20];
            int enemyPower = attackerStats[10] + attackerStats[20];
			// On the enemy's turn the roles swap, so the bonus goes to the enemy-side power kept
			// in enemyPower.
			if (skillAttack)
				enemyPower += attackSkills[unitSkillIds[attackerStats[0] - 1][skillSlot]][1];
			enemyHitChance = ((enemyPower * attackerStats[11] + (100 - enemyStats[9]) * enemyStats[11]) / (attackerStats[11] + enemyStats[11]));
			ownHitChance = ((ownPower * enemyStats[11] + (100 - attackerStats[9]) * attackerStats[11]) / (enemyStats[11] + attackerStats[11]));
		}
		dodged[0] = false;
		dodged[1] = false;
		// Values are capped at 99 before the random rolls below.
		if (ownHitChance > 99)
			ownHitChance = 99;
		if (enemyHitChance > 99)
			enemyHitChance = 99;
		// dodged[1] follows ownHitChance and dodged[0] follows enemyHitChance. Both flags are cleared
		// first, so stale results never carry over.
		if (randomBelow(99) > ownHitChance)
			dodged[1] = true;
		if (randomBelow(99) > enemyHitChance)
			dodged[0] = true;
		actionReady = isInRange(activeSide);
		// When isInRange fails, the side that is not acting has its value forced to 0.
		if (!actionReady) {
			if (activeSide == 0)
				enemyHitChance = 0;
			else
				ownHitChance = 0;
		}
		updateFighterTerrain();
		fighterClasses[0] = ownUnits[baseIndex][2];
		fighterClasses[1] = enemyUnits[attackerUnit][2];
	}
	

    /**
     * Reads opcodes from eventData at actionIndex+drawPos. Each case skips its operands: 1 byte
     * for 5, 12, 14, 15, 16 and 17; 2 for 10; 3 for 8 and 9; 4 for 6, 7 and 11; 5 for 19. Bytes 4,
     * 24 and any unknown byte end the pass, so every script must reach one of them. pos is local,
     * so each frame replays from drawPos.
     */
    private final void drawBattleScreen(Graphics g) {
        // battle screen, driven by the opcodes in eventData
        if (guardKey6 != Checksums.keys[6]) return;
        int top = battleBoxY;
        int left = battleBoxX;
		
		drawBattleBackground(g, fighterTerrain[sceneSide], weather, left, top + 1);
		g.setColor(0x00494955);
		g.fillRect(left + 3, top + 149, battleBoxWidth - 1, 67);
        drawFramedPanel(g, 11, top, 218, battleBoxHeight, -1);
		drawTiledStrip(g, horizontalStripIndex, left + 3, top + 146, battleBoxWidth, 3);
		drawTiledStrip(g, horizontalStripIndex, left + 3, top + 169, battleBoxWidth, 3);
		g.setColor(0x00494955);
		g.fillRect(left + 3, top + 171, battleBoxWidth - 1, 34);
		drawTiledStrip(g, verticalStripIndex, left + 110, top + 173, 3, 44);
		drawUnitName(g, ownUnits[baseIndex][0], left + 66, top + 185 - scrollOffset, 0x11, 0x00ffffff);
		drawUnitName(g, enemyUnits[attackerUnit][0], left + 151, top + 185 - scrollOffset, 0x11, 0x00ffffff);
		drawHpBars(g, left + 6, top + 146, baseIndex, attackerUnit, true);
		int attackerType = attackerStats[0];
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
					drawUnitSprite(g, attackerX, attackerY, activeSide, eventData[actionIndex + pos + 1], fighterClasses[activeSide]);
				else
					drawUnitSprite(g, attackerX, attackerY, activeSide, eventData[actionIndex + pos + 1] + ((activeSide << 1) + (repeatCount % 2)), fighterClasses[activeSide]);
				pos += 4;
				break;
            case 7:
				// The defender sprite is replaced by an icon when either flag is set for it. The
				// icon's source x of 12*side picks that side's image.
				if (!dodged[1 - activeSide] && !evasionActive[1 - activeSide])
					drawUnitSprite(g, defenderX, defenderY, 1 - activeSide, eventData[actionIndex + pos + 1], fighterClasses[(1 - activeSide)]);
				else
					drawImageClipped(g, defenderX, defenderY + 5, iconImages[16], 12 * (1 - activeSide), 0, 13, 20);
				pos += 4;
				break;
			case 8:
			case 9:
				// The full 240 by 320 clip is restored after the two arrow clips.
				g.setClip(left, top + 98, 240, 48);
				g.drawImage(portraitImages[0], left, top + 103, 20);
				g.setClip(left + 20, top + 98, 240, 48);
				g.drawImage(portraitImages[1], left + 154, top + 103, 20);
				g.setClip(0, 0, 240, 320);
				pos += 3;
				break;
            case 10:
				g.setColor(colors[eventData[actionIndex + pos + 1]]);
				g.fillRect(left, top, battleBoxWidth, battleBoxHeight - 26);
				pos += 2;
				break;
			case 11:
				g.setColor(colors[eventData[actionIndex + pos + 3]]);
                if (eventData[actionIndex + pos + 1] == 0) {
					g.drawLine(left, attackerY + eventData[actionIndex + pos + 2], left + battleBoxWidth, attackerY + eventData[actionIndex + pos + 2]);
                } else {
					// Any operand other than 0 draws a slanted line from the defenderY row to the
					// attackerY row.
					g.drawLine(left, defenderY + eventData[actionIndex + pos + 2], left + battleBoxWidth, attackerY + eventData[actionIndex + pos + 2]);
				}
				pos += 4;
				break;
			case 12:
				++pos;
				break;
			case 14:
                // Two-character names get a narrower frame and different text positions.
                if (unitNames[attackerType].length() == 2) {
                    drawFramedPanel(g, 57, top + 8, 116, 30, 0x00494955);
					drawUnitName(g, attackerType, 90, top + 12 - scrollOffset, 0x11, 0x00ffdb00);
					g.setColor(0x00ffdb00);
					g.drawString(labels[1], 146, top + 12 - scrollOffset, 0x11);
                } else {
                    drawFramedPanel(g, 52, top + 8, 121, 30, 0x00494955);
					drawUnitName(g, attackerType, 89, top + 12 - scrollOffset, 0x11, 0x00ffdb00);
					g.setColor(0x00ffdb00);
					g.drawString(labels[1], 149, top + 12 - scrollOffset, 0x11);
				}
				++pos;
				break;
			case 15:
				++pos;
				break;
			case 16:
                if (unitNames[attackerType].length() == 2) {
                    drawFramedPanel(g, 57, top + 8, 116, 30, 0x00494955);
					drawUnitName(g, attackerType, 90, top + 12 - scrollOffset, 0x11, 0x00ffdb00);
					g.setColor(0x00ffdb00);
					g.drawString(labels[1], 146, top + 12 - scrollOffset, 0x11);
                } else {
                    drawFramedPanel(g, 52, top + 8, 121, 30, 0x00494955);
					drawUnitName(g, attackerType, 89, top + 12 - scrollOffset, 0x11, 0x00ffdb00);
					g.setColor(0x00ffdb00);
					g.drawString(labels[1], 149, top + 12 - scrollOffset, 0x11);
				}
				++pos;
				break;
			case 17:
				++pos;
				break;
			case 19:
                // Indices from 10 up come from scriptImages[index-10]. Lower indices go through
                // effectImageIndex, and the result is centred using half of the width stored in
                // buttonRects. shift = activeSide*4 selects that side's group of four entries.
                if (eventData[actionIndex + pos + 2] >= 10) {
					g.drawImage(scriptImages[eventData[actionIndex + pos + 2] - 10], imageX[eventData[actionIndex + pos + 1]], imageY[eventData[actionIndex + pos + 1]], 17);
                } else {
					int shift = (activeSide << 2);
					int frame = effectImageIndex(eventData[actionIndex + pos + 2], shift);
					g.drawImage(effectImages[frame], imageX[eventData[actionIndex + pos + 1]] - (buttonRects[eventData[actionIndex + pos + 2]][shift + 2] >> 1), imageY[eventData[actionIndex + pos + 1]], 20);
				}
				pos += 5;
				break;
			default:
				drawing = false;
				break;
			}
		}
		if (damagePopupShown) {
			g.setColor(0);
			g.drawRect(damagePopupX - 4, damagePopupY + 2, 4, 2);
			g.setColor(0x00ffffff);
			g.drawLine(damagePopupX - 3, damagePopupY + 3, damagePopupX - 1, damagePopupY + 3);
            drawCounter(g, damagePopupX + 2, damagePopupY, troopsBefore - troopsAfter, true);
		}
        if (attackCount == 1 && dialogIndex != 0) {
            if (dialogIndex == 1)
				g.drawImage(iconImages[19], defenderX, defenderY, 20);
            else
				g.drawImage(iconImages[20], defenderX, defenderY, 20);
        }
        // The frame is drawn again last so it covers anything drawn past the panel edges.
        drawFramedPanel(g, 11, top, 218, battleBoxHeight, -1);
    }
   
    /**
     * Starts from the overlay value at each unit's tile (row field 4, column field 3). The value
     * becomes 5 when any of the first villageCount villages entries sits on that tile, matching
     * entry [0] to column and [1] to row.
     */
    private final void updateFighterTerrain() {
        if (guardKey4 != Checksums.keys[4]) return;
        fighterTerrain[0] = mapOverlay[ownUnits[baseIndex][4]][ownUnits[baseIndex][3]];
        fighterTerrain[1] = mapOverlay[enemyUnits[attackerUnit][4]][enemyUnits[attackerUnit][3]];
		for (int i = 0; i < villageCount; i++) {
            if (villages[i][0] == ownUnits[baseIndex][3] && villages[i][1] == ownUnits[baseIndex][4])
				fighterTerrain[0] = 5;
            if (villages[i][0] == enemyUnits[attackerUnit][3] && villages[i][1] == enemyUnits[attackerUnit][4])
				fighterTerrain[1] = 5;
		}
 
	}
	private final int getPanelY() {
        if (guardKey6 != Checksums.keys[6]) return 0;
        // Panel type 4 sits 4 pixels lower than the others.
        return battleBoxY + (fighterTerrain[sceneSide] == 4 ? 84 : 80);
	}

	private final void drawBattleBackground(Graphics g, int type, int palette, int x, int y) {
        if (guardKey5 != Checksums.keys[5]) return;
		int i;
		drawBackdrop(g, x, y, palette);
		// type picks the layout, and unknown types get only the backdrop. Tile counts of
		// width/44+1 cover the width with an extra partial tile: a battleBoxWidth of 218 gives 5 tiles.
		// Only type 1 skips tiles that would start past the width.
		switch (type) {
		case 1:
			y += 47;
			int count= battleBoxWidth / 44 + 1;
			for (i = 0; i < count; i++) {
					if (i * 44 < battleBoxWidth)
						g.drawImage(cachedImages[0], x + i * 44, y + 2, 20);
			}
			y += 33;
			g.setColor(dirTable[palette][0]);
			g.fillRect(x, y, battleBoxWidth, 18);
			g.setColor(dirTable[palette][1]);
			g.drawLine(x, y + 8, x + battleBoxWidth, y + 8);
			g.drawLine(x, y + 11, x + battleBoxWidth, y + 11);
			g.drawLine(x, y + 13, x + battleBoxWidth, y + 13);
			g.fillRect(x, y + 15, battleBoxWidth, 2);
			g.fillRect(x, y + 18, battleBoxWidth, 30);
			g.setColor(dirTable[palette][2]);
			g.drawLine(x, y + 33, x + battleBoxWidth, y + 33);
			g.drawLine(x, y + 36, x + battleBoxWidth, y + 36);
			g.drawLine(x, y + 38, x + battleBoxWidth, y + 38);
			g.fillRect(x, y + 40, battleBoxWidth, 2);
			g.fillRect(x, y + 43, battleBoxWidth, 4);
			g.fillRect(x, y + 48, battleBoxWidth, 18);
			break;
		case 2:
			count= battleBoxWidth / 44 + 1;
			for (i = 0; i < count; i++) {
					g.drawImage(cachedImages[1], x + i * 44, y + 34, 20);
			}
			g.setColor(bannerColors[1][palette]);
			g.fillRect(x, y + 93, battleBoxWidth, 54);
			break;
		case 3:
			drawBanner(g, x + 14, y + 44, 145);
			count= battleBoxWidth / 40 + 1;
			for (i = 0; i < count; i++) {
					g.drawImage(cachedImages[2], x + i * 40, y + 59, 20);
			}
			break;
		case 4:
			// Always five tiles 43 apart, whatever battleBoxWidth is.
			for (i = 0; i < 5; i++) {
					g.drawImage(cachedImages[3], x + i * 43, y + 105, 20);
			}
			break;
		case 5:
			g.drawImage(cachedImages[4], x, y + 58, 20);
			g.drawImage(cachedImages[4], x + battleBoxWidth - 44, y + 58, 20);
			g.drawImage(cachedImages[6], x + 92, y + 19, 20);
			g.drawImage(cachedImages[5], x + 25, y + 37, 20);
			y += 83;
			g.setColor(barTints[palette][0]);
			g.fillRect(x, y, battleBoxWidth, 4);
			g.setColor(barTints[palette][1]);
			g.drawLine(x, y + 2, x + battleBoxWidth, y + 2);
			g.fillRect(x, y + 4, battleBoxWidth, 9);
			g.setColor(barTints[palette][2]);
			g.drawLine(x, y + 9, x + battleBoxWidth, y + 9);
			g.drawLine(x, y + 11, x + battleBoxWidth, y + 11);
			g.fillRect(x, y + 13, battleBoxWidth, 27);
			g.setColor(barTints[palette][3]);
			g.drawLine(x, y + 30, x + battleBoxWidth, y + 30);
			g.drawLine(x, y + 33, x + battleBoxWidth, y + 33);
			g.drawLine(x, y + 35, x + battleBoxWidth, y + 35);
			g.fillRect(x, y + 37, battleBoxWidth, 2);
			g.fillRect(x, y + 40, battleBoxWidth, 23);
			break;
		default:
			break;
		}
	}


	private final void drawBanner(Graphics g, int x, int y, int w) {
        if (guardKey6 != Checksums.keys[6]) return;
		g.drawImage(cachedImages[8], x, y, 20);
		g.drawImage(cachedImages[7], x + w, y + 6, 20);
	}

	/**
	 * type indexes colorTable and must be a valid row. The middle band starts at y+24, so it
	 * covers the last 6 pixels of the first band.
	 */
	private final void drawBackdrop(Graphics g, int x, int y, int type) {
        // background bands and decorations behind a panel
        if (guardKey3 != Checksums.keys[3]) return;
        g.setColor(colorTable[type][0]);
        g.fillRect(x, y, battleBoxWidth, 30);
		g.setColor(colorTable[type][1]);
        g.fillRect(x, y + 24, battleBoxWidth, 23);
		g.setColor(colorTable[type][2]);
        g.fillRect(x, y + 47, battleBoxWidth, 70);
		if (type == 2)
			g.drawImage(skyImages[4], x + 30, y + 4, 20);
		g.drawImage(skyImages[2], x - 24, y + 24, 20);
		g.drawImage(skyImages[2], x + 73, y + 9, 20);
		g.drawImage(skyImages[2], x + 157, y + 5, 20);
		g.drawImage(skyImages[3], x + 31, y + 37, 20);
		g.drawImage(skyImages[3], x + 115, y + 21, 20);
	}

	/**
	 * The opcode is the byte after commandMenuIndex in script row commandMenuId.
	 */
	private final void confirmCommandMenu() {
        // runs the script event at the current script position
        if (guardKey2 != Checksums.keys[2]) return;
        commandMenuOpen = false;
		switch (commandMenus[commandMenuId][commandMenuIndex + 1]) {
		case 0:
			setPhase(1);
			clearReachMap();
			computeReach(ownUnits[selectedUnit]);
			return;
		case 1:
			skillSlot = 0;
			skillAttack = false;
			int target = findEnemyInRange(cursorX, cursorY, -1);
			targetX = enemyUnits[target][3];
			targetY = enemyUnits[target][4];
			setPhase(7);
			return;
        case 2:
			cancelCommandMenu();
			return;
        case 5:
			if (!checkEvents()) {
				isPlayingBgm = true;
				continueAfterEvents();
			}
            // Returns early and clears finished only once the cursor has reached the pixel target.
            if (finished && cursorPixelX == cursorX && cursorPixelY == cursorY) {
				finished = false;
				return;
			}
			break;
        case 6:
            // Unit types 38 and up skip phase 5 and only set commandMenuOpen.
            if (ownUnits[selectedUnit][0] < 38) {
				skillRow = 0;
				skillSlot = 0;
                setPhase(5);
                return;
            }
            commandMenuOpen = true;
			return;
        case 7:
			if (!finished)
				endTurn();
			return;
        case 8:
			armyListSide = 0;
            moveArmyListSelection(2);
			listSize = countArmyListUnits(armyListSide);
			setPhase(17);
			return;
        case 9:
			battleSaved = 1;
			saveGame(true);
			busy = true;
			showMessage(34);
			return;
        case 10:
			if (villages[selectedVillage][5] > 0) {
				setPhase(13);
				aliveUnitCount = countAlive(0);
				villageChoice = 0;
            } else {
                showMessage(13);
            }
            commandMenuOpen = false;
            break;
		default:
			break;
        }
    }
	/**
	 * Script rows 0, 1, 4 and 5 step the cursor and enter phase 1. Rows 2, 3, 6 and 7 enter phase
	 * 0 and clear field 13 of the current unit. Row 8 does nothing, and row 9 only enters phase 0.
	 */
	private final void cancelCommandMenu() {
        if (guardKey5 != Checksums.keys[5]) return;
        commandMenuOpen = false;
		switch (commandMenuId) {
		case 0:
		case 1:
		case 4:
		case 5:
            placeUnit(ownUnits[selectedUnit], true);
            setPhase(1);
			break;
		case 2:
		case 3:
		case 6:
		case 7:
			setPhase(0);
			ownUnits[selectedUnit][13] = 0;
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
	protected static int menuState;

	private final void layoutMenu(int menuId) {
		if (guardKey7 != Checksums.keys[7]) return;
		int width = 0;
		// Before chapter 3, menus 0-3 are swapped for their counterparts 4-7.
		if (currentScenario < 0x3 && menuId < 0x4) {
			menuId += 0x4;
		}
		// Menus 1 and 5 open with the second entry selected. All others open with the first.
		if (menuId == 0x1 || menuId == 0x5) {
			commandMenuIndex = 0x1;
		} else {
			commandMenuIndex = 0x0;
		}
		commandMenuId = menuId;
		// commandMenus[menuId][0] is the entry count, and the next entries are label indexes.
		byte entryCount = commandMenus[menuId][0];
		for (int entry = 0; entry < entryCount; entry++) {
			int labelWidth;
			if ((labelWidth = font.stringWidth(labels[commandMenus[menuId][entry + 1]])) > width) {
				width = labelWidth;
			}
		}
		// The panel is as wide as the widest label plus 3 px padding on each side. Rows are commandRowHeight
		// tall, so 3 rows at 20 give clipH = 63.
		clipX = commandMenuX(screenX(cursorX), width);
		clipY = commandMenuY(screenY(cursorY), entryCount * commandRowHeight);
		clipW = width + 6;
		clipH = entryCount * commandRowHeight + 3;
		commandMenuOpen = true;
	}
	
	private final void drawCommandMenu(Graphics graphics) {
		if (guardKey1 != Checksums.keys[1]) return;
		byte entryCount = commandMenus[commandMenuId][0];
		graphics.setColor(0x0);
		graphics.fillRect(clipX, clipY, clipW, clipH);
		for (int i = 0; i < entryCount; i++) {
			if (commandMenuIndex == i) {
				graphics.setColor(0xffffff);
			} else {
				graphics.setColor(0x404040);
			}
            graphics.drawString(labels[commandMenus[commandMenuId][i + 1]], clipX + 3, clipY + i * commandRowHeight + 3 - scrollOffset, 20);
		}
	}

	private final int commandMenuX(int x, int width) {
		if (guardKey7 != Checksums.keys[7]) return 0;
		// When the cursor is on the right half, the menu goes to its left. For example, x=150 and
		// width=60 give 64. Otherwise it sits 36 px to the right.
		if (x > 120) {
			return x - width - 18 - 8;
		} else {
			return x + 18 + 18;
		}
	}

	private final int commandMenuY(int y, int height) {
		if (guardKey0 != Checksums.keys[0]) return 0;
		int spaceBelow;
		// If the bottom edge would pass 315, the menu is raised by the overflow. For example,
		// y=300 and height=40 give spaceBelow=-25, so the result is 275. A negative top is only nudged down by
		// 15, not clamped.
		if ((spaceBelow = 320 - y - height - 5) < 0) {
			return y + spaceBelow;
		}
		if (y < 0) {
			return y + 15;
		} else {
			return y;
		}
	}

	private final void showMessage(int labelIndex) {
		if (guardKey6 != Checksums.keys[6]) return;
		fadeActive = true;
		// messageId is the labels index shown by drawMessage.
		messageId = labelIndex;
		needsRedraw = true;
		fadeTicks = 0;
	}

	private void drawMessage(Graphics graphics) {
		if (guardKey6 != Checksums.keys[6]) return;
		// The frame is 18 px wider than the text and centred on the 240 px width. Anchor 17 is
		// TOP|HCENTER.
		drawFramedPanel(graphics, (240 - font.stringWidth(labels[messageId]) - 18) / 2, 147, font.stringWidth(labels[messageId]) + 18, 30, 0);
		graphics.setColor(0xffffff);
		graphics.drawString(labels[messageId], 120, 151 - scrollOffset, 17);
	}

	private void drawFramedPanel(Graphics graphics, int x, int y, int w, int h, int color) {
		if (guardKey3 != Checksums.keys[3]) return;
		// A negative color skips the fill and draws only the frame.
		if (color >= 0) {
			graphics.setColor(color);
			graphics.fillRect(x + 4, y + 4, w - 8, h - 8);
		}
		int wCnt = 240 / boxImages[4].getWidth();
		int hCnt = 320 / boxImages[5].getHeight();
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

	private void drawTiledStrip(Graphics graphics, byte imageIndex, int x, int y, int w, int h) {
		if (guardKey3 != Checksums.keys[3]) return;
		int wCnt = 240 / boxImages[imageIndex].getWidth();
		int hCnt = 320 / boxImages[imageIndex].getHeight();
		graphics.setClip(x, y, w, h);
		// The horizontalStripIndex image tiles horizontally. Any other image tiles vertically.
		if (imageIndex == horizontalStripIndex) {
			for (int i = 0; i < wCnt + 1; i++) {
				graphics.drawImage(boxImages[imageIndex],
					x + i * boxImages[imageIndex].getWidth(), y, 20);
			}
		} else {
			for (int i = 0; i < hCnt + 1; i++) {
				graphics.drawImage(boxImages[imageIndex], x,
					y + i * boxImages[imageIndex].getHeight(), 20);
			}
		}
		graphics.setClip(0, 0, 240, 320);
	}

   private static final int countArmyListUnits(int side) {
      if(guardKey4 != Checksums.keys[4])
         return 0;
      int count = 0;
      if(side == 0) {
         for(int i = 0; i < ownCount; i++) {
            // Only units with [5] > 0 are counted. Side 0 is own units, and any other side is
            // enemy units.
            if(ownUnits[i][HP_INDEX] > 0) {
               count++;
            }
         }
      
      } else {
         for(int j = 0; j < enemyCount; j++) {
            if(enemyUnits[j][HP_INDEX] > 0) {
               count++;
            }
         }
      
      }
      return count;
   }

	private final void moveArmyListSelection(int direction) {
		if (guardKey3 != Checksums.keys[3]) return;
		int count = 0;
		int total = armyListSide == 0 ? ownCount : enemyCount;
		switch (direction) {
			case 0: //prev
				// Steps back exactly one index, and only if some living unit lies before the
				// selection.
				for (int i = armyListTop - 1; i >= 0; i--) {
					if ((armyListSide == 0 && ownUnits[i][HP_INDEX] > 0) || (armyListSide == 1 && enemyUnits[i][HP_INDEX] > 0)) {
						armyListTop--;
						break;
					}
				}
				break;
			case 1: //next
				for (int i = armyListTop + 1; i < total; i++) {
					if ((armyListSide == 0 && ownUnits[i][HP_INDEX] > 0) || (armyListSide == 1 && enemyUnits[i][HP_INDEX] > 0)) {
						count++;
						// Advances only while at least three living units follow the selection, so
						// the three-row list stays full.
						if (count >= 3) {
							armyListTop++;
							break;
						}
					}
				}
				break;
			case 2: //top
				// Jumps to the first living unit. The selection is unchanged if there is none.
				for (int i = 0; i < total; i++) {
					if ((armyListSide == 0 && ownUnits[i][HP_INDEX] > 0) || (armyListSide == 1 && enemyUnits[i][HP_INDEX] > 0)) {
						armyListTop = i;
						break;
					}
				}
				break;
		}
	}

	private final void drawArmyList(Graphics graphics) {
		if (guardKey0 != Checksums.keys[0]) return;
		int listHeight = 126;
		int listX = 60;
		// With listHeight fixed at 126, listY is 97, and the header below always draws.
		int listY = (320 - listHeight) >> 1;
		int unitTroops = 0;
		int villageTroops = 0;
		int villagesHeld = 0;
		if (armyListSide == 0) {
			for (int i = 0; i < ownCount; i++) {
				if (ownUnits[i][HP_INDEX] > 0) {
					// [5] holds the scaled value, 100 per file unit.
					unitTroops += ownUnits[i][HP_INDEX];
				}
			}
		} else {
			for (int i = 0; i < enemyCount; i++) {
				if (enemyUnits[i][HP_INDEX] > 0) {
					unitTroops += enemyUnits[i][HP_INDEX];
				}
			}
		}
		for (int i = 0; i < villageCount; i++) {
			// villages[i][3] is compared with the side to pick that side's villages.
			if (villages[i][3] == armyListSide) {
				villageTroops += villages[i][5];
				villagesHeld++;
			}
		}
		graphics.setColor(0x0);
		graphics.fillRect(listX + 2 - 10, listY + 2, 142, listHeight - 75);
		graphics.setColor(0x6d6d55);
		graphics.fillRect(listX + 4 - 10, listY + listHeight - 75, 138, 98);
		drawFramedPanel(graphics, listX - 10, listY, 146, listHeight + 27, -1);
		if (listHeight == 126) {
			graphics.setColor(0xffdb00);
			graphics.drawString(labels[14], listX + 12, listY + 6 - scrollOffset, 20);
			graphics.drawString(Integer.toString(dayCount), listX + 85, listY + 6 - scrollOffset, 17);
			graphics.drawString(labels[4], listX + 95, listY + 6 - scrollOffset, 20);
			listY += 14;
		}
		// side tabs
		graphics.setColor(0x6d6d55);
		graphics.fillRect(listX - 6 + armyListSide * 70, listY + 13, 68, 24);
		graphics.setColor(armyListSide == 0 ? 0xffffff : 0x6d6d55);
		graphics.drawString(labels[43], listX + 9, listY + 14 + (14 - lineHeight) / 2 - scrollOffset, 20);
		graphics.setColor(armyListSide == 1 ? 0xffffff : 0x6d6d55);
		graphics.drawString(labels[44], listX + 77, listY + 14 + (14 - lineHeight) / 2 - scrollOffset, 20);
      graphics.setColor(0x0);
      graphics.fillRect(listX + 6, listY + 40, 63, 16);
      graphics.fillRect(listX + 71, listY + 40, 56, 16);
      graphics.drawImage(iconImages[18], listX + 8, listY + 42, 20);
      drawImageClipped(graphics, listX + 73, listY + 41,
		iconImages[17], armyListSide * 12, 0, 12, 14);
      drawNumber(graphics, listX + 65, listY + 42, unitTroops + villageTroops, 3, 0, 1);
      drawCounter(graphics, listX + 64, listY + 48, unitTroops, false);
      drawNumber(graphics, listX + 111, listY + 42, villageTroops, 3, 0, 1);
      drawCounter(graphics, listX + 96, listY + 48, villagesHeld, false);
      graphics.drawImage(iconImages[25], listX + 97, listY + 51, 20);
      drawCounter(graphics, listX + 111, listY + 48, villageCount, false);
      // The stripe colours follow the parity of armyListTop, so each stripe stays with its unit
      // as the list scrolls.
      graphics.setColor(armyListTop % 2 == 0 ? 0xb6b6aa : 0x929255);
      graphics.fillRect(listX - 6, listY + 58, 138, 26);
      graphics.setColor(armyListTop % 2 == 0 ? 0x929255 : 0xb6b6aa);
      graphics.fillRect(listX - 6, listY + 83, 138, 26);
      graphics.setColor(armyListTop % 2 == 0 ? 0xb6b6aa : 0x929255);
      graphics.fillRect(listX - 6, listY + 109, 138, 25);
      int row = 0;
		// up to three rows of living units, starting at the selection
		switch(armyListSide) {
			case 0: //our
				for (int unit = armyListTop; unit < ownCount; unit++) {
					if (ownUnits[unit][HP_INDEX] <= 0) continue;
					drawUnitName(graphics, ownUnits[unit][0],
						unitNames[ownUnits[unit][0]].length() == 2 ? listX + 8 : listX - 5,
						listY + 60 + row * 26 - scrollOffset, 0, 0);
					drawImageClipped(graphics, listX + 59, listY + 65 + row * 25,
						iconImages[12], 0, ownUnits[unit][2] * 13, 13, 13);
					graphics.setColor(0x0);
					graphics.fillRect(listX + 74, listY + 66 + row * 25, 28, 11);
					drawNumber(graphics, listX + 88, listY + 69 + row * 25,
						ownUnits[unit][HP_INDEX], 4, 2, 0);
					drawImageRow(graphics, ownUnits[unit][22] / 100, listX + 117, listY + 67 + row * 25, true);
					row++;
					if (row >= 3) break;
				}
			break;
			default: //enemy
				for (int unit = armyListTop; unit < enemyCount; unit++) {
					if (enemyUnits[unit][HP_INDEX] <= 0) continue;
					drawUnitName(graphics, enemyUnits[unit][0], 
						unitNames[enemyUnits[unit][0]].length() == 2 ? listX + 8 : listX - 5,
						listY + 60 + row * 26 - scrollOffset, 0, 0);
					drawImageClipped(graphics, listX + 59, listY + 65 + row * 25,
						iconImages[12], 0, enemyUnits[unit][2] * 13, 13, 13);
					graphics.setColor(0x0);
					graphics.fillRect(listX + 74, listY + 66 + row * 25, 28, 11);
					drawNumber(graphics, listX + 88, listY + 69 + row * 25,
						enemyUnits[unit][HP_INDEX], 4, 2, 0);
					drawImageRow(graphics, enemyUnits[unit][22] / 100, listX + 117, listY + 67 + row * 25, true);
					row++;
					if (row >= 3) break;
				}
			break;
		}
	}

private final void loadStage(int stage) {
    if(guardKey0 != Checksums.keys[0])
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
				skipBytes(1);
				// The header is a 4-byte recordOffset followed by the 2-byte record length used for the
				// final read.
				readFully(resourceStream, readBuffer, 0, 6);
        int recordOffset = readInt(readBuffer, 0);
        // big-endian 16-bit length of the stage record
        int recordLength = (readBuffer[4] & 0xFF) << 8 | readBuffer[5] & 0xFF;
        // The 7 is the 1 + 6 bytes already read.
        skipBytes(recordOffset - 7);
        // readBuffer must hold at least recordLength bytes.
        readFully(resourceStream, readBuffer, 0, recordLength);
        resourceStream.close();
        resourceStream = null;
        int idx = 0;
        // Header bytes are signed, so a value above 127 reads as negative.
        mapWidth = readBuffer[idx++];
        mapHeight = readBuffer[idx++];
        villageCount = readBuffer[idx++];
        ownCount = readBuffer[idx++];
        enemyCount = readBuffer[idx++];
        weather = readBuffer[idx++];
        groupCount = readBuffer[idx++];
        // The tile layer and then the overlay layer follow, each as mapHeight rows of mapWidth
        // bytes.
        for(int i = 0; i < mapHeight; i++) {
            copyBytes(readBuffer, idx, mapTiles[i], 0, mapWidth);
            idx += mapWidth;
        }

        for(int j = 0; j < mapHeight; j++) {
            copyBytes(readBuffer, idx, mapOverlay[j], 0, mapWidth);
            idx += mapWidth;
        }

        for(int k = 0; k < villageCount; k++) {
            villages[k][0] = readBuffer[idx++];
            villages[k][1] = readBuffer[idx++];
            villages[k][2] = readBuffer[idx++];
            villages[k][3] = readBuffer[idx++];
            villages[k][4] = 0;
            villages[k][5] = 0;
        }

		  // While battleFlag is set, only the map and villages are reloaded. Units and flags keep
		  // their current values.
		  if(!battleFlag) {
			  for(int unit = 0; unit < ownCount; unit++) {
					for(int field = 0; field < 12; field++) {
						 ownUnits[unit][field] = readBuffer[idx++];
					}
					ownUnits[unit][13] = 0;
					ownUnits[unit][14] = 0;
					// [15] keeps the file value before [5] is scaled. For example, 7 gives [15]=7
					// and [5]=700. Swapping these two lines would store 700 in both.
					ownUnits[unit][15] = ownUnits[unit][HP_INDEX];
					ownUnits[unit][HP_INDEX] *= 100;
					for(int field = 17; field <= 22; field++) {
						ownUnits[unit][field] = 0;
					}
					// Only the first placedOwnCount own units go on the grid. Occupancy is indexed
					// [row][column], with [4] as the row and [3] as the column.
					if(unit < placedOwnCount) {
						occupancy[ownUnits[unit][4]][ownUnits[unit][3]] = unit;
					}
				}

for(int unit = 0; unit < enemyCount; unit++) {
	// Enemy records are 13 bytes, one more than own records.
	for(int field = 0; field < 13; field++) {
		enemyUnits[unit][field] = readBuffer[idx++];
	}

	enemyUnits[unit][15] = enemyUnits[unit][HP_INDEX];
	enemyUnits[unit][HP_INDEX] *= 100;
	enemyUnits[unit][13] = 0;
	enemyUnits[unit][14] = 0;
	for(int field = 17; field <= 22; field++) {
		enemyUnits[unit][field] = 0;
	}

	if(unit < placedEnemyCount) {
		// Enemy cells store ENEMY_INDEX_OFFSET + index so they stay distinct from own indexes, which
		// stay below 5 because ownUnits has 5 rows.
		occupancy[enemyUnits[unit][4]][enemyUnits[unit][3]] = ENEMY_INDEX_OFFSET + unit;
	}
}

// Group targets fill indexes 1..groupCount, so both arrays need groupCount + 1 entries. Index 0 is left
// untouched.
for(int group = 1; group <= groupCount; group++) {
	groupTargetX[group] = readBuffer[idx++];
	groupTargetY[group] = readBuffer[idx++];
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

private static void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor, int color) {
	if (guardKey4 != Checksums.keys[4]) return;
	graphics.setColor(0x0);
	// Eight black copies, offset by one pixel in every direction, form a 1-pixel outline under the
	// final coloured string.
	graphics.drawString(text, x - 1, y, anchor);
	graphics.drawString(text, x + 1, y, anchor);
	graphics.drawString(text, x, y - 1, anchor);
	graphics.drawString(text, x, y + 1, anchor);
	graphics.drawString(text, x - 1, y - 1, anchor);
	graphics.drawString(text, x + 1, y + 1, anchor);
	graphics.drawString(text, x - 1, y + 1, anchor);
	graphics.drawString(text, x + 1, y - 1, anchor);
	graphics.setColor(color);
	graphics.drawString(text, x, y, anchor);
}

private static final void drawUnitName(Graphics graphics, int unit, int x, int y, int anchor, int color) {
	if (guardKey6 != Checksums.keys[6]) return;
	// Unit 0 draws nothing.
	if (unit > 0) {
		graphics.setColor(color);
		graphics.drawString(unitNames[unit], x, y, anchor);
	}
}

public void drawCornerImages(Graphics graphics) {
	if (guardKey7 != Checksums.keys[7]) return;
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
		switch (helpScreen) {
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
						320 - commandImages[1].getHeight(), 0);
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

	protected static final int KEY_CODE_C = 16;
	private int auxIndex;
	  
	private void drawBriefing(Graphics graphics)
	  {
	    if (this.guardKey2 != Checksums.keys[2]) {
	      return;
	    }
	    // Vertically centres the panel on a 320-pixel height. Example: lineHeight 16 gives (320 -
	    // 144) / 2 + 1 = 89.
	    int y = (320 - lineHeight * 9 >> 1) + 1;
	    drawFramedPanel(graphics, 56, y, 134, lineHeight * 11, 0);

	    y += 5;

	    graphics.setColor(16767744);
	    // Anchor 17 is HCENTER | TOP, so x = 120 is the text centre.
	    graphics.drawString(labels[42], 120, y - scrollOffset, 17);
	    graphics.drawLine(80, y + lineHeight + 6, 160, y + lineHeight + 6);

	    // 16777215 is white.
	    graphics.setColor(16777215);
	    y += lineHeight + 10;

	    graphics.drawString(briefings[0], 120, y - scrollOffset, 17);
	    y += lineHeight + 12;

	    graphics.drawString(briefings[1], 120, y - scrollOffset, 17);
	    y += lineHeight + 4;

	    graphics.setColor(16767744);
	    graphics.drawString(labels[62], 120, y - scrollOffset, 17);
	    graphics.drawLine(80, y + lineHeight + 6, 160, y + lineHeight + 6);

	    graphics.setColor(16777215);
	    y += lineHeight + 10;

	    graphics.drawString(briefings[2], 120, y - scrollOffset, 17);
	    y += lineHeight + 12;

	    graphics.drawString(briefings[3], 120, y - scrollOffset, 17);

	    graphics.drawImage(this.cmdImages[2], 106, y + 21, 20);
	  }
	  
	private final void loadScenario()
	  {
	    if (this.guardKey5 != Checksums.keys[5]) {
	      return;
	    }
	    try {
	      GameScreen.resourceStream = getClass().getResourceAsStream(new StringBuffer().append("/scenario").append(this.currentScenario).append(".mss").toString());
	      
	      // Skips 1 byte, then reads a 56-byte header holding 14 ints.
	      skipBytes(1); readFully(GameScreen.resourceStream, GameScreen.readBuffer, 0, 56);
	      for (int i = 0; i < 14; i++) {
	        headerOffsets[i] = readInt(GameScreen.readBuffer, i);
	      }

	      
	      // 57 bytes are already consumed (1 + 56), so this skip lands exactly on
	      // headerOffsets[0].
	      skipBytes(this.headerOffsets[0] - 57); readFully(GameScreen.resourceStream, GameScreen.storyScript, 0, this.headerOffsets[12] - this.headerOffsets[11]);

	      
	      // 17 fixed setting bytes. Each group starts with a tag byte whose low 5 bits name it.
	      // Five challenge pairs fill bytes 7 to 16.
	      readFully(GameScreen.resourceStream, GameScreen.readBuffer, 0, 17);
	      if ((GameScreen.readBuffer[0] & 0x1F) == 18) {
	        GameScreen.placedOwnCount = GameScreen.readBuffer[1];
	        GameScreen.placedEnemyCount = GameScreen.readBuffer[2];
	      }
	      if ((GameScreen.readBuffer[3] & 0x1F) == 22) {
	        GameScreen.chunkIndex = GameScreen.readBuffer[4];
	        GameScreen.chunkSize = GameScreen.readBuffer[5];
	      }
	      if ((GameScreen.readBuffer[6] & 0x1F) == 23) {
	        for (int i = 0; i < 5; i++) {
	          GameScreen.levelUps[i][0] = GameScreen.readBuffer[7 + (i << 1)];
	          GameScreen.levelUps[i][1] = GameScreen.readBuffer[8 + (i << 1)];
	        }
	      }
	      // The 17 setting bytes count toward this section's length, so they are subtracted.
	      readFully(GameScreen.resourceStream, GameScreen.actionData, 0, this.headerOffsets[13] - this.headerOffsets[12] - 17);

	      
	      readFully(GameScreen.resourceStream, GameScreen.bufferC, 0, this.headerOffsets[1] - this.headerOffsets[13]);

	      GameScreen.resourceStream.close();
	      GameScreen.resourceStream = null;
	    }
	    catch (Exception e)
	    {
	    }
	  }
	  
	  /**
	   * Skips byteCount bytes by reading them into readBuffer, so readBuffer must hold at least
	   * min(byteCount, 14336) bytes. Larger skips go in steps of up to 14336 bytes, at most 1024
	   * reads.
	   */
	  private static final void skipBytes(int byteCount)
	  {
	    if (guardKey7 != Checksums.keys[7]) {
	      return;
	    }
	    try {
	      if (byteCount > MAX_BUFFER_SIZE) {
	        int skipped = 0;
	        for (int j = 0; j < 1024; j++) {
	          if (byteCount <= skipped) {
	            break;
	          }

	          int toRead = byteCount - skipped < MAX_BUFFER_SIZE ? byteCount - skipped : MAX_BUFFER_SIZE;

	          skipped += GameScreen.resourceStream.read(GameScreen.readBuffer, 0, toRead);
	        }

	      } else {
	        readFully(GameScreen.resourceStream, GameScreen.readBuffer, 0, byteCount);
	      }
	    }
	    catch (Exception e) {
	    }
	  }

	  /**
	   * Reads len bytes into buf from off. One read may return fewer bytes than asked, so it reads
	   * again until all len are in or the stream ends.
	   */
	  private static final void readFully(InputStream in, byte[] buf, int off, int len) throws IOException
	  {
	    if (guardKey7 != Checksums.keys[7]) {
	      return;
	    }
	    int n = 0;
	    int r;
	    while (n < len && (r = in.read(buf, off + n, len - n)) > 0) {
	      n += r;
	    }
	  }

	/**
	 * Strings are stored as a 2-byte big-endian length followed by that many UTF-8 bytes. Example:
	 * 00 05 plus 5 bytes, and the next string starts 7 bytes later. Any exception stops loading
	 * and leaves the remaining entries as they were.
	 */
	private final void loadTexts(String[] outputArray, int mode, int itemCount, int dataLength, int startOffset)
	  {
	    if (this.guardKey1 != Checksums.keys[1]) {
	      return;
	    }
	    int pos = 0;
	    try {
	      if (mode == 1) {
	        // Up to chapter 10 the number is zero-padded to two digits: currentScenario = 3 opens
	        // scenario02.kr, and currentScenario = 11 opens scenario10.kr.
	        if (this.currentScenario <= 10)
	          GameScreen.resourceStream = getClass().getResourceAsStream(new StringBuffer().append("/scenario0").append(this.currentScenario - 1).append(".kr").toString());
	        else {
	          GameScreen.resourceStream = getClass().getResourceAsStream(new StringBuffer().append("/scenario").append(this.currentScenario - 1).append(".kr").toString());
	        }
	        // -1 means read whatever the stream reports as available.
	        if (dataLength == -1) {
	          dataLength = GameScreen.resourceStream.available();
	        }
	        skipBytes(startOffset); readFully(GameScreen.resourceStream, GameScreen.readBuffer, 0, dataLength);
	      }
	      for (int item = 0; item < itemCount; item++)
	      {
	        int strLength = (GameScreen.readBuffer[pos] & 0xFF) << 8 | GameScreen.readBuffer[(pos + 1)] & 0xFF;

	        pos += 2;
	        outputArray[item] = decodeUtf8(GameScreen.readBuffer, pos, strLength);

	        pos += strLength;
	      }
	      GameScreen.resourceStream.close();
	      GameScreen.resourceStream = null;
	    }
	    catch (Exception e)
	    {
	    }
	  }

	  /**
	   * Copies the bytes, then decodes them. Returns null if the guard fails or decoding throws.
	   */
	  private String decodeUtf8(byte[] data, int offset, int length)
	  {
	    if (this.guardKey6 != Checksums.keys[6]) {
	      return null;
	    }
	    byte[] bytes = new byte[length];

	    System.arraycopy(data, offset, bytes, 0, length);

	    String text = null;
	    try {
	      text = new String(bytes, "UTF-8");
	    }
	    catch (Exception e) {
	      e.printStackTrace();
	    }
	    return text;
	  }

	  /**
	   * Unit fields 3 and 4 hold column and row. If the cell is taken, the 3x3 block around it is
	   * searched row by row from the top-left. A cell is free when occupancy is negative and
	   * mapOverlay is non-zero. The first free cell becomes both the unit's position and the
	   * cursor. If none is found, neither changes.
	   */
	  private final void moveToEmptyCell(int[] unit)
	  {
	    if (this.guardKey5 != Checksums.keys[5]) {
	      return;
	    }
	    int x = unit[3];
	    int y = unit[4];
	    if (occupancy[y][x] >= 0) {
	      // look for a free, walkable cell around the occupied one
	      for (int k = -1; k < 2; k++) {
	        int row = y + k;
	        if ((row >= 0) && (row < mapHeight)) {
	          for (int m = -1; m < 2; m++) {
	            int col = x + m;
	            if ((col >= 0) && (col < mapWidth) && (occupancy[row][col] < 0) && (mapOverlay[row][col] != 0)) {
	              cursorX = col;
	              cursorY = row;
	              unit[3] = col;
	              unit[4] = row;

	              return;
	            }
	          }
	        }
	      }
	    } else {
	      cursorX = unit[3];
	      cursorY = unit[4];
	    }
	  }
	  
	  /**
	   * Only the low 5 bits of the byte select the step type. Argument bytes follow at pos +
	   * 1 onward.
	   */
	  private final void executeScript(int pos) {
	    if (this.guardKey2 != Checksums.keys[2]) {
	      return;
	    }
	    actionType = (byte)(actionData[pos] & 0x1F);

	    switch (actionType) {
	    case 10:
	      requestScriptMusic(actionData[(this.scriptPos + 2)]);
	      locateUnit(actionData[(pos + 3)] == 0 ? actionData[(pos + 4)] : actionData[(pos + 5)]);
	      if (GameScreen.unitFound) {
	        centerView();
	      }
	      break;
	    case 11:
	      addArrivalMarker(actionData[(pos + 1)], actionData[(pos + 2)], actionData[(pos + 3)], actionData[(pos + 4)]);

	      GameScreen.cursorX = actionData[(pos + 3)];
	      GameScreen.cursorY = actionData[(pos + 4)];
	      centerView();
	      GameScreen.dialogIndex = 0;
	      requestMusic(17);
	      break;
	    case 12:
	      if (this.actionData[(pos + 2)] == 0)
	        GameScreen.morale[(this.actionData[(pos + 1)] - 1)] += this.actionData[(pos + 3)];
	      else {
	        GameScreen.morale[(this.actionData[(pos + 1)] - 1)] -= this.actionData[(pos + 3)];
	      }
	      // Message id is 19 + direction + 2 * (slot - 1). Example: slot 2 with direction 1 gives
	      // 22.
	      showMessage(19 + this.actionData[(pos + 2)] + (this.actionData[(pos + 1)] - 1 << 1));
	      break;
	    case 13:
	      GameScreen.cursorX = actionData[(pos + 3)];
	      GameScreen.cursorY = actionData[(pos + 4)];
	      centerView();
	      GameScreen.dialogIndex = 0;
	      requestMusic(17);
	      break;
	    case 14:
	      if (actionData[(pos + 1)] == 1)
	      {
	        // moveToEmptyCell sets cursorX/cursorY, so it must run before the occupancy write
	        // below.
	        moveToEmptyCell(GameScreen.ownUnits[GameScreen.ownCount]);

	        GameScreen.occupancy[GameScreen.cursorY][GameScreen.cursorX] = GameScreen.ownCount;
	        GameScreen.ownCount += 1;
	      } else {
	        moveToEmptyCell(GameScreen.enemyUnits[GameScreen.enemyCount]);

	        // Enemy entries are written as 5 + index. Own entries are written as their plain
	        // index, and negative means empty.
	        GameScreen.occupancy[GameScreen.cursorY][GameScreen.cursorX] = (ENEMY_INDEX_OFFSET + GameScreen.enemyCount);
	        GameScreen.enemyCount += 1;
	      }
	      centerView();
	      GameScreen.dialogIndex = 0;
	      requestMusic(17);
	      break;
	    case 15:
	      if (actionData[(pos + 1)] == 1) {
	        GameScreen.cursorX = ownUnits[actionData[(pos + 2)]][3];
	        GameScreen.cursorY = ownUnits[actionData[(pos + 2)]][4];
	      } else {
	        GameScreen.cursorX = enemyUnits[actionData[(pos + 2)]][3];
	        GameScreen.cursorY = enemyUnits[actionData[(pos + 2)]][4];
	      }
	      centerView();
	      GameScreen.dialogIndex = 0;
	      requestMusic(17);
	      break;
	    case 16:
	      paintCount = 1;
	      battleSaved = 0;
	      this.endingLines = getChapterText();

	      GameScreen.dialogIndex = 0;
	      ready = true;

	      if (this.currentScenario == this.lastScenario) {
	        scriptPos = 1;
	        textScrollY = 320;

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
	      if (((chapter == 1) && (this.currentScenario < this.lastScenario)) || ((chapter == 2) && (this.currentScenario < this.lastScenario)) || ((chapter == 3) && (this.currentScenario < this.lastScenario)) || ((chapter == 4) && (this.currentScenario < this.lastScenario)))
      {
	        this.currentScenario = (byte)(this.currentScenario + 1);
	      } else {
	        this.currentScenario = this.firstScenario;
	        this.canContinue = true;
	      }
	      // Saved once the scenario number has advanced; the day count stays for the results'
	      // 追加分数 (40 - days) * 1000, and the results key resets it to 1.
	      saveGame(true);
	      this.busy = false;

	      break;
	    case 17:
	      GameScreen.dialogIndex = 0;
	      showMessage(17);
	      break;
	    case 20:
	      groupTargetX[actionData[(pos + 1)]] = actionData[(pos + 2)];
	      groupTargetY[actionData[(pos + 1)]] = actionData[(pos + 3)];
	      break;
	    case 21:
	      // Byte +3 equal to 0 adds the amount at +4; any other value subtracts it.
	      int amount = actionData[(pos + 3)] == 0 ? actionData[(pos + 4)] : actionData[(pos + 4)] * -1;

	      if (actionData[(pos + 1)] == 1)
	        addEnergy(GameScreen.ownUnits[actionData[(pos + 2)]], amount);
	      else
	        addEnergy(GameScreen.enemyUnits[actionData[(pos + 2)]], amount);
	    }
	  }
	  
	/**
	 * Each width below must equal the argument count of that step type. After adding it,
	 * scriptPos sits on the next type byte.
	 */
	private final void advanceScript(int type) {
	    if (guardKey3 != Checksums.keys[3]) {
	      return;
	    }
	    switch (type) {
	    case 10:
	      scriptPos += 7;
	      break;
	    case 11:
	    case 13:
	    case 21:
	      scriptPos += 4;
	      break;
	    case 12:
	    case 20:
	      scriptPos += 3;
	      break;
	    case 14:
	    case 15:
	    case 19:
	      scriptPos += 2;
	    }

	    executeScript(scriptPos);
	    if ((actionType % 2 != 0) && (actionType < 10)) {
	      scriptRunning = false;
	      needsRedraw = true;
	      continueAfterEvents();

	      if (ready) {
	        scriptPos = 1;
	        textScrollY = 320;
	        animTick = 0;

	        loadTexts(briefings, 1, 
	          headerOffsets[9], 
	          headerOffsets[10], 
	          headerOffsets[8]);

	        currentTick = (System.currentTimeMillis() + 

	          2000L);

	        changeState(16);
	        requestMusic(4);
	      }
	    } else {
	      // Steps past the type byte so argument reads start at scriptPos.
	      scriptPos += 1;
	    }
	  }
	  
	  /**
	   * Scans actionData as records: one type byte, a 4-byte big-endian length that counts the
	   * whole record including these 5 bytes, then the payload. Only type bytes whose top three
	   * bits are zero are tested. A length of 0 ends the scan, so the last record must carry 0.
	   */
	  private final boolean checkEvents() {
	    if (this.guardKey3 != Checksums.keys[3]) {
	      return false;
	    }
	    int pos = 0;

	    isPlayingBgm = false;
	    scriptRunning = false;
	    while (!scriptRunning) {
	      int recordType = actionData[pos];

	      int recordLength = (actionData[(pos + 1)] & 0xFF) << 24 | (actionData[
	        (pos + 2)] & 0xFF) << 16 | (actionData[
	        (pos + 3)] & 0xFF) << 8 | actionData[
	        (pos + 4)] & 0xFF;
	      pos += 5;

	      // A record that fires has its type byte set to -1. Since -1 >> 5 is not zero, it never
	      // fires again.
	      if (recordType >> 5 == 0) {
	        switch (recordType & 0x1F) {
	        case 0:
	          if ((turnSide + 1 == actionData[pos]) && (dayCount == actionData[(
	            pos + 1)])) {
	            scriptPos = (pos + 2);
	            scriptRunning = true;

	            actionData[(pos - 5)] = -1;
	          }

	          break;
	        case 2:
	          // Inclusive area test: cursorX between payload bytes 3 and 5, cursorY between bytes
	          // 4 and 6. Byte 2 equal to 0 matches any dayCount, and byte 1 equal to 99 matches
	          // any unit.
	          if ((turnSide + 1 == actionData[pos]) && (cursorX >= actionData[(
	            pos + 3)]) && (cursorX <= actionData[(
	            pos + 5)]) && (cursorY >= actionData[(
	            pos + 4)]) && (cursorY <= actionData[(
	            pos + 6)]) && ((dayCount == actionData[(
	            pos + 2)]) || (actionData[(pos + 2)] == 0)) && ((selectedUnit == actionData[(
	            pos + 1)]) || (actionData[(pos + 1)] == 99)))
	          {
	            scriptPos = (pos + 7);
	            scriptRunning = true;

	            finished = false;

	            actionData[(pos - 5)] = -1;
	          }

	          break;
	        case 4:
	          // 1 - activeSide + 1 gives 2 for side 0 and 1 for side 1.
	          if ((1 - activeSide + 1 == actionData[pos]) && (fallenUnit == 
	            actionData[(pos + 1)])) {
	            if (actionData[pos] == 1) {
	              this.commanderDead = true;
	              playMidi(commanderDeadTrack, playOnce);
	            }

	            scriptPos = (pos + 2);
	            fallenUnit = -1;

	            scriptRunning = true;

	            actionData[(pos - 5)] = -1;

	            System.out.println(new StringBuffer().append("----commander dead - player : ").append(actionData[pos]).append(", commander : ").append(actionData[(pos + 1)]).toString());
	          }
	          break;

	        case 6:
	          if (countAlive(1) <= 0) {
	            scriptPos = pos;
	            actionData[(pos - 5)] = -1;

	            scriptRunning = true;
	          }

	          break;
	        default:
	          break;
	        }
	      }
	      if (recordLength == 0) {
	        break;
	      }

	      // Moves from the payload start to the next record, a net step of recordLength. Example: a record at
	      // 0 with recordLength = 12 puts the next one at 12.
	      pos += recordLength - 5;
	    }

	    // Runs the first step at scriptPos, then steps past its type byte so its arguments
	    // start at scriptPos.
	    if (scriptRunning) {
	      executeScript(scriptPos);
	      scriptPos += 1;
	    }

	    return scriptRunning;
	  }
	  
	  /**
	   * dialogIndex counts calls, so "> 5" advances on the sixth call and "> 2" on the third.
	   */
	  private final void checkStepCondition() {
	    if (GameScreen.guardKey7 != Checksums.keys[7]) {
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
	        removeArrivalMarker(cursorX, cursorY);

	        advanceScript(actionType);
	      }
	      break;
	    case 15:
	      dialogIndex += 1;
	      if (dialogIndex > 2) {
	        if (actionData[scriptPos] == 1) {
	          if (ownUnits[actionData[(scriptPos + 1)]][HP_INDEX] > 0) {
	            ownUnits[actionData[(scriptPos + 1)]][HP_INDEX] = 0;

	            occupancy[cursorY][cursorX] = -1;
	          }

	        } else if (enemyUnits[actionData[(scriptPos + 1)]][HP_INDEX] > 0) {
	          enemyUnits[actionData[(scriptPos + 1)]][HP_INDEX] = 0;

	          occupancy[cursorY][cursorX] = -1;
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
	      cursorPixelX = actionData[scriptPos];
	      cursorPixelY = actionData[(scriptPos + 1)];
	      finished = true;
	      advanceScript(actionType);
	      break;
	    }
	  }
	  
	  /**
	   * Dispatches on subState. Field 5 of a unit array is tested as its remaining strength.
	   */
	  private final void continueAfterEvents() {
	    if (this.guardKey5 != Checksums.keys[5]) {
	      return;
	    }
	    switch (subState) {
	    case 6:

	      // The attack proceeds only while both sides have field 5 above zero. Otherwise the
	      // attacker gets field 13 set to 11 and play moves on.
	      if ((attackerStats[HP_INDEX] > 0) && (enemyStats[HP_INDEX] > 0)) {
	        if (confirmIndex == 1) {
	          defending = true;
	        }
	        attackCount = (this.actionIndex = this.actionCount = 0);

	        if (GameScreen.this.configBytes[2] == 1)
	        {
	          if (skillAttack) {
	            int skillId = unitSkillIds[(attackerStats[0] - 1)][skillSlot];

	            // The cost taken from field 22 is attackSkills[skillId][11] * 100.
	            attackerStats[22] -= attackSkills[skillId][11] * 100;
	          }

	          actionIndex = sectionOffsets[5];
	        }
	        else {
	          if (skillAttack) {
	            int skillId;
	            // At weather == 1, entries 15 and above load the chunk three further on.
	            // Example: 15 loads 18.
	            if (((skillId = unitSkillIds[(attackerStats[0] - 1)][skillSlot]) >= 15) && (GameScreen.weather == 1)) {
	              loadChunk(skillId + 3);
	            }
	            else {
	              loadChunk(skillId);
	            }

	            attackerStats[22] -= attackSkills[skillId][11] * 100;
	            actionIndex = sectionOffsets[6];
	          }
	          else
	          {
	            actionIndex = sectionOffsets[(attackerStats[2] == 1 ? 3 : 2)];
	          }

	        }

	        setPhase(8);
	        break;
	      }
	      // Turn side 0 picks the next own unit; any other side hands control to aiTurnStep.
	      if (this.turnSide == 0) {
	        ownUnits[baseIndex][13] = 11;
	        selectFirstUnit(); centerView();
	        setPhase(0);
	        return;
	      }
	      enemyUnits[attackerUnit][13] = 11;
	      aiTurnStep();
	      break;

	    case 10:
	      if (this.turnSide == 0) {
	        if (dayCount == 1) {
	          dialogIndex = 0;
	          setPhase(18);
	          selectFirstUnit();
	          centerView();
	        } else {
	          setPhase(0);

	          selectFirstUnit();
	          centerView();
	        }
	      }
	      else {
	        aiTurnStep();
	      }
	      break;
	    case 4:
	      ownUnits[selectedUnit][13] = 11;
	      setPhase(0);
	      selectFirstUnit();
	      centerView(); break;
	    case 12:
	      if (this.turnSide == 0) {
	        if (countAlive(0) <= 0) {
	          System.out.println("*****************GR_REMAIN_DAYS_2*************");
	          showMessage(17);
	          actionType = 17;
	          dialogIndex = 0;
	          scriptRunning = true;
	          return;
	        }

	        ownUnits[baseIndex][13] = 11;
	        selectFirstUnit(); centerView();
	        setPhase(0);
	      } else {
	        enemyUnits[attackerUnit][13] = 11;
	        aiTurnStep();
	      }
	      break;
	    case 0: selectFirstUnit();
	      centerView();
	    }
	  }
	  
	  /**
	   * Eight slots; a slot is free when byte 0 is 0. Kind is stored minus 1. If every slot is
	   * taken, nothing is stored and the cursor stays put.
	   */
	  private final void addArrivalMarker(int kind, int arg, int col, int row) {
	    if (this.guardKey7 != Checksums.keys[7]) {
	      return;
	    }
	    for (int i = 0; i < 8; i++)
	      if (arrivalMarkers[i][0] == 0) {
	        arrivalMarkers[i][0] = 1;
	        arrivalMarkers[i][1] = ((byte)(kind - 1));
	        arrivalMarkers[i][2] = ((byte)arg);
	        arrivalMarkers[i][3] = ((byte)col);
	        arrivalMarkers[i][4] = ((byte)row);

	        GameScreen.cursorX = col;
	        GameScreen.cursorY = row;
	        return;
	      }
	  }
	  
	/**
	 * Clears the first slot at this position whether or not it is in use.
	 */
	private final void removeArrivalMarker(int col, int row)
	  {
	    if (this.guardKey2 != Checksums.keys[2]) {
	      return;
	    }
	    for (int i = 0; i < 8; i++)
	      if ((arrivalMarkers[i][3] != col) || (arrivalMarkers[i][4] != row))
	        continue;
	      else
	      {
	        arrivalMarkers[i][0] = 0;
	        break;
	      }
	  }

	  /**
	   * Collects the table columns of own units whose skillUnlockScenarios entry equals the selector. Unit
	   * ids are 1-based into the tables, and only ids below 38 are checked. learnedSkills needs
	   * room for up to ownCount * 6 rows.
	   */
	  private final void buildLearnedSkills()
	  {
	    if (this.guardKey0 != Checksums.keys[0]) {
	      return;
	    }
	    int scenario = 0;

	    // When canContinue is set, the selector is fixed per chapter; otherwise it is the current
	    // currentScenario.
	    if ((this.chapter == 1) && (canContinue)) scenario = 7;
	    else if ((this.chapter == 2) && (canContinue)) scenario = 13;
	    else if ((this.chapter == 3) && (canContinue)) scenario = 19;
	    else if ((this.chapter == 4) && (canContinue)) scenario = 25; else {
	      scenario = currentScenario;
	    }
	    listEnd = 0;

	    for (int j = 0; j < ownCount; j++)
	      for (int k = 0; k < 6; k++)
	        if ((ownUnits[j][0] < 38) && (skillUnlockScenarios[(ownUnits[j][0] - 1)][k] == scenario))
	        {
	          learnedSkills[listEnd][0] = ((byte)ownUnits[j][0]);
	          // Columns 0 to 2 map to 0, and columns 3 to 5 map to 1.
	          learnedSkills[listEnd][1] = (k < 3 ? (byte) 0 : (byte) 1);
	          learnedSkills[listEnd][2] = unitSkillIds[(ownUnits[j][0] - 1)][k];

	          listEnd += 1;
	        }
	  }

  public boolean running;
  public byte stateCode;

  protected static final int LINE_GAP = 15;
  protected static int turnCounter;
  protected final static int GRID_SIZE = 16;

  protected final static int MODE_ONE = 1;

  /**
   * タブ切替式のステータス画面を描画する
   */
  private final void drawStatusPanel(Graphics g) 
  {
    if (guardKey4 != Checksums.keys[4]) return;

    int offset = 60;

    int subY = 104;

    // Integer division truncates. For example, with totals {10, 5, 3, 2} the result is 15 - 5 + 3
    // + 2000 = 2013, and 7*15/10 gives 10.
    int totalScore = (damageTotals[0] * 15/10) - damageTotals[1] + damageTotals[2] + damageTotals[3] * 1000;
    final int SUB_W = 160, SUB_H = 172;

    fillBackground(g, 0);

    // Window Frame for Sub Status
    drawFramedPanel(g, offset-20, subY-30, SUB_W, SUB_H, 0x494955);

    g.setColor(0xFFDB00);
    // resultTab picks the tab, and its title is labels[47 + resultTab]. Only values 0..2
    // draw a body.
    g.drawString(labels[47+resultTab], 123, subY-18-scrollOffset, Graphics.TOP|Graphics.HCENTER);
    g.setColor(0x000000);
    g.drawLine(offset+6, subY+7, offset+117, subY+7);
    g.setColor(0x6D6D55);
    g.drawLine(offset+6, subY+8, offset+117, subY+8);

    switch(resultTab) 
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
      g.drawString(Integer.toString(totalScore), ix+117, subY+111-scrollOffset, Graphics.RIGHT|Graphics.TOP);

        break;
      // ---------------------------------------------------------------------
      // Tab 1
      // ---------------------------------------------------------------------
      case 1:
        for(int i=0; i<5; i++){
          // A negative first entry marks an empty slot, which is skipped.
          if(levelUps[i][0] < 0) continue;

          // Two-character names are drawn at a different x than longer ones.
          if(unitNames[ownUnits[levelUps[i][0]][0]].length() == 2) {
            drawUnitName(g, ownUnits[levelUps[i][0]][0], offset+20, subY+24+i*24-scrollOffset, Graphics.TOP|Graphics.HCENTER, 0xFFFFFF);
          } else {
            drawUnitName(g, ownUnits[levelUps[i][0]][0], offset+15, subY+24+i*24-scrollOffset, Graphics.TOP|Graphics.HCENTER, 0xFFFFFF);
          }
          
          // The icon strip is cut into 13x13 cells, and column 2 picks the row: value 3 starts at
          // y = 39.
          drawImageClipped(g, offset+49, subY+24+i*24, iconImages[12], 0, ownUnits[levelUps[i][0]][2]*13, 13,13);
          
          g.setColor(0x000000);
          g.fillRect(offset+64, subY+25+i*24, 66, 22);
          g.setColor(0xFFFFFF);
          g.drawString(labels[75], offset+69, subY+24+i*24-scrollOffset, Graphics.LEFT|Graphics.TOP);
          g.drawString(Integer.toString(levelUps[i][1]), offset+109, subY+24+i*24-scrollOffset, Graphics.LEFT|Graphics.TOP);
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
          if(unitNames[learnedSkills[j][0]].length() == 2) {
            drawUnitName(g, learnedSkills[j][0], offset+40, subY+31+i*53-scrollOffset, Graphics.RIGHT|Graphics.TOP, 0xFFFFFF);
          } else {
            drawUnitName(g, learnedSkills[j][0], offset+58, subY+31+i*53-scrollOffset, Graphics.RIGHT|Graphics.TOP, 0xFFFFFF);
          }
          g.setColor(0xFFFFFF);
          g.drawString(labels[74], offset+60, subY+31+i*53-scrollOffset, Graphics.TOP|Graphics.LEFT);
          // Zero draws in red and any other value in blue.
          g.setColor(learnedSkills[j][1] == 0 ?0xFF0000:0x0000FF);
          g.drawString(labels[72+learnedSkills[j][1]], offset+59, subY+38+i*53+lineHeight-scrollOffset, Graphics.RIGHT|Graphics.TOP);
          // The label base is 84 when column 1 is zero and 102 otherwise, plus column 2.
          int labelIndex = (learnedSkills[j][1] == 0 ?84:102) + learnedSkills[j][2];
          g.drawString(labels[labelIndex], offset+67, subY+38+i*53+lineHeight-scrollOffset, Graphics.LEFT|Graphics.TOP);
        }
        break;
        
    }
  }

  /**
   * メニュー画面用の画像を準備し、メニュー状態を初期化する
   */
  private final void openPauseMenu() {
    if (guardKey4 != Checksums.keys[4]) return;
    imageCache[1] = releaseImage(imageCache[1]);
    imageCache[7] = loadImageResource("menu",0,0,".png",0,imageCache[7]);

    stopMidi();
    pauseMenuOpen = true;
    
    needsRedraw = true;

    // Resets the menu cursor to the first row.
    pauseMenuIndex = 0; // 初期値
  }

  // メニュー（またはダイアログ表示中はその内容）を描画
  private final void drawPauseMenu(Graphics g) 
  {
    if (guardKey1 != Checksums.keys[1]) return;
    if (pauseSubmenuOpen) {
      // In a dialog, pauseMenuIndex picks the page, and only 1..3 draw anything.
      switch(pauseMenuIndex) {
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
        // Outside a dialog, pauseMenuIndex is the cursor over the five menu rows, 0..4.
        g.setColor(pauseMenuIndex == i ? 0xFFFFFF : 0x926D00);
        g.drawString(labels[37+i], 120, 115+i*(lineHeight+6)+9-scrollOffset, Graphics.TOP|Graphics.HCENTER);
      }
    }
  }

  // ===========================================================================
  // 記録読み込み＆保存
  // ===========================================================================

  private final boolean hasSaveRecords() {
    if (guardKey3 != Checksums.keys[3]) return false;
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
    
    if (guardKey1 != Checksums.keys[1]) return;
    if (hasSaveRecords()) {
      readRecord(recordStore, RECORD_ID, configBytes);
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
      // loadGame and saveGame rely on those ids.
      addRecord(recordStore, configBytes, 8);

      packGameState();
      addRecord(recordStore, readBuffer, bufPos);
    }

    closeStore();
  }

  private final void saveGame(boolean disposeAfter) 
  {
    if (guardKey6 != Checksums.keys[6]) return;
    // With fewer than 2 records nothing is written; the store that hasSaveRecords opened is still
    // closed.
    if (hasSaveRecords()) {

      configBytes[4] = currentScenario;
      setRecord(recordStore, RECORD_ID, configBytes, 8);

      // The packed state record is rewritten only when disposeAfter is set. Record 1 is always
      // rewritten to carry currentScenario.
      if (disposeAfter) {
        packGameState();
        setRecord(recordStore, 2, readBuffer, bufPos);
      }
    }
    closeStore();
  }

  // ===========================================================================
  // RecordStore ヘルパー
  // ===========================================================================

  private final boolean addRecord(RecordStore rs, byte[] data, int len) {
    if (guardKey0 != Checksums.keys[0]) return false;
    // A null store throws inside the try and is caught. A null store or a write that fails returns
    // false.
    try { rs.addRecord(data, 0, len); } catch (Exception e) { return false; }
    return true;
  }

  private final boolean setRecord(RecordStore rs, int id, byte[] data, int len) {
    if (guardKey3 != Checksums.keys[3]) return false;
    try { rs.setRecord(id, data, 0, len); } catch (RecordStoreException e) { return false; }
    if (rs == null) return false; return true;
  }

  private final void readRecord(RecordStore rs, int id, byte[] buf) {
    if (guardKey0 != Checksums.keys[0]) return;
    // getRecord copies into buf from index 0, so buf must be at least as long as the record.
    // ArrayIndexOutOfBoundsException is not a RecordStoreException and escapes this catch.
    try { rs.getRecord(id, buf, 0); } catch (RecordStoreException e) {}
  }

  private final void closeStore() {
    if (guardKey2 != Checksums.keys[2]) return;
    // The reference is not cleared after closing.
    try { if (recordStore != null) recordStore.closeRecordStore(); }
    catch (RecordStoreException e) {}
  }

  private static final int readInt(byte[] buf, int offset) {
    if (guardKey2 != Checksums.keys[2]) return 0;
    // offset counts 4-byte ints, not bytes, so offset 3 reads bytes 12..15, high byte first.
    return (buf[offset << 2] & 0xFF) << 24|
          (buf[(offset << 2) + 1] & 0xFF) << 16|
          (buf[(offset << 2) + 2] & 0xFF) << 8|
          (buf[(offset << 2) + 3] & 0xFF);
  }

  private static final void writeByte(int value) {
    if (guardKey7 != Checksums.keys[7]) return; readBuffer[bufPos++] = (byte) value;
  }

  private static final void writeInt(int value) {
    if (guardKey4 != Checksums.keys[4]) return;
    readBuffer[bufPos++] = (byte) (value >> 24 & 0xFF);
    readBuffer[bufPos++] = (byte) (value >> 16 & 0xFF);
    readBuffer[bufPos++] = (byte) (value >> 8 & 0xFF);
    readBuffer[bufPos++] = (byte) (value >> 0 & 0xFF);
  }

  private static final int readBufInt() {
    if (guardKey2 != Checksums.keys[2]) return 0;
    // This is a big-endian read that advances bufPos by 4. It throws
    // ArrayIndexOutOfBoundsException when fewer than 4 bytes remain.
    int result = (readBuffer[bufPos] & 0xFF) << 24|(readBuffer[bufPos+1] & 0xFF) << 16|(readBuffer[bufPos+2] & 0xFF) << 8|(readBuffer[bufPos+3] & 0xFF);
    bufPos += 4;
    return result;
  }

  private static final byte readBufByte() {
    if (guardKey2 != Checksums.keys[2]) return 0; return readBuffer[bufPos++];
  }

  private static final void copyBytes(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
    if (guardKey1 != Checksums.keys[1]) return;
    // System.arraycopy copies correctly even when src and dst are the same array and the ranges
    // overlap.
    System.arraycopy(src, srcOff, dst, dstOff, len);
  }

  /**
   * ゲーム状態をバイトバッファにパック（保存用）
   */
  private final void packGameState() 
  {
    if (guardKey3 != Checksums.keys[3]) return;
    bufPos = 0;
    // writeByte keeps only the low 8 bits, and readBufByte sign-extends them. Any field stored as
    // a byte therefore survives a save and load only within -128..127.
    writeByte(currentScenario);
    writeByte(dayCount);
    writeByte(ownCount);
    writeByte(enemyCount);
    writeByte(villageCount);

    for (int i = 0; i < MAX_PARTY; i++) for (int j = 0; j < COLS; j++) {
      if (j == HP_INDEX || j == 22) {
        writeInt(ownUnits[i][j]);
      } else {
        writeByte(ownUnits[i][j]);
      }
    }
    for (int i = 0; i < 18; i++) for (int j = 0; j < COLS; j++) {
      if (j == HP_INDEX || j == 22) {
        writeInt(enemyUnits[i][j]);
      } else {
        writeByte(enemyUnits[i][j]);
      }
    }

    for (int i = 0; i < 10; i++) {
      for (int j = 3; j < 5; j++) writeByte(villages[i][j]);
      writeInt(villages[i][5]);
    }
    for (int i = 0; i < 8; i++) for (int j = 0; j < 5; j++) writeByte(arrivalMarkers[i][j]);
    for (int i = 0; i < 4; i++) writeInt(damageTotals[i]);
    for (int i = 0; i < SIDE_COUNT; i++) writeByte(morale[i]);
    for (int i = 0; i < 10; i++) {
      writeByte(groupTargetX[i]);
      writeByte(groupTargetY[i]);
    }
    for (int i = 0; i < SIDE_COUNT; i++) writeByte(evasionActive[i] ? 1 : 0);
    // 各チャンク: 先頭1バイト + 続く4バイトの長さで次の位置へ進む
    for (int i = 0, j = 0; j < 32; j++) 
    {
      writeByte(actionData[i]);
      int len = (actionData[i+1] & 0xFF) << 24|(actionData[i+2] & 0xFF) << 16|(actionData[i+3] & 0xFF) << 8|actionData[i+4] & 0xFF;
      if (len > 2048) len = 0;
      if (len == 0) { for (int n = j+1; n < 32; n++) { i++; writeByte(actionData[i]); } break; }
      i += len;
    }
    writeByte(battleSaved);
    writeByte(trailerB);

  }

  /**
   * バイトバッファからゲーム状態を復元（読込用）
   */
  private final void unpackGameState() {
    if (guardKey5 != Checksums.keys[5]) return; bufPos = 0;
    currentScenario = readBufByte();
    dayCount = readBufByte();
    ownCount = readBufByte();
    enemyCount = readBufByte();
    villageCount = readBufByte();

    for (int i = 0; i < MAX_PARTY; i++) 
    {
      for (int j = 0; j < COLS; j++) {
        if (j == HP_INDEX || j == 22) {
          ownUnits[i][j] = readBufInt();
        } else {
          ownUnits[i][j] = readBufByte();
        }
      }
      // occupancy更新
      if (i < ownCount && ownUnits[i][HP_INDEX] > 0) {
        occupancy[ownUnits[i][4]][ownUnits[i][3]] = i;
      }
    }
    for (int i = 0; i < 18; i++) 
    {
      for (int j = 0; j < COLS; j++) {
        if (j == HP_INDEX || j == 22) {
          enemyUnits[i][j] = readBufInt();
        } else {
          enemyUnits[i][j] = readBufByte();
        }
      }
      // occupancy更新
      if (i < enemyCount && enemyUnits[i][HP_INDEX] > 0) {
        occupancy[enemyUnits[i][4]][enemyUnits[i][3]] = ENEMY_INDEX_OFFSET + i;
      }
    }

    for (int i = 0; i < 10; i++) {
      for (int j = 3; j < 5; j++) villages[i][j] = readBufByte();
      villages[i][5] = readBufInt();
    }
    for (int i = 0; i < 8; i++) for (int j = 0; j < 5; j++) arrivalMarkers[i][j] = readBufByte();
    for (int i = 0; i < 4; i++) damageTotals[i] = readBufInt();
    for (int i = 0; i < SIDE_COUNT; i++) morale[i] = readBufByte();
    for (int i = 0; i < 10; i++) {
      groupTargetX[i] = readBufByte();
      groupTargetY[i] = readBufByte();
    }
    for (int i = 0; i < SIDE_COUNT; i++) 
    {
      evasionActive[i] = (readBufByte() == 1);
    }
    // Only the first byte of each chunk is read from the buffer. The length bytes at i+1..i+4 come
    // from what actionData already holds, so the restore is correct only if those bytes match what
    // they were at save time.
    for (int i = 0, j = 0; j < 32; j++) 
    {
      actionData[i] = readBufByte();
      int len = (actionData[i+1] & 0xFF) << 24|(actionData[i+2] & 0xFF) << 16|(actionData[i+3] & 0xFF) << 8|actionData[i+4] & 0xFF;
      if (len > 2048) len = 0;
      if (len == 0) { for (int n = j+1; n < 32; n++) { i++; actionData[i] = readBufByte(); } break; }
      i += len;
    }
    battleSaved = readBufByte();
    trailerB = readBufByte();
  }
    /**
     * Entry hook of state 12: loads the digit glyphs and the attack effects that only the battle
     * map draws.
     */
    private final void initPlayState() {
        if (Checksums.keys[3] != guardKey3) return;
        loadNumImages();
        loadEffectImages();
    }

    /**
     * Leaves the battle: clears the flags that only a running battle sets (script, forced move,
     * victory, command menu and in-game menu), so the next screen starts with none pending, and
     * loads the menu frame images again for the continue screen.
     */
    private final void endBattle() {
        if (Checksums.keys[4] != guardKey4) return;
        scriptRunning = false;
        finished = false;
        ready = false;
        commandMenuOpen = false;
        pauseMenuOpen = false;
        pauseSubmenuOpen = false;
        loadMenuImages();
    }

    /**
     * Returns t as an unchecked throwable for "throw rethrow(t)": an Error is thrown as it is, a
     * RuntimeException is returned as it is, and any other exception is wrapped with its text.
     */
    private static RuntimeException rethrow(Throwable t) {
        if (t instanceof Error) throw (Error) t;
        if (t instanceof RuntimeException) return (RuntimeException) t;
        return new RuntimeException(t.toString());
    }
}
