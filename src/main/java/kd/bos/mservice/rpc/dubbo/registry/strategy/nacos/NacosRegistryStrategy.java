/*
 * Builds a Nacos registry config from the address, username and password system properties, then
 * passes it to NacosRegistryService.init, so the naming service exists once this returns; url is
 * not read.
 */
package kd.bos.mservice.rpc.dubbo.registry.strategy.nacos;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.config.RegistryConfig;

import kd.bos.mservice.rpc.dubbo.config.KDRegistryConfig;
import kd.bos.mservice.rpc.dubbo.registry.registryService.nacos.NacosRegistryService;
import kd.bos.mservice.rpc.dubbo.registry.strategy.AbstractRegistryStrategy;

public class NacosRegistryStrategy implements AbstractRegistryStrategy {

	@Override
	public RegistryConfig createRegistryConfig(URL url) {
		KDRegistryConfig registry = new KDRegistryConfig();
		registry.setProtocol("nacos");
		registry.setAddress(System.getProperty("nacos.registry.address"));
		registry.setUsername(System.getProperty("nacos.registry.username"));
		registry.setPassword(System.getProperty("nacos.registry.password"));
		// Only the exact string false turns registration off; unset or any other value leaves
		// Dubbo's default.
		if ("false".equals(System.getProperty("dubbo.registry.register")))
			registry.setRegister(false);
		NacosRegistryService.init(registry);
		return registry;
	}

}
