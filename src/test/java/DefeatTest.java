import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Scenario 7 lost twice: by the commander's fall, then by losing every unit (commander last). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DefeatTest extends ScenarioPlay {

    @Test
    public void aCommanderFallsDefeatThenRetry() throws Exception {
        newGameToBattle();
        weakenOwn(0);
        byte[] ad = (byte[]) field("actionData");
        assertEquals("the commander's event", 4, ad[0]);
        endTurn();                                  // an enemy strikes the commander
        waitFor(() -> (Boolean) field("fadeActive") && shownMessage().equals("\u6218\u6597\u5931\u8d25"), 5000);  // 战斗失败
        assertEquals(12, intField("state"));
        assertEquals("the commander's event fired", -1, ad[0]);
        // the continue screen (its line is built just after the state changes)
        waitFor(() -> intField("state") == 5 && String.valueOf(field("serverUrl")).contains("\u7b2c7\u5173"), 5000);
        assertFalse("endBattle cleared the script", (Boolean) field("failed"));
        press(-5);                                  // 开始: retry scenario 7
        waitFor(() -> intField("state") == 13, 5000);
        assertEquals(7, intField("chapter2"));
    }

    @Test
    public void bLosingEveryUnitEndsTheSameWay() throws Exception {
        press(-6);
        waitFor(() -> intField("state") == 14, 5000);
        press(-7);
        waitFor(() -> intField("state") == 15, 5000);
        while (intField("state") == 15) press(-5);
        waitFor(() -> intField("state") == 12 && intField("subState") == 18, 10000);
        closeConditionsPanel();
        // The commander falls last: it goes out of the enemies' reach, and unit 1 stays.
        select(5, 13);
        press(-5);                                  // 移动
        for (int n = 0; n < 4; n++) press(-2);
        press(-3);
        press(-5);                                  // to (4,17)
        afterMoveMenu();
        press(-5);                                  // 等待
        int[][] own = (int[][]) field("ownUnits");
        assertEquals(17, own[0][4]);
        weakenOwn(1);
        endTurn();                                  // an enemy kills unit 1
        assertTrue("unit 1 lost", own[1][5] <= 0);
        mapDialogue();                              // day 2: the reinforcement's dialogue
        press(-5);
        waitFor(() -> !(Boolean) field("failed") && intField("ownCount") == 3, 10000);
        weakenOwn(2);
        int[] cell = freeCellNextToEnemy();
        moveAndAttack(2, cell[0], cell[1]);         // the counter-attack kills it
        assertTrue("the reinforcement lost", own[2][5] <= 0);
        weakenOwn(0);
        for (int day = 0; day < 3 && !(Boolean) field("failed"); day++) {
            endTurn();                              // until an enemy reaches the commander
        }
        waitFor(() -> (Boolean) field("fadeActive") && shownMessage().equals("\u6218\u6597\u5931\u8d25"), 5000);  // 战斗失败
        assertTrue(own[0][5] <= 0);
        // The commander is among the lost, and its event (checked first after a kill) ends
        // the battle; the all-units-lost branch ends it the same way (message 17, step 17).
        waitFor(() -> intField("state") == 5, 5000);
        assertFalse((Boolean) field("failed"));
    }

    /** An empty cell next to a living enemy, for the reinforcement at (6,15) to reach. */
    static int[] freeCellNextToEnemy() throws Exception {
        int[][] en = (int[][]) field("enemyUnits");
        int[][] occ = (int[][]) field("occupancy");
        int[][] d = {{0, 1}, {-1, 0}, {1, 0}, {0, -1}};
        for (int e = 0; e < intField("enemyCount"); e++) {
            for (int[] s : d) {
                int x = en[e][3] + s[0], y = en[e][4] + s[1];
                if (en[e][5] > 0 && y >= 0 && y < 18 && x >= 0 && x < 14 && occ[y][x] == -1
                        && Math.abs(x - 6) + Math.abs(y - 15) <= 6) {
                    return new int[] {x, y};
                }
            }
        }
        throw new AssertionError("no enemy in reach");
    }
}
