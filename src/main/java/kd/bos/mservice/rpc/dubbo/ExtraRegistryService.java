/*
 * Adds a Nacos registration of an exported service's interface under the given group, at this
 * host's address and the port in SERVICE_PORT, creating the naming service lazily the first time.
 */
package kd.bos.mservice.rpc.dubbo;

import com.alibaba.nacos.api.common.Constants;
import com.alibaba.nacos.api.naming.NamingService;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.rpc.dubbo.config.KDServiceBean;
import kd.bos.mservice.rpc.dubbo.registry.registryService.nacos.NacosRegistryService;
import kd.bos.mservice.rpc.dubbo.registry.strategy.nacos.NacosRegistryStrategy;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.StringUtils;

/**
 * Registers exported services in Nacos too, when nacos.registry.address is set.
 */
public class ExtraRegistryService {
    private static final Log log = LogFactory.getLog(ExtraRegistryService.class);

    /**
     * A failure is only logged, so the Dubbo export never fails for it.
     */
    public static void registry(KDServiceBean config, String group) {
        if (StringUtils.isEmpty(System.getProperty("nacos.registry.address"))) {
            return;
        }
        try {
            // The naming service comes into being as a side effect of building the Nacos registry
            // config; the returned config itself is discarded.
            if (NacosRegistryService.getNamingService() == null) {
                new NacosRegistryStrategy().createRegistryConfig(null);
            }
            NamingService namingService = NacosRegistryService.getNamingService();
            // A null or empty group becomes Nacos's default group. A missing or non-numeric
            // SERVICE_PORT throws here and ends in the warning below.
            namingService.registerInstance(config.getInterface(), StringUtils.isEmpty(group) ? Constants.DEFAULT_GROUP : group,
                    NetAddressUtils.getLocalIpAddress(), Integer.parseInt(System.getProperty("SERVICE_PORT")));
        } catch (Exception e) {
            log.warn("extra registry of {} failed", config.getInterface(), e);
        }
    }
}
