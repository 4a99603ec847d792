/*
 * Declares a GameCanvas that is also a Runnable and gathers the game's shared state in one class:
 * image groups paired with int counts, sound and vibration settings, timing values, map byte
 * grids, a StreamConnection with its data streams, and many integer state variables, each with its
 * own family of named constants. Most of that state is static, so every instance and subclass sees
 * one copy. The constructor passes false to GameCanvas and sets the single blank final instance
 * field, and the static initializer gives each blank static final its one value. The run method
 * has an empty body.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * GameCanvas supplies an off-screen buffer that is drawn through getGraphics() and shown by
 * flushGraphics(), and Runnable lets an instance be passed to a Thread; the private thread field
 * can hold that Thread.
 */
public class MainCanvas extends GameCanvas implements Runnable {
	/**
	 * Per-instance value starting at 2, unlike the static counters and states further down, which
	 * every instance shares.
	 */
	public int speed = 2;
	public byte soundOption = 1;
	public byte vibrationOption = 1;
	/**
	 * Starts false. Fields below without an initializer begin at Java's defaults: 0 for numbers,
	 * false for booleans and null for arrays, images and other references.
	 */
	public boolean paused = false;
	public int scrollX = 0;
	public int scrollY = 0;
	/**
	 * Six indices running 0 to 5, each one above the previous; they are not final, so callers can
	 * reassign them, and that ordering then holds only if every writer keeps it.
	 */
	public int baseIndex = 0;
	public int firstIndex = 1;
	public int secondIndex = 2;
	public int thirdIndex = 3;
	public int fourthIndex = 4;
	public int fifthIndex = 5;
	/**
	 * Blank final: Java requires exactly one assignment on every constructor path, which the
	 * constructor makes with 0, and no later write is allowed.
	 */
	public final int lineWidth;

	// Key codes
	public static final int KEY_SOFT_LEFT2 = -6;
	public static final int CANCEL_STATE = -7;
	/**
	 * Up, down, left, right and fire take -1 to -5, and the two codes above take -6 and -7. All
	 * are negative, so none can equal Canvas's standard positive codes such as KEY_NUM0 (48),
	 * KEY_STAR (42) or KEY_POUND (35), and a raw key code can be told apart from those by value
	 * alone.
	 */
	public static final int keyUp = -1;
	public static final int keyDown = -2;
	public static final int keyLeft = -3;
	public static final int KEY_RIGHT = -4;
	public static final int FIRE = -5;

	/**
	 * pendingIds starts null and pendingCount at 0; the count is its own field, so the language
	 * does not tie it to the array's length, and pendingIds must be allocated before any element
	 * is read.
	 */
	public int[] pendingIds;
	public int pendingCount;
	public boolean busy;

	public Image splashImage;
	public Image introImage;

	/**
	 * The image groups from here on repeat one pattern: an int count declared beside an Image[]
	 * array, both starting at 0 and null. As with pendingCount, each count can differ from its
	 * array's length.
	 */
	public int bigImageCount;
	public Image[] battleImages;

	public int menuBgCount;
	public Image[] menuBgImages;

	public int buttonCount;
	public Image[] buttons;

	public int arrowCount;
	public Image[] arrowImages2;

	public int spriteCount;
	public Image[] panelImages2;
	public int cursorShift;

	/**
	 * Unlike its neighbours, tileImages has no count field, so its size is known only through
	 * tileImages.length once allocated.
	 */
	public Image[] tileImages;

	public int iconCount;
	public Image[] iconImages;
	public int effectCount;
	public Image[] effectImages;
	public int messageCount;
	public String[] messages;
	/**
	 * Static, so one pair of timestamps serves every instance; long matches the type returned by
	 * System.currentTimeMillis().
	 */
	public static long startTime;
	public static long lastTime;
	public int portraitCount;
	public Image[] portraitImages;
	public int unitCount;
	public Image[] unitImages;
	public int faceCount;
	public Image[] faceImages;
	public int numberCount;
	public Image[] numberImages;
	public int weaponCount;
	public Image[] weaponImages;
	public int skillCount;
	public Image[] skillImages;
	public int itemCount;
	public Image[] itemImages;
	/**
	 * Per-instance counter, separate from the static frameCount declared further down: each canvas
	 * keeps its own frameCounter while frameCount is shared.
	 */
	public int frameCounter;
	/**
	 * Static, unlike the other image groups, so this array outlives any one canvas and can be
	 * reached without a MainCanvas reference.
	 */
	public static int sharedImageCount;
	public static Image[] sharedImages;
	public int castleCount;
	public Image[] castleImages;
	/**
	 * Bytes, so each holds -128 to 127; storing an int such as 200 needs a cast and reads back as
	 * -56.
	 */
	public byte volume;
	public byte soundMode;
	/**
	 * A javax.microedition.media Player moves through the UNREALIZED, REALIZED, PREFETCHED and
	 * STARTED states and keeps device audio resources until close() is called.
	 */
	private Player music;
	private int currentMidiId;
	/**
	 * mapOffsetX/Y, targetViewX/Y and viewX/Y are separate coordinate pairs; together with
	 * viewWidth, viewHeight and scrollSpeed they are private, so only this class can change them,
	 * and all start at 0.
	 */
	private int mapOffsetX;
	private int mapOffsetY;
	private int targetViewX;
	private int targetViewY;
	private int viewX;
	private int viewY;
	private int viewWidth;
	private int viewHeight;
	private int scrollSpeed;
	public int generalCount;
	public Image[] generalImages;
	public int animationFrame;
	public int animationDelay;
	/**
	 * imagesLoaded starts false; titleImages, unlike most image groups, has no count beside it.
	 */
	public boolean imagesLoaded;
	public Image[] titleImages;
	/**
	 * Both start false, while soundOption and vibrationOption start at 1; the two pairs are
	 * separate fields and nothing in this class keeps them in step.
	 */
	public boolean soundEnabled;
	public boolean vibrationEnabled;
	/**
	 * Blank static final given its only value in the static initializer; protected, so subclasses
	 * and same-package classes read it directly.
	 */
	protected static final byte[] defaultSettings;

