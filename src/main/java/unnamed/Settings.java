/*
 * Holds setting strings in a static array that init must size before set can store any index.
 */
package unnamed;

/**
 * A numbered table of setting strings.
 */
public final class Settings {
    private static String[] values;

    private Settings() {
    }

    public static void init(int count) {
        values = new String[count];
    }

    public static void set(int index, String value) {
        values[index] = value;
    }
}
