package unnamed;

/**
 * Build details of the application, set once by the MIDlet class.
 */
public final class AppConfig {

    public static String appName;
    public static int buildDate;
    public static int buildNumber;
}
