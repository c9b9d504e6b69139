package kd.bos.mservice.rpc.dubbo.config;

import com.alibaba.dubbo.config.RegistryConfig;

public class KDRegistryConfig extends RegistryConfig {

    /**
     * Dubbo's zookeeper registry takes its root path from the registry's group.
     */
    public void setRoot(String root) {
        setGroup(root);
    }
}
