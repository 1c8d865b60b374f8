package unnamed;

import java.util.Vector;

/**
 * A registration call: POSTs the Packet-encoded chunks on a thread of its own and keeps the reply.
 * A failed call leaves no reply, as one that is still waiting does.
 */
public final class RemoteCall {

    private Packet response;

    /**
     * @param sequence names the call's thread
     */
    public final void send(Long sequence, String url, Vector chunks) {
        HttpPostTask task = new HttpPostTask();
        task.url = url;
        task.request = chunks;
        task.listener = this;
        new Thread(task, "RemoteCall " + sequence).start();
    }

    /**
     * @param result the reply Packet, or the Throwable that ended the call
     */
    public final synchronized void onResult(Object result) {
        if (result instanceof Packet) {
            response = (Packet) result;
            notifyAll();
        }
    }

    /**
     * @param ms longest wait, 0 to just poll
     * @return the reply, its object decoded, or null while there is none
     */
    public final synchronized Packet waitForResponse(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        long left;
        while (response == null && (left = end - System.currentTimeMillis()) > 0) {
            wait(left);
        }
        return response;
    }
}
