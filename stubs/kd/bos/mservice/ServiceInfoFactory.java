// Stand-in for the platform's service monitor: the running instances, which the platform feeds through setServiceList.
package kd.bos.mservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.mservice.monitor.ServiceInfo;

public class ServiceInfoFactory {
    private static final ServiceInfoFactory INSTANCE = new ServiceInfoFactory();
    private volatile List<ServiceInfo> serviceList = new ArrayList<>();

    public static ServiceInfoFactory get() {
        return INSTANCE;
    }

    public List<ServiceInfo> getServiceList() {
        return serviceList;
    }

    public void setServiceList(List<ServiceInfo> serviceList) {
        this.serviceList = serviceList;
    }

    public String getInstanceIdByIp(String ip) {
        return serviceList.stream().filter(s -> s.getIp().equals(ip)).map(ServiceInfo::getInstanceId).findFirst().orElse(null);
    }

    public String getAppNameByIp(String ip) {
        return serviceList.stream().filter(s -> s.getIp().equals(ip)).map(ServiceInfo::getAppName).findFirst().orElse(null);
    }
}
