/*
 * Builds a ZooKeeper registry config. It resolves the address (dubbo.registry.address or
 * configUrl), chooses a root folder per cluster, ensures a living-node path exists, and reads
 * credentials from the authority part of the address. createRegistryConfig must set
 * dubboIdentifyPath before createIdentifyPath reads it.
 */
package kd.bos.mservice.rpc.dubbo.registry.strategy.zk;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.config.RegistryConfig;

import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.rpc.dubbo.DubboBeanManager;
import kd.bos.mservice.rpc.dubbo.config.KDRegistryConfig;
import kd.bos.mservice.rpc.dubbo.registry.strategy.AbstractRegistryStrategy;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.data.Stat;

public class ZookeeperRegistryStrategy implements AbstractRegistryStrategy {
	private static final Log logger = LogFactory.getLog(ZookeeperRegistryStrategy.class);

	private static final String DUBBO_REGISTRY_ADDRESS = "dubbo.registry.address";

	private static final String PROTOCOL_ZOOKEEPER = "zookeeper";
	/**
	 * Static and overwritten on each createRegistryConfig call, so the latest registry group
	 * decides where living nodes go.
	 */
	private static String dubboIdentifyPath ;
	
	
	@Override
	public RegistryConfig createRegistryConfig(URL url) {
		KDRegistryConfig registry = new KDRegistryConfig();
		// Defaults to zookeeper when the protocol property is unset.
		String protocol = System.getProperty("dubbo.registry.protocol", PROTOCOL_ZOOKEEPER);
		// Throws an Error when no usable address is configured, so the config is never built
		// without one.
		String address = getZkUrl();
		registry.setAddress(ZKFactory.getZkAddress(address));
		registry.setProtocol(protocol);
		if ("false".equals(System.getProperty("dubbo.registry.register")))
			registry.setRegister(false);
		String dubboRPath = ZKFactory.getZkRootPath(address);
		
		//dubbo的zk目录设置
		String split = System.getProperty("dubbo.registry.clusterSplit");
		// Splitting is on when the property is unset or "true"; with root "/r/" and cluster "c1"
		// the root becomes "/r/kdubbo/c1", with no separator added.
		if ((split == null || "true".equals(split)) && Instance.getClusterName() != null ) {
			registry.setRoot(dubboRPath + "kdubbo/" + Instance.getClusterName());
		}
		else {
			registry.setRoot(dubboRPath + "dubbo");
		}
		// The living node that DubboBeanManager's monitor checks.
		dubboIdentifyPath = registry.getGroup() + "/livingNodes";
		// Runs after the path is set, because createIdentifyPath reads the static field.
		createIdentifyPath();
		
		initZookeeperAccount(registry);
		return registry;

	}


	/**
	 * 从注册地址中解析出用户名和密码，并设置到注册配置中。
	 */
	public void initZookeeperAccount(KDRegistryConfig registry) {
		// When ha.component.enable is true, credentials come from the backup address instead of
		// the registry address.
		String sysaddress;
		// 判断是否开启ha
		if (Boolean.getBoolean("ha.component.enable")) {
			sysaddress = System.getProperty("ha.zookeeper.backup");

		} else {
			sysaddress = System.getProperty(DUBBO_REGISTRY_ADDRESS);
		}
		// 获取ip:端口与用户密码
		if (sysaddress != null && sysaddress.length() > 0) {
			String authority = ZKFactory.getAuthority(sysaddress);
			// 设置用户密码
			if (authority != null && authority.indexOf(":") > 0) {
				String[] authorities = authority.split(":");
				// Exactly two parts are needed, so "u:p:x" sets no credentials.
				if (authorities.length == 2) {
					registry.setUsername(authorities[0]);
					registry.setPassword(authorities[1]);
				}
			}

		}
	}

	/**
	 * Because && binds tighter than ||, configUrl is used when the protocol is neither zookeeper
	 * nor kregistrycenter, or when the registry address is absent.
	 */
	private static String getZkUrl() {
		String protocol = System.getProperty("dubbo.registry.protocol", PROTOCOL_ZOOKEEPER);
		String address = System.getProperty(DUBBO_REGISTRY_ADDRESS);
		if (!PROTOCOL_ZOOKEEPER.equals(protocol) && !"kregistrycenter".equals(protocol) || address == null) {
			address = System.getProperty("configUrl");
		}
		// A blank address, as well as a missing one, stops startup.
		if (address == null || address.trim().length() == 0) {
			throw new Error(String.format("Dubbo starting failed, %s is not configured.", DUBBO_REGISTRY_ADDRESS));
		} else {
			return address;
		}
	}

	/**
	 * Creates a persistent parent for living nodes and an ephemeral child named by the manager's
	 * identify path; any failure is logged and not rethrown.
	 */
	private static void createIdentifyPath() {
		try {
			CuratorFramework client = DubboBeanManager.getDubboClient();
			String identifyPath = DubboBeanManager.getIdentifyPath();
			// Existence checks avoid failing on nodes left by earlier starts; the ephemeral child
			// goes away with the client session.
			Stat exists = client.checkExists().forPath(dubboIdentifyPath);
			if (exists == null) {
				client.create().creatingParentsIfNeeded().withMode(CreateMode.PERSISTENT).forPath(dubboIdentifyPath);
			}
			if (client.checkExists().forPath(dubboIdentifyPath + identifyPath) == null) {
				client.create().withMode(CreateMode.EPHEMERAL).forPath(dubboIdentifyPath+identifyPath);
			}
		} catch (Exception e) {
			logger.error("DubboBeanManager createIdentifyPath error:", e);
		} 
	}
	
}
