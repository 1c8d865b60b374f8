/*
 * Adds nothing to Intervals and runs that same application setup unchanged.
 */
package app;

public class Interango extends Intervals {
}
