package kd.bos.mservice.rpc.dubbo.registry.strategy;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.config.RegistryConfig;

/**
 * Builds the registry config of one kind of registry.
 */
public interface AbstractRegistryStrategy {
    RegistryConfig createRegistryConfig(URL url);
}
