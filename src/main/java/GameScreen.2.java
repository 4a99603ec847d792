import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Every field is static, so all GameScreen instances share one set of game state and see each
 * other's changes.
 */
public class GameScreen extends GameCanvas implements Runnable
{

    // 未設定時は -1
    public static long startTime = -1L;
    /**
     * Like startTime, -1 means unset, so a stored -1 cannot be told apart from a value that was
     * never set.
     */
    public static long lastTime = -1L;

    /**
     * slotImages is sized from this count only when the class loads; changing the count later does
     * not resize the array.
     */
    public static int imageSlotCount = 10;
    public static Image[] slotImages = new Image[imageSlotCount];

    // 版本の情報を格納するための配列
    protected static final byte[] versionBytes = new byte[]
    {
        '1', '.', '0', '.', '0', 0
    };

    /**
     * In the MIDP Font constants, 0, 0 and 8 are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
     */
    private static final Font smallFont = Font.getFont(0, 0, 8);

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
    private static int cursorCol2 = 0;
    private static int actionIndex = 0;

    /**
     * There are 18 rows of 12 bytes. Any entry must fit in -128..127, and column 1 is negative in
     * some rows.
     */
    private static byte[][] unitStats = new byte[][]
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
    private static byte[][] costTable = new byte[][]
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
    private static byte[][] lookupTable = new byte[][]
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
     * Same shape as lookupTable, 37 rows of 6. Every entry lies in 1..25.
     */
    private static byte[][] tileTypes = new byte[][]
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

    private static int[] costs = new int[7];

    private static Image[] cachedImages2 = new Image[8];

    private static byte[] eventData = new byte[1088];

    private static boolean hasBonus = false;

    private static boolean attackFlag = false;

    private static int cursorRow2 = 1;

    private static int keyCode = 0;

    private static int frameCounter = 0;

    private static Image[] imageCache = new Image[8];

    protected static final int SIDE_COUNT = 2;

    private static boolean isPlayingBgm = false;

    private static int lastKeyCode = -1;

    protected static int frameRate = 5;

    private static boolean battleFlag = false;

    private static byte difficulty = 0;

    private static byte trailerB = 0;

    private static int cornerVariant = 0;

    private static int stateTimer = 0;

    protected static byte[] configBytes = new byte[8];

    private static int scrollX = 0;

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

    private static String serverUrl = null;
    private static String playerName = null;

    private static boolean isRegistered = false;

    private static int mapCode = 0;

    private static boolean isFirstRun = true;

    private static int battleRound = 0;

    private static int mapWidth2 = 0;
    private static int mapHeight2 = 0;

    /**
     * mapWidth and mapHeight must stay at or below 20, or indexing mapTiles, mapOverlay and
     * occupancy with them throws.
     */
    private static int mapWidth = 14;
    private static int mapHeight = 18;

    protected static byte[][] mapTiles = new byte[20][20];

    protected static byte[][] mapOverlay = new byte[20][20];

    private static int cursorX2 = 0;
    private static int cursorY3 = 0;

    private static int cursorX3 = 0;
    private static int cursorY4 = 0;

    /**
     * Starts at -1, which is not a valid index into any grid.
     */
    private static int cursorX = -1;
    private static int cursorY = -1;

    private static int lastTouchX = 0;
    private static int lastTouchY = 0;

    private static int viewX = 0;
    private static int viewY = 0;

    private static int gridX = 0;
    private static int gridY = 0;

    private static boolean needsRedraw = true;

    private static boolean isVibrating = false;

    /**
     * Starts at -1, which is not a valid array index.
     */
    private static int activeIndex = -1;

    private static int blockCount = 0;

    protected static int[][] armyStats = new int[10][6];

    private static int armyCountA = 0;
    private static int armyCountB = 0;

    private static int moraleA = 0;
    private static int moraleB = 0;

    private static int moveResult = 0;

    private static int[][] ownUnits = new int[5][23];
    private static int[][] enemyUnits = new int[18][23];

    private static int[] animFrames = new int[6];

    private static int drawX = 0;
    private static int drawY = 0;
    /**
     * Both start at -1, which is not a valid array index.
     */
    private static int activeUnit2 = -1;
    private static int activeUnit = -1;

