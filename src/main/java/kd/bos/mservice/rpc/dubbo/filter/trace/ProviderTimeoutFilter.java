/*
 * Before a provider runs a call, clears the next server IP on the request's timeout context,
 * registers that context, and then runs the timeout check ahead of the actual invocation.
 */
package kd.bos.mservice.rpc.dubbo.filter.trace;

import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestTimeoutContext;
import kd.bos.govern.timeout.TimeoutHandleFactory;

/**
 * The before attribute orders it ahead of Dubbo's exception filter.
 */
@Activate(group = "provider", order = 1200,before="exception")
public class ProviderTimeoutFilter implements Filter {

	@Override
	public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
		RequestContext requestContext = RequestContext.get();
		if (requestContext != null && requestContext.getRequestTimeoutContext() != null) {

			// Only runs when both the request context and its timeout context exist; otherwise the
			// timeout check proceeds without registering anything.
			requestContext.getRequestTimeoutContext().setNextServerIp(null);
			RequestTimeoutContext.set(requestContext.getRequestTimeoutContext());
			
		}
		// 超时检查在invoke之前
		TimeoutHandleFactory.get().handleTimeout();
		return invoker.invoke(invocation);
	}

}
