// Stand-in for the platform's topology reporter: puts the call's target on the span as tags.
package kd.bos.trace.reporter.topology;

import kd.bos.trace.core.Span;

public class TopologyTagInject {
    public static void setMserviceTag(Span span, String targetApp, String protocol, String targetInstance,
            String appId) {
        span.tag("topology.app", targetApp);
        span.tag("topology.protocol", protocol);
        span.tag("topology.instance", targetInstance);
        span.tag("topology.appId", appId);
    }
}
