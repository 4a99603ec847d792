import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Scenario 7's battle map on the player's first turn, played in order on one game:
 * the stage opens, browsing, select and move with cancel and refusals,
 * then 等待.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleMapTest extends EmulatorTestBase {
    static boolean bool(String name) throws Exception {
        return (Boolean) field(name);
    }

    /**
     * Whether the info box (top left, fill 0x242400) is painted. The game paints it only on a full
     * redraw, which each free-cursor tick asks for; needsRedraw is set here so that this
     * off-screen paint is such a full redraw, as the tick's own repaint is.
     */
    static boolean infoBoxShown() throws Exception {
        java.lang.reflect.Field f = Class.forName(SCREEN).getDeclaredField("needsRedraw");
        f.setAccessible(true);
        f.setBoolean(null, true);
        return (pixels()[20 * W + 50] & 0xffffff) == 0x242400;
    }

    static int[] own(int i) throws Exception {
        return ((int[][]) field("ownUnits"))[i];
    }

    static int occupant(int x, int y) throws Exception {
        return ((int[][]) field("occupancy"))[y][x];
    }

    @Test
    public void a_stageOpensWithDayBannerThenConditionsPanel() throws Exception {
        List<Integer> seen = new ArrayList<>();
        Thread watch = new Thread(() -> {
            try {
                while (!Thread.interrupted()) {
                    if (intField("state") == 12) {
                        int sub = intField("subState");
                        if (seen.isEmpty() || seen.get(seen.size() - 1) != sub) seen.add(sub);
                    }
                    Thread.sleep(5);
                }
            } catch (Exception e) {
                // interrupted: done
            }
        });
        watch.start();
        newGameToBattle();
        watch.interrupt();
        watch.join();
        assertEquals("day banner, day-1 conditions panel, free cursor", "[10, 18, 0]",
                seen.subList(seen.indexOf(10), seen.size()).toString());
        assertEquals("day 1", 1, intField("dayCount"));
        assertEquals("the cursor starts on the commander", 5, intField("cursorX"));
        assertEquals(13, intField("cursorY"));
        assertEquals(0, intField("selectedUnit"));
    }

    @Test
    public void b_browseCursorUnitsVillageMinimap() throws Exception {
        press(-4);
        press(-4);                                  // (5,13) -> (7,13): own unit 1
        assertEquals(7, intField("cursorX"));
        assertEquals("info box: unit under the cursor", 1, intField("selectedUnit"));
        waitFor(BattleMapTest::infoBoxShown, 1000);
        press(-1);                                  // (7,12): nothing there
        assertEquals(12, intField("cursorY"));
        assertEquals(-1, intField("selectedUnit"));
        assertEquals(-1, intField("selectedVillage"));
        assertTrue("no info box on an empty cell", !infoBoxShown());
        press('#');                                 // switch village: the own village (3,14)
        assertEquals(3, intField("cursorX"));
        assertEquals(14, intField("cursorY"));
        assertEquals("info box: village", 0, intField("selectedVillage"));
        waitFor(BattleMapTest::infoBoxShown, 1000);
        assertEquals(-1, intField("selectedUnit"));
        press('*');                                 // switch unit: the next own unit
        assertEquals(0, intField("selectedUnit"));
        assertEquals(5, intField("cursorX"));
        assertEquals(13, intField("cursorY"));
        assertEquals(-1, intField("selectedVillage"));
        press('*');
        assertEquals(1, intField("selectedUnit"));
        assertEquals(7, intField("cursorX"));
        press('0');                                 // minimap; any key closes it first
        assertTrue(bool("minimapShown"));
        press(-3);
        assertTrue(!bool("minimapShown"));
        assertEquals("the closing key does not move the cursor", 7, intField("cursorX"));
        int vx = intField("viewX"), vy = intField("viewY");   // the 20x20 map is wider than the view
        press('6');                                 // page right by 3 columns
        assertEquals(vx + 3, intField("viewX"));
        press('2');                                 // page up (to the top edge)
        assertEquals(Math.max(0, vy - 3), intField("viewY"));
        press('8');                                 // page down, stopping at the bottom edge
        assertEquals(20 - 18, intField("viewY"));
        press('4');
        assertEquals(vx, intField("viewX"));
        press('6');
        press('5');                                 // centre on the cursor (7,13) again
        assertEquals(vx, intField("viewX"));
        assertEquals(20 - 18, intField("viewY"));
        goTo(14, 13);
        press('4');                                 // the cursor is left one column past the view
        assertEquals(intField("viewX") + 14, intField("cursorX"));
        press(-5);                                  // fire scrolls to it, and opens no menu
        assertTrue("scrolled", intField("cursorX") < intField("viewX") + 14);
        assertTrue(!bool("commandMenuOpen"));
        press('*');                                 // back to the commander
        assertEquals(0, intField("selectedUnit"));
    }

    @Test
    public void c_selectMoveWalkThenCancelPutsUnitBack() throws Exception {
        press(-5);                                  // fire on the commander: command menu 3
        assertTrue("command menu open", bool("commandMenuOpen"));
        assertEquals("移动 技巧 (no enemy in range)", 3, intField("commandMenuId"));
        press(-5);                                  // 移动: the reach overlay
        assertEquals(1, intField("subState"));
        int[][] reach = (int[][]) field("reachMap");
        assertEquals("class 0 moves 5", 5, reach[6][6]);
        assertEquals("two cells up leaves 3", 3, reach[4][6]);
        assertTrue("the enemy at (5,9) blocks", reach[2][6] < 0);
        goTo(4, 11);                                // two up, one left
        press(-5);
        assertEquals("walking", 3, intField("subState"));
        int startX = intField("moveScreenX"), startY = intField("moveScreenY");
        waitFor(() -> intField("moveScreenX") != startX || intField("moveScreenY") != startY, 3000);
        assertEquals("the walk starts with the step left", startY, intField("moveScreenY"));
        waitFor(() -> intField("subState") == 4 && bool("commandMenuOpen"), 5000);   // the menu opens
        assertTrue("the walk ends left of and above its start",
                intField("moveScreenX") < startX && intField("moveScreenY") < startY);
        assertEquals(4, own(0)[3]);
        assertEquals(11, own(0)[4]);
        assertEquals(0, occupant(4, 11));
        assertEquals(-1, occupant(5, 13));
        assertTrue("after-move menu", bool("commandMenuOpen"));
        assertEquals("等待 技巧 取消", 0, intField("commandMenuId"));
        press(-7);                                  // cancel: back to the old cell, destination again
        assertEquals(1, intField("subState"));
        assertEquals(5, own(0)[3]);
        assertEquals(13, own(0)[4]);
        assertEquals(0, occupant(5, 13));
        assertEquals(-1, occupant(4, 11));
    }

    @Test
    public void d_unreachableOrOccupiedCellIsRefused() throws Exception {
        // still choosing the commander's destination
        goTo(7, 13);                                // own unit 1 stands there
        press(-5);
        assertEquals("occupied: refused", 1, intField("subState"));
        goTo(5, 9);                                 // the enemy
        press(-5);
        assertEquals("enemy cell: refused", 1, intField("subState"));
        goTo(4, 8);                                 // six cells away, range 5
        press(-5);
        assertEquals("out of reach: refused", 1, intField("subState"));
        assertEquals(5, own(0)[3]);
        assertEquals(13, own(0)[4]);
        press(-7);                                  // cancel the move: free cursor, unit can act
        assertEquals(0, intField("subState"));
        assertTrue(own(0)[13] <= 1);
    }

    @Test
    public void e_waitMarksUnitDoneAndSelectsNext() throws Exception {
        goTo(5, 13);
        press(-5);                                  // commander: menu 3 (移动 技巧)
        press(-5);                                  // 移动
        goTo(5, 13);
        press(-5);                                  // stay on its cell: no walk, after-move menu
        waitFor(() -> intField("subState") == 4 && bool("commandMenuOpen"), 3000);
        assertEquals(0, intField("commandMenuId"));
        assertEquals("等待 is the first entry", 0, intField("commandMenuIndex"));
        press(-5);                                  // 等待
        assertEquals("done", 11, own(0)[13]);
        assertEquals(0, intField("subState"));
        assertEquals("next unit selected", 1, intField("selectedUnit"));
        assertEquals(7, intField("cursorX"));
        assertEquals(13, intField("cursorY"));
        goTo(5, 13);
        press(-5);                                  // a unit that has acted: menu 8, not its commands
        assertEquals(8, intField("commandMenuId"));
        press(-7);
        goTo(5, 9);
        press(-5);                                  // an enemy: menu 8 too
        assertEquals(8, intField("commandMenuId"));
        press(-7);
        assertTrue(!bool("commandMenuOpen"));
    }
}
