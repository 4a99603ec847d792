import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Scenario 7 lost by the commander's fall, then retried from the continue screen. */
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
        waitFor(() -> intField("state") == 5 && String.valueOf(field("startLine")).contains("\u7b2c7\u5173"), 5000);
        assertFalse("endBattle cleared the script", (Boolean) field("scriptRunning"));
        int[] screen = pixels();
        assertNotEquals("the frame's top-left image is drawn", 0xff000000,
                screen[(intField("boardY") + 3) * W + intField("boardX") + 3]);
        press(-5);                                  // 开始: retry scenario 7
        waitFor(() -> intField("state") == 13, 5000);
        assertEquals(7, intField("currentScenario"));
    }
}
