/*
 * Plays a new game up to scenario 7's battle map, then checks the scenario number, which unit
 * stands on each start cell, and that the player moves first.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BattleLoadTest extends EmulatorTestBase {
    @Test
    public void newGameReachesScenario7MapWithUnitsPlaced() throws Exception {
        newGameToBattle();
        assertEquals(7, intField("currentScenario"));
        // Rows are y, columns x: [13][5] is cell (5, 13).
        int[][] occupancy = (int[][]) field("occupancy");
        assertEquals("own commander", 0, occupancy[13][5]);
        assertEquals("own unit 1", 1, occupancy[13][7]);
        // Enemy entries are offset by 5, so enemy 0 reads 5; -1 marks an empty cell.
        assertEquals("enemy 0", 5, occupancy[9][5]);
        assertEquals("enemy 1", 6, occupancy[9][8]);
        assertEquals("the reinforcement waits for day 2", -1, occupancy[15][6]);
        assertEquals("the player's turn", 0, intField("turnSide"));
    }
}
