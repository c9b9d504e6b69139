// Stand-in for the platform's tracer: opens spans as children of the thread's current span.
package kd.bos.trace;

public class Tracer {
    static final ThreadLocal<TraceSpan> CURRENT = new ThreadLocal<>();

    public static TraceSpan create(String type, String name, boolean active) {
        TraceSpan span = new TraceSpan(type, name, CURRENT.get());
        CURRENT.set(span);
        return span;
    }
}
