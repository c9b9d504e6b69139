package com.alibaba.dubbo.remoting.transport;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.logger.Logger;
import com.alibaba.dubbo.common.logger.LoggerFactory;
import com.alibaba.dubbo.registry.Registry;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.protocol.dubbo.DubboProtocol;

import kd.bos.mservice.rpc.dubbo.DubboBeanManager;

public class ConnectSurelyLossCallBackImpl implements ConnectSurelyLossCallBack {

	private URL providerUrl;
	
	private Registry registry;
	
	private static final Logger logger = LoggerFactory.getLogger(ConnectSurelyLossCallBackImpl.class);
	
	
	public ConnectSurelyLossCallBackImpl(URL url, Registry registry){
		this.providerUrl = url;
		this.registry = registry;
	}	
	
	@Override
	public void call() {
		// Both removals share one try, so if destroying the dead invokers throws, the endpoint-map
		// entry is left in place; any exception is only logged as a warning and never reaches the
		// caller.
		try{
			//此处因为Consumer 监控的是Provider节点，所以需要用provider 的url去移除本地的dubbo client
			String lostKey = providerUrl.getAddress()+ providerUrl.getParameter("default.instance.id");
			for (Invoker<?> invoker : DubboProtocol.getDubboProtocol().getInvokers()) {
				URL url = invoker.getUrl();
				if (lostKey.equals(url.getAddress() + url.getParameter("default.instance.id")) && !invoker.isAvailable()) {
					invoker.destroy();
				}
			}
			
			DubboBeanManager.removeReferenceEndpointMap(providerUrl.getIp(),providerUrl.getPort(),providerUrl.getParameter("default.instance.id"));
		}catch(Exception e){
			logger.warn(e);
		}
	}

}
