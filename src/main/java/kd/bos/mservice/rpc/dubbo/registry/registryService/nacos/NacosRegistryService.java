/*
 * Builds one shared Nacos NamingService from a registry config, trying up to five times.
 * Credentials are added only when both are set, and a namespace is added only when the system
 * property gives one. Callers must run init before getNamingService returns a usable service.
 */
package kd.bos.mservice.rpc.dubbo.registry.registryService.nacos;

import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.naming.NamingService;

import java.util.Properties;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.rpc.dubbo.config.KDRegistryConfig;
import kd.bos.util.StringUtils;

public class NacosRegistryService  {
    private static final Log logger = LogFactory.getLog(NacosRegistryService.class);

	/**
	 * Static and shared by every caller; it stays unset until an init attempt succeeds.
	 */
	private static NamingService namingService ;

	public static void init(KDRegistryConfig registry) {
	    for (int i = 0; i < 5; i++) {//最大重试5次
            try {
                //获取凭证
                Properties properties = new Properties();
                properties.put("serverAddr", registry.getAddress());
                // A username alone or a password alone is ignored; both must be non-empty.
                if (StringUtils.isNotEmpty(registry.getUsername()) && StringUtils.isNotEmpty(registry.getPassword())) {
                    properties.put("username", registry.getUsername());
                    properties.put("password", registry.getPassword());
                }
                String nameSpace = System.getProperty("nacos.registry.namespace");
                if (StringUtils.isNotEmpty(nameSpace)) {
                    properties.put("namespace", nameSpace);
                }
                namingService = NacosFactory.createNamingService(properties);
                // Stops at the first success; a failure is logged and retried, and after five
                // failures the field keeps its previous value.
                break;//不报错则退出
            } catch (Exception e) {
                logger.error("namingService init fail", e);
            }
        }
	}
	
	public static NamingService getNamingService() {
		return namingService;
	}


}
