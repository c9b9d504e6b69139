/*
 * Picks the invoker for a call by hashing the current tenant id over the hosts of the candidate
 * invokers, using a bucket that StickySessionConsistentHashingManager keeps per group (appId) and
 * host list. Hosts whose instance health is reported as ERROR are left out of the bucket, unless
 * every host is, in which case all hosts are used. Once the configuration listener has fired,
 * every selection is delegated to the configured load balance instead.
 */
package com.alibaba.dubbo.rpc.cluster.loadbalance;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.cluster.LoadBalance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.healthmanage.cluster.ClusterHealth;
import kd.bos.stickysession.ConsistentHashingBucketWrapper;
import kd.bos.stickysession.StickySessionConsistentHashingManager;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

public class TenantHashLoadBalance extends AbstractLoadBalance {
	private static final Log LOGGER = LogFactory.getLog(TenantHashLoadBalance.class);

	public static final String NAME = "tenanthash";

	/**
	 * Pointing at this instance means no delegation; only the change listener replaces it.
	 */
	private LoadBalance degradeLoadBalance = this;

	public TenantHashLoadBalance() {
		ConfigurationUtil.observeChange("dubbo.consumers.loadbalance", new ConfigurationChangeListener() {
			@Override
			public void onChange(Object key, Object newValue) {
				// The new value is read from the system property rather than from newValue,
				// falling back to HealthActiveLoadBalance.NAME when the property is unset.
				final String loadbalance = System.getProperty("dubbo.consumers.loadbalance", HealthActiveLoadBalance.NAME);
				degradeLoadBalance = ExtensionLoader.getExtensionLoader(LoadBalance.class)
						.getExtension(loadbalance);
			}
		});
	}

	@Override
	protected <T> Invoker<T> doSelect(List<Invoker<T>> invokers, URL url, Invocation invocation) {
		if (degradeLoadBalance != this) {
			return degradeLoadBalance.select(invokers, url, invocation);
		}
		long startTime = System.currentTimeMillis();
		String appId = url.getParameter("group");

		// Keyed by host, so two invokers on one host collapse to the later one, while hostList may
		// then hold that host twice.
		Map<String, Invoker<T>> host2invokerMap = new HashMap(invokers.size());
		List<String> hostList = new ArrayList(invokers.size());

		for (Invoker<T> tempInvoker : invokers) {
			host2invokerMap.put(tempInvoker.getUrl().getHost(), tempInvoker);
			int remoteHealthLevel = ClusterHealth.getHealth(tempInvoker.getUrl().getParameter("default.instance.id"));
			if (remoteHealthLevel != HealthLevel.ERROR.getLevel()) {
				hostList.add(tempInvoker.getUrl().getHost());
			}
		}

		// When every instance reports ERROR, all hosts go back in, so the bucket never gets an
		// empty list.
		if (hostList.size() == 0) {
			for (Invoker<T> tempInvoker : invokers) {
				hostList.add(tempInvoker.getUrl().getHost());
			}
		}
		RequestContext requestContext = RequestContext.get();
		// Without a request context the tenant id stays null and is passed to the bucket as is.
		String tenantId = requestContext == null ? null : requestContext.getTenantId();

		ConsistentHashingBucketWrapper<String> hashingBucketWrapper = StickySessionConsistentHashingManager
				.getOrCreateRpcHashingBucket(appId, hostList);
		String targetHost = hashingBucketWrapper.getNextBucket(tenantId);
		Invoker<T> targetInvoker = host2invokerMap.get(targetHost);
		long endTime = System.currentTimeMillis();

		if (LOGGER.isDebugEnabled()) {
			long cost = endTime - startTime;

			LOGGER.debug("appId:{},tenantId:{},hostList:{},targetHost:{},cost:{}", new Object[] { appId, tenantId,
					hostList, targetHost, String.valueOf(cost) });
		}

		return targetInvoker;
	}
}