	/**
	 * Colours in Graphics.setColor's 0xRRGGBB form: 0xC0 is 192 and 0x40 is 64 per channel, giving
	 * light and dark grey with equal red, green and blue.
	 */
	protected static final int colorWhite = 0xffffff;
	/**
	 * Not final, even though it sits among constants, so it can change at run time and is shared
	 * as a static.
	 */
	protected static int spriteBase;
	protected static final int colorLightGray = 0xC0C0C0;
	protected static final int colorDarkGray = 0x404040;

	/**
	 * Layout sizes in pixels. Worked example: a row of itemsPerRow cells of cellSize spans 6 × 36
	 * = 216, which leaves 24 of screenWidth's 240.
	 */
	protected static final int listRowHeight = 20;
	protected static final int itemsPerRow = 6;
	protected static final int cellSize = 36;
	protected static final int tileHeight = 24;
	protected static final int tileGapX = 10;
	protected static final int panelSpacing = 40;
	protected static final int textLineHeight = 17;
	protected static final int textPadX = 3;
	/**
	 * A header of 33 leaves 320 − 33 = 287 pixels of screenHeight below it.
	 */
	protected static final int headerHeight = 33;

	// Screen size
	protected static final int screenWidth = 240;
	/**
	 * 240 by 320 pixels; divided by MAP_CELL_SIZE of 20, that is 12 columns by 16 rows of cells.
	 * These are fixed numbers, separate from what GameCanvas's getWidth() and getHeight() report
	 * on a device.
	 */
	protected static final int screenHeight = 320;

	private static final Font font;
	private static int savedFlags;
	protected static int pendingFlags;

	/**
	 * TYPE_7 is declared before TYPE_6; declaration order has no effect, and each constant equals
	 * the number in its name.
	 */
	protected static final int TYPE_1 = 1;
	protected static final int TYPE_2 = 2;
	protected static final int TYPE_3 = 3;
	protected static final int TYPE_4 = 4;
	protected static final int TYPE_5 = 5;
	protected static final int TYPE_7 = 7;
	protected static final int TYPE_6 = 6;
	protected static final int TYPE_8 = 8;
	protected static final int TYPE_9 = 9;
	protected static final int TYPE_12 = 12;
	protected static final int TYPE_13 = 13;
	protected static final int TYPE_14 = 14;
	protected static final int TYPE_15 = 15;
	protected static final int TYPE_16 = 16;
	protected static final int TYPE_17 = 17;
	protected static final int TYPE_18 = 18;

