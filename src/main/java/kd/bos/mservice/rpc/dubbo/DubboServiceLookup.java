package kd.bos.mservice.rpc.dubbo;

public class DubboServiceLookup {

    /**
     * Whether a reference may resolve to a provider in this process: system property
     * dubbo.lookup.local, true when unset.
     */
    public static boolean getCanlooluplocal() {
        return !"false".equals(System.getProperty("dubbo.lookup.local"));
    }
}
