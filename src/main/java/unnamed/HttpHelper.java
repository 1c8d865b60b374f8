/*
 * Opens an HTTP connection for a URL and lets a Callback set method, headers and body on it before
 * the caller opens its input.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpHelper {

    /**
     * opens the connection and hands it to the callback to prepare
     */
    public static HttpConnection openConnection(String url, Callback callback) throws IOException {
        HttpConnection connection = (HttpConnection) Connector.open(url);
        // The callback runs before the connection is returned, so the caller gets it already
        // prepared.
        callback.prepareConnection(connection);
        return connection;
    }

    public static InputStream openInput(HttpConnection connection) throws IOException {
        return connection.openInputStream();
    }
}
