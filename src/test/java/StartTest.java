import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends EmulatorTestBase {
    @Test
    public void introRunsThenTitleShows() throws Exception {
        assertEquals("the intro shows first", 0, intField("state"));
        waitFor(() -> intField("state") == 2, 20000);
    }
}
