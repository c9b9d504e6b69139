/*
 * Wraps each outgoing Dubbo call in a trace span when tracing, topology, API-call or breaker
 * settings are on. The service and method names resolved for the call build the span name and the
 * tags attached to the span. With full tracing, the span context is injected into the RpcContext
 * and a "cs" event is logged. The span is closed in a finally block so it ends however the call
 * returns.
 */
package kd.bos.mservice.rpc.dubbo.filter.trace;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;

import kd.bos.govern.GovernConfigs;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.rpc.dubbo.filter.DubboArgumentsParser;
import kd.bos.mservice.sdk.thread.InnerThreadTruck;
import kd.bos.trace.TraceConfig;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.core.SpanInjector;
import kd.bos.trace.reporter.apicall.APICallTagInject;
import kd.bos.trace.reporter.topology.TopologyTagInject;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.StringUtils;

/**
 * Registered only for the consumer side; the low order value places it early among the consumer
 * filters.
 */
@Activate(group = { "consumer" },order = -9000)
public class ConsumerSpanFilter implements Filter {

	private static final String SPAN_SERVICE_TAG_NAME = "RpcServiceName";

	private SpanInjector<RpcContext> spanInjector = new DubboSpanInjector();

	// Resolved once per filter instance; used both as the span name prefix and as the caller
	// address in API-call tags.
	private String ip = NetAddressUtils.getLocalIpAddress();

	@Override
	public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
		// The breaker flag alone enters the naming block below, but neither span branch creates a
		// span for it, so traceSpan stays null and no tags are set.
		boolean isTraceDubbo = TraceConfig.isTraceEnable() || GovernConfigs.getTopologyEnable()
				 || GovernConfigs.getApicallEnable()|| GovernConfigs.getBreakerEnable();

		// Declared outside the try so the finally block can close whatever span was opened.
		TraceSpan traceSpan = null;
		try {

			if (isTraceDubbo) {
				URL url = invoker.getUrl();
				String[] serviceMethodArr = DubboArgumentsParser.getServiceAndMethodName(invoker, invocation);
				String serviceName = serviceMethodArr[0];
				String methodName = serviceMethodArr[1];
				
				//动态服务方法设置 
				if("batchInvokeAction".equals(methodName)) { //内部多线程调用
					// A batched call carries its real action name in InnerThreadTruck; it replaces
					// the generic name and is put in the attachments, which Dubbo sends along with
					// the request.
					methodName = (String) InnerThreadTruck.get("batchInvokeAction");
					RpcContext.getContext().getAttachments().put("batchInvokeAction", methodName);
				}
				
				String spanName = "consumer(" + ip + ") " + methodName;
				StringBuilder serviceNameBuild = new StringBuilder(spanName);
				String appId = url.getParameter("group");

				serviceNameBuild.append("[").append(serviceName).append(".").append(methodName).append("]");
				if (StringUtils.isNotEmpty(appId)) {
					serviceNameBuild.append("/").append(appId);
				}
				// Full tracing adds the short interface name tag and propagates the span through
				// RpcContext; "cs" pairs with the "cr" event logged in finally.
				if (TraceConfig.isTraceEnable()) {
					traceSpan = Tracer.create("RpcRequest", serviceNameBuild.toString(), true);
					traceSpan.addTag(SPAN_SERVICE_TAG_NAME, getServiceName(invoker), true);
					spanInjector.inject(traceSpan.getInnerSpan(), RpcContext.getContext());
					traceSpan.logEvent("cs");
				} else if (GovernConfigs.getTopologyEnable() || GovernConfigs.getApicallEnable()) {
					traceSpan = Tracer.create("RpcRequest", serviceNameBuild.toString(), true);
				}
				
				if (traceSpan != null) {
					String providerIp = url.getIp();
					// 节点实例
					String destInstance = ServiceInfoFactory.get().getInstanceIdByIp(providerIp);
					// API-call tags need both names, while topology tags are set on every created
					// span.
					if (serviceName != null && methodName != null)
						APICallTagInject.setMserviceTag(traceSpan.getInnerSpan(), this.ip, url.getAddress(),
								"dubbo", serviceName, methodName, appId, destInstance);
					TopologyTagInject.setMserviceTag(traceSpan.getInnerSpan(),
							ServiceInfoFactory.get().getAppNameByIp(providerIp), url.getProtocol(),
							destInstance, appId);
				}
			}
			// The call runs inside the try so the span is closed even when invoke throws.
			return invoker.invoke(invocation);
		} finally {
			if (traceSpan != null) {
				traceSpan.logEvent("cr");
				traceSpan.close();
			}

		}
	}

	// Keeps the text after the last dot of the interface parameter, for example "a.b.OrderService"
	// becomes "OrderService"; with no dot, lastIndexOf gives -1 and the whole string is kept.
	private String getServiceName(Invoker<?> invoker) {
		String type = invoker.getUrl().getParameter("interface");
		return type.substring(type.lastIndexOf(".") + 1);
	}

}
