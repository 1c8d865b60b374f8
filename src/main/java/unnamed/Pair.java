/*
 * Package-private holder pairing a target object with an argument array; the constructor sets both
 * fields, though neither is final.
 */
package unnamed;

final class Pair {

    Object target;
    Object[] args;

    Pair(Object target, Object[] args) {
        this.target = target;
        this.args = args;
    }
}
