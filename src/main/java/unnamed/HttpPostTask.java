/*
 * Performs one HTTP POST and reports the outcome to a listener. run opens the connection with this
 * task as the callback, reads the response, always closes, then passes the listener either the
 * response or the caught throwable. prepareConnection sets POST and an octet-stream content type,
 * opens the output stream and writes the request body through writeRequest.
 */
package unnamed;

import javax.microedition.io.HttpConnection;

public final class HttpPostTask extends BaseTask implements Callback {

    public final void run() {
        Object result = null;
	try {
	    connection = HttpHelper.openConnection(url, this);
	    input = HttpHelper.openInput(connection);
	    result = readResponse();
	} catch (Exception ex) {
            result = ex;
        } catch (Throwable e) {
	    LicensedMidlet.logError(e);
	    result = e;
	} finally {
	    close();
        }
        // This runs after close and outside the try, so the listener is notified in every case; a
        // Throwable result signals failure.
        listener.onResult(result);
    }

    public final void prepareConnection(final HttpConnection c) {
        connection = c;
	try {
	    c.setRequestMethod(HttpConnection.POST);
	    c.setRequestProperty("content-type", "application/octet-stream");
	    output = c.openOutputStream();
	    writeRequest();
	} catch (Throwable e) {
	    throw sneakyThrow(e);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
