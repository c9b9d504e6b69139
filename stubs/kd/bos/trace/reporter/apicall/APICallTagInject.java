// Stand-in for the platform's API-call reporter: puts the call's description on the span as tags.
package kd.bos.trace.reporter.apicall;

import kd.bos.trace.core.Span;

public class APICallTagInject {
    public static void setMserviceTag(Span span, String sourceIp, String targetAddress, String protocol,
            String service, String method, String appId, String targetInstance) {
        span.tag("apicall.source", sourceIp);
        span.tag("apicall.target", targetAddress);
        span.tag("apicall.protocol", protocol);
        span.tag("apicall.service", service);
        span.tag("apicall.method", method);
        span.tag("apicall.appId", appId);
        span.tag("apicall.instance", targetInstance);
    }
}
