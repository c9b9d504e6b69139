package kd.bos.mservice.rpc.dubbo.rpc;

import kd.bos.response.ResponseHeader;

/**
 * What a call left besides its value: the response header.
 */
public class InvokeContext {
    private final ResponseHeader resHeader;

    public InvokeContext(ResponseHeader resHeader) {
        this.resHeader = resHeader;
    }

    public ResponseHeader getResHeader() {
        return resHeader;
    }
}
