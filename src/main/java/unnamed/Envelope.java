package unnamed;

/**
 * Content sealed under an id: a reply answers a request when its envelope carries the same id.
 */
public final class Envelope {

    private long id;
    private Object content;

    public Envelope(long id, Object content) {
        this.id = id;
        this.content = content;
    }

    public final long getId() {
        return id;
    }

    public final Object getContent() {
        return content;
    }

    /**
     * @return true when the other envelope carries the same id
     */
    public final boolean matches(Envelope other) {
        return other != null && other.id == id;
    }
}
