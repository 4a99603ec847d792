import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Random;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Scenario 7 played through its first days, as a player does: the battle commands of the
 * command menus (进攻, 技巧, 战况, 保存, 支援) and the enemy turn's 反击/防御 choice. The methods
 * share one running game and run in name order, each going on from where the one before left
 * the battle.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleActionsTest extends EmulatorTestBase {
    static final int VILLAGE_X = 3, VILLAGE_Y = 14;

    @BeforeClass
    public static void toBattle() throws Exception {
        newGameToBattle();
        // Every hit roll lands (randomBelow returns 0), so each strike applies its damage and the
        // troop counts below are exact; a player would see the same strikes land some of the time.
        Field f = Class.forName(SCREEN).getDeclaredField("random");
        f.setAccessible(true);
        f.set(null, new Random() {
            @Override
            public int nextInt() {
                return 0;
            }
        });
    }

    static int[][] own() throws Exception {
        return (int[][]) field("ownUnits");
    }

    static int[][] enemy() throws Exception {
        return (int[][]) field("enemyUnits");
    }

    static boolean flag(String name) throws Exception {
        return (Boolean) field(name);
    }

    /** Moves the map cursor (free cursor, sub-state 0) with the arrow keys. */
    static void cursorTo(int x, int y) throws Exception {
        waitFor(() -> !flag("fadeActive"), 5000);
        for (int i = 0; i < 40 && (intField("cursorX") != x || intField("cursorY") != y); i++) {
            int cx = intField("cursorX"), cy = intField("cursorY");
            press(cx < x ? -4 : cx > x ? -3 : cy < y ? -2 : -1);
        }
        assertEquals("cursor x", x, intField("cursorX"));
        assertEquals("cursor y", y, intField("cursorY"));
    }

    /** Picks the entry of the open command menu whose label is labels[code], then fires. */
    static void choose(int code) throws Exception {
        waitFor(() -> flag("commandMenuOpen"), 5000);
        byte[][] menus = (byte[][]) field("commandMenus");
        int menu = intField("commandMenuId"), row = -1;
        for (int r = 0; r < menus[menu][0]; r++) {
            if (menus[menu][r + 1] == code) {
                row = r;
            }
        }
        assertTrue("menu " + menu + " offers " + ((String[]) field("labels"))[code], row >= 0);
        while (intField("commandMenuIndex") != row) {
            press(-2);
        }
        press(-5);
    }

    /** Walks the selected unit (sub-state 1) to (x, y) and waits for the after-move menu. */
    static void moveTo(int x, int y) throws Exception {
        choose(0);                                   // 移动
        assertEquals(1, intField("subState"));
        for (int i = 0; i < 20 && (intField("selectedX") != x || intField("selectedY") != y); i++) {
            int cx = intField("selectedX"), cy = intField("selectedY");
            press(cx < x ? -4 : cx > x ? -3 : cy < y ? -2 : -1);
        }
        press(-5);
        waitFor(() -> intField("subState") == 4 && flag("commandMenuOpen"), 5000);
    }

    /** Waits for the end of the fight that the last key started (sub-state 8, then 12 after a kill). */
    static void waitFightOver() throws Exception {
        waitFor(() -> intField("subState") != 8 && intField("subState") != 12, 15000);
    }

    /** Waits for the message that the game shows (fadeActive, messageId = labels index). */
    static void assertMessage(int label) throws Exception {
        assertTrue("a message is shown", flag("fadeActive"));
        assertEquals("message labels[" + label + "]", label, intField("messageId"));
        waitFor(() -> !flag("fadeActive"), 5000);  // and cleared after a moment
    }

    @Test
    public void a_emptyVillageHasNoSupport() throws Exception {
        int[][] villages = (int[][]) field("villages");
        assertEquals("the own village holds no troops on day 1", 0, villages[0][5]);
        cursorTo(VILLAGE_X, VILLAGE_Y);
        press(-5);
        waitFor(() -> flag("commandMenuOpen"), 3000);
        assertEquals("village menu 9", 9, intField("commandMenuId"));
        choose(10);                                  // 支援
        assertMessage(13);                           // 没有增援兵力
        assertEquals("no unit list", 0, intField("subState"));
        assertFalse(flag("commandMenuOpen"));
    }

    @Test
    public void b_battleStatusTabs() throws Exception {
        cursorTo(10, 12);                            // an empty cell: menu 8
        press(-5);
        choose(8);                                   // 战况
        assertEquals(17, intField("subState"));
        assertEquals("own tab", 0, intField("armyListSide"));
        int[] ownTab = pixels();
        press(-4);
        assertEquals("enemy tab", 1, intField("armyListSide"));
        int[] enemyTab = pixels();
        assertFalse("the enemy tab is drawn", Arrays.equals(ownTab, enemyTab));
        press(-2);                                   // two living units fill the list: no scroll
        assertEquals(0, intField("armyListTop"));
        press(-3);
        assertEquals("back to the own tab", 0, intField("armyListSide"));
        assertFalse("the own tab is drawn again", Arrays.equals(enemyTab, pixels()));
        press(-7);
        assertEquals("closed", 0, intField("subState"));
    }

    @Test
    public void c_skillRefusedForShortEnergy() throws Exception {
        cursorTo(5, 13);                             // the commander
        press(-5);
        choose(6);                                   // 技巧
        assertEquals("skill menu", 5, intField("subState"));
        assertEquals(0, own()[0][22]);
        press(-5);                                   // 落石 costs 100 energy
        assertMessage(68);                           // 精力值不足
        assertEquals("still the skill menu", 5, intField("subState"));
        assertEquals(0, own()[0][22]);
        press(-4);                                   // 未知: unlocked only in a later scenario
        press(-5);
        assertFalse("a locked skill does nothing", flag("fadeActive"));
        assertEquals(5, intField("subState"));
        press(-3);
    }

    @Test
    public void d_strategyCostsEnergyAndActs() throws Exception {
        // Energy rises by a few points a fight and a day; a player would need many days for 100.
        own()[0][22] = 100;
        assertEquals(50, ((int[]) field("morale"))[1]);
        press(-2);                                   // lower row: 嘲讽, enemy morale -10
        press(-5);
        assertEquals("energy paid", 0, own()[0][22]);
        assertEquals("enemy morale lowered", 40, ((int[]) field("morale"))[1]);
        waitFor(() -> flag("commandMenuOpen"), 3000);      // the command menu comes back
        assertEquals(3, intField("commandMenuId"));
    }

    @Test
    public void e_attackWindowCancelThenAttack() throws Exception {
        moveTo(5, 10);                               // next to enemy 0 at (5, 9)
        assertEquals("menu with 进攻", 1, intField("commandMenuId"));
        choose(1);                                   // 进攻
        assertEquals("target cursor", 7, intField("subState"));
        assertEquals(5, intField("targetX"));
        assertEquals(9, intField("targetY"));
        press(-4);                                   // the empty cell beside it
        assertEquals(6, intField("targetX"));
        press(-5);
        assertEquals("no enemy there", 7, intField("subState"));
        press(-3);
        press(-5);
        assertEquals("battle window", 6, intField("subState"));
        assertEquals("own fighter", 0, intField("baseIndex"));
        assertEquals("enemy fighter", 0, intField("attackerUnit"));
        assertEquals("hit chance", 75, intField("ownHitChance"));
        assertEquals("counter hit chance", 75, intField("enemyHitChance"));
        int[] window = pixels();
        press(-2);
        assertEquals("取消 highlighted", 1, intField("confirmIndex"));
        assertFalse("highlight drawn", Arrays.equals(window, pixels()));
        press(-5);
        assertEquals("取消 returns to the menu", 4, intField("subState"));
        assertTrue(flag("commandMenuOpen"));
        assertEquals(1500, enemy()[0][5]);
        choose(1);
        press(-5);
        assertEquals(0, intField("confirmIndex"));
        press(-5);                                   // 进攻
        waitFightOver();
        assertEquals("damage dealt", 1500 - 822, enemy()[0][5]);
        assertEquals("counter-attack taken", 2000 - 135, own()[0][5]);
        assertEquals("the commander has acted", 11, own()[0][13]);
    }

    @Test
    public void f_attackSkillCostsEnergy() throws Exception {
        cursorTo(7, 13);
        press(-5);
        moveTo(8, 10);                               // next to enemy 1 at (8, 9)
        choose(6);                                   // 技巧
        own()[1][22] = 200;                          // (energy: as above) 乱击 costs 200
        press(-5);
        assertEquals("target cursor", 7, intField("subState"));
        assertTrue("skill attack", flag("skillAttack"));
        press(-5);
        assertEquals("battle window", 6, intField("subState"));
        assertEquals("own fighter", 1, intField("baseIndex"));
        assertEquals("enemy fighter", 1, intField("attackerUnit"));
        press(-5);
        waitFightOver();
        assertEquals("energy paid, then 3 gained in the fight", 200 - 200 + 3, own()[1][22]);
        assertEquals("skill damage (attack +50 %)", 1500 - 1480, enemy()[1][5]);
        assertEquals("counter-attack taken", 3000 - 2, own()[1][5]);
    }

    /** Ends the own turn from menu 8 and waits for the first enemy attack's window. */
    static void endTurn() throws Exception {
        cursorTo(10, 12);
        press(-5);
        choose(7);                                   // 回合完
        waitFor(() -> intField("turnSide") == 1, 3000);
        waitFor(() -> intField("subState") == 6, 20000);
    }

    /** Waits for the own turn's free cursor, reading any dialogue on the way. */
    static void waitOwnTurn() throws Exception {
        waitFor(() -> {
            if (flag("scriptRunning") && intField("actionType") == 10) {
                press(-5);
            }
            return intField("turnSide") == 0 && intField("subState") == 0 && !flag("scriptRunning")
                    && !flag("fadeActive");
        }, 30000);
    }

    @Test
    public void g_enemyTurnDefend() throws Exception {
        endTurn();
        assertEquals("enemy 0 attacks", 0, intField("attackerUnit"));
        assertEquals("the commander", 0, intField("baseIndex"));
        press(-2);
        assertEquals("防御", 1, intField("confirmIndex"));
        press(-5);
        waitFightOver();
        assertEquals("defence +50 %: 90, not 135", 1865 - 90, own()[0][5]);
        assertEquals("no counter-attack", 678, enemy()[0][5]);
        waitFor(() -> intField("subState") == 6 || intField("turnSide") == 0, 20000);
        if (intField("subState") == 6) {
            press(-5);                               // 反击
        }
        waitOwnTurn();
        assertEquals(2, intField("dayCount"));
    }

    @Test
    public void h_supportFromVillage() throws Exception {
        int[][] villages = (int[][]) field("villages");
        assertEquals("the village gained troops for day 2", 300, villages[0][5]);
        cursorTo(VILLAGE_X, VILLAGE_Y);
        press(-5);
        waitFor(() -> flag("commandMenuOpen"), 3000);
        assertEquals(9, intField("commandMenuId"));
        choose(10);                                  // 支援
        assertEquals("unit list", 13, intField("subState"));
        assertEquals("three living units", 3, intField("aliveUnitCount"));
        int[] first = pixels();
        press(-2);
        assertEquals(1, intField("villageChoice"));
        assertFalse("the chosen row is drawn", Arrays.equals(first, pixels()));
        press(-5);                                   // to unit 1
        assertEquals(3000 - 2 + 300, own()[1][5]);
        assertEquals("morale +3", 33, own()[1][15]);
        assertEquals("village emptied", 0, villages[0][5]);
        assertEquals("village used this turn", 1, villages[0][4]);
        assertMessage(15);                           // 兵力支援结束
        assertEquals(0, intField("subState"));
    }

    @Test
    public void i_attackRemovesDefeatedUnit() throws Exception {
        assertEquals(20, enemy()[1][5]);
        assertEquals(4, enemy()[1][3]);
        assertEquals(9, enemy()[1][4]);
        cursorTo(5, 10);                             // the commander
        press(-5);
        moveTo(4, 10);                               // below enemy 1 at (4, 9)
        choose(1);                                   // 进攻
        assertEquals(4, intField("targetX"));
        assertEquals(9, intField("targetY"));
        press(-5);
        press(-5);
        waitFightOver();
        assertTrue("enemy 1 has no troops", enemy()[1][5] <= 0);
        assertEquals("enemy 1 left the map", -1, ((int[][]) field("occupancy"))[9][4]);
        assertEquals("the battle goes on", 12, intField("state"));
    }

    @Test
    public void j_skillRefusedOnWrongTerrain() throws Exception {
        cursorTo(6, 15);                             // the day-2 reinforcement
        press(-5);
        moveTo(5, 12);                               // three cells from enemy 0 at (5, 9)
        choose(6);                                   // 技巧
        own()[2][22] = 200;                          // (energy: as above) 激流 costs 200
        press(-4);                                   // 激流: not on plain ground
        press(-5);
        assertEquals("target cursor", 7, intField("subState"));
        assertEquals(5, intField("targetX"));
        assertEquals(9, intField("targetY"));
        press(-5);
        assertMessage(66);                           // 不能使用的地区
        assertEquals("no battle window", 7, intField("subState"));
        assertEquals("no energy paid", 200, own()[2][22]);
        press(-7);                                   // back to the menu, and undo the move
        choose(2);                                   // 取消
        press(-7);
        assertEquals(0, intField("subState"));
        assertEquals(6, own()[2][3]);
        assertEquals(15, own()[2][4]);
    }

    @Test
    public void k_saveWritesTheBattleToTheRecordStore() throws Exception {
        cursorTo(10, 12);
        press(-5);
        choose(9);                                   // 保存
        assertMessage(34);                           // 储存完毕
        RecordStore rs = RecordStore.openRecordStore(RecordStore.listRecordStores()[0], false);
        byte[] saved = rs.getRecord(2);
        rs.closeRecordStore();
        assertEquals("saved scenario", 7, saved[0]);
        assertEquals("saved day", 2, saved[1]);
        assertEquals("saved own units", 3, saved[2]);
    }

    @Test
    public void l_enemyTurnCounterAttack() throws Exception {
        endTurn();
        assertEquals("enemy 0 attacks", 0, intField("attackerUnit"));
        assertEquals("the commander", 0, intField("baseIndex"));
        assertEquals("反击", 0, intField("confirmIndex"));
        press(-5);
        waitFightOver();
        assertEquals("damage taken (own morale 60 since day 2)", 1773 - 122, own()[0][5]);
        assertEquals("the commander strikes back", 678 - 746, enemy()[0][5]);
    }
}