    protected static final byte[] rankLevels = new byte[]
    {
        5, 4, 4, 6
    };

    protected static byte[] flagsA2 = new byte[10];
    protected static byte[] flagsB = new byte[10];

    private static int flagCount = 0;
    private static int ownCount = 0;

    private static int baseLine = 0;

    private static int attackToggle = 0;

    /**
     * This grid is 13 by 13, smaller than the 20-by-20 map arrays, so map coordinates cannot be
     * used on it unchecked.
     */
    protected static int[][] moveCost = new int[13][13];

    private static int attackBonus = 0;
    private static int defenseBonus = 0;
    private static int evasionBonus = 0;
    private static int accuracyBonus = 0;

    private static int fireDamage = 0;

    private static int enemyCount = 0;

    /**
     * This grid is 11 by 11, so map coordinates cannot be used on it unchecked.
     */
    protected static int[][] mapCostTable = new int[11][11];

    private static boolean endTurn = true;

    protected static int[][] occupancy = new int[20][20];

    private static int bestX = 0;
    private static int bestY = 0;

    private static int turnSide = 0;

    private static int goldAmount = 1;

    private static int dialogIndex;

    private static int enemyScore;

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

    private static int[] cooldownTimers = new int[2];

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

    protected static int[] countersA = new int[2];
    protected static int[] countersB = new int[2];
    private static int[] cellValues = new int[2];

    protected static int[] attackerStats = null;
    protected static int[] enemyStats = null;

    private static int counter = 0;

    private static boolean confirmPending = false;

    private static boolean[] flagsA = new boolean[2];
    private static boolean[] flagsB2 = new boolean[2];

    private static boolean effectActive = false;

    private static int cursorBoxX = 0;
    private static int cursorBoxY = 0;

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
    protected static final byte[][] eventScript = new byte[][]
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

    private static int bonusCount = 0;
    private static int bonusIndex = 0;

    private static boolean bossAlive = false;

    private static int clipX = 0;
    private static int clipY = 0;
    private static int clipW = 0;
    private static int clipH = 0;

    private static boolean fadeActive = false;

    private static int shopSide = 0;

    private static int shopSelection = 0;

    private static int soundVolume = 0;

    private static int brightness = 0;

    private static int difficulty2 = 0;

    // ゲーム内に登場するユニットのユニット名称を格納するための配列
    private static String[] unitNames = new String[]
    {
        "绝澜", "刘备", "关羽", "张飞", "赵云", "诸葛亮", "黄忠", "马超", "曹操", "夏侯敦",
        "典韦", "倾历", "张辽", "张合", "司马懿", "吕布", "张角", "貂蝉", "祝融", "篮捍",
        "\u5398\u5668", "邓茂", "卢植", "袁绍", "袁术", "公孙瓒", "华雄", "董卓", "陶谦", "太史慈",
        "颜良", "文丑", "\u508d\u8350", "孙权", "腊颊", "孟获", "关平", "周仓", "黄巾军", "刘备军",
        "曹操军", "董卓军", "\u5de2\u7236\u7119", "\u5777\u7119", "袁绍军", "吕布军", "袁术军", "民女"
    };

    private static byte chapter2 = 7;

    private static int encodeIndex = 1;

    private static int[] headerOffsets = new int[14];

    private static byte[] bufferA = new byte[512];
    private static byte[] actionData = new byte[1100];
    private static byte[] bufferC = new byte[16];
    private static byte[][] chunkData = new byte[8][5];

    private static String[] briefings = new String[256];

    private static int chunkIndex = 0;
    private static int chunkSize = 0;
    private static int actionIndex2 = 0;

    private static boolean isDirty = false;

    private static boolean failed = false;
    private static boolean finished = false;

    private static int cursorOffsetY = 0;

    private static int lastSelected = -1;

    /**
     * 14336 bytes is 14 × 1024, which is 14 KiB.
     */
    private static byte[] readBuffer = new byte[14336];

    private static int[] damageTotals = new int[4];

    private static byte[][] moveList = new byte[4][3];

    private static byte[][] challengeData = new byte[5][2];

    private static int listStart = 0;

    private static int paletteSelect = 0;

    public static boolean soundOn = false;

    public static boolean dialogOpen = false;

    public static int volumeLevel = 0;

    private static RecordStore recordStore = null;
}
