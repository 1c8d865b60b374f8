package unnamed;

/**
 * Ends a wait for the user when the display is renewed or shut down.
 */
public final class CancelledException extends RuntimeException {
}
