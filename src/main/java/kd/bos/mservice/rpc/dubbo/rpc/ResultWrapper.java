/*
 * An ordinary Dubbo result that also keeps its call's invoke context, so code holding this type
 * can reach the response header.
 */
package kd.bos.mservice.rpc.dubbo.rpc;

import com.alibaba.dubbo.rpc.RpcResult;

/**
 * A Dubbo result with the call's invoke context.
 */
public class ResultWrapper extends RpcResult {
    private final InvokeContext invokeContext;

    public ResultWrapper(Object value, InvokeContext invokeContext) {
        super(value);
        this.invokeContext = invokeContext;
    }

    public InvokeContext getInvokeContext() {
        return invokeContext;
    }
}