	/**
	 * Starts at 0, a value none of STATE_1 to STATE_19 takes, so a comparison with any of them
	 * fails until state is assigned. For the other state variables below, the lowest named value
	 * is likewise at least 1.
	 */
	protected static int state;
	protected static final int STATE_1 = 1;
	protected static final int STATE_2 = 2;
	protected static final int STATE_3 = 3;
	protected static final int STATE_4 = 4;
	protected static final int STATE_5 = 5;
	protected static final int STATE_6 = 6;
	protected static final int STATE_7 = 7;
	protected static final int STATE_8 = 8;
	protected static final int STATE_9 = 9;
	protected static final int STATE_10 = 10;
	protected static final int STATE_11 = 11;
	protected static final int STATE_12 = 12;
	protected static final int STATE_13 = 13;
	protected static final int STATE_14 = 14;
	protected static final int STATE_15 = 15;
	protected static final int STATE_16 = 16;
	protected static final int STATE_17 = 17;
	protected static final int STATE_18 = 18;
	protected static final int STATE_19 = 19;
	private static int lastAction;
	private static int lastKeyCode;
	public Display display;
	private Thread thread;
	private Midlet midlet;
	/**
	 * One InputStream, an open flag and a name, all static and shared; resourceOpen is a separate
	 * boolean, so it does not follow the stream by itself.
	 */
	private static InputStream inputStream;
	private static boolean resourceOpen;
	private static boolean initialized;
	private static String resourceName;
	/**
	 * Starts null; it has to be created before nextInt or any other call is made on it.
	 */
	private static Random random;
	public static int frameCount;
	protected static int textIndex;
	/**
	 * TEXT_n equals n for n from 1 to 189. If texts is indexed directly by these constants, it
	 * needs at least 190 entries, because TEXT_189 is index 189 and index 0 has no constant.
	 */
	protected static final int TEXT_1 = 1;
	protected static final int TEXT_2 = 2;
	protected static final int TEXT_3 = 3;
	protected static final int TEXT_4 = 4;
	protected static final int TEXT_5 = 5;
	protected static final int TEXT_6 = 6;
	protected static final int TEXT_7 = 7;
	protected static final int TEXT_8 = 8;
	protected static final int TEXT_9 = 9;
	protected static final int TEXT_10 = 10;
	protected static final int TEXT_11 = 11;
	protected static final int TEXT_12 = 12;
	protected static final int TEXT_13 = 13;
	protected static final int TEXT_14 = 14;
	protected static final int TEXT_15 = 15;
	protected static final int TEXT_16 = 16;
	protected static final int TEXT_17 = 17;
	protected static final int TEXT_18 = 18;
	protected static final int TEXT_19 = 19;
	protected static final int TEXT_20 = 20;
	protected static final int TEXT_21 = 21;
	protected static final int TEXT_22 = 22;
	protected static final int TEXT_23 = 23;
	protected static final int TEXT_24 = 24;
	protected static final int TEXT_25 = 25;
	protected static final int TEXT_26 = 26;
	protected static final int TEXT_27 = 27;
	protected static final int TEXT_28 = 28;
	protected static final int TEXT_29 = 29;
	protected static final int TEXT_30 = 30;
	protected static final int TEXT_31 = 31;
	protected static final int TEXT_32 = 32;
	protected static final int TEXT_33 = 33;
	protected static final int TEXT_34 = 34;
	protected static final int TEXT_35 = 35;
	protected static final int TEXT_36 = 36;
	protected static final int TEXT_37 = 37;
	protected static final int TEXT_38 = 38;
	protected static final int TEXT_39 = 39;
	protected static final int TEXT_40 = 40;
	protected static final int TEXT_41 = 41;
	protected static final int TEXT_42 = 42;
	protected static final int TEXT_43 = 43;
	protected static final int TEXT_44 = 44;
	protected static final int TEXT_45 = 45;
	protected static final int TEXT_46 = 46;
	protected static final int TEXT_47 = 47;
	protected static final int TEXT_48 = 48;
	protected static final int TEXT_49 = 49;
	protected static final int TEXT_50 = 50;
	protected static final int TEXT_51 = 51;
	protected static final int TEXT_52 = 52;
	protected static final int TEXT_53 = 53;
	protected static final int TEXT_54 = 54;
	protected static final int TEXT_55 = 55;
	protected static final int TEXT_56 = 56;
	protected static final int TEXT_57 = 57;
	protected static final int TEXT_58 = 58;
	protected static final int TEXT_59 = 59;
	protected static final int TEXT_60 = 60;
	protected static final int TEXT_61 = 61;
	protected static final int TEXT_62 = 62;
	protected static final int TEXT_63 = 63;
	protected static final int TEXT_64 = 64;
	protected static final int TEXT_65 = 65;
	protected static final int TEXT_66 = 66;
	protected static final int TEXT_67 = 67;
	protected static final int TEXT_68 = 68;
	protected static final int TEXT_69 = 69;
	protected static final int TEXT_70 = 70;
	protected static final int TEXT_71 = 71;
	protected static final int TEXT_72 = 72;
	protected static final int TEXT_73 = 73;
	protected static final int TEXT_74 = 74;
	protected static final int TEXT_75 = 75;
	protected static final int TEXT_76 = 76;
	protected static final int TEXT_77 = 77;
	protected static final int TEXT_78 = 78;
	protected static final int TEXT_79 = 79;
	protected static final int TEXT_80 = 80;
	protected static final int TEXT_81 = 81;
	protected static final int TEXT_82 = 82;
	protected static final int TEXT_83 = 83;
	protected static final int TEXT_84 = 84;
	protected static final int TEXT_85 = 85;
	protected static final int TEXT_86 = 86;
	protected static final int TEXT_87 = 87;
	protected static final int TEXT_88 = 88;
	protected static final int TEXT_89 = 89;
	protected static final int TEXT_90 = 90;
	protected static final int TEXT_91 = 91;
	protected static final int TEXT_92 = 92;
	protected static final int TEXT_93 = 93;
	protected static final int TEXT_94 = 94;
	protected static final int TEXT_95 = 95;
	protected static final int TEXT_96 = 96;
	protected static final int TEXT_97 = 97;
	protected static final int TEXT_98 = 98;
	protected static final int TEXT_99 = 99;
	protected static final int TEXT_100 = 100;
	protected static final int TEXT_101 = 101;
	protected static final int TEXT_102 = 102;
	protected static final int TEXT_103 = 103;
	protected static final int TEXT_104 = 104;
	protected static final int TEXT_105 = 105;
	protected static final int TEXT_106 = 106;
	protected static final int TEXT_107 = 107;
	protected static final int TEXT_108 = 108;
	protected static final int TEXT_109 = 109;
	protected static final int TEXT_110 = 110;
	protected static final int TEXT_111 = 111;
	protected static final int TEXT_112 = 112;
	protected static final int TEXT_113 = 113;
	protected static final int TEXT_114 = 114;
	protected static final int TEXT_115 = 115;
	protected static final int TEXT_116 = 116;
	protected static final int TEXT_117 = 117;
	protected static final int TEXT_118 = 118;
	protected static final int TEXT_119 = 119;
	protected static final int TEXT_120 = 120;
	protected static final int TEXT_121 = 121;
	protected static final int TEXT_122 = 122;
	protected static final int TEXT_123 = 123;
	protected static final int TEXT_124 = 124;
	protected static final int TEXT_125 = 125;
	protected static final int TEXT_126 = 126;
	protected static final int TEXT_127 = 127;
	protected static final int TEXT_128 = 128;
	protected static final int TEXT_129 = 129;
	protected static final int TEXT_130 = 130;
	protected static final int TEXT_131 = 131;
	protected static final int TEXT_132 = 132;
	protected static final int TEXT_133 = 133;
	protected static final int TEXT_134 = 134;
	protected static final int TEXT_135 = 135;
	protected static final int TEXT_136 = 136;
	protected static final int TEXT_137 = 137;
	protected static final int TEXT_138 = 138;
	protected static final int TEXT_139 = 139;
	protected static final int TEXT_140 = 140;
	protected static final int TEXT_141 = 141;
	protected static final int TEXT_142 = 142;
	protected static final int TEXT_143 = 143;
	protected static final int TEXT_144 = 144;
	protected static final int TEXT_145 = 145;
	protected static final int TEXT_146 = 146;
	protected static final int TEXT_147 = 147;
	protected static final int TEXT_148 = 148;
	protected static final int TEXT_149 = 149;
	protected static final int TEXT_150 = 150;
	protected static final int TEXT_151 = 151;
	protected static final int TEXT_152 = 152;
	protected static final int TEXT_153 = 153;
	protected static final int TEXT_154 = 154;
	protected static final int TEXT_155 = 155;
	protected static final int TEXT_156 = 156;
	protected static final int TEXT_157 = 157;
	protected static final int TEXT_158 = 158;
	protected static final int TEXT_159 = 159;
	protected static final int TEXT_160 = 160;
	protected static final int TEXT_161 = 161;
	protected static final int TEXT_162 = 162;
	protected static final int TEXT_163 = 163;
	protected static final int TEXT_164 = 164;
	protected static final int TEXT_165 = 165;
	protected static final int TEXT_166 = 166;
	protected static final int TEXT_167 = 167;
	protected static final int TEXT_168 = 168;
	protected static final int TEXT_169 = 169;
	protected static final int TEXT_170 = 170;
	protected static final int TEXT_171 = 171;
	protected static final int TEXT_172 = 172;
	protected static final int TEXT_173 = 173;
	protected static final int TEXT_174 = 174;
	protected static final int TEXT_175 = 175;
	protected static final int TEXT_176 = 176;
	protected static final int TEXT_177 = 177;
	protected static final int TEXT_178 = 178;
	protected static final int TEXT_179 = 179;
	protected static final int TEXT_180 = 180;
	protected static final int TEXT_181 = 181;
	protected static final int TEXT_182 = 182;
	protected static final int TEXT_183 = 183;
	protected static final int TEXT_184 = 184;
	protected static final int TEXT_185 = 185;
	protected static final int TEXT_186 = 186;
	protected static final int TEXT_187 = 187;
	protected static final int TEXT_188 = 188;
	protected static final int TEXT_189 = 189;
	protected static String[] texts;
	/**
	 * Static timing fields; frameDelay starts at 0 and timerRunning at false.
	 */
	private static long frameStartTime;
	private static long frameEndTime;
	private static long elapsedTime;
	private static long lastTickTime;
	private static int frameDelay;
	private static boolean timerRunning;
	protected static int menuState;
	protected static final int MENU_1 = 1;
	protected static final int MENU_2 = 2;
	protected static final int MENU_3 = 3;
	protected static final int MENU_4 = 4;
	protected static final int MENU_5 = 5;
	protected static final int MENU_6 = 6;
	protected static final int MENU_7 = 7;
	protected static final int MENU_8 = 8;
	protected static final int MENU_9 = 9;
	protected static final int MENU_10 = 10;
	protected static final int MENU_11 = 11;
	protected static final int MENU_12 = 12;
	protected static final int MENU_13 = 13;
	protected static final int MENU_14 = 14;
	protected static final int MENU_15 = 15;
	protected static final int MENU_16 = 16;
	protected static final int MENU_17 = 17;
	protected static final int MENU_18 = 18;
	protected static final int MENU_19 = 19;
	protected static final int MENU_20 = 20;
	protected static final int MENU_21 = 21;
	protected static final int MENU_22 = 22;
	protected static final int MENU_23 = 23;
	protected static final int MENU_24 = 24;
	protected static final int MENU_25 = 25;
	protected static int popupState;
	protected static final int POPUP_1 = 1;
	protected static int dialogState;
	protected static final int DIALOG_1 = 1;
	protected static final int DIALOG_2 = 2;
	/**
	 * Blank static final arrays such as layoutTable are fixed only as references: final stops
	 * reassignment of the array, not writes to its elements.
	 */
	protected static final int[][] layoutTable;
	/**
	 * optionIndex has OPTION_1 to OPTION_5; OPTION_MAX of 10 is a separate constant, twice
	 * OPTION_5.
	 */
	protected static int optionIndex;
	protected static final int OPTION_1 = 1;
	protected static final int OPTION_2 = 2;
	protected static final int OPTION_3 = 3;
	protected static final int OPTION_4 = 4;
	protected static final int OPTION_5 = 5;
	protected static final int[] optionValues;
	protected static final int OPTION_MAX = 10;
	/**
	 * Two separate int arrays held beside a settingsChanged flag; a write to one leaves the other
	 * unchanged unless both names point at the same array.
	 */
	private static int[] savedValues;
	private static int[] currentValues;
	private static boolean settingsChanged;
	private static int settingIndex;
	private static int settingCursor;
	private static int settingTop;
	private static int settingCount;
	protected static int loadState;
	protected static final int LOAD_1 = 1;
	protected static final int LOAD_2 = 2;
	protected static final int LOAD_3 = 3;
	protected static final int LOAD_4 = 4;
	protected static final int LOAD_5 = 5;
	protected static final int LOAD_6 = 6;
	protected static int battleState;
	protected static final int BATTLE_1 = 1;
	protected static final int BATTLE_2 = 2;
	protected static final int BATTLE_3 = 3;
	protected static final int BATTLE_4 = 4;
	protected static final int BATTLE_5 = 5;
	protected static final int BATTLE_6 = 6;
	protected static final int BATTLE_7 = 7;
	protected static final int BATTLE_8 = 8;
	protected static final int BATTLE_9 = 9;
	protected static final int BATTLE_10 = 10;
	protected static final int BATTLE_11 = 11;
	protected static final int BATTLE_12 = 12;
	protected static final int BATTLE_13 = 13;
	protected static final int BATTLE_14 = 14;
	protected static final int BATTLE_15 = 15;
	/**
	 * BATTLE_17 is declared before BATTLE_16; the values still match their names.
	 */
	protected static final int BATTLE_17 = 17;
	protected static final int BATTLE_16 = 16;
	protected static final int BATTLE_18 = 18;
	protected static final int BATTLE_19 = 19;
	protected static final int BATTLE_20 = 20;
	/**
	 * BATTLE_END is 18, the same value as BATTLE_18, so a check against either matches the same
	 * battleState; a switch cannot use both as case labels, since Java rejects duplicate case
	 * constants.
	 */
	protected static final int BATTLE_END = 18;
	protected static final int BATTLE_22 = 22;
	/**
	 * Byte grids: each cell holds -128 to 127, so 200 stored with a cast reads back as -56. Each
	 * row of a byte[][] is its own array, and rows may differ in length.
	 */
	private static byte[][] mapLayers;
	private static byte[][] unitLayer;
	private static byte[][] terrainLayer;
	private static byte[][] eventLayer;

