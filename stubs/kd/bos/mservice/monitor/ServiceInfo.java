// Stand-in for the platform's service monitor: one running instance.
package kd.bos.mservice.monitor;

public class ServiceInfo {
    private final String instanceId;
    private final String appName;
    private final String ip;
    private final String rpcPort;
    private final String rpcToken;

    public ServiceInfo(String instanceId, String appName, String ip, String rpcPort, String rpcToken) {
        this.instanceId = instanceId;
        this.appName = appName;
        this.ip = ip;
        this.rpcPort = rpcPort;
        this.rpcToken = rpcToken;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getAppName() {
        return appName;
    }

    public String getIp() {
        return ip;
    }

    public String getRpcPort() {
        return rpcPort;
    }

    public String getRpcToken() {
        return rpcToken;
    }
}
