import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator, headless and in this JVM, once per test class,
 * with RecordStores in memory. Surefire forks a new JVM per test class, so the game's
 * static fields and its RecordStores start fresh in each class (not in each test method).
 */
public abstract class EmulatorTestBase {
    public static final String MIDLET = "Midlet";
    public static final String SCREEN = "GameScreen";
    public static final int W = 240, H = 320;
    protected static MIDlet midlet;

    @BeforeClass
    public static void startEmulator() throws Exception {
        Headless.main(new String[] {"--resizableDevice", "" + W, "" + H,
                "--appclassloader", "system", MIDLET});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals(MIDLET)
                && display().getCurrent() != null, 10000);
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    /** The emulator's display input path: the one its keyboard and mouse handlers call. */
    protected static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet != null ? midlet : MIDletBridge.getCurrentMIDlet())
                .getDisplayAccess();
    }

    /** Press and release a raw key code (-1 up .. -7 right soft, '0'..'9', '*', '#'). */
    protected static void press(int keyCode) throws Exception {
        DisplayAccess d = display();
        d.keyPressed(keyCode);
        d.keyReleased(keyCode);
        sync(d);
    }

    protected static void tap(int x, int y) throws Exception {
        DisplayAccess d = display();
        d.pointerPressed(x, y);
        d.pointerReleased(x, y);
        sync(d);
    }

    /** Waits until the event thread has handled every event queued before, or the MIDlet quit. */
    protected static void sync(DisplayAccess d) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        d.getDisplay().callSerially(done::countDown);
        waitFor(() -> done.getCount() == 0 || destroyed(), 5000);
    }

    protected static void waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!Boolean.TRUE.equals(condition.call())) {
            assertTrue("condition not met in " + timeoutMs + " ms", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** A static field of the game canvas class (or of a superclass), by name. */
    protected static Object field(String name) throws Exception {
        for (Class<?> c = Class.forName(SCREEN); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(null);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    protected static int intField(String name) throws Exception {
        return ((Number) field(name)).intValue();
    }

    /** True once the MIDlet has called notifyDestroyed(). */
    protected static boolean destroyed() throws Exception {
        Field f = MIDlet.class.getDeclaredField("destroyed");
        f.setAccessible(true);
        return f.getBoolean(midlet);
    }

    /** The current screen as 0xAARRGGBB pixels, W*H, painted by the current Displayable. */
    protected static int[] pixels() {
        Image img = Image.createImage(W, H);
        display().paint(img.getGraphics());
        int[] rgb = new int[W * H];
        img.getRGB(rgb, 0, W, 0, 0, W, H);
        return rgb;
    }

    /** Plays a new game from the title to the free cursor on scenario 7's battle map. */
    protected static void newGameToBattle() throws Exception {
        waitFor(() -> intField("state") == 2, 20000);
        Thread.sleep(500);
        press(-5);                                  // title -> main menu
        waitFor(() -> intField("state") == 3, 5000);
        press(-5);                                  // new game; with no progress, no question
        waitFor(() -> intField("state") == 13, 5000);
        cardToBattle();
    }

    /** From a scenario's card (state 13) through its story and dialogue to the free cursor. */
    protected static void cardToBattle() throws Exception {
        press(-6);                                  // card -> story
        waitFor(() -> intField("state") == 14, 5000);
        press(-7);                                  // skip the story text
        waitFor(() -> intField("state") == 15, 5000);
        while (intField("state") == 15) {
            press(-5);                              // dialogue lines, then the battle loads
        }
        waitFor(() -> intField("state") == 12 && intField("subState") == 18, 10000);
        closeConditionsPanel();
    }

    /** Closes the day-1 conditions panel (it takes keys after a few ticks). */
    protected static void closeConditionsPanel() throws Exception {
        waitFor(() -> {
            press(-5);
            return intField("subState") == 0;
        }, 5000);
    }

    /** Steers the free cursor (sub-state 0) or the move destination (sub-state 1) with arrows. */
    protected static void goTo(int x, int y) throws Exception {
        String fx = intField("subState") == 1 ? "selectedX" : "cursorX";
        String fy = intField("subState") == 1 ? "selectedY" : "cursorY";
        for (int i = 0; i < 20 && intField(fy) != y; i++) press(intField(fy) < y ? -2 : -1);
        for (int i = 0; i < 20 && intField(fx) != x; i++) press(intField(fx) < x ? -4 : -3);
        assertEquals(fx, x, intField(fx));
        assertEquals(fy, y, intField(fy));
    }
}
