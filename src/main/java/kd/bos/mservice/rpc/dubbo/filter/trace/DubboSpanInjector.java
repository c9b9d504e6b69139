package kd.bos.mservice.rpc.dubbo.filter.trace;

import com.alibaba.dubbo.rpc.RpcContext;

import kd.bos.trace.core.Span;
import kd.bos.trace.core.SpanInjector;

/**
 * Sends the span's ids to the provider as attachments of the call.
 */
public class DubboSpanInjector implements SpanInjector<RpcContext> {

	@Override
	public void inject(Span span, RpcContext carrier) {
		carrier.setAttachment("traceId", span.getTraceId());
		carrier.setAttachment("spanId", span.getSpanId());
		carrier.setAttachment("parentId", span.getParentId());
	}
}
