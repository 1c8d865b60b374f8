package unnamed;

/**
 * Texts fetched by number. The texts themselves are not part of this source, so each one
 * stands as a marker made from its number.
 */
public final class Messages {

    public static Messages instance;

    public static String get(int id) {
        return "[" + id + "]";
    }
}
