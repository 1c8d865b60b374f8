package unnamed;

import javax.microedition.io.HttpConnection;

/**
 * Prepares an opened connection (method, headers, request body) before its response is read.
 */
public interface Callback {

    void prepareConnection(HttpConnection connection);
}
