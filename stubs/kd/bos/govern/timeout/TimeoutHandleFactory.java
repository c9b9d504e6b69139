// Stand-in for the platform's timeout governance: refuses a request whose deadline has passed.
package kd.bos.govern.timeout;

import kd.bos.context.RequestTimeoutContext;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class TimeoutHandleFactory {
    private static final TimeoutHandleFactory INSTANCE = new TimeoutHandleFactory();

    public static TimeoutHandleFactory get() {
        return INSTANCE;
    }

    public void handleTimeout() {
        RequestTimeoutContext context = RequestTimeoutContext.get();
        if (context != null && System.currentTimeMillis() > context.getDeadline()) {
            throw new KDException(BosErrorCode.bOS, "request timed out");
        }
    }
}