	protected static final int LAYER_DEPTH = 7;

	/**
	 * tileSet is a static Image array separate from the instance field tileImages; tileFlags and
	 * cursorInfo are likewise null until allocated.
	 */
	private static int[] cursorInfo;
	private static Image[] tileSet;
	private static byte[] tileFlags;

	private static boolean mapLoaded;
	private static boolean mapDirty;
	private static int mapIndex;
	protected static final int MAP_CELL_SIZE = 20;

	/**
	 * paintCount, keyHeld, moveX and moveY carry no access modifier, so they are visible only
	 * within this package.
	 */
	int paintCount;
	protected static int turnState;
	protected static final int TURN_1 = 1;
	protected static final int TURN_2 = 2;
	protected static final int TURN_3 = 3;
	protected static final int TURN_4 = 4;
	private static int turnCount;
	private static int turnTimer;
	int keyHeld;
	protected static int commandState;
	protected static final int COMMAND_1 = 1;
	protected static final int COMMAND_2 = 2;
	protected static final int COMMAND_3 = 3;
	protected static final int COMMAND_4 = 4;
	protected static final int COMMAND_5 = 5;
	protected static final int COMMAND_6 = 6;
	protected static final int COMMAND_7 = 7;
	protected static final int COMMAND_8 = 8;
	private static Image[] commandIcons;

