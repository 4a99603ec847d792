import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
    public byte firstScenario = 1;
    public int pageIndex = 0;
    public int itemIndex = 0;
    /**
     * Same value as the literal -6 that the key handlers compare against. Changing this constant
     * alone changes no handler.
     */
    public static final int KEY_SOFT_LEFT2 = -6;
    /**
     * Despite the name, -7 is used as a key code in the handlers below, not as a state.
     */
    public static final int CANCEL_STATE = -7;
    public Image splashImage;
    public Image[] arrowImages2;
    public Image[] panelImages2;
    private static int lineHeight;
    public static int scrollOffset;
    protected static final int stateMenu = 21;
    protected static final int STATE_BATTLE = 43;
    protected static final int MAX_LEVEL = 77;
    protected static final int MAX_ROW = 84;
    protected static final int MAX_MONSTER = 86;
    protected static final int MAX_FRAME = 87;
    protected static final int MAX_SCENE = 88;
    protected static final int MAX_EP = 89;
    protected static final int CODE_LIMIT = 91;
    protected static final int STATE_DIALOG_CONFIRM = 129;
    protected static final int STATE_DIALOG_SETTINGS = 143;
    protected static String[] labels;
    /**
     * Delay derived from configBytes[0] as 60 + level * 20, so speed levels 0, 1 and 2 give 60, 80
     * and 100.
     */
    private static int speedDelay;
    protected static int mapCursor;
    private static Image[] imageCache;
    protected static final int ACTION_MOVE = 2;
    protected static final int LAYOUT_MARGIN = 17;
    private static int boardY;
    private static int boardHeight;
    private static int lastMode;
    private static boolean battleFlag;
    private static byte difficulty;
    private int confirmChoice;
    private static int cornerVariant;
    private static int stateTimer;
    private int menuCursor;
    /**
     * Index 0 holds the speed level 0..2, and indexes 1 and 2 hold 0/1 toggles. scrollX indexes it
     * directly, so it needs at least three entries.
     */
    protected static byte[] configBytes;
    /**
     * The selected settings row, kept in 0..2 by wrap-around.
     */
    private static int scrollX;
    private static int dialogState;
    private static String serverUrl;
    private static String playerName;
    private static int sceneX;
    private static int lineCount;
    private static int animTick;
    private static boolean needsRedraw;
    private static int counter;
    private static int goldAmount;
    private static int dialogIndex;
    private static int level2;
    protected static int STATE_MENU2;
    private static byte chapter2;
    private static int[] headerOffsets;
    private static byte[] bufferA;
    private static byte[][] chunkData;
    private static String[] briefings;
    private static int actionIndex2;
    private static boolean failed;
    public static boolean soundOn;
    public static boolean dialogOpen;
    // Compared against Checksums.keys at the start of each handler; on a mismatch the handler does nothing.
    public static int guardKey0 = 63281;
    public static int guardKey1 = 39817;
    public static int guardKey2 = 11507;
    public static int guardKey4 = 51374;

    /**
     * Draws two choice lines and puts the arrow beside the one confirmChoice selects. With
     * lineHeight 14 the first line sits at y 144 and its arrow at 149. Any nonzero confirmChoice
     * puts the arrow at the fixed y 180.
     */
    private final void drawTitlePanel(Graphics g) {
        if (guardKey1 != Checksums.keys[1]) {
            return;
        }
        drawMenuFrame(g);
        g.setColor(16777215);
        g.drawString(serverUrl, 25, 160 - (lineHeight + 2), 20);
        g.drawString(playerName, 25, 175, 20);
        if (confirmChoice == 0) {
            g.drawImage(arrowImages2[1], 20, 160 - (lineHeight + 2) + 5, 20);
        } else {
            g.drawImage(arrowImages2[1], 20, 180, 20);
        }
    }

    /**
     * cornerVariant picks the help screen: 0 is the three-entry menu, 1 and 2 are text pages, and
     * 3 is the last entry. The first switch handles keys for each screen, and the second handles
     * -7 on every screen.
     */
    private final void handleMenuKey(int keyCode) {
        if (guardKey1 != Checksums.keys[1]) {
            return;
        }
        switch (cornerVariant) {
            case 0:
                switch (keyCode) {
                    // Both fire keys open the entry under menuCursor, so cursor 2 opens screen 3.
                    // stateTimer restarts on every screen change.
                    case -6: // '\372'
                    case -5: // '\373'
                        if (menuCursor == 0) {
                            stateTimer = 0;
                            cornerVariant = 1;
                        } else if (menuCursor == 1) {
                            stateTimer = 0;
                            cornerVariant = 2;
                        } else {
                            stateTimer = 0;
                            cornerVariant = 3;
                        }
                        break;

                    // The cursor wraps over 0..2 in both directions.
                    case -2: // '\376'
                        if (menuCursor < 2) menuCursor++;
                        else menuCursor = 0;
                        break;

                    case -1: // '\377'
                        if (menuCursor > 0) menuCursor--;
                        else menuCursor = 2;
                        break;

                    // '1' and '2' jump straight to screens 1 and 2 (49 - 48 = 1). No digit reaches
                    // screen 3.
                    case 49: // '1'
                    case 50: // '2'
                        stateTimer = 0;
                        cornerVariant = keyCode - 48;
                        break;
                }
                break;

            case 1: // '\001'
            case 2: // '\002'
                switch (keyCode) {
                    // These indexes clamp instead of wrapping. pageIndex stays in 0..1 and
                    // itemIndex in 0..3, matching the four pages paintHelpPage draws for screen 2.
                    case -4: // '\374'
                    case 54: // '6'
                        if (pageIndex < 1) pageIndex++;
                        if (itemIndex < 3) itemIndex++;
                        break;

                    case -3: // '\375'
                    case 52: // '4'
                        if (pageIndex > 0) pageIndex--;
                        if (itemIndex > 0) itemIndex--;
                        break;

                    default:
                        break;
                }
                break;
        }
        switch (keyCode) {
            // On the menu itself, -7 leaves help: it closes the dialog when soundOn is set,
            // otherwise it goes to state 3. On an inner screen it resets the page indexes and
            // returns to the menu, so reopening starts at the first page.
            case -7:
                if (cornerVariant == 0) {
                    if (soundOn) {
                        dialogOpen = false;
                    } else {
                        changeState(3);
                    }
                } else {
                    stateTimer = 0;
                    pageIndex = 0;
                    itemIndex = 0;
                    cornerVariant = 0;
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
        switch (cornerVariant) {
            case 0: // '\0'
                g.drawString("\u57FA\u672C\u64CD\u4F5C", 75, top + 0 * (lineHeight + 12) + 15, 20);
                g.drawString("\u6218\u6597\u8BF4\u660E", 75, top + 1 * (lineHeight + 12) + 15, 20);
                g.drawString("\u7248\u672C\u4ECB\u7ECD", 75, top + 2 * (lineHeight + 12) + 15, 20);
                if (menuCursor == 0) {
                    g.drawImage(arrowImages2[1], 75 - 10, top + 0 * (lineHeight + 12) + 20, 20);
                } else if (menuCursor == 1) {
                    g.drawImage(arrowImages2[1], 75 - 10, top + 1 * (lineHeight + 12) + 20 - 2, 20);
                } else {
                    g.drawImage(arrowImages2[1], 75 - 10, top + 2 * (lineHeight + 12) + 20 - 2, 20);
                }
                break;
            case 1: // '\001'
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
            case 2: // '\002'
                // Only itemIndex picks the page here; pageIndex is not read.
                switch (itemIndex) {
                    case 0: // '\0'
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
                    case 1: // '\001'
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
                    case 2: // '\002'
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
                    case 3: // '\003'
                        g.drawString("\u5F3A\u529B\u653B\u51FB\uFF0C\u7B56\u7565", left, top + 0 * lineGap + offset, 20);
                        g.drawString("\u6280\u53EF\u8FDB\u884C\u7B56\u7565\uFF0C", left, top + 1 * lineGap + offset, 20);
                        g.drawString("\u6B64\u5916\u8BE6\u7EC6\u7684\u6E38\u620F", left, top + 2 * lineGap + offset, 20);
                        g.drawString("\u65B9\u6CD5\u53EF\u901A\u8FC7\u6218\u6597", left, top + 3 * lineGap + offset, 20);
                        g.drawString("\u5728\u6E38\u620F\u4E2D\u719F\u6089\u3002", left, top + 4 * lineGap + offset, 20);
                        break;
                }
                // Arrows appear only toward pages that exist: right while itemIndex < 3, left
                // while itemIndex > 0.
                if (itemIndex < 3) g.drawImage(arrowImages2[3], 120 + 36, boardY + boardHeight - 27, 20);
                if (itemIndex > 0) g.drawImage(arrowImages2[2], 75, boardY + boardHeight - 27, 20);
                break;
            case 3: // '\003'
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
        System.out.println("g_nSettingIndex = " + scrollX);
        switch (keyCode) {
            case -7: // '\371'
            case 53: // '5'
                if (soundOn) {
                    dialogOpen = false;
                } else {
                    changeState(3);
                }
                // Runs on both exit paths.
                setInBattle(false);
                break;
            case -4: // '\374'
            case 54: // '6'
                if (scrollX == 0) {
                    // Right steps the speed down, with 0 wrapping to 2. Left steps it up, with 2
                    // wrapping to 0. speedDelay is recomputed at once, so the new speed applies
                    // without leaving the screen.
                    configBytes[0] = configBytes[0] <= 0 ? (byte) 2 : (byte) (configBytes[0] - 1);
                    speedDelay = 60 + configBytes[0] * 20;
                    System.out.println("g_bySettings[SETTING_SPEED] = " + configBytes[0]);
                } else {
                    configBytes[scrollX] = (byte) (1 - configBytes[scrollX]);
                }
                break;

            case -3: // '\375'
            case 52: // '4'
                if (scrollX == 0) {
                    configBytes[0] = configBytes[0] >= 2 ? (byte) 0 : (byte) (configBytes[0] + 1);
                    speedDelay = 60 + configBytes[0] * 20;
                } else {
                    configBytes[scrollX] = (byte) (1 - configBytes[scrollX]);
                }
                break;

            case -2: // '\376'
            case 56: // '8'
                if (scrollX < 2) scrollX++;
                else scrollX = 0;
                break;

            case -1: // '\377'
            case 50: // '2'
                if (scrollX > 0) scrollX--;
                else scrollX = 2;
                break;

            default:
                break;
        }
        // This runs after the toggle above, so it sees the new configBytes[1]. Any value other
        // than 1 calls setMenuAction: 17 when soundOn is set, otherwise 1.
        if (scrollX == 1) {
            switch (keyCode) {
                case -4: // '\374'
                case -3: // '\375'
                case 52: // '4'
                case 54: // '6'
                    if (configBytes[1] != 1) {
                        if (soundOn) {
                            setMenuAction(17);
                        } else {
                            setMenuAction(1);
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
            int color = scrollX == row ? 0xffdb55 : 2368512;
            g.setColor(color);
            g.fillRoundRect(x - 1, y - 1, 90 + 2, 29 + 2, 5, 5);
            g.setColor(4802901);
            g.fillRoundRect(x, y, 90, 29, 5, 5);
            g.setColor(0);
            g.fillRoundRect(x + 46, y + 2, 39 + 2, 23 + 2, 5, 5);
            g.drawImage(arrowImages2[0], x + 46 + 2, y + 6 + 3, 20);
            g.drawImage(arrowImages2[1], x + 46 + 2 + 32, y + 6 + 3, 20);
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
    private final void handleDialogKey(int keyCode) {
        if (guardKey1 != Checksums.keys[1]) {
            return;
        }
        switch (keyCode) {
            case -7:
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
    private final void paintDialog(Graphics g) {
        if (guardKey4 != Checksums.keys[4]) {
            return;
        }
        int top = 160 - (lineHeight + 2 << 1) - 3;
        drawMenuFrame(g);
        g.setColor(16777215);
        switch (dialogState) {
            case 0: // '\0'
                // Centers the splash image on (120, 160).
                g.drawImage(splashImage, 120 - splashImage.getWidth() / 2, 160 - splashImage.getHeight() / 2, 0);
                break;
            case 1: // '\001'
                // Draws labels 54..56 one line apart, then labels[26] a further 5 px down.
                int line = 0;
                while (line < 3) {
                    g.drawString(labels[54 + (line++)], 120, top, 17);
                    top += lineHeight + 2;
                }
                g.drawString(labels[26], 120, top + 5, 17);
                break;
            case 2: // '\002'
                g.drawString(labels[78], 120, 140, 17);
                break;
            case 3: // '\003'
                g.drawString(labels[79], 120, 140, 17);
                break;
            case 4: // '\004'
                g.drawString(labels[82], 120, 140, 17);
                break;
        }
    }


    /**
     * Clears the first 512 bytes of bufferA and the 8x5 block of chunkData, so both must be at
     * least that large. loadScenario runs before loadTexts reads headerOffsets[2..4].
     */
    private final void initGameState() {
        if (guardKey4 != Checksums.keys[4]) {
            return;
        }
        for (int i = 0; i < 512; ++i) {
            bufferA[i] = (byte) 0;
        }
        for (int i = 0; i < 8; ++i) {
            for (int j = 0; j < 5; ++j) {
                chunkData[i][j] = (byte) 0;
            }
        }
        imageCache[0] = mirrorImage(imageCache[0]);
        imageCache[1] = mirrorImage(imageCache[1]);
        loadIntroImages2();
        initUnits();
        initTileMap();
        dialogIndex = 0;
        loadScenario();
        loadTexts(briefings, 1, headerOffsets[3], headerOffsets[4], headerOffsets[2]);
        changeState(13);
        setMenuAction(11);
    }

    private final void handleConfirmKey(int keyCode) {
        if (guardKey1 != Checksums.keys[1]) {
            return;
        }
        // Only the two soft keys act: -6 advances and -7 returns to state 3. All other keys are
        // ignored.
        if (keyCode == -6) {
            advanceFromConfirm();
        } else if (keyCode == -7) {
            changeState(3);
        }
    }

    private final void paintMainMenu(Graphics g) {
        if (guardKey1 != Checksums.keys[1]) {
            return;
        }
        fillBackground(g, 0);
        g.drawImage(panelImages2[0], 33, 93, 20);
        // The panel is centered: (240 - 126) / 2 = 57. briefings must hold at least three strings.
        drawFramedPanel(g, ((240 - 126)) / 2, 5, 126, 31, 4802901);
        g.setColor(0xffffff);
        drawOutlinedText(g, briefings[0], 240 / 2, 9 - scrollOffset, 17, 0xffffff);
        drawOutlinedText(g, briefings[1], 240 / 2, 130, 17, 0xffffff);
        drawOutlinedText(g, briefings[2], 240 / 2, 150, 17, 0xffffff);
    }

    private final void handleBattleKey(int keyCode) {
        if (guardKey2 != Checksums.keys[2]) {
            return;
        }
        switch (keyCode) {
            // -7 and '*' skip 8 bytes ahead in bufferA and restart the tick. This is the same step
            // handleStoryKey takes to the next record (7, then 1).
            case -7:
                actionIndex2 += 8;
                animTick = 0;
                advanceStory();
                break;
            case -6:
            case -5:
            case 53:
                // While sceneX > 0, fire scrolls the text by one line; only after that does it
                // speed up the tick. For example, with lineHeight 14, sceneX 100 becomes 84 and
                // lineCount = (320 - 84 - 32) / 16 = 12.
                if (sceneX <= 0) {
                    animTick += 3;
                } else {
                    sceneX -= lineHeight + 2;
                    lineCount = (320 - sceneX - 32) / (lineHeight + 2);
                }
                break;
            case 42:
                actionIndex2 += 8;
                animTick = 0;
                advanceStory();
        }
    }

    /**
     * -7 and '*' end the story at once, while fire steps through the bufferA records. Both end
     * paths act alike. Below chapter 24 they return to state 1. Otherwise they reset to
     * firstScenario with difficulty 0 and goldAmount 1, reload, and go to state 3 with lastMode 5.
     */
    private final void handleStoryKey(int keyCode) {
        if (guardKey2 != Checksums.keys[2]) {
            return;
        }
        switch (keyCode) {
            case -7:
            case 42:
                if (chapter2 < 24) {
                    battleFlag = false;
                    changeState(1);
                } else {
                    difficulty = 0;
                    chapter2 = firstScenario;
                    goldAmount = 1;
                    loadScenario();
                    setInBattle(true);
                    loadTitleImages();
                    lastMode = 5;
                    changeState(3);
                }
                break;
            case -6:
            case -5:
            case 53:
                animTick += 2;
                // bufferA[actionIndex2 + 6] is the number of ticks this record lasts, and each
                // fire press adds 2.
                if (bufferA[actionIndex2 + 6] <= animTick) {
                    if (bufferA[actionIndex2 + 6] <= animTick - 1) {
                        --animTick;
                    }
                    animTick = 0;
                    // Moves to the next record's code byte. Only a low-5-bit code of 10 continues
                    // the story; any other code ends it. The script must end this way before the
                    // indexes run past bufferA's 512 bytes.
                    if ((bufferA[(actionIndex2 += 7)] & 0x1F) != 10) {
                        if (chapter2 < 24) {
                            battleFlag = false;
                            changeState(1);
                        } else {
                            difficulty = 0;
                            chapter2 = firstScenario;
                            goldAmount = 1;
                            loadScenario();
                            setInBattle(true);
                            loadTitleImages();
                            lastMode = 5;
                            changeState(3);
                        }
                    } else {
                        // A continuing record moves 8 bytes in total and passes the byte two past
                        // the code byte to applySetting.
                        ++actionIndex2;
                        applySetting(bufferA[actionIndex2 + 1]);
                    }
                }
                needsRedraw = true;
        }
    }

}
