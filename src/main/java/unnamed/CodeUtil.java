package unnamed;

/**
 * Helpers for the licence codes: device checksums, the phone code's digits, the uninstall code,
 * and the forms a key or licence command takes. No key scheme is here.
 */
public final class CodeUtil {

    /**
     * @param checkDigits the phone code's digits
     * @return the code shown once a licence is uninstalled, never 0
     */
    public final int uninstallCode(int checkDigits, String appId) {
        int code = hashDigits(checksum(checkDigits, appId), 6);
        return code == 0 ? 1 : code;
    }

    /**
     * @param days two decimal digits
     * @return the days counted from today, as storeStartDay takes them: 0 minus the days
     */
    public static int parseDays(String days) {
        return -Integer.parseInt(days);
    }

    /**
     * @return a checksum of the text, started from key
     */
    public static int checksum(int key, String text) {
        int sum = key;
        for (int i = 0; i < text.length(); i++) {
            sum = 31 * sum + text.charAt(i);
        }
        return sum;
    }

    /**
     * @return the letters and digits of an IMEI or device address, in upper case
     */
    public static String normalize(String address) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < address.length(); i++) {
            char c = address.charAt(i);
            if (Character.isDigit(c) || Character.isLowerCase(c) || Character.isUpperCase(c)) {
                buf.append(Character.toUpperCase(c));
            }
        }
        return buf.toString();
    }

    /**
     * @return the value, taken unsigned, reduced to at most the given number of decimal digits
     */
    public static int hashDigits(int value, int digits) {
        long limit = 1;
        for (int i = 0; i < digits; i++) {
            limit *= 10;
        }
        return (int) ((value & 0xFFFFFFFFL) % limit);
    }

    /**
     * @return the seed in groups of four characters, joined by '-'
     */
    public static String formatSeed(String seed) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < seed.length(); i++) {
            if (i > 0 && i % 4 == 0) {
                buf.append('-');
            }
            buf.append(seed.charAt(i));
        }
        return buf.toString();
    }

    /**
     * @return a key typed as a number (on a keypad) in its letters and digits form
     */
    public static String toKey(long number) {
        return Long.toString(number, 36);
    }

    /**
     * @return the licence command in code form: its first character has the top bit set
     */
    public static String toCommand(String command) {
        return (char) (command.charAt(0) | 0x80) + command.substring(1);
    }
}
