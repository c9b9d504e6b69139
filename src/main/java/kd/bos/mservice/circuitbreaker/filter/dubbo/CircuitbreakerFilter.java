/*
 * Provider-side Dubbo filter that runs each invocation inside a circuit breaker chosen by
 * "RpcService", the request's tenant id and the invoker's group parameter. The breaker is named
 * after the called operation. InvokeService calls in the app-endpoint group skip the breaker.
 */
package kd.bos.mservice.circuitbreaker.filter.dubbo;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.mservice.circuitbreaker.CircuitbreakerFactory;
import kd.bos.mservice.spi.circuitbreaker.Circuitbreaker;
import kd.bos.service.InvokeService;

/**
 * dubbo rpc 熔断器
 *
 */

@Activate(group = "provider", order = -100+1200)
public class CircuitbreakerFilter implements Filter {


	@Override
	public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
		Object[] params = invocation.getArguments();
		String interfaceName = invoker.getInterface().getName();
		URL url = invoker.getUrl();
		String appId = url.getParameter("group");
		String ident = null;
		// Dispatch calls are named from arguments 1 and 2, so at least three arguments are
		// assumed. For example, arguments (a, "bd_app", "save") give "bd_app:save". Batch calls
		// take the second part from the batchInvokeAction attachment instead.
		if ("kd.bos.service.DispatchService".equals(interfaceName)) {
			if("batchInvokeAction".equals(params[2])){
				Map<String, String> attachments = RpcContext.getContext().getAttachments();
				ident = params[1] + ":" + attachments.get("batchInvokeAction");
			}else{
				ident = params[1] + ":" + params[2];
			}
		} else {
			ident = interfaceName + "#" + invocation.getMethodName();
		}
		// This bypass runs after the name has been built, so a dispatch call with too few
		// arguments still fails here first.
		if (InvokeService.class.getName().equals(interfaceName) && "app-endpoint".equals(appId)) {
			return invoker.invoke(invocation);
		}
		Circuitbreaker breaker = CircuitbreakerFactory.get("RpcService", getTenantId(), appId)
				.withName(ident).begin();
		// try-with-resources closes the breaker even when invoke throws.
		try(Circuitbreaker cb = breaker) {
			return (Result) cb.call(() -> invoker.invoke(invocation));
		}
	}

	/**
	 * Returns null when no request context is bound to the thread.
	 */
	private String getTenantId() {
		String tenantId = null;

		RequestContext requestContext = RequestContext.get();
		if (requestContext != null) {
			tenantId = requestContext.getTenantId();
		}

		return tenantId;
	}

}
