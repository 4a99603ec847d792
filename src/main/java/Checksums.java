/**
 * The integrity table: every GameScreen method checks its guardKeyN field against keys[N] before
 * it runs.
 */
public class Checksums {
    public static final int[] keys = new int[] { 63281, 39817, 11507, 47260, 51374, 20631, 17082, 14423 };
}
