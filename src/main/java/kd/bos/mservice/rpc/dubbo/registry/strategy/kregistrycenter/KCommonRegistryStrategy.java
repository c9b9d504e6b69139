/*
 * Picks the registry config for the kregistrycenter protocol from the
 * kregistrycenter.registry.type property. It delegates to the ZooKeeper or Nacos strategy and then
 * forces the protocol to kregistrycenter. Any other value gives a bare KDRegistryConfig.
 */
package kd.bos.mservice.rpc.dubbo.registry.strategy.kregistrycenter;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.config.RegistryConfig;

import kd.bos.mservice.rpc.dubbo.config.KDRegistryConfig;
import kd.bos.mservice.rpc.dubbo.registry.strategy.AbstractRegistryStrategy;
import kd.bos.mservice.rpc.dubbo.registry.strategy.nacos.NacosRegistryStrategy;
import kd.bos.mservice.rpc.dubbo.registry.strategy.zk.ZookeeperRegistryStrategy;

public class KCommonRegistryStrategy implements AbstractRegistryStrategy {

	@Override
	public RegistryConfig createRegistryConfig(URL url) {
		String rtype = System.getProperty("kregistrycenter.registry.type");
		AbstractRegistryStrategy registryStrategy = null;
		if ("zookeeper".equals(rtype)) {
			registryStrategy = new ZookeeperRegistryStrategy();
		}
		else if ("nacos".equals(rtype)) {
			registryStrategy = new NacosRegistryStrategy();
		}
		if (registryStrategy != null) {
			RegistryConfig registry = registryStrategy.createRegistryConfig(url);
			// Overwrites the protocol the delegate set, while keeping its address, root and
			// credentials.
			registry.setProtocol("kregistrycenter");
			return registry;
		}
		else {
			// Fallback for an unset or unknown type: no address is set, and registration is turned
			// off only when mservice.registry.register is exactly "false".
			RegistryConfig registry = new KDRegistryConfig();
			registry.setProtocol("kregistrycenter");
			if ("false".equals(System.getProperty("mservice.registry.register")))
				registry.setRegister(false);
			return registry;
		}
	}

}
