import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
    public int sceneId = 2;
    public Image[] tileImages;
    public String[] endingLines;
    public Image[] iconImages;
    public Image[] cardImages;
    public int mode;
    public byte portraitIndex;
    private int mapOffsetX;
    private int cursorRow;
    private int bottomIndex;
    private int pageSize;
    public Image[] arrowImages;
    private static int lineHeight;
    private static int subState;
    private static InputStream resourceStream;
    public static int scrollOffset;
    protected static final int KEY_CODE_84 = 84;
    protected static final int KEY_CODE_88 = 88;
    protected static final int KEY_CODE_89 = 89;
    protected static final int KEY_CODE_91 = 91;
    protected static final int KEY_CODE_166 = 166;
    private static long currentTick;
    protected static final int KEY_CODE_1 = 1;
    protected static final int KEY_CODE_24 = 24;
    protected static final int KEY_CODE_16 = 16;
    private static int frameCounter;
    private static Image[] imageCache;
    protected static final int KEY_CODE_2 = 2;
    protected static int menuCursor;
    private static int sceneX;
    private static int panelX;
    private static int panelY;
    private static int lineCount;
    private static int lineStep;
    private static boolean isFirstRun;
    private static int animTick;
    private static int battleRound;
    private static int mapWidth2;
    private static int mapHeight2;
    private static int mapWidth;
    private static int mapHeight;
    private static int cursorX;
    private static int cursorY;
    private static int lastTouchX;
    private static int lastTouchY;
    private static boolean needsRedraw;
    private static int activeIndex;
    private static int[][] ownUnits;
    private static int[][] enemyUnits;
    private static int activeUnit2;
    private static int ownCount;
    private static int baseLine;
    private static int commanderId;
    private static int accuracyBonus;
    private static int fireDamage;
    private static int enemyCount;
    private static int turnSide;
    private static int goldAmount;
    private static int dialogIndex;
    private static int[] cooldownTimers;
    protected static final int KEY_CODE_2_ALT = 2;
    protected static final int[][] colorTable;
    private static int baseIndex;
    private static int attackerUnit;
    private static int stepCounter;
    private static boolean bossAlive;
    private static int brightness;
    private static int difficulty2;
    private static String[] unitNames;
    private static byte chapter2;
    private static int[] headerOffsets;
    private static byte[] bufferA;
    private static byte[] subtitleData;
    private static String[] briefings;
    private static int actionIndex2;
    private static boolean ready;
    private static boolean failed;
    private static boolean finished;
    private static int[] damageTotals;
    public static boolean isRunning;
    // Integrity keys; each method returns early when its key does not match the checksum table.
    public static int guardKey2 = 11507;
    public static int guardKey3 = 47260;
    public static int guardKey4 = 51374;
    public static int guardKey5 = 20631;
    public static int guardKey6 = 17082;
    public static int guardKey7 = 14423;

    private final void startGame() {
        if (guardKey4 != Checksums.KEYS[4]) {
            return;
        }
        this.panelX = 56;
        this.panelY = 82;
        this.animTick = 4;
        // Text starts at y 288, the bottom edge of the clip used in drawTextLines, so it enters
        // from below.
        this.sceneX = 288;
        this.actionIndex2 = 1;
        // This counts how many text rows fit in the 288-pixel text area. For example, lineHeight
        // 16 gives 288 / 18 = 16.
        lineStep = 288 / (lineHeight + 2);
        // This gives a 1.5 second delay from now before currentTick is reached.
        currentTick = System.currentTimeMillis() + 1500;
        isFirstRun = true;
        this.changeState(14);
        this.setMenuAction(2);
    }

    private final void advanceStory() {
        if (guardKey7 != Checksums.KEYS[7]) {
            return;
        }
        imageCache[5] = mirrorImage(imageCache[5]);
        this.loadUnitImages(0);
        this.loadStage(chapter2);
        this.unloadImages(sceneId);
        this.loadIntro2Images();
        this.loadUnitBattleBackground(5);
        // brightness records the last difficulty2 applied, so imageCache[6] is mirrored once per
        // change, not on every call. imageCache[5] goes through mirrorImage on every call.
        if (brightness != difficulty2) {
            imageCache[6] = mirrorImage(imageCache[6]);
            brightness = difficulty2;
        }
        // The byte at offset 1 is passed as a signed value, with no 256 correction.
        this.applySetting((int) (bufferA[actionIndex2 + 1]));
        this.changeState(15);
    }

    private final void drawTextLines(final Graphics g) {
        if (guardKey4 != Checksums.KEYS[4]) {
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
        int i = 0;
        int j = 0;
        // The counter i advances only for lines that exist, so lines pack upward with no gaps.
        // Indices at or past the limit byte at offset 6 are skipped, not drawn empty.
        while (j < lineCount) {
            final int l = bufferA[actionIndex2 + 5] + j + animTick;
            if (l < bufferA[actionIndex2 + 6]) {
                g.drawString(briefings[l], 60, sceneX + i * (lineHeight + 7), 20);
                ++i;
            }
            ++j;
        }
        g.setClip(0, 0, 240, 320);
    }

    private final void drawDialogPanel(final Graphics g) {
        if (guardKey5 != Checksums.KEYS[5]) {
            return;
        }
        final int i = this.panelY;
        this.fillBackground(g, 0);
        g.setColor(colorTable[difficulty2][0]);
        g.fillRect(0, i, 240, 20);
        this.drawPanel(g, 5, difficulty2, 0, i + 20);
        this.drawPanel(g, 5, difficulty2, 216, i + 20);
        this.drawFramedPanel(g, 55, 2, 130, 30, 4802901);
        g.setColor(16767744);
        g.drawString(briefings[3], 120, 8 - scrollOffset, 17);
        g.setColor(0);
        // The black fill runs from i + 120 down to the bottom edge. With panelY 82 that is 118
        // pixels high.
        g.fillRect(0, i + 120, 240, 320 - i - 120);
        this.drawCardBox(g, i + 22, (int) (bufferA[actionIndex2 + 2]));
        this.drawFramedPanel(g, 57, i + 120, 126, 31, 0);
        this.drawTile(g, this.portraitIndex, 119, i + 123, 3, 25);
        this.drawLabel(g, (int) (bufferA[actionIndex2 + 3]), this.panelX + 34, i + 126 - scrollOffset, 17, 16777215);
        this.drawLabel(g, (int) (bufferA[actionIndex2 + 4]), this.panelX + 94, i + 126 - scrollOffset, 17, 16777215);
        this.drawPairedImages(g, (int) (bufferA[actionIndex2 + 3]), this.panelX - 10, i + 72, (int) (bufferA[actionIndex2 + 4]), this.panelX + 78, i + 72);
        // bufferA holds signed bytes, so stored indices 128..255 read back negative and adding 256
        // restores them. For example, a stored 200 reads as -56; with animTick 4 that gives -52,
        // then 204.
        int k = bufferA[actionIndex2 + 5] + this.animTick;
        if (k < 0) {
            k += 256;
        }
        g.setColor(0);
        g.drawString(briefings[k], this.panelX - 11, i + 20 - scrollOffset, 20);
        // The second briefing line is drawn only while the segment length at offset 6 exceeds
        // animTick + 1, so at least two lines remain.
        if (bufferA[actionIndex2 + 6] > this.animTick + 1) {
            ++k;
            g.drawString(briefings[k], this.panelX - 11, i + (lineHeight + 4) + 26 - scrollOffset, 20);
        }
    }

    private final void drawPairedImages(final Graphics g, final int i, final int j, final int k, final int l, final int i2, final int j2) {
        if (guardKey6 != Checksums.KEYS[6]) {
            return;
        }
        // Both ids are always passed to loadCharacterParts. An arrow is drawn only for a nonzero
        // id, so 0 means no character on that side.
        this.loadCharacterParts(i, l);
        if (i != 0) {
            g.drawImage(arrowImages[0], j, k, 20);
        }
        if (l != 0) {
            g.drawImage(arrowImages[1], i2, j2, 20);
        }
    }

    private void drawCardBox(final Graphics g, int y, final int cardIndex) {
        if (guardKey4 != Checksums.KEYS[4]) {
            return;
        }
        g.setColor(16777215);
        g.fillRoundRect(33, y - 5, 172, 57, 5, 5);
        // Each card index shifts the image 50 pixels right. For example, index 1 is drawn at x
        // 138.
        g.drawImage(cardImages[cardIndex], 88 + cardIndex * 50, y + 52, 20);
    }

    private final void drawSubtitleBar(final Graphics g) {
        if (guardKey3 != Checksums.KEYS[3]) {
            return;
        }
        final int i = 290;
        // Same signed-byte correction as in drawDialogPanel: a negative sum is shifted up by 256
        // to recover an unsigned index into briefings.
        int l = subtitleData[actionIndex2 + 5] + this.animTick;
        if (l < 0) {
            l += 256;
        }
        g.setColor(0);
        // The black band runs from y 274 to the bottom edge at 320.
        g.fillRect(0, i - 16, 240, 46);
        final int k = 16;
        // 16 tiles of 16 pixels cover 256 pixels, wider than the 240-pixel screen. They are drawn
        // in two overlapping rows, 6 pixels apart.
        for (int j = 0; j < k; ++j) {
            g.drawImage(iconImages[7], j * 16, i - 28, 20);
            g.drawImage(iconImages[7], j * 16, i - 34, 20);
        }
        if (subtitleData[actionIndex2 + 3] > 0) {
            this.drawOutlinedText(g, unitNames[subtitleData[actionIndex2 + 3]], 120, i - 34 - scrollOffset, 17, 16767744);
        }
        if (subtitleData[actionIndex2 + 4] > 0) {
            this.drawOutlinedText(g, unitNames[subtitleData[actionIndex2 + 4]], 120, i - 34 - scrollOffset, 17, 16767744);
        }
        final int i2 = 60;
        final int j2 = 272;
        // Offset 2 picks the side: 0 draws the left character at x -10, anything else draws the
        // right one at x 190.
        if (subtitleData[actionIndex2 + 2] == 0) {
            this.drawPairedImages(g, (int) (subtitleData[actionIndex2 + 3]), -10, j2, 0, 0, 0);
        } else {
            this.drawPairedImages(g, 0, 0, 0, (int) (subtitleData[actionIndex2 + 4]), 190, j2);
        }
        g.setColor(16777215);
        // In chapter 4 with goldAmount 31, battleRound 0 or 1 selects a fixed two-line message
        // instead of the briefing lines.
        if (((this.chapter2 == 4) && (this.goldAmount == 31)) && (battleRound == 0)) {
            g.drawString("\u8fd9\u53ef\u600e\u4e48\u529e\u2026\u6ca1", i2 - 10, i - 13 - scrollOffset, 20);
            g.drawString("\u6709\u519b\u7cae\u4e86\uff01\u64a4\uff01", i2 - 10, i - 9 + (lineHeight + 2) - scrollOffset, 20);
        } else if (((this.chapter2 == 4) && (this.goldAmount == 31)) && (battleRound == 1)) {
            g.drawString("\u8d85\u8fc730\u5929", i2 - 10, i - 13 - scrollOffset, 20);
            g.drawString("\u4efb\u52a1\u5931\u8d25\u3002", i2 - 10, i - 9 + (lineHeight + 2) - scrollOffset, 20);
        } else {
            g.drawString(briefings[l], i2 - 10, i - 13 - scrollOffset, 20);
            // The second line needs at least two lines left in the segment, counted from animTick.
            if (subtitleData[actionIndex2 + 6] > this.animTick + 1) {
                ++l;
                g.drawString(briefings[l], i2 - 10, i - 9 + (lineHeight + 2) - scrollOffset, 20);
            }
        }
    }

    /**
     * Only chapters 7 to 12 have text here. Every other chapter returns null, as does a failed key
     * check, so callers must handle null. A new array is built on each call.
     */
    public String[] getChapterText() {
        if (guardKey4 != Checksums.KEYS[4]) {
            return null;
        }
        if (this.chapter2 == 7) {
            return (new String[]{"\u5415\u5e03\u7684\u80cc\u53db\u3002\u4e00", "\u76f4\u4ee5\u6765\uff0c\u4ee5\u670b\u53cb", "\u7684\u4e49\u6c14\u5bf9\u5f85\u5415\u5e03", "\u7684\u5218\u5907\uff0c\u5931\u53bb\u4e86", "\u5f90\u5dde\u57ce\uff0c\u53c8\u5f00\u59cb", "\u4e86\u98a0\u6c9b\u6d41\u79bb\u7684\u751f", "\u6d3b\u3002\u867d\u7136\u662f\u56e0\u5f20", "\u98de\u7684\u8fc7\u9519\u800c\u9020\u6210", "\u73b0\u5728\u5c40\u9762\uff0c\u4f46\u662f", "\u5218\u5907\u5e76\u6ca1\u6709\u602a\u4ed6", "\u3002\u56e0\u4e3a\u4ed6\u4e86\u89e3\u5f20", "\u98de\u5fc3\u91cc\u7684\u60b2\u6124\uff0c", "\u4e5f\u4e3a\u4e86\u4ee5\u540e\u66f4\u5927", "\u7684\u8ba1\u5212\u3002"});
        }
        if (this.chapter2 == 8) {
            return (new String[]{"\u6587\u8fdc\u5f20\u8fbd\u3002\u66fe\u7ecf", "\u662f\u8463\u5353\u548c\u5415\u5e03\u624b", "\u4e0b\u7684\u5c06\u519b\uff0c\u6000\u624d", "\u4e0d\u9047\u7684\u4ed6\uff0c\u7ec8\u4e8e", "\u9047\u5230\u5173\u7fbd\u548c\u66f9\u64cd", "\u4e24\u4f4d\u82f1\u96c4\u3002\u5f20\u8fbd", "\u88ab\u5173\u7fbd\u7684\u4fe1\u4efb\u548c", "\u66f9\u64cd\u91cd\u7528\u4eba\u624d\u7684", "\u5ea6\u91cf\u6240\u611f\u5316\uff0c\u4e3a", "\u4e86\u62a5\u7b54\u77e5\u9047\u4e4b\u6069", "\uff0c\u5f20\u8fbd\u53d1\u8a93\u4f59\u751f", "\u8ddf\u7740\u4ed6\u4eec\u51fa\u751f\u5165", "\u6b7b\u3002\u8fd9\u4e00\u6218\u4e4b\u540e", "\uff0c\u5b50\u4e49\u592a\u53f2\u6148\u544a", "\u8f9e\u8fd8\u4e61..\u4ed6\u4eec\u6325", "\u6cea\u544a\u522b\uff0c\u7ea6\u5b9a\u65e5", "\u540e\u76f8\u89c1\u4e4b\u671f\u3002\u4f46", "\u662f\u8c01\u4e5f\u6ca1\u6709\u6599\u5230", "\uff0c\u65e5\u540e\u592a\u53f2\u6148\u548c", "\u5f20\u8fbd\u89c1\u5230\u5218\u5907\u5144", "\u5f1f\u65f6\u4f1a\u662f\u4ec0\u4e48\u6837", "\u5b50\u3002"});
        }
        if (this.chapter2 == 9) {
            return (new String[]{"\u6446\u8131\u66f9\u64cd\u76d1\u89c6\u7684", "\u5218\u5907\u957f\u51fa\u4e86\u4e00\u53e3", "\u6c14\uff0c\u4e3a\u5b9e\u73b0\u90a3\u5b8f", "\u5927\u7684\u68a6\u60f3\uff0c\u81ea\u5df1", "\u8fc8\u51fa\u4e86\u4e00\u5927\u6b65\u3002", "\u60f3\u5230\u4ece\u4eca\u5f80\u540e\u4e0d", "\u80fd\u7b11\u5bf9\u66f9\u64cd\uff0c\u5218", "\u5907\u7684\u8138\u4e0a\u95ea\u8fc7\u4e00", "\u4e1d\u82e6\u7b11\u3002\u4f46\u662f\uff0c", "\u5929\u4e0b\u5c40\u9762\u5f00\u59cb\u53d8", "\u4e86\uff0c\u5218\u5907\u7684\u8eab\u8fb9", "\u6709\u5173\u7fbd\u3001\u5f20\u98de\u3001", "\u8d75\u4e91\u3002\u662f\u7684\u3002\u73b0", "\u5728\u8be5\u51fa\u624b\u4e86\u3002\u5218", "\u5907\u7684\u5fc3\u53c8\u5f00\u59cb\u81a8", "\u80c0\u8d77\u6765\u3002"});
        }
        if (this.chapter2 == 10) {
            return (new String[]{"\u4e0b\u90b3\u57ce\u3002\u5173\u7fbd\u4e3a", "\u4e86\u4fdd\u62a4\u5218\u5907\u7684\u4e24", "\u4f4d\u592b\u4eba\uff0c\u72ec\u81ea\u4e00", "\u4eba\u5728\u4e0b\u90b3\u57ce\u4e0e\u66f9", "\u64cd\u5927\u519b\u505a\u6b8a\u6b7b\u640f", "\u6597\u3002"});
        }
        if (this.chapter2 == 11) {
            return (new String[]{"\u548c\u4e49\u5f1f\u4eec\u5931\u6563\u540e", "\uff0c\u6295\u9760\u8881\u7ecd\u7684\u5218", "\u5907\uff0c\u542c\u5230\u5173\u7fbd\u7684", "\u6d88\u606f\uff0c\u6015\u8881\u7ecd\u62a5", "\u590d\uff0c\u518d\u6b21\u4e0a\u8def\u3002", "\u597d\u4e0d\u5bb9\u6613\u6253\u542c\u5230", "\u4e49\u5f1f\u7684\u6d88\u606f\uff0c\u5374", "\u4e0d\u5f97\u4e0d\u79bb\u5f00\uff0c\u5218", "\u5907\u7684\u773c\u91cc\u5659\u6ee1\u4e86", "\u6cea\u6c34\u3002"});
        }
        if (this.chapter2 == 12) {
            return new String[]{"\u4e3a\u4e86\u5bfb\u627e\u5927\u54e5\u5218", "\u5907\uff0c\u4e3a\u4e86\u5144\u5f1f\u4e4b", "\u4e49\u800c\u8fdc\u884c\u7684\u5173\u7fbd", "\uff0c\u7ec8\u4e8e\u5230\u8fbe\u5218\u5907", "\u548c\u5f20\u98de\u6240\u5728\u7684\u6cb3", "\u5317\u5730\u754c\u3002\u4e0d\u77e5\u9053", "\u5bf9\u65b9\u7684\u751f\u6b7b\u800c\u5ea6", "\u65e5\u5982\u5e74\u7684\u4e09\u5144\u5f1f", "\u559c\u6781\u800c\u6ce3\uff0c\u53d1\u8a93", "\u4eca\u751f\u518d\u4e5f\u4e0d\u5206\u5f00", "\u3002\u653e\u5f03\u8363\u534e\u5bcc\u8d35", "\uff0c\u53bb\u627e\u5144\u5f1f\u800c\u8fc7", "\u4e94\u5173\u7684\u5173\u7fbd\uff0c\u540e", "\u4e16\u4eba\u5bf9\u5176\u82f1\u52c7\u5fe0", "\u4e49\u7684\u6545\u4e8b\u79f0\u9053\uff1a", "\u5929\u795e\u5173\u7fbd\u7834\u4e94\u5173", "\uff0c\u5e76\u4ee3\u4ee3\u76f8\u4f20\u3002", "\u53e6\u5916\uff0c\u5173\u7fbd\u5c06\u8fd9", "\u4e00\u8def\u4e0a\u9047\u89c1\u7684\u5173", "\u5e73\u6536\u4e3a\u4e49\u5b50\uff0c\u4e00", "\u751f\u90fd\u5728\u4e00\u8d77\u9a70\u9a8b", "\u6740\u573a\u3002"};
        }
        return null;
    }

    private final void drawEndingCredits(Graphics g) {
        if (guardKey6 != Checksums.KEYS[6]) {
            return;
        }
        // endingLines must be non-null, because its length is read before the try.
        final int m = this.endingLines.length;
        try {
            this.drawPanel(g, 5, difficulty2, 0, 0);
            this.drawPanel(g, 5, difficulty2, 216, 0);
            g.setColor(0);
            g.fillRect(0, 100, 240, 220);
            g.setColor(16777215);
            for (int i = 0; i < m; ++i) {
                // The clip starts at y 100, so credit lines scrolled above the black area are
                // hidden.
                g.setClip(0, 100, 240, 320);
                g.drawString(this.endingLines[i], 60, sceneX + i * (lineHeight + 6), 20);
            }
        } catch (final Exception ex) {
            System.out.println("error drawEnding: " + ex);
        }
    }

    private final void resetScreen() {
        if (guardKey6 != Checksums.KEYS[6]) {
            return;
        }
        loadTexts(briefings, 1, headerOffsets[6], headerOffsets[7], headerOffsets[5]);
        loadStage(chapter2);
        // These counts are copied from baseLine and fireDamage only after loadStage has run.
        ownCount = baseLine;
        enemyCount = fireDamage;
        loadMapImages();
        buildMapBuffer();
        lastTouchX = -1;
        lastTouchY = -1;
        // The visible map size is clamped to the loaded map size in each axis.
        if (mapWidth > mapWidth2) {
            mapWidth = mapWidth2;
        }
        if (mapHeight > mapHeight2) {
            mapHeight = mapHeight2;
        }
        dialogIndex = 0;
        goldAmount = 1;
        turnSide = 0;
        // This is one less than the enemy count. For example, 5 enemies give 4, and 0 enemies give
        // -1.
        accuracyBonus = enemyCount - 1;
        for (int j = 0; j < 4; ++j) {
            damageTotals[j] = 0;
        }
        cooldownTimers[0] = 50;
        cooldownTimers[1] = 50;
        // The state is set before the phase; setPhase 10 uses the default branch, which starts
        // music and requests a redraw.
        this.changeState(12);
        this.setPhase(10);
        // -1 marks no commander, no cursor cell and no selected unit.
        commanderId = -1;
        ready = false;
        finished = false;
        failed = false;
        bossAlive = false;
        cursorX = -1;
        cursorY = -1;
        activeUnit2 = -1;
        activeIndex = -1;
    }

    private final void setPhase(int phaseId) {
        if (guardKey2 != Checksums.KEYS[2]) {
            return;
        }
        // Every phase change restarts frameCounter at 4, whatever the phase.
        frameCounter = 4;
        subState = phaseId;
        switch (subState) {
            // Phase 8 loads the parts for the selected own unit and the attacking enemy unit. Both
            // indices must be valid rows.
            case 8: {
                this.loadCharacterParts(ownUnits[baseIndex][0], enemyUnits[attackerUnit][0]);
                break;
            }
            // Phase 6 neither plays music nor requests a redraw.
            case 6: {
                needsRedraw = false;
                break;
            }
            case 18: {
                this.playMidi(pageSize, cursorRow);
                break;
            }
            // All other phases play music from bottomIndex and mapOffsetX, then request a redraw.
            default: {
                this.playMidi(bottomIndex, mapOffsetX);
                needsRedraw = true;
                break;
            }
        }
    }
}
