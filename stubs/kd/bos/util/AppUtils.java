// Stand-in for the platform's app utilities: apps deployed alone are listed in system property deploy.alone.apps.
package kd.bos.util;

import java.util.Arrays;

public class AppUtils {
    public static boolean isDeployAloneApps(String[] appIds) {
        String alone = "," + System.getProperty("deploy.alone.apps", "") + ",";
        return appIds != null && Arrays.stream(appIds).anyMatch(appId -> alone.contains("," + appId + ","));
    }
}
