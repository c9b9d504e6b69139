// Stand-in for the platform's app groups: an app's registered group is system property appGroup.<appId>.
package kd.bos.instance;

public class AppGroup {
    public static String getRegistyAppGroup(String appId) {
        return System.getProperty("appGroup." + appId, "");
    }
}
