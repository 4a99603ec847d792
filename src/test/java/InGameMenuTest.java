/*
 * Drives the battle map with key codes and screen taps, then checks the canvas fields that
 * MenuSupport reads by reflection. pauseMenuOpen and pauseSubmenuOpen tell whether the in-game
 * menu and one of its pages are up, and pauseMenuIndex gives the highlighted row. State 12 with
 * subState 0 is the free map cursor. Each method starts where the one before stopped: a_ leaves
 * animation off for c_, c_ leaves the commander on (5,10) for d_, d_ leaves the resumed battle's
 * conditions panel for e_, and e_ leaves the menu open for f_.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * On scenario 7's battle map: the in-game menu, pause and resume, an attack with animation off,
 * saving the battle and continuing it from the main menu, then taps on the map pages and on the
 * epilogue and results. The methods share one running game and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InGameMenuTest extends MenuSupport {
    /**
     * The map's track id as read from currentMidiId; every check after the menu closes compares
     * against it.
     */
    static final int MAP_TRACK = 3;

    static boolean menuOpen() throws Exception {
        return (Boolean) field("pauseMenuOpen");
    }

    /**
     * True while a page opened from the menu is up; the menu flag stays true underneath, so
     * closing a page leaves menuOpen() true.
     */
    static boolean pageOpen() throws Exception {
        return (Boolean) field("pauseSubmenuOpen");
    }

    /**
     * The menu has five rows: up from row 0 wraps to 4, so two downs then go 4 to 0 to 1. Each
     * further down opens the next page: conditions at 1, settings at 2, help at 3. Three ups then
     * return to row 0, which resumes play.
     */
    @Test
    public void a_inGameMenuRowsAndWhatEachOpens() throws Exception {
        newGameToBattle();
        assertEquals(MAP_TRACK, track());
        // -7 on the free cursor opens the menu and halts the map track.
        press(-7);
        assertTrue("-7 on the free cursor opens the in-game menu", menuOpen());
        assertEquals(0, intField("pauseMenuIndex"));
        assertEquals("the menu stops the music", -1, track());
        press(-1);
        assertEquals("up wraps to 游戏结束", 4, intField("pauseMenuIndex"));
        press(-2);
        press(-2);
        press(-5);
        assertTrue("胜败条件 shows the conditions", pageOpen());
        assertEquals(1, intField("pauseMenuIndex"));
        press(-5);
        assertFalse(pageOpen());
        assertTrue("back on the menu", menuOpen());

        press(-2);
        press(-5);
        assertTrue("设定环境 opens the settings page", pageOpen());
        assertEquals(2, intField("pauseMenuIndex"));
        // From the settings page's first row, two downs reach row 2, the animation flag, which
        // right (-4) toggles in configBytes[2].
        press(-2);
        press(-2);
        press(-4);
        assertEquals("animation off", 1, ((byte[]) field("configBytes"))[2]);
        // -7 leaves the settings page and writes the bytes to record 1, which the next check reads
        // back from the record store.
        press(-7);
        assertFalse(pageOpen());
        assertTrue("settings return to the menu", menuOpen());
        assertEquals("and were saved", 1, record(1)[2]);

        press(-2);
        press(-5);
        assertTrue("帮助 opens help", pageOpen());
        assertEquals(3, intField("pauseMenuIndex"));
        // Fire on the help menu opens its first entry, the controls page (helpScreen 1); each -7
        // then steps back one level.
        press(-5);
        assertEquals("controls page", 1, intField("helpScreen"));
        press(-7);
        assertTrue("-7 goes back a level", pageOpen());
        press(-7);
        assertFalse(pageOpen());
        assertTrue("help returns to the menu", menuOpen());

        press(-1);
        press(-1);
        press(-1);
        press(-5);
        assertFalse("继续游戏 resumes", menuOpen());
        assertEquals(12, intField("state"));
        assertEquals(0, intField("subState"));
        assertEquals("and restarts the music", MAP_TRACK, track());
    }

    /**
     * Putting a Form on the Display hides the canvas, and giving the screen back shows it again;
     * MIDP reports both to the canvas through hideNotify and showNotify. Showing again on the map
     * does not resume play but opens the in-game menu with the music still off. A page that was
     * open when the canvas was hidden stays open.
     */
    @Test
    public void b_hideStopsTheMusicAndShowOpensTheMenu() throws Exception {
        Displayable game = (Displayable) screen();
        Form call = new Form("incoming call");
        display().setCurrent(call);               // the phone takes the screen
        // setCurrent only requests the switch, so waiting until getCurrent returns the form keeps
        // the music check from running before the canvas is hidden.
        waitFor(() -> display().getCurrent() == call, 5000);
        sync(display());
        assertEquals("hidden: the music stops", -1, track());
        display().setCurrent(game);               // and gives it back
        waitFor(() -> display().getCurrent() == game, 5000);
        sync(display());
        assertTrue("shown again on the map: the in-game menu is open", menuOpen());
        assertEquals("the battle waits", -1, track());

        press(-2);
        press(-2);
        press(-5);                                // settings page open when the next call comes
        display().setCurrent(call);
        waitFor(() -> display().getCurrent() == call, 5000);
        display().setCurrent(game);
        waitFor(() -> display().getCurrent() == game, 5000);
        sync(display());
        assertTrue(menuOpen());
        assertTrue("the open page is kept", pageOpen());
        assertEquals(2, intField("pauseMenuIndex"));
        // The first -7 closes the kept settings page and the second closes the menu, so the map
        // track starts again.
        press(-7);
        press(-7);
        assertFalse(menuOpen());
        assertEquals(MAP_TRACK, track());
    }

    /**
     * Moves the commander from (5,13) to (5,10), opens its skill menu and attacks enemy 0. Because
     * a_ set configBytes[2] to 1, entering subState 8 must start the script at sectionOffsets[5].
     * The check that offset 6 differs proves the short script is not the skill's own section.
     */
    @Test
    public void c_animationOffPlaysTheShortBattleScript() throws Exception {
        int[][] own = (int[][]) field("ownUnits");
        int[] sectionOffsets = (int[]) field("sectionOffsets");
        assertEquals("animation was turned off in a_", 1, ((byte[]) field("configBytes"))[2]);
        assertEquals("the commander is selected", 0, intField("selectedUnit"));
        press(-5);                                // 移动
        press(-5);
        // Each up moves the cursor one row: y 13, 12, 11, 10.
        press(-1);
        press(-1);
        press(-1);
        press(-5);                                // to (5,10), next to enemy 0 at (5,9)
        waitFor(() -> intField("subState") == 4      // walked, and the menu after the
                && (Boolean) field("commandMenuOpen"), 5000);  // move is open
        // The commander's energy grows in fights; a whole fight sequence is skipped here.
        own[0][22] = 10000;
        press(-2);                                // 技巧
        press(-5);
        press(-5);                                // attack skill, then the target
        press(-5);
        assertEquals("battle window", 6, intField("subState"));
        press(-5);                                // 进攻
        assertEquals(8, intField("subState"));
        assertEquals("the short script, not the skill's own chunk", sectionOffsets[5], intField("actionIndex"));
        assertTrue(sectionOffsets[5] != sectionOffsets[6]);
        // subState 0 again means the short script has run and the map cursor is free, which is
        // where d_ starts.
        waitFor(() -> intField("subState") == 0, 10000);
    }

    @Test
    public void d_continueResumesTheSavedBattleWhereItWasSaved() throws Exception {
        int[][] enemy = (int[][]) field("enemyUnits");
        // Enemy 0's troops after c_'s attack; the resumed battle must restore exactly this value.
        int enemyTroops = enemy[0][5];
        press(-3);
        press(-3);
        press(-3);
        press(-3);                                // an empty cell: (3,13)
        press(-5);
        // Fire on an empty cell opens menu 8, and two downs from its first row reach 保存.
        assertEquals("menu 8", 8, intField("commandMenuId"));
        press(-2);
        press(-2);
        press(-5);                                // 保存
        assertEquals("a battle is saved", 1, intField("battleSaved"));
        // Waits until the fade that the save starts has ended before -7 opens the in-game menu.
        waitFor(() -> !(Boolean) field("fadeActive"), 5000);
        // Up from row 0 wraps to row 4, 游戏结束, which leads back to the main menu, state 3.
        press(-7);
        press(-1);
        press(-5);                                // 游戏结束
        assertEquals(3, intField("state"));
        assertEquals("continue is preselected", 1, intField("lastMode"));

        int[][] own = (int[][]) field("ownUnits");
        own[0][4] = 13;                           // undo the move and the damage in memory, so
        enemy[0][5] = 1500;                       // only the saved battle can bring them back
        press(-5);
        assertEquals(5, intField("state"));
        assertTrue("\"游戏中\" offered", inst("continueLine").toString().contains("\u6e38\u620f\u4e2d"));
        // With a battle saved, the continue screen offers a second line; down moves confirmChoice
        // to it, index 1.
        press(-2);
        assertEquals(1, instInt("confirmChoice"));
        press(-5);
        // cursorX turns non-negative only once the cursor is placed, so the unit arrays are read
        // after the load has filled them.
        waitFor(() -> intField("state") == 12 && intField("subState") == 18
                && intField("cursorX") >= 0, 10000);    // the conditions panel, cursor placed
        int[][] occupancy = (int[][]) field("occupancy");
        assertEquals("the commander where it moved", 10, own[0][4]);
        // occupancy is indexed [y][x]: own unit 0 fills (5,10) again, and its old cell (5,13) is
        // back to -1, empty.
        assertEquals(0, occupancy[10][5]);
        assertEquals(-1, occupancy[13][5]);
        assertEquals("the damage it dealt", enemyTroops, enemy[0][5]);
    }

    @Test
    public void e_tapsOnTheMapPagesDoWhatTheirKeysDo() throws Exception {
        assertEquals("the day-1 conditions after resuming", 18, intField("subState"));
        tap(126, 250);                            // its OK button (cmdImages[2])
        assertEquals(0, intField("subState"));
        // -7 opens the menu on row 0, and one down reaches the conditions row.
        press(-7);
        press(-2);
        press(-5);
        assertTrue("胜败条件", pageOpen());
        tap(126, 250);
        assertFalse("OK closes the conditions", pageOpen());

        press(-2);
        press(-5);
        assertEquals("settings", 2, intField("pauseMenuIndex"));
        // The page may reopen on any of its three rows, so the loop presses down until row 2, the
        // animation flag; wrapping bounds it to two presses.
        while (intField("settingIndex") != 2) {
            press(-2);
        }
        press(-4);
        assertEquals("animation on again", 0, ((byte[]) field("configBytes"))[2]);
        // A tap left of the back button hits nothing, so the page stays open.
        tap(100, 312);                            // beside the button
        assertTrue("nothing", pageOpen());
        tap(220, 312);                            // the back button, drawn bottom-right
        assertFalse("back closes the settings page", pageOpen());
        assertTrue(menuOpen());
        assertEquals("and saves them, as -7 does", 0, record(1)[2]);

        press(-2);
        press(-5);
        press(-5);
        assertEquals("help: controls page", 1, intField("helpScreen"));
        tap(220, 312);
        assertEquals("back a level", 0, intField("helpScreen"));
        assertTrue(pageOpen());
        tap(220, 312);
        assertFalse("back closes help", pageOpen());
        assertTrue(menuOpen());
    }

    /**
     * Empties both enemies' troops, then moves unit 1 one cell up and makes it wait. The event
     * check that follows reaches the epilogue, state 16. There a tap on the bottom-left image
     * lowers textScrollY by 17, and enough taps reach the results, state 17.
     */
    @Test
    public void f_epilogueAndResultsTurnOnTheirButtonTap() throws Exception {
        press(-7);                                // resume
        // Both enemies beaten, as several turns of fighting would leave them; unit 1 then
        // moves and waits, and the game checks its events.
        int[][] enemy = (int[][]) field("enemyUnits");
        enemy[0][5] = 0;
        enemy[1][5] = 0;
        assertEquals(1, intField("selectedUnit"));
        press(-5);                                // 移动
        press(-5);
        press(-1);
        press(-5);
        waitFor(() -> intField("subState") == 4      // walked, and the menu after the
                && (Boolean) field("commandMenuOpen"), 5000);  // move is open
        press(-5);                                // 等待
        waitFor(() -> intField("state") == 16, 10000);

        int textScrollY = intField("textScrollY");          // the epilogue scrolls every 2 s by itself
        tap(220, 160);
        assertEquals("the right-hand side is no button", textScrollY, intField("textScrollY"));
        tap(20, 312);                             // cmdImages[1], drawn bottom-left
        assertEquals("it scrolls a line, as -6 does", textScrollY - 17, intField("textScrollY"));
        // Stops after 60 taps or as soon as the state leaves 16, so an epilogue that never ends
        // fails in the waitFor below instead of looping.
        for (int i = 0; i < 60 && intField("state") == 16; i++) {
            tap(20, 312);
        }
        waitFor(() -> intField("state") == 17, 5000);
        tap(220, 160);
        assertEquals(17, intField("state"));
        assertEquals(0, intField("resultTab"));
        tap(20, 312);
        // The tap either moves resultTab off 0 or ends the results, and both outcomes pass.
        assertTrue("the results page turns", intField("state") != 17 || intField("resultTab") != 0);
    }
}