	protected static final int SPRITE_1 = 1;
	protected static final int SPRITE_2 = 2;
	protected static final int SPRITE_3 = 3;
	protected static final int SPRITE_4 = 4;
	protected static final int SPRITE_7 = 7;
	protected static final int SPRITE_8 = 8;
	protected static final int SPRITE_11 = 11;
	protected static final int SPRITE_12 = 12;
	protected static final int SPRITE_14 = 14;
	protected static final int SPRITE_15 = 15;
	protected static final int SPRITE_17 = 17;

	private static boolean commandVisible;
	private static int commandTimer;
	protected static int focusX;
	protected static int focusY;
	public int savedView;
	public int targetIndex;
	int moveX;
	int moveY;
	public int moveCount;
	/**
	 * Three separate arrays; nothing in the language keeps their lengths equal.
	 */
	public int[] arrowOffsetX;
	public int[] arrowOffsetY;
	public int[] frameDelays;
	public boolean moving;
	/**
	 * The three sizes are multiples: MOVE_BUFFER_SIZE 72 = 4 × MOVE_GRID 18, and MOVE_GRID 18 = 3
	 * × MOVE_RANGE 6.
	 */
	protected static final int MOVE_BUFFER_SIZE = 72;
	protected static final int MOVE_GRID = 18;
	protected static final int MOVE_RANGE = 6;
	private static int pathStart;
	private static int pathEnd;
	private static int pathLength;
	private static int pathX;
	private static int pathY;
	private static int pathStep;
	private static boolean pathFound;
	/**
	 * Bytes, so each holds -128 to 127.
	 */
	private static byte pathDirection;
	private static byte pathTurn;
	/**
	 * confirmChoice is per instance while confirmState is static, so two canvases share
	 * confirmState but keep their own choice.
	 */
	private int confirmChoice;
	protected static int confirmState;
	protected static final int CONFIRM_1 = 1;
	protected static final int CONFIRM_2 = 2;
	protected static final int CONFIRM_3 = 3;
	protected static final int CONFIRM_4 = 4;
	private static int cornerVariant;
	private static int stateTimer;
	private int menuCursor;
	/**
	 * With MENU_ROW_HEIGHT of 19, five rows take 95 pixels; a MENU_WIDTH of 90 leaves 150 of
	 * screenWidth's 240.
	 */
	protected static final int MENU_WIDTH = 90;
	protected static final int MENU_ROW_HEIGHT = 19;
	protected static int scrollState;
	protected static final int SCROLL_1 = 1;

