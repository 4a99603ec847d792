/*
 * Reads the game's state numbers through MenuSupport: 2 is the title, 3 the main menu, 4 the
 * overwrite question, 5 continue, 6 help, 7 settings, 8 about, 9 quit and 13 a scenario card.
 * lastMode is the highlighted main menu row, from 0 (new game) to 5 (quit). Each method begins
 * where the one before ended, and f_ leaves the music off, which g_ relies on. g_ and i_ write
 * currentScenario 8, the progress a won scenario 7 leaves, while h_ resets it to 7 by answering
 * yes. Record 1 holds the settings bytes and record 2 the saved game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu and the screens it opens, played on a fresh record store (no progress yet).
 * The methods share one running game and run in name order; quit comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest extends MenuSupport {

    @Test
    public void a_firstStartCreatesTheRecordStoreWithDefaults() throws Exception {
        waitFor(() -> intField("state") == 2, 20000);
        assertEquals("settings record and game record", 2, numRecords());
        byte[] settings = record(1);
        // Only the first five bytes are compared; the three zeros are fast speed, music on and
        // animation on, the values f_ later changes.
        assertArrayEquals("speed fast, music on, animation on, chapter 1",
                new byte[] {0, 0, 0, 1, 1}, java.util.Arrays.copyOf(settings, 5));
        // The live configBytes equal the stored record, so the game runs with what it wrote.
        assertArrayEquals("what the game runs with", settings, (byte[]) field("configBytes"));
        assertEquals("the saved game starts at scenario 7", 7, record(2)[0]);
    }

    @Test
    public void b_mainMenuRowsWrapAndBackGoesToTitle() throws Exception {
        Thread.sleep(500);
        press(-5);
        waitFor(() -> intField("state") == 3, 5000);
        assertEquals("no progress: new game preselected", 0, intField("lastMode"));
        press(-1);
        // Six rows, 0 to 5: up from row 0 gives 5, and down from 5 gives 0.
        assertEquals("up from the first row wraps to quit", 5, intField("lastMode"));
        press(-2);
        assertEquals("down from the last row wraps to new game", 0, intField("lastMode"));
        // Digit keys move the highlight too: '8' acts as down and '2' as up.
        press('8');
        assertEquals(1, intField("lastMode"));
        press('2');
        assertEquals(0, intField("lastMode"));
        press(-7);
        assertEquals("back to the title", 2, intField("state"));
        press(-5);
        assertEquals(3, intField("state"));
    }

    @Test
    public void c_newGameWithoutProgressSkipsTheQuestion() throws Exception {
        // openRow presses down until lastMode is 0 and then fires; with no progress, the overwrite
        // question (state 4) is skipped.
        openRow(0);
        assertEquals("straight to scenario 7's card", 13, intField("state"));
        assertEquals(7, intField("currentScenario"));
        assertEquals("the card's music", 0, track());
        press(-7);
        assertEquals(3, intField("state"));
        assertEquals("the menu stops the music", -1, track());
    }

    /**
     * helpScreen 0 is the three-entry help menu, and 1 to 3 are controls, battle rules and
     * version; itemIndex counts the pages of an entry.
     */
    @Test
    public void d_helpEntriesPagesAndBack() throws Exception {
        openRow(2);
        assertEquals(6, intField("state"));
        assertEquals("the three-entry help menu", 0, intField("helpScreen"));
        // Up from entry 0 wraps to 2, and two downs then go 2 to 0 to 1, the battle rules entry.
        press(-1);
        assertEquals("up wraps to the last entry", 2, instInt("menuCursor"));
        press(-2);
        press(-2);
        press(-5);
        assertEquals("battle rules", 2, intField("helpScreen"));
        // Four rights from page 0 reach 1, 2 and 3, and the fourth stays at 3.
        for (int i = 0; i < 4; i++) {
            press(-4);
        }
        assertEquals("right turns to the last of four pages and stops", 3, instInt("itemIndex"));
        press(-3);
        assertEquals(2, instInt("itemIndex"));
        press(-7);
        assertEquals("-7 goes back to the help menu", 0, intField("helpScreen"));
        assertEquals("and the pages start again", 0, instInt("itemIndex"));
        // '1' opens the controls page straight from the entry menu.
        press('1');
        assertEquals("controls page", 1, intField("helpScreen"));
        press(-7);
        press(-2);
        press(-5);
        assertEquals("version page", 3, intField("helpScreen"));
        press(-7);
        press(-7);
        assertEquals("-7 on the help menu leaves to the main menu", 3, intField("state"));
    }

    @Test
    public void e_aboutShowsItsPictureAndBack() throws Exception {
        openRow(4);
        assertEquals(8, intField("state"));
        assertNotNull("about.png", inst("splashImage"));
        press(-7);
        assertEquals(3, intField("state"));
    }

    /**
     * cfg is the live configBytes array, so each check sees a key's effect at once. Speed values
     * 0, 1 and 2 give a speedDelay of 60, 80 and 100. Left counts up (0 to 1, 1 to 2, 2 wraps to
     * 0), and right from 0 wraps to 2.
     */
    @Test
    public void f_settingsChangeWrapTakeEffectAndAreKept() throws Exception {
        openRow(3);
        assertEquals(7, intField("state"));
        byte[] cfg = (byte[]) field("configBytes");
        press(-3);
        assertEquals("left: speed 中", 1, cfg[0]);
        assertEquals("the tick gap follows at once", 80, intField("speedDelay"));
        press(-3);
        press(-3);
        assertEquals("left from 慢 wraps to 快", 0, cfg[0]);
        assertEquals(60, intField("speedDelay"));
        press(-4);
        assertEquals("right from 快 wraps to 慢", 2, cfg[0]);
        assertEquals(100, intField("speedDelay"));
        press(-4);
        assertEquals(1, cfg[0]);
        press(-1);
        assertEquals("up from speed wraps to animation", 2, intField("settingIndex"));
        press(-2);
        assertEquals("down from animation wraps to speed", 0, intField("settingIndex"));
        press(-2);
        press(-4);
        assertEquals("music off", 1, cfg[1]);
        // '8' moves down to row 2 and '6' acts as right, turning animation off.
        press('8');
        press('6');
        assertEquals("animation off", 1, cfg[2]);
        press(-7);
        assertEquals(3, intField("state"));

        assertArrayEquals("leaving settings saved them", new byte[] {1, 1, 1},
                java.util.Arrays.copyOf(record(1), 3));
        // A restart runs loadGame from the constructor; start from the defaults a new run has.
        cfg[0] = 0;
        cfg[1] = 0;
        cfg[2] = 0;
        // The check reads the same array object cfg, so the 1s can only come back through loadGame
        // reading record 1.
        loadGameAsOnNextStart();
        assertArrayEquals("the next start reads them back", new byte[] {1, 1, 1},
                java.util.Arrays.copyOf(cfg, 3));
    }

    @Test
    public void g_continueWithNoSavedBattleStartsTheScenarioFromItsCard() throws Exception {
        // Progress without a battle save is what winning scenario 7 leaves (scenario 8,
        // battleSaved 0); winning takes a whole battle, so it is set here.
        setStatic("currentScenario", (byte) 8);
        // -7 goes to the title, and fire reopens the main menu, which now preselects continue
        // because of the scenario written above.
        press(-7);
        press(-5);
        assertEquals(3, intField("state"));
        assertEquals("progress: the title preselects continue", 1, intField("lastMode"));
        press(-5);
        assertEquals(5, intField("state"));
        assertTrue(inst("startLine").toString().contains("\u7b2c8\u5173"));
        assertEquals("no second line", " ", inst("continueLine"));
        // With no saved battle, the second line is a blank and down cannot select it, so
        // confirmChoice stays 0.
        press(-2);
        assertEquals("\"游戏中\" cannot be chosen", 0, instInt("confirmChoice"));
        press(-1);
        assertEquals(0, instInt("confirmChoice"));
        press(-5);
        assertEquals("scenario 8 from its card", 13, intField("state"));
        assertEquals(8, intField("currentScenario"));
        // f_ turned the music off, so the card starts no track.
        assertEquals("music is off: no track plays", -1, track());
        press(-7);
        assertEquals(3, intField("state"));
    }

    /**
     * Tries both no answers, '2' and -7, before '1' says yes; yes resets currentScenario to 7 and
     * clears battleSaved.
     */
    @Test
    public void h_newGameWithProgressAsksBeforeOverwriting() throws Exception {
        assertEquals("progress: chapter 8", 8, intField("currentScenario"));
        openRow(0);
        assertEquals("the overwrite question", 4, intField("state"));
        press('2');
        assertEquals("2 = no", 3, intField("state"));
        openRow(0);
        press(-7);
        assertEquals("-7 = no", 3, intField("state"));
        assertEquals("progress kept", 8, intField("currentScenario"));
        openRow(0);
        press('1');
        assertEquals("1 = yes: scenario 7's card", 13, intField("state"));
        assertEquals(7, intField("currentScenario"));
        assertEquals(0, intField("battleSaved"));
        press(-7);
        assertEquals(3, intField("state"));
    }

    /** Centre of main menu row n (drawMainMenu: 72x18 buttons at x 101, y 112 + 21n). */
    static void tapRow(int n) throws Exception {
        // Row 4 (about) is tapped at (137, 205): x is 101 plus half of 72, and y is 112 + 21·4
        // plus half of 18.
        tap(137, 121 + 21 * n);
    }

    static final int BACK_X = 220, BACK_Y = 312;  // commandImages[1], drawn bottom-right
    static final int OK_X = 20, OK_Y = 312;       // commandImages[2] or [3], drawn bottom-left

    /**
     * Repeats the key paths of the earlier methods with taps on drawn items. It ends by playing
     * from the card to the battle map and quitting through the in-game menu, which leaves the main
     * menu for z_.
     */
    @Test
    public void i_tapsOnDrawnButtonsDoWhatTheirKeysDo() throws Exception {
        assertEquals(3, intField("state"));
        tapRow(4);
        assertEquals("about", 8, intField("state"));
        tap(BACK_X, BACK_Y);
        assertEquals(3, intField("state"));

        tapRow(2);
        assertEquals("help", 6, intField("state"));
        tap(115, 170);                            // 战斗说明
        assertEquals(2, intField("helpScreen"));
        tap(161, 295);                            // right arrow
        assertEquals(1, instInt("itemIndex"));
        tap(80, 295);                             // left arrow
        assertEquals(0, instInt("itemIndex"));
        tap(BACK_X, BACK_Y);
        assertEquals("back a level", 0, intField("helpScreen"));
        // OK opens whatever entry the cursor is on, which need not be entry 0, so the check only
        // asks that some page opened.
        tap(OK_X, OK_Y);
        assertTrue("OK opens the entry under the cursor", intField("helpScreen") != 0);
        tap(BACK_X, BACK_Y);
        tap(BACK_X, BACK_Y);
        assertEquals(3, intField("state"));

        // progress again, as in g_ (a won scenario 7)
        setStatic("currentScenario", (byte) 8);
        // h_'s yes set currentScenario back to 7; without the write above, tapping row 0 would
        // skip the question.
        tapRow(0);
        assertEquals("the overwrite question", 4, intField("state"));
        tap(147, 216);                            // "2、否"
        assertEquals(3, intField("state"));
        tapRow(0);
        tap(BACK_X, BACK_Y);
        assertEquals(3, intField("state"));

        tapRow(1);
        assertEquals("continue", 5, intField("state"));
        tap(BACK_X, BACK_Y);
        assertEquals(3, intField("state"));
        tapRow(1);
        tap(60, 150);                             // "第8关：开始"
        assertEquals("the line starts scenario 8 from its card", 13, intField("state"));
        assertEquals(8, intField("currentScenario"));
        tap(BACK_X, BACK_Y);
        assertEquals(3, intField("state"));

        press(-2);
        tap(BACK_X, BACK_Y);
        assertEquals("back to the title", 2, intField("state"));
        // A tap on the title opens the main menu, as a key does.
        tap(120, 160);
        assertEquals(3, intField("state"));
        assertEquals("as a key: progress preselects continue", 1, intField("lastMode"));
        tap(OK_X, OK_Y);
        assertEquals("OK opens the highlighted row (continue)", 5, intField("state"));
        tap(BACK_X, BACK_Y);

        tapRow(0);
        tap(95, 216);                             // "1、是"
        assertEquals("yes: scenario 7's card", 13, intField("state"));
        tap(OK_X, OK_Y);
        assertEquals("the card's OK starts the story", 14, intField("state"));
        int textScrollY = intField("textScrollY");
        // On the story, the bottom-left image scrolls the text instead of leaving it.
        tap(OK_X, OK_Y);
        assertEquals("the story's left button scrolls, as -6 does", 14, intField("state"));
        assertTrue(intField("textScrollY") < textScrollY);
        tap(BACK_X, BACK_Y);
        assertEquals("its right button skips to the dialogue, as -7 does", 15, intField("state"));
        tap(OK_X, OK_Y);                          // its two lines are all: on to the battle
        waitFor(() -> intField("state") == 12 && intField("subState") == 18, 10000);
        closeConditionsPanel();
        press(-7);                                // the in-game menu, 游戏结束
        press(-1);
        press(-5);
        assertEquals(3, intField("state"));
    }

    @Test
    public void z_quitEndsTheMidlet() throws Exception {
        // openRow(5) highlights the last row, quit, and fires it.
        openRow(5);
        waitFor(() -> destroyed(), 5000);
        assertEquals(9, intField("state"));
        assertTrue("the game loop stopped", (Boolean) field("quitting"));
    }
}
