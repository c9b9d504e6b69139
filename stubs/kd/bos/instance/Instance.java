// Stand-in for the platform's instance settings, read from system properties.
package kd.bos.instance;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class Instance {
    public static String getInstanceId() {
        return System.getProperty("instanceId");
    }

    public static String getClusterName() {
        return System.getProperty("clusterName");
    }

    public static boolean isAppSplit() {
        return Boolean.getBoolean("appSplit");
    }

    public static String[] getInnerAppIds() {
        String ids = System.getProperty("innerAppIds");
        return ids == null ? null : ids.split(",");
    }

    public static Set<String> getDeployedClouds() {
        return deployedClouds().keySet();
    }

    public static String getDeployedCloudByApp(String appId) {
        return deployedClouds().entrySet().stream().filter(e -> ("," + e.getValue() + ",").contains("," + appId + ","))
                .map(Map.Entry::getKey).findFirst().orElse(null);
    }

    /** System property deployedClouds, as "cloud=app,app;cloud=app". */
    private static Map<String, String> deployedClouds() {
        Map<String, String> clouds = new LinkedHashMap<>();
        for (String cloud : System.getProperty("deployedClouds", "").split(";")) {
            if (cloud.contains("=")) {
                clouds.put(cloud.substring(0, cloud.indexOf('=')), cloud.substring(cloud.indexOf('=') + 1));
            }
        }
        return clouds;
    }
}
