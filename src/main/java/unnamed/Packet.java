/*
 * Turns a tree of values into bytes and back: each value is written as a one-byte tag followed by
 * its data, and Envelope contents and Vector elements are written and read recursively in the same
 * way. Both encode and decode store their result in object, which getObject returns. Decoding
 * reads one value at a time and relies on the tag to decide how many bytes follow.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Binary form of the licence record and of the registration request and reply: each value is a
 * type byte followed by its data. It carries Envelope, Vector, Integer, Long, Byte, String,
 * byte[] and null.
 */
public final class Packet {

    /**
     * These tags are the first byte of every value, so renumbering them makes bytes written
     * earlier unreadable.
     */
    private static final byte NULL = 0, ENVELOPE = 1, VECTOR = 2, INTEGER = 3, LONG = 4, BYTE = 5,
        STRING = 6, BYTES = 7;

    private Object object;

    /**
     * @return the object last encoded or decoded
     */
    public final Object getObject() {
        return object;
    }

    public final byte[] encode(Object o) {
        // Stored before writing, so object holds o even when encoding fails.
        object = o;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(buf), o);
        } catch (IOException e) {
            // writeUTF throws an IOException for a string over 65535 encoded bytes; it is rethrown
            // unchecked, keeping only its text.
            throw new RuntimeException(e.toString());
        }
        return buf.toByteArray();
    }

    /**
     * @throws IOException if the data is not a packet
     */
    public final Object decode(byte[] data) throws IOException {
        // Bytes after the first complete value are ignored; data that ends too soon raises
        // EOFException.
        object = read(new DataInputStream(new ByteArrayInputStream(data)));
        return object;
    }

    private static void write(DataOutputStream out, Object o) throws IOException {
        if (o == null) {
            out.writeByte(NULL);
        } else if (o instanceof Envelope) {
            Envelope envelope = (Envelope) o;
            out.writeByte(ENVELOPE);
            // Example: Envelope(7, Integer 5) becomes tag 1, 8 bytes of id, tag 3 and 4 bytes of
            // value, 14 bytes in all.
            out.writeLong(envelope.getId());
            write(out, envelope.getContent());
        } else if (o instanceof Vector) {
            Vector v = (Vector) o;
            out.writeByte(VECTOR);
            // The element count comes first so that read knows how many values to take.
            out.writeInt(v.size());
            for (int i = 0; i < v.size(); i++) {
                write(out, v.elementAt(i));
            }
        } else if (o instanceof Integer) {
            out.writeByte(INTEGER);
            out.writeInt(((Integer) o).intValue());
        } else if (o instanceof Long) {
            out.writeByte(LONG);
            out.writeLong(((Long) o).longValue());
        } else if (o instanceof Byte) {
            out.writeByte(BYTE);
            out.writeByte(((Byte) o).byteValue());
        } else if (o instanceof String) {
            out.writeByte(STRING);
            out.writeUTF((String) o);
        } else if (o instanceof byte[]) {
            byte[] b = (byte[]) o;
            out.writeByte(BYTES);
            out.writeInt(b.length);
            out.write(b);
        } else {
            // o is non-null here because null is handled first.
            throw new IllegalArgumentException("Packet cannot carry " + o.getClass().getName());
        }
    }

    private static Object read(DataInputStream in) throws IOException {
        byte type = in.readByte();
        switch (type) {
        case NULL:
            return null;
        case ENVELOPE:
            long id = in.readLong();
            return new Envelope(id, read(in));
        case VECTOR:
            int size = in.readInt();
            Vector v = new Vector();
            for (int i = 0; i < size; i++) {
                v.addElement(read(in));
            }
            return v;
        case INTEGER:
            return new Integer(in.readInt());
        case LONG:
            return new Long(in.readLong());
        case BYTE:
            return new Byte(in.readByte());
        case STRING:
            return in.readUTF();
        case BYTES:
            byte[] b = new byte[in.readInt()];
            in.readFully(b);
            return b;
        default:
            // An unknown tag stops decoding, since the length of its data cannot be known.
            throw new IOException("Unknown packet type " + type);
        }
    }
}
