// Stand-in for the platform's span: ids, name, tags and events.
package kd.bos.trace.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Span {
    private final String traceId;
    private final String spanId;
    private final String parentId;
    private final String name;
    private final Map<String, String> tags = new LinkedHashMap<>();
    private final List<String> events = new ArrayList<>();

    public Span(String traceId, String spanId, String parentId, String name) {
        this.traceId = traceId;
        this.spanId = spanId;
        this.parentId = parentId;
        this.name = name;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getSpanId() {
        return spanId;
    }

    public String getParentId() {
        return parentId;
    }

    public List<String> getEvents() {
        return events;
    }

    public void tag(String key, String value) {
        tags.put(key, value);
    }

    @Override
    public String toString() {
        return "[" + name + "] trace=" + traceId + " span=" + spanId + " parent=" + parentId + " tags=" + tags
                + " events=" + events;
    }
}
