import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Scenario 7 over three rounds, on one game: 回合完 and the enemy turn. Day 1 the own
 * units stand out of reach, so the enemies march to their group goal; day 2 they attack, and
 * after enemy 0 falls the other enemy's attack is no defeat.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TurnTest extends EmulatorTestBase {
    static int[][] table(String name) throws Exception {
        return (int[][]) field(name);
    }

    /** Own unit at (x,y): 移动 to (toX,toY), then 等待. */
    static void moveAndWait(int x, int y, int toX, int toY) throws Exception {
        goTo(x, y);
        press(-5);                                  // command menu 3: 移动 技巧
        press(-5);                                  // 移动
        goTo(toX, toY);
        press(-5);
        ScenarioPlay.afterMoveMenu();               // the game thread opens the menu after the walk
        press(-5);                                  // 等待
    }

    /** Fire on an empty cell opens menu 8 (回合完 战况 保存); its first entry ends the turn. */
    static void endTurn() throws Exception {
        goTo(11, 3);
        press(-5);
        assertEquals("menu 8", 8, intField("commandMenuId"));
        press(-5);                                  // 回合完
    }

    /**
     * Plays the enemy turn: every battle window (sub-state 6) gets the choice `choice` (0 反击,
     * 1 防御) and is confirmed; the day-2 dialogue is advanced. Returns the sub-states seen.
     */
    static List<Integer> playUntilPlayerCursor(int choice) throws Exception {
        List<Integer> seen = new ArrayList<>();
        waitFor(() -> {
            int sub = intField("subState");
            if (seen.isEmpty() || seen.get(seen.size() - 1) != sub) seen.add(sub);
            if (intField("turnSide") == 1 && sub == 6) {
                while (intField("confirmIndex") != choice) press(-2);
                press(-5);
            } else if ((Boolean) field("scriptRunning")) {
                press(-5);                          // a scripted dialogue line
            }
            return intField("turnSide") == 0 && sub == 0 && !(Boolean) field("scriptRunning");
        }, 60000);
        return seen;
    }

    @Test
    public void a_endTurnFlipsSideAndTakesVillage() throws Exception {
        newGameToBattle();
        // Setup: the village (3,14) held by the enemy, as after an enemy stood on it at the end of
        // an enemy turn (reachable in play, but only after several turns).
        table("villages")[0][3] = 1;
        moveAndWait(5, 13, 3, 14);                  // commander onto the village
        moveAndWait(7, 13, 7, 17);                  // unit 1 out of the enemies' reach
        endTurn();
        assertEquals("enemy side", 1, intField("turnSide"));
        assertEquals("the village changes owner", 0, table("villages")[0][3]);
        assertEquals("no income yet", 0, table("villages")[0][5]);
        assertEquals("still day 1", 1, intField("dayCount"));
    }

    @Test
    public void b_enemiesMarchToGoalThenPlayerTurnReturns() throws Exception {
        List<Integer> seen = playUntilPlayerCursor(0);
        assertTrue("no attack on day 1: " + seen, !seen.contains(6));
        int[][] enemy = table("enemyUnits");
        assertEquals("enemy 0 reached the goal (5,13)", 5, enemy[0][3]);
        assertEquals(13, enemy[0][4]);
        assertEquals("enemy 1 came 4 cells nearer (7 -> 3)", 3,
                Math.abs(enemy[1][3] - 5) + Math.abs(enemy[1][4] - 13));
        assertEquals("day 2", 2, intField("dayCount"));
        assertTrue("the day-1 panel does not return: " + seen, !seen.contains(18));
        assertEquals("the village pays 300", 300, table("villages")[0][5]);
        assertTrue("own units can act again", table("ownUnits")[0][13] <= 1);
    }

    @Test
    public void c_enemyUnit0KilledThenAnEnemyAttacksAndTheBattleGoesOn() throws Exception {
        int[][] enemy = table("enemyUnits");
        enemy[0][5] = 1;                            // setup: the next blow kills enemy 0 ...
        enemy[0][9] = -100;                         // ... and surely hits (as a longer fight would)
        ScenarioPlay.moveAndAttack(0, 4, 13);       // the commander, beside enemy 0 at (5,13)
        waitFor(() -> enemy[0][5] <= 0 && intField("subState") == 0, 15000);
        endTurn();
        List<Integer> seen = playUntilPlayerCursor(0);
        assertTrue("an enemy attacked: " + seen, seen.contains(6));
        assertEquals("the battle goes on", 12, intField("state"));
        assertEquals("day 3", 3, intField("dayCount"));
    }
}
