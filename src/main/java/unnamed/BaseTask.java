package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

/**
 * A network request run on its own thread: it writes the Packet-encoded request, reads the
 * Packet-encoded response, and hands the result to its listener.
 */
public abstract class BaseTask implements Runnable {

    protected String url;
    protected Object request;
    protected HttpConnection connection;
    protected InputStream input;
    protected OutputStream output;
    protected RemoteCall listener;

    protected final void close() {
        try {
            if (output != null) {
                output.close();
            }
        } catch (IOException e) {
        }
        try {
            if (input != null) {
                input.close();
            }
        } catch (IOException e) {
        }
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
        }
        output = null;
        input = null;
        connection = null;
    }

    protected final void writeRequest() throws IOException {
        output.write(new Packet().encode(request));
        output.flush();
    }

    /**
     * @return the response as a Packet, its object decoded
     */
    protected final Packet readResponse() throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[512];
        int n;
        while ((n = input.read(b)) > 0) {
            buf.write(b, 0, n);
        }
        Packet packet = new Packet();
        packet.decode(buf.toByteArray());
        return packet;
    }
}
