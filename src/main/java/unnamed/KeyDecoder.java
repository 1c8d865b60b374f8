package unnamed;

/**
 * Decodes a licence key into the licence commands it carries. This one holds no key scheme: the
 * maker's is not in this code, so it refuses every key.
 */
public final class KeyDecoder {

    public KeyDecoder(KeyGenerator generator) {
    }

    /**
     * @throws IllegalArgumentException always: no key is accepted
     */
    public final String decode(String seed, String phoneCode, String key) {
        throw new IllegalArgumentException("Key refused");
    }
}