	protected static int connectState;
	protected static final int CONNECT_1 = 1;
	protected static final int CONNECT_2 = 2;
	/**
	 * configBytes is a protected static byte array and configLength a separate private int, so its
	 * value need not match configBytes.length.
	 */
	protected static byte[] configBytes;
	private static int configLength;
	protected static final int NAME_LENGTH = 20;
	protected static final int PACKET_SIZE = 126;
	/**
	 * Endpoint constants. Compile-time static final strings and ints are inlined into any class
	 * that reads them, so a change needs those classes rebuilt too.
	 */
	protected static final String SERVER_HOST = "game-server.example";
	protected static final int SERVER_PORT = 13901;
	protected static int networkState;
	protected static final int NETWORK_1 = 1;
	protected static final int NETWORK_2 = 2;
	protected static final int NETWORK_3 = 3;
	/**
	 * Starts at 0, below the lowest named packet value of 30.
	 */
	protected static int packetType;
	protected static final int PACKET_30 = 30;
	protected static final int PACKET_31 = 31;
	protected static final int PACKET_33 = 33;
	protected static final int PACKET_34 = 34;
	protected static final int PACKET_35 = 35;
	protected static final int PACKET_36 = 36;
	protected static final int PACKET_37 = 37;
	protected static final int PACKET_38 = 38;
	protected static final int PACKET_39 = 39;
	protected static final int PACKET_40 = 40;
	protected static final int PACKET_41 = 41;
	protected static final int PACKET_42 = 42;
	protected static final int PACKET_43 = 43;
	protected static final int PACKET_46 = 46;
	protected static int rankingState;
	protected static final int RANKING_1 = 1;
	protected static final int RANKING_2 = 2;
	protected static final int RANKING_3 = 3;
	protected static final int RANKING_4 = 4;
	protected static final int RANKING_5 = 5;
	protected static final int RANKING_6 = 6;
	/**
	 * These share their values with PACKET_34, PACKET_35, PACKET_38 and PACKET_41, so an int
	 * compared with one family also matches the same-numbered constant of the other.
	 */
	protected static final int RESPONSE_34 = 34;
	protected static final int RESPONSE_35 = 35;
	protected static final int RESPONSE_38 = 38;
	protected static final int RESPONSE_41 = 41;
	private static int requestId;
	private static int responseCode;

