// Stand-in for the platform's network utilities: the local address as Dubbo finds it.
package kd.bos.util;

import com.alibaba.dubbo.common.utils.NetUtils;

public class NetAddressUtils {
    public static String getLocalIpAddress() {
        return NetUtils.getLocalHost();
    }
}
