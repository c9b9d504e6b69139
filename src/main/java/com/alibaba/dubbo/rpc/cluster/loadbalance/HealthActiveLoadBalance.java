/*
 * Filters the invokers by the health level of the cluster instance each one's URL names, then lets
 * the parent's least-active selection choose among those left.
 */
package com.alibaba.dubbo.rpc.cluster.loadbalance;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;

import java.util.ArrayList;
import java.util.List;

import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.healthmanage.cluster.ClusterHealth;

/**
 * Least active among the invokers whose cluster health is not ERROR, among all when none is.
 */
public class HealthActiveLoadBalance extends LeastActiveLoadBalance {
	public static final String NAME = "healthactive";

	@Override
	protected <T> Invoker<T> doSelect(List<Invoker<T>> invokers, URL url, Invocation invocation) {
		List<Invoker<T>> healthy = new ArrayList<>(invokers.size());
		for (Invoker<T> invoker : invokers) {
			if (ClusterHealth.getHealth(invoker.getUrl().getParameter("default.instance.id")) != HealthLevel.ERROR.getLevel()) {
				healthy.add(invoker);
			}
		}
		// Falling back to the full list keeps a choice possible when every instance reports ERROR.
		return super.doSelect(healthy.isEmpty() ? invokers : healthy, url, invocation);
	}
}
