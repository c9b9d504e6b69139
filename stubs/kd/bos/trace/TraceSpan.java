// Stand-in for the platform's trace span: logs the finished span with its ids, tags, events and duration.
package kd.bos.trace;

import java.util.UUID;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.core.Span;

public class TraceSpan implements AutoCloseable {
    private static final Log log = LogFactory.getLog(TraceSpan.class);
    private final TraceSpan parent;
    private final Span span;
    private final long start = System.currentTimeMillis();

    TraceSpan(String type, String name, TraceSpan parent) {
        this.parent = parent;
        String id = UUID.randomUUID().toString().replace("-", "").substring(16);
        span = parent == null ? new Span(id, id, null, type + " " + name)
                : new Span(parent.span.getTraceId(), id, parent.span.getSpanId(), type + " " + name);
    }

    public void addTag(String key, String value, boolean index) {
        span.tag(key, value);
    }

    public Span getInnerSpan() {
        return span;
    }

    public void logEvent(String event) {
        span.getEvents().add(event);
    }

    @Override
    public void close() {
        Tracer.CURRENT.set(parent);
        log.info("span finished: " + span + " in " + (System.currentTimeMillis() - start) + " ms");
    }
}
