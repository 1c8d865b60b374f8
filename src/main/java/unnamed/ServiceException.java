/*
 * Checked exception identified by a numeric code with an optional payload, often a causing
 * throwable. toString gives a technical form built from the code, while getMessage looks up
 * user-facing text through Messages. wrap turns any throwable into this type without wrapping it
 * twice.
 */
package unnamed;

/** 
 * Exception carrying an error code and an optional payload.
 */
public final class ServiceException extends Exception {

    private int code;
    private Object payload;

    public ServiceException(int code, Object payload) {
        this.code = code;
        this.payload = payload;
    }

    public final int getCode() {
        return code;
    }

    public final Object getPayload() {
        return payload;
    }

    public final String toString() {
        // Code 3003 shows only the payload text, so it needs a non-null payload.
        if (code == 3003) {
            return payload.toString();
        }
        // For example, code 42 with payload "x" gives "ISL42" followed by a line "- x"; a
        // throwable payload is shown as "(Cause: ...)" instead.
        StringBuffer sb = new StringBuffer("ISL" + code);
        if (this.payload != null) {
            String detail = "\n- " + this.payload;
            if (this.payload instanceof Throwable) {
                detail = "\n- (Cause: " + this.payload + ")";
            }
            sb.append(detail);
        }
        return sb.toString();
    }

    public final String getMessage() {
        StringBuffer sb = new StringBuffer();
        String text = Messages.get(this.code);
        if (text == null) {
            // Falls back to the code's category, the code divided by 100, so 3003 looks up 30.
            text = Messages.get(this.code / 100);
        }
        sb.append(text + " ");
        if (this.payload instanceof Throwable) {
            String causeMessage = ((Throwable) this.payload).getMessage();
            if (causeMessage != null) {
                sb.append("\n- " + causeMessage);
            }
        } else if (this.payload != null) {
            sb.append("\n- " + this.payload.toString());
        }
        return sb.toString();
    }

    /**
     * An existing ServiceException is returned as is and keeps its own code. Anything else has its
     * stack trace printed and is wrapped under the given code.
     */
    public static ServiceException wrap(int code, Throwable t) {
	if (t instanceof ServiceException) {
	    return (ServiceException)t;
	}
	t.printStackTrace();
	return new ServiceException(code, t);
    }
}
