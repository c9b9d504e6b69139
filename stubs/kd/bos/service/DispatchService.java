// Stand-in for the platform's service API: dispatches a call to an app's service method.
package kd.bos.service;

public interface DispatchService {
    Object invoke(String appId, String serviceName, String methodName, Object... args);
}
