// Stand-in for the platform's request timeout context: the thread's request deadline.
package kd.bos.context;

public class RequestTimeoutContext {
    private static final ThreadLocal<RequestTimeoutContext> CURRENT = new ThreadLocal<>();
    private final long deadline;
    private String nextServerIp;

    public RequestTimeoutContext(long deadline) {
        this.deadline = deadline;
    }

    public static RequestTimeoutContext get() {
        return CURRENT.get();
    }

    public static void set(RequestTimeoutContext context) {
        CURRENT.set(context);
    }

    public long getDeadline() {
        return deadline;
    }

    public String getNextServerIp() {
        return nextServerIp;
    }

    public void setNextServerIp(String nextServerIp) {
        this.nextServerIp = nextServerIp;
    }
}
