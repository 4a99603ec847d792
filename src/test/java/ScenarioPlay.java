import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.rms.RecordStore;

/** What a player does on the battle map, as keys; shared by the scenario-flow test classes. */
public abstract class ScenarioPlay extends EmulatorTestBase {

    /** An instance field of the game screen (the MIDlet's current Displayable). */
    static Object inst(String name) throws Exception {
        Object screen = display().getCurrent();
        Field f = screen.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(screen);
    }

    /** The pop-up message's text: labels[messageId] (drawn while fadeActive). */
    static String shownMessage() throws Exception {
        return ((String[]) field("labels"))[intField("messageId")];
    }

    static void setStatic(String name, Object value) throws Exception {
        Field f = Class.forName(SCREEN).getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** The scenario number kept in the record store (record 1, byte 4). */
    static int savedScenario() throws Exception {
        RecordStore rs = RecordStore.openRecordStore(RecordStore.listRecordStores()[0], false);
        try {
            return rs.getRecord(1)[4];
        } finally {
            rs.closeRecordStore();
        }
    }

    /** Offset of the event record of this kind whose payload starts b0 b1, or -1. */
    static int findRecord(byte[] ad, int kind, int b0, int b1) {
        for (int i = 0; ; ) {
            int len = (ad[i + 1] & 0xFF) << 24 | (ad[i + 2] & 0xFF) << 16 | (ad[i + 3] & 0xFF) << 8 | (ad[i + 4] & 0xFF);
            if (ad[i] == kind && ad[i + 5] == b0 && ad[i + 6] == b1) return i;
            if (len == 0) return -1;
            i += len;
        }
    }

    /** Waits for a scripted dialogue line on the map (step 10; its speaker is looked up after). */
    static void mapDialogue() throws Exception {
        waitFor(() -> (Boolean) field("scriptRunning") && intField("actionType") == 10, 10000);
        Thread.sleep(200);
    }

    /** Waits for the walk to end and the menu after a move to open (the game thread opens it). */
    static void afterMoveMenu() throws Exception {
        waitFor(() -> intField("subState") == 4 && (Boolean) field("commandMenuOpen"), 5000);
    }

    /** Moves the free cursor with the arrows to (x, y) and presses fire: a menu opens. */
    static void select(int x, int y) throws Exception {
        waitFor(() -> intField("subState") == 0 && !(Boolean) field("fadeActive"), 10000);
        Thread.sleep(300);                          // the game thread may still place the cursor
        for (int n = 0; n < 40 && (intField("cursorX") != x || intField("cursorY") != y); n++) {
            int cx = intField("cursorX"), cy = intField("cursorY");
            press(cx < x ? -4 : cx > x ? -3 : cy < y ? -2 : -1);
        }
        assertEquals(x, intField("cursorX"));
        assertEquals(y, intField("cursorY"));
        press(-5);
        assertTrue("a menu opens", (Boolean) field("commandMenuOpen"));
    }

    /**
     * 回合完 on an empty cell, then the enemy turn (反击 whenever an enemy attacks), until the
     * player's turn or a defeat.
     */
    static void endTurn() throws Exception {
        select(9, 14);
        assertEquals("回合完 战况 保存", 8, intField("commandMenuId"));
        press(-5);
        waitFor(() -> intField("turnSide") == 1, 5000);
        long end = System.currentTimeMillis() + 60000;
        while (intField("turnSide") == 1 && !(Boolean) field("scriptRunning")) {
            assertTrue("the enemy turn ends", System.currentTimeMillis() < end);
            if (intField("subState") == 6) press(-5);
            Thread.sleep(50);
        }
    }

    /**
     * Setup, so that two attacks win the battle: the enemies' troops (field 5) drop to 1 and
     * their field 9, which lowers the attacker's hit chance, to -100 (the chance caps at 99 %: a
     * sure hit). A player gets there by fighting longer.
     */
    static void weakenEnemies() throws Exception {
        int[][] en = (int[][]) field("enemyUnits");
        for (int e = 0; e < intField("enemyCount"); e++) {
            en[e][5] = 1;
            en[e][9] = -100;
        }
    }

    /**
     * Setup for a defeat: own unit u keeps 1 troop and its field 9 drops to -100, so the next
     * enemy blow (attack or counter-attack) surely hits and kills it.
     */
    static void weakenOwn(int u) throws Exception {
        int[][] own = (int[][]) field("ownUnits");
        own[u][5] = 1;
        own[u][9] = -100;
    }

    /** 进攻 with own unit u from where it stands. */
    static void attack(int u) throws Exception {
        int[][] own = (int[][]) field("ownUnits");
        select(own[u][3], own[u][4]);
        assertEquals("移动 进攻 技巧", 2, intField("commandMenuId"));
        press(-2);
        fight();
    }

    /** 移动 own unit u to (x, y), then 进攻. */
    static void moveAndAttack(int u, int x, int y) throws Exception {
        int[][] own = (int[][]) field("ownUnits");
        select(own[u][3], own[u][4]);
        press(-5);                                  // 移动
        assertEquals(1, intField("subState"));
        for (int n = 0; n < 20 && intField("selectedX") != x; n++) press(intField("selectedX") < x ? -4 : -3);
        for (int n = 0; n < 20 && intField("selectedY") != y; n++) press(intField("selectedY") < y ? -2 : -1);
        press(-5);
        afterMoveMenu();
        assertEquals("等待 进攻 技巧 取消, on 进攻", 1, intField("commandMenuIndex"));
        fight();
    }

    /** From the menu entry 进攻: the first target, then 进攻 in the battle window. */
    static void fight() throws Exception {
        press(-5);
        assertEquals(7, intField("subState"));
        press(-5);
        assertEquals(6, intField("subState"));
        press(-5);
        waitFor(() -> intField("subState") != 8 && intField("subState") != 6, 30000);
    }
}
