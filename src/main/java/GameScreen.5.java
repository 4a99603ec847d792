import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable{
	public boolean canContinue = false;
	public int itemIndex = 0;
    public static final int KEY_SOFT_LEFT = -6;
    public boolean busy;
    public Image splashImage;
    public Image introImage;
    public int bigImageCount;
    public Image[] battleImages;
    public int menuBgCount;
    public Image[] menuBgImages;
    public int buttonCount;
    public Image[] buttons;
    public Image[] arrowImages2;
    public int spriteCount;
    public Image[] panelImages2;
    public int cursorShift;
    public Image[] tileImages;
    public Image[] commandImages;
    public Image[] cmdImages;
    public String[] creditLines;
    public int animCount;
    public Image[] animations;
    public int cachedCount;
    public Image[] cachedImages;
    public int currentScene;
    private int loopMode;
    private int playMode;
    private int dialogMusic;
    private int messageMusic;
    private int promptMusic;
    private int phaseMusic;
    private int commanderMusic;
    public Image[] loadingImages;
    public int soundMode;
    public int introStep;
    public boolean endCommander;
    public Image[] portraitImages;
    public boolean infoVisible;
    private static int lineHeight;
    protected static final int defaultPad = 16;
    private static int state;
    private static int subState;
    private static InputStream resourceStream;
    private static Random random;
    protected static final int OFFSET_SMALL = 21;
    protected static final int OFFSET_MEDIUM = 43;
    protected static final int CODE_A = 'A'; // 'A'
    protected static final int MAX_LEVEL = 16 * 4 + 13;
    protected static final int MAX_ROW = 16 * 5 + 4;
    protected static final int STATE_ASK = 16 * 5 + 6;
    protected static final int MODE_PAUSE = 16 * 5 + 8; // Pause
    protected static final int CODE_B = 'Y'; // 'Y'
    protected static final int STATE_BATTLE = 16 * 5 + 11;
    protected static final int STATE_OPTIONS_PANEL = 16 * 8 + 1;
    protected static final int STATE_CONFIRM_PANEL = 16 * 8 + 15;
    protected static final int MODE_END = 16 * 10 + 6; // Quit
    private static long frameTimeMs;
    private static long currentTick;
    protected static final int ROW_OFFSET = 24;
    private static int keyCode;
    private static int counter;
    int keyHeld;
    private static Image[] imageCache;
    protected static final int ACTION_MOVE = 2;
    private static int menuAction;
    protected static int frameRate;
    public int savedView;
    private static int boardY;
    private static int rowHeight;
    private static int boardHeight;
    private static int lastMode;
    private static int selectPhase;
    protected static byte[] options;
    private static int sceneX;
    private static int lineCount; // total line
    private static int headIndex;
    private static int bodyIndex;
    private static int animTick;
    private static boolean needsRedraw;
    protected static final int MAX_PARTY = 5; // 5 parties
    protected static final int INDEX_SECOND = 3; // slot
    private static int[][] unitData;
    protected static final int ITEM_THREE = 3; // 3
    private static int goldAmount;
    private static int enemyScore;
    protected static final int padMedium = 1 * 3;
    private static int colorStep;
    private static int randomStep;
    private static int brightness;
    private static int difficulty2;
    protected static int tickCount;
    private static byte[] readBuffer;
    private static int[] listPoint;
    private static byte[][] listData;
    private static int listStart;
    private static int listEnd; // end line
    private static int paletteSelect;
    public static boolean isDialog;
    public static boolean dialogOpen;
    public static int volumeLevel;
    /**
     * Each guarded method compares one of these values with the same index of Guard.codes and
     * returns at once, doing nothing, when they differ.
     */
    public static int guardCode0 = 63281;
    public static int guardCode1 = 39817;
    public static int guardCode2 = 11507;
    public static int guardCode3 = 47260;
    public static int guardCode4 = 51374;
    public static int guardCode5 = 20631;
    public static int guardCode6 = 17082;
    public static int guardCode7 = 14423;

    /**
     * Maps a touch to a key code using fixed 240x320 screen coordinates. Returns 0 when nothing is
     * hit. Every value returned is above -100, so pointerPressed forwards all of them, including
     * 0. All bounds are strict, so a touch on an edge pixel misses.
     */
    protected int mapPointerToKey(int pointerX, int pointerY) {
        if (guardCode3 != Guard.codes[3]) {
            return 0;
        }
        switch (state) {
            case 2:
                setState(3);
                break;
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
                    return '1';
                }
                if (pointerX > 25 && pointerX < 145 && pointerY > 160 - (lineHeight + 2) + 20 && pointerY < 160 - (lineHeight + 2) + 40)
                {
                    return '2';
                }
                break;
            default:
                break;
        }
        // The first switch only catches taps on content areas. This second switch checks the
        // command buttons along the bottom edge.
        switch (state) {
            case 3:
                if (pointerX > 0 && pointerX < commandImages[1].getWidth()
                && pointerY > 320 - commandImages[2].getHeight() - 10
                && pointerY < 320) {
                    return -7;
                }
                if (pointerX > 240 - commandImages[2].getWidth() - 10
                && pointerX < 240 && pointerY > 320 - commandImages[2].getHeight() - 10 && pointerY < 320) {
                    return KEY_SOFT_LEFT;
                }
                break;
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 18:
                if (pointerX > 0 && pointerX < 240 - commandImages[1].getWidth()
                && pointerY > 320 - commandImages[1].getHeight() - 10
                && pointerY < 320) {
                    return -7;
                }
                break;
            case 6:
                switch (selectPhase) {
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
                    if (itemIndex < 3 && pointerX > 146 && pointerX < 146 + arrowImages2[3].getWidth() + 10
                        && pointerY > boardY + boardHeight - 37
                        && pointerY < boardY + boardHeight - 37 + arrowImages2[3].getHeight() + 10) {
                        return '6';
                    }
                    if (itemIndex > 0 && pointerX > 65 && pointerX < 65 + arrowImages2[3].getWidth() + 10
                        && pointerY > boardY + boardHeight - 37
                        && pointerY < boardY + boardHeight - 37 + arrowImages2[3].getHeight() + 10) {
                        return '4';
                    }
                    break;
                    default:
                    break;
                }
                if (pointerX > 0 && pointerX < commandImages[1].getWidth()
                && pointerY > 320 - commandImages[1].getHeight() - 10
                && pointerY < 320) {
                    return -7;
                }
                if (pointerX > 240 - commandImages[2].getWidth() - 10
                && pointerX < 240 && pointerY > 320 - commandImages[2].getHeight() - 10 && pointerY < 320) {
                    return KEY_SOFT_LEFT;
                }
                break;
        case 12:
            if ((isDialog) && (dialogOpen)) {
                switch (volumeLevel) {
                    case 1:
                    // (320 - lineHeight * 9) >> 1 centres a nine-line panel. With lineHeight 14
                    // the OK button band starts below y 97 + 1 + 151 = 249.
                    if (pointerX > 106 && pointerX < 106 + cmdImages[2].getWidth()
                    && pointerY > ((320 - lineHeight * 9) >> 1) + 1 + 151
                    && pointerY < ((320 - lineHeight * 9) >> 1) + 1 + 151 + cmdImages[2].getHeight())
                    {
                            // OK
                            dialogOpen = false;
                        }
                        break;
                    case 2:
                        if (pointerX > 0 && pointerX < 240 - commandImages[1].getWidth()
                        && pointerY > 320 - commandImages[1].getHeight() - 10
                        && pointerY < 320) {
                            dialogOpen = false;
                        }
                        break;
                    case 3:
                        if (pointerX > 0 && pointerX < 240 - commandImages[1].getWidth()
                        && pointerY > 320 - commandImages[1].getHeight() - 10
                        && pointerY < 320) {
                            dialogOpen = false;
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
                    if (pointerX > 240 - arrowImages2[2].getWidth() - 10
                    && pointerX < 240 - arrowImages2[2].getWidth() + arrowImages2[2].getWidth()
                    && pointerY > 160 - arrowImages2[2].getHeight() - 10
                    && pointerY < 160 - arrowImages2[2].getHeight() + 30) {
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
                        playMidi(phaseMusic, loopMode);
                    }
                    return 0;
                default:
                    return 0;
            }
            case 13:
            if (pointerX > 0 && pointerX < commandImages[1].getWidth()
            && pointerY > 320 - commandImages[1].getHeight() - 10
            && pointerY < 320) {
                return -7;
            }
            if (pointerX > 240 - commandImages[3].getWidth() - 10
            && pointerX < 240 && pointerY > 320 - commandImages[3].getHeight() - 10 && pointerY < 320)
            {
                return KEY_SOFT_LEFT;
            }
            break;
            case 14:
            case 15:
            if (pointerX > 0 && pointerX < cmdImages[1].getWidth()
            && pointerY > 320 - cmdImages[1].getHeight() - 10
            && pointerY < 320) {
                return -7;
            }
            if (pointerX > 240 - cmdImages[1].getWidth() - 10
            && pointerX < 240 && pointerY > 320 - cmdImages[1].getHeight() - 10 && pointerY < 320) {
                return KEY_SOFT_LEFT;
            }
            break;
            case 16:
            case 17:
            // Only x is tested here, so a tap at any height in the right-hand strip counts.
            if (pointerX > 240 - cmdImages[1].getWidth() - 10
            && pointerX < 240) {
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
        if (guardCode5 != Guard.codes[5]) {
            return;
        }
        int key;
        // The loop reads keyHeld from the pointer path too, so touches behave like key presses.
        if ((key = mapPointerToKey(pointerX, pointerY)) > -100) {
            keyPressed(key);
        }
    }
    
    protected void keyPressed(int code) {
        if (guardCode5 != Guard.codes[5]) {
            return;
        }
        // counter is reset to 0 before dispatch, so the counter < 3 gate in handleKey always
        // passes for a real key press.
        keyCode = code;
        counter = 0;
        handleKey(keyCode);
    }

    protected void keyReleased(int code) {
        if (guardCode4 != Guard.codes[4]) {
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
        if (guardCode6 != Guard.codes[6]) {
            return;
        }
        if (counter < 3) {
            // Raising counter to 3 blocks further dispatch until something resets it to 0.
            counter = 3;
            switch (state) {
                case 2:
                handleSplashKey(code);
                break;
                case 3:
                handleMainMenuKey(code);
                break;
                case 4:
                handleYesNoKey(code);
                break;
                case 5:
                handleChoiceKey(code);
                break;
                case 6:
                handleItemSelectKey(code);
                break;
                case 7:
                handleInfoKey(code);
                break;
                case 8:
                handleTextKey(code);
                break;
                case 9:
                break;
                case 12:
                handleGameKey(code);
                break;
                case 13:
                handleDialogKey(code);
                break;
                case 14:
                handleMessageKey(code);
                break;
                case 15:
                handlePromptKey(code);
                break;
                case 16:
                {
                    // Only -5, KEY_NUM5 and the left soft key advance the credits. Other keys are
                    // ignored.
                    if (code != -5 && code != KEY_NUM5 && code != KEY_SOFT_LEFT) {
                        return;
                    }
                    int length = creditLines.length;
                    // Each press scrolls one line of lineHeight + 2 pixels. Once every credit line
                    // has passed, animTick moves on instead. With lineHeight 14 and 10 lines that
                    // happens at sceneX -160.
                    if (sceneX <= -length * (lineHeight + 2)) {
                        animTick += 3;
                    } else {
                        sceneX -= lineHeight + 2;
                        // Lines now on screen or above it. With lineHeight 14 and sceneX -16 this
                        // is 336 / 16 = 21.
                        lineCount = (320 - sceneX) / (lineHeight + 2);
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
                switch (paletteSelect) {
                    case 0:
                    if (listData[0][0] < 0) {
                        initGameState();
                    } else {
                        paletteSelect = 1;
                    }
                    // listPoint must have at least 4 entries.
                    for (int i = 0; i < 4; i++) {
                        listPoint[i] = 0;
                    }
                    goldAmount = 1;
                    setInBattle(true);
                    break;
                    case 1:
                    // An empty list (listEnd 0) skips paging and goes straight to initGameState.
                    if (listEnd > 0) {
                        listStart = 0;
                        paletteSelect = 2;
                    } else {
                        initGameState();
                    }
                    break;
                    case 2:
                    // Pages show two entries each. With listEnd 5, listStart goes 0, 2, 4, and the
                    // press at 4 finishes because 6 >= 5.
                    if (listStart + 2 >= listEnd) {
                        if (canContinue) {
                            setState(18);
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
                handleDetailKey(code);
                break;
                default:
                break;
            }
        }
    }
    
    private final void fillBackground(Graphics g, int color) {
        if (guardCode0 != Guard.codes[0]) {
            return;
        }
        // The clip is reset first, so a clip left by earlier drawing cannot limit the fill.
        g.setClip(0, 0, 240, 320);
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
    }

    private static final void drawImageClipped(Graphics g, int clipX, int clipY, Image img, int srcX, int srcY, int w, int h) {
        if (guardCode6 != Guard.codes[6]) {
            return;
        }
        // Draws the w x h region at (srcX, srcY) of img to (clipX, clipY). With srcX 36 and clipX
        // 10 the image is placed at x -26, so column 36 lands at x 10. The full-screen clip is
        // restored afterwards.
        g.setClip(clipX, clipY, w, h);
        g.drawImage(img, clipX - srcX, clipY - srcY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 240, 320);
    }

    private static int randomBelow(int i2) {
        if (guardCode3 != Guard.codes[3]) {
            return 0;
        }
        // i2 must not be 0, or % throws ArithmeticException.
        return Math.abs(random.nextInt()) % i2;
    }

    private void loadMapImages() {
        if (guardCode1 != Guard.codes[1]) {
            return;
        }
        // mirrorImage returns null, so these lines drop the cached images. drawLabel only decodes
        // a .dat image when it is passed null, so clearing first forces a fresh load.
        imageCache[1] = mirrorImage(imageCache[1]);
        imageCache[4] = mirrorImage(imageCache[4]);
        loadUnitImages(1);
        imageCache[4] = drawLabel("map", difficulty2, 2, ".dat", 0, imageCache[4]);
        // Map width divided by 18. A 360-pixel image gives 20.
        enemyScore = imageCache[4].getWidth() / 18;
        // brightness holds the last loaded difficulty2. Slot 6 is dropped only when that changes.
        if (brightness != difficulty2) {
            imageCache[6] = mirrorImage(imageCache[6]);
            brightness = difficulty2;
        }
    }

    private final void loadPortraits(int head, int body) {
        if (guardCode1 != Guard.codes[1]) {
            return;
        }
        // Portraits reload only when the index changes. A failed load is swallowed and leaves the
        // slot null. The index is still recorded, so the same index is not tried again.
        if (headIndex != head) {
            imageCache[2] = mirrorImage(imageCache[2]);
            portraitImages[0] = null;
            try {
                portraitImages[0] = loadImage("c" + head, 0, 1, null);
            } catch (Exception e) {}
        }
        if (bodyIndex != body) {
            // 45 and 46 reuse the images of 41 and 44
            if (body == 45) {
                body = 41;
            } else if (body == 46) {
                body = 44;
            }
            imageCache[3] = mirrorImage(imageCache[3]);
            portraitImages[1] = null;
            try {
                portraitImages[1] = loadImage("c" + body, 0, 1, null);
            } catch (Exception e) {}
        }
        headIndex = head;
        // bodyIndex stores the remapped number, so 45 is stored as 41 and 46 as 44.
        bodyIndex = body;
    }

    private final void loadUnitImages(int which) {
        if (guardCode2 != Guard.codes[2]) {
            return;
        }
        // Slot 0 is loaded once and kept. Slot 1 is reloaded on every call, for unitData[0][1].
        if (which == 0) {
            if (imageCache[0] == null) {
                imageCache[0] = drawLabel("u", 0, 6, ".dat", 0, imageCache[0]);
                return;
            }
        } else {
            imageCache[1] = drawLabel("u", unitData[0][1], 6, ".dat", 0, imageCache[1]);
        }
    }

    private final Image drawLabel(String name, int index, int numbered, String ext, int reserved, Image image) {
        if (guardCode6 != Guard.codes[6]) {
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
                in.read(header);
                int size;
                byte[] data = new byte[size = Integer.parseInt(new String(header))];
                in.read(data, 0, size);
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
            resourceStream.read(readBuffer, 0, available);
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
    private static final Image mirrorImage(Image image) {
        if (guardCode6 != Guard.codes[6]) {
            return null;
        }
        return null;
    }

    /**
     * Setting.
     */
    private final void applySetting(int setting) {
        if (guardCode5 != Guard.codes[5]) {
            return;
        }
        // 0 and 100 leave menuAction unchanged.
        if (setting != 0 && setting != 100) {
            setMenuAction(setting);
        }
    }

    private final void setMenuAction(int action) {
        if (guardCode5 != Guard.codes[5]) {
            return;
        }
        // menuAction only changes while options[1] is not 1.
        if (options[1] != 1) {
            menuAction = action;
            switch (action) {
                default:
                    break;
            }
        }
    }

    private void drawToggle(Graphics g) {
        if (guardCode4 != Guard.codes[4]) {
            return;
        }
        // Each step is 20 pixels to the right. With introStep 3 the icon is at x 80, the value (3
        // + 1) * 10 = 40 is drawn at x 93, and loadingImages[2] at x 103.
        if (soundMode == 0) {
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
        if (guardCode7 != Guard.codes[7]) {
            return;
        }
        fillBackground(g, 0xFFFFFF);
        // Centres introImage on the 240x320 screen at (120, 160).
        g.drawImage(introImage, 120 - introImage.getWidth() / 2,
            160 - introImage.getHeight() / 2, Graphics.TOP |
            Graphics.LEFT);
        drawToggle(g);
    }

    private void unloadImages(int type) {
        if (guardCode2 != Guard.codes[2]) {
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
                        battleImages[i] = null;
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
                    for (int i = 0; i < spriteCount; i++) {
                        panelImages2[i] = null;
                    }
                    break;
                case 5:
                    for (int i = 0; i < cursorShift; i++) {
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
        if (guardCode5 != Guard.codes[5]) {
            return;
        }
        // Music stops while hidden. An open dialog's volumeLevel is kept in savedView so
        // showNotify can restore it.
        stopMidi();
        if(dialogOpen){
           savedView = volumeLevel; 
       }
    }

    public void showNotify() {
        if (guardCode0 != Guard.codes[0]) {
            return;
        }
        if (state == 12) {
            // Sub-states 6 and 8 keep their screen. Other sub-states rebuild the menu unless
            // endCommander is set.
            switch (subState) {
                case 6:
                case 8:
                break;
                default:
                if (!endCommander) {
                    initMenuScreen();
                }
                break;
            }
            if(dialogOpen){
             volumeLevel = savedView;
         }
         if (endCommander) {
            playMidi(commanderMusic, playMode);
        }
    }
    // Each of these states restarts its own music when the screen is shown again.
    if (state == 14) {
        playMidi(messageMusic, loopMode);
    }
    if (state == 13) {
        playMidi(dialogMusic, playMode);
    }
    if (state == 15) {
        playMidi(promptMusic, loopMode);
    }
    // Repaints the whole 240x320 screen after showing.
    repaint(0, 0, 240, 320);
}
}
