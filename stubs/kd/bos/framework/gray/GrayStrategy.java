// Stand-in for the platform's gray release: with no gray rules, an app's group is its registered group.
package kd.bos.framework.gray;

import kd.bos.instance.AppGroup;

public class GrayStrategy {
    public static String getAppGroup(String appId) {
        return AppGroup.getRegistyAppGroup(appId);
    }
}
