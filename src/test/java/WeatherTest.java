import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Scenario 8 is fought in weather 1, where the reinforcement's 激流 cannot be used. */
public class WeatherTest extends ScenarioPlay {
    @Test
    public void skillRefusedInTheWrongWeather() throws Exception {
        waitFor(() -> intField("state") == 2, 20000);
        // Winning scenario 7 leaves chapter 8; winning takes a whole battle, so it is set here.
        setStatic("currentScenario", (byte) 8);
        Thread.sleep(500);
        press(-5);                                  // the main menu, continue preselected
        press(-5);                                  // continue
        press(-5);                                  // 开始: scenario 8's card
        waitFor(() -> intField("state") == 13, 5000);
        cardToBattle();
        assertEquals("weather", 1, intField("weather"));
        endTurn();
        mapDialogue();                              // day 2: the reinforcement arrives
        press(-5);
        waitFor(() -> !(Boolean) field("scriptRunning") && intField("ownCount") == 3, 10000);
        select(6, 15);
        press(-2);                                  // 移动 技巧: 技巧
        press(-5);
        assertEquals("skill menu", 5, intField("subState"));
        int[][] own = (int[][]) field("ownUnits");
        own[2][22] = 200;                           // energy for 激流 (200); it grows slowly in play
        press(-4);                                  // 激流
        press(-5);
        assertEquals("不能使用的天气", shownMessage());
        assertEquals("still the skill menu", 5, intField("subState"));
        assertEquals("no energy paid", 200, own[2][22]);
        waitFor(() -> !(Boolean) field("fadeActive"), 5000);
    }
}
