package kd.bos.mservice.rpc.dubbo.config;

import com.alibaba.dubbo.config.ServiceConfig;

/**
 * A service config with the apps it serves and its app group; Dubbo sends the app group as a URL
 * parameter.
 */
public class KDServiceBean<T> extends ServiceConfig<T> {
    private String[] appIds;
    private String appgroup;

    public String[] getAppIds() {
        return appIds;
    }

    public void setAppIds(String[] appIds) {
        this.appIds = appIds;
    }

    public String getAppgroup() {
        return appgroup;
    }

    public void setAppgroup(String appgroup) {
        this.appgroup = appgroup;
    }
}
