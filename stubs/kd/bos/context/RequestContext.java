// Stand-in for the platform's request context: the calling thread's tenant and timeout context.
package kd.bos.context;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();
    private String tenantId;
    private RequestTimeoutContext requestTimeoutContext;

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public RequestTimeoutContext getRequestTimeoutContext() {
        return requestTimeoutContext;
    }

    public void setRequestTimeoutContext(RequestTimeoutContext requestTimeoutContext) {
        this.requestTimeoutContext = requestTimeoutContext;
    }
}
