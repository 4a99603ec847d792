/*
 * Checks that the game opens on the intro (state 0) and reaches the title (state 2) within 20
 * seconds, with no exception text in anything printed to stdout or stderr meanwhile.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class StartTest extends EmulatorTestBase {
    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();

    static {
        // Both streams feed one auto-flushing buffer, which the final check searches.
        PrintStream both = new PrintStream(log, true);
        System.setOut(both);
        System.setErr(both);
    }

    @Test
    public void introRunsThenTitleShows() throws Exception {
        assertEquals("the intro shows first", 0, intField("state"));
        waitFor(() -> intField("state") == 2, 20000);
        Thread.sleep(500);
        assertFalse(log.toString(), log.toString().contains("Exception"));
    }
}
