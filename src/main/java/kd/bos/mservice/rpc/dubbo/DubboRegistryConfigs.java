/*
 * Gives the Dubbo beans of one protocol their application, provider, consumer, protocol and
 * registry configs. An instance holds only the protocol name. The registry kind comes from the
 * discovery type in the assembly config.
 */
package kd.bos.mservice.rpc.dubbo;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ConsumerConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ProviderConfig;
import com.alibaba.dubbo.config.RegistryConfig;

import java.util.Collections;
import java.util.List;

import kd.bos.instance.Instance;
import kd.bos.mservice.config.MserviceAssemblyConfig;
import kd.bos.mservice.rpc.dubbo.registry.strategy.AbstractRegistryStrategy;
import kd.bos.mservice.rpc.dubbo.registry.strategy.kregistrycenter.KCommonRegistryStrategy;
import kd.bos.mservice.rpc.dubbo.registry.strategy.nacos.NacosRegistryStrategy;
import kd.bos.mservice.rpc.dubbo.registry.strategy.zk.ZookeeperRegistryStrategy;

/**
 * The shared Dubbo configs of one protocol, built afresh on each call from the system properties.
 */
public class DubboRegistryConfigs {
    private final String protocol;

    private DubboRegistryConfigs(String protocol) {
        this.protocol = protocol;
    }

    public static DubboRegistryConfigs getDubboRegistryConfigs(String protocol) {
        return new DubboRegistryConfigs(protocol);
    }

    public ApplicationConfig getApplicationConfig() {
        return new ApplicationConfig(System.getProperty("appName"));
    }

    /**
     * Provider URLs carry this instance's id as default.instance.id.
     */
    public ProviderConfig getProviderConfig() {
        ProviderConfig provider = new ProviderConfig();
        provider.setParameters(Collections.singletonMap("instance.id", Instance.getInstanceId()));
        return provider;
    }

    public ConsumerConfig getConsumerConfig() {
        return new ConsumerConfig();
    }

    public ProtocolConfig getProtocolConfig() {
        return new ProtocolConfig(protocol);
    }

    public List<RegistryConfig> getRegistryConfigs() {
        AbstractRegistryStrategy strategy;
        // kregistrycenter and nacos each pick their own strategy; any other discovery type, an
        // unset one included, falls back to ZooKeeper.
        if ("kregistrycenter".equals(MserviceAssemblyConfig.MSERVICE_DISCOVERY_TYPE)) {
            strategy = new KCommonRegistryStrategy();
        } else if ("nacos".equals(MserviceAssemblyConfig.MSERVICE_DISCOVERY_TYPE)) {
            strategy = new NacosRegistryStrategy();
        } else {
            strategy = new ZookeeperRegistryStrategy();
        }
        // The list always holds exactly one registry. The strategy gets no URL: the Nacos one, for
        // instance, reads its address and credentials from system properties and initialises the
        // shared naming service as a side effect.
        return Collections.singletonList(strategy.createRegistryConfig(null));
    }
}
