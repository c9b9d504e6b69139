// Stand-in for the platform's cluster health manager: each instance's health, which the platform feeds through setHealth.
package kd.bos.mservice.monitor.healthmanage.cluster;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.mservice.monitor.HealthLevel;

public class ClusterHealth {
    private static final Map<String, HealthLevel> HEALTH = new ConcurrentHashMap<>();

    public static int getHealth(String instanceId) {
        return instanceId == null ? HealthLevel.OK.getLevel() : HEALTH.getOrDefault(instanceId, HealthLevel.OK).getLevel();
    }

    public static void setHealth(String instanceId, HealthLevel level) {
        HEALTH.put(instanceId, level);
    }
}