	/**
	 * DataInputStream and DataOutputStream read and write multi-byte values in big-endian order;
	 * connected is a separate flag that the stream objects do not update.
	 */
	private static StreamConnection connection;
	private static DataInputStream input;
	private static DataOutputStream output;
	private static boolean connected;
	private static int recordAction;
	private static byte[] recordData;

	private static String userName;
	private static String errorMessage;
	private static boolean responseReady;
	/**
	 * scoreHigh and scoreLow are two separate ints, both starting at 0 with the other ranking
	 * fields; rankLoaded starts false.
	 */
	private static int rankPosition;
	private static int rankTotal;
	private static int scoreHigh;
	private static int scoreLow;
	private static int rankPage;
	private static int rankCursor;
	private static boolean rankLoaded;
	private static int inputCursor;
	private static int inputLength;
	private static int inputChar;
	private static int inputTimer;
	protected static final int INPUT_BOX_X = 18;
	protected static final int INPUT_BOX_Y = 18;
	protected static final int INPUT_BOX_WIDTH = 20;
	protected static final int INPUT_BOX_HEIGHT = 20;
	/**
	 * Mutable private statics, separate from the INPUT_BOX constants above, which cannot change.
	 */
	private static int boxX;
	private static int boxY;
	private static int boxWidth;
	private static int boxHeight;
	/**
	 * Protected static byte grids, apart from the private mapLayers group, so subclasses can reach
	 * these directly.
	 */
	protected static byte[][] mapData;
	protected static byte[][] mapFlags;
	private static int minX;
	private static int minY;
	private static int maxX;
	private static int maxY;
	private static int startX;
	private static int startY;
	private static int endX;
	private static int endY;
	private static int deltaX;
	private static int deltaY;
	private static int stepX;
	private static int stepY;
	private static boolean clipped;
	/**
	 * Graphics can only be obtained from a mutable Image, such as one made by
	 * Image.createImage(width, height); Image.getGraphics() throws IllegalStateException on an
	 * immutable one.
	 */
	protected Image offscreen;
	protected Graphics offscreenGraphics;

	/**
	 * Starts at 0, which in 0xRRGGBB is black.
	 */
	public int backgroundColor;
	protected static final int BORDER_WIDTH = 4;
	protected static final int BORDER_HEIGHT = 4;
	private static boolean borderVisible;
	protected static final int SCROLL_STEP = 10;
	protected static int shopState;
	protected static final int SHOP_1 = 1;
	protected static final int SHOP_2 = 2;
	protected static final int SHOP_3 = 3;
	protected static final int SHOP_4 = 4;
	protected static final int SHOP_5 = 5;
	protected static int eventState;
	protected static final int EVENT_1 = 1;
	protected static int storyState;
	protected static final int STORY_1 = 1;
	protected static int endingState;
	protected static final int ENDING_1 = 1;
	/**
	 * shopItems is a protected static int grid whose rows may differ in length; shopCursor and
	 * shopTop are private ints starting at 0.
	 */
	private static int shopCursor;
	private static int shopTop;
	protected static int[][] shopItems;
	private static int equipCursor;
	private static int equipTop;
	/**
	 * EQUIP_ROWS rows of EQUIP_ROW_HEIGHT take 5 × 18 = 90 pixels; EQUIP_SLOTS is also 5.
	 */
	protected static final int EQUIP_SLOTS = 5;
	protected static final int EQUIP_ROW_HEIGHT = 18;
	protected static final int EQUIP_ROWS = 5;
	protected static int tradeState;
	protected static final int TRADE_1 = 1;
	protected static final int TRADE_2 = 2;
	protected static final int TRADE_3 = 3;
	protected static int scenarioState;
	protected static final int SCENARIO_1 = 1;
	protected static final int SCENARIO_2 = 2;
	protected static final int SCENARIO_3 = 3;
	protected static final int SCENARIO_4 = 4;
	protected static final int SCENARIO_5 = 5;
	protected static final int SCENARIO_6 = 6;
	protected static final int SCENARIO_7 = 7;
	protected static final int SCENARIO_8 = 8;
	protected static final int SCENARIO_9 = 9;
	protected static final int SCENARIO_10 = 10;
	protected static final int SCENARIO_11 = 11;
	protected static final int SCENARIO_12 = 12;
	protected static final int SCENARIO_13 = 13;
	protected static final int SCENARIO_14 = 14;
	protected static final int SCENARIO_15 = 15;
	protected static final int SCENARIO_16 = 16;
	protected static final int SCENARIO_17 = 17;
	protected static final int SCENARIO_18 = 18;
	protected static final int SCENARIO_19 = 19;
	protected static final int SCENARIO_20 = 20;
	protected static final int SCENARIO_21 = 21;
	protected static final int SCENARIO_22 = 22;
	protected static final int SCENARIO_23 = 23;
	protected static int effectState;
	protected static final int EFFECT_1 = 1;
	protected static final int EFFECT_2 = 2;
	protected static final int EFFECT_3 = 3;
	protected static final int EFFECT_4 = 4;
	protected static final int EFFECT_5 = 5;
	protected static final int EFFECT_6 = 6;
	protected static final int EFFECT_7 = 7;
	protected static final int EFFECT_8 = 8;
	protected static final int EFFECT_9 = 9;
	protected static final int EFFECT_10 = 10;
	protected static final int EFFECT_11 = 11;
	protected static final int EFFECT_12 = 12;
	/**
	 * If each of the EFFECT_FRAMES frames is held for EFFECT_DELAY ticks, one effect runs 6 × 3 =
	 * 18 ticks.
	 */
	protected static final int EFFECT_FRAMES = 6;
	protected static final int EFFECT_DELAY = 3;
	protected static int weatherState;
	protected static final int WEATHER_1 = 1;
	protected static final int WEATHER_2 = 2;
	protected static final int WEATHER_3 = 3;
	/**
	 * Both are 28, so either name yields the same value.
	 */
	protected static final int GENERAL_MAX = 28;
	protected static final int GENERAL_LIMIT = 28;

