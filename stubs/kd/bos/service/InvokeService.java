// Stand-in for the platform's service API: invokes an app's service method.
package kd.bos.service;

public interface InvokeService {
    Object invoke(String appId, String serviceName, String methodName, Object... args);
}
