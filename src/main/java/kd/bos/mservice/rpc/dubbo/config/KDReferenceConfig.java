package kd.bos.mservice.rpc.dubbo.config;

import com.alibaba.dubbo.config.ReferenceConfig;

/**
 * A reference config with the target's app group and rpc code; Dubbo sends both as URL parameters.
 */
public class KDReferenceConfig<T> extends ReferenceConfig<T> {
    private String appgroup;
    private String rpccode;

    public String getAppgroup() {
        return appgroup;
    }

    public void setAppgroup(String appgroup) {
        this.appgroup = appgroup;
    }

    public String getRpccode() {
        return rpccode;
    }

    public void setRpccode(String rpccode) {
        this.rpccode = rpccode;
    }
}
