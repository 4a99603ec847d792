/*
 * Plays one path through the game with keys and reads its fields. States are 13 card, 14 story, 15
 * dialogue, 12 battle map (subState 18 is the conditions panel), 16 epilogue, 17 results, 18
 * credits and 2 title. Each method relies on where the one before left the game, so j29b starts on
 * scenario 8's card and j31 on the credits. Battle moves go through the ScenarioPlay helpers such
 * as endTurn, mapDialogue, attack and moveAndAttack, and event bytes are read straight from
 * storyScript and actionData.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Scenario 7 played from its card through the story, the dialogue, the day-2 event and the
 * victory to scenario 8's card; then the last scenario's victory, which leads to the credits.
 * The methods share one running game and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScenarioFlowTest extends ScenarioPlay {

    /**
     * Also checks that -7 on the card returns to the main menu and that fire there starts the card
     * again, since there is no progress yet; -6 moves on to the story.
     */
    @Test
    public void j10CardShowsTitleAndBriefingSoftKeysLeadOn() throws Exception {
        waitFor(() -> intField("state") == 2, 20000);
        Thread.sleep(500);
        press(-5);                                  // title -> main menu
        waitFor(() -> intField("state") == 3, 5000);
        press(-5);                                  // new game
        waitFor(() -> intField("state") == 13, 5000);
        // briefings holds the card: index 0 is the title, and 1 and 2 are the briefing lines.
        String[] card = (String[]) field("briefings");
        assertEquals("scenario 7's title", "\u7b2c07\u5173", card[0]);
        assertTrue("two briefing lines", card[1].length() > 0 && card[2].length() > 0);
        press(-7);                                  // back to the main menu
        waitFor(() -> intField("state") == 3, 5000);
        press(-5);
        waitFor(() -> intField("state") == 13, 5000);
        press(-6);                                  // on to the story
        waitFor(() -> intField("state") == 14, 5000);
    }

    @Test
    public void j11StoryScrollsByItselfFasterOnFireStarSkips() throws Exception {
        int start = intField("textScrollY");
        // With no key the text moves by itself; the 4 s limit leaves room for one 1.5 s line.
        waitFor(() -> intField("textScrollY") < start, 4000);    // no key: it scrolls (1.5 s a line)
        int before = intField("textScrollY");
        press(-5);
        assertTrue("fire scrolls a line at once", intField("textScrollY") <= before - 16);
        // '*' skips the rest of the story and opens the dialogue, state 15.
        press('*');
        waitFor(() -> intField("state") == 15, 5000);
    }

    @Test
    public void j12DialogueTwoLinesWithPortraitsThenBattle() throws Exception {
        byte[] story = (byte[]) field("storyScript");
        int at = intField("scriptPos");
        // scriptPos points past the record's type byte, whose low five bits give 10, a dialogue.
        // The bytes at +3 and +4 name the left and right portraits, and +6 holds the line count.
        assertEquals("a dialogue record", 10, story[at - 1] & 0x1F);
        pixels();                                   // paint the dialogue
        assertEquals("left speaker", story[at + 3], intField("leftPortraitId"));
        assertEquals("right speaker", story[at + 4], intField("rightPortraitId"));
        Object[] portraits = (Object[]) inst("portraitImages");
        assertNotNull("left portrait", portraits[0]);
        assertNotNull("right portrait", portraits[1]);
        assertEquals("two lines, both shown", 2, story[at + 6]);
        press(-5);                                  // the next two lines: the story's end
        waitFor(() -> intField("state") == 12 && intField("subState") == 18, 10000);
        assertEquals(2, intField("ownCount"));
        assertEquals(2, intField("enemyCount"));
        closeConditionsPanel();
    }

    /**
     * Ending turn 1 fires day 2's event once. The dialogue names the commander at (5,13), and a
     * reinforcement then arrives at (6,15) while own morale rises from 50 to 60.
     */
    @Test
    public void j26DayTwoDialogueThenReinforcementOnce() throws Exception {
        byte[] ad = (byte[]) field("actionData");
        int rec = findRecord(ad, 0, 1, 2);          // player side, day 2
        assertTrue("scenario 7 has a day-2 event", rec >= 0);
        endTurn();
        mapDialogue();
        assertEquals("the dialogue step runs", 10, intField("actionType"));
        assertEquals(2, intField("dayCount"));
        // Firing overwrites the record's first byte with -1; the end of this method checks that
        // the event then does not run again.
        assertEquals("marked as fired", -1, ad[rec]);
        assertEquals(2, intField("ownCount"));
        pixels();                                   // the line under the map
        assertTrue("the speaker is found", (Boolean) field("unitFound"));
        assertEquals("the commander speaks", 5, intField("cursorX"));
        assertEquals(13, intField("cursorY"));
        press(-5);                                  // a key advances the dialogue
        byte[][] markers = (byte[][]) field("arrivalMarkers");
        waitFor(() -> markers[0][0] == 1, 5000);    // the arrival marker at (6,15)
        assertEquals(6, markers[0][3]);
        assertEquals(15, markers[0][4]);
        waitFor(() -> (Boolean) field("fadeActive") && shownMessage().equals("\u6211\u519b\u58eb\u6c14\u5927\u589e"), 10000);  // 我军士气大增
        assertEquals("own morale +10", 60, ((int[]) field("morale"))[0]);
        waitFor(() -> !(Boolean) field("scriptRunning"), 10000);
        assertEquals("the focus on the arrival cell clears the marker", 0, markers[0][0]);
        int[][] occ = (int[][]) field("occupancy");
        int[][] own = (int[][]) field("ownUnits");
        assertEquals("the reinforcement joins", 3, intField("ownCount"));
        // occupancy is [y][x], so cell (6,15) is occ[15][6] and holds own index 2; ownUnits[2][3]
        // and [4] are its x and y.
        assertEquals("own record 2 at (6,15)", 2, occ[15][6]);
        assertEquals(6, own[2][3]);
        assertEquals(15, own[2][4]);
        // Once: the reinforcement waits (等待 checks the events again, still day 2).
        select(6, 15);
        // Moving onto its own cell opens the after-move menu without walking; 等待 is row 0, reached
        // by pressing up until commandMenuIndex is 0.
        press(-5);                                  // 移动
        press(-5);                                  // onto its own cell
        afterMoveMenu();
        while (intField("commandMenuIndex") != 0) press(-1);
        press(-5);                                  // 等待
        assertEquals("its action is over", 11, own[2][13]);
        // The pause gives a repeat of the day-2 event time to start; scriptRunning must stay
        // false.
        Thread.sleep(500);
        assertFalse("no event runs again", (Boolean) field("scriptRunning"));
        assertEquals(3, intField("ownCount"));
    }

    @Test
    public void j29aVictoryEpilogueResultsNextCard() throws Exception {
        // Victory shows its message, saves with scenario 8 and only then moves to the epilogue,
        // state 16.
        weakenEnemies();
        attack(0);
        moveAndAttack(1, 7, 14);                    // class 1 shoots from two cells away
        waitFor(() -> (Boolean) field("fadeActive") && shownMessage().equals("\u6218\u6597\u80dc\u5229"), 5000);  // 战斗胜利
        assertEquals(12, intField("state"));
        waitFor(() -> savedScenario() == 8, 3000);  // saved with the next scenario
        waitFor(() -> intField("state") == 16, 10000);
        String[] epilogue = (String[]) inst("endingLines");
        assertEquals("scenario 7's epilogue", "\u5415\u5e03\u7684\u80cc\u53db\u3002\u4e00", epilogue[0]);
        while (intField("state") == 16) {
            press(-5);                              // fire scrolls on
            Thread.sleep(100);
        }
        assertEquals(17, intField("state"));
        assertEquals("tab 战斗结果", 0, intField("resultTab"));
        pixels();                                   // 击退敌军 我军损失 追加分数 占领村庄 得分
        int[] totals = (int[]) field("damageTotals");
        assertTrue("击退敌军: the enemies' troops lost", totals[0] >= 2);
        assertEquals("追加分数 for 2 days", 38000, totals[2]);
        press(-5);
        assertEquals("tab 武将等级提高", 1, intField("resultTab"));
        // With no skill learned, the results end after tab 1 and scenario 8's card follows; j29b
        // shows tab 2 when skills are learned.
        press(-5);                                  // no skill learned for scenario 8
        waitFor(() -> intField("state") == 13, 5000);
        assertEquals(8, intField("currentScenario"));
        assertEquals("\u7b2c08\u5173", ((String[]) field("briefings"))[0]);
        assertEquals(8, savedScenario());
    }

    @Test
    public void j29bLastScenarioVictoryLeadsToCredits() throws Exception {
        press(-7);                                  // card -> main menu
        waitFor(() -> intField("state") == 3, 5000);
        // Setup: progress as if scenarios 8..11 were won too (each plays as 7 did).
        setStatic("currentScenario", (byte) 12);
        // Down moves the highlight to the continue row before fire opens it, as the state 5 check
        // confirms.
        press(-2);                                  // 继续游戏
        press(-5);
        assertEquals(5, intField("state"));
        assertTrue((String.valueOf(field("startLine"))).contains("\u7b2c12\u5173"));
        press(-5);                                  // 开始
        waitFor(() -> intField("state") == 13, 5000);
        // Replays scenario 7's opening on scenario 12; the waitFor below holds until the
        // reinforcement has joined (ownCount 3).
        cardToBattle();
        endTurn();
        mapDialogue();
        press(-5);
        waitFor(() -> !(Boolean) field("scriptRunning") && intField("ownCount") == 3, 10000);
        weakenEnemies();
        attack(0);
        moveAndAttack(1, 7, 14);
        waitFor(() -> intField("state") == 16, 10000);
        assertEquals("scenario 12's epilogue", "\u4e3a\u4e86\u5bfb\u627e\u5927\u54e5\u5218",
                ((String[]) inst("endingLines"))[0]);
        while (intField("state") == 16) {
            press(-5);
            Thread.sleep(100);
        }
        assertEquals(0, intField("resultTab"));
        press(-5);
        assertEquals("level-ups", 1, intField("resultTab"));
        pixels();                                   // the tab paints
        press(-5);
        assertEquals("learned skills", 2, intField("resultTab"));
        // listEnd above 0 means at least one learned skill is listed on tab 2.
        assertTrue(intField("listEnd") > 0);
        pixels();
        while (intField("state") == 17) press(-5);
        assertEquals("the credits", 18, intField("state"));
    }

    @Test
    public void j31CreditsTurnPagesEveryThreeSecondsBackToTitle() throws Exception {
        assertEquals(0, inst("creditIndex"));
        int[] first = pixels();
        // creditIndex counts pages from 0, and the time from reaching page 1 to reaching page 2 is
        // one page's length, accepted between 2.5 and 4.5 s.
        waitFor(() -> inst("creditIndex").equals(1), 5000);
        long t1 = System.currentTimeMillis();
        assertFalse("another page shows", Arrays.equals(first, pixels()));
        waitFor(() -> inst("creditIndex").equals(2), 5000);
        long gap = System.currentTimeMillis() - t1;
        assertTrue("a page lasts 3 s: " + gap, gap > 2500 && gap < 4500);
        press(-7);
        waitFor(() -> intField("state") == 2, 5000);
    }
}
