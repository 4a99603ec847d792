import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.rms.RecordStore;

/** Helpers for the menu tests: instance fields of the game canvas, menu rows, the saved records. */
abstract class MenuSupport extends EmulatorTestBase {
    /** The game's record store: the only one the MIDlet keeps. */
    static String store() throws Exception {
        return RecordStore.listRecordStores()[0];
    }

    private static Object game;

    /** The running GameScreen (kept, so it can be read while another screen shows). */
    static Object screen() throws Exception {
        Object current = display().getCurrent();
        if (current != null && current.getClass().getName().equals(SCREEN)) {
            game = current;
        }
        return game;
    }

    /** An instance field of the game canvas (or a static one read through it). */
    static Object inst(String name) throws Exception {
        Field f = Class.forName(SCREEN).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(screen());
    }

    static int instInt(String name) throws Exception {
        return ((Number) inst(name)).intValue();
    }

    /** The MIDI track the game has started, -1 when none plays (GameScreen.currentMidiId). */
    static int track() throws Exception {
        return instInt("currentMidiId");
    }

    static void setStatic(String name, Object value) throws Exception {
        Field f = Class.forName(SCREEN).getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** On the main menu (state 3): moves the highlight down to row n and opens it with fire. */
    static void openRow(int n) throws Exception {
        for (int i = 0; i < 6 && intField("lastMode") != n; i++) {
            press(-2);
        }
        press(-5);
    }

    /** Record id of the game's record store, as saved. */
    static byte[] record(int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store(), false);
        try {
            return rs.getRecord(id);
        } finally {
            rs.closeRecordStore();
        }
    }

    static int numRecords() throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store(), false);
        try {
            return rs.getNumRecords();
        } finally {
            rs.closeRecordStore();
        }
    }

    /** Runs the game's loadGame(), as the constructor does on the next start of the MIDlet. */
    static void loadGameAsOnNextStart() throws Exception {
        Method m = Class.forName(SCREEN).getDeclaredMethod("loadGame");
        m.setAccessible(true);
        m.invoke(screen());
    }
}
