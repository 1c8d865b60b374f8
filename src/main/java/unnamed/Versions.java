package unnamed;

/**
 * Version strings as numbers that order as the versions do.
 */
public final class Versions {

    /**
     * @param version major.minor[.micro], e.g. "1.2.3"
     * @return major, minor and micro in 16 bits each, e.g. 0x100020003
     */
    public static long toNumber(String version) {
        long n = 0;
        int start = 0;
        for (int i = 0; i < 3; i++) {
            int part = 0;
            if (start <= version.length()) {
                int end = version.indexOf('.', start);
                if (end < 0) {
                    end = version.length();
                }
                part = Integer.parseInt(version.substring(start, end).trim());
                start = end + 1;
            }
            n = (n << 16) | (part & 0xFFFF);
        }
        return n;
    }
}