	/**
	 * generalData and unitTypeData are int grids and unitCounts an int array, all null until
	 * allocated.
	 */
	private static int generalIndex;
	private static int generalPage;
	private static int generalTotal;
	private static int[][] generalData;
	private static int[][] unitTypeData;
	private static int[] unitCounts;
	private static int selectedGeneral;
	private static int selectedUnitType;
	private static int id;
	private static int selectedCity;

	/**
	 * eventIds is a blank static final set in the static initializer, while eventFlags and
	 * eventResults are ordinary static byte arrays that can be replaced.
	 */
	protected static final byte[] eventIds;
	protected static byte[] eventFlags;
	protected static byte[] eventResults;
	private static int eventIndex;
	private static int eventStep;
	private static int eventTimer;
	private static int eventX;
	private static int eventY;

	/**
	 * EVENT_WAIT of 10 is twice EVENT_SPEED of 5.
	 */
	protected static final int EVENT_SPEED = 5;
	protected static final int EVENT_WAIT = 10;

	protected static int[][] areaData;
	protected static int areaState;
	protected static final int AREA_1 = 1;
	protected static final int AREA_2 = 2;
	protected static final int AREA_3 = 3;
	protected static final int AREA_4 = 4;
	protected static final int AREA_5 = 5;
	private static int areaX;
	private static int areaY;
	private static int areaWidth;
	private static int areaHeight;
	private static int areaCursor;
	private static int areaTop;
	private static int areaCount;
	/**
	 * AREA_ROWS rows at listRowHeight of 20 would take 11 × 20 = 220 pixels, within screenHeight's
	 * 320.
	 */
	protected static final int AREA_ROWS = 11;
	protected static int[][] cityData;
	private static boolean cityChanged;
	private static int cityCursor;
	private static int cityCount;
	private static boolean cityLoaded;
	protected static int[][] armyData;
	private static int armyCursor;
	private static int armyCount;
	protected static int armyState;
	protected static final int ARMY_1 = 1;
	protected static final int ARMY_6 = 6;

	private static int battleX;
	private static int battleY;
	private static int battleTimer;
	private static int battleFrame;
	/**
	 * Private blank static finals; as with layoutTable, final fixes only the reference.
	 */
	private static final byte[][] battleLayouts;
	private static final byte[] battleOffsets;
	private static int[] damageValues;
	private static int attackerIndex;
	private static int defenderIndex;
	private static int attackPower;
	private static int defensePower;
	private static int damage;
	private static int criticalChance;
	private static int attackerX;
	private static int attackerY;
	private static int defenderX;
	private static int defenderY;
	private static int attackFrame;
	private static int hitFrame;
	private static int effectFrame;
	private static int resultFrame;
	private static boolean battleOver;
	protected static int resultState;
	protected static final int RESULT_1 = 1;
	protected static final int RESULT_2 = 2;
	protected static final int RESULT_3 = 3;
	protected static final int RESULT_4 = 4;
	/**
	 * Protected blank static final byte grid, set once in the static initializer.
	 */
	protected static final byte[][] patternData;

	static {
		// Java requires each blank static final to be assigned exactly once before class
		// initialization ends; here each of the eight gets null, and since none can be reassigned,
		// each keeps null for as long as the class is loaded.
		defaultSettings = null;
		font = null;
		layoutTable = null;
		optionValues = null;
		eventIds = null;
		battleLayouts = null;
		battleOffsets = null;
		patternData = null;
	}

	/**
	 * The only constructor, so every instance passes through these two steps.
	 */
	public MainCanvas() {
		// GameCanvas(false) leaves key events unsuppressed, so keyPressed, keyReleased and
		// keyRepeated still receive raw key codes, which can be compared with the constants above,
		// alongside getKeyStates() polling.
		super(false);
		lineWidth = 0;
	}

	/**
	 * Runnable entry point; its body is empty, so a Thread started on this canvas ends as soon as
	 * run returns.
	 */
	public void run() {
	}
}
