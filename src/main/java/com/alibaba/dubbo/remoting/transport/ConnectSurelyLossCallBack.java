package com.alibaba.dubbo.remoting.transport;

/**
 * Told by the transport when the connection to a provider is surely lost.
 */
public interface ConnectSurelyLossCallBack {
    void call();
}
