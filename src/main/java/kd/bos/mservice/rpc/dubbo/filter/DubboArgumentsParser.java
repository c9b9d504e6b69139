package kd.bos.mservice.rpc.dubbo.filter;

import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;

public class DubboArgumentsParser {

    /**
     * {service, method}: for DispatchService its arguments 1 and 2, else the interface and the
     * invoked method.
     */
    public static String[] getServiceAndMethodName(Invoker<?> invoker, Invocation invocation) {
        if ("kd.bos.service.DispatchService".equals(invoker.getInterface().getName())) {
            Object[] params = invocation.getArguments();
            return new String[] { (String) params[1], (String) params[2] };
        }
        return new String[] { invoker.getInterface().getName(), invocation.getMethodName() };
    }
}
